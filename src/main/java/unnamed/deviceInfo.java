package unnamed;

/** The record of one key event. */
public final class deviceInfo
  extends TimedRecord
{
  public int deviceId;
  public int source;
  public int keyCode;
  public int action;
}
