/*
 * Runs one client of a two-player networked pool game. It shows a waiting animation and a start
 * splash, then draws the table and routes key presses by gameState through cue-ball placement
 * (201, 202), aiming (203), power swing (204), rolling balls (205) and the end states (207, 208).
 * Each local step goes out through sendAction and sendRequest, stamped with a sequence number.
 * Incoming messages arrive in onMessage, wait in pendingMessages, and the 30 ms timer task applies
 * them one at a time in sequence order through handleRemoteMessage. Most state is static and
 * shared with PoolTable2's static balls, magic arrays and hand animation. tick() tracks turn
 * timing and plays the current step automatically when the local player's turn time reaches zero.
 */
package game.xopool;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Config;
import u.FixedMath;
import u.GameScreen;
import u.M;
import u.Session;
import u.Sound;

public final class PoolGameScreen extends GameScreen {
  public final void loadImages() {
    // startImage is sliced as two frames side by side and waitImage as seven, matching how
    // paintSplash and paintIntro cut them.
    startImage = Sound.loadImage("/g/start.png");
    Sound.loadImage("/g/lost.png");
    Sound.loadImage("/g/win.png");
    waitImage = Sound.loadImage("/g/wait.png");
  }

  /**
   * Clears animation counters and the held key, and replaces pendingMessages with an empty queue.
   * Any message queued before this call is dropped, and onMessage needs the queue to exist before
   * it can add to it.
   */
  public final void resetState() {
    splashFrame = 0;
    animFrame = 0;
    lastAction = -1;
    lastKeyCode = -1;
    pendingMessages = new Vector<>();
  }

  /**
   * Prepares a new round from the configuration message. clientState 200 makes paint show the
   * splash, and the splash calls startGame once its frames are done.
   */
  protected final void applyConfig(FixedMath msg) {
    messageCounter = 0;
    expectedSeq = 1;
    idleTicks = 0;
    ballColor = -1;
    resetState();
    // While clientState is 200, handleKey returns at once, so no input reaches the table during
    // the splash.
    clientState = 200;
    magicMode = false;
    // Every magic item starts the round marked as not in use.
    for (int index = 0; index < PoolTable2.magicInUse.length; index++)
      PoolTable2.magicInUse[index] = false;

    PoolTable2.swingPos = 0;
    PoolTable2.pendingPower = -1;
    remotePower = -1;
    PoolTable2.swingUp = true;
    PoolTable2.frameCount = 0;
    PoolTable2.aimedBallIndex = -1;
    PoolTable2.messageShown = false;
    myIndex = msg.getInt("myTurn");
    dealerIndex = msg.getInt("ZhuangJia_Idx");
    // The dealer takes the first turn, and turnTime starts at the full ChuPaiMaxDelay value.
    currentTurn = dealerIndex;
    maxShotDelay = msg.getInt("ChuPaiMaxDelay");
    turnTime = maxShotDelay;
    gameEnded = false;
    int count;
    // The magic item count is clipped to magicItemNames.length: MCount 9 with 6 names keeps 6. A
    // count of zero or less leaves null arrays and selection -1, which the KEY_NUM1 check in
    // handleKey and the guard in handleMagic both treat as having no magic.
    if ((count = msg.getInt("MCount")) > PoolTable2.magicItemNames.length)
      count = PoolTable2.magicItemNames.length;
    if (count <= 0) {
      PoolTable2.magicSelection = -1;
      PoolTable2.magicOrder = null;
      PoolTable2.magicCounts = null;
    } else {
      PoolTable2.magicCounts = new int[count];
      PoolTable2.magicOrder = new int[count];
      for (int index = 0; index < count; index++) {
        // MI<n> and MC<n> are read as a pair, so magicOrder[n] and magicCounts[n] always describe
        // the same item.
        PoolTable2.magicOrder[index] = msg.getInt("MI" + Integer.toString(index));
        PoolTable2.magicCounts[index] = msg.getInt("MC" + Integer.toString(index));
      }

      PoolTable2.magicSelection = 0;
    }
    requestRepaint();
  }

  /**
   * Switches from the splash to play: the timer's per-tick work only runs once clientState is 1,
   * and gameState 201 starts with cue-ball placement.
   */
  public final void startGame() {
    startingFlag = true;
    ballColor = -1;
    idleTicks = 0;
    clientState = 1;
    startTimer();
    // createBalls runs before the hand animation and the per-ball reset, because both read
    // PoolTable2.balls.
    table.createBalls();
    gameState = 201;
    // Starts the hand animation from the cue ball's position toward the hand offset point; the
    // final true marks it as a local move.
    PoolTable2.moveHand(PoolTable2.balls[0].posX,
        PoolTable2.balls[0].posY, MathUtil.toFixed(PoolTable2.handOffsetX),
        MathUtil.toFixed(PoolTable2.handOffsetY), true);
    // Clears pocketing, cushion and pocket indexes, speed and frame for every ball, so nothing
    // from a previous shot carries into the new rack.
    for (int index = 0; index < PoolTable2.balls.length; index++) {
      PoolTable2.balls[index].pocketed = false;
      PoolTable2.balls[index].hitWall = false;
      PoolTable2.balls[index].speed = 0L;
      PoolTable2.balls[index].cushionIndex = -1;
      PoolTable2.balls[index].pocketIndex = -1;
      PoolTable2.balls[index].frame = 0;
    }

  }

  /**
   * Chooses what to draw first by clientState (intro or splash) and then by gameState. The shared
   * overlays below run for every state except 205, which returns early.
   */
  public final void paint(Graphics graphics) {
    // clientState -2 shows the waiting animation on a solid background and skips all table
    // drawing.
    if (clientState == -2) {
      graphics.setColor(254, 178, 46);
      graphics.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight);
      paintIntro(graphics);
      return;
    }
    if (clientState == 200) {
      graphics.setColor(254, 178, 46);
      graphics.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight);
      paintSplash(graphics);
      return;
    }
    // States 201 and 202 differ only in the border drawn (drawTableBorder versus drawInnerBorder).
    // Both also animate the hand.
    if (gameState == 201) {
      table.clearScreen(graphics);
      table.drawPanel(graphics);
      table.drawTable(graphics);
      table.drawTableBorder(graphics);
      table.drawBalls(graphics);
      table.updateHand(graphics);
    } else if (gameState == 202) {
      table.clearScreen(graphics);
      table.drawPanel(graphics);
      table.drawTable(graphics);
      table.drawInnerBorder(graphics);
      table.drawBalls(graphics);
      table.updateHand(graphics);
    } else if (gameState == 203) {
      table.clearScreen(graphics);
      table.drawPanel(graphics);
      table.drawTable(graphics);
      table.drawAimLine(graphics);
      table.drawBalls(graphics);
    } else if (gameState == 204) {
      table.clearScreen(graphics);
      table.drawPanel(graphics);
      table.drawTable(graphics);
      table.drawAimLine(graphics);
      table.drawBalls(graphics);
      table.updateSwing();
      table.drawPowerBar(graphics);
    } else {
      if (gameState == 205) {
        // While the balls roll, the full screen is only redrawn every third frame
        if (frameCount % 3 != 0 && M.skipFrames)
          return;
        // splashDrawn flags a full-redraw frame (frameCount divisible by three). Other frames draw
        // only the table, balls and menu and return before the panel, power bar and player info.
        int splashDrawn = 0;
        if (frameCount % 3 == 0) {
          table.clearScreen(graphics);
          splashDrawn = 1;
        }
        table.drawTable(graphics);
        table.drawBalls(graphics);
        table.drawMenu(graphics);
        if (splashDrawn == 0)
          return;
        table.drawPanel(graphics);
        table.drawMenu(graphics);
        table.drawPowerBar(graphics);
        if (PoolTable2.messageShown)
          PoolTable2.drawMessage(graphics);
        table.drawColorBall(graphics);
        table.drawMagicHint(graphics);
        // currentTurn is range-checked against both player arrays before it is used as an index;
        // -1 or an index past either array skips the avatar and info.
        if (currentTurn >= 0 && currentTurn < playerIcons.length && currentTurn < playerInfos.length) {
          table.drawAvatarCell(graphics,
              PoolTable2.originX + PoolTable2.avatarX,
              PoolTable2.originY + PoolTable2.avatarY, playerIcons[currentTurn]);
          table.playerInfo = playerInfos[currentTurn];
          table.drawInfoScroll(graphics);
        }
        table.drawScore(graphics);
        return;
      }
      if (gameState == 207) {
        table.clearScreen(graphics);
        table.drawPanel(graphics);
        table.drawTable(graphics);
        table.drawBalls(graphics);
      } else if (gameState == 208) {
        table.clearScreen(graphics);
        table.drawPanel(graphics);
        table.drawTable(graphics);
        table.drawBalls(graphics);
      }
    }
    // While PoolTable2.frameCount is positive, each paint shows ball numbers and counts it down.
    // The 100 set by KEY_NUM3 therefore lasts 100 paints.
    if (PoolTable2.frameCount > 0) {
      if (gameState == 205)
        PoolTable2.frameCount = 0;
      else {
        table.drawBallNumbers(graphics);
        PoolTable2.frameCount--;
      }
    }
    if (PoolTable2.messageShown) {
      if (gameState == 205)
        PoolTable2.messageShown = false;
      else
        PoolTable2.drawMessage(graphics);
    }
    table.drawColorBall(graphics);
    table.drawScore(graphics);
    table.drawMagicHint(graphics);
    // The info scroll reads table.playerInfo, so it is assigned from the current player's entry
    // before drawing.
    if (currentTurn >= 0 && currentTurn < playerIcons.length && currentTurn < playerInfos.length) {
      table.playerInfo = playerInfos[currentTurn];
      table.drawInfoScroll(graphics);
      table.drawAvatarCell(graphics,
          PoolTable2.originX + PoolTable2.avatarX,
          PoolTable2.originY + PoolTable2.avatarY, playerIcons[currentTurn]);

    }
    table.drawMenu(graphics);
    // The cue stick is drawn after every other layer, so it appears on top while aiming and
    // swinging.
    if (gameState == 203 || gameState == 204)
      table.drawCueStick(graphics);
  }

  /**
   * waitImage is a strip of seven equal frames. animFrame % 7 picks one, centred on screen.
   */
  final void paintIntro(Graphics graphics) {
    int frameWidth = waitImage.getWidth() / 7;
    int frameHeight = waitImage.getHeight();
    int dstX = (Sound.screenWidth - frameWidth) / 2;
    int dstY = (Sound.screenHeight - frameHeight) / 2;
    drawFrame(graphics, waitImage, dstX, dstY, 7, 1, animFrame % 7, 0);
    int textW = graphics.getFont().stringWidth(waitText) + 10;
    int textH = graphics.getFont().getHeight() + 4;
    int textX = (Sound.screenWidth - textW) / 2;
    int textY = dstY + frameHeight + 8;
    // The text scrolls leftward from the box's right edge and restarts after 2*textW pixels. With
    // textW 60: frame 0 puts it at textX+60, frame 20 at textX, and frame 40 wraps back to
    // textX+60.
    int scrollX = textX + textW - animFrame * 3 % (textW * 2);
    // The clip hides text that has scrolled outside the box. The full-screen clip is restored
    // afterwards so later drawing is not cut.
    graphics.setClip(textX, textY, textW, textH);
    graphics.setColor(0);
    graphics.drawString(waitText, scrollX, textY + 2, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
    for (int index = 0; index < Config.playerCount; index++)
      drawPlayer(graphics, index);

    table.drawMenu(graphics);
    // Sleeping 200 ms and then asking for another repaint keeps the animation running at roughly
    // five frames a second. This blocks the thread that calls paint, and it stops when
    // Sound.paused is set.
    try {
      Thread.sleep(200);
    } catch (Exception ex) {
    }
    animFrame++;
    if (!Sound.paused)
      requestRepaint();
  }

  final void paintSplash(Graphics graphics) {
    for (int index = 0; index < Config.playerCount; index++)
      drawPlayer(graphics, index);

    if (splashFrame <= 40) {
      // splashW centres one frame, which is half the image width because startImage holds two
      // frames side by side.
      int splashW = (Sound.screenWidth - startImage.getWidth() / 2) / 2;
      int splashH = (Sound.screenHeight - startImage.getHeight()) / 2;
      // For the first ten frames a clip grows from the bottom edge of the first frame. With a
      // height of 40 at frame 5, it starts 20 pixels into the first frame and is 40 high, so it
      // reaches into the second frame drawn below.
      if (splashFrame < 10) {
        graphics.setClip(splashW,
            splashH + startImage.getHeight() - startImage.getHeight() * splashFrame / 10,
            startImage.getWidth() / 2, startImage.getHeight() * splashFrame / 5);
        int splashWidth = startImage.getWidth() / 2;
        int splashHeight = startImage.getHeight();
        graphics.drawImage(startImage, splashW, splashH, Graphics.LEFT | Graphics.TOP);
        // Drawing the whole image shifted left by one frame width puts its right half exactly
        // under the left half. Together with the clip, this shows both frames stacked without
        // drawRegion.
        graphics.drawImage(startImage, splashW - splashWidth, splashH + splashHeight, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
      } else {
        drawFrame(graphics, startImage, splashW, splashH, 2, 1, 0, 0);
        drawFrame(graphics, startImage, splashW, splashH + startImage.getHeight(), 2, 1, 1, 0);
      }
      // Frames 0 through 40 are drawn, 100 ms apart. Frame 41 falls through to startGame.
      splashFrame++;
      try {
        Thread.sleep(100);
      } catch (Exception ex) {
      }
      requestRepaint();
      return;
    }
    startGame();
  }

  /**
   * Draws one player's avatar and the shared info box. A negative index or a negative entry in
   * playerIcons draws nothing.
   */
  public final void drawPlayer(Graphics graphics, int index) {
    if (index < 0)
      return;

    if (playerIcons[index] < 0)
      return;

    int paintX;
    int paintY = 0;
    int boxX = 0;
    int boxH = 0;
    int boxW = 0;
    int boxTextW = 0;
    int boxY = 0;
    // The box is as wide as the widest non-null info line plus 4, and infoLineCount font lines
    // tall plus 4.
    if (infoLineCount > 0) {
      boxTextW = graphics.getFont().stringWidth(infoLine1);
      if (infoLine2 != null)
        boxTextW = Math.max(graphics.getFont().stringWidth(infoLine2), boxTextW);

      if (infoLine3 != null)
        boxTextW = Math.max(graphics.getFont().stringWidth(infoLine3), boxTextW);

      boxW = boxTextW + 4;
      boxH = graphics.getFont().getHeight() * infoLineCount + 4;
    }
    // The local player sits at the bottom with the box above the avatar. The other player sits at
    // the top with the box below.
    if (index == myIndex) {
      paintX = (Sound.screenWidth - Session.sheetWidth / 8) / 2;
      paintY = Sound.screenHeight - Session.cellHeight - 2;
      boxX = (Sound.screenWidth - boxW) / 2;
      boxY = paintY - boxH;
    } else {
      paintX = (Sound.screenWidth - Session.sheetWidth / 8) / 2;
      paintY = 0;
      boxX = (Sound.screenWidth - boxW) / 2;
      boxY = paintY + Session.cellHeight + 2;
    }
    drawAvatar(graphics, index, paintX, paintY);
    if (infoLineCount <= 0)
      return;

    drawBox(graphics, boxX, boxY, boxW, boxH);
    graphics.setColor(0);
    int textX = boxX + 2;
    int textY = boxY + 2;
    // Each line is drawn only if infoLineCount covers it and its text is non-null. textY advances
    // one font height per drawn line.
    if (infoLineCount > 0 && infoLine1 != null) {
      graphics.drawString(infoLine1, textX, textY, Graphics.LEFT | Graphics.TOP);
      textY += graphics.getFont().getHeight();
    }
    if (infoLineCount > 1 && infoLine2 != null) {
      graphics.drawString(infoLine2, textX, textY, Graphics.LEFT | Graphics.TOP);
      textY += graphics.getFont().getHeight();
    }
    if (infoLineCount > 2 && infoLine3 != null)
      graphics.drawString(infoLine3, textX, textY, Graphics.LEFT | Graphics.TOP);

  }

  public final void handleKey(int key, int action) {
    // Input is ignored in clientStates -2, -600, -6 and -5, and in the splash state 200.
    if (clientState != -2 && clientState != -600 && clientState != -6 && clientState != -5) {
      if (clientState == 200)
        return;

      // The key is remembered so the timer task can repeat it every tick while it is held.
      // resetKeys clears it.
      lastAction = action;
      lastKeyCode = key;
      // While the hand animation runs, only aiming and swinging still accept keys.
      if (PoolTable2.isHandMoving() && gameState != 203 && gameState != 204)
        return;

      // In either end state, any key leaves the table.
      if (gameState == 207 || gameState == 208) {
        returnToMenu(key, action);
        return;

      }
      // KEY_NUM1 toggles magic mode only when a valid selection exists; otherwise it shows a
      // message and forces magic mode off. This check runs before the per-state handlers, so it
      // works in every play state.
      if (key == KEY_NUM1) {
        if (PoolTable2.magicOrder == null || PoolTable2.magicSelection < 0
            || PoolTable2.magicSelection >= PoolTable2.magicOrder.length) {
          PoolTable2.showMessage("\u6ca1\u6709\u9b54\u6cd5", "");
          magicMode = false;
          return;
        }
        magicMode = !magicMode;
        if (magicMode)
          PoolTable2.showMessage("\u9b54\u6cd5\u6a21\u5f0f", "1\u952e\u8fd4\u56de\u6e38\u620f");

        return;

      }
      // KEY_NUM7 flips handedness. For left-hand play, originX moves right by the table image
      // width; then the alternate layout, panel and aim are recomputed.
      if (key == KEY_NUM7) {
        Config.rightHand = !Config.rightHand;
        if (!Config.rightHand)
          PoolTable2.originX = (int) MathUtil
              .fromFixed(PoolTable.originX) + PoolTable.tableImage.getWidth();
        else
          PoolTable2.originX = (int) MathUtil.fromFixed(PoolTable.originX);

        PoolTable.initAltLayout();
        table.layoutPanel();
        PoolTable2.computeAim();
        return;

      }
      // In magic mode, arrows and FIRE operate the item list instead of the table.
      if (magicMode) {
        handleMagic(key, action);
        return;

      }
      if (gameState == 201) {
        handleBallPlacement(key, action);
      } else if (gameState == 202) {
        handleBallPlacementRetry(key, action);
      } else if (gameState == 203) {
        handleAim(key, action);
      } else if (gameState == 204) {
        handleShoot(key, action);
      }
      return;
    }
  }

  /**
   * Clearing the stored key stops the timer task from repeating it.
   */
  public final void resetKeys(int key) {
    lastAction = -1;
    lastKeyCode = -1;
  }

  /**
   * LEFT and RIGHT move the selection through magicOrder, and FIRE uses the selected item.
   */
  public final void handleMagic(int key, int action) {
    if (PoolTable2.magicOrder != null && PoolTable2.magicSelection >= 0
        && PoolTable2.magicSelection < PoolTable2.magicOrder.length) {
      // Selection wraps in both directions: with three items, LEFT from 0 goes to 2 and RIGHT from
      // 2 goes to 0.
      if (action == LEFT) {
        if (PoolTable2.magicSelection > 0)
          PoolTable2.magicSelection--;
        else
          PoolTable2.magicSelection = PoolTable2.magicOrder.length - 1;
      } else if (action == RIGHT) {
        if (PoolTable2.magicSelection < PoolTable2.magicOrder.length - 1)
          PoolTable2.magicSelection++;
        else
          PoolTable2.magicSelection = 0;
      } else if (action == FIRE) {
        int item = PoolTable2.magicOrder[PoolTable2.magicSelection];
        // magicInUse is indexed by item id, not by list position, so a second use of an active
        // item is refused.
        if (PoolTable2.magicInUse[item]) {
          PoolTable2.showMessage("\u9519\u8bef", "\u9b54\u6cd5\u5df2\u7528");
          return;
        }
        if (PoolTable2.magicCounts[PoolTable2.magicSelection] > 0)
          PoolTable2.magicCounts[PoolTable2.magicSelection]--;

        PoolTable2.magicInUse[item] = true;
        // The use is reported as t=210 without a sequence number (counted false), so it does not
        // advance expectedSeq.
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("&t=" + 210);
        buffer.append("&used=" + PoolTable2.magicOrder[PoolTable2.magicSelection]);
        sendRequest(buffer.toString(), false);
        PoolTable2.showMessage("\u4f7f\u7528\u6210\u529f", "");
        // remaining counts items with uses left. When it reaches zero, the list is dropped and
        // magic mode ends.
        int remaining = 0;
        for (int k = 0; k < PoolTable2.magicCounts.length; k++) {
          if (PoolTable2.magicCounts[k] > 0)
            remaining++;
        }

        if (remaining == 0) {
          PoolTable2.magicCounts = null;
          PoolTable2.magicOrder = null;
          PoolTable2.magicSelection = -1;
          magicMode = false;
          return;

        }
        // Keep only the magic items that still have uses left
        int[] newOrder = new int[remaining];
        int[] newCounts = new int[remaining];
        // Compaction keeps order. Counts [0,2,1] with order [4,1,3] become order [1,3] and counts
        // [2,1], and a selection of 2 is then clamped to 1.
        int kept = 0;
        for (int k = 0; k < PoolTable2.magicCounts.length; k++) {
          if (PoolTable2.magicCounts[k] > 0) {
            newOrder[kept] = PoolTable2.magicOrder[k];
            newCounts[kept] = PoolTable2.magicCounts[k];
            kept++;
          }
        }
        PoolTable2.magicOrder = null;
        PoolTable2.magicCounts = null;
        PoolTable2.magicOrder = newOrder;
        PoolTable2.magicCounts = newCounts;
        if (PoolTable2.magicSelection < 0)
          PoolTable2.magicSelection = 0;
        else if (PoolTable2.magicSelection > PoolTable2.magicOrder.length - 1)
          PoolTable2.magicSelection = PoolTable2.magicOrder.length - 1;

      }
      return;
    }
  }

  /**
   * Moves the cue ball one unit per press, inside the cushions, and validates the spot on FIRE.
   */
  public final void handleBallPlacement(int key, int action) {
    // KEY_NUM3 works on either player's turn; every other key needs the local player's turn.
    if (key != KEY_NUM3 && currentTurn != myIndex)
      return;

    Ball cueBall = PoolTable2.balls[0];
    // KEY_NUM3 toggles the ball-number overlay: 0 hides it, and 100 shows it for that many paints.
    if (key == KEY_NUM3) {
      if (PoolTable2.frameCount > 0) {
        PoolTable2.frameCount = 0;
      } else
        PoolTable2.frameCount = 100;
      return;

    }
    if (action == LEFT) {
      if (cueBall.posX - Ball.radius > PoolTable.left + PoolTable.cushionInset)
        cueBall.posX -= MathUtil.toFixed(1L) ;
    } else if (action == RIGHT) {
      if (cueBall.posX + Ball.radius < PoolTable.tableWidth + PoolTable.left - PoolTable.cushionInset)
        cueBall.posX += MathUtil.toFixed(1L) ;
    } else if (action == UP) {
      // The upward limit here is the fixed MathUtil.toFixed(109) position rather than the cushion
      // used by handleBallPlacementRetry.
      if (cueBall.posY > MathUtil.toFixed(109L) )
        cueBall.posY -= MathUtil.toFixed(1L) ;
    } else if (action == DOWN) {
      if (cueBall.posY + Ball.radius < PoolTable.top + PoolTable.tableHeight - PoolTable.cushionInset)
        cueBall.posY += MathUtil.toFixed(1L) ;
    } else if (action == FIRE) {
      // A spot is rejected when the cue ball's centre lies within any pocket's radius. Squared
      // distances are compared, so no square root is needed.
      for (int index = 0; index < PoolTable.pockets.length; index++) {
        long dxSq = MathUtil
            .mul(PoolTable2.balls[0].posX - PoolTable.pockets[index][0],
                PoolTable2.balls[0].posX - PoolTable.pockets[index][0]);

        long dySq = MathUtil
            .mul(PoolTable2.balls[0].posY - PoolTable.pockets[index][1],
                PoolTable2.balls[0].posY - PoolTable.pockets[index][1]);

        long pocketRadiusSq = MathUtil
            .mul(PoolTable.pockets[index][2], PoolTable.pockets[index][2]);
        if (pocketRadiusSq >= dxSq + dySq) {
          PoolTable2.showMessage("\u65e0\u6548\u4f4d\u7f6e", "");
          return;
        }
      }
      // A spot is also rejected when the cue ball centre is within two radii of any other ball,
      // meaning the balls would overlap or touch.
      for (int index = 1; index < PoolTable2.balls.length; index++) {
        long ballDx = PoolTable2.balls[index].posX - PoolTable2.balls[0].posX;
        long ballDy = PoolTable2.balls[index].posY - PoolTable2.balls[0].posY;
        long minDistSq = Ball.radius << 1;
        if ((minDistSq = MathUtil.mul(minDistSq, minDistSq)) >= MathUtil.mul(ballDx, ballDx) + MathUtil.mul(ballDy, ballDy)) {
          PoolTable2.showMessage("\u65e0\u6548\u4f4d\u7f6e", "");
          return;
        }
      }
      // A valid spot is sent as action 201 with the current angle, and play moves on to aiming.
      sendAction(201, true);
      gameState = 203;
    }
    // Aim is recomputed after every handled key so the aim line follows the ball.
    PoolTable2.computeAim();
  }

  /**
   * Same as handleBallPlacement except that the upward limit follows the top cushion and a valid
   * spot is sent as action 202.
   */
  public final void handleBallPlacementRetry(int key, int action) {
    if (key != KEY_NUM3 && currentTurn != myIndex)
      return;

    Ball cueBall = PoolTable2.balls[0];
    if (key == KEY_NUM3) {
      if (PoolTable2.frameCount > 0) {
        PoolTable2.frameCount = 0;
      } else
        PoolTable2.frameCount = 100;
      return;

    }
    if (action == LEFT) {
      if (cueBall.posX - Ball.radius > PoolTable.left + PoolTable.cushionInset)
        cueBall.posX -= MathUtil.toFixed(1L) ;
    } else if (action == RIGHT) {
      if (cueBall.posX + Ball.radius < PoolTable.tableWidth + PoolTable.left - PoolTable.cushionInset)
        cueBall.posX += MathUtil.toFixed(1L) ;
    } else if (action == UP) {
      if (cueBall.posY > PoolTable.top + PoolTable.cushionInset - Ball.radius)
        cueBall.posY -= MathUtil.toFixed(1L) ;
    } else if (action == DOWN) {
      if (cueBall.posY + Ball.radius < PoolTable.top + PoolTable.tableHeight - PoolTable.cushionInset)
        cueBall.posY += MathUtil.toFixed(1L) ;
    } else if (action == FIRE) {
      for (int index = 0; index < PoolTable.pockets.length; index++) {
        long dxSq = MathUtil
            .mul(PoolTable2.balls[0].posX - PoolTable.pockets[index][0],
                PoolTable2.balls[0].posX - PoolTable.pockets[index][0]);

        long dySq = MathUtil
            .mul(PoolTable2.balls[0].posY - PoolTable.pockets[index][1],
                PoolTable2.balls[0].posY - PoolTable.pockets[index][1]);

        long pocketRadiusSq = MathUtil
            .mul(PoolTable.pockets[index][2], PoolTable.pockets[index][2]);
        if (pocketRadiusSq >= dxSq + dySq) {
          PoolTable2.showMessage("\u65e0\u6548\u4f4d\u7f6e", "");
          return;
        }
      }
      for (int index = 1; index < PoolTable2.balls.length; index++) {
        long ballDx = PoolTable2.balls[index].posX - PoolTable2.balls[0].posX;
        long ballDy = PoolTable2.balls[index].posY - PoolTable2.balls[0].posY;
        long minDistSq = Ball.radius << 1;
        if ((minDistSq = MathUtil.mul(minDistSq, minDistSq)) >= MathUtil.mul(ballDx, ballDx) + MathUtil.mul(ballDy, ballDy)) {
          PoolTable2.showMessage("\u65e0\u6548\u4f4d\u7f6e", "");
          return;
        }
      }
      sendAction(202, true);
      gameState = 203;

    }
    PoolTable2.computeAim();
  }

  public final void handleAim(int key, int action) {
    // A direct key press resets tickCount. A repeat from the timer then waits until tick() has run
    // at least once, which slows auto-rotation to the tick() rate.
    if (!timerDriven) {
      tickCount = 0;
    } else if (tickCount < 1)
      return;

    if (key != KEY_NUM3 && currentTurn != myIndex)
      return;

    Ball cueBall = PoolTable2.balls[0];
    if (key == KEY_NUM2) {
      // Aim at the next ball of the player's group that is still on the table
      int rangeStart = 1;
      int rangeEnd = 15;
      // ballColor 0 searches balls 1 to 7, ballColor 1 searches 9 to 15, and any other value
      // searches 1 to 15.
      if (ballColor == 0) {
        rangeEnd = 7;
      } else if (ballColor == 1) {
        rangeEnd = 15;
        rangeStart = 9;
      }
      int found = 0;
      if (selectedBall < rangeStart)
        selectedBall = rangeStart;

      if (selectedBall > rangeEnd)
        selectedBall = rangeEnd;

      // The search starts after the current selection and wraps. With range 1–7 and selectedBall
      // 3, if balls 4–7 are pocketed the search continues at 1 and picks the first ball still on
      // the table.
      for (int index = selectedBall + 1; index <= rangeEnd; index++) {
        if (!PoolTable2.balls[index].pocketed) {
          found = 1;
          selectedBall = index;
          break;

        }
      }

      if (found == 0) {
        for (int index = rangeStart; index <= selectedBall; index++) {
          if (!PoolTable2.balls[index].pocketed) {
            found = 1;
            selectedBall = index;
            break;

          }
        }

      }
      // When every ball in the range is pocketed, ball 8 is the target.
      if (found == 0)
        selectedBall = 8;

      // Angle 90 is used when the two balls share an x. The y difference is negated because screen
      // y grows downward.
      long angle = MathUtil.toFixed(90L);
      if (PoolTable2.balls[0].posX != PoolTable2.balls[selectedBall].posX)
        angle = Ball.angleBetween(
            PoolTable2.balls[0].posY - PoolTable2.balls[selectedBall].posY,
            PoolTable2.balls[selectedBall].posX - PoolTable2.balls[0].posX);

      PoolTable2.balls[0].angle = angle;
    } else {
      if (key == KEY_NUM3) {
        if (PoolTable2.frameCount > 0) {
          PoolTable2.frameCount = 0;
        } else
          PoolTable2.frameCount = 100;
        return;

      }
      // Each press or timer repeat turns the aim 0.3 degrees. LEFT wraps at 360.
      if (action == LEFT) {
        cueBall.angle += MathUtil.parse("0.3");
        if (cueBall.angle >= MathUtil.toFixed(360L) )
          cueBall.angle %= MathUtil.toFixed(360L) ;
      } else if (action == RIGHT) {
        cueBall.angle -= MathUtil.parse("0.3");
        // RIGHT wraps below zero: 0.2 minus 0.3 gives -0.1, which becomes 359.9.
        if (cueBall.angle <= 0L)
          cueBall.angle = MathUtil.toFixed(360L) + cueBall.angle;
      } else if (action == FIRE) {
        // Confirming the angle sends it, clears any pending remote power and starts the power
        // swing.
        sendAction(203, true);
        PoolTable2.pendingPower = -1;
        gameState = 204;
        if (PoolTable2.messageShown)
          PoolTable2.messageShown = false;

      }
    }
    PoolTable2.computeAim();
  }

  public final void handleShoot(int key, int action) {
    if (key != KEY_NUM3 && currentTurn != myIndex)
      return;

    if (key == KEY_NUM3) {
      if (PoolTable2.frameCount > 0) {
        PoolTable2.frameCount = 0;
      } else
        PoolTable2.frameCount = 100;
      return;

    }
    // FIRE takes the current swingPos as the shot power, starts the rolling state, and sends the
    // shot before the local simulation begins.
    if (action == FIRE) {
      gameState = 205;
      sendAction(204, true);
      table.shoot(PoolTable2.swingPos);
      // Magic items 0 and 2 are cleared after a shot, so they last for one shot.
      if (PoolTable2.magicInUse[0])
        PoolTable2.magicInUse[0] = false;

      if (PoolTable2.magicInUse[2])
        PoolTable2.magicInUse[2] = false;

      Sound.play(8);
    }
  }

  /**
   * Ignores its arguments. clientState -4 is also what tick() sets after five idle ticks in an end
   * state.
   */
  protected final void returnToMenu(int key, int action) {
    clientState = -4;
    requestRepaint();
  }

  /**
   * Cancels any running timer and task before creating new ones, so at most one 30 ms schedule
   * drives this screen.
   */
  public final synchronized void startTimer() {
    if (timer != null) {
      timer.cancel();
      timerTask.cancel();
      timer = null;
      timerTask = null;
    }
    if (timerTask == null) {
      timerTask = new TimerTask() {
        @Override
        public void run() {
          // Apply queued remote messages in sequence order
          if (pendingMessages.size() > 0 && !handlingRemote) {
            for (int index = 0; index < pendingMessages.size(); index++) {
              FixedMath msg;
              // A message is applied when its mc equals expectedSeq or is 0. Only one is handled
              // per tick, and none while handlingRemote is set.
              if (GameScreen.toInt((msg = (FixedMath) pendingMessages.elementAt(index)).getString("mc")) == expectedSeq) {
                handleRemoteMessage(msg);
                pendingMessages.removeElementAt(index);
                break;
              }
              if (GameScreen.toInt(msg.getString("mc")) == 0) {
                handleRemoteMessage(msg);
                pendingMessages.removeElementAt(index);
                break;

              }
            }

          }
          // Input repeat, ball physics and repaint only run while clientState is 1.
          if (clientState != 1)
            return;

          long startTime = System.currentTimeMillis();
          frameCount++;
          // Held LEFT or RIGHT repeat in every state, and held UP or DOWN only during placement.
          // Magic mode disables repeat, and timerDriven tells handleAim the call came from the
          // timer.
          if ((lastAction == LEFT || lastAction == RIGHT || (lastAction == UP || lastAction == DOWN) && (gameState == 202 || gameState == 201)) && !magicMode) {
            timerDriven = true;
            handleKey(lastKeyCode, lastAction);
            timerDriven = false;
          }
          // Ball physics advance one step per tick while balls roll, until the table reports the
          // turn ended.
          if (gameState == 205 && !getTable().turnEnded)
            getTable().updateBalls();

          requestRepaint();
        }
      };
    }
    if (timer == null) {
      timer = new Timer();
      timer.schedule(timerTask, 0L, 30L);
    }
  }

  // Splits a ';'-separated string into the given number of fields
  private static final void splitFields(String s,
                                        String[] fields, int count) {
    int start = 0;
    // fields must hold at least count entries; restoreGame passes 80.
    for (int index = 0; index < count; index++) {
      int end;
      String field;
      if ((end = s.indexOf(';', start)) == -1)
        field = s.substring(start);
      else
        field = s.substring(start, end);
      fields[index] = field;
      start = end + 1;

    }
  }

  /**
   * Every request starts with 203 and the current player index. Counted requests take the next
   * sequence number: with expectedSeq 5, mc=5 is sent and expectedSeq becomes 6.
   */
  public static final void sendRequest(String body, boolean counted) {
    StringBuffer buffer;
    (buffer = new StringBuffer()).append(203);
    buffer.append("&playerIdx=" + currentTurn);
    if (counted) {
      messageCounter = expectedSeq++;
      buffer.append("&mc=" + messageCounter);
    }
    buffer.append(body);
    Sound.getClient().send(buffer
            .toString());
  }

  /**
   * Builds and sends the message for one game step. Positions are sent relative to the table's
   * left and top edges.
   */
  public static final void sendAction(int action, boolean ok) {
    StringBuffer buffer = new StringBuffer();
    switch (action) {
      case 201:
      case 202: {
        // The cue ball position is formatted and parsed back, so the local ball holds exactly the
        // value the peer will parse.
        String dxText = MathUtil.format(PoolTable2.balls[0].posX - PoolTable.left);
        String dyText = MathUtil.format(PoolTable2.balls[0].posY - PoolTable.top);
        PoolTable2.balls[0].posX = MathUtil.parse(dxText) + PoolTable.left;
        PoolTable2.balls[0].posY = MathUtil.parse(dyText) + PoolTable.top;
        buffer.append("&dx=" + dxText);
        buffer.append("&dy=" + dyText);
        // A confirmed placement also carries the current aim angle.
        if (ok) {
          buffer.append("&ok=1");
          String angleText = MathUtil.format(PoolTable2.balls[0].angle);
          buffer.append("&d=" + angleText);
        } else
          buffer.append("&ok=0");

        buffer.append("&t=" + action);
        sendRequest(buffer.toString(), true);
        break;
      }
      // The angle is rounded through format and parse for the same reason as positions.
      case 203: {
        String angleText = MathUtil.format(PoolTable2.balls[0].angle);
        PoolTable2.balls[0].angle = MathUtil.parse(angleText);
        buffer.append("&d=" + angleText);
        if (ok)
          buffer.append("&ok=1");
        else
          buffer.append("&ok=0");

        buffer.append("&t=" + action);
        sendRequest(buffer.toString(), true);
        break;
      }
      // The shot carries position, angle and swingPos as power p, all rounded as the peer will
      // read them.
      case 204: {
        String dxText = MathUtil.format(PoolTable2.balls[0].posX - PoolTable.left);
        String dyText = MathUtil.format(PoolTable2.balls[0].posY - PoolTable.top);
        PoolTable2.balls[0].posX = MathUtil.parse(dxText) + PoolTable.left;
        PoolTable2.balls[0].posY = MathUtil.parse(dyText) + PoolTable.top;
        buffer.append("&dx=" + dxText);
        buffer.append("&dy=" + dyText);
        String angleText = MathUtil.format(PoolTable2.balls[0].angle);
        PoolTable2.balls[0].angle = MathUtil.parse(angleText);
        buffer.append("&d=" + angleText);
        buffer.append("&p=" + PoolTable2.swingPos);
        buffer.append("&t=" + action);
        sendRequest(buffer.toString(), true);
        break;
      }
      // The table map lists five ';'-terminated fields per ball (x, y, pocketed flag, cushion
      // index, pocket index), the layout restoreGame parses. It is sent uncounted.
      case 205: {
        buffer.append("&lianxu=" + PoolTable2.runCount);
        String mapText = "&map=";
        for (int index = 0; index < PoolTable2.balls.length; index++) {
          String xText = MathUtil
                  .format(PoolTable2.balls[index].posX - PoolTable.left);

          String yText = MathUtil
                  .format(PoolTable2.balls[index].posY - PoolTable.top);

          PoolTable2.balls[index].posX = MathUtil.parse(xText) + PoolTable.left;
          PoolTable2.balls[index].posY = MathUtil.parse(yText) + PoolTable.top;
          String withX = mapText + xText + ";";
          String withY = withX + yText + ";";
          String withFlag;
          if (PoolTable2.balls[index].pocketed)
            withFlag = withY + "1;";
          else
            withFlag = withY + "0;";

          String withCushion = withFlag + PoolTable2.balls[index].cushionIndex + ";";

          mapText = withCushion + PoolTable2.balls[index].pocketIndex + ";";

        }
        buffer.append(mapText);
        // firstBall is the index of Ball.target, or -1 when it is null.
        if (Ball.target != null)
          buffer.append("&firstBall=" + Ball.target.index);
        else
          buffer.append("&firstBall=-1");

        if (startingFlag)
          buffer.append("&startingFlag=1");
        else
          buffer.append("&startingFlag=0");

        // The opponent's colour is the complement of ballColor: 0 gives 1, 1 gives 0, and anything
        // else gives -1.
        buffer.append("&ballColor" + myIndex + "=" + ballColor);
        if (ballColor == 0)
          buffer.append("&ballColor" + (1 - myIndex) + "=1");
        else if (ballColor == 1)
          buffer.append("&ballColor" + (1 - myIndex) + "=0");
        else
          buffer.append("&ballColor" + (1 - myIndex) + "=-1");

        buffer.append("&t=" + action);
        sendRequest(buffer.toString(), false);
        break;
      }
      // Actions 206 and 210 send nothing from here.
      case 206:
        return;
      case 207:
      case 208:
        // Either end action marks the game ended locally before reporting the run count.
        gameEnded = true;
        buffer.append("&lianxu=" + PoolTable2.runCount);
        buffer.append("&t=" + action);
        sendRequest(buffer.toString(), false);
        return;
      case 210:
        return;
    }
  }

  /**
   * Rebuilds the whole game from a full-state message and resumes in the aiming state.
   */
  public final void restoreGame(FixedMath msg) {
    handlingRemote = false;
    resetState();
    Sound.prepareRestore();
    clientState = msg.getInt("CurClientState");
    dealerIndex = msg.getInt("ZhuangJia_Idx");
    maxShotDelay = msg.getInt("ChuPaiMaxDelay");
    turnTime = msg.getInt("useTime");
    int count;
    // A positive mc resumes numbering after it: mc 12 sets expectedSeq to 13.
    if ((count = msg.getInt("mc")) > 0) {
      expectedSeq = count + 1;
      messageCounter = count;
    }
    // Turn time is raised to at least 30.
    if (turnTime < 30)
      turnTime = 30;

    currentTurn = msg.getInt("CurwhosTurn");
    myIndex = msg.getInt("myTurn");
    if (table == null)
      table = new PoolTable2();

    PoolTable2.runCount = msg.getInt("lianxu");
    for (int index = 0; index < PoolTable2.balls.length; index++)
      PoolTable2.balls[index].speed = 0L;

    // Each ball takes five fields: x, y, pocketed flag, cushion, pocket index
    String mapText = msg.getString("map");
    // 80 fields leave room for 16 balls at five fields each; ball 3 reads fields 15 to 19.
    String[] fields = new String[80];
    splitFields(mapText, fields, 80);
    String xText;
    for (int index = 0; index < PoolTable2.balls.length; index++) {
      // The first empty or "null" x field ends the loop, and later balls keep their current
      // values.
      if ((xText = fields[index * 5]).equals("null"))
        break;

      if (xText.equals(""))
        break;

      if (xText == null || xText.equals("Null"))
        break;

      PoolTable2.balls[index].posX = MathUtil.parse(xText) + PoolTable.left;
      String yText = fields[index * 5 + 1];
      PoolTable2.balls[index].posY = MathUtil.parse(yText) + PoolTable.top;
      String pocketedText;
      if ((pocketedText = fields[index * 5 + 2]).equals("1"))
        PoolTable2.balls[index].pocketed = true;
      else
        PoolTable2.balls[index].pocketed = false;

      // If the cushion or pocket index does not parse, the ball keeps its previous values.
      try {
        PoolTable2.balls[index].cushionIndex = Integer
                .parseInt(fields[index * 5 + 3]);
        PoolTable2.balls[index].pocketIndex = Integer
                .parseInt(fields[index * 5 + 4]);
      } catch (Exception ex) {
      }
    }
    // An out-of-range firstBall clears Ball.target.
    int firstBall = msg.getInt("firstBall");
    if (firstBall < 0 || firstBall >= PoolTable2.balls.length) {
      Ball.target = null;
    } else
      Ball.target = PoolTable2.balls[firstBall];

    // The angle defaults to 90 when direction is the text "null".
    if (msg.getString("direction").equals("null")) {
      PoolTable2.balls[0].angle = MathUtil.toFixed(90L);
    } else
      PoolTable2.balls[0].angle = MathUtil.parse(msg.getString("direction"));

    // The local colour is read from the ballColor<myIndex> key that sendAction writes for each
    // player.
    ballColor = msg.getInt(new StringBuffer().append("ballColor").append(myIndex).toString());
    if (msg.getInt("startingFlag") == 1)
      startingFlag = true;
    else
      startingFlag = false;

    for (int index = 0; index < PoolTable2.magicInUse.length; index++) {
      if (msg.getInt("cUseingM" + Integer.toString(index)) != 1) {
        PoolTable2.magicInUse[index] = false;
        continue;
      }
      PoolTable2.magicInUse[index] = true;
    }
    // MCount is clamped between 0 and magicItemNames.length, and the names in magicItemNames are
    // replaced from MN<n>.
    int magicCount = msg.getInt("MCount");
    if (magicCount < 0)
      magicCount = 0;
    else if (magicCount > PoolTable2.magicItemNames.length)
      magicCount = PoolTable2.magicItemNames.length;
    PoolTable2.magicOrder = new int[magicCount];
    PoolTable2.magicCounts = new int[magicCount];
    for (int index = 0; index < magicCount; index++) {
      PoolTable2.magicOrder[index] = msg.getInt("MI" + Integer.toString(index));
      PoolTable2.magicItemNames[index] = msg.getString("MN" + Integer.toString(index));
      PoolTable2.magicCounts[index] = msg.getInt("MC" + Integer.toString(index));
    }

    if (magicCount > 0) {
      PoolTable2.magicSelection = 0;
    } else {
      PoolTable2.magicSelection = -1;
      PoolTable2.magicOrder = null;
      PoolTable2.magicCounts = null;
    }
    // Restarting the timer discards the old schedule and resumes queued-message handling.
    startTimer();
    gameState = msg.getInt("gameStatus");
    // A pocketed cue ball is returned to the table at the hand offset position.
    if (PoolTable2.balls[0].pocketed) {
      PoolTable2.balls[0].pocketed = false;
      PoolTable2.balls[0].posX = MathUtil.toFixed(PoolTable2.handOffsetX);
      PoolTable2.balls[0].posY = MathUtil.toFixed(PoolTable2.handOffsetY);

    }
    // Whatever gameStatus says, play resumes in the aiming state with a message about whose turn
    // it is.
    gameState = 203;
    if (currentTurn == myIndex)
      PoolTable2.showMessage("\u672c\u65b9\u51fb\u7403\uff01", "");
    else
      PoolTable2.showMessage("\u5bf9\u65b9\u51fb\u7403\uff01", "");

  }

  public final void handleRemoteMessage(FixedMath msg) {
    // lock serializes remote handling. handlingRemote stays true during handling so the timer does
    // not start another message.
    synchronized (lock) {
      handlingRemote = true;
      int playerIdx = msg.getInt("playerIdx");
      switch (msg.getInt("t")) {
        case 201:
        case 202:
          // The local player's own messages are skipped without advancing expectedSeq, because
          // sendRequest already advanced it when they were sent.
          if (playerIdx == myIndex) {
            handlingRemote = false;
            return;
          }

          long dx = MathUtil.parse(msg.getString("dx")) + PoolTable.left;
          long dy = MathUtil.parse(msg.getString("dy")) + PoolTable.top;
          // When playing right-handed, remote x is shifted by the panel width before the hand
          // animates to it.
          if (Config.rightHand)
            dx += MathUtil.toFixed(PoolTable2.panelImage.getWidth());

          remotePower = msg.getInt("p");
          PoolTable2.moveHand(PoolTable2.balls[0].posX,
              PoolTable2.balls[0].posY, dx, dy, false);
          long angle = MathUtil.parse(msg.getString("d"));
          PoolTable2.balls[0].angle = angle;
          handlingRemote = false;
          // expectedSeq advances only after a message is applied, letting the timer pick the next
          // number in the queue.
          expectedSeq++;
          break;
        case 203:
          if (playerIdx == myIndex) {
            handlingRemote = false;
            return;

          }
          int ok = msg.getInt("ok");
          angle = MathUtil.parse(msg.getString("d"));
          PoolTable2.balls[0].angle = angle;
          // A confirmed angle ends any running placement animation by snapping the cue ball to the
          // hand target, undoing the right-hand shift, and then switches to the swing state.
          if (ok == 1) {
            if (PoolTable2.isHandMoving()
                && (gameState == 202 || gameState == 201)) {
              PoolTable2.balls[0].posX = PoolTable2.targetX;
              if (Config.rightHand)
                PoolTable2.balls[0].posX = PoolTable2.targetX
                    - MathUtil.toFixed(PoolTable2.panelImage.getWidth());

              PoolTable2.balls[0].posY = PoolTable2.targetY;
              PoolTable2.setHandMoving(false);
              PoolTable2.computeAim();
            }
            PoolTable2.pendingPower = -1;
            gameState = 204;

          }
          PoolTable2.computeAim();
          handlingRemote = false;
          expectedSeq++;
          break;
        case 204:
          if (playerIdx == myIndex) {
            handlingRemote = false;
            return;

          }
          // The remote shot snaps the cue ball straight to the sent position, and the peer's power
          // goes into pendingPower.
          dx = MathUtil.parse(msg.getString("dx")) + PoolTable.left;
          dy = MathUtil.parse(msg.getString("dy")) + PoolTable.top;
          if (Config.rightHand)
            dx += MathUtil.toFixed(PoolTable2.panelImage.getWidth());

          PoolTable2.moveHand(PoolTable2.balls[0].posX,
              PoolTable2.balls[0].posY, dx, dy, false);
          angle = MathUtil.parse(msg.getString("d"));
          PoolTable2.balls[0].angle = angle;
          PoolTable2.balls[0].posX = PoolTable2.targetX;
          if (Config.rightHand)
            PoolTable2.balls[0].posX = PoolTable2.targetX
                - MathUtil.toFixed(PoolTable2.panelImage.getWidth());

          PoolTable2.balls[0].posY = PoolTable2.targetY;
          PoolTable2.setHandMoving(false);
          PoolTable2.computeAim();
          PoolTable2.pendingPower = msg.getInt("p");
          gameState = 204;
          break;
        case 205:
        case 210:
          handlingRemote = false;
          break;
        case 207:
        case 208:
          gameEnded = false;
          idleTicks = 0;
          // applyResult fills scores. A positive local score gives the win state 207 and sound 6;
          // otherwise the state is 208 with sound 5.
          GameScreen.applyResult(msg);
          if (Integer.parseInt(scores[myIndex]) > 0) {
            PoolTable2.showMessage("\u672c\u5c40\u8d62\u4e86\uff01", "");
            Sound.play(6);
            gameState = 207;
          } else {
            PoolTable2.showMessage("\u672c\u5c40\u8f93\u4e86\uff01", "");
            Sound.play(5);
            gameState = 208;

          }
          handlingRemote = false;
          break;
      }
    }
  }

  /**
   * A full-state message (type 25) is applied at once. Step messages (type 203) are queued for the
   * timer so they run in sequence order.
   */
  public final void onMessage(FixedMath msg) {
    switch (msg.getType()) {
      case 25:
        restoreGame(msg);
        break;
      case 203:
        pendingMessages.addElement(msg);
        break;
    }
  }

  /**
   * Counts ticks for aim repeat and end-state timeout, counts how long the table has reported the
   * turn ended, and auto-plays when time runs out.
   */
  public final void tick() {
    tickCount++;
    if (table != null) {
      if (table.turnEnded)
        table.turnTimer++;
      else
        table.turnTimer = 0;

    }
    // passiveState is false only while balls roll in an unfinished game, or on the local player's
    // turn in states 201 to 204.
    passiveState = true;
    if (gameState == 205 && !gameEnded)
      passiveState = false;
    else if (currentTurn == myIndex && (gameState == 202 || gameState == 201 || gameState == 203 || gameState == 204))
      passiveState = false;

    idleTicks++;
    // On the fifth idle tick in an end state, the screen leaves the table just as returnToMenu
    // does.
    if (clientState == 1 && idleTicks == 5 && (gameState == 207 || gameState == 208)) {
      clientState = -4;
      requestRepaint();

    }
    // When the turn time runs out, play the current step automatically
    if (turnTime == 0 && currentTurn == myIndex)
      if (gameState == 202 || gameState == 201) {
        // A random spot is taken inside defaultBounds, inset by half a radius on each side; abs
        // keeps negative random values from giving negative offsets.
        Random random;
        long x = MathUtil
                .abs(MathUtil.toFixed(
                        (random = new Random()).nextInt())) %
                (PoolTable.defaultBounds[2] - Ball.radius) +
                (Ball.radius >> 1) +
                PoolTable.defaultBounds[0];

        long y = MathUtil
                .abs(MathUtil.toFixed(
                        random.nextInt())) %
                (PoolTable.defaultBounds[3] - Ball.radius) +
                (Ball.radius >> 1) +
                PoolTable.defaultBounds[1];

        for (int index = 0; index < PoolTable.pockets.length; index++) {
          long dxSq = MathUtil
                  .mul(x - PoolTable.pockets[index][0], x - PoolTable.pockets[index][0]);

          long dySq = MathUtil
                  .mul(y - PoolTable.pockets[index][1], y - PoolTable.pockets[index][1]);

          long pocketRadiusSq = MathUtil
                  .mul(PoolTable.pockets[index][2], PoolTable.pockets[index][2]);
          // If the random spot lies in a pocket or touches a ball, this tick returns without
          // moving the cue ball or changing state.
          if (pocketRadiusSq >= dxSq + dySq)
            return;

        }
        for (int index = 1; index < PoolTable2.balls.length; index++) {
          long ballDx = PoolTable2.balls[index].posX - x;
          long ballDy = PoolTable2.balls[index].posY - y;
          long minDistSq = Ball.radius << 1;
          if ((minDistSq = MathUtil.mul(minDistSq,
                  minDistSq)) >= MathUtil.mul(ballDx, ballDx) + MathUtil.mul(ballDy, ballDy))
            return;

        }
        PoolTable2.balls[0].posX = x;
        PoolTable2.balls[0].posY = y;
        PoolTable2.computeAim();
        // gameState is still 201 or 202 here, so the matching placement action is sent before
        // switching to aiming. turnTime 5 gives each automatic step a short wait.
        sendAction(gameState, true);
        turnTime = 5;
        gameState = 203;
      } else if (gameState == 203) {
        sendAction(203, true);
        turnTime = 5;
        gameState = 204;
      } else if (gameState == 204) {
        // The automatic shot uses a fixed power of 20 for both pendingPower and swingPos.
        gameState = 204;
        PoolTable2.pendingPower = 20;
        PoolTable2.swingPos = 20;
        sendAction(204, true);
        turnTime = 5;
      }
  }

  static final PoolTable2 getTable() {
    return table;
  }

  /**
   * gameState selects the drawing and key handling; play uses 201–205, 207 and 208.
   */
  static int gameState;
  /**
   * ballColor is -1 before a group is set; 0 and 1 select ball ranges 1–7 and 9–15 in handleAim.
   */
  static int ballColor = -1;
  static boolean startingFlag = true;
  static int splashFrame = 0;
  static int animFrame = 0;
  static Image startImage;
  static Image waitImage;
  static int lastAction = 0;
  static int lastKeyCode = 0;
  /**
   * frameCount counts timer ticks and gates the every-third-frame redraw in state 205. It is
   * separate from PoolTable2.frameCount.
   */
  static int frameCount = 0;
  /**
   * selectedBall is the ball KEY_NUM2 last aimed at; it is clamped into the colour's range before
   * each search.
   */
  static int selectedBall = -1;
  static int remotePower = -1;
  static int dealerIndex = -1;
  static int maxShotDelay = 66;
  static boolean magicMode = false;
  static boolean gameEnded = false;
  private static PoolTable2 table = new PoolTable2();
  static int idleTicks = 0;
  /**
   * timerDriven is set only around the timer's repeated handleKey call, and tickCount is reset by
   * direct presses and raised by tick().
   */
  boolean timerDriven = false;
  int tickCount = 0;
  /**
   * expectedSeq is the next sequence number: the timer applies the message carrying it, and
   * counted requests consume it.
   */
  static int expectedSeq = 1;
  static Timer timer;
  static TimerTask timerTask;
  static int messageCounter = 0;
  static boolean handlingRemote = false;
  private Object lock = new Object();
  /**
   * pendingMessages is filled by onMessage and drained by the timer task; it is created in
   * resetState.
   */
  Vector pendingMessages;
}
