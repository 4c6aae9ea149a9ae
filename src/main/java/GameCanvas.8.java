import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener {
	public static int bannerY = 73;
	public static int bannerHeight = 314;
	public static final int[] sizeTable = new int[] {
	    9, 10, 10, 9, 7
	};
	public static final int[] spacingTable = new int[] {
	    12, 10, 8, 6, 4
	};
	public static int subMode = 0;
	public static long frameTicks = 0L;
	public static int gameMode;
	public static int bonusPoints = 0;
	public static int boardX;
	public static int[] enemyShipX;
	public static int[] enemyShipY;
	public static boolean[] shipVertical;
	public static int[] altPieceX;
	public static int[] altPieceY;
	public static boolean[] altPieceFlips;
	public static boolean flashOn;
	public static short[][] boardA = new short[10][10];
	public static short[][] boardB = new short[10][10];
	public static int cursorMinX = 5;
	public static int cursorCol2 = 5;
	public static long elapsedTicks = 0L;
	public static boolean vibrationOn = false;
	public static int counter = 0;
	public static int animStep = 0;
	public static int posX;
	public static int posY;
	public static boolean hasOpponent = false;
	public static int activeBoard = 0;
	public static int attackMode;
	public static int boardLeft = 0;
	public static int boardTop = 0;
	public static boolean[] enemyShipAlive;
	public static boolean resultShown = false;
	public static int blinkCount = 0;
	public static boolean introDone = false;
	public static final int[] spinLeftX = new int[] {
	    9, 18, 27, 36, 44
	};
	public static final int[] spinTopY = new int[] {
	    -25, -19, -13, -8, -4
	};
	public static final int[] spinRightX = new int[] {
	    93, 84, 75, 66, 58
	};
	public static final int[] spinBottomY = new int[] {
	    25, 19, 13, 8, 4
	};
	public static int spinIndex = 0;
	public static final int[] beamOffsetsX = new int[] {
	    -44, -35, -24, -13, -3, 9, 20, 30, 39, 48,
	    56, 63, 66, 64, 57, 48, 39, 29, 18, 7,
	    -3, -13, -24, -35, -44, -53, -60, -67, -69, -66,
	    -59, -52
	};
	public static final int[] beamOffsetsY = new int[] {
	    -24, -27, -29, -32, -32, -32, -30, -28, -25, -21,
	    -16, -10, 0, 8, 16, 22, 26, 29, 31, 33,
	    33, 33, 30, 28, 25, 21, 16, 8, 0, -10,
	    -16, -21
	};
	public static int stepSize = 1;
	public static int sliderA = 0;
	public static int quitFlag = 2;
	public static int returnFlag = 1;
	public static int sliderD = 0;

	private static int findFreeSpan()
	{
		int i;
		// In gameMode 2 this counts leading -1 cells upward along column cursorMinX of boardB. In
		// other modes it counts trailing -1 cells downward along boardX of boardA. The result is
		// the first index that is not -1, stopping at 9 or 0 when every checked cell is -1.
		if (gameMode == 2) {
			for (i = 0; i < 9 && boardB[cursorMinX][i] == -1; i++)
			{
			}
		} else {
			for (i = 9; i > 0 && boardA[boardX][i] == -1; i--)
			{
			}
		}
		return i;
	}

	private static int countFreeRows(short[][] arrOfShort, int i)
	{
		int j;
		// Stops at 9 even when row 9 is also -1, so an entirely empty column returns 9, not 10.
		for (j = 0; j < 9 && arrOfShort[j][i] == -1; j++)
		{
		}
		return j;
	}

	private static void markNearbyTypes(short[][] arrOfShort, int i, int j)
	{
		// A fresh array is allocated on every call, so flags from an earlier scan never carry
		// over. Only cell values 0 to 4 mark a type; negative values such as -1, -100 and -101 are
		// skipped.
		enemyShipAlive = new boolean[5];

		// Scans the 4x4 block whose top-left corner is two cells up and left of (i, j), so it
		// reaches one cell past (i, j) on the high side. The caller must keep i and j between 2
		// and 8, or the array index goes out of bounds.
		for (int row = i - 2; row < i - 2 + 4; row++) {
			for (int col = j - 2; col < j - 2 + 4; col++) {
				short cellType;
				if ((cellType = arrOfShort[row][col]) < 0 || cellType > 4)
					continue;
				enemyShipAlive[cellType] = true;
			}
		}
	}

	private static void drawCell(Graphics graphics, int val, int x, int y,
	        int dx, int dy)
	{
		short[][] grid;
		int xOffset_miss;
		int yOffset_miss;
		int xOffset_hit;
		int yOffset_hit;
		if (gameMode == 2) {
			grid = boardB;
			xOffset_miss = 7;
			yOffset_miss = -28;
			xOffset_hit = 3;
			yOffset_hit = -4;
		} else {
			grid = boardA;
			xOffset_miss = 10;
			yOffset_miss = -25;
			xOffset_hit = 4;
			yOffset_hit = -9;
		}
		int yOffset = yOffset_hit;
		int dx2 = x + dx;
		int dy2 = y + dy;
		short cell = grid[dx2][dy2];
		// Both -1 and -100 count as a miss; every other value, including -101, is drawn with the
		// hit sprite, which is offset by 17.
		boolean isHit = cell != -1 && cell != -100;
		animateSprite(graphics,
		        isHit ? val + 17 : val,
		        toScreenX(dx2, dy2) + (isHit ? xOffset_hit : xOffset_miss),
		        toScreenY(dx2, dy2) + (isHit ? yOffset : yOffset_miss));
	}

	private static boolean processCell(Graphics graphics, int i, int j, boolean flag)
	{
		int k = 0;
		k = toScreenX(i, j);
		int m = toScreenY(i, j);
		if (!flag) {
			int p = 7;
			int q = -28;
			int r = 3;
			int s = -4;
			int hit;
			if (gameMode == 2) {
				hit = (boardB[cursorMinX][cursorCol2] != -1)
				        && (boardB[cursorMinX][cursorCol2] != -100) ? 1 : 0;
			} else {
				hit = (boardA[i][j] != -1)
				        && (boardA[i][j] != -100) ? 1 : 0;
				p += 3;
				q += 3;
				r++;
				s -= 5;
			}
			// While animateSprite returns false, the static sprite is drawn and false is returned.
			// When it returns true, the hit or miss sound plays only once per shot, guarded by
			// resultShown.
			if (!animateSprite(graphics,
			        hit,
			        k + (hit == 1 ? r : p),
			        m + (hit == 1 ? s : q))) {
				drawSpriteFrame(graphics,
				        hit == 1 ?
				                80 + i * 10 + j :
				                14,
				        hit == 1 ?
				                2 + new Random(System.currentTimeMillis())
				                        .nextInt() % 2 :
				                2,
				        toScreenX(i, j) + (hit == 1 ? 10 : 8),
				        toScreenY(i, j) + (hit == 1 ? -15 : -2));
				resultShown = false;
				return false;
			} else if (!resultShown) {
				if (hit == 1) {
					playMusicLater(6);
					if (vibrationOn)
						vibrate(300);
				} else {
					playMusicLater(7);

					if (gameMode == 2) {

						// Only a miss in gameMode 2 schedules a collection 1.2 s later, on a
						// separate thread, so the draw loop does not stall.
						new Thread() {
							public final void run(){
								try {
								  Thread.sleep(1200L);
								} catch (InterruptedException ignored){}
								System.gc();
							}
						}.start();
					}
				}
				resultShown = true;
			}
		} else {
			subMode += 1;

			// Each neighbouring cell starts its animation after a pseudo-random delay
			int n = 0;
			for (int i1 = -1; i1 <= 1; i1++) {
				for (int i2 = -1; i2 <= 1; i2++) {
					// Each cell's delay is |(1013904223 + n*1664525) cast to int| % 18, which
					// falls in 0 to 17. For n=0 this is |1013904223 % 18| = 7, so the centre-left
					// cell appears once subMode passes 7. The long result is truncated to int
					// before the modulo, so the sign can vary with n.
					if (subMode > Math.abs(
					        (int) (1013904223L + n * 1664525L) % 18)) {
						drawCell(graphics,
						        43 + n,
						        i,
						        j,
						        i1,
						        i2);
					}
					n++;
				}
			}
			// subMode grows by one each call, so the splash lasts about 31 frames. resultShown is
			// then cleared so the next shot plays its sound again.
			if (subMode > 30) {
				resultShown = false;
				return false;
			}
			if (!resultShown) {
				playMusicLater(6);

				if (vibrationOn)
					vibrate(300);
				resultShown = true;
			}
		}
		return true;
	}

	/**
	 * Each call draws one animation frame of the given phase under a board-relative translation.
	 * It returns false once the phase is finished, and at that point the shared animation state is
	 * reset.
	 */
	private static boolean runPhase(Graphics g, int boardCol, int row, int phase)
	{
		boolean keepGoing = true;
		if (!introDone) {
			playMusicLater(phase);
			introDone = true;
		}
		g.translate(boardLeft, boardTop);
		if (((phase == 0) || (phase == 1))
		        && (blinkCount < 5)
		        && ((gameMode == 2) || (hasOpponent))
		        && (frameTicks % 2L == 0L)) {
			drawState(g, false);
			blinkCount++;
		}
		switch (phase) {
			case 0:
				if (animStep < 70) {
					int k = 0;
					computeWindage(animStep);

					posY +=
					        toScreenY(
					                boardCol,
					                row);
					posX +=
					        toScreenX(
					                boardCol,
					                row);

					if (animStep > 46)
						k = 2;
					else if (animStep > 23) {
						k = 1;
					}
					int m = 3;
					if (gameMode != 3) {
						m = 4;
					}
					drawSpriteFrame(g,
					        m, k,
					        posX + (m == 3 ?
					                12 :
					                4),
					        posY + (m == 3 ?
					                -10 :
					                -18));

					int n = 14;
					drawSpriteFrame(g,
					        n,
					        m == 3 ? 5 : 6,
					        posX + (m == 3 ? 15 : 5),
					        208 * posX / 343 - 104 + (10 - boardCol) * 208 / 10
					                + (m == 3 ?
					                -1 :
					                -4));
					animStep += 1;
				} else {
					keepGoing = processCell(g, boardCol, row, false);
				}
				break;
			case 1:
				int i1 = 0;
				// A value of 1000 in posX is the "not started" marker, set in the reset block
				// below. It must stay outside the range of real screen coordinates.
				if (posX == 1000) {
					posX = toScreenX(boardCol, 16);
					posY = toScreenY(boardCol, 16);
				}
				posX -= 8;
				posY -= 4;
				if ((posX < toScreenX(boardCol, row - 1))) {
					processCell(g, boardCol, row, true);
				} else {
					subMode = 0;
				}
				if (posX < toScreenX(boardCol, -14)) {
					keepGoing = false;
				} else {
					drawSpriteFrame(g, 14, 3, posX + i1, posY - 27);
				}
				break;
			case 2:
				if (posX == 1000) {
					// Cases 2 and 3 keep positions scaled by 100 so they can move 343/100 px by
					// 208/100 px per frame without drift. They divide by 100 only when drawing.
					posX = toScreenX(0, row) * 100;
					posY = toScreenY(0, row) * 100;
				}
				posX += 343;
				posY -= 208;
				if (posX <= toScreenX(boardCol, row) * 100) {
					animateSprite(g, 7, posX / 100, posY / 100 + 10);
				} else {
					keepGoing = processCell(g, boardCol, row, false);
				}
				break;
			case 3:
				if (posX == 1000) {
					// The projectile starts 12 cells off the board on the far side and travels
					// toward the target. The direction of travel depends on gameMode.
					int i2 = gameMode == 2 ? -12 : 12;
					int i3 = toScreenX(boardCol, i2) * 100;
					int i4 = toScreenY(boardCol, i2) * 100;
					posX = i3;
					posY = i4;
				}
				posX += 343 * (gameMode == 2 ? 1 : -1);
				posY += 208 * (gameMode == 2 ? 1 : -1);
				if ((gameMode == 2)
				        && (posX > toScreenX(boardCol, row - 1) * 100)) {
					keepGoing = processCell(g, boardCol, row, false);
				} else if ((gameMode == 3)
				        && (posX < toScreenX(boardCol, row + 1) * 100)) {
					keepGoing = processCell(g, boardCol, row, false);
				} else {
					animateSprite(g,
					        gameMode == 2 ? 6 : 5,
					        posX / 100 + 2,
					        posY / 100 - 4);
				}
				break;

			case 4:

				if (((gameMode == 2) || (hasOpponent))
				        && (blinkCount < 30)) {
					if ((frameTicks % 10L >= 0L) && (frameTicks % 10L < 5L)) {
						for (int i5 = 0; i5 <= 4; i5++)
							if (enemyShipAlive[i5])
								drawTileRow(g,
								        i5,
								        gameMode == 2 ?
								                altPieceX[i5] :
								                enemyShipX[i5],
								        gameMode == 2 ?
								                altPieceY[i5] :
								                enemyShipY[i5],
								        gameMode == 2 ?
								                altPieceFlips[i5] :
								                shipVertical[i5],
								        false);
						blinkCount++;
					} else {
						drawFrame(g,
						        cursorMinX,
						        cursorCol2,
						        4,
						        65280);
					}
				}
				else keepGoing = false;
				break;
			case 5:
				keepGoing = false;
		}

		// This reset must run on every exit path, because it restores posX and posY to the 1000
		// marker, clears animStep and blinkCount, and rearms introDone for the next phase.
		if (!keepGoing) {
			blinkCount = 0;
			posY = (posX = 1000);
			animStep = 0;
			resetSoundFlags();
			introDone = false;
		}
		// This undoes the translate above, so every return leaves the Graphics origin unchanged.
		g.translate(-boardLeft, -boardTop);
		return keepGoing;
	}

	// direction 0 and 1 point the two wings one way, 2 the other way
	private static void drawArrow(Graphics graphics, int col, int row, int color,
	        int direction)
	{
		int tipX = toScreenX(col, row + 1) + 1;
		int tipY = toScreenY(col, row + 1) - 7 + 4;
		int leftX = tipX;
		int leftY = tipY;
		int rightX = tipX;
		int rightY = tipY;
		// The tip sits at the cell below (col, row). Each wing is 14 px horizontally or 9 px
		// vertically. The second pass draws the same lines offset by one pixel to make them
		// thicker.
		if (direction == 0) {
			leftX -= 14;
			rightY += 9;
		} else if (direction == 1) {
			leftX -= 14;
			rightY -= 9;
		} else if (direction == 2) {
			leftY += 9;
			rightX += 14;
		}
		graphics.setColor(color);
		graphics.drawLine(tipX, tipY, leftX, leftY);
		graphics.drawLine(tipX + 1, tipY - 1, leftX + 1, leftY - 1);
		graphics.drawLine(tipX, tipY, rightX, rightY);
		graphics.drawLine(tipX + 1, tipY - 1, rightX + 1,
		        direction == 0 ? rightY + 1 : rightY - 1);
	}

	private static void drawFrame(Graphics graphics, int dx, int dy, int cx,
	        int color)
	{
		int cx2 = 1;
		int cy2 = -7;

		int k = 0;
		int m = 0;

		// The ring size follows cx: 0 covers cells d to d+1, 1 covers d-1 to d+2, and 4 covers d-2
		// to d+2. Case 0 also cancels the board translation so it can be drawn in untranslated
		// coordinates.
		switch (cx) {
			case 0:
				k = 0;
				m = 1;
				cx2 = 1 + boardLeft;
				cy2 = -7 + -boardTop;
				break;
			case 1:
				k = 1;
				m = 2;
				break;
			case 4:
				k = 2;
				m = 2;
				break;
		}

		int n = dx - k;
		int i1 = dy - k;
		int i2 = dx + m;
		int i3 = dy + m;
		int i4 = toScreenX(n, i1) + cx2;
		int i5 = toScreenX(i2, i1) + cx2;
		int i6 = toScreenX(n, i3) + cx2;
		int i7 = toScreenX(i2, i3) + cx2;
		int i8 = toScreenY(n, i1) - cy2;
		int i9 = toScreenY(i2, i1) - cy2;
		int i10 = toScreenY(n, i3) - cy2;
		int i11 = toScreenY(i2, i3) - cy2;

		graphics.setColor(color);
		graphics.drawLine(i4, i8, i5, i9);
		graphics.drawLine(i4, i8, i6, i10);
		graphics.drawLine(i6, i10, i7, i11);
		graphics.drawLine(i5, i9, i7, i11);
	}

	private static void drawSpinner(Graphics graphics,
	        int x, int y)
	{
		graphics.drawLine(x + spinLeftX[spinIndex],
		        y,
		        x + 51,
		        y + spinTopY[spinIndex]);

		graphics.drawLine(x + 51,
		        y + spinTopY[spinIndex],
		        x + spinRightX[spinIndex],
		        y);

		graphics.drawLine(x + spinRightX[spinIndex],
		        y,
		        x + 51,
		        y + spinBottomY[spinIndex]);

		graphics.drawLine(x + spinLeftX[spinIndex],
		        y,
		        x + 51,
		        y + spinBottomY[spinIndex]);
		// The spinner phase advances every second frame and wraps around the 5-entry tables, so
		// all four spin tables must have the same length.
		if (frameTicks % 2L == 0L)
			spinIndex = (spinIndex + 1) % spinLeftX.length;
	}

	private static void drawBeam(Graphics graphics,
	        int segments, int period)
	{
		int i = toScreenX(cursorMinX, cursorCol2 + 1) - 10 - 6;
		int j = toScreenY(cursorMinX, cursorCol2 + 1) - 3;
		// Each ray fans between the offset at stepSize and the one two steps later, wrapping over
		// the 32-entry tables. The green fades by 140/segments per ray, so segments must be
		// positive.
		int k = beamOffsetsX[(stepSize + 2) % beamOffsetsX.length]
		        - beamOffsetsX[stepSize];
		int m = beamOffsetsY[(stepSize + 2) % beamOffsetsY.length]
		        - beamOffsetsY[stepSize];
		int n = 140 / segments;
		for (int i2 = 0; i2 <= segments; i2++) {
			graphics.setColor(0, 255 - n * i2, 0);
			graphics.drawLine(i,
			        j,
			        i + beamOffsetsX[stepSize] + k * i2 / segments,
			        j + beamOffsetsY[stepSize] + m * i2 / segments);
		}

		if ((period > 0) && (frameTicks % period == 0L))
			stepSize = (stepSize + 1) % beamOffsetsX.length;
	}

	private static void drawState(Graphics graphics, boolean flag)
	{
		int m = 0;
		if (flag)
			graphics.translate(boardLeft, boardTop);
		int j = gameMode == 2 ?
		        counter :
		        attackMode;
		switch (j) {
			case 0:
				if ((frameTicks % 10L >= 0L) && (frameTicks % 10L <= 4L)
				        || (elapsedTicks <= 30L)) {
					// The cursor glides toward its target in fixed point, and the results are
					// shifted right by 10 for pixels. The cursor blinks on ticks 0 to 4 of every
					// 10, except during the first 30 ticks, when it stays lit.
					sliderA = interpolate(sliderA,
					        toScreenX(cursorMinX,
					                cursorCol2) + 1 + 1);
					sliderD = interpolate(sliderD,
					        toScreenY(cursorMinX,
					                cursorCol2) - 7 + 4);
					m = 8;
					// Sprite frame 9 replaces frame 8 when the cell under the cursor is already
					// -100 or -101 on the board being shown.
					if (((gameMode == 2) && ((boardB[cursorMinX][cursorCol2] == -101)
					        || (boardB[cursorMinX][cursorCol2] == -100)))
					        || ((gameMode == 3) && ((boardA[cursorMinX][cursorCol2] == -101)
					                || (boardA[cursorMinX][cursorCol2] == -100))))
						m = 9;
					drawSpriteFrame(graphics,
					        14,
					        m,
					        sliderA >> 10,
					        sliderD >> 10);
				}
				break;
			case 1:
				graphics.setColor(3706645);
				drawSpinner(graphics,
				        toScreenX(cursorMinX - 1, cursorCol2 - 1) + 1,
				        toScreenY(cursorMinX - 1, cursorCol2 - 1) - -7);

				drawFrame(graphics,
				        cursorMinX,
				        cursorCol2,
				        1,
				        3706645);

				break;
			case 2:
				if (frameTicks % 2L == 0L) {
					// The three arrows chase each other across the 10 columns, one step every
					// second frame. Each counter stays within 0 to 9.
					sliderA = (quitFlag + 2) % 10;
					quitFlag = (quitFlag + 1) % 10;
					returnFlag = (returnFlag + 1) % 10;
				}
				drawArrow(graphics,
				        sliderA,
				        cursorCol2,
				        60159,
				        0);

				drawArrow(graphics,
				        quitFlag,
				        cursorCol2,
				        2293660,
				        0);

				drawArrow(graphics,
				        returnFlag,
				        cursorCol2,
				        491541,
				        0);
				break;
			case 3:
				if (activeBoard == 0) {
					if ((frameTicks % 2L == 0L) && (frameTicks % 2L == 0L)) {
						sliderD = (quitFlag + 2) % 10;
						quitFlag = (quitFlag + 1) % 10;
						returnFlag = (returnFlag + 1) % 10;
					}
					drawArrow(graphics,
					        cursorMinX,
					        sliderD,
					        60159,
					        1);

					drawArrow(graphics,
					        cursorMinX,
					        quitFlag,
					        2293660,
					        1);

					drawArrow(graphics,
					        cursorMinX,
					        returnFlag,
					        491541,
					        1);
				} else {
					if ((frameTicks % 2L == 0L) && (frameTicks % 2L == 0L)) {
						// Counting down can never go negative here because returnFlag is reloaded
						// to 8 and quitFlag to 9 whenever returnFlag reaches 0.
						if (returnFlag == 0) {
							quitFlag = 9;
							returnFlag = 8;
						}
						sliderD = (returnFlag - 2) % 10;
						returnFlag = (returnFlag - 1) % 10;
						quitFlag = (quitFlag - 1) % 10;
					}
					drawArrow(graphics,
					        cursorMinX,
					        sliderD,
					        60159,
					        2);

					drawArrow(graphics,
					        cursorMinX,
					        returnFlag,
					        2293660,
					        2);

					drawArrow(graphics,
					        cursorMinX,
					        quitFlag,
					        491541,
					        2);
				}
				break;
			case 4:
				drawBeam(graphics, 20, 1);
				if (((frameTicks % 10L >= 0L) && (frameTicks % 10L <= 4L))
				        || (elapsedTicks <= 30L)) {
					drawFrame(graphics,
					        cursorMinX,
					        cursorCol2,
					        4,
					        65280);
				}
		}

		if (flag)
			graphics.translate(-boardLeft, -boardTop);
	}

}
