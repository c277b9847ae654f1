/*
 * Draws and runs an eight-ball pool table on a MIDP screen, with a side panel for power, score,
 * hints and magic, and it also holds the aiming geometry and the rules for judging each shot. The
 * constructor loads images, lays out the panel and racks sixteen balls, and the per-frame draw
 * methods then render from shared static state: ball positions, Ball.targetX/Y, aimedBallIndex,
 * aimedCushionIndex and aimLine. A shot runs from updateSwing (or a remote power) into shoot, then
 * through updateBalls each frame until every ball stops. At that point updateTurn sets
 * PoolGameScreen.gameState (201 to 208) and the turn, and updateBalls reports the result through
 * sendAction. Geometry works in a y-up frame made by subtracting y from tableSize, with lines held
 * as {a, b, c} for a·x + b·y + c = 0. computeLayout scales table coordinates for the screen, and
 * right-hand mode shifts table drawing right by the panel width.
 */
package game.xopool;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Config;
import u.Mirror;
import u.Session;
import u.Sound;

public final class PoolTable2 {
	/**
	 * Text that drawInfoScroll scrolls through the message box; the default string is shown until
	 * something assigns another.
	 */
	public String playerInfo = "画玩家相关信息(头象,拥有魔法信息)";

	/**
	 * Order matters here: configureLayout must set imagePath before the images load, layoutPanel
	 * reads panelImage's width, and originX reads PoolTable.tableImage, so the PoolTable must
	 * exist before it.
	 */
	public PoolTable2() {
		// Set before any FixedMath conversion, since configureLayout already calls fromInt for
		// Ball.halfSize.
		FixedMath.setPrecision(16);
		configureLayout();
		// 加载界面图片
		try {
			powerBarImage = Image.createImage(imagePath + "power.png");
			handImage = Image.createImage(imagePath + "hand.png");
			numberImage = Image.createImage(imagePath + "imgNum.png");
			panelImage = Image.createImage(imagePath + "back.png");
			ballImage = Image.createImage(imagePath + "colorBall.png");
			magicImage = Image.createImage(imagePath + "imgMagic.png");
			// 加载菜单选项
			menuImage = Image.createImage(imagePath + "menu.png");
		} catch (Exception e) {
			System.out.println("table image error");
		}
		layoutPanel();
		table = new PoolTable(imagePath);
		// Left-hand mode puts the panel just right of the table image; right-hand mode puts it at
		// the table origin, and drawTable then moves the table right by the panel width.
		if (!Config.rightHand) {
			originX = (int) FixedMath.toInt(PoolTable.originX)
					+ PoolTable.tableImage.getWidth();
		} else {
			originX = (int) FixedMath.toInt(PoolTable.originX);
		}
		originY = (int) FixedMath.toInt(PoolTable.originY);
		// 初始化球
		createBalls();
		// 初始化辅助线
		computeAim();
	}

	// 手的初始位置, 右手模式下右移一个架子宽度
	public final void layoutPanel() {
		// These match the cue ball's rack spot (42, 109) in createBalls, so ball-in-hand returns
		// the cue ball there.
		handOffsetX = 42;
		handOffsetY = 109;
		if (Config.rightHand) {
			// In right-hand mode the table is drawn one panel width to the right, so the hand
			// start moves with it, e.g. a 60 px panel gives 102.
			handOffsetX += panelImage.getWidth();
		}
	}

	// 初始化 界面上的XY坐标*********************
	public final void configureLayout() {
		// Layout for the 240-wide image set; tableSize here is the height every geometry method
		// uses to flip y into the y-up frame.
		imagePath = "/game/xopool/image240/";
		tableSize = 320;
		powerOffsetX = 4;
		powerOffsetY = 51;
		scoreX = 26;
		scoreY = 127;
		messageX = 15;
		messageY = 240;
		avatarX = 15;
		avatarY = 171;
		cueBallX = 47;
		cueBallY = 286;
		magicX = 22;
		magicY = 44;
		hintX = 15;
		hintY = 92;
		hintWidth = 42;
		hintHeight = 18;
		// Half of an 11-unit ball, so drawBalls uses halfSize << 1, i.e. 11 px, as the sprite cell
		// size.
		Ball.halfSize = FixedMath.fromInt(11) >> 1;
	}

	// 清除屏幕
	public final void clearScreen(Graphics g) {
		// Paints the whole screen black before a frame is drawn.
		g.setColor(0);
		g.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight);
	}

	// 绘架子
	public final void drawPanel(Graphics g) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so (originX, originY) is the panel's
		// top-left corner.
		g.drawImage(PoolTable2.panelImage, PoolTable2.originX,
				PoolTable2.originY, 20);
	}

	// 绘桌子(主图)
	public final void drawTable(Graphics g) {

		// The table image sits at PoolTable's origin unless the panel is on the left, in which
		// case it moves right by the panel width.
		if (!Config.rightHand) {
			g.drawImage(PoolTable.tableImage,
					(int) FixedMath.toInt(PoolTable.originX),
					(int) FixedMath.toInt(PoolTable.originY), 20);
		} else {
			g.drawImage(PoolTable.tableImage,
					(int) FixedMath.toInt(PoolTable.originX)
							+ PoolTable2.panelImage.getWidth(),
					(int) FixedMath.toInt(PoolTable.originY), 20);
		}
	}

	// 架子上 滚动的魔法提示信息
	public final void drawMagicHint(Graphics g) {
		// 根据是否拥有魔法及是否处于魔法模式 选择提示
		String msg = "你还没有魔法，按菜单键可以购买!";
		// The hint text depends on whether a magic is selected (magicSelection >= 0) and whether
		// magic mode is on.
		if (PoolTable2.magicSelection >= 0) {
			if (!PoolGameScreen.magicMode) {
				msg = "按数字1键进入魔法模式!";
			} else {
				msg = "按数字5键或确认键使用魔法,按左右键选择其它魔法.";
			}
		}
		// Keeps the scroll position from starting right of the hint box's right edge.
		if (FixedMath.toInt(hintScrollX) > originX + hintWidth) {
			hintScrollX = FixedMath.fromInt(originX + hintWidth);
		}
		if (!PoolGameScreen.magicMode) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0xff0000);
		}
		// The clip keeps the text inside the hint box, and the clip is reset to the full screen
		// right after.
		g.setClip(originX + hintX, originY + hintY, hintWidth, hintHeight);
		// 滚动的坐标从右往左
		g.drawString(msg, (int) FixedMath.toInt(hintScrollX), originY + hintY, 20);
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
		// 以一定速度向左滚动
		hintScrollX -= FixedMath.fromInt(1);
		// The text restarts at the right once its right end has passed the box's left edge; e.g.
		// originX 240, hintX 15 and a 200 px message restart when x drops below 55.
		if (FixedMath.toInt(hintScrollX) < originX + hintX
				- g.getFont().stringWidth(msg)) {
			hintScrollX = FixedMath.fromInt(originX + hintWidth);
		}
		// 如果还没有 任何魔法,只显示这条提示
		if (PoolTable2.magicSelection < 0) {
			return;
		}
		// 当前魔法在图块中的序号
		int index = PoolTable2.magicOrder[PoolTable2.magicSelection];
		int cellW = magicImage.getWidth() / 4;
		int cellH = magicImage.getHeight();
		// 魔法模式下 闪烁 外框.
		if (PoolGameScreen.magicMode) {
			// gleamIndex grows by 7 per call and the three moduli cycle at different rates, e.g.
			// 70 gives colour (70, 70, 4); drawTableBorder and drawInnerBorder share this counter.
			gleamIndex += 7;
			g.setColor(gleamIndex % 256, gleamIndex % 127, gleamIndex % 66);
			// Two rectangles, one and two pixels outside the icon cell, give a two-pixel flashing
			// frame.
			g.drawRect(originX + magicX - 1, originY + magicY - 1, cellW, cellH);
			g.drawRect(originX + magicX - 2, originY + magicY - 2, cellW + 2,
					cellH + 2);
		}
		// 魔法图横向排列 4 个 cellW * cellH 的小图块
		if (index >= 0) {
			drawImageRegion(g, magicImage, originX + magicX, originY + magicY,
					index * cellW, 0, cellW, cellH);
		}
	}

	// 主菜单
	public final void drawMenu(Graphics g) {
		// The menu image holds three cells side by side: cells 0 and 1 are the two left-menu
		// versions and cell 2 is the right menu.
		int cellW = menuImage.getWidth() / 3;
		int cellH = menuImage.getHeight();
		// 提示开启且处于状态 201~204 时 左菜单换用第二个图块
		int cm = 0;
		// With hints on and gameState 201 to 204, the left menu uses cell 1 instead of cell 0.
		if (Sound.hintEnabled
				&& (PoolGameScreen.gameState == 201
						|| PoolGameScreen.gameState == 202
						|| PoolGameScreen.gameState == 203 || PoolGameScreen.gameState == 204)) {
			cm = 1;
		}

		// 左右菜单 的 初始x坐标
		int fx = (int) FixedMath.toInt(PoolTable.originX);
		int bx = fx + PoolTable.tableImage.getWidth()
				+ PoolTable2.panelImage.getWidth() - cellW;

		// 菜单y坐标 初始为 架子 下边沿
		int cellY = (int) FixedMath.toInt(PoolTable.originY)
				+ PoolTable2.panelImage.getHeight();
		// 如果超出屏幕,则坐标上移
		if (cellY + cellH > Sound.screenHeight) {
			cellY = Sound.screenHeight - cellH;
		}
		// 上移不超过 innerInset
		if (cellY < (int) FixedMath.toInt(PoolTable.originY)
				+ PoolTable2.panelImage.getHeight()
				- FixedMath.toInt(PoolTable.innerInset)) {
			cellY = (int) FixedMath.toInt(PoolTable.originY)
					+ PoolTable2.panelImage.getHeight()
					- (int) FixedMath.toInt(PoolTable.innerInset);
		}
		// 此布局下菜单放在屏幕底部两角
		if (Session.layoutMode == -2) {
			fx = 0;
			bx = Sound.screenWidth - cellW;
			cellY = Sound.screenHeight - cellH;
		}
		// 镜像时交换左右菜单
		if (Mirror.mirrored) {
			int tmp = fx;
			fx = bx;
			bx = tmp;
		}
		// 绘制菜单
		drawImageRegion(g, menuImage, fx, cellY, cm * cellW, 0, cellW, cellH);
		drawImageRegion(g, menuImage, bx, cellY, 2 * cellW, 0, cellW, cellH);
	}

	// ****画pp杆的动画效果*************************************************
	// 更改当前pow
	public final void updateSwing() {
		// swingPos moves up and down between 0 and 23, one step per call, and each end value is
		// held for two calls: from 23 going up it reaches 24, flips direction and steps back to
		// 23.
		if (swingUp) {
			swingPos += 1;
		} else {
			swingPos -= 1;
		}
		if (swingPos > 23) {
			swingUp = false;
			swingPos -= 1;
		} else if (swingPos < 0) {
			swingUp = true;
			swingPos += 1;
		}
		// 力度到达指定值时自动击球
		if (pendingPower >= 0 && swingPos == pendingPower) {
			PoolGameScreen.gameState = 205;
			shoot(swingPos);
			pendingPower = -1;
			Sound.play(8);
		}
	}

	// 画pp杆能量条
	public final void drawPowerBar(Graphics g) {
		// The clip shows only the bottom swingPos/23 of the bar; e.g. a 92 px bar at swingPos 12
		// shows 12 * 92 / 23 = 48 px.
		int pp = powerBarImage.getWidth();
		int fp = powerBarImage.getHeight();
		g
				.setClip(originX + powerOffsetX, originY + powerOffsetY + fp
						- swingPos * fp / 23, pp, fp);
		g.drawImage(powerBarImage, originX + powerOffsetX, originY
				+ powerOffsetY, 20);
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);// 恢复裁剪区

	}

	// 画两位数字
	public final void drawScore(Graphics g) {
		// Values from 0 to 9 show a leading '0', and negative values show "00". For three or more
		// digits only the first two characters are shown, so 123 shows "12".
		char first = '0';
		char sec = '0';
		if (Session.displayScore >= 10) {			// 两位数时分解成两位
			first = Integer.toString(Session.displayScore).charAt(0);
			sec = Integer.toString(Session.displayScore).charAt(1);
		} else if (Session.displayScore >= 0) {
			sec = Integer.toString(Session.displayScore).charAt(0);
		}

		// The two 7x13 characters are 9 px apart.
		Session.drawChar(first, originX + scoreX, originY + scoreY, 7,
				13, 0xff00ff00, true, true, g);
		Session.drawChar(sec, originX + scoreX + 9, originY + scoreY, 7, 13,
				0xff00ff00, true, true, g);
	}

	// 画球的图片
	public final void drawBalls(Graphics g) {
		// Balls are drawn in array order, so a higher index is drawn over a lower one where they
		// overlap.
		for (int i = 0; i < balls.length; i++) {
			if (!balls[i].pocketed) {
				// Centre positions are scaled by computeLayout and moved back by halfSize to get
				// the sprite's top-left corner.
				int x = (int) FixedMath.toInt(computeLayout(balls[i].posX)
						- Ball.halfSize);
				int y = (int) FixedMath.toInt(computeLayout(balls[i].posY)
						- Ball.halfSize);
				if (Config.rightHand) {
					x += panelImage.getWidth();
				}
				int frame = balls[i].frame;
				// A ball with no image ends the whole loop, so balls after it in the array are not
				// drawn this frame.
				if (balls[i].image == null){
					return ;
				}
				// Each ball image is a strip of diam-wide frames; shifting the image left by frame
				// * diam under a diam-square clip shows that one frame.
				int diam = (int) FixedMath.toInt(Ball.halfSize << 1);
				g.setClip(x, y, diam, (int) FixedMath.toInt(Ball.halfSize << 1));
				g.drawImage(balls[i].image, x - frame * diam, y,
						20);
				g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
			}
		}
	}

	// 绘制 当前花色 指示球
	public final void drawColorBall(Graphics g) {
		// A negative ballColor means groups are not decided yet, so no group ball is shown.
		if (PoolGameScreen.ballColor < 0) {
			return;
		}
		// ballColor is kept from the local player's side, so the half shown is swapped on the
		// opponent's turn. Either way the indicator shows the shooter's group; e.g. opponent to
		// shoot with ballColor 0 shows the left half, the same as the local player with ballColor
		// 1.
		int cellW = ballImage.getWidth();
		int cellH = ballImage.getHeight();
		if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
			if (PoolGameScreen.ballColor == 0) {
				drawImageRegion(g, ballImage, originX + cueBallX - cellH / 2,
						originY + cueBallY - cellH / 2, cellW / 2, 0, cellW / 2,
						cellH);
			} else {
				drawImageRegion(g, ballImage, originX + cueBallX - cellH / 2,
						originY + cueBallY - cellH / 2, 0, 0, cellW / 2, cellH);
			}
		} else {
			if (PoolGameScreen.ballColor == 0) {
				drawImageRegion(g, ballImage, originX + cueBallX - cellH / 2,
						originY + cueBallY - cellH / 2, 0, 0, cellW / 2, cellH);
			} else {
				drawImageRegion(g, ballImage, originX + cueBallX - cellH / 2,
						originY + cueBallY - cellH / 2, cellW / 2, 0, cellW / 2,
						cellH);
			}
		}
	}

	// 滚动显示玩家信息
	public final void drawInfoScroll(Graphics g) {
		// Works like the magic hint scroll, but with the static infoScrollX and the message box
		// position.
		if (FixedMath.toInt(infoScrollX) > originX + hintWidth) {
			infoScrollX = FixedMath.fromInt(originX + hintWidth);
		}
		g.setColor(0xffffff);
		g.setClip(originX + messageX, originY + messageY, hintWidth, hintHeight);
		g.drawString(playerInfo,
				(int) FixedMath.toInt(PoolTable2.infoScrollX), originY + messageY,
				20);
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
		infoScrollX -= FixedMath.fromInt(1);
		if (FixedMath.toInt(infoScrollX) < originX + messageX
				- g.getFont().stringWidth(playerInfo)) {
			// Restarts at the box's right edge once the whole string has moved out on the left.
			infoScrollX = FixedMath.fromInt(PoolTable2.originX + hintWidth);
		}
	}

	// 从每行 8 块的图集中按索引画一个图块
	public final void drawAvatarCell(Graphics g, int x, int y, int index) {
		// The sheet has 8 cells per row, so e.g. index 10 is column 2, row 1.
		int cellW = Session.sheetWidth / 8;
		int cellH = Session.cellHeight;
		int col = index % 8;
		int row = index / 8;
		g.setClip(x, y, cellW, cellH);
		g.drawImage(Session.sheetImage, x - cellW * col, y - cellH * row, 20);
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
	}

	// 画辅助线
	public final void drawAimLine(Graphics g) {
		// The black aim line runs from the cue ball centre to the contact point that computeAim
		// stored in Ball.targetX/Y.
		g.setColor(0);
		if (!Config.rightHand) {
			g.drawLine((int) FixedMath.toInt(computeLayout(balls[0].posX)),
					(int) FixedMath.toInt(computeLayout(balls[0].posY)),
					(int) FixedMath.toInt(computeLayout(Ball.targetX)), (int) FixedMath
							.toInt(computeLayout(Ball.targetY)));
		} else {
			g.drawLine((int) FixedMath
					.toInt(computeLayout(balls[0].posX))
					+ panelImage.getWidth(), (int) FixedMath.toInt(computeLayout(balls[0].posY)),
					(int) FixedMath.toInt(computeLayout(Ball.targetX))
							+ PoolTable2.panelImage.getWidth(), (int) FixedMath.toInt(computeLayout(Ball.targetY)));
		}

		// The two-line collision preview needs an aimed ball and magic 0 or 1; the cushion rebound
		// preview is used only when no ball is aimed and needs magic 2 or 3.
		if (aimedBallIndex >= 0 && (magicInUse[0] || magicInUse[1])) {
			// 模拟位于目标点的主球, 画出与目标球碰撞后的两条方向线
			Ball spellCast;
			// A temporary ball at the contact point, carrying the cue ball's angle, is passed to
			// collide. Only result[2] and result[3] are read, as the two outgoing angles.
			spellCast = new Ball("", 2, 16);
			spellCast.speed = 10000;
			spellCast.angle = balls[0].angle;
			spellCast.posX = Ball.targetX;
			spellCast.posY = Ball.targetY;
			long[] result = Ball.collide(spellCast,
					balls[aimedBallIndex]);
			// Each outgoing direction is drawn 20 units long; sin is subtracted because the angles
			// are y-up and the screen's y grows downward.
			long _x = computeLayout(Ball.targetX) + 20 * FixedMath.cos(result[2]);
			long _y = computeLayout(Ball.targetY) - 20 * FixedMath.sin(result[2]);
			if (!Config.rightHand) {
				g.drawLine((int) FixedMath.toInt(computeLayout(Ball.targetX)),
						(int) FixedMath.toInt(computeLayout(Ball.targetY)),
						(int) FixedMath.toInt(_x), (int) FixedMath.toInt(_y));
			} else {
				g
						.drawLine(
								(int) FixedMath
										.toInt(computeLayout(Ball.targetX))
										+ panelImage.getWidth(),
								(int) FixedMath.toInt(computeLayout(Ball.targetY)),
								(int) FixedMath.toInt(_x)
										+ PoolTable2.panelImage.getWidth(),
								(int) FixedMath.toInt(_y));
			}
			_x = computeLayout(Ball.targetX) + 20 * FixedMath.cos(result[3]);
			_y = computeLayout(Ball.targetY) - 20 * FixedMath.sin(result[3]);
			if (!Config.rightHand) {
				g.drawLine((int) FixedMath.toInt(computeLayout(Ball.targetX)),
						(int) FixedMath.toInt(computeLayout(Ball.targetY)),
						(int) FixedMath.toInt(_x), (int) FixedMath.toInt(_y));
			} else {
				g
						.drawLine(
								(int) FixedMath
										.toInt(computeLayout(Ball.targetX))
										+ panelImage.getWidth(),
								(int) FixedMath.toInt(computeLayout(Ball.targetY)),
								(int) FixedMath.toInt(_x)
										+ PoolTable2.panelImage.getWidth(),
								(int) FixedMath.toInt(_y));
			}
		} else if (aimedCushionIndex >= 0 && (PoolTable2.magicInUse[2] || PoolTable2.magicInUse[3])) {
			// 画出碰边后的反弹方向
			long p1X = PoolTable.cushionSegments[aimedCushionIndex][0];
			long p1Y = PoolTable.cushionSegments[aimedCushionIndex][1];
			long p2X = PoolTable.cushionSegments[aimedCushionIndex][2];
			long p2Y = PoolTable.cushionSegments[aimedCushionIndex][3];
			long direction = balls[0].angle;
			long cushionAngle = 0;
			// The rebound angle reflects the cue direction about the cushion: a vertical cushion
			// gives 180 - d (30° becomes 150°) and a horizontal one gives 360 - d (30° becomes
			// 330°). The other two branches reflect about a 135° or 45° line (2 × 135 = 270, 2 ×
			// 45 = 90), chosen by comparing the segment's x run with its y fall.
			if (p1X == p2X) {		// 竖直边
				cushionAngle = ((FixedMath.fromInt(180) - direction) + FixedMath
						.fromInt(360))
						% FixedMath.fromInt(360);
			} else if (p1Y == p2Y) {	// 水平边
				cushionAngle = FixedMath.abs(FixedMath.fromInt(360) - direction);
			} else if ((p2X - p1X) > (p1Y - p2Y)) {
				cushionAngle = (FixedMath.fromInt(270) - direction + FixedMath
						.fromInt(360))
						% FixedMath.fromInt(360);
			} else {
				cushionAngle = (FixedMath.fromInt(90) - direction + FixedMath
						.fromInt(360))
						% FixedMath.fromInt(360);
			}
			// The rebound line is drawn 25 units long from the contact point.
			long _x = computeLayout(Ball.targetX) + 25
					* FixedMath.cos(cushionAngle);
			long _y = computeLayout(Ball.targetY) - 25
					* FixedMath.sin(cushionAngle);
			if (!Config.rightHand) {
				g.drawLine((int) FixedMath.toInt(computeLayout(Ball.targetX)),
						(int) FixedMath.toInt(computeLayout(Ball.targetY)),
						(int) FixedMath.toInt(_x), (int) FixedMath.toInt(_y));
			} else {
				g
						.drawLine(
								(int) FixedMath
										.toInt(computeLayout(Ball.targetX))
										+ panelImage.getWidth(),
								(int) FixedMath.toInt(computeLayout(Ball.targetY)),
								(int) FixedMath.toInt(_x)
										+ PoolTable2.panelImage.getWidth(),
								(int) FixedMath.toInt(_y));
			}
		}

		// The target mark is a filled 7x7 disc with a white 6x6 ring, both offset by 3 so they
		// centre on the contact point.
		g.setColor(0xc040);
		// 在目标点画圆
		if (!Config.rightHand) {
			g
					.fillArc(
							(int) FixedMath.toInt(computeLayout(Ball.targetX)) - 3,
							(int) FixedMath.toInt(computeLayout(Ball.targetY)) - 3,
							7, 7, 0, 360);
		} else {
			g
					.fillArc(
							(int) FixedMath.toInt(computeLayout(Ball.targetX))
									- 3 + panelImage.getWidth(),
							(int) FixedMath.toInt(computeLayout(Ball.targetY)) - 3,
							7, 7, 0, 360);
		}
		g.setColor(0xffffff);
		if (!Config.rightHand) {
			g.drawArc(
					(int) FixedMath.toInt(computeLayout(Ball.targetX)) - 3,
					(int) FixedMath.toInt(computeLayout(Ball.targetY)) - 3, 6, 6,
					0, 360);
		} else {
			g
					.drawArc(
							(int) FixedMath.toInt(computeLayout(Ball.targetX))
									- 3 + panelImage.getWidth(),
							(int) FixedMath.toInt(computeLayout(Ball.targetY)) - 3,
							6, 6, 0, 360);
		}
	}

	// 闪烁画出 bounds 矩形
	public final void drawTableBorder(Graphics g) {
		// bounds[2] and bounds[3] are passed to drawRect as width and height.
		gleamIndex += 7;
		g.setColor(gleamIndex % 256, gleamIndex % 127, gleamIndex % 66);
		g.drawRect((int) FixedMath.toInt(PoolTable.bounds[0]), (int)FixedMath.toInt(PoolTable.bounds[1]), 
				(int)FixedMath.toInt(PoolTable.bounds[2]),(int)FixedMath.toInt(PoolTable.bounds[3]));
	}

	// 闪烁画出台面内框
	public final void drawInnerBorder(Graphics g) {
		gleamIndex += 7;
		g.setColor(gleamIndex % 256, gleamIndex % 127, gleamIndex % 66);
		// The inner frame is inset by margin on every side, so its size shrinks by twice the
		// margin.
		g.drawRect((int) FixedMath.toInt(PoolTable.innerLeftX + PoolTable.margin),
				(int) FixedMath.toInt(PoolTable.innerTopY + PoolTable.margin),
				(int) FixedMath.toInt(PoolTable.tableWidth - (PoolTable.margin << 1)),
				(int) FixedMath.toInt(PoolTable.tableHeight - (PoolTable.margin << 1)));
	}

	// ***画球杆**********************************************************
	public final void drawCueStick(Graphics g) {			
		// The stick moves back two units per power step, up to 46 at swingPos 23, so it pulls back
		// as the power rises.
		updateAimLine(swingPos << 1);		  // 杆与球的距离随力度变化
		// The perpendicular to the stick is used to offset parallel lines and give the stick
		// width.
		long ix = (aimLine[6] + FixedMath.fromInt(90)) % FixedMath.fromInt(360);		// 杆的法线方向
		// cos and sin are unit-scaled, so after clamping the side offsets are at most one unit and
		// the stick is drawn about three pixels wide.
		long px = (FixedMath.mul(FixedMath.fromInt(1), FixedMath.cos(ix))); 
		long py = (FixedMath.mul(FixedMath.fromInt(1), FixedMath.sin(ix)));
		if (px > FixedMath.fromInt(1)) {
			px = FixedMath.fromInt(1);
		} else if (px <= FixedMath.fromInt(-1)) {
			px = FixedMath.fromInt(-1);
		}

		if (py > FixedMath.fromInt(1)) {
			py = FixedMath.fromInt(1);
		} else if (py < FixedMath.fromInt(-1)) {
			py = FixedMath.fromInt(-1);
		}

		// The brown body: lines from the tip end (aimLine[0..1]) to the butt end (aimLine[2..3]),
		// offset to both sides and crossed diagonally so no gaps show.
		g.setColor(182, 133, 133);
		g.drawLine((int) FixedMath.toInt(aimLine[0] + px), (int) FixedMath
				.toInt(aimLine[1] - py), (int) FixedMath.toInt(aimLine[2] + px),
				(int) FixedMath.toInt(aimLine[3] - py));
		g.drawLine((int) FixedMath.toInt(aimLine[0] - px), (int) FixedMath.toInt(aimLine[1] + py),
				(int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath
						.toInt(aimLine[3] + py));
		g.drawLine((int) FixedMath.toInt(aimLine[0] + px), (int) FixedMath.toInt(aimLine[1] - py),
				(int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath
						.toInt(aimLine[3] + py));
		g.drawLine((int) FixedMath.toInt(aimLine[0] - px), (int) FixedMath.toInt(aimLine[1] + py),
				(int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath
						.toInt(aimLine[3] - py));

		g.drawLine((int) FixedMath.toInt(aimLine[0]), (int) FixedMath.toInt(aimLine[1]),
				(int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath.toInt(aimLine[3] - py));
		g.drawLine((int) FixedMath.toInt(aimLine[0]), (int) FixedMath.toInt(aimLine[1]),
				(int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath.toInt(aimLine[3] + py));
		g.drawLine((int) FixedMath.toInt(aimLine[0] + px), (int) FixedMath.toInt(aimLine[1] - py),
				(int) FixedMath.toInt(aimLine[2]), (int) FixedMath.toInt(aimLine[3]));
		g.drawLine((int) FixedMath.toInt(aimLine[0] - px), (int) FixedMath.toInt(aimLine[1] + py),
				(int) FixedMath.toInt(aimLine[2]), (int) FixedMath.toInt(aimLine[3]));
		g.drawLine((int) FixedMath.toInt(aimLine[0]), (int) FixedMath.toInt(aimLine[1]),
				(int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath.toInt(aimLine[3] + py));
		// ///////////////////白线
		g.setColor(0xffffff);
		// The white ferrule covers the first 5 units from the tip end.
		long _x = aimLine[0] + FixedMath.mul(FixedMath.fromInt(5), FixedMath.cos(aimLine[6]));
		long _y = aimLine[1] - FixedMath.mul(FixedMath.fromInt(5), FixedMath.sin(aimLine[6]));
		g.drawLine((int) FixedMath.toInt(aimLine[0] + px), (int) FixedMath.toInt(aimLine[1] - py),
				(int) FixedMath.toInt(_x + px), (int) FixedMath.toInt(_y - py));
		g.drawLine((int) FixedMath.toInt(aimLine[0] - px), (int) FixedMath.toInt(aimLine[1] + py),
				(int) FixedMath.toInt(_x - px), (int) FixedMath.toInt(_y + py));

		g.drawLine((int) FixedMath.toInt(aimLine[0]), (int) FixedMath.toInt(aimLine[1]), (int) FixedMath
				.toInt(_x), (int) FixedMath.toInt(_y));

		g.setColor(0xffffff);
		// The white butt section covers the last 20 units, measured from the butt end toward the
		// ball.
		_x = aimLine[2]
				- FixedMath.mul(FixedMath.fromInt(20), FixedMath.cos(aimLine[6]));
		_y = aimLine[3]
				+ FixedMath.mul(FixedMath.fromInt(20), FixedMath.sin(aimLine[6]));
		g.drawLine((int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath
				.toInt(aimLine[3] - py), (int) FixedMath.toInt(_x + px),
				(int) FixedMath.toInt(_y - py));
		g.drawLine((int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath
				.toInt(aimLine[3] + py), (int) FixedMath.toInt(_x - px),
				(int) FixedMath.toInt(_y + py));

		g.drawLine((int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath
				.toInt(aimLine[3] - py), (int) FixedMath.toInt(_x - px),
				(int) FixedMath.toInt(_y + py));
		g.drawLine((int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath
				.toInt(aimLine[3] + py), (int) FixedMath.toInt(_x + px),
				(int) FixedMath.toInt(_y - py));

		g.drawLine((int) FixedMath.toInt(aimLine[2]), (int) FixedMath
				.toInt(aimLine[3]), (int) FixedMath.toInt(_x + px),
				(int) FixedMath.toInt(_y - py));
		g.drawLine((int) FixedMath.toInt(aimLine[2]), (int) FixedMath
				.toInt(aimLine[3]), (int) FixedMath.toInt(_x - px),
				(int) FixedMath.toInt(_y + py));

		g.drawLine((int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath.toInt(aimLine[3] - py),
				(int) FixedMath.toInt(_x), (int) FixedMath.toInt(_y));							
		g.drawLine((int) FixedMath.toInt(aimLine[2] - px), (int) FixedMath.toInt(aimLine[3] + py),
				(int) FixedMath.toInt(_x), (int) FixedMath.toInt(_y));
		g.drawLine((int) FixedMath.toInt(aimLine[2]), (int) FixedMath.toInt(aimLine[3]), (int) FixedMath.toInt(_x),
				(int) FixedMath.toInt(_y));
		// ////////////////黑线
		g.setColor(0);
		g.drawLine((int) FixedMath.toInt(aimLine[0] + px), (int) FixedMath
				.toInt(aimLine[1] - py), (int) FixedMath.toInt(aimLine[0] - px),
				(int) FixedMath.toInt(aimLine[1] + py));
		g.drawLine((int) FixedMath.toInt(aimLine[2] + px), (int) FixedMath
				.toInt(aimLine[3] - py), (int) FixedMath.toInt(aimLine[2] - px),
				(int) FixedMath.toInt(aimLine[3] + py));
	}

	// 根据主球位置和方向计算球杆两端坐标, dis 为杆与球的附加距离
	public final void updateAimLine(int dis) {
		// aimLine[6] points from the ball back toward the stick. The tip sits 10 + dis units from
		// the ball centre and the butt a further aimLine[5] (90) units away; e.g. angle 0 and dis
		// 0 put the tip at x - 10 and the butt at x - 100.
		aimLine[6] = (balls[0].angle + FixedMath.fromInt(180))
				% FixedMath.fromInt(360);
		aimLine[0] = computeLayout(balls[0].posX)
				+ FixedMath.mul(FixedMath.fromInt(10 + (dis)), FixedMath
						.cos(aimLine[6]));
		aimLine[2] = computeLayout(balls[0].posX)
				+ FixedMath.mul(FixedMath.fromInt(10 + (dis)) +
						FixedMath.fromInt(aimLine[5]), FixedMath.cos(aimLine[6]));
		aimLine[1] = computeLayout(balls[0].posY)
				- FixedMath.mul(FixedMath.fromInt(10 + dis), FixedMath
						.sin(aimLine[6]));
		aimLine[3] = computeLayout(balls[0].posY)
				- FixedMath.mul(FixedMath.fromInt(10 + (dis)) +
						FixedMath.fromInt(aimLine[5]), FixedMath.sin(aimLine[6]));
		// Only x changes in right-hand mode, because the table moves sideways only.
		if (Config.rightHand) {
			aimLine[0] += FixedMath.fromInt(panelImage.getWidth());
			aimLine[2] += FixedMath.fromInt(panelImage.getWidth());
		}
	}

	// 画球上的编号
	public final void drawBallNumbers(Graphics g) {
		// Numbers are drawn 4 px up and left of each unpocketed ball's centre.
		for (int i = 0; i < balls.length; i++) {
			if (!balls[i].pocketed) {
				int x = (int) FixedMath.toInt(computeLayout(balls[i].posX)) - 4;
				int y = (int) FixedMath.toInt(computeLayout(balls[i].posY)) - 4;
				if (Config.rightHand) {
					x += panelImage.getWidth();
				}
				drawNumber(g, balls[i].index, x, y);
			}
		}
	}

	/**
	 * numberImage is a vertical strip of ten digit cells. Two-digit numbers put the units cell to
	 * the right of the tens cell, so 12 draws cell 1 and then cell 2 one cell width further right.
	 */
	final void drawNumber(Graphics g, int index, int x, int y) {						//画数字
		int ind = index;
		int cellW = numberImage.getWidth();
		int cellH = numberImage.getHeight() / 10;
		if (ind >= 10) {						// 两位数时分别画出十位和个位
			drawImageRegion(g, numberImage, x, y, 0, ind / 10 * cellH, cellW,
					cellH);
			ind = ind % 10;
			drawImageRegion(g, numberImage, x + cellW, y, 0, ind * cellH, cellW,
					cellH);
		} else {
			drawImageRegion(g, numberImage, x, y, 0, ind * cellH, cellW, cellH);
		}
	}

	// 画图片的一个区域
	public static final void drawImageRegion(Graphics g, Image img, int destX,
			int destY, int srcX, int srcY, int width, int height) {
		// A missing image, e.g. after a failed load, is skipped silently.
		if (img == null) {
			return;
		}
		// The clip limits drawing to the destination box, and shifting the image by the source
		// offset lines the wanted region up with it. Afterward the clip is the full screen, not
		// the caller's earlier clip.
		g.setClip(destX, destY, width, height);
		g.drawImage(img, destX - srcX, destY - srcY, 20);
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
		// 恢复裁剪区

	}

	// 带描边的文字
	public static final void drawOutlinedText(Graphics g, int borderColor,
			int strokeLeft, int strokeRight, String text, int x, int y,
			int anchor) {
		// strokeLeft is drawn at the three up/left one-pixel offsets and strokeRight at the three
		// down/right ones, and a negative colour skips that side. borderColor is drawn last at (x,
		// y), on top.
		if (strokeLeft >= 0) {
			g.setColor(strokeLeft);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
		}
		if (strokeRight >= 0) {
			g.setColor(strokeRight);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(borderColor);
		g.drawString(text, x, y, anchor);
	}

	// 开始把主球移向指定位置
	public static final void moveHand(long startX, long startY, long destX,
			long destY, boolean inHand) {
		// inHand true is a ball-in-hand placement. The hand stays drawn, and arrival changes no
		// state.
		setHandMoving(true);
		// The ball starts at the given point. targetX/Y hold the destination in table coordinates,
		// shifted by the panel width in right-hand mode, as updateHand expects.
		balls[0].posX = startX;
		balls[0].posY = startY;
		targetX = destX;
		targetY = destY;
		PoolTable2.inHand = inHand;
	}

	// 画手并将主球移向目标位置
	public final void updateHand(Graphics g) {
		// The hand is drawn 4 px left and 5 px above the cue ball while it moves or while
		// ball-in-hand is active.
		if (isHandMoving() || inHand) {
			if (!Config.rightHand) {
				drawImageRegion(g, handImage, (int) FixedMath
						.toInt(computeLayout(balls[0].posX)) - 4,
						(int) FixedMath.toInt(computeLayout(balls[0].posY))
								- 5, 0, 0, handImage.getWidth(), handImage
								.getHeight());
			} else {
				drawImageRegion(g, handImage, (int) FixedMath
						.toInt(computeLayout(balls[0].posX))
						- 4
						+ panelImage.getWidth(), (int) FixedMath
						.toInt(computeLayout(balls[0].posY)) - 5, 0, 0,
						handImage.getWidth(), handImage.getHeight());
			}
		}
		// Movement only happens while handMoving is set; ball-in-hand without movement only draws.
		if (!isHandMoving()) {
			return;
		}
		long x = balls[0].posX;
		long y = balls[0].posY;
		if (Config.rightHand) {
			x += FixedMath.fromInt(panelImage.getWidth());
		}

		// The panel offset is added to the ball's x before measuring, because targetX includes it
		// in right-hand mode.
		long dis = FixedMath
				.sqrt(FixedMath.mul(targetX - x, targetX - x)
						+ FixedMath.mul(targetY - y, targetY - y));		//算出距离 
		// 当距离小于 5时 到达目标
		if (FixedMath.toInt(dis) < 5) {					 
			// On arrival the ball snaps exactly to the target, minus the panel offset again, so
			// its stored position stays in plain table coordinates.
			balls[0].posX = targetX;
			if (Config.rightHand) {
				balls[0].posX = targetX - FixedMath.fromInt(panelImage.getWidth());
			}
			balls[0].posY = targetY;
			setHandMoving(false);
			// The aim is recomputed from the new position so the aim line and target are right
			// before the next shot.
			computeAim();
			// After a ball-in-hand move (inHand) the state is left alone. Otherwise a pending
			// remote power makes updateSwing fire the shot in state 204; without one, play moves
			// to state 203.
			if (!inHand) {
				if (PoolGameScreen.remotePower > 0) {
					PoolGameScreen.gameState = 204;
					pendingPower = PoolGameScreen.remotePower;				
					PoolGameScreen.remotePower = -1;
					return;
				}
				PoolGameScreen.gameState = 203;
				return;
			}
		} else {
			// 否则朝目标移动 3 个单位
			long angle = FixedMath.fromInt(90);
			if (x != targetX) {
				angle = Ball.angleBetween(y - targetY, targetX - x);
			} else if (targetY > y) {		
				angle = FixedMath.fromInt(270);
			}
			// A 3-unit step and a 5-unit arrival distance mean the ball cannot step past the
			// arrival zone without landing in it.
			balls[0].posX += FixedMath.mul(FixedMath.fromInt(3), FixedMath.cos(angle));
			balls[0].posY -= FixedMath.mul(FixedMath.fromInt(3), FixedMath.sin(angle));
		}
	}

	// 设置滚动提示的区域和内容
	public static final void showMessage(String title, String body) {
		// The message band is 50 px high, as wide as the table and centred vertically; e.g.
		// innerTopY 10 and tableHeight 200 put its top at 10 + 75 = 85.
		messageRect[0] = (int) FixedMath.toInt(PoolTable.innerLeftX);
		messageRect[1] = (int) (FixedMath.toInt(PoolTable.innerTopY)
				+ (FixedMath.toInt(PoolTable.tableHeight) - 50L) / 2L);
		messageRect[2] = (int) FixedMath.toInt(PoolTable.tableWidth);
		messageRect[3] = 50;
		messageTitle = title;
		messageBody = body;
		Font defaultFont = Font.getDefaultFont();
		// The text starts one font height above the band's bottom edge and then moves up one pixel
		// per drawMessage call.
		messageBaselineY = messageRect[1] + messageRect[3] - defaultFont.getHeight();
		messageShown = true;
	}

	// 画向上滚动的提示, 滚出区域后隐藏
	public static final void drawMessage(Graphics g) {
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so both lines are centred on the band and
		// the body is drawn one font height plus 3 px below the title.
		g.setClip(messageRect[0], messageRect[1], messageRect[2], messageRect[3]);
		messageBaselineY--;
		drawOutlinedText(g, 0xff0000, 0xffffff, 0xffffff, messageTitle,
				messageRect[0] + messageRect[2] / 2, messageBaselineY, 17);
		Font defaultFont = Font.getDefaultFont();
		drawOutlinedText(g, 0xff0000, 0xffffff, 0xffffff, messageBody,
				messageRect[0] + messageRect[2] / 2,
				messageBaselineY + defaultFont.getHeight() + 3, 17);
		// Once both lines have moved above the band's top, e.g. 30 px above for a 12 px font, the
		// message is hidden.
		if (messageBaselineY < messageRect[1] - (defaultFont.getHeight() + 3) * 2) {
			messageShown = false;
		}
		g.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
	}

	// 主球碰球时的声音
	public static final void onCueBallHit() {
		// Both the cue-ball contact and the rail contact play sound 7; onRailContact's arguments
		// are not used.
		Sound.play(7);
	}

	// 球碰台边时的声音
	public static final void onRailContact(long angle, long x, long y) {
		Sound.play(7);
	}

	/**
	 * handMoving is read through isHandMoving by updateHand to decide whether to step the cue
	 * ball.
	 */
	public static final void setHandMoving(boolean v) {
		handMoving = v;
	}

	public static final boolean isHandMoving() {
		return handMoving;
	}

	//****************************************************************
	//****************************************************************
	//击球判定和相关数学计算 Collision Detecting
	//****************************************************************
	//****************************************************************

	// 计算主球沿当前方向首先碰到的位置(目标球、台边或袋口)
	public static final void computeAim() {
		// Any exception here is logged, and whatever target values were set before stay in place.
		try {
			// The aim line passes through the cue ball centre along its current angle.
			long[] line = lineToward(balls[0].angle, balls[0].posX,
					balls[0].posY);
			int idx = -1; // 目标球编号
			long min = Long.MAX_VALUE;
			// An object ball counts if it is unpocketed, lies ahead of the cue ball, and its
			// centre is within two radii of the line. The nearest by squared distance wins, and a
			// distance of 0 is left out.
			for (int i = 1; i < 16; i++) {
				if (!balls[i].pocketed && isClearPath(balls[i].posX, balls[i].posY)) {
					long distance = distanceAlong(line, balls[i].posX,
							balls[i].posY); // 球心到瞄准线的距离
					if (distance != -1 && distance <= Ball.radius << 1) {
						long dist2 = FixedMath.mul(balls[i].posX - balls[0].posX,
								balls[i].posX - balls[0].posX)
								+ FixedMath.mul(balls[0].posY - balls[i].posY,
										balls[0].posY - balls[i].posY);
						// 取离主球最近的球
						if (dist2 < min && dist2 > 0) {
							min = dist2;
							idx = balls[i].index;
						}
					}
				}
			}
			// -1 means no ball is in the way, and the search then moves on to cushions and
			// pockets.
			aimedBallIndex = idx;
			if (idx != -1)
			{
				// 主球与目标球相切时的球心位置, 取离主球较近的交点
				try {
					// The cue ball touches the target where its centre is two radii from the
					// target's centre; of the two crossings the one nearer the cue ball is used.
					long[] inter = intersectCircle(line, balls[idx].posX,
						balls[idx].posY, Ball.radius << 1);
					if (inter == null) {
						return;
					}
					if (FixedMath.mul(inter[0] - balls[0].posX, inter[0]
							- balls[0].posX)
							+ FixedMath.mul(inter[1] - balls[0].posY, inter[1]
									- balls[0].posY) > FixedMath.mul(inter[2]
							- balls[0].posX, inter[2] - balls[0].posX)
							+ FixedMath.mul(inter[3] - balls[0].posY, inter[3]
									- balls[0].posY)) {
						Ball.targetX = inter[2];
						Ball.targetY = inter[3];	
					} else {
						Ball.targetX = inter[0];
						Ball.targetY = inter[1];
					}
					return;
				}
				catch(Exception e) {
					System.out.println("Overflow1");
					return;
				}
			}

			// 与台边的交点
			long stnlX = -1;
			long stnlY = -1;
			for (int i = 0; i < PoolTable.cushionSegments.length; i++) {
				long l1 = PoolTable.cushionSegments[i][0];
				long l2 = PoolTable.cushionSegments[i][1];
				long l3 = PoolTable.cushionSegments[i][2];
				long l4 = PoolTable.cushionSegments[i][3];
				long[] cross=null;
				// intersectLines returns the crossing already flipped back to screen y, the same
				// frame as the segment ends.
				try{cross = intersectLines(line, lineThrough(l1, l2, l3, l4));
				} 
				catch(Exception e) {
					System.out.println("Overflow2");
				}
				if (cross != null && isClearPath(cross[0], cross[1])) {
					// The crossing must fall inside the segment's bounding box, since lineThrough
					// extends the cushion to an infinite line. The first match in array order
					// wins, and its index is kept in aimedCushionIndex for the rebound line.
					if (cross != null && cross[0] <= FixedMath.max(l1, l3) && cross[0] >= FixedMath.min(l1, l3) && cross[1] <= FixedMath.max(l2, l4) && cross[1] >= FixedMath.min(l2, l4)) {
						stnlX = cross[0];
						stnlY = cross[1];
						aimedCushionIndex = i;
						break;
					}
				}
			}

			// 与袋口的交点
			long obtcX = -1;
			long obtcY = -1;
			for (int i = 0; i < PoolTable.pockets.length; i++) {
				long distance = distanceAlong(line, PoolTable.pockets[i][0],
					PoolTable.pockets[i][1]);
				if (isClearPath(PoolTable.pockets[i][0],
					PoolTable.pockets[i][1])
						&& distance < PoolTable.pockets[i][2]) {
					long inter[]=null;
					try {
					 inter = intersectCircle(line, PoolTable.pockets[i][0],
						PoolTable.pockets[i][1],
						PoolTable.pockets[i][2] + Ball.radius);
					}
					catch (Exception e){
						System.out.println("Overflow3");
					}
					if (inter != null) {
						if (FixedMath.mul(inter[0] - balls[0].posX, inter[0]
								- balls[0].posX)
								+ FixedMath.mul(inter[1] - balls[0].posY,
										inter[1] - balls[0].posY) > FixedMath.mul(
								inter[2] - balls[0].posX, inter[2]
										- balls[0].posX)
								+ FixedMath.mul(inter[3] - balls[0].posY,
										inter[3] - balls[0].posY)) {
							obtcX = inter[2];
							obtcY = inter[3];
						} else {
							obtcX = inter[0];
							obtcY = inter[1];
						}
						break;
					}
				}
			}

			// aimedCushionIndex is set to -1 whenever a pocket point is chosen, so drawAimLine draws
			// no cushion rebound from it.
			if (stnlX == -1 && obtcX != -1) // 没有碰到边，只碰到洞口
			{
				aimedCushionIndex = -1;
				Ball.targetX = obtcX;
				Ball.targetY = obtcY;
				return;
			} else if (obtcX == -1 && stnlX != -1) // 只碰到边
			{
				Ball.targetX = stnlX;
				Ball.targetY = stnlY;
				return;
			} else if (obtcX != -1 && stnlX != -1) // 都碰到，取较近的点
			{
				if (FixedMath.mul(stnlX - balls[0].posX, stnlX - balls[0].posX)
						+ FixedMath.mul(stnlY - balls[0].posY,
								stnlY - balls[0].posY) > FixedMath.mul(obtcX
						- balls[0].posX, obtcX - balls[0].posX)
						+ FixedMath.mul(obtcY - balls[0].posY, obtcY
								- balls[0].posY)) {
					aimedCushionIndex = -1;
					Ball.targetX = obtcX;
					Ball.targetY = obtcY;
					return;
				} else {
					Ball.targetX = stnlX;
					Ball.targetY = stnlY;
				}
			}
		} catch (Exception e) {
			Session.logger.log("cueBallDestXY");
		}
		return;
	}

	// 两条直线 {a, b, c} 的交点, 平行时返回 null
	public static final long[] intersectLines(long i[], long j[])
	{
		// Lines are a·x + b·y + c = 0 in the y-up frame; a zero determinant means parallel lines
		// with no single crossing.
		if (FixedMath.mul(j[0], i[1])
				- FixedMath.mul(j[1], i[0]) == 0) {
			return null;
		}
		if (FixedMath.mul(j[1], i[0])
				- FixedMath.mul(j[0], i[1]) == 0) {
			return null;
		}

		// Cramer's rule: e.g. x = 5 ({1, 0, -5}) and y = 3 ({0, 1, -3}) give x = 5 and y = 3, and
		// y is then flipped back to screen space as tableSize - y.
		long l1 = FixedMath.divide((FixedMath.mul(j[1], i[2])
				- FixedMath.mul(j[2], i[1])),
				(FixedMath.mul(j[0], i[1]) - FixedMath
						.mul(j[1], i[0])));
		long l2 = FixedMath.divide((FixedMath.mul(j[0], i[2])
				- FixedMath.mul(j[2], i[0])),
				(FixedMath.mul(j[1], i[0]) - FixedMath
						.mul(j[0], i[1])));
		l2 = FixedMath.fromInt(tableSize) - l2;
		long[] l3 = { l1, l2 };

		return l3;
	}

	// 直线与圆(圆心 cx, cy, 半径 radius)的两个交点 {x1, y1, x2, y2}, 不相交时返回 null
	public static final long[] intersectCircle(long line[], long cx, long cy,
			long radius) {
		// The circle centre is flipped into the y-up frame to match the line.
		cy = FixedMath.fromInt(tableSize) - cy;
		//竖直情况
		if (line[1] == 0) {
			// For a vertical line x is fixed at -c/a, and y solves y² - 2·cy·y + (cy² + (x - cx)²
			// - r²) = 0; a negative discriminant means no crossing.
			long x1 = -FixedMath.divide(line[2], line[0]);
			long x2 = -FixedMath.divide(line[2], line[0]);
			long a = FixedMath.fromInt(1);
			long b = -FixedMath.mul(FixedMath.fromInt(2), cy);
			long c = FixedMath.mul(cy, cy)
					+ FixedMath.mul(x1 - cx, x1 - cx)
					- FixedMath.mul(radius, radius);
			if (FixedMath.mul(b, b)
					- FixedMath.mul(FixedMath.fromInt(4), FixedMath.mul(a, c)) < 0) {
				return null;
			}

			long y1 = FixedMath.fromInt(tableSize)
					- FixedMath
							.divide(
									-b
											+ FixedMath.sqrt(FixedMath.mul(b, b)
													- FixedMath.mul(
															FixedMath.fromInt(4),
															FixedMath.mul(a, c))),
									FixedMath.mul(FixedMath.fromInt(2), a));
			long y2 = FixedMath.fromInt(tableSize)
					- FixedMath
							.divide(
									-b
											- FixedMath.sqrt(FixedMath.mul(b, b)
													- FixedMath.mul(
															FixedMath.fromInt(4),
															FixedMath.mul(a, c))),
									FixedMath.mul(FixedMath.fromInt(2), a));
			long[] re = { x1, y1, x2, y2 };
			return re;
		} else {
			// Putting y = -(a·x + c)/b into (x - cx)² + (y - cy)² = r² gives this quadratic in x;
			// its roots are then mapped back through the line and flipped to screen y.
			long a = FixedMath.fromInt(1)
					+ FixedMath
							.divide(FixedMath.mul(line[0], line[0]), FixedMath
									.mul(line[1], line[1]));

			long b = FixedMath.divide(FixedMath
					.mul(FixedMath.fromInt(2), FixedMath.mul(line[0], line[2])),
					FixedMath.mul(line[1], line[1]))
					- FixedMath.mul(FixedMath.fromInt(2), cx) + FixedMath.divide(FixedMath.mul(FixedMath.fromInt(2), FixedMath.mul(cy, line[0])), line[1]);

			long c = FixedMath.mul(cx, cx)
					+ FixedMath.divide(FixedMath.mul(line[2], line[2]), FixedMath.mul(line[1], line[1]))
					+ FixedMath.divide(FixedMath.mul(FixedMath.fromInt(2), FixedMath.mul(cy, line[2])),line[1])
					+ FixedMath.mul(cy, cy) - FixedMath.mul(radius, radius);
			if (a==0){
				return null;
			}
			if (FixedMath.mul(b,b)-FixedMath.mul(FixedMath.fromInt(4),FixedMath.mul(a,c))<0){
				return null;
			}
			long x1=FixedMath.divide(-b+FixedMath.sqrt(FixedMath.mul(b,b)-FixedMath.mul(FixedMath.fromInt(4),FixedMath.mul(a,c))),FixedMath.mul(FixedMath.fromInt(2),a));
			long x2=FixedMath.divide(-b-FixedMath.sqrt(FixedMath.mul(b,b)-FixedMath.mul(FixedMath.fromInt(4),FixedMath.mul(a,c))),FixedMath.mul(FixedMath.fromInt(2),a));
			long y1=FixedMath.fromInt(tableSize)-FixedMath.divide(-FixedMath.mul(line[0],x1)-line[2],line[1]);
			long y2=FixedMath.fromInt(tableSize)-FixedMath.divide(-FixedMath.mul(line[0],x2)-line[2],line[1]);
			long[] re={x1,y1,x2,y2};
			return re;
		}
	}

	// 点(x, y)到直线的距离
	public static final long distanceAlong(long line[], long x, long y) {
		// Perpendicular distance |a·x + b·y + c| / √(a² + b²) after flipping y; e.g. the line {0,
		// 1, -3} and a point with flipped y of 7 gives 4.
		y = FixedMath.fromInt(tableSize) - y;
		return FixedMath.divide(FixedMath.abs(FixedMath.mul(line[0], x)
				+ FixedMath.mul(line[1], y) + line[2]), 
				(FixedMath.sqrt(FixedMath.mul(line[0], line[0])
						+ FixedMath.mul(line[1], line[1]))));
	}

	/**
	 * Tests the point against the cue ball's position and heading.
	 */
	public static final boolean isClearPath(long xf, long yf) {
		return isClearFrom(balls[0], xf, yf);
	}

	// 判断点(xf, yf)是否位于球前进方向的一侧
	public static final boolean isClearFrom(Ball ball,long xf,long yf) {
		// Works in whole pixels with y flipped, so ard > dd means the point is above the ball on
		// the table.
		long ard = PoolTable2.tableSize - FixedMath.toInt(yf);
		long l = FixedMath.toInt(xf);
		long dd = PoolTable2.tableSize - FixedMath.toInt(ball.posY);
		long ff = FixedMath.toInt(ball.posX);
		// Headings from 45° to 135° need the point above the ball, 135° to 225° need it left, and
		// 225° to 315° need it below. The final test accepts any heading strictly between 45° and
		// 315°, so other headings need the point right of the ball; e.g. heading 90° with ball y'
		// 100 and point y' 120 passes.
		long agr = ball.angle % FixedMath.fromInt(360);
		if(agr<=FixedMath.fromInt(135)
				&&agr>=FixedMath.fromInt(45)){
			if (ard <= dd) {
				return false;
			}
		}
		if(agr<=FixedMath.fromInt(225)
				&&agr>=FixedMath.fromInt(135)){
			if (l >= ff) {
				return false;
			}
		}
		if(agr<=FixedMath.fromInt(315)
				&&agr>=FixedMath.fromInt(225)){
			if (ard >= dd) {
				return false;
			}
		}
		if(agr<FixedMath.fromInt(315)
				&&agr>FixedMath.fromInt(45)
				||l>ff){
			return true;
		}
		return false;
	}

	// 过点(xf, yf)、方向为 direction 的直线 {a, b, c}
	public static final long[] lineToward(long direction,long xf,long yf) {
		// The line goes through (xf, yf) in the y-up frame.
		long het = FixedMath.fromInt(tableSize) - yf;
		long a = 0;
		long b=0;
		long c=0;
		// Except at exactly 90° and 270° the line is written as y' - y0' = tan(d)·(x - x0), i.e. b
		// = 1 and a = -tan(d). The two vertical headings use x = xf instead.
		if (direction!=FixedMath.fromInt(90)&&direction!=FixedMath.fromInt(270)){
			b=FixedMath.fromInt(1);
			a=  -FixedMath.tan(direction);
		}
		else{
			a=FixedMath.fromInt(1);
			b= 0;
		}
		// c makes the line pass through the start point; e.g. direction 0 gives a = 0, b = 1 and c
		// = -het, the horizontal line y' = het.
		c=-FixedMath.mul(a,xf)-FixedMath.mul(b,het);
		long[] v={a,b,c};
		return v;
	}

	// 过两点的直线 {a, b, c}
	public static final long[] lineThrough(long xf,long yf,long xs, long ys) {
		// Both ends are flipped into the y-up frame. Vertical and horizontal segments get exact
		// forms, and any other uses its slope; e.g. (0, 0') to (10, 10') gives a = -1, b = 1, c =
		// 0.
		long het = FixedMath.fromInt(tableSize) - yf;
		long hes = FixedMath.fromInt(tableSize) - ys;
		long a = 0;
		long b=0;
		long c=0;
		if (xf==xs){
			a=FixedMath.fromInt(1);
			b=0;
			c=-xf;
		}
		else if (het == hes){
			b=FixedMath.fromInt(1);
			a=0;
			c=-het;
		} else {
			a=  -FixedMath.divide((hes - het), (xs - xf));
			b=FixedMath.fromInt(1);	
			c= -FixedMath.mul(het,b)-FixedMath.mul(a , xf);
		}
		long[] v={a,b,c};
		return v;			
	}

	//*****Shoot Method ！******************************
	public final void shoot(int pow) {
		// A cue ball left marked pocketed is put back in play before it is given speed.
		if (balls[0].pocketed) {
			balls[0].pocketed = false;
		}
		// Speed grows in step with the power, 0 to 23, scaled by Ball.cushionRestitution.
		balls[0].speed = FixedMath.mul(Ball.cushionRestitution, FixedMath
				.fromInt(pow));
		// 重置每个球的记录
		for (int i = 0; i < balls.length; i++) {
			balls[i].cushionIndex = -1;
			balls[i].pocketIndex = -1;
		}
		Ball.target = null;
		// turnEnded stays false until updateBalls finds every ball stopped.
		turnEnded = false;
	}

	public final void updateBalls() {
		// 逐个移动仍在运动的球并减速
		for (int i = 0; i < balls.length; i++) {
			// Pocketed or stopped balls are skipped, and hitWall is cleared before each move.
			if (!(balls[i].speed > 0) || balls[i].pocketed) {
				continue;
			}
			balls[i].hitWall = false;
			balls[i].move(balls[i].speed);
			balls[i].speed = Ball.speedAfterFriction(balls[i].speed);
		}
		// The loop stops at the first moving ball, so running is true if any ball still has speed.
		boolean running=false;
		for(int i = 0; i < balls.length; i++) {
			running|= balls[i].speed>0;
			if(running){
				break;
			}
		}
		// 所有球都停下后结算本杆
		if(!running){
			// All balls have stopped: the shot is settled once, the power bar is reset, and the
			// displayed score becomes the dealer index.
			PoolGameScreen.gameEnded = true;
			turnEnded = true;
			turnTimer = 0;
			Session.displayScore = PoolGameScreen.dealerIndex;
			swingPos = 0;
			// The other side's shot (its 204) is counted here, before updateTurn may pass the turn.
			if (PoolGameScreen.myIndex != PoolGameScreen.currentTurn) {	
				PoolGameScreen.handlingRemote = false;
				PoolGameScreen.expectedSeq++;
			}
			// updateTurn runs before computeAim so the aim uses the positions after any re-rack,
			// respot or ball-in-hand move.
			updateTurn();
			computeAim();
			// updateTurn sets 207 when the local player wins and 208 when they lose. Both are sent
			// to the other side and then replaced by 205 with gameEnded set; any other result
			// sends 205.
			if(PoolGameScreen.gameState==207){
				PoolGameScreen.handlingRemote = false;
				PoolGameScreen.gameState = 205;
				PoolGameScreen.gameEnded=true;
				PoolGameScreen.sendAction(207, true);
				return;
			}else if(PoolGameScreen.gameState==208){
				PoolGameScreen.handlingRemote = false;
				PoolGameScreen.gameState = 205;
				PoolGameScreen.gameEnded=true;
				PoolGameScreen.sendAction(208, true);
				return;
			}else{
				PoolGameScreen.handlingRemote = false;
				PoolGameScreen.sendAction(205, true);
			}
		}
		
	}

	// 根据本杆结果判定犯规、换人、花色和胜负
	public final void updateTurn() {
		// numY counts object balls pocketed on this shot, and numR counts those with a cushionIndex
		// record. The cue ball, index 0, is excluded from both.
		int numY = 0;			// 落袋的球数目
		// numR counts object balls with a cushionIndex record on this shot.
		int numR = 0;
		for (int i = 0; i < balls.length; i++) {
			if (balls[i].cushionIndex >= 0 && i != 0) {
				numR++;
			}
			if (balls[i].pocketIndex >= 0 && i != 0) {
				numY++;
			}
		}
		// startingFlag marks the break, which is judged by its own, looser rules.
		if (PoolGameScreen.startingFlag) {
			// Break foul: nothing was pocketed and nothing has a cushionIndex record. The table is
			// re-racked without replacing the cue ball (racking false), and the other player
			// breaks.
			if (numY == 0 && numR < 1) // 开球犯规, 重新摆球
			{
				PoolGameScreen.gameState = 201;
				// The cue ball is walked back to the hand start as ball-in-hand.
				moveHand(
						balls[0].posX,
						balls[0].posY,
						PoolTable.originX
								+ FixedMath.fromInt(handOffsetX),
						PoolTable.originY
								+ FixedMath.fromInt(handOffsetY),
						true);
				// racking is dropped only during this call so createBalls re-racks balls 1 to 15
				// and leaves the cue ball object as it is.
				racking = false;
				createBalls();
				racking = true;
				if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
					showMessage("开球犯规", "对方开球");
				} else {
					showMessage("开球犯规", "本方开球");
				}
				if (balls[0].pocketed) {
					balls[0].pocketed = false;
				}
				nextPlayer();
				return;
			} else {
				// An 8 pocketed on a legal break is put back on the line x = 42 from the table
				// origin. The search moves up from its rack spot (startY) to the first y where no
				// other ball is within two radii, and if none is found it searches downward from
				// startY to the far edge.
				if (balls[8].pocketed) // 8号球放回台面
				{
					// This is the same row offset as ball 8 in createBalls, so startY is the 8's
					// rack spot in pixels.
					int startY = (int) (42 - FixedMath.toInt(isqrt(Ball.radius * 2
							* (Ball.radius * 2) * 3)) + FixedMath.toInt(PoolTable.originY));
					int maxCd = startY;
					boolean tr = false;
					while (maxCd > (int) FixedMath.toInt(PoolTable.originY+Ball.radius))
					{
						tr = false;
						for (int i = 0; i < balls.length; i++) {
							if (i != 8) {
								long dis = FixedMath.mul(
										(balls[i].posX - FixedMath.fromInt(42) - PoolTable.originX),
										(balls[i].posX - FixedMath.fromInt(42) - PoolTable.originX))
										+ FixedMath
												.mul(
														(balls[i].posY - FixedMath.fromInt(maxCd)),
														(balls[i].posY - FixedMath.fromInt(maxCd)));
								// Squared distance at or under (2r)² means the spot would overlap
								// that ball.
								if (FixedMath.mul(Ball.radius * 2,
										Ball.radius * 2) >= dis) {
									tr = true;
									break;
								}
							}
						}
						if (!tr) {
							balls[8].posX = FixedMath.fromInt(42) + PoolTable.originX;
							balls[8].posY = FixedMath.fromInt(maxCd);
							balls[8].pocketed = false;
							break;
						}
						maxCd--;
					}
					// If both searches fail, the 8 stays pocketed.
					if (balls[8].pocketed) {
						for (int i = startY; i < (int) FixedMath.toInt(PoolTable.originY+PoolTable.tableHeight
								-Ball.radius); i++) {
							tr = false;
							for (int j = 0; j < balls.length; j++) {
								if (j != 8) {
									long dis = FixedMath.mul(
											(balls[j].posX - FixedMath.fromInt(42) - PoolTable.originX),
											(balls[j].posX - FixedMath.fromInt(42) - PoolTable.originX))
											+ FixedMath
													.mul(
															(balls[j].posY - FixedMath.fromInt(i)),
															(balls[j].posY - FixedMath.fromInt(i)));
									if (FixedMath.mul(Ball.radius * 2,
											Ball.radius * 2) >= dis) {
										tr = true;
										break;
									}
								}
							}
							if (!tr) {
								balls[8].posX = FixedMath.fromInt(42) + PoolTable.originX;
								balls[8].posY = FixedMath.fromInt(i);
								balls[8].pocketed = false;
								break;
							}
						}
					}
				}
			}
			// A scratch on the break gives the other player ball-in-hand (202) and ends the break
			// phase.
			if (balls[0].pocketed) // 主球落袋, 对方自由球
			{
				PoolGameScreen.gameState = 202;
				PoolGameScreen.startingFlag = false;
				moveHand(
						balls[0].posX,
						balls[0].posY,
						PoolTable.originX
								+ FixedMath.fromInt(handOffsetX),
						PoolTable.originY
								+ FixedMath.fromInt(handOffsetY),
						true);
				if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
					showMessage("主球落袋", "对方自由球");
				} else {
					showMessage("主球落袋", "本方自由球");
				}
				balls[0].pocketed = false;
				nextPlayer();
				return;
			} else if (numY > 0){
					PoolGameScreen.gameState = 203;
					showMessage("继续击球", "");
			} else {
				PoolGameScreen.gameState = 203;
				if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
					showMessage("对方击球", "");
				} else {
					showMessage("本方击球", "");
				}
				nextPlayer();
			}
			// startingFlag stays set after a break foul re-rack, so the next shot is judged as a
			// break again.
			PoolGameScreen.startingFlag = false;
			return;
		} else {
			// Open table: groups are not decided yet.
			if (PoolGameScreen.ballColor == -1) {
				// 花色未定时打进8号球
				if(balls[8].pocketIndex>=0){
					if(PoolGameScreen.currentTurn == PoolGameScreen.myIndex){
						PoolGameScreen.gameState = 208;
					}else{
						PoolGameScreen.gameState = 207;
					}
					return;
				}
				// && binds tighter than ||, so this is a foul when nothing touched a cushion and
				// nothing was potted, or when there was no first contact, or when the cue ball was
				// pocketed.
				if (balls[0].cushionIndex < 0 && numR <= 0
						&& numY <= 0 || Ball.target==null ||balls[0].pocketed)  // 犯规
				{
					PoolGameScreen.gameState = 202;
					moveHand(
							balls[0].posX,
							balls[0].posY,
							PoolTable.originX
									+ FixedMath.fromInt(handOffsetX),
							PoolTable.originY
									+ FixedMath.fromInt(handOffsetY),
							true);
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("犯规", "对方自由球");
					} else {
						showMessage("犯规", "本方自由球");
					}
					if (balls[0].pocketed) {
						balls[0].pocketed = false;
					}
					nextPlayer();
					return;
				}
				// A legal shot that pots nothing just passes the turn, with no ball-in-hand.
				if (numY <= 0) {
					PoolGameScreen.gameState = 203;
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("对方击球", "");
					} else {
						showMessage("本方击球", "");
					}
					nextPlayer();
					return;
				} else {
					// leftvclear records a ball from 1 to 7 potted on this shot, and rightclear a
					// ball from 9 to 15.
					boolean leftvclear=false;
					boolean rightclear=false;
					for (int i = 0; i < balls.length; i++) {
						if (balls[i].pocketIndex >= 0 && i != 0) {
							if (i<8){
								leftvclear=true;
							}
							else if (i>8){
								rightclear=true;
							}
						}
					}
					// Potting from both groups leaves the table open but lets the shooter
					// continue.
					if(leftvclear&&rightclear){
						PoolGameScreen.gameState = 203;
						showMessage("继续击球", "");
					}else{
						// 根据进球确定花色
						PoolGameScreen.gameState = 203;
						// runCount counts consecutive scoring shots, and the displayed run is
						// runCount + 1, so the shot that decides the group starts it at 1.
						runCount = 1;
						// ballColor is stored from the local player's side: 0 means the local
						// player owns 1 to 7. So when the opponent pots low balls, the local
						// player gets 1.
						if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
							if(leftvclear){
								PoolGameScreen.ballColor = 0;
							}else if(rightclear){
								PoolGameScreen.ballColor = 1;
							}	
							showMessage("花色确定", "");
						} else {
							if(leftvclear){					
								PoolGameScreen.ballColor = 1;
							}else if(rightclear){
								PoolGameScreen.ballColor = 0;
							}
							showMessage("花色确定", "");
						}
					}
				}
			} else {
				// The shooter's group is 1 to 7 or 9 to 15, depending on ballColor and whose turn
				// it is.
				int numMy = 0;
				int numUnknown = 0;
				int numOp = 0;
				int cur = 1;
				int end = 7;
				if ((PoolGameScreen.currentTurn == PoolGameScreen.myIndex && PoolGameScreen.ballColor == 1)
						|| (PoolGameScreen.currentTurn != PoolGameScreen.myIndex && PoolGameScreen.ballColor == 0)) {
					cur = 9;
					end = 15;
				}
				for (int i = cur; i <= end; i++) {
					if (balls[i].cushionIndex >= 0) {
						numOp++;
					}
					if (balls[i].pocketIndex >= 0 && i != 0) {
						numMy++;
					}
					if (!balls[i].pocketed) {
						numUnknown++;
					}
				}
				// Balls potted this shot are already pocketed, so adding numMy back gives the
				// group count before the shot; e.g. 1 left on the table plus 1 potted gives 2.
				// Zero means the group was already cleared, so the 8 was the legal ball.
				numUnknown += numMy;
				// Pocketing the 8 wins only if the group was cleared before the shot, the cue ball
				// stayed up and the 8 was the first ball contacted; any other case loses.
				if (balls[8].pocketed) { // 8号球落袋
					boolean loses = false;
					if (numUnknown > 0) {
						loses = true;
					} else if(balls[0].pocketed){
						loses=true;
					} else if (numMy > 0) {
						loses = true;
					} else if (Ball.target==null) {
						loses = true;
					} else if (Ball.target.index != 8) {
						loses = true;
					}
					if (loses) {
						if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
							PoolGameScreen.gameState = 208;
						} else {
							PoolGameScreen.gameState = 207;					
						}
					} else {
						// On a win the run also counts the winning shot.
						runCount++;
						if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
							PoolGameScreen.gameState = 207;
						} else {
							PoolGameScreen.gameState = 208;
						}
					}
					return;
				} else if (balls[0].pocketed) { // 主球落袋犯规
					PoolGameScreen.gameState = 202;
					moveHand(
							balls[0].posX,
							balls[0].posY,
							PoolTable.originX
									+ FixedMath.fromInt(handOffsetX),
							PoolTable.originY
									+ FixedMath.fromInt(handOffsetY),
							true);
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("犯规", "对方自由球");
					} else {
						showMessage("犯规", "本方自由球");
					}
					balls[0].pocketed = false;
					nextPlayer();
					runCount = 0;
					return;
				}

				// 首先碰到的球是否为本方应打的球
				boolean rightBall = false;
				if (Ball.target!=null)
				{
					int targetIndex = Ball.target.index;
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex
							&& PoolGameScreen.ballColor == 0
							&& (numUnknown == 0 && targetIndex == 8
									|| numUnknown > 0 && targetIndex < 8)) {
						rightBall = true;
					}
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex
							&& PoolGameScreen.ballColor == 1
							&& (numUnknown == 0 && targetIndex == 8
									|| numUnknown > 0 && targetIndex > 8)) {
						rightBall = true;
					}
					if (PoolGameScreen.currentTurn != PoolGameScreen.myIndex
							&& PoolGameScreen.ballColor == 0
							&& (numUnknown == 0 && targetIndex == 8
									|| numUnknown > 0 && targetIndex > 8)) {
						rightBall = true;
					}
					if (PoolGameScreen.currentTurn != PoolGameScreen.myIndex
							&& PoolGameScreen.ballColor == 1
							&& (numUnknown == 0 && targetIndex == 8
									|| numUnknown > 0 && targetIndex < 8)) {
						rightBall = true;
					}
				}
				if (!rightBall) {
					PoolGameScreen.gameState = 202;
					moveHand(
							balls[0].posX,
							balls[0].posY,
							PoolTable.originX
									+ FixedMath.fromInt(handOffsetX),
							PoolTable.originY
									+ FixedMath.fromInt(handOffsetY),
							true);
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("犯规", "对方自由球");
					} else {
						showMessage("犯规", "本方自由球");
					}
					balls[0].pocketed = false;
					nextPlayer();
					runCount = 0;
					return;
				}

				// Even after a legal first contact, a shot that pots nothing is a foul in two
				// cases. With group balls left, it needs one of them to have a cushionIndex record.
				// With the group cleared, the 8 needs one.
				if (numMy == 0 && (numUnknown > 0 && numOp == 0 || numUnknown == 0 && balls[8].cushionIndex < 0))
				{
					PoolGameScreen.gameState = 202;
					moveHand(
							balls[0].posX,
							balls[0].posY,
							PoolTable.originX
									+ FixedMath.fromInt(handOffsetX),
							PoolTable.originY
									+ FixedMath.fromInt(handOffsetY),
							true);
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("犯规", "对方自由球");
					} else {
						showMessage("犯规", "本方自由球");
					}
					balls[0].pocketed = false;
					nextPlayer();
					runCount = 0;
					return;
				}

				// The run message shows runCount + 1 before runCount is raised, so it matches the
				// count after this shot.
				if (numMy > 0) {
					PoolGameScreen.gameState = 203;
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage(Integer.toString(runCount+1) + "连杆", "请继续");
					} else {
						showMessage(Integer.toString(runCount+1) + "连杆", "对方继续");
					}
					runCount++;
				} else {
					PoolGameScreen.gameState = 203;
					if (PoolGameScreen.currentTurn == PoolGameScreen.myIndex) {
						showMessage("换对方击球", "");
					} else {
						showMessage("换本方击球", "");
					}
					balls[0].pocketed = false;
					nextPlayer();
					runCount = 0;
				}
			}
		}
	}

	/**
	 * Turns cycle through Config.playerCount players; with 2 this swaps 0 and 1.
	 */
	public final void nextPlayer() {
		PoolGameScreen.currentTurn = (PoolGameScreen.currentTurn + 1)
				% Config.playerCount;
	}

	// //////////////////////////////////////////////////////////////
	// 摆球, racking 为 false 时不重置主球
	public final void createBalls() {
		// The array is created once and kept; each rack replaces the Ball objects in it.
		if (balls == null) {
			balls = new Ball[16];
		}
		// Balls 1 to 15 form a triangle with its point at (42, 42) from the table origin, widening
		// toward smaller y. Row k is k·r·√3 up, and neighbours in a row are 2r apart, so every
		// ball touches the ones beside it. The 8 sits in the middle of row 2, and the cue ball
		// rests at (42, 109).
		for (int i = 0; i < 16; i++) {
			String nx = imagePath + (Integer.toString(i)) + ".png";
			int ty = 0;
			long x = 0;
			long y = 0;
			switch (i) {
			case 0:
				ty = 2;
				x = FixedMath.fromInt(42);// 相对台面左上角的坐标
				y = FixedMath.fromInt(109);
				break;
			case 1:
				ty = 2;
				x = FixedMath.fromInt(42);
				y = FixedMath.fromInt(42);
				break;
			case 2:
				ty = 2;
				x = FixedMath.fromInt(42) - Ball.radius;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*3*(Ball.radius*3)*3);
				break;
			case 3:
				ty = 2;
				x = FixedMath.fromInt(42) - Ball.radius*4;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*4*(Ball.radius*4)*3);
				break;
			case 4:
				ty = 2;
				x = FixedMath.fromInt(42);
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*4*(Ball.radius*4)*3);
				break;
			case 5:
				ty = 2;
				x = FixedMath.fromInt(42) + Ball.radius*4;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*4*(Ball.radius*4)*3);
				break;
			case 6:
				ty = 2;
				x = FixedMath.fromInt(42) + Ball.radius*2;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*2*(Ball.radius*2)*3);
				break;
			case 7:
				ty = 2;
				x = FixedMath.fromInt(42) - Ball.radius;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*Ball.radius*3);
				break;
			case 8:
				ty = 2;
				x = FixedMath.fromInt(42);
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*2*(Ball.radius*2)*3);
				break;
			case 9:
				ty = 6;
				x = FixedMath.fromInt(42) + Ball.radius;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*Ball.radius*3);
				break;
			case 10:
				ty = 6;
				x = FixedMath.fromInt(42) - Ball.radius*2;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*2*(Ball.radius*2)*3);
				break;
			case 11:
				ty = 6;
				x = FixedMath.fromInt(42) + Ball.radius;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*3*(Ball.radius*3)*3);
				break;
			case 12:
				ty = 6;
				x = FixedMath.fromInt(42) - Ball.radius*3;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*3*(Ball.radius*3)*3);
				break;
			case 13:
				ty = 6;
				x = FixedMath.fromInt(42) + Ball.radius*2;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*4*(Ball.radius*4)*3);
				break;
			case 14:
				ty = 6;
				x = FixedMath.fromInt(42) - Ball.radius*2;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*4*(Ball.radius*4)*3);
				break;
			case 15:
				ty = 6;
				x = FixedMath.fromInt(42) + Ball.radius*3;
				y = FixedMath.fromInt(42)
						- isqrt(Ball.radius*3*(Ball.radius*3)*3);
				break;
			}
			// The cue ball's spot is computed but not used when racking is false.
			if (i == 0 && !racking) {
				continue;
			}
			Ball b = new Ball(nx, ty, i);
			// Stored positions are absolute table coordinates, with PoolTable's origin added.
			b.posX = x + PoolTable.originX;
			b.posY = y + PoolTable.originY;
			balls[i] = b;
		}
	}

	// 按固定比例缩放坐标
	public static final long computeLayout(long value) {
		// Every table coordinate is scaled by this one fixed-point factor before drawing. The
		// panel shift in right-hand mode is added after scaling.
		return FixedMath.mul(value, 135004L);
	}

	// 整数平方根(牛顿迭代)
	public static final long isqrt(long l) {
		// Newton iteration on whole numbers returns the floor square root; e.g. 10 goes 6, 3, 3
		// and returns 3. Zero and negative input return 0.
		if (l <= 0) {
			return 0;
		}
		long l1 = l / 2 + 1;
		long l2;
		do {
			l2 = l1;
			l1 = (l1 + l / l1) / 2;
		} while (l1 < l2 && l1 > 0);
		return l1;
	}

	/**
	 * Built in the constructor, which loads the table image and sets the origin that the other
	 * methods read through PoolTable.
	 */
	static PoolTable table;
	/**
	 * Sixteen balls: index 0 is the cue ball, and 1 to 15 carry matching index values that
	 * computeAim uses to index this array.
	 */
	static Ball[] balls;
	// 球杆绘制数据: 0~3 为两端坐标, 5 为杆长, 6 为角度
	static long[] aimLine = { 0, 0, 0, -60, 3, 90, 270 };
	/**
	 * Replaced by configureLayout; every y flip between screen and y-up geometry depends on this
	 * one value.
	 */
	static int tableSize = 220;
	// 闪烁颜色的累加值
	static int gleamIndex = 0;
	// 当前力度
	static int swingPos = 0;
	// 到达该力度时自动击球, -1 表示无
	static int pendingPower = -1;
	/**
	 * The direction the power swing is moving in.
	 */
	static boolean swingUp = true;
	static Image powerBarImage;
	static Image handImage;
	static Image numberImage;
	static Image panelImage;
	static Image ballImage;
	static Image magicImage;
	static Image menuImage;
	// 主球移动的目标位置
	static long targetX;
	static long targetY;
	/**
	 * Ball-in-hand: the hand stays drawn, and arrival leaves gameState unchanged.
	 */
	static boolean inHand = false;
	/**
	 * Read and written only through setHandMoving and isHandMoving.
	 */
	static boolean handMoving = false;
	// 为 false 时摆球不重置主球
	static boolean racking = true;
	static int frameCount = 0;
	// 连杆计数
	static int runCount = 0;

	// 架子 的起始坐标
	static int originX;
	static int originY;

	// 力度条 对应的坐标
	static int powerOffsetX = 4;
	static int powerOffsetY = 34;
	// 数字 所显示的坐标
	static int scoreX = 26;
	static int scoreY = 89;
	// 玩家信息 对应的坐标
	static int messageX = 14;
	static int messageY = 161;
	static int avatarX = 15;
	static int avatarY = 171;
	// 花色球 对应的坐标
	static int cueBallX = 47;
	static int cueBallY = 187;
	// 魔法图标 对应的坐标
	static int magicX = 22;
	static int magicY = 26;
	// 魔法 提示信息 对应的坐标
	static int hintX = 14;
	static int hintY = 60;
	// 提示信息 滚动的宽和高
	static int hintWidth = 42;
	static int hintHeight = 18;
	// 正要打击的目标球
	static int aimedBallIndex = -1;
	// 正要碰到的台边
	static int aimedCushionIndex = -1;
	/**
	 * Maps magicSelection to a cell in the four-cell magic strip.
	 */
	static int[] magicOrder;
	static int[] magicCounts;
	// 四种魔法的名称
	static String[] magicItemNames = { "瞄准器(次)", "瞄准器(局)",
			"可折瞄准器(次)", "可折瞄准器(局)" };
	/**
	 * Entries 0 and 1 turn on the collision preview in drawAimLine, and entries 2 and 3 turn on
	 * the cushion rebound preview.
	 */
	static boolean[] magicInUse = { false, false, false, false };
	// 当前选中的魔法
	static int magicSelection = 0;
	// 手的 起始坐标
	static int handOffsetX = 42;
	static int handOffsetY = 109;
	static String imagePath;
	// 提示信息 滚动的x坐标
	long hintScrollX = FixedMath.fromInt(PoolTable2.originX + PoolTable2.hintWidth);
	/**
	 * Set when the class loads, before any constructor has set originX; drawInfoScroll clamps it
	 * on use.
	 */
	static long infoScrollX = FixedMath.fromInt(PoolTable2.originX + PoolTable2.hintWidth);
	// 滚动提示的区域和内容
	static int[] messageRect = new int[4];
	static int messageBaselineY = 0;
	static String messageTitle;
	static String messageBody;
	/**
	 * Set by showMessage and cleared by drawMessage once the text has scrolled out.
	 */
	static boolean messageShown = false;
	public boolean turnEnded = false;
	/**
	 * updateBalls sets this to 0 when a shot settles.
	 */
	public int turnTimer = 21;

}
