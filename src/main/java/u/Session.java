package u;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session {
  public static int layoutMode = 0;
  public static int displayScore = 0;
  // The avatar sheet, 8 square cells a row
  public static Image sheetImage;
  public static int sheetWidth;
  public static int cellHeight;
  public static final Session logger = new Session();

  public final void log(Object line) {
    System.out.println(line);
  }

  // One character in colour argb; clip keeps it inside the w x h cell, centered puts it in the middle
  public static final void drawChar(char c, int x, int y, int w, int h, int argb, boolean clip,
                                    boolean centered, Graphics g) {
    g.setColor(argb & 0xffffff);
    if (clip)
      g.setClip(x, y, w, h);
    if (centered)
      x += (w - g.getFont().charWidth(c)) / 2;
    g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
    if (clip)
      g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
  }
}
