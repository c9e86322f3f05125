/*
 * Static helpers around one Random seeded from the clock at class load: raw and ranged random
 * ints, a 0..100 clamp and in-place array reversal.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
  private static final Random random;

  public static int nextInt()
  {
    return RandomUtil.random.nextInt();
  }

  public static int nextBelow(final int bound)
  {
    // The absolute remainder gives 0..bound-1 for a positive bound; e.g. -7 with bound 5 gives 2.
    // A bound of 0 throws ArithmeticException.
    return Math.abs(RandomUtil.random.nextInt() % bound);
  }

  public static int nextBetween(final int first, final int second)
  {
    // The lower argument is inclusive and the higher exclusive: nextBetween(10, 4) gives 4..9.
    // Equal arguments give a bound of 0, which throws.
    return nextBelow(Math.abs(first - second)) + Math.min(first, second);
  }

  // always clamps to 0..100; the bounds passed in are not used
  public static int clamp(int value, final int min, final int max)
  {
    if (value < 0)
    {
      value = 0;
    }
    value = ((value > 100) ? 100 : value);
    return value;
  }

  public static final void reverse(final int[] values)
  {
    int swap = 0;
    for (int i = 0; i < values.length / 2; ++i)
    {
      swap = values[i];
      values[i] = values[values.length - 1 - i];
      values[values.length - 1 - i] = swap;
    }
  }

  static
  {
    random = new Random(System.currentTimeMillis());
  }
}
