package game.xopool;

import static game.xopool.GameDriver.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import u.GameScreen;

/** The game against the stand-in server, with this test as the other player. */
public class ServerStandInTest {
  Process stub;

  static BufferedReader reader(Socket socket) throws Exception {
    socket.setSoTimeout(15000);
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
  }

  @Test
  public void job13_seatsStartRelayRestoreAndResult() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PoolServer.java",
        Integer.toString(port)).redirectErrorStream(true).start();
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();

    start(port);
    Socket other = new Socket("127.0.0.1", port);
    BufferedReader fromServer = reader(other);
    u.FixedMath begin = new u.FixedMath(fromServer.readLine());
    assertEquals(20, begin.getType());
    assertEquals(1, begin.getInt("myTurn"));
    assertEquals(0, begin.getInt("MCount"));
    await(() -> PoolGameScreen.gameState == 201 && PoolTable2.cueShot && !PoolTable2.isShooting());
    assertEquals(0, GameScreen.myIndex);

    pressAction(Canvas.FIRE);
    assertTrue(next(fromServer, "t=201").startsWith("203&playerIdx=0&mc=1&"));
    press('2');
    pressAction(Canvas.FIRE);
    next(fromServer, "t=203");
    await(() -> PoolTable2.swingPos >= 18);
    pressAction(Canvas.FIRE);
    next(fromServer, "t=204");
    u.FixedMath settled = new u.FixedMath(next(fromServer, "t=205"));

    other.close();
    String line = null;
    while (line == null) { // until the server has seen the seat go free
      other = new Socket("127.0.0.1", port);
      fromServer = reader(other);
      line = fromServer.readLine();
    }
    u.FixedMath restore = new u.FixedMath(line);
    assertEquals(25, restore.getType());
    assertEquals(1, restore.getInt("myTurn"));
    assertEquals(3, restore.getInt("mc"));
    assertEquals(settled.getInt("playerIdx"), restore.getInt("CurwhosTurn"));
    assertEquals(settled.getString("map"), restore.getString("map"));
    assertEquals(settled.getString("ballColor1"), restore.getString("ballColor1"));

    OutputStream out = other.getOutputStream();
    out.write("203&playerIdx=1&lianxu=0&t=208\n".getBytes("UTF-8"));
    out.flush();
    u.FixedMath result = new u.FixedMath(next(fromServer, "t=208"));
    assertEquals(1, result.getInt("score0"));
    assertEquals(-1, result.getInt("score1"));
    await(() -> PoolGameScreen.gameState == 207);
    assertEquals("本局赢了！", PoolTable2.messageTitle);
    press('5');
    assertEquals(-4, GameScreen.clientState);
    other.close();
  }

  @After
  public void stopStub() {
    stub.destroy();
  }
}
