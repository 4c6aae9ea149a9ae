import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int baseX = 73;
    public static int baseY = 314;
    public static final int[] dashSpeeds = { 6, 5, 5, 2, 1 };
    public static final int[] shipOffsetsX = { -5, -7, -6, -13, -7 };
    public static final int[] cursorOffsetsX = { 9, 10, 10, 9, 7 };
    public static final int[] shipOffsetsY = { -4, -7, -5, -4, -5 };
    public static final int[] bounceOffsets = { 12, 10, 8, 6, 4 };
    public static int gameMode;
    public static int blinkCounter = 0;
    public static int gameMode2;
    public static int previousMode;
    public static int commandCode;
    public static int lastState;
    public static final int[] shipLengths = { 2, 3, 3, 4, 5 };
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int shotCount = 0;
    public static int selectedIndex = 0;
    public static int boardX;
    public static int boardY;
    public static boolean soundOn;
    public static short aiState;
    public static boolean allFilled;
    public static boolean allSunk;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static boolean horizontal = true;
    public static int cursorMinX = 5;
    public static int cursorCol2 = 5;
    public static boolean hasPendingMove = false;
    public static long elapsedTicks = 0L;
    public static String[] messages = new String[5];
    public static int keyFlags = 0;
    public static boolean blinkOn = false;
    public static int animStage = 0;
    public static int demoPhase = 0;
    public static int playerIcon = 0;
    public static int aiIcon = 0;
    public static int[] ammo = new int[6];
    public static int[] aiAmmo = new int[6];
    public static boolean advancedMode = true;
    public static String playerName;
    public static String opponentName;
    public static StringBuffer textBuffer = new StringBuffer(8);
    public static String[][] labelTable = { new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5] };
    public static String[] menuItems = new String[4];
    public static String[] helpLabels = new String[6];
    public static String[] strings = new String[54];
    public static boolean attackMode2 = false;
    public static boolean hintShown = false;
    public static short currentShipIndex = 1;
    public static Image cachedImage = null;
    public static Graphics cachedGraphics;
    public static boolean needRedraw = true;
    public static int hoverCell = 0;
    public static int[][] shipTemplates = { { 4, 18, 24, 8 }, { 6, 18, 29, 9 }, { 6, 18, 26, 8 }, { 6, 25, 31, 10 },
            { 8, 24, 33, 12 } };
    public static boolean drawBackground = true;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int pixelBudget = 106496;
    public static String[] currentItems;
    public static boolean askName = false;
    public static int cursorColumn = 0;
    public static boolean inResultScreen = false;
    public static String labelOne = new StringBuffer().append(GameCanvas.strings[29]).append(" 1").toString();
    public static String labelTwo = new StringBuffer().append(GameCanvas.strings[29]).append(" 2").toString();
    public static boolean hasOpponent = false;
    public static int activeBoard = 0;
    public static boolean hasSaveData = false;
    public static int difficulty2 = 0;
    public static boolean awaitingP2 = false;
    public static boolean awaitingP1 = false;
    public static boolean flagThree = false;
    public static boolean flagFour = false;
    public static boolean flagFive = false;
    public static boolean flagSix = false;
    public static int bestLcScore = 0;
    public static int bestLocalScore = 0;
    public static int bonusThree = 0;
    public static int bonusFour = 0;
    public static int boardLeft = 0;
    public static int boardTop = 0;
    public static int quitFlag = 2;
    public static int returnFlag = 1;
    private static int lineHeight;

    // drawing + input + menus

    private static void drawDialog(final Graphics graphics, final String s) {
        // Dialog height is 80 pixels for the header and picture, plus one line height per wrapped
        // line of text, plus 5.
        final int n2 = 80 + drawWrappedText(null, 1, s.toUpperCase(), 0, 0, 134, 4, false) * lineHeight + 5;
        // The dialog is centred vertically in the 208-pixel screen and then raised 10 pixels.
        final int n3 = (208 - n2) / 2 - 10;
        String title;
        int n;
        if (attackMode2) {
            if (soundOn) {
                title = new StringBuffer().append(strings[29].charAt(0)).append("1: ").append(playerName).toString();
                n = playerIcon;
            } else {
                title = new StringBuffer().append(strings[29].charAt(0)).append("2: ").append(opponentName).toString();
                n = aiIcon;
            }
        }
        else if (!hasOpponent || commandCode == 2 || (commandCode == 0 && activeBoard == 0)) {
            title = hasOpponent
                    ? new StringBuffer().append(strings[29].charAt(0)).append("1: ").append(playerName).toString()
                    : playerName;
            n = playerIcon;
        }
        else if (commandCode == 5) {
            if (allSunk) {
                title = hasOpponent
                        ? new StringBuffer().append(strings[29].charAt(0)).append("1: ").append(playerName).toString()
                        : playerName;
                n = playerIcon;
            }
            else {
                title = new StringBuffer().append(strings[29].charAt(0)).append("2: ").append(opponentName).toString();
                n = aiIcon;
            }
        }
        else if (hasOpponent && activeBoard == 0) {
            title = new StringBuffer().append(strings[29].charAt(0)).append("1: ").append(playerName).toString();
            n = playerIcon;
        }
        else {
            title = new StringBuffer().append(strings[29].charAt(0)).append("2: ").append(opponentName).toString();
            n = aiIcon;
        }
        final int n6 = n;
        // The clip keeps the fill and sprites inside the dialog box; it is reset to the full
        // 208x208 screen at the end.
        graphics.setClip(29, n3, 157, n2 + 10);
        graphics.fillRect(29, n3, 208, 208);
        drawSpriteClipped(graphics, 21, 0, 34, n3 + 5);
        drawSprite(graphics, 17, n6, 42, n3 + 8 + 5);
        if (!soundOn && !allFilled) {
            if (hintShown && commandCode == 0) {
                // The hint picture is centred inside a 70x45 area using the frame's width and
                // height.
                final int n8 = (70 - getFrameValue(14, 0, 3)) / 2 + 111;
                final int n9 = (45 - getFrameValue(14, 0, 4)) / 2 + 32;
                graphics.setClip(29 + n8, n3 + n9, 32, 25);
                drawSpriteClipped(graphics, 14, 0, 29 + n8, n3 + n9);
                drawSprite(graphics, 15, currentShipIndex, 29 + n8 + 3, n3 + n9 + 3);
                graphics.setClip(29, n3, 157, n2 + 10);
            }
        }
        else {
            int n4 = 0;
            int n7 = 0;
            // position of the ship picture depends on its size
            switch (aiState) {
                case 0: {
                    n4 = 94;
                    n7 = 34;
                    break;
                }
                case 1: {
                    n4 = 90;
                    n7 = 32;
                    break;
                }
                case 2: {
                    n4 = 88;
                    n7 = 28;
                    break;
                }
                case 3: {
                    n4 = 82;
                    n7 = 25;
                    break;
                }
                case 4: {
                    n4 = 76;
                    n7 = 24;
                    break;
                }
                default: {
                    break;
                }
            }
            drawSprite(graphics, 18, aiState, 29 + n4, n3 + n7);
        }
        drawText(graphics, 1, title.toUpperCase(), 134, n3 + 8, 17);
        drawWrappedText(graphics, 1, s.toUpperCase(), 39, n3 + 80, 134, 4, false);
        drawBorder(graphics, 11, 29, n3, 157, n2 + 10);
        graphics.setClip(0, 0, 208, 208);
    }
    
    private static void showUnlockMessage() {
        // A message is shown only when the rank for this ship differs between difficulty2 and the
        // level below it. difficulty2 must be at least 1, or index difficulty2 - 1 goes out of
        // bounds.
        if (currentShipIndex >= 1 && currentShipIndex <= 5 && rankTable[currentShipIndex - 1][difficulty2] != rankTable[currentShipIndex - 1][difficulty2 - 1]) {
            messages[0] = strings[44];
            messages[0] = new StringBuffer().append(messages[0]).append(helpLabels[currentShipIndex]).toString();
            commandCode = gameMode2;
            setMenuState(4);
            hintShown = true;
        }
        else {
            // When nothing changed, the check moves on to the next ship index.
            currentShipIndex++;
        }
    }
    
    private static void moveCursor() {
        int cursorRow = GameCanvas.cursorRow;
        int cursorCol = GameCanvas.cursorCol;
        // 0x10 rotates the ship, pulling it back inside the 10x10 grid if needed
        if ((keyFlags & 0x10) != 0x0) {
            // The ship is pulled back before the flip so its far end stays inside the grid after
            // rotating. Example: a length-5 ship at column 7 is moved to column 5 first.
            if (horizontal && GameCanvas.cursorCol + shipLengths[aiState] > 10) {
                cursorCol = 10 - shipLengths[aiState];
            }
            else if (!horizontal && GameCanvas.cursorRow + shipLengths[aiState] > 10) {
                cursorRow = 10 - shipLengths[aiState];
            }
            horizontal = !horizontal;
        }
        else if ((keyFlags & 0x4) != 0x0 || (keyFlags & 0x80) != 0x0) {
            cursorCol = GameCanvas.cursorCol - 1;
        }
        else if ((keyFlags & 0x8) != 0x0 || (keyFlags & 0x200) != 0x0) {
            cursorCol = GameCanvas.cursorCol + 1;
        }
        else if ((keyFlags & 0x2) != 0x0 || (keyFlags & 0x800) != 0x0) {
            cursorRow = GameCanvas.cursorRow - 1;
        }
        else {
            if ((keyFlags & 0x1) == 0x0 && (keyFlags & 0x20) == 0x0) {
                return;
            }
            cursorRow = GameCanvas.cursorRow + 1;
        }
        // Key flags are cleared only when a key was handled, so an unrelated key is left for later
        // handlers to read.
        keyFlags = 0;
        int n = 1;
        int n2 = 1;
        if (horizontal) {
            n = shipLengths[aiState];
        }
        else {
            n2 = shipLengths[aiState];
        }
        // A move is accepted only if it keeps the whole ship inside the 10x10 grid; rows are
        // checked first, so one key press changes at most one axis. Example: a horizontal length-4
        // ship may move down only while row+1 stays at most 9, since n is 1 when horizontal.
        if ((GameCanvas.cursorRow < cursorRow && cursorRow + n <= 10) || (GameCanvas.cursorRow > cursorRow && cursorRow >= 0)) {
            GameCanvas.cursorRow = cursorRow;
        }
        else if ((GameCanvas.cursorCol < cursorCol && cursorCol + n2 <= 10) || (GameCanvas.cursorCol > cursorCol && cursorCol >= 0)) {
            GameCanvas.cursorCol = cursorCol;
        }
    }
    
    private static void adjustSlider(final int quitFlag) {
        boolean b = false;
        if ((keyFlags & 0x4) != 0x0 || (keyFlags & 0x80) != 0x0) {
            switch (quitFlag) {
                case 1: {
                    b = (cursorCol2 - 1 > 0);
                    break;
                }
                case 4: {
                    b = (cursorCol2 - 2 > 0);
                    break;
                }
                // This case has no break and falls into default, so the bound check still runs
                // after the quit and return flags change.
                case 2: {
                    GameCanvas.quitFlag = 1;
                    returnFlag = 0;
                }
                default: {
                    b = (hasSaveData ? (cursorMinX > 0) : (cursorCol2 > 0));
                    break;
                }
            }
            if (b) {
                if (hasSaveData) {
                    --cursorMinX;
                }
                --cursorCol2;
            }
            keyFlags = 0;
        }
        else if ((keyFlags & 0x8) != 0x0 || (keyFlags & 0x200) != 0x0) {
            switch (quitFlag) {
                case 1: {
                    b = (cursorCol2 + 1 < 9);
                    break;
                }
                case 4: {
                    b = (cursorCol2 + 1 < 9);
                    break;
                }
                case 2: {
                    GameCanvas.quitFlag = 1;
                    returnFlag = 0;
                }
                default: {
                    b = (hasSaveData ? (cursorMinX < 9) : (cursorCol2 < 9));
                    break;
                }
            }
            if (b) {
                if (hasSaveData) {
                    ++cursorMinX;
                }
                ++cursorCol2;
            }
            keyFlags = 0;
        }
        else if ((keyFlags & 0x2) != 0x0 || (keyFlags & 0x800) != 0x0) {
            switch (quitFlag) {
                case 1: {
                    b = (cursorMinX - 1 > 0);
                    break;
                }
                case 4: {
                    b = (cursorMinX - 2 > 0);
                    break;
                }
                // Here case 3, not case 2, falls through to default, so the vertical keys set the
                // flags for a different quitFlag value than the horizontal keys.
                case 3: {
                    GameCanvas.quitFlag = 1;
                    returnFlag = 0;
                }
                default: {
                    b = (cursorMinX > 0);
                    break;
                }
            }
            // With save data, vertical keys move both values in opposite directions, so the pair
            // shifts together instead of changing one value alone.
            if (b) {
                if (hasSaveData) {
                    --cursorMinX;
                    ++cursorCol2;
                }
                else {
                    --cursorMinX;
                }
            }
            keyFlags = 0;
        }
        else if ((keyFlags & 0x1) != 0x0 || (keyFlags & 0x20) != 0x0) {
            switch (quitFlag) {
                case 1: {
                    b = (cursorMinX + 1 < 9);
                    break;
                }
                case 4: {
                    b = (cursorMinX + 1 < 9);
                    break;
                }
                case 3: {
                    GameCanvas.quitFlag = 1;
                    returnFlag = 0;
                }
                default: {
                    b = (cursorMinX < 9);
                    break;
                }
            }
            if (b) {
                if (hasSaveData) {
                    ++cursorMinX;
                    --cursorCol2;
                }
                else {
                    ++cursorMinX;
                }
            }
            keyFlags = 0;
        }
        // With save data both values are clamped to 2..8 after a move. Example: cursorMinX falling
        // to 1 is set back to 2.
        if (b) {
            if (hasSaveData) {
                if (cursorMinX < 2) {
                    cursorMinX = 2;
                }
                else if (cursorMinX > 8) {
                    cursorMinX = 8;
                }
                if (cursorCol2 < 2) {
                    cursorCol2 = 2;
                }
                else if (cursorCol2 > 8) {
                    cursorCol2 = 8;
                }
            }
            // Any accepted move restarts the elapsed tick count.
            elapsedTicks = 0L;
        }
        // In mode 3 the slider values become the board size.
        if (gameMode2 == 3) {
            boardX = cursorMinX;
            boardY = cursorCol2;
        }
    }
    
    private static void drawPlayerCard(final Graphics graphics, final int n) {
        // The name label is drawn into the cached image only when flagged, which saves text
        // drawing on every frame.
        if (needRedraw) {
            cachedGraphics.setColor(0);
            cachedGraphics.fillRect(0, 0, 66, 9);
            drawText(cachedGraphics, 1, helpLabels[n], 33, 0, 17);
            needRedraw = false;
        }
        int n2 = 0;
        // The card slides up by the frame height plus one pixel in these states and returns to 0
        // otherwise.
        if (hasPendingMove || hasSaveData || ((cursorMinX == 9 || cursorMinX == 8) && cursorCol2 == 0) || (cursorMinX == 9 && cursorCol2 == 1)) {
            n2 = -getFrameValue(14, 0, 4) - 1;
        }
        // hoverCell is kept in fixed point with 10 fractional bits, so it is shifted right by 10
        // to get pixels.
        hoverCell = interpolate(hoverCell, n2);
        drawSprite(graphics, 14, 0, 2, 2 + (hoverCell >> 10));
        drawSprite(graphics, 15, n, 5, 5 + (hoverCell >> 10));
        graphics.drawImage(cachedImage, 38, 6 + (hoverCell >> 10), 0);
        // 9 is shown as "@"
        final String count;
        if (gameMode2 == 2) {
            // An ammo count of 9 is drawn as "@" and not as a digit.
            count = ammo[n] != 9 ? new StringBuffer().append("").append(ammo[n]).toString() : "@";
        }
        else {
            count = aiAmmo[n] != 9 ? new StringBuffer().append("").append(aiAmmo[n]).toString() : "@";
        }
        drawText(graphics, 1, new StringBuffer().append("").append(count).toString(), 6, 32 + (hoverCell >> 10), 20);
    }
    
    /**
     * Index 0 is skipped, so only slots 1 to 5 count. An array holding only zeros or negatives
     * gives false.
     */
    private static boolean anyPositive(final int[] array) {
        boolean b = false;
        for (int i = 1; i <= 5; ++i) {
            b = (b || array[i] > 0);
        }
        return b;
    }
    
    private static void drawTileRow(final Graphics graphics, final int n, int n2, int n3, final boolean b, final boolean b2) {
        int n4 = -1;
        int n5 = 0;
        int n6 = shipTemplates[n][0] / 2;
        final int n7 = n + 23;
        int n8 = dashSpeeds[n];
        int n9 = shipOffsetsX[n];
        // When b is false the second half of the template frames is drawn, stepping the other way
        // on y, since n4 becomes +1.
        if (!b) {
            n4 = 1;
            n8 = cursorOffsetsX[n];
            n9 = shipOffsetsY[n];
            n5 = shipTemplates[n][0] / 2;
            n6 = shipTemplates[n][0];
        }
        if (b2) {
            n8 += boardLeft;
            n9 += boardTop;
        }
        for (int i = n5; i < n6; ++i) {
            // Each frame after the first moves by the template's x step and, with sign n4, its y
            // step.
            drawSprite(graphics, n7, i, toScreenX(n2, n3) + n8 + shipTemplates[n][1] * (i - n5), toScreenY(n2, n3) + n9 + shipTemplates[n][3] * (i - n5) * n4);
        }
    }
    
    private static void drawMarkers(final Graphics graphics, final int[] array, final int[] array2, final int n) {
        for (int i = 0; i < n; ++i) {
            final int n2 = array[i];
            final int n3 = array2[i];
            // The tile index is 80 + row*10 + col, giving one tile per grid cell, indices 80 to
            // 179.
            drawTile(graphics, 80 + n2 * 10 + n3, toScreenX(n2, n3) + 10 + boardLeft, toScreenY(n2, n3) - 15 + boardTop);
        }
    }
    
    private static void drawMenuItems(final Graphics graphics, final String[] array, final boolean b) {
        // The list is centred on y = 109 with rows 15 pixels high. Example: 4 items give a start
        // of 79, then 32 after taking away the 47 offset of the back buffer.
        final int n = 109 - array.length * 15 / 2;
        final int n2 = n - 47;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                String s = array[i];
                if (animStage == 3 && i == 0) {
                    s = new StringBuffer().append(s).append(blinkOn ? strings[0] : strings[1]).toString();
                }
                final int n3 = 35 + (b ? (2 + getFrameValue(12, i, 3)) : 0);
                final int n4 = 208 - n3 - 17 - 30;
                // In two-player mode on board 1 the player's own row shows their name in place of
                // the label.
                if (!hasOpponent || !askName || activeBoard != 1 || i != playerIcon) {
                    drawText(graphics, 0, s, n4, i * 15 + n2, 24);
                }
                else {
                    drawText(graphics, 0, playerName, n4, i * 15 + n2, 24);
                }
                if (b) {
                    final int n5 = 173 - getFrameValue(12, 0, 3);
                    final int n6 = n5 - 17 - 30;
                    final int n7 = i * 15 + n2 - getFrameValue(12, i, 4) / 4;
                    drawSprite(graphics, 12, i, n6, n7);
                    if (hasOpponent && activeBoard == 1 && i == playerIcon) {
                        graphics.setColor(0);
                        graphics.fillRect(n6, n7, getFrameValue(12, i, 3), getFrameValue(12, i, 4));
                        drawText(graphics, 0, new StringBuffer().append(strings[29].charAt(0)).append("1").toString(), n6 + getFrameValue(12, i, 3) / 2, n7 + 2, 17);
                    }
                }
            }
        }
    }
    
    private static void handleMenuSelect() {
        if ((keyFlags & 0x2000) != 0x0 || (keyFlags & 0x8000) != 0x0 || (keyFlags & 0x100) != 0x0) {
            drawBackground = true;
            switch (demoPhase) {
                case 0: {
                    setMenuState(lastState);
                    stopMusicAsync();
                    break;
                }
                case 1: {
                    animStage = 3;
                    inResultScreen = true;
                    final String s = strings[4];
                    final String s2 = strings[3];
                    setPlayerNames(s, s2);
                    break;
                }
                case 2: {
                    setMenuState(7);
                    messages[0] = strings[17];
                    break;
                }
                case 3: {
                    setMenuState(7);
                    messages[0] = strings[18];
                    break;
                }
                default: {
                    break;
                }
            }
            keyFlags = 0;
        }
        else if ((keyFlags & 0x1) != 0x0 || (keyFlags & 0x20) != 0x0) {
            // Moving down from the first item wraps to the last; moving up from the last wraps to
            // the first.
            demoPhase = ((demoPhase > 0) ? demoPhase : menuItems.length) - 1;
            keyFlags = 0;
        }
        else if ((keyFlags & 0x2) != 0x0 || (keyFlags & 0x800) != 0x0) {
            demoPhase = ((demoPhase < menuItems.length - 1) ? (demoPhase + 1) : 0);
            keyFlags = 0;
        }
    }
    
    private static void drawMainScreen(final Graphics graphics) {
        // Stage 8 handles input only and draws nothing.
        if (animStage == 8) {
            processInput();
            return;
        }
        final boolean b = animStage == 2 && gameMode != 3;
        final boolean b2 = gameMode == 3;
        if (blinkCounter > 4 || b2) {
            if (drawBackground) {
                if (b2) {
                    if (!inResultScreen) {
                        currentItems = menuItems;
                    }
                    else if (animStage != 6) {
                        if (animStage == 3) {
                            // In stage 3 only entries 0 and 2 of that label row are shown.
                            currentItems = new String[2];
                            currentItems[0] = labelTable[animStage][0];
                            currentItems[1] = labelTable[animStage][2];
                        }
                        else {
                            currentItems = labelTable[animStage];
                        }
                    }
                    else {
                        // Stage 6 shows one empty row, so the layout still has an item count while
                        // the text is drawn separately below.
                        currentItems = new String[1];
                    }
                }
                else if (animStage != 6) {
                    if (animStage == 3) {
                        currentItems = new String[2];
                        currentItems[0] = labelTable[animStage][0];
                        currentItems[1] = labelTable[animStage][2];
                    }
                    else {
                        currentItems = labelTable[animStage];
                    }
                }
                else {
                    currentItems = new String[1];
                }
                drawPanel(backBufferGraphics, 0, 0);
                if (currentItems != null) {
                    drawMenuItems(backBufferGraphics, currentItems, b);
                }
                // The back buffer is redrawn on later frames only in mode 2 while blinkCounter is
                // below 10; otherwise the cached panel is reused.
                drawBackground = (gameMode == 2 && blinkCounter < 10);
            }
            graphics.drawImage(backBuffer, 29, 47, 0);
            drawBorder(graphics, 10, 26, 44, 156, 122);
            // This must use the same centring formula as drawMenuItems, so the selection marker
            // lines up with the rows.
            final int n = 109 - currentItems.length * 15 / 2;
            // pixelBudget eases toward the selected row in fixed point, shifted right by 10 when
            // drawn.
            pixelBudget = interpolate(pixelBudget, demoPhase * 15 + (n - 5));
            if (animStage != 6) {
                drawTile(graphics, 8, 158, pixelBudget >> 10);
            }
            if (b && hasOpponent) {
                drawText(graphics, 0, (activeBoard == 0) ? labelOne : labelTwo, 104, 57, 17);
            }
            final String string2 = "\\\\";
            final String string3 = "&";
            final String string4 = "$";
            if (animStage == 6 && gameMode2 != 6) {
                String string = "";
                if (hasOpponent) {
                    switch (cursorColumn) {
                        case 9: {
                            string = new StringBuffer().append(string2).append(strings[42]).append(string2).toString();
                            if ((flagSix && !advancedMode) || (flagFive && advancedMode)) {
                                // The "$" prefix is added in front of the wrapped text when the
                                // matching unlock flag for the current mode is set.
                                string = new StringBuffer().append(string4).append(string).toString();
                            }
                            break;
                        }
                        case 10: {
                            if (!hasOpponent) {
                                break;
                            }
                            string = new StringBuffer().append(string2).append(strings[43]).append(string2).append(string3).toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (cursorColumn == -1) {
                    string = new StringBuffer().append(string2).append(strings[42]).append(string2).toString();
                    if (((flagFour || awaitingP1) && !advancedMode) || ((flagThree || awaitingP2) && advancedMode)) {
                        string = new StringBuffer().append(string4).append(string).toString();
                    }
                }
                else if (cursorColumn == bestLocalScore + 1 && advancedMode && flagThree) {
                    string = new StringBuffer().append(string2).append(strings[43]).append(": ").append(bonusThree + 1).append(string2).append(string3).toString();
                }
                else if (cursorColumn == bestLcScore + 1 && !advancedMode && flagFour) {
                    string = new StringBuffer().append(string2).append(strings[43]).append(": ").append(bonusFour + 1).append(string2).append(string3).toString();
                }
                else if ((awaitingP1 && !advancedMode) || (awaitingP2 && advancedMode)) {
                    string = new StringBuffer().append(string2).append(strings[37]).append(": ").append(cursorColumn + 1).append(string2).append(string3).toString();
                    // Levels below the best reached, or all levels once the flag is set, get the
                    // "$" prefix.
                    if (((cursorColumn < bestLcScore || flagFour) && !advancedMode) || ((cursorColumn < bestLocalScore || flagThree) && advancedMode)) {
                        string = new StringBuffer().append(string4).append(string).toString();
                    }
                }
                drawWrappedText(graphics, 0, string, 114, 87, 126, 1, false);
            }
        }
        else {
            drawHeader(graphics);
        }
        drawNameLabels(graphics);
        // The main menu takes menu selection keys; every other screen goes to general input.
        if (b2 && !inResultScreen) {
            handleMenuSelect();
        }
        else {
            processInput();
        }
    }
}
