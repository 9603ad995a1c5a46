package unnamed;

/** A segment's wall-clock and uptime bounds, with the clock offset and drift they were taken under. */
public final class SegmentTiming
{
  public final long startTime;
  public final long endTime;
  public final long startUptime;
  public final long endUptime;
  public final long clockOffset;
  public final long clockDrift;

  public SegmentTiming(long startTime, long endTime, long startUptime, long endUptime, long clockOffset,
      long clockDrift)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.startUptime = startUptime;
    this.endUptime = endUptime;
    this.clockOffset = clockOffset;
    this.clockDrift = clockDrift;
  }
}
