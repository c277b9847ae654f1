/*
 * Seat 1 waits while seat 0 breaks, and the server lines sent here stand for seat 0's moves. The
 * first test sends seat 0's steps with mc numbers out of order, mc=2 before mc=1, together with a
 * line from seat 1 and a magic item, and checks that the placement, aim and shot are applied. The
 * second test ends the game and checks that the idle client leaves the table and the MIDlet closes
 * its connection.
 */
package game.xopool;

import static game.xopool.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import u.GameScreen;

/** Seat 1: the other player breaks, and the server's lines replay his moves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemotePlayerTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.startGame(1, "");
  }

  @Test
  public void test1_theOtherPlayersMovesAreReplayedInOrder() throws Exception {
    // Seat 0 breaks, so the turn starts there.
    assertEquals(0, GameScreen.currentTurn);
    send("203&playerIdx=1&dx=30.00000&dy=103.00000&ok=1&d=91.00000&t=201"); // a line of this side's own
    send("203&playerIdx=0&t=210&used=0"); // the other player uses a magic item
    send("203&playerIdx=0&mc=2&d=80.00000&ok=1&t=203");
    send("203&playerIdx=0&mc=1&dx=30.00000&dy=103.00000&ok=1&d=91.00000&t=201");
    // State 204 is reached only once the mc=1 placement and the mc=2 aim have both been applied,
    // even though mc=2 arrived first.
    await(() -> PoolGameScreen.gameState == 204);
    assertEquals(FixedMath.parse("30") + PoolTable.left, PoolTable2.balls[0].posX);
    assertEquals(FixedMath.parse("103") + PoolTable.top, PoolTable2.balls[0].posY);
    assertEquals(FixedMath.toFixed(80), PoolTable2.balls[0].angle);

    // mc=3 carries the power; after the balls stop, this side sends the settled map, and the next
    // expected number becomes 4.
    send("203&playerIdx=0&mc=3&dx=30.00000&dy=103.00000&d=80.00000&p=20&t=204");
    u.FixedMath settled = expect("&t=20");
    assertTrue(settled.getString("map").length() > 0);
    assertEquals("the next line expected is the fourth", 4, PoolGameScreen.expectedSeq);
    assertNotEquals(FixedMath.parse("103") + PoolTable.top, PoolTable2.balls[0].posY);
  }

  @Test
  public void test2_theResultShowsAndIdleTicksLeaveTheTable() throws Exception {
    // t=207 with score0=1 and score1=-1 is a loss for seat 1, shown as the result message.
    send("203&playerIdx=0&lianxu=0&t=207&score0=1&score1=-1");
    await(() -> PoolGameScreen.gameState == 208);
    assertEquals("-1", GameScreen.scores[1]);
    assertEquals("本局输了！", PoolTable2.messageTitle);
    // Once clientState reaches -4 the clock calls quit, the connection closes, and readLine sees
    // the end of the stream.
    await(() -> GameScreen.clientState == -4);
    assertNull("the MIDlet ended and closed its connection", fromGame.readLine());
  }
}
