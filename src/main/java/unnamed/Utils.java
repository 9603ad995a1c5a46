/*
 * Static helpers: packing booleans into a long bit mask, and a random percentage.
 */
package unnamed;

import java.util.concurrent.ThreadLocalRandom;

public final class Utils
{
  private Utils()
  {
  }

  /** flags[i] sets bit i. */
  public static long toBitmask(boolean[] flags)
  {
    long mask = 0;
    for (int i = 0; i < flags.length; i++) {
      if (flags[i]) {
        // For example, {true, false, true} sets bits 0 and 2, giving 5.
        mask |= 1L << i;
      }
    }
    return mask;
  }

  /** 0 to 99. */
  public static int randomPercent()
  {
    return ThreadLocalRandom.current().nextInt(100);
  }
}
