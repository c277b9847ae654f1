package u;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas of a table game: keys, the one-second turn clock and the server's
 * messages.
 */
public abstract class GameScreen extends Canvas {
  // -2 waiting for the other player, 200 splash, 1 playing, -4 leaving the table
  public static int clientState = -2;
  public static int myIndex = 0;
  public static int currentTurn = 0;
  public static int turnTime = 0;
  public static boolean passiveState = true;
  public static int[] playerIcons = { -1, -1 };
  public static String[] playerInfos = { "", "" };
  public static String[] scores = { "0", "0" };
  public static String waitText = "等待对手...";
  public static int infoLineCount = 0;
  public static String infoLine1;
  public static String infoLine2;
  public static String infoLine3;
  // The turn length the server gave (ChuPaiMaxDelay, as applyConfig takes it), and the turn the clock last saw
  static int turnLength = 0;
  static int clockTurn = -1;

  protected GameScreen() {
    setFullScreenMode(true);
    new Timer().schedule(new TimerTask() {
      public void run() {
        if (currentTurn != clockTurn) {
          clockTurn = currentTurn;
          turnTime = turnLength;
        } else if (turnTime > 0)
          turnTime--;
        tick();
        if (clientState == -4) {
          cancel();
          Sound.quit();
        }
      }
    }, 1000L, 1000L);
  }

  public abstract void handleKey(int key, int action);

  public abstract void resetKeys(int key);

  protected abstract void applyConfig(FixedMath msg);

  public abstract void onMessage(FixedMath msg);

  public abstract void tick();

  protected void keyPressed(int key) {
    handleKey(key, getGameAction(key));
  }

  protected void keyReleased(int key) {
    resetKeys(key);
  }

  public final void requestRepaint() {
    repaint();
  }

  // One message from the server: the players' icons, infos and info lines, then the game's part
  public final void receive(FixedMath msg) {
    for (int index = 0; index < playerIcons.length; index++) {
      if (msg.getInt("icon" + index) >= 0)
        playerIcons[index] = msg.getInt("icon" + index);
      if (!msg.getString("info" + index).equals("null"))
        playerInfos[index] = msg.getString("info" + index);
    }
    if (!msg.getString("line1").equals("null")) {
      infoLine1 = msg.getString("line1");
      infoLineCount = 1;
    }
    if (!msg.getString("line2").equals("null")) {
      infoLine2 = msg.getString("line2");
      infoLineCount = 2;
    }
    if (!msg.getString("line3").equals("null")) {
      infoLine3 = msg.getString("line3");
      infoLineCount = 3;
    }
    if (msg.getInt("ChuPaiMaxDelay") > 0)
      turnLength = msg.getInt("ChuPaiMaxDelay");
    if (msg.getType() == 20)
      applyConfig(msg);
    else
      onMessage(msg);
  }

  public static final void applyResult(FixedMath msg) {
    for (int index = 0; index < scores.length; index++)
      scores[index] = Integer.toString(msg.getInt("score" + index));
  }

  // The number, or 0 when s is not one
  public static final int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception ex) {
      return 0;
    }
  }

  // Frame (col, row) of a sheet of cols x rows equal frames
  public final void drawFrame(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
    int frameW = img.getWidth() / cols;
    int frameH = img.getHeight() / rows;
    g.setClip(x, y, frameW, frameH);
    g.drawImage(img, x - col * frameW, y - row * frameH, Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
  }

  public final void drawAvatar(Graphics g, int seat, int x, int y) {
    Image sheet = Session.sheetImage;
    int icon = playerIcons[seat];
    drawFrame(g, sheet, x, y, 8, sheet.getHeight() / Session.cellHeight, icon % 8, icon / 8);
  }

  // The box the info lines stand in
  public final void drawBox(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xffffff);
    g.fillRect(x, y, w, h);
    g.setColor(0);
    g.drawRect(x, y, w - 1, h - 1);
  }
}
