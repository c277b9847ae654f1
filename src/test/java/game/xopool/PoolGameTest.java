/*
 * Plays seat 0 through GameDriver against a server socket this test owns. The tests run in name
 * order on one MIDlet: test1 sends the start message, and test3 and test4 carry on the shot that
 * test2 placed. rack racks again with the turn here. expect reads the game's lines until one holds
 * the given step: t=201 places the cue ball, t=203 aims, t=204 sets the power, t=205 reports the
 * settled table and t=210 uses a magic item.
 */
package game.xopool;

import static game.xopool.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import u.Config;
import u.GameScreen;

/** The local player's moves, seat 0 and first to break. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoolGameTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    // With 0, start opens its own loopback server and waits for the game to connect.
    start(0);
  }

  // A fresh rack with the cue ball in hand and the turn here
  static void rack() throws Exception {
    // The turn is set before startGame, so the new rack is played from this side.
    PoolGameScreen.currentTurn = PoolGameScreen.myIndex;
    screen.startGame();
    // Waits until the hand that brings the cue ball has stopped, so the key presses act on a ball
    // at rest.
    await(() -> !PoolTable2.isHandMoving());
  }

  @Test
  public void test1_startWaitsThenRacksWithTheCueBallInHand() throws Exception {
    // Before any start message the client waits for the other player.
    assertEquals(-2, GameScreen.clientState);
    send("20&myTurn=0&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&MCount=0&icon0=0&icon1=1");
    // The splash state 200 comes first, then the playing state 1.
    await(() -> GameScreen.clientState == 200);
    await(() -> GameScreen.clientState == 1 && PoolGameScreen.gameState == 201 && PoolTable2.inHand);
    // The cue ball racks at (42,109) and the apex ball 1 at (42,42).
    assertEquals(FixedMath.toFixed(42), PoolTable2.balls[0].posX);
    assertEquals(FixedMath.toFixed(109), PoolTable2.balls[0].posY);
    assertEquals(FixedMath.toFixed(42), PoolTable2.balls[1].posX);
    assertEquals(FixedMath.toFixed(42), PoolTable2.balls[1].posY);
    assertEquals(0, GameScreen.currentTurn);
  }

  @Test
  public void test2_ballInHandAtTheBreakStaysInTheKitchen() throws Exception {
    rack();
    Ball cue = PoolTable2.balls[0];
    long x = cue.posX;
    long y = cue.posY;
    // One arrow press moves the ball in hand by one unit; at the break, UP stops at the kitchen
    // line.
    pressAction(Canvas.LEFT);
    assertEquals(x - FixedMath.toFixed(1), cue.posX);
    pressAction(Canvas.UP);
    assertEquals("not above the kitchen line", y, cue.posY);

    // Ball 1, placed one radius from the cue ball, overlaps it, so the placement is refused and
    // the state stays 201.
    PoolTable2.balls[1].posX = cue.posX + Ball.radius;
    PoolTable2.balls[1].posY = cue.posY;
    pressAction(Canvas.FIRE);
    assertEquals("无效位置", PoolTable2.messageTitle);
    assertEquals(201, PoolGameScreen.gameState);

    rack();
    // Forty steps left and down push the cue ball into the corner; the rails hold it, but it lies
    // in the pocket, so it is refused.
    for (int i = 0; i < 40; i++) {
      pressAction(Canvas.LEFT);
      pressAction(Canvas.DOWN);
    }
    assertTrue("held by the rails", cue.posX - Ball.radius > PoolTable.left + PoolTable.cushionInset);
    PoolTable2.messageTitle = null;
    pressAction(Canvas.FIRE);
    assertEquals("in the corner pocket", "无效位置", PoolTable2.messageTitle);
    assertEquals(201, PoolGameScreen.gameState);

    rack();
    // One step right takes x from 42 to 43; dx and dy go out relative to PoolTable.left and
    // PoolTable.top.
    pressAction(Canvas.RIGHT);
    pressAction(Canvas.FIRE);
    u.FixedMath sent = expect("t=201");
    assertEquals(FixedMath.toFixed(43) - PoolTable.left, FixedMath.parse(sent.getString("dx")));
    assertEquals(FixedMath.toFixed(109) - PoolTable.top, FixedMath.parse(sent.getString("dy")));
    assertEquals(203, PoolGameScreen.gameState);
  }

  @Test
  public void test3_aimTurnsTheCueAndFireSendsTheAim() throws Exception {
    assertEquals(203, PoolGameScreen.gameState);
    Ball cue = PoolTable2.balls[0];
    long angle = cue.angle;
    // Each LEFT press turns the aim by 0.3 degrees, and RIGHT turns it back.
    pressAction(Canvas.LEFT);
    assertEquals(angle + FixedMath.parse("0.3"), cue.angle);
    pressAction(Canvas.RIGHT);
    assertEquals(angle, cue.angle);

    // Key 2 selects the next unpocketed ball and aims at it; dy is taken cue minus ball because
    // screen y grows downward.
    press('2');
    Ball next = PoolTable2.balls[PoolGameScreen.selectedBall];
    assertFalse(next.pocketed);
    assertEquals(Ball.angleBetween(cue.posY - next.posY, next.posX - cue.posX), cue.angle);
    press('3');
    assertTrue("ball numbers shown", PoolTable2.frameCount > 0);

    // FIRE sends the aim angle as d with ok=1 and moves on to power, state 204.
    pressAction(Canvas.FIRE);
    u.FixedMath sent = expect("t=203");
    assertEquals(cue.angle, FixedMath.parse(sent.getString("d")));
    assertEquals(1, sent.getInt("ok"));
    assertEquals(204, PoolGameScreen.gameState);
  }

  @Test
  public void test4_theShotRollsTheBallsUntilAllStop() throws Exception {
    assertEquals(204, PoolGameScreen.gameState);
    // Firing once the swing reaches 18 must send a power p of at least 16.
    await(() -> PoolTable2.swingPos >= 18);
    pressAction(Canvas.FIRE);
    u.FixedMath sent = expect("t=204");
    assertTrue(sent.getInt("p") >= 16);
    // The line with &map= is the table after every ball has stopped.
    u.FixedMath settled = expect("&map=");
    assertNotEquals(205, PoolGameScreen.gameState);
    int moved = 0;
    for (int i = 0; i < PoolTable2.balls.length; i++) {
      assertEquals(0, PoolTable2.balls[i].speed);
      if (PoolTable2.balls[i].pocketed || PoolTable2.balls[i].cushionIndex >= 0)
        moved++;
    }
    assertTrue("the break reached the cushions", moved > 0);
    assertEquals(205, settled.getInt("t"));
  }

  @Test
  public void test5_ballInHandAfterAFoulGoesAnywhere() throws Exception {
    // In state 202 (ball in hand after a foul) the kitchen line does not hold: twenty UP presses
    // take y from 109 to 89.
    rack();
    PoolGameScreen.gameState = 202;
    Ball cue = PoolTable2.balls[0];
    for (int i = 0; i < 20; i++)
      pressAction(Canvas.UP);
    assertEquals(FixedMath.toFixed(89), cue.posY);
    pressAction(Canvas.FIRE);
    u.FixedMath sent = expect("t=202");
    assertEquals(FixedMath.toFixed(89) - PoolTable.top, FixedMath.parse(sent.getString("dy")));
    assertEquals(203, PoolGameScreen.gameState);
  }

  // Pixels drawn by the aim line, with the guides the magic flags turn on
  static int aimPixels() {
    // A new mutable image starts white, so every non-white pixel was drawn by the aim line.
    Image image = Image.createImage(240, 320);
    PoolGameScreen.getTable().drawAimLine(image.getGraphics());
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    int count = 0;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xffffff) != 0xffffff)
        count++;
    return count;
  }

  @Test
  public void test6_magicNeedsItemsAndDrawsTheAimGuides() throws Exception {
    rack();
    PoolGameScreen.gameState = 203;
    // Key 1 without items shows the no-magic message and stays out of magic mode.
    press('1');
    assertEquals("没有魔法", PoolTable2.messageTitle);
    assertFalse(PoolGameScreen.magicMode);

    PoolTable2.inHand = false; // so that the wait below sees the new rack's hand
    // Two items, kinds 0 and 2, one of each.
    send("20&myTurn=0&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&MCount=2&MI0=0&MC0=1&MI1=2&MC1=1");
    await(() -> PoolGameScreen.gameState == 201 && PoolTable2.inHand && !PoolTable2.isHandMoving());
    PoolGameScreen.gameState = 203;
    press('1');
    assertTrue(PoolGameScreen.magicMode);
    pressAction(Canvas.RIGHT);
    assertEquals(1, PoolTable2.magicSelection);
    pressAction(Canvas.LEFT);
    assertEquals(0, PoolTable2.magicSelection);
    // Using the selected item sends t=210 with its kind, sets its flag and removes it from
    // magicOrder.
    pressAction(Canvas.FIRE);
    assertEquals(0, expect("t=210").getInt("used"));
    assertTrue(PoolTable2.magicInUse[0]);
    assertArrayEquals("the used item is gone", new int[] { 2 }, PoolTable2.magicOrder);

    // Aiming straight up meets the apex ball; drawing with flag 0 set must colour more pixels than
    // drawing without it.
    PoolTable2.balls[0].angle = FixedMath.toFixed(90);
    PoolTable2.computeAim();
    assertTrue(PoolTable2.aimedBallIndex >= 0);
    int withGuides = aimPixels();
    PoolTable2.magicInUse[0] = false;
    assertTrue("flag 0 draws the paths after contact", withGuides > aimPixels());

    // At 20 degrees the aim meets a cushion instead of a ball, and flag 2 adds the rebound to the
    // picture.
    PoolTable2.balls[0].angle = FixedMath.toFixed(20);
    PoolTable2.computeAim();
    assertTrue(PoolTable2.aimedCushionIndex >= 0);
    int plain = aimPixels();
    PoolTable2.magicInUse[2] = true;
    assertTrue("flag 2 draws the rebound", aimPixels() > plain);
    PoolTable2.magicInUse[2] = false;
    press('1');
    assertFalse(PoolGameScreen.magicMode);
  }

  @Test
  public void test7_key7MovesThePanelAndTheTable() throws Exception {
    // Key 7 toggles Config.rightHand; originX is the table image's width when it is off and 0 when
    // it is on, and the inner edge and the hand shift by the panel's width.
    assertFalse(Config.rightHand);
    int panel = PoolTable2.panelImage.getWidth();
    assertEquals(PoolTable.tableImage.getWidth(), PoolTable2.originX);
    press('7');
    assertTrue(Config.rightHand);
    assertEquals(0, PoolTable2.originX);
    assertEquals(PoolTable.innerInset + FixedMath.toFixed(panel), PoolTable.innerLeftX);
    assertEquals(42 + panel, PoolTable2.handOffsetX);
    press('7');
    assertFalse(Config.rightHand);
    assertEquals(PoolTable.tableImage.getWidth(), PoolTable2.originX);
    assertEquals(PoolTable.innerInset, PoolTable.innerLeftX);
  }

  @Test
  public void test8_theTurnClockPlaysTheStepAtZero() throws Exception {
    // With turnTime forced to 0 after the clock has taken the turn, the next tick plays the
    // pending step itself: the aim goes out as t=203, then the power as t=204 with p=20.
    rack();
    pressAction(Canvas.FIRE);
    expect("t=201");
    Thread.sleep(1100); // the clock has seen this turn and will not start it again
    GameScreen.turnTime = 0;
    expect("t=203");
    await(() -> PoolGameScreen.gameState == 204);
    GameScreen.turnTime = 0;
    assertEquals(20, expect("t=204").getInt("p"));
    PoolTable2.swingUp = false; // the bar comes back to 20 only after the next tick
    // After the power, the next step line must be the settled t=205, not a second t=204.
    assertEquals("the shot is played, not sent again", 205, expect("&t=20").getInt("t"));
  }
}
