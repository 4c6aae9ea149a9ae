import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int layoutX = 73;
    public static int layoutY = 314;
    public static final int[] shipAnchorX = {6, 5, 5, 2, 1};
    public static final int[] shipAnchorY = {-5, -7, -6, -13, -7};
    public static final int[] shipSpanX = {9, 10, 10, 9, 7};
    public static final int[] shipSpanY = {-4, -7, -5, -4, -5};
    public static final int[] shipSpeeds = {12, 10, 8, 6, 4};
    public static final int[] shipPoints = {150, 100, 75, 50, 25};
    public static int screen;
    public static int screenStep = 0;
    public static boolean audioDeviceLost = false;
    public static long frameCount = 0L;
    public static long lastFrameTime = 0L;
    public static int frameDelay = 40;
    public static int loadProgress = 0;
    public static int gameMode;
    public static int round;
    public static int previousGameMode;
    public static int savedGameMode;
    public static final int[] shipLengths = {2, 3, 3, 4, 5};
    public static int playerStartScore = 0;
    public static int playerLastShot = 0;
    public static int playerTurnShots = 0;
    public static int playerScore = 0;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static int menuCount = 0;
    public static int volume = 1;
    public static int optionIndex = 0;
    public static int optionOffset = 0;
    public static int enemyStartScore = 0;
    public static int enemyLastShot = 0;
    public static int enemyScore = 0;
    public static int selectionX = 0;
    public static int enemyTurnShots = 0;
    public static int selectionY = 0;
    public static int selectedShip = 0;
    public static int direction = 1;
    public static int timer = 0;
    public static short playerSavedHits;
    public static short enemySavedHits;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int targetCol;
    public static int targetRow;
    public static int[] shipCol;
    public static int[] shipRow;
    public static int[] shipHealth;
    public static boolean[] shipAlive;
    public static boolean shotFired;
    public static boolean shotHit;
    public static short turnCounter;
    public static int[] enemyShipCol;
    public static int[] enemyShipRow;
    public static int[] enemyShipHealth;
    public static boolean[] enemyShipAlive;
    public static boolean playerReady;
    public static boolean enemyReady;
    public static boolean playerStarts;
    public static boolean gameOver;
    public static short[][] playerBoard = new short[10][10];
    public static short[][] enemyBoard = new short[10][10];
    public static int[] playerHitCols = new int[17];
    public static int[] playerHitRows = new int[17];
    public static int playerHitTotal = 0;
    public static int[] enemyHitCols = new int[17];
    public static int[] enemyHitRows = new int[17];
    public static int enemyHitTotal = 0;
    public static int[] effectX = new int[27];
    public static int[] effectY = new int[27];
    public static int effectCount = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean firstRun = true;
    public static int cursorCol = 5;
    public static int cursorRow = 5;
    public static boolean aiming = false;
    public static boolean paused = false;
    public static long pauseTime = 0L;
    public static String[] menuLabels = new String[5];
    public static int heldKeys = 0;
    public static int keyBits = 0;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static boolean keyRepeat = false;
    public static String messageTitle = "";
    public static String messageText = "";
    public static final String[] admiralNames = {"C. Nimitz", "I. Yamamoto", "K. D\u00f6nitz", "B. Ramsay", "E. King",
            "F. Darlan", "W. Leahy", "C. Lockwood", "L.Mountbatten", "K.Puttkammer"};
    public static boolean soundEnabled = false;
    public static final String[] soundFiles = {"/shot.mid", "/flyingplane.mid", "/torpedo.mid", "/missile.mid", "/radar.mid",
            "/splash.mid", "/hit.mid", "/missed.mid", "/messagebox.mid", "/ingamemenu.mid", "/menorcut.mid",
            "/mxpearlharborcut.mid"};
    public static Player[] players = new Player[1];
    public static int currentPlayerIndex = 0;
    public static int currentSound = 0;
    public static boolean vibrationEnabled = false;
    public static Display display;
    public static int transitionStep = 0;
    public static int animStage = 0;
    public static int transitionTimer = 0;
    public static int fadeLevel = 0;
    public static int fadeStep = 0;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static int playerSide = 0;
    public static int opponentIndex = 0;
    public static boolean showGrid = false;
    public static int[] playerWeapons = new int[6];
    public static int selectedWeapon = 0;
    public static int enemyWeapon;
    public static int[] enemyWeapons = new int[6];
    public static int weaponCursor = 0;
    public static int projectileX;
    public static int projectileY;
    public static boolean firstShot = true;
    public static final char[][] keypadChars = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}, {' '}};
    public static String playerName;
    public static String opponentName;
    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static int caretPos = 0;
    public static boolean multiTapActive = false;
    public static int multiTapIndex = 0;
    public static int pressedKey;
    public static int lastPressedKey = -1;
    public static long lastTapTime;
    public static String[] softKeyLabels = new String[5];
    public static String[][] textGroups = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static String[] menuItems = new String[4];
    public static String[] optionItems = new String[6];
    public static String[] helpLines = new String[8];
    public static String[] aboutLines = new String[1];
    public static String[] texts = new String[54];
    public static Object soundLock = new Object();
    public static boolean needsRepaint = true;
    public static boolean busy = false;
    public static boolean running = true;
    public static boolean loaded = false;
    public static boolean exiting = false;
    public static long messageTime;
    public static Image logoImage;
    public static Image splashImage;
    public static long startTime;
    public static String[][] highScoreNames = new String[2][10];
    public static int[][] highScores = new int[2][10];
    public static int highScoreRank = 0;
    public static boolean newHighScore = false;
    public static boolean highScoresLoaded = false;
    public static short difficulty = 1;
    public static Image boardImage = null;
    public static Graphics boardGraphics;
    public static boolean boardDirty = true;
    public static int animFrame = 0;
    public static int[][] shipSpriteRects = {{4, 18, 24, 8}, {6, 18, 29, 9}, {6, 18, 26, 8}, {6, 25, 31, 10}, {8, 24, 33, 12}};
    public static boolean shipsVisible = true;
    public static Image radarImage;
    public static Graphics radarGraphics;
    public static int memoryLimit = 106496;
    public static String[] loadedTexts;
    public static boolean textsLoaded = false;
    public static boolean imagesLoaded = false;
    public static int loadStep = 0;
    public static boolean twoPlayerMode = false;
    public static String player1Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 1").toString();
    public static String player2Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 2").toString();
    public static boolean freePlay = false;
    public static int activeBoard = 0;
    public static boolean battleStarted = false;
    public static boolean freePlayActive = false;
    public static final int[] levelHitChance = {60, 50, 40, 20, 10, 5, 0, 0, 0, 0};
    public static final int[] levelHitBonus = {15, 15, 10, 10, 5, 5, 0, 0, 0, 0};
    public static final boolean[] levelUsesHeatMap = {false, false, false, false, true, true, true, true, true, true};
    public static int[][] levelWeapons = {{0, 0, 0, 0, 1, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2},
            {1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 1, 1, 1, 1, 2, 2, 2, 2}};
    public static final int[] levelRewards = {10, 15, 20, 25, 35, 50, 60, 70, 80, 100};
    public static int playerRoundScore;
    public static int enemyRoundScore;
    public static int level = 0;
    public static boolean menuOpen = false;
    public static boolean helpOpen = false;
    public static boolean aboutOpen = false;
    public static boolean optionsOpen = false;
    public static boolean confirmOpen = false;
    public static boolean exitConfirm = false;
    public static boolean soundConfirm = false;
    public static boolean scoresOpen = false;
    public static boolean resumingGame = false;
    public static RecordStore recordStore = null;
    public static boolean saveExists = false;
    public static int saveSlot = 0;
    public static int maxProgress = 100;
    public static int progress = 0;
    public static int stage = 1;
    public static int statShots = 0;
    public static int statHits = 0;
    public static int statMisses = 0;
    public static int statSunk = 0;
    public static final int[] panelMargins = {30, 20, 20, 30};
    public static short[][] heatMap = new short[10][10];
    public static short[][] enemyHeatMap = new short[10][10];
    public static int aiTargetCol = 0;
    public static int aiTargetRow = 0;
    public static boolean aiSearching = true;
    public static int aiDirection;
    public static int aiStep = 0;
    public static int[] aiCandidates = new int[5];
    public static boolean[] weaponUsed = new boolean[6];
    public static int explosionFrame = 0;
    public static int explosionDelay = 35;
    public static Image leftPanelImage;
    public static Image rightPanelImage;
    public static Graphics leftPanelGraphics;
    public static Graphics rightPanelGraphics;
    public static boolean leftPanelDirty = false;
    public static boolean rightPanelDirty = false;
    public static int scrollStartX = 0;
    public static int scrollStartY = 0;
    public static int scrollEndX = 0;
    public static int scrollEndY = 0;
    public static boolean playerAttacked = false;
    public static boolean enemyAttacked = false;
    public static boolean planeFlying = false;
    public static boolean torpedoRunning = false;
    public static boolean missileFlying = false;
    public static int attackCount = 0;
    public static boolean targetLocked = false;
    public static boolean[] sunkShown;
    public static boolean radarActive = false;
    public static int radarFrame = 0;
    public static boolean splashActive = false;
    public static final int[] planePathX = {9, 18, 27, 36, 44};
    public static final int[] planePathY = {-25, -19, -13, -8, -4};
    public static final int[] planeReturnX = {93, 84, 75, 66, 58};
    public static final int[] planeReturnY = {25, 19, 13, 8, 4};
    public static int planeFrame = 0;
    public static final int[] circleOffsetX = {-44, -35, -24, -13, -3, 9, 20, 30, 39, 48, 56, 63, 66, 64, 57, 48, 39, 29, 18, 7,
            -3, -13, -24, -35, -44, -53, -60, -67, -69, -66, -59, -52};
    public static final int[] circleOffsetY = {-24, -27, -29, -32, -32, -32, -30, -28, -25, -21, -16, -10, 0, 8, 16, 22, 26, 29,
            31, 33, 33, 33, 30, 28, 25, 21, 16, 8, 0, -10, -16, -21};
    public static int waveFrame = 1;
    public static int waveOffset = 0;
    public static int waveSpeed = 2;
    public static int waveDirection = 1;
    public static int waveTimer = 0;
    public static boolean hintShown = false;
    public static boolean tutorialShown = false;
    private static boolean introPlayed = false;
    public static int introStep = 0;
    public static boolean introDone = false;
    public static int scrollTextOffset = 0;
    public static String statusText = "";
    public static int statusColor;
    public static boolean statusVisible = false;
    private static String resourcePath;
    private static String[] imageNames;
    private static Image[] images;
    private static int[][][] frameRects;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static int[] frameCounts;
    private static boolean imagesReady;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipIndex;
    private static Image[] fontImages = null;
    private static short[] glyphX;
    private static short[] glyphY;
    private static short[] glyphWidth;
    private static short[] glyphHeight;
    private static short[] glyphOffset;
    public static boolean cheatActive = false;
    public static short cheatStep = 0;
    public static int cheatTimer = 0;
    public static short bonusStep = 0;
    public static int bonusX = 0;
    public static int bonusY = 0;
    public static int bonusTimer = 0;
    public static int bonusFrame = 0;
    public static int bonusValue = 0;
    public static int bonusType;
    public static int sunkPlayer = 0;
    public static int sunkEnemy = 0;
    public static int damagePlayer = 0;
    public static int damageEnemy = 0;
    public static String resultText = "";
    public static boolean showResult = true;
    public static int resultStep = 0;
    public static int resultTimer = 0;
    public static int resultScore = 0;
    public static int resultBonus = 0;
    public static int resultTotal = 0;
    public static int resultRank;
    public static int medalCount = 0;
    public static int medalIndex = 0;
    public static int medalTimer = 0;
    public static int medalFrame = 0;
    public static int medalType;
    public static boolean medalShown = false;
    public static int endTimer = 0;
    public static int endStep = 0;
    public static int endState;

    // Parabolic flight path; the direction depends on which board is under attack.
    private static void updateProjectile(int step) {
        // Height term of the arc: it is negative while step squared is below 4890 (step under
        // about 70) and rises as step moves from 0. Example: step 0 gives -24450, step 30 gives
        // -19950.
        int height = 5 * step * step - 24450;
        // Mode 3 flies right to left and uses a flatter divisor (450) than the opposite direction
        // (100), so the same step gives a smaller vertical offset on that board.
        if (gameMode == 3) {
            // Step 0 starts at x 420 and every step moves 6 units; the final halving turns this
            // into 210 screen units, so step 70 reaches 0.
            projectileX = -6 * step + 420;
            projectileY = height / 450;
        } else {
            projectileX = 6 * step - 420;
            projectileY = height / 100;
        }
        // The halving is applied after both branches, so both directions cover half the raw
        // horizontal distance.
        projectileX /= 2;
    }

    // Name entry with multi-tap keypad input.
    private static void drawNameEntry(Graphics g) {
        // The caret is drawn relative to the text's centre point 109, matching the anchor used by
        // the drawString call below.
        drawFrame(g, 67, 99, 85, 17, true, true);
        drawString(g, 0, nameBuffer.toString(), 109, 104, 17);
        // The caret blinks on even frames but stays steady while a multi-tap letter is still being
        // cycled.
        if (frameCount % 2 == 0 || multiTapActive) {
            // Caret x is the centre 109 minus half the full text width plus the width of the text
            // before the caret. Example: full width 40 and prefix width 10 give 109 - 20 + 10 =
            // 99.
            int width = 109 + (measureText(nameBuffer.toString().substring(0, caretPos).toUpperCase()) - (measureText(nameBuffer.toString().toUpperCase()) / 2));
            g.setColor(16777215);
            g.drawLine(width, 104, width, 112);
        }
        // After 2 seconds without a tap the pending letter is committed, so the next press of the
        // same key starts a new letter instead of cycling.
        if (lastTapTime + 2000 < System.currentTimeMillis() && multiTapActive) {
            multiTapActive = false;
            lastPressedKey = -1;
        }
        // Bit 16384 deletes the character left of the caret; with an empty prefix it leaves name
        // entry and restores the default soft-key labels.
        if ((keyBits & 16384) != 0) {
            if (caretPos > 0) {
                nameBuffer.deleteCharAt(caretPos - 1);
                // When the name becomes empty, the labels are switched so the right soft key is
                // blank.
                if (nameBuffer.length() == 0) {
                    setPlayerNames(texts[4], "");
                }
                multiTapActive = false;
                lastPressedKey = -1;
                caretPos--;
            } else {
                setScreen(2);
                setPlayerNames(texts[4], texts[3]);
                animStage = 2;
            }
            // keyBits is cleared after each handled key so a single press acts only once across
            // repeated frame calls.
            keyBits = 0;
        } else if ((keyBits & 4) != 0) {
            if (caretPos > 0) {
                caretPos--;
                multiTapActive = false;
                lastPressedKey = -1;
            }
            keyBits = 0;
        } else if ((keyBits & 8) != 0) {
            if (caretPos < nameBuffer.length()) {
                caretPos++;
                multiTapActive = false;
                lastPressedKey = -1;
            }
            keyBits = 0;
        } else {
            // Digit keys are checked from bit 65536 (key 0) through bit 4096 (key 9); frames with
            // no digit bit return without touching keyBits.
            if ((keyBits & 65536) != 0) {
                pressedKey = 0;
            } else if ((keyBits & 16) != 0) {
                pressedKey = 1;
            } else if ((keyBits & 32) != 0) {
                pressedKey = 2;
            } else if ((keyBits & 64) != 0) {
                pressedKey = 3;
            } else if ((keyBits & 128) != 0) {
                pressedKey = 4;
            } else if ((keyBits & 256) != 0) {
                pressedKey = 5;
            } else if ((keyBits & 512) != 0) {
                pressedKey = 6;
            } else if ((keyBits & 1024) != 0) {
                pressedKey = 7;
            } else if ((keyBits & 2048) != 0) {
                pressedKey = 8;
            } else if ((keyBits & 4096) != 0) {
                pressedKey = 9;
            } else {
                return;
            }
            multiTapActive = true;
            lastTapTime = System.currentTimeMillis();
            // A new key inserts its first letter at the caret, but only while the name has fewer
            // than 8 characters; the ninth letter is dropped.
            if (lastPressedKey != pressedKey) {
                lastPressedKey = pressedKey;
                multiTapIndex = 0;
                if (nameBuffer.length() < 8) {
                    caretPos++;
                    nameBuffer.insert(caretPos - 1, keypadChars[pressedKey][multiTapIndex]);
                    // The first character typed switches the soft-key labels from their empty-name
                    // state.
                    if (nameBuffer.length() == 1) {
                        setPlayerNames(texts[2], texts[3]);
                    }
                }
            } else {
                // Pressing the same key again wraps through that key's letters. Example: key 7
                // cycles P, Q, R, S, 7, then returns to P.
                multiTapIndex = multiTapIndex == keypadChars[pressedKey].length - 1 ? 0 : multiTapIndex + 1;
                // This replaces the character just before the caret. It depends on the earlier
                // insert having left the caret right after that character.
                nameBuffer.setCharAt(caretPos - 1, keypadChars[pressedKey][multiTapIndex]);
            }
            keyBits = 0;
        }
    }

    /**
     * Each of these helpers waits 70 ms on soundLock and then runs the player call on a new
     * thread, so the caller never blocks on media setup.
     */
    private static void playMusicLater(int index) {
        if (soundEnabled) {
            final int i = index;
            try {
                synchronized (soundLock) {
                    soundLock.wait(70);
                }
            } catch (InterruptedException iex) {
            }
            new Thread() {
                public final void run() {
                    GameCanvas.playMusic(i);
                }
            }.start();
        }
    }

    private static void stopMusicAsync() {
        try {
            synchronized (soundLock) {
                soundLock.wait(70);
            }
        } catch (InterruptedException iex) {
        }
        new Thread() {
            public final void run() {
                GameCanvas.stopMusic();
            }
        }.start();
    }

    private static void setLoopCountLater(int count) {
        final int n = count;
        try {
            synchronized (soundLock) {
                soundLock.wait((long) 70);
            }
        } catch (InterruptedException iex) {
        }
        new Thread() {
            public final void run() {
                GameCanvas.setLoopCount2(n);
            }
        }.start();
    }

    private static void closeMusicLater(int id) {
        try {
            synchronized (soundLock) {
                soundLock.wait((long) 70);
            }
        } catch (InterruptedException iex) {
        }
        new Thread() {
            public final void run() {
                GameCanvas.closeMusic();
            }
        }.start();
    }

    /**
     * Any running track is stopped and closed before a new player is built. Only slot 0 of players
     * is ever used.
     */
    public static void playMusic(int id) {
        if (soundEnabled) {
            try {
                stopMusic();
                createMusicPlayer(id);
                currentSound = id;
                currentPlayerIndex = 0;
                players[0].start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The player is rewound to 0 before closeMusic, which also clears the slot to null even if
     * close throws.
     */
    public static void stopMusic() {
        try {
            if (players[currentPlayerIndex] != null) {
                players[currentPlayerIndex].stop();
                players[currentPlayerIndex].setMediaTime(0);
            }
            closeMusic();
        } catch (Exception e) {
        }
    }

    private static void requestStopMusic() {
        stopMusicAsync();
    }

    private static void vibrate(int duration) {
        try {
            display.vibrate(duration);
        } catch (Exception e) {
        }
    }

    /**
     * With now set, the player is closed because the audio device was lost. Otherwise music
     * restarts only on the screens and modes listed here.
     */
    private static void restartCurrentMusic(boolean now) {
        if (now) {
            closeMusicLater(currentPlayerIndex);
        } else if (gameMode == 6 || screen == 2 || screen == 6 || screen == 5 || screen == 7 || screen == 12 || screen == 8 || gameMode == 0 || gameMode == 8) {
            playMusicLater(currentSound);
        }
    }

    /**
     * Event names are compared with ==; this only matches when the implementation passes the
     * interned PlayerListener constants.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        try {
            // Rewinding at end of media lets a player with a remaining loop count start again from
            // the beginning.
            if (event == "endOfMedia") {
                try {
                    p.setMediaTime(0);
                } catch (Exception e) {
                }
            } else if (event == "deviceUnavailable") {
                audioDeviceLost = true;
                restartCurrentMusic(true);
            }
        } catch (Exception e) {
        }
    }

    public static void setLoopCount2(int count) {
        try {
            players[0].setLoopCount(count);
        } catch (Exception e) {
        }
    }

    public static void closeMusic() {
        try {
            if (players[0] != null) {
                players[0].close();
            }
        } catch (Exception e) {
        }
        players[0] = null;
    }

    private static void createMusicPlayer(int id) {
        try {
            Player p;
            (p = Manager.createPlayer(soundFiles.getClass().getResourceAsStream(soundFiles[id]), "audio/midi")).realize();
            p.prefetch();
            p.addPlayerListener(cMIDlet.canvas);
            players[0] = p;
            // Background tracks loop forever, effects play once.
            if (id == 5 || id == 9) {
                setLoopCount2(-1);
            } else {
                setLoopCount2(1);
            }
        } catch (Exception e) {
        }
    }

    private static void resetSoundFlags() {
        try {
            startAnimation(1, 1, 1);
            // Animations 1 and 60 to 69 receive one flag value, and 0 and 43 to 51 receive
            // another; any failure stops the rest of the calls.
            for (int i = 60; i <= 69; i++) {
                startAnimation(i, 1, 1);
            }
            startAnimation(0, 0, 1);
            for (int i2 = 43; i2 <= 51; i2++) {
                startAnimation(i2, 0, 1);
            }
        } catch (Exception e) {
        }
    }

    private static void prepareTurn() {
        if (!freePlay) {
            // Sides 0 and 1 face opponents 3 or 2, and other sides face 1 or 0; the switch happens
            // at level 5.
            if (playerSide == 1 || playerSide == 0) {
                opponentIndex = level < 5 ? 3 : 2;
            } else {
                opponentIndex = level < 5 ? 1 : 0;
            }
            opponentName = textGroups[2][opponentIndex];
        }
        // On resume the saved weapon counts are kept and the resume flag is consumed here, so
        // later calls reset again.
        if (!resumingGame) {
            if (levelUsesHeatMap[level]) {
                updateHeatBoard();
            }
            for (int i = 1; i <= 5; i++) {
                // Weapon slots 1 to 5 read row i-1 of levelWeapons for the current level. Slot 0
                // is always set to 9 below, even when resuming.
                playerWeapons[i] = enemyWeapons[i] = levelWeapons[i - 1][level];
            }
        } else {
            resumingGame = false;
        }
        enemyWeapons[0] = 9;
        playerWeapons[0] = 9;
    }

    private static void initGameState() {
        drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
        drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
        if (!resumingGame) {
            playerAttacked = false;
            enemyAttacked = false;
            setMenuState(0);
            round = 1;
            activeBoard = 0;
            boardOffsetX = 0;
            boardOffsetY = 0;
            // nextInt can be negative, but any even value, negative or not, gives remainder 0, so
            // the test splits on parity.
            playerStarts = new Random(System.currentTimeMillis()).nextInt() % 2 == 0;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    // -1 marks an untouched cell on both boards.
                    playerBoard[i][j] = -1;
                    enemyBoard[i][j] = -1;
                    heatMap[i][j] = 0;
                }
            }
            shipCol = new int[5];
            shipRow = new int[5];
            enemyShipCol = new int[5];
            enemyShipRow = new int[5];
            enemyShipHealth = new int[5];
            shipHealth = new int[5];
            shipAlive = new boolean[5];
            enemyShipAlive = new boolean[5];
            for (int i = 0; i <= 4; i++) {
                // -1 positions mean the ship has not been placed. Health starts at the ship's
                // length (2 to 5).
                shipCol[i] = shipRow[i] = enemyShipCol[i] = enemyShipRow[i] = -1;
                enemyShipHealth[i] = shipHealth[i] = shipLengths[i];
                enemyShipAlive[i] = true;
                shipAlive[i] = true;
            }
            turnCounter = 0;
            aiSearching = true;
            playerRoundScore = 0;
            enemyRoundScore = 0;
            playerHitTotal = 0;
            enemyHitTotal = 0;
            playerTurnShots = 0;
            enemyTurnShots = 0;
            playerLastShot = 0;
            enemyLastShot = 0;
            // Totals start from the carried-over start scores, not from zero.
            playerScore = playerStartScore;
            enemyScore = enemyStartScore;
        } else {
            activeBoard = 0;
            // Resuming redraws the shot marks on both boards by switching activeBoard before each
            // call.
            drawMarks(bufferGraphics);
            activeBoard = 1;
            drawMarks(bufferGraphics);
            if (!freePlay) {
                // Offsets -183 and -106 match the second board copy drawn at 183,106 above.
                boardOffsetX = gameMode == 2 ? -183 : 0;
                boardOffsetY = gameMode == 2 ? -106 : 0;
                // gameMode is overwritten temporarily so drawShips draws each board in its own
                // mode, and it is then replaced by setMenuState(savedGameMode).
                gameMode = 2;
                activeBoard = 0;
                drawShips(bufferGraphics, false);
                gameMode = 3;
                activeBoard = 1;
                drawShips(bufferGraphics, true);
            } else {
                // In free play the offset test is inverted compared with the campaign branch.
                boardOffsetX = gameMode != 2 ? -183 : 0;
                boardOffsetY = gameMode != 2 ? -106 : 0;
            }
            setMenuState(savedGameMode);
        }
        // Attack state is kept only in free play when saved hits exist.
        if (!freePlay || enemySavedHits == 0 && playerSavedHits == 0) {
            attackCount = 0;
            playerAttacked = false;
            enemyAttacked = false;
        }
        cursorCol = 5;
        cursorRow = 5;
        targetCol = cursorCol;
        targetRow = cursorRow;
        targetLocked = false;
        scrollY = 0;
        scrollX = 0;
        // An x of 1000 places the projectile off screen until a shot starts.
        projectileX = 1000;
        projectileY = 0;
        aiming = false;
        shotFired = false;
        boardDirty = true;
        keyBits = 0;
        effectCount = 0;
        battleStarted = false;
        freePlayActive = freePlay;
        if (freePlay) {
            // Free play always uses level 9, the last entry of every level table.
            level = 9;
        }
        System.gc();
    }

}
