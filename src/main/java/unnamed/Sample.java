package unnamed;

import android.os.SystemClock;

/**
 * The record of one sample: a sensor's values, a lifecycle event code, a resolution's width and
 * height, or an orientation.
 */
public final class Sample
  extends TimedRecord
{
  public float[] values;

  /** Writes one sample stamped now; values is the sample's own array, not one that is reused. */
  public static void record(SensorBuffer<Sample> buffer, float... values)
  {
    long now = SystemClock.uptimeMillis();
    buffer.write(sample -> {
      sample.timestamp = now;
      sample.values = values;
    });
  }
}
