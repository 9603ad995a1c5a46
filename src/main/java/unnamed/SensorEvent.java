package unnamed;

/** One touch pointer of a MotionEvent; type is the masked action, the key of SensorType.BY_ID. */
public final class SensorEvent
  extends TimedRecord
{
  public int type;
  public int deviceId;
  public int source;
  public int toolType;
  public int pointerId;
  public float x;
  public float y;

  public void copyTo(SensorEvent other)
  {
    other.timestamp = timestamp;
    other.type = type;
    other.deviceId = deviceId;
    other.source = source;
    other.toolType = toolType;
    other.pointerId = pointerId;
    other.x = x;
    other.y = y;
  }
}
