/*
 * Checks what the game decides after a local shot. rack leaves a fresh rack in state 204 with
 * turnEnded set, each test then sets the balls as a shot left them, and settle sets state 205,
 * clears turnEnded and returns the line the game loop sends. Its t gives the outcome (205 play on,
 * 207 win, 208 loss), while gameState and currentTurn show what follows: 201 a new rack, 202 ball
 * in hand or 203 aiming.
 */
package game.xopool;

import static game.xopool.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import u.GameScreen;

/** What updateTurn decides once the balls of a local shot stop. */
public class RulesTest {
  /**
   * Shared by every test; the game is started once for the class.
   */
  static PoolTable2 table;
  static Ball[] balls;

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.startGame(0, "");
    table = PoolGameScreen.getTable();
  }

  // A fresh rack, shot by this side; the balls are then set as a shot left them
  @Before
  public void rack() throws Exception {
    PoolGameScreen.currentTurn = 0;
    screen.startGame();
    await(() -> !PoolTable2.isHandMoving());
    table.turnEnded = true;
    PoolGameScreen.gameState = 204;
    balls = PoolTable2.balls;
  }

  /**
   * Marks the ball pocketed in the given pocket and leaves its position as it is.
   */
  static void pot(int index, int pocket) {
    balls[index].pocketed = true;
    balls[index].pocketIndex = pocket;
  }

  // The game loop settles the shot; returns what it sent
  static u.FixedMath settle() throws Exception {
    PoolGameScreen.gameState = 205;
    table.turnEnded = false;
    return expect("&t=20");
  }

  @Test
  public void breakFoulRacksAgainForTheOtherPlayer() throws Exception {
    // Ball 1 moved from 42 to 52 on the break with nothing potted is a break foul; the table is
    // racked again, ball 1 goes back to 42, and the turn passes to seat 1.
    balls[1].posX += FixedMath.toFixed(10);
    assertEquals(205, settle().getInt("t"));
    assertEquals(201, PoolGameScreen.gameState);
    assertEquals(1, GameScreen.currentTurn);
    assertEquals("开球犯规", PoolTable2.messageTitle);
    assertEquals(FixedMath.toFixed(42), balls[1].posX);
  }

  @Test
  public void eightPottedOnTheBreakIsSpottedAgainAndPlayGoesOn() throws Exception {
    pot(8, 0);
    pot(3, 1);
    balls[8].posX = FixedMath.toFixed(10);
    balls[8].posY = FixedMath.toFixed(10);
    // the 8's rack spot is taken: it goes to the first free spot upward on x = 42
    long taken = balls[8].posY;
    // Ball 4 placed at (42,34) blocks part of the line upward.
    balls[4].posX = FixedMath.toFixed(42);
    balls[4].posY = FixedMath.toFixed(34);
    assertEquals(205, settle().getInt("t"));
    assertFalse(balls[8].pocketed);
    assertEquals(FixedMath.toFixed(42), balls[8].posX);
    long y = balls[8].posY;
    // Masking with one - 1 checks that the spot's y has no fractional part.
    assertEquals(0, y & (FixedMath.one - 1));
    for (int i = 0; i < balls.length; i++)
      if (i != 8)
        assertFalse("spot " + FixedMath.toInt(y) + " free of ball " + i, balls[i].overlaps(balls[8].posX, y, balls[i]) && !balls[i].pocketed);
    assertTrue(y < FixedMath.toFixed(34));
    assertEquals(203, PoolGameScreen.gameState);
    assertEquals(0, GameScreen.currentTurn);
    assertNotEquals(taken, y);

    // the next shot does not count the 8 as potted
    PoolGameScreen.gameState = 204;
    // A new shot that hits ball 2 of group 0 and then cushion 3 plays on with 205, so the
    // respotted 8 does not count as potted.
    table.shoot(0);
    PoolGameScreen.ballColor = 0;
    Ball.target = balls[2];
    balls[2].cushionIndex = 3;
    assertEquals(205, settle().getInt("t"));
  }

  @Test
  public void scratchGivesTheOtherPlayerBallInHand() throws Exception {
    // startingFlag false means this is not the break; the cue ball goes into pocket 4 along with
    // the target ball.
    PoolGameScreen.startingFlag = false;
    Ball.target = balls[5];
    pot(5, 2);
    pot(0, 4);
    balls[0].posX = PoolTable.pockets[4][0];
    balls[0].posY = PoolTable.pockets[4][1];
    settle();
    assertEquals(202, PoolGameScreen.gameState);
    assertEquals(1, GameScreen.currentTurn);
    assertFalse(balls[0].pocketed);
    await(() -> !PoolTable2.isHandMoving());
    assertEquals("the hand brings the cue ball back", FixedMath.toFixed(109), balls[0].posY);
  }

  @Test
  public void thePottedGroupIsTheShootersAndHeGoesOn() throws Exception {
    // On an open table, potting ball 11 gives the shooter group 1 and the other player group 0,
    // and the shooter keeps the turn.
    PoolGameScreen.startingFlag = false;
    Ball.target = balls[11];
    pot(11, 3);
    u.FixedMath sent = settle();
    assertEquals(1, PoolGameScreen.ballColor);
    assertEquals("1", sent.getString("ballColor0"));
    assertEquals("0", sent.getString("ballColor1"));
    assertEquals(203, PoolGameScreen.gameState);
    assertEquals(0, GameScreen.currentTurn);

    PoolGameScreen.gameState = 204;
    table.shoot(0);
    Ball.target = balls[3];
    pot(3, 0);
    settle();
    assertEquals("hitting the other group first is a foul", 202, PoolGameScreen.gameState);
    assertEquals(1, GameScreen.currentTurn);
  }

  @Test
  public void aLegalShotThatPotsNothingPassesTheTurn() throws Exception {
    // The target of group 0 is hit first and a cushion is reached, but nothing is potted, so the
    // turn passes with state 203.
    PoolGameScreen.startingFlag = false;
    PoolGameScreen.ballColor = 0;
    Ball.target = balls[2];
    balls[2].cushionIndex = 8;
    settle();
    assertEquals(203, PoolGameScreen.gameState);
    assertEquals(1, GameScreen.currentTurn);
    assertEquals("换对方击球", PoolTable2.messageTitle);
  }

  @Test
  public void theEightWinsOnlyAfterTheGroup() throws Exception {
    // Potting the 8 while group 0 still has balls on the table loses; with 1 to 7 pocketed it
    // wins.
    PoolGameScreen.startingFlag = false;
    PoolGameScreen.ballColor = 0;
    Ball.target = balls[8];
    pot(8, 5);
    assertEquals("group not cleared", 208, settle().getInt("t"));

    rack();
    PoolGameScreen.startingFlag = false;
    PoolGameScreen.ballColor = 0;
    for (int i = 1; i <= 7; i++)
      balls[i].pocketed = true;
    Ball.target = balls[8];
    pot(8, 5);
    assertEquals(207, settle().getInt("t"));

    rack();
    PoolGameScreen.startingFlag = false;
    Ball.target = balls[8];
    pot(8, 5);
    assertEquals("the 8 on an open table", 208, settle().getInt("t"));
  }

  /**
   * This tolerance is looser than in FixedMathTest: one/20.
   */
  static void assertNear(long expected, long actual) {
    assertTrue(FixedMath.toDecimalString(actual) + " near " + FixedMath.toDecimalString(expected),
        Math.abs(expected - actual) < FixedMath.one / 20);
  }

  @Test
  public void theAimMeetsTheFirstBallElseACushionOrAPocket() {
    // Aiming straight up from (42,109), the cue ball first touches ball 1 at (42,42) with its
    // centre at (42, 42 + 2r).
    balls[0].angle = FixedMath.toFixed(90);
    PoolTable2.computeAim();
    assertEquals("the apex ball is nearest", 1, PoolTable2.aimedBallIndex);
    assertNear(FixedMath.toFixed(42), Ball.targetX);
    assertNear(FixedMath.toFixed(42) + 2 * Ball.radius, Ball.targetY);

    // With only the cue ball left, aiming at 0 degrees reaches the right rail, cushion 5, where
    // the centre stops at x = 73.
    for (int i = 1; i < balls.length; i++)
      balls[i].pocketed = true;
    balls[0].angle = FixedMath.toFixed(0);
    PoolTable2.computeAim();
    assertEquals(-1, PoolTable2.aimedBallIndex);
    assertEquals("the right rail", 5, PoolTable2.aimedCushionIndex);
    assertNear(FixedMath.toFixed(73), Ball.targetX);
    assertNear(FixedMath.toFixed(109), Ball.targetY);

    long[] pocket = PoolTable.pockets[5];
    // Aiming at the centre of pocket 5 meets no cushion; the contact point lies pocket[2] + radius
    // from the pocket's centre.
    balls[0].angle = Ball.angleBetween(balls[0].posY - pocket[1], pocket[0] - balls[0].posX);
    PoolTable2.computeAim();
    assertEquals(-1, PoolTable2.aimedCushionIndex);
    long dx = Ball.targetX - pocket[0];
    long dy = Ball.targetY - pocket[1];
    assertNear(pocket[2] + Ball.radius, FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)));

    // From x = 70.5, straight up meets cushion 2 at the jaw of the top right pocket, with y =
    // 11.5.
    balls[0].posX = FixedMath.parse("70.5");
    balls[0].angle = FixedMath.toFixed(90);
    PoolTable2.computeAim();
    assertEquals("the jaw of the top right pocket", 2, PoolTable2.aimedCushionIndex);
    assertNear(FixedMath.parse("11.5"), Ball.targetY);
  }
}
