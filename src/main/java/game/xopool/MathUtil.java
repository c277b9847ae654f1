package game.xopool;

/**
 * PoolGameScreen imports the server message u.FixedMath, which hides FixedMath by name there;
 * this hands its calls on to FixedMath.
 */
final class MathUtil {
  static final long toFixed(long x) {
    return FixedMath.toFixed(x);
  }

  static final long fromFixed(long x) {
    return FixedMath.toInt(x);
  }

  static final String format(long x) {
    return FixedMath.toDecimalString(x);
  }

  static final long parse(String str) {
    return FixedMath.parse(str);
  }

  static final long mul(long x1, long x2) {
    return FixedMath.multiply(x1, x2);
  }

  static final long abs(long x) {
    return FixedMath.abs(x);
  }
}
