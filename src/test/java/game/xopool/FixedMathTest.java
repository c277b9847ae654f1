/*
 * Checks game.xopool.FixedMath at the game's precision: decimal text round trips, truncation and
 * rounding, the degree-based trigonometry, Ball.angleBetween and Ball.collide. It then checks that
 * u.FixedMath reads the fields of a server line and that GameScreen.applyResult copies the scores.
 * Every expected value is built from one, so the class setup must run before any test.
 */
package game.xopool;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import u.GameScreen;

/** The arithmetic, the ball contact and the server message, at the game's precision. */
public class FixedMathTest {
  static long one;

  /**
   * The expected values below are multiples or fractions of one, so they follow whatever scale
   * setPrecision(16) sets.
   */
  @BeforeClass
  public static void precision() {
    FixedMath.setPrecision(16);
    one = FixedMath.toFixed(1);
  }

  /**
   * The tolerance is one/100, so results must agree to within 0.01 of the game's unit.
   */
  static void assertNear(long expected, long actual) {
    assertTrue(FixedMath.toDecimalString(actual) + " near " + FixedMath.toDecimalString(expected),
        Math.abs(expected - actual) < one / 100);
  }

  @Test
  public void decimalTextRoundTripsEveryValueTheMessagesCarry() {
    assertEquals(one * 3 / 2, FixedMath.parse("1.5"));
    assertEquals(-(one * 9 / 4), FixedMath.parse("-2.25"));
    assertEquals(one * 7, FixedMath.parse("7"));
    // toDecimalString always prints five decimals, the form the game's messages carry, for example
    // "1.50000".
    assertEquals("1.50000", FixedMath.toDecimalString(one * 3 / 2));
    assertEquals("-0.25000", FixedMath.toDecimalString(-one / 4));
    // toInt truncates 3.99 to 3, while roundToInt takes halves away from zero: -1.5 gives -2, 1.5
    // gives 2, and -1.2 gives -1.
    assertEquals(3, FixedMath.toInt(FixedMath.parse("3.99")));
    assertEquals(-1, FixedMath.roundToInt(FixedMath.parse("-1.2")));
    assertEquals(-2, FixedMath.roundToInt(FixedMath.parse("-1.5")));
    assertEquals(2, FixedMath.roundToInt(FixedMath.parse("1.5")));
    // Seed 1 makes the 10000 raw values repeat on every run; each x lies in [-2^23, 2^23) and must
    // come back unchanged after printing and parsing.
    Random random = new Random(1);
    for (int i = 0; i < 10000; i++) {
      long x = random.nextInt(1 << 24) - (1 << 23);
      assertEquals(x, FixedMath.parse(FixedMath.toDecimalString(x)));
    }
  }

  @Test
  public void trigonometryAndDirectionsFollowTheDegreeCircle() {
    // sin, cos and tan take degrees: sin 30 = 0.5, sin 210 = -0.5, cos -60 = 0.5, tan 135 = -1.
    // atan and acos answer in radians, hence pi/4.
    assertNear(one / 2, FixedMath.sin(FixedMath.toFixed(30)));
    assertNear(-one / 2, FixedMath.sin(FixedMath.toFixed(210)));
    assertNear(one / 2, FixedMath.cos(FixedMath.toFixed(-60)));
    assertNear(-one, FixedMath.tan(FixedMath.toFixed(135)));
    assertNear(FixedMath.pi / 4, FixedMath.atan(one));
    assertNear(-FixedMath.pi / 4, FixedMath.atan(-one));
    assertNear(FixedMath.pi / 2, FixedMath.acos(0));
    assertNear(FixedMath.pi, FixedMath.acos(-one));
    // angleBetween(up, right) gives degrees in 0..360: (1,1) gives 45, (1,-1) gives 135, (-1,-1)
    // gives 225 and (-1,1) gives 315.
    assertNear(FixedMath.toFixed(45), Ball.angleBetween(one, one));
    assertNear(FixedMath.toFixed(135), Ball.angleBetween(one, -one));
    assertNear(FixedMath.toFixed(225), Ball.angleBetween(-one, -one));
    assertNear(FixedMath.toFixed(315), Ball.angleBetween(-one, one));
    assertEquals(-one * 6, FixedMath.mul(-one * 3 / 2, one * 4));
    assertNear(one * 3, FixedMath.sqrt(one * 9));
    // A zero divisor must raise ArithmeticException.
    try {
      FixedMath.divide(one, 0);
      fail("divided by zero");
    } catch (ArithmeticException expected) {
    }
  }

  /**
   * x and y are in table units and are scaled by one; speed is already fixed point; angle is in
   * whole degrees.
   */
  static Ball ball(int index, double x, double y, long speed, int angle) {
    Ball ball = new Ball("", 2, index);
    ball.posX = (long) (x * one);
    ball.posY = (long) (y * one);
    ball.speed = speed;
    ball.angle = FixedMath.toFixed(angle);
    return ball;
  }

  @Test
  public void collideHandsOnTheSpeedAlongTheLineOfCentres() {
    // The result is laid out as {cue speed, object speed, cue angle, object angle}: head on, the
    // moving ball stops and the resting ball leaves at speed 2 along 0 degrees.
    long[] headOn = Ball.collide(ball(0, 0, 0, 2 * one, 0), ball(1, 5, 0, 0, 91));
    assertNear(0, headOn[0]);
    assertNear(2 * one, headOn[1]);
    assertNear(0, headOn[3]);

    // the object ball lies up and right at 45 degrees: it leaves at 45, the cue ball at 315
    long[] glancing = Ball.collide(ball(0, 0, 0, 2 * one, 0), ball(1, 3.5355, -3.5355, 0, 91));
    // Negative y is up, so the ball at (3.5355, -3.5355) sits 5 units away at 45 degrees.
    assertNear(FixedMath.toFixed(315), glancing[2]);
    assertNear(FixedMath.toFixed(45), glancing[3]);
    // The squared speeds still add up to 2*2 = 4, so no energy is lost in the split.
    assertNear(4 * one, FixedMath.mul(glancing[0], glancing[0]) + FixedMath.mul(glancing[1], glancing[1]));

    // The object ball comes toward the cue ball at speed 1; the two swap their speeds along the
    // line, and the cue ball rebounds at 180 degrees.
    long[] meeting = Ball.collide(ball(0, 0, 0, 2 * one, 0), ball(1, 5, 0, one, 180));
    assertArrayEquals(new long[] { one, 2 * one, FixedMath.toFixed(180), 0 }, meeting);
  }

  @Test
  public void serverMessagesReadTheirFields() {
    // "mc=" stores an empty value, "d=91.5" is no integer, so getInt gives -1, and the semicolons
    // in map are kept.
    u.FixedMath msg = new u.FixedMath("203&playerIdx=1&mc=&d=91.5&map=1;2;&t=205");
    assertEquals(203, msg.getType());
    assertEquals("91.5", msg.getString("d"));
    assertEquals("1;2;", msg.getString("map"));
    assertEquals("null", msg.getString("firstBall"));
    assertEquals(-1, msg.getInt("firstBall"));
    assertEquals(-1, msg.getInt("d"));
    assertEquals(205, msg.getInt("t"));
    // toInt of the empty mc value fails to parse and gives 0.
    assertEquals("a message without mc is taken at once", 0, GameScreen.toInt(msg.getString("mc")));
    // A line without '&' is all type.
    assertEquals(25, new u.FixedMath("25").getType());
    GameScreen.applyResult(new u.FixedMath("203&t=208&score0=-1&score1=1"));
    assertArrayEquals(new String[] { "-1", "1" }, GameScreen.scores);
  }
}
