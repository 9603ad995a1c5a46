package unnamed;

/** Key events of one input device in a segment; the first one fixes the source. */
public final class EntryCounter
{
  public final int source;
  public int count;

  public EntryCounter(deviceInfo keyEvent)
  {
    source = keyEvent.source;
  }
}
