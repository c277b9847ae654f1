/*
 * Sends one type-25 restore message and checks that the running game is rebuilt from it: client
 * state, turn, seat, group, run count, next expected number, target ball and the turn message,
 * then each ball from map. map gives five fields per ball, separated by ';': x and y relative to
 * the table's left and top, a pocketed flag, a cushion index and a pocket index.
 */
package game.xopool;

import static game.xopool.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

import u.GameScreen;

public class RestoreTest {
  @Test
  public void aRestoreMessagePutsTheRunningGameBack() throws Exception {
    start(0);
    StringBuilder map = new StringBuilder();
    // Balls 0, 1, 6 and 11 are pocketed; ball 2 has cushion 4, and balls 1, 6 and 11 have pocket
    // 3.
    for (int i = 0; i < 16; i++)
      map.append(10 + i * 3).append(".50000;").append(20 + i).append(".25000;").append(i % 5 == 1 || i == 0 ? 1 : 0)
          .append(i == 2 ? ";4;" : ";-1;").append(i % 5 == 1 ? "3;" : "-1;");
    send("25&CurClientState=1&CurwhosTurn=1&myTurn=0&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&useTime=40&mc=7"
        + "&lianxu=2&map=" + map + "&firstBall=3&direction=null&ballColor0=1&startingFlag=0&MCount=0&gameStatus=203");
    // gameStatus=203 puts the game back at aiming.
    await(() -> PoolGameScreen.gameState == 203);
    assertEquals(1, GameScreen.clientState);
    assertEquals(1, GameScreen.currentTurn);
    assertEquals(0, GameScreen.myIndex);
    assertEquals(1, PoolGameScreen.ballColor);
    assertFalse(PoolGameScreen.startingFlag);
    assertEquals(2, PoolTable2.runCount);
    // mc=7 in the restore makes 8 the next expected number.
    assertEquals(8, PoolGameScreen.expectedSeq);
    assertSame(PoolTable2.balls[3], Ball.target);
    assertEquals("对方击球！", PoolTable2.messageTitle);
    // The cue ball, pocketed in the map, returns to hand at (42,109) instead of keeping its map
    // position.
    assertFalse(PoolTable2.balls[0].pocketed);
    assertEquals("the pocketed cue ball is back in hand", FixedMath.toFixed(42), PoolTable2.balls[0].posX);
    assertEquals(FixedMath.toFixed(109), PoolTable2.balls[0].posY);
    for (int i = 1; i < 16; i++) {
      Ball ball = PoolTable2.balls[i];
      assertEquals(FixedMath.parse((10 + i * 3) + ".5") + PoolTable.left, ball.posX);
      assertEquals(FixedMath.parse((20 + i) + ".25") + PoolTable.top, ball.posY);
      assertEquals(i % 5 == 1, ball.pocketed);
    }
    assertEquals(4, PoolTable2.balls[2].cushionIndex);
    assertEquals(3, PoolTable2.balls[6].pocketIndex);
  }
}
