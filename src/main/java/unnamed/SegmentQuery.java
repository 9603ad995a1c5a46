package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Reads the ring buffers for one segment's window. Every walk starts at head, newest first. */
public final class SegmentQuery
{
  public static final Logger LOG = SdkCore.LOG;

  private SegmentQuery()
  {
  }

  /** Copies of the key records in [from, to], newest first, at most max (0 = all). */
  public static LinkedList<deviceInfo> queryKeys(SensorBuffer<deviceInfo> buffer, long from, long to, int max)
  {
    LinkedList<deviceInfo> keys = new LinkedList<>();
    query(buffer, keys, from, to, max);
    return keys;
  }

  public static void querySensor(SensorBuffer<Sample> buffer, List<Sample> out, long from, long to, int max)
  {
    query(buffer, out, from, to, max);
  }

  @SuppressWarnings("unchecked")
  private static <T extends TimedRecord> void query(SensorBuffer<T> buffer, List<T> out, long from, long to, int max)
  {
    T[] entries = buffer.entries;
    int index = buffer.head;
    if (index == -1) {
      return;
    }
    for (int remaining = entries.length; remaining > 0 && (max == 0 || out.size() < max); remaining--) {
      T copy;
      synchronized (entries[index]) {
        copy = (T) entries[index].copy();
      }
      if (copy.timestamp >= from && copy.timestamp <= to) {
        out.add(copy);
      }
      if (--index < 0) {
        index = entries.length - 1;
      }
    }
  }

  public static <T> void appendAll(Collection<T> from, Collection<T> to)
  {
    to.addAll(from);
  }

  /** Makes each record's timestamp relative to start. */
  public static void rebaseEvents(long start, List<? extends TimedRecord> records)
  {
    for (TimedRecord record : records) {
      record.timestamp -= start;
    }
  }

  public static void rebaseSamples(long start, List<Sample> samples)
  {
    rebaseEvents(start, samples);
  }

  /** Counts the touch records in [from, to], stopping once the count reaches amount. */
  public static int countMotionEvents(SensorBuffer<SensorEvent> buffer, long from, long to, int amount)
  {
    List<SensorEvent> touches = new ArrayList<>();
    query(buffer, touches, from, to, amount);
    return touches.size();
  }

  /**
   * Drops a repeat of the pointer's last kept event: same x and y and, unless isMove, the same
   * timestamp. The walk is newest first, so that kept event is the newer one: it is removed from
   * kept and the returned count is one less, and of a repeated run the oldest stays. Then the map
   * holds event.
   */
  public static int mergeMotionEvent(Map<Integer, SensorEvent> primary, Map<Integer, SensorEvent> secondary,
      SensorEvent event, List<SensorEvent> kept, int count, boolean isMove)
  {
    Map<Integer, SensorEvent> lastKept = event.pointerId == 0 ? primary : secondary;
    SensorEvent last = lastKept.get(event.pointerId);
    if (last != null && last.x == event.x && last.y == event.y && (isMove || last.timestamp == event.timestamp)) {
      kept.remove(last);
      count--;
    }
    lastKept.put(event.pointerId, event);
    return count;
  }
}
