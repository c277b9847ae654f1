/*
 * Runs the game as a MIDlet. The first startApp builds the one PoolGameScreen, takes the real
 * screen size, loads the avatar sheet and the screen's images, and starts a reader thread. run
 * opens the connection named by the Server property, splits the UTF-8 stream into lines and passes
 * each non-empty line, parsed as a u.FixedMath, to screen.receive. send writes back on the same
 * stream, so it needs run to have opened out first. The statics midlet and screen are shared with
 * GameScreen, whose one-second clock calls quit once clientState reaches -4.
 */
package u;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import game.xopool.PoolGameScreen;

/**
 * The MIDlet: it starts the game screen, connects to the game's server (app property Server) and
 * hands each line it reads to the screen.
 */
public final class Sound extends MIDlet implements Runnable {
  /**
   * Defaults until startApp reads the canvas size; drawFrame and drawChar reset the clip to these
   * bounds.
   */
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static boolean paused = false;
  public static boolean hintEnabled = false;
  /**
   * Set once by the first startApp; getClient, prepareRestore and quit all go through it.
   */
  static Sound midlet;
  static PoolGameScreen screen;
  /**
   * Opened by the reader thread in run and closed by destroyApp.
   */
  private StreamConnection connection;
  private OutputStream out;

  protected final void startApp() {
    paused = false;
    // A resume after pauseApp finds screen set, so it builds no second canvas and starts no second
    // reader; only prepareRestore runs again.
    if (screen == null) {
      midlet = this;
      screen = new PoolGameScreen();
      screenWidth = screen.getWidth();
      screenHeight = screen.getHeight();
      Session.sheetImage = loadImage("/g/head.png");
      Session.sheetWidth = Session.sheetImage.getWidth();
      // Cells are square with 8 to a row, so a 256-pixel-wide sheet gives 32-pixel cells;
      // drawAvatar divides the sheet height by this to count rows.
      Session.cellHeight = Session.sheetWidth / 8;
      screen.loadImages();
      screen.resetState();
      // The waiting state is set before the reader starts, so the first server line always finds
      // it.
      GameScreen.clientState = -2;
      // Started last, so receive never runs before the images and the state are ready.
      new Thread(this).start();
    }
    // Runs on every start, so a resumed MIDlet shows the canvas again.
    prepareRestore();
  }

  protected final void pauseApp() {
    paused = true;
  }

  protected final void destroyApp(boolean unconditional) {
    try {
      if (connection != null)
        connection.close();
    } catch (Exception ex) {
    }
  }

  // Connects, then reads the server's lines until the connection ends
  public final void run() {
    String server = getAppProperty("Server");
    if (server == null)
      server = "socket://127.0.0.1:9300";
    try {
      connection = (StreamConnection) Connector.open(server);
      out = connection.openOutputStream();
      // Decoding as UTF-8 keeps multi-byte text in the messages, such as the Chinese wait and
      // result texts, whole.
      Reader in = new InputStreamReader(connection.openInputStream(), "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      // For the bytes "20&a=1\r\n", the \r is dropped and "20&a=1" is handed on at the \n; blank
      // lines are skipped.
      while ((c = in.read()) != -1) {
        if (c != '\n') {
          if (c != '\r')
            line.append((char) c);
          continue;
        }
        if (line.length() > 0)
          screen.receive(new FixedMath(line.toString()));
        line.setLength(0);
      }
    } catch (Exception ex) {
      // Any failure, whether connecting or reading, ends the thread after this log line; nothing
      // reconnects.
      Session.logger.log("server " + server + ": " + ex);
    }
  }

  public static final Sound getClient() {
    return midlet;
  }

  // Writes one line to the server
  public final synchronized void send(String line) {
    try {
      // Each line ends with \n, the same end the reader above looks for.
      out.write((line + "\n").getBytes("UTF-8"));
      out.flush();
    } catch (Exception ex) {
      Session.logger.log("send: " + ex);
    }
  }

  public static final Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception ex) {
      Session.logger.log("image " + path + ": " + ex);
      return null;
    }
  }

  // Sound n as a short tone
  public static final void play(int n) {
    try {
      // MIDP playTone takes a note, a duration in milliseconds and a volume; note 60 is middle C,
      // so n counts semitones above it, played for 80 ms at volume 60.
      Manager.playTone(60 + n, 80, 60);
    } catch (Exception ex) {
    }
  }

  public static final void prepareRestore() {
    Display.getDisplay(midlet).setCurrent(screen);
  }

  // Leaves the table: the MIDlet ends
  static final void quit() {
    // Closing the connection ends the reader's loop; notifyDestroyed then tells the platform the
    // MIDlet is gone.
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
}
