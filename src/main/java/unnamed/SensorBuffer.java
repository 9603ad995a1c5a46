package unnamed;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A fixed ring of preallocated records. head is the index of the newest record, -1 while empty.
 * Readers copy a slot under the slot's own monitor, and a write fills its slot under the same one.
 */
public final class SensorBuffer<T extends TimedRecord>
{
  public final T[] entries;
  public volatile int head = -1;

  public SensorBuffer(T[] entries, Supplier<T> factory)
  {
    for (int i = 0; i < entries.length; i++) {
      entries[i] = factory.get();
    }
    this.entries = entries;
  }

  /** Advances head, wrapping to 0 after the last index, and overwrites that slot in place. */
  public synchronized void write(Consumer<T> fill)
  {
    int next = head + 1 == entries.length ? 0 : head + 1;
    synchronized (entries[next]) {
      fill.accept(entries[next]);
    }
    head = next;
  }
}
