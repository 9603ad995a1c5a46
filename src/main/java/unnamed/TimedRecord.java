package unnamed;

/** A record in a SensorBuffer slot: the uptime in ms at which it was recorded. */
public abstract class TimedRecord
  implements Cloneable
{
  public long timestamp;

  /** A field-by-field copy, taken while the slot's monitor is held. */
  public TimedRecord copy()
  {
    try {
      return (TimedRecord) clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
