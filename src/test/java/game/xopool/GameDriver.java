package game.xopool;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import u.Sound;

/**
 * Starts the game as MicroEmulator starts it (u.Sound, no window) against a server played by
 * this test, and presses keys through the canvas as the device does.
 */
final class GameDriver {
  static ServerSocket server;
  static Socket player;
  static BufferedReader fromGame;
  static PoolGameScreen screen;

  // Starts the MIDlet with its Server setting pointed at serverPort, or at a socket of this test when 0
  static void start(int serverPort) throws Exception {
    if (serverPort == 0) {
      server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      serverPort = server.getLocalPort();
    }
    File jad = File.createTempFile("pool", ".jad");
    jad.deleteOnExit();
    try (Writer out = new FileWriter(jad)) {
      out.write("Server: socket://127.0.0.1:" + serverPort + "\n");
    }
    Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320",
        "--appclassloader", "system", "u.Sound" });
    if (server != null) {
      player = server.accept();
      fromGame = new BufferedReader(new InputStreamReader(player.getInputStream(), "UTF-8"));
      player.setSoTimeout(10000);
    }
    await(() -> Sound.getClient() != null && Display.getDisplay(Sound.getClient()).getCurrent() != null);
    screen = (PoolGameScreen) Display.getDisplay(Sound.getClient()).getCurrent();
  }

  // Starts the game and plays the start message for the given seat, up to the racked table
  static void startGame(int seat, String extra) throws Exception {
    start(0);
    send("20&myTurn=" + seat + "&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&MCount=0&icon0=0&icon1=1" + extra);
    await(() -> PoolGameScreen.gameState == 201 && PoolTable2.inHand && !PoolTable2.isHandMoving());
  }

  static void send(String line) throws Exception {
    OutputStream out = player.getOutputStream();
    out.write((line + "\n").getBytes("UTF-8"));
    out.flush();
  }

  // The next line the game sends that holds part
  static u.FixedMath expect(String part) throws Exception {
    return new u.FixedMath(next(fromGame, part));
  }

  static String next(BufferedReader in, String part) throws Exception {
    String line;
    while (!(line = in.readLine()).contains(part))
      ;
    return line;
  }

  static void press(int keyCode) throws Exception {
    invoke("keyPressed", keyCode);
    invoke("keyReleased", keyCode);
  }

  static void pressAction(int gameAction) throws Exception {
    press(screen.getKeyCode(gameAction));
  }

  private static void invoke(String name, int keyCode) throws Exception {
    Method method = Canvas.class.getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    method.invoke(screen, keyCode);
  }

  static void await(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
