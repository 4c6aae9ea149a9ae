import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int bannerY = 73;
    public static int bannerHeight = 314;
    public static final int[] dashSpeeds = {6, 5, 5, 2, 1};
    public static final int[] shipOffsetsX = {-5, -7, -6, -13, -7};
    public static final int[] cursorOffsetsX = {9, 10, 10, 9, 7};
    public static final int[] cursorOffsetsY = {-4, -7, -5, -4, -5};
    public static final int[] levelFactors = {12, 10, 8, 6, 4};
    public static int gameMode;
    public static boolean paused = false;
    public static long frameTick = 0L;
    public static int gameMode2;
    public static int subMode;
    public static int commandCode;
    public static final int[] shipLengths = {2, 3, 3, 4, 5};
    public static int bestMoves = 0;
    public static int selectedIndex = 0;
    public static int level = 0;
    public static int hits = 0;
    public static int hitCount2 = 0;
    public static int shotCount = 0;
    public static int comboCount = 0;
    public static int comboMultiplier = 1;
    public static int bonusPoints = 0;
    public static int aiPointsTotal = 0;
    public static int hits2 = 0;
    public static int animStep2 = 0;
    public static int turnCount = 0;
    public static int difficulty = 1;
    public static int baseColumn = 0;
    public static short coins;
    public static short failStreak2;
    public static Image boardImage;
    public static Graphics screenGraphics;
    public static int[] shipRow;
    public static int[] shipCol;
    public static int[] hitCount;
    public static boolean[] shipVertical;
    public static int[] enemyShipRow;
    public static int[] enemyShipCol;
    public static int[] enemyHitCount;
    public static boolean[] enemyShipVertical;
    public static boolean allSunk;
    public static short[][] boardA = new short[10][10];
    public static short[][] boardB = new short[10][10];
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static boolean horizontal = true;
    public static String[] messages = new String[5];
    public static final String[] admiralNames = {"C. Nimitz", "I. Yamamoto", "K. D\u00f6nitz", "B. Ramsay", "E. King",
            "F. Darlan", "W. Leahy", "C. Lockwood", "L.Mountbatten", "K.Puttkammer"};
    public static Player[] midiPlayers = new Player[1];
    public static int animOffset = 0;
    public static boolean advancedMode = true;
    public static String playerName;
    public static String opponentName;
    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static String[] messageLines = new String[5];
    public static String[][] labelTable = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static String[] menuItems = new String[4];
    public static String[] helpLabels = new String[6];
    public static String[] statsTexts = new String[8];
    public static String[] defaultText = new String[1];
    public static String[] strings = new String[54];
    public static boolean needsReload = true;
    public static boolean fadeOut = false;
    public static boolean introPlaying = false;
    public static Image helpImage;
    public static Image logoImage;
    public static long startTime;
    public static String[][] fleetNames = new String[2][10];
    public static int[][] fleetValues = new int[2][10];
    public static Image cachedImage = null;
    public static Graphics cachedGraphics;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int cursorColumn = 0;
    public static String labelOne = new StringBuffer().append(strings[29]).append(" 1").toString();
    public static String labelTwo = new StringBuffer().append(strings[29]).append(" 2").toString();
    public static boolean hasOpponent = false;
    public static int activeBoard = 0;
    public static int difficulty2 = 0;
    public static boolean flagEight = false;
    public static boolean hideEnemyShips = false;
    public static RecordStore recordStore = null;
    public static int recordIndex = 1;
    public static int bestLcScore = 0;
    public static int bestLocalScore = 0;
    public static int bonusThree = 0;
    public static int bonusFour = 0;
    public static short[][] enemyMissGrid = new short[10][10];
    public static int progressPercent = 0;
    public static Image frameImage;
    public static Image frameImage2;
    public static Graphics frameGraphics;
    public static Graphics frameGraphics2;
    public static int boardLeft = 0;
    public static int boardTop = 0;
    public static int cachedWidth2;
    private static int baseLineHeight;
    private static int lineHeight;

    /**
     * Advances the level-preparation screen one staged initialization step at a
     * time, freeing previous-level resources and rebuilding the boards behind a
     * percentage progress display.
     */
    private static int runSetupStep() throws Exception {
        // Each call runs the step for the current progressPercent and returns the next percentage.
        // The caller is expected to store it back, so the steps run strictly in this order. 100
        // marks completion, and any value not listed here returns 0.
        switch (progressPercent) {
            case 0:
                releaseImage(1);
                releaseImage(3);
                return 5;
            case 5:
                startAnimation(20, 20, 0);
                return 10;
            case 10:
                startAnimation(11, 11, 0);
                startAnimation(17, 17, 0);
                startAnimation(19, 19, 0);
                return 15;
            case 15:
                startAnimation(23, 23, 0);
                startAnimation(24, 24, 0);
                startAnimation(25, 25, 0);
                startAnimation(26, 26, 0);
                startAnimation(27, 27, 0);
                startAnimation(21, 21, 0);
                startAnimation(18, 18, 0);
                startAnimation(13, 13, 0);
                startAnimation(14, 14, 0);
                startAnimation(4, 4, 1);
                return 20;
            case 20:
                closeMusicLater(5);
                System.gc();
                return 25;
            case 25:
                return 30;
            case 30:
                return 40;
            case 40:
                return 50;
            case 50:
                return 70;
            case 70:
                return 80;
            case 80:
                startAnimation(3, 3, 1);
                startAnimation(6, 6, -1);
                startAnimation(5, 5, -1);
                // When flagEight is set, a saved game is resumed rather than a new one started.
                // Slot 1 is loaded when the chosen column is one past the best level reached in
                // the current mode, or is 10 with an opponent. Otherwise slot 0 is loaded and the
                // per-level counters start fresh.
                if (flagEight) {
                    if (advancedMode && cursorColumn == bestLocalScore + 1
                            || !advancedMode && cursorColumn == bestLcScore + 1
                            || hasOpponent && cursorColumn == 10) {
                        System.gc();
                        loadSlot(1);
                        hideEnemyShips = true;
                    } else {
                        System.gc();
                        loadSlot(0);
                        difficulty2 = cursorColumn;
                        bonusPoints = 0;
                        baseColumn = 0;
                        comboMultiplier = 1;
                        difficulty = 1;
                    }
                    // Cleared so that the next setup run starts a new game unless the flag is set
                    // again.
                    flagEight = false;
                } else {
                    difficulty2 = 0;
                    // A new game clears the stored miss grid and every running total before the
                    // boards are used.
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 10; j++) {
                            enemyMissGrid[i][j] = 0;
                        }
                    }
                    failStreak2 = 0;
                    coins = 0;
                    aiPointsTotal = 0;
                    bestMoves = 0;
                    hits = 0;
                    hits2 = 0;
                    bonusPoints = 0;
                    baseColumn = 0;
                    // Deletes only the save store matching the current mode: GS, GSM, GC or GCM,
                    // chosen by advancedMode and hasOpponent. The bonus for the single-player
                    // store is zeroed only when that store actually existed.
                    if (advancedMode) {
                        if (hasOpponent) {
                            if (recordStoreExists("GSM")) {
                                RecordStore.deleteRecordStore("GSM");
                            }
                        } else {
                            if (recordStoreExists("GS")) {
                                RecordStore.deleteRecordStore("GS");
                                bonusThree = 0;
                            }
                        }
                    } else {
                        if (hasOpponent) {
                            if (recordStoreExists("GCM")) {
                                RecordStore.deleteRecordStore("GCM");
                            }
                        } else {
                            if (recordStoreExists("GC")) {
                                RecordStore.deleteRecordStore("GC");
                                bonusFour = 0;
                            }
                        }
                    }
                }
                return 85;
            case 85:
                startAnimation(7, 7, -1);
                startAnimation(15, 15, 0);
                cachedImage = Image.createImage(66, 9);
                cachedGraphics = cachedImage.getGraphics();
                startAnimation(16, 16, 0);
                resetSoundFlags();
                return 90;
            case 90:
                frameImage = Image.createImage(getFrameValue(14, 1, 3), getFrameValue(14, 1, 4));
                frameImage2 = Image.createImage(getFrameValue(14, 1, 3), getFrameValue(14, 1, 4));
                frameGraphics = frameImage.getGraphics();
                frameGraphics2 = frameImage2.getGraphics();
                return 95;
            case 95:
                // The bounds are inclusive, so this makes 101 calls, for ids 80 through 180.
                for (int i = 80; i <= 180; i++) {
                    startAnimation(i, 2, -1);
                }
                // The board image is built only once. Later setups reuse it unless runLoadStep has
                // nulled it.
                if (boardImage == null) {
                    boardImage = Image.createImage(526, bannerHeight);
                    screenGraphics = boardImage.getGraphics();
                    drawSprite(screenGraphics, 20, 0, 0, 0);
                }
                return 100;
        }
        return 0;
    }

    /**
     * Advances the initial resource-loading screen one staged step at a time,
     * unloading leftover level assets and (re)loading sprites, sounds
     * and the default high-score table.
     */
    private static int runLoadStep() throws Exception {
        switch (progressPercent) {
            case 0:
                return 5;
            case 5:
                // needsReload is false only after a previous load has finished. So this branch
                // frees the assets and arrays of the level just left before anything new is
                // loaded.
                if (!needsReload) {
                    for (int i = 0; i <= 6; i++) {
                        releaseImage(i);
                        System.out.println(new StringBuffer().append("I:").append(i).toString());
                    }
                    backBuffer = null;
                    backBufferGraphics = null;
                    boardImage = null;
                    screenGraphics = null;
                    shipRow = null;
                    shipCol = null;
                    enemyShipRow = null;
                    enemyShipCol = null;
                    enemyHitCount = null;
                    hitCount = null;
                    shipVertical = null;
                    enemyShipVertical = null;
                    System.gc();
                }
                return 20;
            case 20:
                if (needsReload) {
                    loadSprites("/data.bin");
                }
                return 40;
            case 40:
                // Closes every player except index 5, which is handled separately at step 50.
                if (!needsReload) {
                    for (int i = 0; i < midiPlayers.length; i++) {
                        if (i != 5) {
                            closeMusicLater(i);
                        }
                    }
                }
                System.gc();
                return 50;
            case 50:
                setLoopCountLater(5);
                return 70;
            case 70:
                // Default tables are written only when a store is missing, so existing high scores
                // survive. The loop variable s is 0 for "SC" and 1 for "SS".
                if (needsReload) {
                    String ss = "SC";
                    for (int s = 0;; s++, ss = "SS") {
                        if (s > 1) {
                            break;
                        }
                        if (!recordStoreExists(ss)) {
                            for (int i = 0; i < 10; i++) {
                                fleetNames[s][i] = admiralNames[i];
                                // Default values fall off as 30000 / (2i + 1): 30000, 10000, 6000,
                                // 4285 and so on, down to 1578 for i = 9.
                                fleetValues[s][i] = 30000 / (i * 2 + 1);
                            }
                            syncScores(s, true);
                        }
                    }
                }
                return 90;
            case 90:
                startAnimation(8, 8, -1);
                startAnimation(12, 12, 0);
                startAnimation(9, 9, 0);
                startAnimation(10, 10, 0);
                backBuffer = Image.createImage(148, 114);
                backBufferGraphics = backBuffer.getGraphics();
                checkSaveFiles();
                deleteInvalidSlots();
                System.gc();
                fadeOut = false;
                // Cleared last, so a load interrupted before step 90 reloads everything on the
                // next run.
                needsReload = false;
                return 100;
        }
        return 0;
    }

    /**
     * Reads the given number of UTF strings into a fresh array.
     */
    private static String[] readStrings(DataInputStream dataInputStream, int count) throws IOException {
        String[] buf = new String[count];
        for (int i = 0; i < count; i++) {
            buf[i] = dataInputStream.readUTF();
        }
        return buf;
    }

    /**
     * Loads the UI string table with the given index, freeing the previous one
     * first, and caches the "player 1/2" labels.
     */
    private static void loadText(int number) {
        String textFile = new StringBuffer().append("/text").append(number).toString();
        animOffset = number;
        // The array sizes are read before the arrays are dropped, because they set how many
        // strings are read back. The file must therefore hold exactly these counts, in this order:
        // message lines, each labelTable row, menu, help, stats, default text, strings.
        int msgCount = messageLines.length;
        int uiA = menuItems.length;
        int uiB = helpLabels.length;
        int uiC = statsTexts.length;
        int uiD = defaultText.length;
        int uiE = strings.length;
        // The old tables are released before reading so that the old and new copies never occupy
        // memory at the same time.
        messageLines = null;
        menuItems = null;
        helpLabels = null;
        statsTexts = null;
        defaultText = null;
        strings = null;
        System.gc();
        try {
            DataInputStream dataInputStream = new DataInputStream(textFile.getClass().getResourceAsStream(textFile));
            messageLines = readStrings(dataInputStream, msgCount);
            for (int i = 0; i < labelTable.length; i++) {
                labelTable[i] = readStrings(dataInputStream, labelTable[i].length);
            }
            menuItems = readStrings(dataInputStream, uiA);
            helpLabels = readStrings(dataInputStream, uiB);
            statsTexts = readStrings(dataInputStream, uiC);
            defaultText = readStrings(dataInputStream, uiD);
            strings = readStrings(dataInputStream, uiE);
            // The labels depend on strings[29], so they can only be rebuilt after the strings
            // table is read.
            labelOne = new StringBuffer().append(strings[29]).append(" 1").toString();
            labelTwo = new StringBuffer().append(strings[29]).append(" 2").toString();
            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /** Enables the full screen, restores options, loads the active text table
     *  and the help/logo images. */
    public GameCanvas() {
        setFullScreenMode(true);
        loadOptions();
        // fadeOut is true only when no "Op" options store exists yet.
        fadeOut = !recordStoreExists("Op");
        loadText(animOffset);
        setScreen(0);
        try {
            String path = "/z.bin";
            DataInputStream st = new DataInputStream(path.getClass().getResourceAsStream(path));
            // Only the presence of the resource is probed. If opening or reading it fails,
            // introPlaying is set.
            st.readByte();
        } catch (Exception e) {
            introPlaying = true;
        }
        try {
            helpImage = Image.createImage("/vu.png");
            startTime = System.currentTimeMillis();
            logoImage = Image.createImage("/d.png");
        } catch (IOException e2) {
        }
        loadFont();
        cachedWidth2 = baseLineHeight;
        bannerY = 73;
    }

    /**
     * Maps a board cell to its on-screen x coordinate in the isometric view.
     */
    private static int toScreenX(int row, int col) {
        // Both diagonals step the x coordinate by 343/20 pixels, with integer division. For
        // example, cell (0,0) gives 17 - 18 = -1, and cell (9,9) gives 6517/20 - 18 = 307.
        return (((row + col + 1) * 343) / 20) - 18;
    }

    /** Maps a board cell to its on-screen y coordinate in the isometric view. */
    private static int toScreenY(int row, int col) {
        // Row and column move y in opposite directions. Cell (0,0) gives 20 + 73 = 93. Cell (0,9)
        // gives 114 + 73 = 187. Cell (9,0) gives -1456/20 = -72, since Java truncates toward zero,
        // so the result is 1.
        return (((col - row + 2) * 208) / 20) + bannerY;
    }

    /**
     * Draws the ship at the cursor, its cells tinted by whether it fits (or,
     * after placement, whether it is fully hit), and blinks the ship sprite.
     */
    private static void drawShip(Graphics graphics, int sprite) {
        boolean placable = true;
        short[][] grid;
        int[] hits;
        if (activeBoard == 0) {
            grid = boardA;
            hits = hitCount;
        } else {
            grid = boardB;
            hits = enemyHitCount;
        }
        // The clamp writes back to the shared cursor, which keeps the whole ship inside the 10x10
        // grid. The first grid index is cursorRow, and a "horizontal" ship extends along that
        // index.
        if (horizontal && cursorRow + shipLengths[sprite] > 10) {
            cursorRow = 10 - shipLengths[sprite];
        } else if (!horizontal && cursorCol + shipLengths[sprite] > 10) {
            cursorCol = 10 - shipLengths[sprite];
        }
        // While placing ships, a cell counts as free only when it holds -1. In every other mode,
        // the tint instead shows whether the ship's hit count equals its length.
        if (gameMode2 == 0) {
            for (int i = 0; i < shipLengths[sprite]; i++) {
                if (horizontal) {
                    placable = placable && grid[cursorRow + i][cursorCol] == -1;
                } else {
                    placable = placable && grid[cursorRow][cursorCol + i] == -1;
                }
            }
        } else {
            placable = (hits[sprite] == shipLengths[sprite]);
        }
        for (int i = 0; i < shipLengths[sprite]; i++) {
            if (horizontal) {
                drawSpriteFrame(graphics, 14, placable ? 4 : 10,
                        boardLeft + toScreenX(cursorRow + i, cursorCol) + 8,
                        boardTop + toScreenY(cursorRow + i, cursorCol) + 2);
            } else {
                drawSpriteFrame(graphics, 14, placable ? 4 : 10,
                        boardLeft + toScreenX(cursorRow, cursorCol + i) + 8,
                        boardTop + toScreenY(cursorRow, cursorCol + i) + 2);
            }
        }
        // frameTick / 10 flips parity every 10 ticks, so the ship sprite is shown for 10 ticks and
        // hidden for 10.
        boolean blink = (frameTick / 10L) % 2 == 0;
        if (blink) {
            drawTileRow(graphics, sprite, cursorRow, cursorCol, horizontal, true);
        }
    }

    /**
     * Draws a wrapped message vertically centred inside a framed box.
     */
    private static void drawCenteredMessage(Graphics graphics, String text) {
        // The first call passes a null Graphics, which only counts the lines. That count centres
        // the text in the 69-pixel box. For example, 3 lines of height 12 start at 70 + (69 - 36)
        // / 2 = 86.
        int lineCount = drawWrappedText(null, 0, text, 104, 104, 162, 1, false);
        drawFrame(graphics, 16, 70, 176, 69, true, true);
        drawWrappedText(graphics, 0, text, 104, 70 + (69 - (lineCount * lineHeight)) / 2, 162, 1, false);
    }

    /**
     * Draws a panel with an optional three-pixel border and an optional
     * filled background.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean multiBorder, boolean filled) {
        // This draws three nested rectangles, each inset by one pixel. The fill starts 3 pixels
        // in, so it sits just inside the innermost line.
        if (multiBorder) {
            graphics.setColor(15902);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(65286);
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        }
        if (filled) {
            graphics.setColor(10772);
            graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
        }
    }

    /**
     * Draws the round summary panel with the scores of one or both players.
     */
    private static void drawStatus(Graphics graphics) {
        StringBuffer stringBuffer = new StringBuffer();
        int localScore;
        // The displayed net score is hitCount2 minus bonusPoints, floored at 0. The same rule
        // applies below to the second player's animStep2 minus baseColumn.
        if ((localScore = hitCount2 - bonusPoints) < 0) {
            localScore = 0;
        }
        stringBuffer.append(new StringBuffer().append("\\").append(strings[41]).append(": ")
                .append(coins).append("\\").append("\\").append(strings[39]).append(": ").append(hitCount2)
                .append("\\").append(strings[36]).append(": -").append(bonusPoints).append("\\").append(strings[40]).append(": ").append(localScore).toString());
        // Without an opponent, the level number (difficulty2 + 1) and the player name are put in
        // front. With an opponent, the text is prefixed with a "P1"-style header, and a second
        // block is appended.
        if (!hasOpponent) {
            stringBuffer.insert(0, new StringBuffer().append(strings[37]).append(" ").append(difficulty2 + 1).append("\\").append(playerName).toString());
        }
        stringBuffer.append(new StringBuffer().append("\\").append(strings[38]).append(": ").append(bestMoves).toString());
        if (hasOpponent) {
            if ((localScore = animStep2 - baseColumn) < 0) {
                localScore = 0;
            }
            stringBuffer.insert(0, new StringBuffer().append(strings[29].charAt(0)).append("1: ").append(playerName).toString());
            stringBuffer.append(new StringBuffer().append("\\\\").append(strings[29].charAt(0)).append("2: ").append(opponentName)
                    .append("\\").append(strings[41]).append(": ").append(failStreak2).append("\\").append("\\")
                    .append(strings[39]).append(": ").append(animStep2).append("\\").append(strings[36]).append(": - ").append(baseColumn).append("\\").append(strings[40])
                    .append(": ").append(localScore).toString());
            stringBuffer.append(new StringBuffer().append("\\").append(strings[38]).append(": ").append(aiPointsTotal).toString());
        }
        drawFrame(graphics, 10, 10, 188, 168, true, true);
        // The extra line is added only after a single-player game on the last level (difficulty2
        // == 9) with every ship sunk.
        if (!hasOpponent && difficulty2 == 9 && allSunk) {
            stringBuffer.append(new StringBuffer().append("\\\\").append(strings[45]).toString());
        }
        drawWrappedText(graphics, 0, stringBuffer.toString(), 104, 20, 178, 1, false);
    }

    /**
     * The table is kept in descending order. A new score is placed after any equal scores, and the
     * tenth entry is dropped. If the score is lower than all ten, the table is left unchanged.
     */
    private static void insertScore(int table, String name, int score) {
        int pos = 0;
        while (pos < 10 && fleetValues[table][pos] >= score) {
            pos++;
        }
        if (pos < 10) {
            for (int i = 8; i >= pos; i--) {
                fleetNames[table][i + 1] = fleetNames[table][i];
                fleetValues[table][i + 1] = fleetValues[table][i];
            }
            fleetValues[table][pos] = score;
            fleetNames[table][pos] = name;
        }
    }

    /**
     * The entries below pos shift up one place. The freed last slot gets value 0, which
     * drawScoreTable leaves out.
     */
    private static void removeScore(int table, int pos) {
        for (int i = pos; i < 9; i++) {
            fleetNames[table][i] = fleetNames[table][i + 1];
            fleetValues[table][i] = fleetValues[table][i + 1];
        }
        fleetNames[table][9] = " ";
        fleetValues[table][9] = 0;
    }

    /** Enters the score for the name, replacing its older entry only when the new score is higher. */
    private static void updateScore(int table, String name, int score) {
        int pos = 0;
        // Names are matched exactly. Because an entry is only ever replaced by one for the same
        // name, each name appears at most once.
        while (pos < 10 && fleetNames[table][pos].compareTo(name) != 0) {
            pos++;
        }
        // A name that is absent is always offered to insertScore. A name that is present is moved
        // only when the new score is strictly higher.
        if ((pos < 10 && fleetValues[table][pos] < score) || pos == 10) {
            if (pos != 10) {
                removeScore(table, pos);
            }
            insertScore(table, name, score);
        }
    }

    /**
     * The table is reloaded from storage first, so the update is applied to the stored scores
     * rather than a possibly stale copy.
     */
    public static void saveLevelScore(int table) {
        syncScores(table, false);
        updateScore(table, playerName, bestMoves);
        syncScores(table, true);
    }

    /**
     * Loads or saves one high-score table from or to its record store
     * (SC / SS), reporting a full store through the message screen.
     */
    private static void syncScores(int table, boolean save) {
        // recordIndex is reset before every load or save, so the reads and writes below start at
        // the first record each time.
        recordIndex = 1;
        String recordStoreName = table == 0 ? "SC" : "SS";
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Saving deletes and recreates the store so that the ten entries are rewritten from
            // scratch, rather than appended after old records.
            if (save && recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            }
            for (int i = 0; i < 10; i++) {
                if (!save) {
                    fleetNames[table][i] = readString();
                    fleetValues[table][i] = readInt2();
                } else {
                    saveString(fleetNames[table][i]);
                    saveInt(fleetValues[table][i]);
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            // On a full store, the message screen is shown. commandCode keeps the current mode so
            // that the game can return to it.
            commandCode = gameMode;
            messages[0] = "Memory full. Hight score could not be saved.";
            setScreen(5);
        } catch (RecordStoreException e2) {
        }
    }

    /**
     * Draws one high-score table with its title and entries.
     */
    private static void drawScoreTable(Graphics graphics, int table) {
        drawFrame(graphics, 10, 10, 188, 168, true, true);
        drawString(graphics, 0, strings[38], 104, 20, 17);
        drawString(graphics, 0, labelTable[4][table], 104, 20 + lineHeight, 17);
        for (int row = 0; row < fleetNames[table].length; row++) {
            // Entries with value 0 or less are not drawn, which hides the padding added by
            // removeScore.
            if (fleetValues[table][row] > 0) {
                drawString(graphics, 0, fleetNames[table][row], 25, (row * lineHeight) + 50, 20);
                drawString(graphics, 0, new StringBuffer().append("").append(fleetValues[table][row]).toString(), 188, (row * lineHeight) + 50, 24);
            }
        }
    }
}
