package unnamed;

/** Touches of one input device in a segment; the first touch fixes source and tool type. */
public final class TypeCounter
{
  public final int source;
  public final int toolType;
  public int count;

  public TypeCounter(SensorEvent event)
  {
    source = event.source;
    toolType = event.toolType;
  }
}
