/*
 * Runs a two-board naval battle game on a 208-pixel-square MIDP canvas, and all of its state lives
 * in static fields of this one class. run() repaints at frameDelay intervals until screen becomes
 * 4. paint() dispatches on screen, and screen 3 hands each frame to renderState, a state machine
 * on gameMode that covers placement, both attack turns, dialogs, the in-game menu and saving.
 * keyPressed ORs key bits into keyBits, and most handlers act on the bits they know and then write
 * 0 so a press acts once. Both boards are drawn into one off-screen buffer that is scrolled and
 * slid into view, sprites and the bitmap font come from data.bin and font.bin, MIDI is mostly
 * started and stopped on short-lived threads, and scores, options and saved games are kept in
 * record stores.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Added to every toScreenY result, so it shifts the whole isometric grid down inside the board
     * buffer. The constructor sets it to 73 again.
     */
    public static int boardTop = 73;
    /**
     * Height of the board buffer image that runSetupStep creates, which is 526 pixels wide by this
     * value.
     */
    public static int layoutY = 314;
    /**
     * Pixel offsets from a ship's first cell to its first sprite frame, indexed by ship 0..4.
     * drawShipSprite uses this Anchor pair for a vertical ship and the Span pair below for a
     * horizontal one.
     */
    public static final int[] shipAnchorX = {6, 5, 5, 2, 1};
    public static final int[] shipAnchorY = {-5, -7, -6, -13, -7};
    public static final int[] shipSpanX = {9, 10, 10, 9, 7};
    public static final int[] shipSpanY = {-4, -7, -5, -4, -5};
    /**
     * Indexed by ship, like shipLengths. For each hit that does not sink, shootCell adds
     * shipHitPoints times the multiplier. On the hit that sinks, it adds shipSinkPoints plus one
     * such hit value. At multiplier 1, ship 0 scores 12 for its first hit and 150 + 12 when it
     * sinks.
     */
    public static final int[] shipHitPoints = {12, 10, 8, 6, 4};
    public static final int[] shipSinkPoints = {150, 100, 75, 50, 25};
    /**
     * Top-level screen that paint dispatches on. Screen 3 runs the game through renderState, and
     * screen 4 ends the loop in run.
     */
    public static int screen;
    public static int splashStep = 0;
    /**
     * Set by hideNotify and by a lost audio device. While it is true, paint shows texts[11] and
     * waits for any key before the game goes on.
     */
    public static boolean interrupted = false;
    public static long frameCount = 0L;
    public static long lastFrameTime = 0L;
    /**
     * Minimum milliseconds between frames in run. animateShutter sets it to 0 while a board slides
     * and back to 40 when the slide ends.
     */
    public static int frameDelay = 40;
    public static int screenTicks = 0;
    /**
     * Current state of renderState: 0 placement, 1 start of battle, 2 the first side's attack, 3
     * the opponent's attack, 4 dialog, 5 result, 6 in-game menu, 7 confirmation, 8 fleet edit, 9
     * saving, 10 status, 11 two-player continue, 12 in-game options.
     */
    public static int gameMode;
    /**
     * Stays 1 in normal play. A quick reveal sets it to 3 when used in state 2 and to 2 when used
     * in state 3. When placement state 0 counts five ships again, it hands the turn to state 3 or
     * 2 and sets round back to 1.
     */
    public static int round;
    /**
     * previousGameMode is the state or screen that a dialog returns to once dismissed.
     * savedGameMode is the attack state to resume from the in-game menu, and it is also written
     * into saved games.
     */
    public static int previousGameMode;
    public static int savedGameMode;
    /**
     * Lengths of ships 0..4. Their sum, 17, sizes the hit-coordinate arrays below, since each ship
     * cell can be hit only once.
     */
    public static final int[] shipLengths = {2, 3, 3, 4, 5};
    /**
     * Score at the start of the current level. setGameMode(10) raises it to the damage-reduced
     * score when that is higher, and this is the value that goes into the high-score table.
     */
    public static int playerStartScore = 0;
    public static int playerLastShot = 0;
    public static int playerTurnShots = 0;
    public static int playerScore = 0;
    public static int playerRoundPoints = 0;
    public static int shipsSunkByPlayer = 0;
    public static int playerHitStreak = 0;
    /**
     * Grows from 1 up to 5 on consecutive plain-bomb hits in advanced mode, and any miss drops it
     * back to 1. Each hit's points are multiplied by it.
     */
    public static int playerMultiplier = 1;
    /**
     * Raised by 5 for each hit the opponent lands on the player's fleet. The status screen and
     * setGameMode(10) subtract it from the player's gains.
     */
    public static int playerDamage = 0;
    public static int optionOffset = 0;
    public static int enemyStartScore = 0;
    public static int enemyLastShot = 0;
    public static int enemyScore = 0;
    public static int enemyRoundPoints = 0;
    public static int enemyTurnShots = 0;
    public static int shipsSunkByEnemy = 0;
    public static int enemyHitStreak = 0;
    public static int enemyMultiplier = 1;
    public static int enemyDamage = 0;
    /**
     * Rounds won by each side in a session. They are saved with the game, shown on the status
     * screen, and decide whether hints are replayed in two-player games.
     */
    public static short playerWins;
    public static short enemyWins;
    /**
     * Off-screen image of both boards. The player's board sits at the origin and the opponent's at
     * (183, 106). Drawing for the second board therefore translates by that amount, and the board
     * offsets run from 0 to -183 and -106.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int targetCol;
    public static int targetRow;
    /**
     * Position and state of the player's ships, indexed by ship. A column of -1 marks an unplaced
     * ship. Health starts at the ship's length and reaches 0 when it sinks, and a vertical ship
     * extends along the first board index.
     */
    public static int[] shipCol;
    public static int[] shipRow;
    public static int[] shipHealth;
    public static boolean[] shipVertical;
    public static boolean playerSankShip;
    public static boolean playerShotHit;
    public static short currentShip;
    /**
     * Same layout as the player's ship arrays, for the opponent's fleet.
     */
    public static int[] enemyShipCol;
    public static int[] enemyShipRow;
    public static int[] enemyShipHealth;
    public static boolean[] enemyShipVertical;
    public static boolean enemySankShip;
    public static boolean enemyShotHit;
    /**
     * Chosen at random in initGameState. State 1 starts the battle in state 2 when it is set, and
     * in state 3 otherwise.
     */
    public static boolean playerStarts;
    /**
     * allShipsSunk sets this to whether the opponent's fleet is the one that went down, which
     * decides win or loss in states 5 and 10.
     */
    public static boolean enemyFleetSunk;
    /**
     * Board cells indexed [first][second]: -1 is empty water, 0..4 the id of the ship there, -100
     * a miss and -101 a hit.
     */
    public static short[][] playerBoard = new short[10][10];
    public static short[][] enemyBoard = new short[10][10];
    /**
     * Coordinates of hits on the opponent's board, in order, up to its 17 ship cells.
     * drawHitMarkers animates one marker for each.
     */
    public static int[] playerHitCols = new int[17];
    public static int[] playerHitRows = new int[17];
    public static int playerHitTotal = 0;
    public static int[] enemyHitCols = new int[17];
    public static int[] enemyHitRows = new int[17];
    public static int enemyHitTotal = 0;
    /**
     * Cells shot during a two-player turn. They flash when the other side looks at its own board,
     * and confirming that view clears effectCount.
     */
    public static int[] effectX = new int[27];
    public static int[] effectY = new int[27];
    public static int effectCount = 0;
    public static int placeCol = 0;
    public static int placeRow = 0;
    public static boolean placingVertical = true;
    public static int cursorCol = 5;
    public static int cursorRow = 5;
    public static boolean shotInProgress = false;
    public static boolean turnPlanned = false;
    public static long pauseTime = 0L;
    /**
     * Dialog texts for state 4. At most five are filled at once, one per ship sunk by a single
     * attack, and messageIndex points at the one on show.
     */
    public static String[] messages = new String[5];
    public static int messageIndex = 0;
    /**
     * Set of currently pressed keys, built from keyToMask. Handlers test their bits and write 0
     * once a press is used, which also drops any other held keys.
     */
    public static int keyBits = 0;
    /**
     * Where the board buffer is drawn. (0, 0) shows the player's board and (-183, -106) the
     * opponent's, and animateShutter slides between the two.
     */
    public static int boardOffsetX;
    public static int boardOffsetY;
    /**
     * True while animateShutter is still sliding the boards. Most states skip input and side
     * panels until it clears.
     */
    public static boolean shutterMoving = false;
    public static String leftSoftKeyLabel = "";
    public static String rightSoftKeyLabel = "";
    public static final String[] admiralNames = {"C. Nimitz", "I. Yamamoto", "K. D\u00f6nitz", "B. Ramsay", "E. King",
            "F. Darlan", "W. Leahy", "C. Lockwood", "L.Mountbatten", "K.Puttkammer"};
    public static boolean soundEnabled = false;
    public static final String[] soundFiles = {"/shot.mid", "/flyingplane.mid", "/torpedo.mid", "/missile.mid", "/radar.mid",
            "/splash.mid", "/hit.mid", "/missed.mid", "/messagebox.mid", "/ingamemenu.mid", "/menorcut.mid",
            "/mxpearlharborcut.mid"};
    /**
     * One MIDI player slot. playMusic replaces it and closeMusic sets it to null.
     */
    public static Player[] players = new Player[1];
    public static int currentPlayerIndex = 0;
    public static int currentSound = 0;
    public static boolean vibrationEnabled = false;
    public static Display display;
    public static int language = 0;
    /**
     * Menu page shown by drawMainScreen and driven by processInput: 0 main, 2 commander choice, 3
     * options, 4 game type, 5 language, 6 level choice, 8 an accepted overwrite.
     */
    public static int menuId = 0;
    public static int menuCursor = 0;
    public static int cachedPanelWidth = 0;
    public static int cachedPanelHeight = 0;
    public static Image panelSideEdge;
    public static Image panelTopEdge;
    /**
     * Portrait index into sprite slot 12 and into the names in textGroups[2], one for each side.
     */
    public static int playerCommander = 0;
    public static int opponentCommander = 0;
    public static boolean showGrid = false;
    /**
     * Ammo per weapon slot. Slot 0 is the plain bomb and holds 9, which drawPlayerCard shows as
     * '@'. Slots 1..5 are filled from levelWeapons at the start of a level and emptied when the
     * matching ship sinks.
     */
    public static int[] playerWeapons = new int[6];
    public static int selectedWeapon = 0;
    public static int playerLastWeapon;
    public static int[] enemyWeapons = new int[6];
    /**
     * Step of the bomb arc fed to updateProjectile. A shot sets it to 10, and phase 0 counts it up
     * to 70.
     */
    public static int shotStep = 0;
    /**
     * Current projectile position. A projectileX of 1000 means no flight has started, and phases 2
     * and 3 keep the position in hundredths of a pixel.
     */
    public static int projectileX;
    public static int projectileY;
    /**
     * Advanced mode enables the weapon switch, multipliers and weapon hints. It also selects the
     * LS, GS and GSM stores rather than LC, GC and GCM.
     */
    public static boolean advancedMode = true;
    /**
     * Letters cycled by repeated presses of each keypad digit in drawNameEntry, one row per digit.
     */
    public static final char[][] keypadChars = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}, {' '}};
    public static String playerName;
    public static String opponentName;
    /**
     * Name being edited on screen 9. drawNameEntry keeps it at 8 characters or fewer.
     */
    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static int caretPos = 0;
    public static boolean multiTapActive = false;
    public static int multiTapIndex = 0;
    public static int pressedKey;
    public static int lastPressedKey = -1;
    public static long lastTapTime;
    public static String[] shipNames = new String[5];
    /**
     * The array sizes here fix how many strings loadText reads for each group. Row 2 holds the
     * commander names and row 4 the high-score table titles.
     */
    public static String[][] textGroups = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static String[] gameMenuItems = new String[4];
    public static String[] weaponNames = new String[6];
    public static String[] hintTexts = new String[8];
    public static String[] helpText = new String[1];
    /**
     * Main UI string table of 54 entries, filled by loadText in file order.
     */
    public static String[] texts = new String[54];
    /**
     * Used only as the monitor for a timed 70 ms wait before each sound thread starts.
     */
    public static Object soundLock = new Object();
    /**
     * True until runLoadStep finishes once. Later visits free the previous level's data instead of
     * reading data.bin again.
     */
    public static boolean needsFullLoad = true;
    /**
     * True from the last name entry until the game is left. While it is set, screen 0 runs
     * runSetupStep instead of runLoadStep.
     */
    public static boolean inGame = false;
    public static boolean firstLoad = true;
    public static boolean firstLaunch = false;
    /**
     * Set when /z.bin cannot be read. Demo mode limits each level to six minutes, refuses advanced
     * mode, skips the in-game save and does not advance the level.
     */
    public static boolean demoMode = false;
    public static long demoStartTime;
    public static Image logoImage;
    public static Image splashImage;
    public static long startTime;
    /**
     * Two tables of ten entries. Table 0 is stored in "SC" and table 1 in "SS", and saveLevelScore
     * uses table 1 for advanced mode.
     */
    public static String[][] highScoreNames = new String[2][10];
    public static int[][] highScores = new int[2][10];
    public static int scoreTable = 0;
    public static boolean titleByShooter = false;
    public static boolean showWeaponPicture = false;
    /**
     * Weapon slot whose unlock message is checked next after placement. It steps from 1 to 5 each
     * level.
     */
    public static short unlockWeapon = 1;
    public static Image weaponLabelImage = null;
    public static Graphics weaponLabelGraphics;
    public static boolean weaponLabelDirty = true;
    /**
     * Vertical slide of the weapon card, in 10-bit fixed point.
     */
    public static int cardOffsetY = 0;
    /**
     * For each ship, entry 0 is the number of frames over both orientations, entry 1 the x step
     * between frames and entry 3 the y step. drawShipSprite reads these.
     */
    public static int[][] shipSpriteRects = {{4, 18, 24, 8}, {6, 18, 29, 9}, {6, 18, 26, 8}, {6, 25, 31, 10}, {8, 24, 33, 12}};
    public static boolean menuDirty = true;
    public static Image menuImage;
    public static Graphics menuGraphics;
    /**
     * y of the menu selection marker in 10-bit fixed point. 106496 is 104 pixels.
     */
    public static int menuMarkerY = 106496;
    public static String[] menuEntries;
    public static boolean textsLoaded = false;
    public static boolean commanderTaken = false;
    /**
     * Level column picked on menu 6. In single player, -1 is a new game, 0 up to the best level is
     * a replay, and best + 1 is the saved game. With two players, 9 is new and 10 is the saved
     * game.
     */
    public static int levelChoice = 0;
    public static boolean inGameOptions = false;
    /**
     * Built before any text is loaded. loadText rebuilds both labels once texts[29] has been read.
     */
    public static String player1Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 1").toString();
    public static String player2Label = new StringBuffer().append(GameCanvas.texts[29]).append(" 2").toString();
    public static boolean twoPlayers = false;
    public static int activeBoard = 0;
    public static boolean battleStarted = false;
    public static boolean handoverPending = false;
    /**
     * Indexed by level 0..9. planTurn aims only when a 0..99 roll is above levelHitChance while
     * searching, or above levelHitBonus after a hit. The falling values therefore make higher
     * levels aim more often.
     */
    public static final int[] levelHitChance = {60, 50, 40, 20, 10, 5, 0, 0, 0, 0};
    public static final int[] levelHitBonus = {15, 15, 10, 10, 5, 5, 0, 0, 0, 0};
    /**
     * From level 4 on, the computer starts each level with heat seeded from hitHistory.
     */
    public static final boolean[] levelUsesHeatMap = {false, false, false, false, true, true, true, true, true, true};
    /**
     * Starting ammo, indexed [slot - 1][level], for weapon slots 1..5. showUnlockMessage compares
     * adjacent levels to announce a new weapon.
     */
    public static int[][] levelWeapons = {{0, 0, 0, 0, 1, 1, 1, 1, 2, 2}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2},
            {1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, {0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, {0, 0, 1, 1, 1, 1, 2, 2, 2, 2}};
    /**
     * Percent chance per level that the computer considers a weapon on its turn.
     */
    public static final int[] powerUpChance = {10, 15, 20, 25, 35, 50, 60, 70, 80, 100};
    /**
     * Turns left before a side may use another weapon. Using a weapon sets it to 2, and a
     * plain-bomb turn that passes the turn counts it down.
     */
    public static int enemyReloadTurns;
    public static int playerReloadTurns;
    /**
     * Level 0..9. Two-player games play at level 9.
     */
    public static int level = 0;
    /**
     * Which save stores exist. checkSaveFiles refreshes these, and removeUnusableSaves clears the
     * ones it deletes.
     */
    public static boolean advancedLevelStored = false;
    public static boolean classicLevelStored = false;
    public static boolean advancedGameStored = false;
    public static boolean classicGameStored = false;
    public static boolean advancedTwoPlayerGameStored = false;
    public static boolean classicTwoPlayerGameStored = false;
    public static boolean optionsStored = false;
    /**
     * Set when a level is picked from menu 6, so that runSetupStep loads a save instead of
     * starting fresh.
     */
    public static boolean levelChosen = false;
    /**
     * Set by runSetupStep after a full saved game is loaded, so that initGameState and prepareTurn
     * keep the loaded state. prepareTurn clears it.
     */
    public static boolean resumingGame = false;
    /**
     * Store shared by every read and write helper, so only one store is in use at a time. The save
     * thread and the frame thread both go through it.
     */
    public static RecordStore recordStore = null;
    public static boolean saving = false;
    /**
     * Fields written so far and the expected total for the current save. Each write sets
     * progressPercent from the two.
     */
    public static int saveStepCount = 0;
    public static int saveStepTotal = 100;
    /**
     * 0 writes the level summary and high score; 1 writes the whole game.
     */
    public static int saveKind = 0;
    /**
     * Next record id to read. Record ids start at 1, and the game and summary stores keep a flag
     * in record 1, so their reads start at 2.
     */
    public static int recordIndex = 1;
    /**
     * Highest level reached per mode, read from record 2 of LC and LS. It is -1 when the store is
     * missing.
     */
    public static int classicBestLevel = 0;
    public static int advancedBestLevel = 0;
    /**
     * Level held in the GS and GC game saves, shown in the level picker caption.
     */
    public static int advancedSavedLevel = 0;
    public static int classicSavedLevel = 0;
    /**
     * Base weights of weapon slots 1..4 when the computer picks a weapon.
     */
    public static final int[] powerUpWeights = {30, 20, 20, 30};
    /**
     * The computer's targeting map over the player's board. -100, -101 and -102 mark misses, hits
     * and sunk cells, and 100 marks a cell revealed by a scan. Any other value is heat, raised
     * near hits and lowered near misses.
     */
    public static short[][] heatMap = new short[10][10];
    /**
     * Hits per cell of the player's board, added up across levels and saved in the level summary.
     * buildHeatFromHistory seeds heatMap from it.
     */
    public static short[][] hitHistory = new short[10][10];
    public static int heatMax = 0;
    public static int heatMaxCount = 0;
    /**
     * True while the computer has no unsunk hit to follow up. It selects the levelHitChance table
     * rather than levelHitBonus.
     */
    public static boolean aiSearching = true;
    /**
     * Weapon slot used on the opponent's turn, 0 for a plain bomb. It is either the computer's
     * choice or the second player's selection.
     */
    public static int aiWeapon;
    public static int sunkCount = 0;
    /**
     * Ships sunk by the current attack, in order. The first sunkCount entries are in use.
     */
    public static int[] sunkShips = new int[5];
    /**
     * For each weapon slot, whether the player still had ammo in it when its ship sank. It is used
     * for the loss message.
     */
    public static boolean[] weaponLost = new boolean[6];
    /**
     * Progress of loading, setup or saving, 0..100. The load and setup routines return the next
     * value, and paint stores it.
     */
    public static int progressPercent = 0;
    public static int progressBarWidth = 35;
    public static Image leftPanelImage;
    public static Image rightPanelImage;
    public static Graphics leftPanelGraphics;
    public static Graphics rightPanelGraphics;
    public static boolean leftSoftKeyShown = false;
    public static boolean rightSoftKeyShown = false;
    public static int viewX = 0;
    /**
     * Board scroll in 10-bit fixed point, eased by updateScroll. viewX and viewY hold the pixel
     * values.
     */
    public static int viewXFixed = 0;
    public static int viewY = 0;
    public static int viewYFixed = 0;
    /**
     * Latches so that each hint dialog appears once.
     */
    public static boolean playerMoveHintShown = false;
    public static boolean enemyMoveHintShown = false;
    public static boolean enemyFireHintShown = false;
    public static boolean playerWeaponHintShown = false;
    public static boolean enemyWeaponHintShown = false;
    public static int hintIndex = 0;
    public static boolean placementMusicStarted = false;
    /**
     * Ship ids found by the last markNearbyTypes scan, indexed by ship.
     */
    public static boolean[] nearbyTypes;
    /**
     * Makes the hit or miss sound play once per shot, while processCell is called frame after
     * frame.
     */
    public static boolean resultSoundPlayed = false;
    /**
     * Frames counted by runPhase for the aim cursor and scan flashes. It is reset when a phase
     * ends.
     */
    public static int phaseFrame = 0;
    public static boolean phaseSoundStarted = false;
    /**
     * Five frames of the diamond drawn by drawSpinner: left x, top y, right x and bottom y.
     */
    public static final int[] planePathX = {9, 18, 27, 36, 44};
    public static final int[] planePathY = {-25, -19, -13, -8, -4};
    public static final int[] planeReturnX = {93, 84, 75, 66, 58};
    public static final int[] planeReturnY = {25, 19, 13, 8, 4};
    public static int planeFrame = 0;
    /**
     * 32 points around a loop, used as the tips of the scan beam in drawBeam.
     */
    public static final int[] circleOffsetX = {-44, -35, -24, -13, -3, 9, 20, 30, 39, 48, 56, 63, 66, 64, 57, 48, 39, 29, 18, 7,
            -3, -13, -24, -35, -44, -53, -60, -67, -69, -66, -59, -52};
    public static final int[] circleOffsetY = {-24, -27, -29, -32, -32, -32, -30, -28, -25, -21, -16, -10, 0, 8, 16, 22, 26, 29,
            31, 33, 33, 33, 30, 28, 25, 21, 16, 8, 0, -10, -16, -21};
    /**
     * Counters shared by the aim cursor animations: the beam index and the arrow positions for
     * weapons 2 and 3. For the plain bomb, waveOffset and waveTimer hold the eased cursor position
     * in fixed point.
     */
    public static int waveFrame = 1;
    public static int waveOffset = 0;
    public static int waveSpeed = 2;
    public static int waveDirection = 1;
    public static int waveTimer = 0;
    public static boolean soundAnswered = false;
    public static boolean demoNoticeShown = false;
    private static boolean introPlayed = false;
    /**
     * First scroll-text line on view, the total line count, the text itself and the y of its top.
     */
    public static int scrollLine = 0;
    public static boolean scrollTextDrawn = false;
    public static int scrollLineCount = 0;
    public static String scrollText = "";
    public static int scrollTextTop;
    public static boolean scrollTextLaidOut = false;
    private static String resourcePath;
    /**
     * Sprite bank from data.bin: image names, lazily loaded images, frame records per animation,
     * and for each slot its animation id, current frame and loops left.
     */
    private static String[] imageNames;
    private static Image[] images;
    private static int[][][] frameRects;
    private static int[] slotAnimation;
    private static int[] slotFrame;
    private static int[] slotLoops;
    /**
     * Font metrics and glyph tables from font.bin. glyphXs and glyphWidths cover the main range,
     * and the extra tables hold other character codes.
     */
    private static boolean fontHasLowerCase;
    private static int fontHeight;
    private static int fontBaseline;
    private static int lowerCaseAccentShift;
    private static int upperCaseAccentShift;
    private static int lineHeight;
    private static Image[] fontImages = null;
    private static short[] glyphXs;
    private static short[] glyphWidths;
    private static short[] extraGlyphWidths;
    private static short[] extraGlyphXs;
    private static short[] extraGlyphCodes;
    /**
     * Scratch state of the text routines, kept in statics. Each routine has its own set, so
     * drawString can call measureText without disturbing its own values.
     */
    public static boolean accentFound = false;
    public static short widthFound = 0;
    public static int widthScan = 0;
    public static short offsetFound = 0;
    public static int offsetScan = 0;
    public static int laidOutLines = 0;
    public static int lineStart = 0;
    public static int lastSpace = 0;
    public static int lineWidth = 0;
    public static int layoutChar;
    public static int textEnd = 0;
    public static int nextSpace = 0;
    public static int nextBackslash = 0;
    public static int wordEnd = 0;
    public static String lineText = "";
    public static boolean lineVisible = true;
    public static int charPos = 0;
    public static int savedClipX = 0;
    public static int savedClipY = 0;
    public static int savedClipWidth = 0;
    public static int savedClipHeight = 0;
    public static int drawnGlyph;
    public static int penX = 0;
    public static int textWidth = 0;
    public static int charWidth = 0;
    public static int charIndex = 0;
    public static int glyphTop;
    public static boolean isAccent = false;
    public static int measuredWidth = 0;
    public static int measuredGlyph = 0;
    public static int measureIndex;

    // Parabolic flight path; the direction depends on which board is under attack.
    private static void updateProjectile(int step) {
        // These are offsets from the target cell's screen point, which runPhase adds afterwards.
        // At step 10, height is -23950: mode 3 gives x 180 and y -53, other modes x -180 and y
        // -239. By step 69 they shrink to 3, -1 and -3, -6, so the bomb ends on the target.
        int height = 5 * step * step - 24450;
        if (gameMode == 3) {
            projectileX = -6 * step + 420;
            projectileY = height / 450;
        } else {
            projectileX = 6 * step - 420;
            projectileY = height / 100;
        }
        projectileX /= 2;
    }

    // Name entry with multi-tap keypad input.
    private static void drawNameEntry(Graphics g) {
        // The name is drawn centred on x 109 inside this frame, and the caret below is positioned
        // from the same centre.
        drawFrame(g, 67, 99, 85, 17, true, true);
        drawString(g, 0, nameBuffer.toString(), 109, 104, 17);
        // The caret blinks on alternate frames but stays visible while a multi-tap letter is still
        // open.
        if (frameCount % 2 == 0 || multiTapActive) {
            // The caret x is the centre, minus half the name width, plus the width of the text
            // before the caret. With a name 40 pixels wide and 10 pixels before the caret, it is
            // 109 - 20 + 10 = 99.
            int caretX = 109 + (measureText(nameBuffer.toString().substring(0, caretPos).toUpperCase()) - (measureText(nameBuffer.toString().toUpperCase()) / 2));
            g.setColor(16777215);
            g.drawLine(caretX, 104, caretX, 112);
        }
        // A letter left alone for over 2000 ms is committed, so the next press of the same key
        // inserts a new letter instead of cycling.
        if (lastTapTime + 2000 < System.currentTimeMillis() && multiTapActive) {
            multiTapActive = false;
            lastPressedKey = -1;
        }
        // Key code -6 deletes the letter before the caret. Once the name is empty, the left label
        // changes to texts[4]. With the caret at 0, it leaves name entry for the commander menu.
        if ((keyBits & 16384) != 0) {
            if (caretPos > 0) {
                nameBuffer.deleteCharAt(caretPos - 1);
                if (nameBuffer.length() == 0) {
                    setSoftKeys(texts[4], "");
                }
                multiTapActive = false;
                lastPressedKey = -1;
                caretPos--;
            } else {
                setScreen(2);
                setSoftKeys(texts[4], texts[3]);
                menuId = 2;
            }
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
            // Maps the digit key bits to 0..9. Any other key leaves keyBits as it is and returns.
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
            // than 8 characters; the ninth letter is dropped, and the next press of that key is a
            // new key again rather than cycling a letter that was never inserted.
            if (lastPressedKey != pressedKey) {
                lastPressedKey = pressedKey;
                multiTapIndex = 0;
                if (nameBuffer.length() < 8) {
                    caretPos++;
                    nameBuffer.insert(caretPos - 1, keypadChars[pressedKey][multiTapIndex]);
                    if (nameBuffer.length() == 1) {
                        setSoftKeys(texts[2], texts[3]);
                    }
                } else {
                    lastPressedKey = -1;
                }
            } else {
                // The same key again replaces the letter before the caret with the next one in its
                // row, wrapping to the first. Key 2 pressed three times gives A, then B, then C.
                multiTapIndex = multiTapIndex == keypadChars[pressedKey].length - 1 ? 0 : multiTapIndex + 1;
                nameBuffer.setCharAt(caretPos - 1, keypadChars[pressedKey][multiTapIndex]);
            }
            keyBits = 0;
        }
    }

    /**
     * Pauses the calling thread for up to 70 ms, then plays the sound on a new thread so the frame
     * loop does not wait for player creation. Nothing happens while sound is off.
     */
    private static void playMusicLater(final int index) {
        if (soundEnabled) {
            try {
                synchronized (soundLock) {
                    soundLock.wait(70);
                }
            } catch (InterruptedException iex) {
            }
            new Thread() {
                public final void run() {
                    GameCanvas.playMusic(index);
                }
            }.start();
        }
    }

    /**
     * The same 70 ms pause, then the player is stopped and closed on a new thread. Unlike
     * playMusicLater, this runs even with sound off.
     */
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

    /**
     * Sets the loop count of players[0] on a new thread after the same pause.
     */
    private static void setLoopCountLater(final int count) {
        try {
            synchronized (soundLock) {
                soundLock.wait(70);
            }
        } catch (InterruptedException iex) {
        }
        new Thread() {
            public final void run() {
                GameCanvas.setLoopCountNow(count);
            }
        }.start();
    }

    /**
     * The id is not read. The method always closes players[0] on a new thread after the pause.
     */
    private static void closeMusicLater(int id) {
        try {
            synchronized (soundLock) {
                soundLock.wait(70);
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
     * Replaces whatever is playing with sound id, an index into soundFiles. Any failure leaves
     * silence.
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
     * Stops and rewinds the current player before closing it. Errors are swallowed, so callers on
     * sound threads never see an exception.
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

    /**
     * Vibration errors are ignored.
     */
    private static void vibrate(int duration) {
        try {
            display.vibrate(duration);
        } catch (Exception e) {
        }
    }

    /**
     * With deviceLost set, the player is closed because the audio device was lost. Otherwise music
     * restarts only on the screens and modes listed here.
     */
    private static void restartCurrentMusic(boolean deviceLost) {
        if (deviceLost) {
            closeMusicLater(currentPlayerIndex);
        } else if (gameMode == 6 || screen == 2 || screen == 6 || screen == 5 || screen == 7 || screen == 12 || screen == 8 || gameMode == 0 || gameMode == 8) {
            // Only these screens, plus game states 0, 6 and 8, resume their music after an
            // interruption. An attack turn resumes without music.
            playMusicLater(currentSound);
        }
    }

    /**
     * Called by the player on media events. At end of media the player is rewound to 0. When the
     * audio device is lost, the game pauses through interrupted and the player is closed.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        try {
            if (event == "endOfMedia") {
                try {
                    p.setMediaTime(0);
                } catch (Exception e) {
                }
            } else if (event == "deviceUnavailable") {
                interrupted = true;
                restartCurrentMusic(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A loop count of -1 repeats without end. Any failure, including an empty slot, is ignored.
     */
    public static void setLoopCountNow(int count) {
        try {
            players[0].setLoopCount(count);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the only player slot. When the slot is already null, it just stays null.
     */
    public static void closeMusic() {
        try {
            if (players[0] != null) {
                players[0].close();
            }
        } catch (Exception e) {
        }
        players[0] = null;
    }

    /**
     * Loads the MIDI file for id from the jar, realizes and prefetches it so that start can begin
     * at once, and registers the canvas for end-of-media and device events.
     */
    private static void createMusicPlayer(int id) {
        try {
            Player p;
            (p = Manager.createPlayer(soundFiles.getClass().getResourceAsStream(soundFiles[id]), "audio/midi")).realize();
            p.prefetch();
            p.addPlayerListener(cMIDlet.canvas);
            players[0] = p;
            // Background tracks loop forever, effects play once.
            if (id == 5 || id == 9) {
                setLoopCountNow(-1);
            } else {
                setLoopCountNow(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewinds the one-shot animations used while a shot resolves. Slots 0 and 1 are the miss and
     * hit animations in processCell, and slots 43..51 and 60..69 include the splash cells drawn by
     * drawCell. runPhase calls this when a phase ends, so the next shot plays them from the start.
     */
    private static void resetAnimations() {
        try {
            startAnimation(1, 1, 1);
            for (int i = 60; i <= 69; i++) {
                startAnimation(i, 1, 1);
            }
            startAnimation(0, 0, 1);
            for (int i = 43; i <= 51; i++) {
                startAnimation(i, 0, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the opponent and the ammo for a level. Against the computer, the opponent's
     * commander depends on the player's choice and on the level. A fresh level copies levelWeapons
     * into slots 1..5 for both sides, while a resumed game keeps the loaded ammo and only clears
     * resumingGame.
     */
    private static void prepareTurn() {
        if (!twoPlayers) {
            // Commanders 0 and 1 face commander 3 below level 5 and commander 2 from level 5 on.
            // The others face 1 and then 0.
            if (playerCommander == 1 || playerCommander == 0) {
                opponentCommander = level < 5 ? 3 : 2;
            } else {
                opponentCommander = level < 5 ? 1 : 0;
            }
            opponentName = textGroups[2][opponentCommander];
        }
        if (!resumingGame) {
            if (levelUsesHeatMap[level]) {
                buildHeatFromHistory();
            }
            for (int i = 1; i <= 5; i++) {
                playerWeapons[i] = enemyWeapons[i] = levelWeapons[i - 1][level];
            }
        } else {
            resumingGame = false;
        }
        // Slot 0 is set to 9 on every path, so the plain bomb is available on every turn.
        enemyWeapons[0] = 9;
        playerWeapons[0] = 9;
    }

    /**
     * Prepares the boards for a level. A fresh level clears both boards and the heat map, marks
     * every ship unplaced with full health, and picks who starts. A resumed game instead redraws
     * the loaded misses and ships into the buffer. Both paths then reset the cursor, shot and
     * placement state.
     */
    private static void initGameState() {
        // Sprite 19 is the empty board. It is painted at both board origins in the buffer to wipe
        // the previous level's marks.
        drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
        drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
        if (!resumingGame) {
            playerMoveHintShown = false;
            enemyMoveHintShown = false;
            setGameMode(0);
            round = 1;
            activeBoard = 0;
            boardOffsetX = 0;
            boardOffsetY = 0;
            // nextInt() % 2 is 0 for even values and 1 or -1 for odd ones, so each side starts
            // about half the time.
            playerStarts = new Random(System.currentTimeMillis()).nextInt() % 2 == 0;
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    playerBoard[i][j] = -1;
                    enemyBoard[i][j] = -1;
                    heatMap[i][j] = 0;
                }
            }
            // New arrays are made here because runLoadStep sets these to null when a level's data
            // is freed.
            shipCol = new int[5];
            shipRow = new int[5];
            enemyShipCol = new int[5];
            enemyShipRow = new int[5];
            enemyShipHealth = new int[5];
            shipHealth = new int[5];
            shipVertical = new boolean[5];
            enemyShipVertical = new boolean[5];
            for (int i = 0; i <= 4; i++) {
                shipCol[i] = shipRow[i] = enemyShipCol[i] = enemyShipRow[i] = -1;
                enemyShipHealth[i] = shipHealth[i] = shipLengths[i];
                enemyShipVertical[i] = true;
                shipVertical[i] = true;
            }
            currentShip = 0;
            aiSearching = true;
            enemyReloadTurns = 0;
            playerReloadTurns = 0;
            playerHitTotal = 0;
            enemyHitTotal = 0;
            playerTurnShots = 0;
            enemyTurnShots = 0;
            playerLastShot = 0;
            enemyLastShot = 0;
            playerScore = playerStartScore;
            enemyScore = enemyStartScore;
        } else {
            activeBoard = 0;
            drawMissMarks(bufferGraphics);
            activeBoard = 1;
            drawMissMarks(bufferGraphics);
            if (!twoPlayers) {
                // In single player, the opponent's board is in view when the saved state is 2.
                // With two players, the offsets are reversed.
                boardOffsetX = gameMode == 2 ? -183 : 0;
                boardOffsetY = gameMode == 2 ? -106 : 0;
                // gameMode is overwritten temporarily so drawShips draws each board in its own
                // mode, and it is then replaced by setGameMode(savedGameMode).
                gameMode = 2;
                activeBoard = 0;
                drawShips(bufferGraphics, false);
                gameMode = 3;
                activeBoard = 1;
                drawShips(bufferGraphics, true);
            } else {
                boardOffsetX = gameMode != 2 ? -183 : 0;
                boardOffsetY = gameMode != 2 ? -106 : 0;
            }
            setGameMode(savedGameMode);
        }
        // Hints are replayed in single-player games and at the start of a two-player session, but
        // not between two-player rounds once either side has a win.
        if (!twoPlayers || enemyWins == 0 && playerWins == 0) {
            hintIndex = 0;
            playerMoveHintShown = false;
            enemyMoveHintShown = false;
        }
        cursorCol = 5;
        cursorRow = 5;
        targetCol = cursorCol;
        targetRow = cursorRow;
        placementMusicStarted = false;
        placeRow = 0;
        placeCol = 0;
        // 1000 is the no-flight marker that runPhase tests.
        projectileX = 1000;
        projectileY = 0;
        shotInProgress = false;
        playerSankShip = false;
        weaponLabelDirty = true;
        keyBits = 0;
        effectCount = 0;
        battleStarted = false;
        // A two-player level starts with a pending handover dialog.
        handoverPending = twoPlayers;
        if (twoPlayers) {
            level = 9;
        }
        System.gc();
    }

    /**
     * Advances the level-preparation screen one staged initialization step at a
     * time, freeing previous-level resources and rebuilding the boards behind a
     * percentage progress display.
     */
    private static int runSetupStep() throws Exception {
        // Each call performs the step for the current progressPercent and returns the next value.
        // paint stores that value, so one step runs per frame until 100. Any other value returns
        // 0.
        switch (progressPercent) {
            case 0:
                // Images 1 and 3 are dropped before level assets are loaded.
                unloadImage(1);
                unloadImage(3);
                return 5;
            case 5:
                // startAnimation loads the images its frames need and binds the slot to the
                // animation. Here each slot gets the animation with the same number.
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
                // Steps 25 to 70 do no work; they only move the bar forward.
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
                // When levelChosen is set, a saved game is resumed rather than a new one started.
                // Slot 1 is loaded when the chosen column is one past the best level reached in
                // the current mode, or is 10 with an opponent. Otherwise slot 0 is loaded and the
                // per-level counters start fresh.
                if (levelChosen) {
                    if (advancedMode && levelChoice == advancedBestLevel + 1
                            || !advancedMode && levelChoice == classicBestLevel + 1
                            || twoPlayers && levelChoice == 10) {
                        System.gc();
                        loadSave(1);
                        resumingGame = true;
                    } else {
                        System.gc();
                        loadSave(0);
                        level = levelChoice;
                        playerDamage = 0;
                        enemyDamage = 0;
                        playerMultiplier = 1;
                        enemyMultiplier = 1;
                    }
                    levelChosen = false;
                } else {
                    level = 0;
                    for (int i = 0; i < 10; i++) {
                        for (int j = 0; j < 10; j++) {
                            hitHistory[i][j] = 0;
                        }
                    }
                    enemyWins = 0;
                    playerWins = 0;
                    enemyStartScore = 0;
                    playerStartScore = 0;
                    playerScore = 0;
                    enemyScore = 0;
                    playerDamage = 0;
                    enemyDamage = 0;
                    // Deletes only the save store matching the current mode: GS, GSM, GC or GCM,
                    // chosen by advancedMode and twoPlayers. The saved level for the single-player
                    // store is zeroed only when that store actually existed.
                    if (advancedMode) {
                        if (twoPlayers) {
                            if (recordStoreExists("GSM")) {
                                RecordStore.deleteRecordStore("GSM");
                            }
                        } else {
                            if (recordStoreExists("GS")) {
                                RecordStore.deleteRecordStore("GS");
                                advancedSavedLevel = 0;
                            }
                        }
                    } else {
                        if (twoPlayers) {
                            if (recordStoreExists("GCM")) {
                                RecordStore.deleteRecordStore("GCM");
                            }
                        } else {
                            if (recordStoreExists("GC")) {
                                RecordStore.deleteRecordStore("GC");
                                classicSavedLevel = 0;
                            }
                        }
                    }
                }
                return 85;
            case 85:
                startAnimation(7, 7, -1);
                startAnimation(15, 15, 0);
                // Cached image for the weapon name on the card. drawPlayerCard redraws it when
                // weaponLabelDirty is set.
                weaponLabelImage = Image.createImage(66, 9);
                weaponLabelGraphics = weaponLabelImage.getGraphics();
                startAnimation(16, 16, 0);
                resetAnimations();
                return 90;
            case 90:
                // The soft-key panels are sized from frame 1 of sprite slot 14, whose fourth and
                // fifth values are width and height.
                leftPanelImage = Image.createImage(getFrameValue(14, 1, 3), getFrameValue(14, 1, 4));
                rightPanelImage = Image.createImage(getFrameValue(14, 1, 3), getFrameValue(14, 1, 4));
                leftPanelGraphics = leftPanelImage.getGraphics();
                rightPanelGraphics = rightPanelImage.getGraphics();
                return 95;
            case 95:
                // Slots 80..179 are the hit markers, one per cell at 80 + col * 10 + row, and loop
                // animation 2 forever. Slot 180 is bound as well.
                for (int i = 80; i <= 180; i++) {
                    startAnimation(i, 2, -1);
                }
                // The buffer is made once and kept between levels. It is dropped only by
                // runLoadStep.
                if (bufferImage == null) {
                    bufferImage = Image.createImage(526, layoutY);
                    bufferGraphics = bufferImage.getGraphics();
                    drawSprite(bufferGraphics, 20, 0, 0, 0);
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
        // Same pattern as runSetupStep, one step per frame. The first visit loads everything. A
        // later visit, after leaving a game, frees the level data and skips the loading.
        switch (progressPercent) {
            case 0:
                return 5;
            case 5:
                // needsFullLoad is false only after a previous load has finished. So this branch
                // frees the assets and arrays of the level just left before anything new is
                // loaded.
                if (!needsFullLoad) {
                    for (int i = 0; i <= 6; i++) {
                        unloadImage(i);
                        System.out.println(new StringBuffer().append("I:").append(i).toString());
                    }
                    menuImage = null;
                    menuGraphics = null;
                    bufferImage = null;
                    bufferGraphics = null;
                    shipCol = null;
                    shipRow = null;
                    enemyShipCol = null;
                    enemyShipRow = null;
                    enemyShipHealth = null;
                    shipHealth = null;
                    shipVertical = null;
                    enemyShipVertical = null;
                    System.gc();
                }
                return 20;
            case 20:
                if (needsFullLoad) {
                    // data.bin holds the sprite bank and is read only once.
                    loadSprites("/data.bin");
                }
                return 40;
            case 40:
                if (!needsFullLoad) {
                    // players has one slot, so this closes players[0].
                    for (int i = 0; i < players.length; i++) {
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
                // survive. The loop variable table is 0 for "SC" and 1 for "SS".
                if (needsFullLoad) {
                    String storeName = "SC";
                    for (int table = 0;; table++, storeName = "SS") {
                        if (table > 1) {
                            break;
                        }
                        if (!recordStoreExists(storeName)) {
                            for (int i = 0; i < 10; i++) {
                                highScoreNames[table][i] = admiralNames[i];
                                // Default scores fall off as 30000 / (2i + 1): 30000, 10000, 6000,
                                // 4285, and so on down to 1578 for the tenth row.
                                highScores[table][i] = 30000 / (i * 2 + 1);
                            }
                            // The defaults are written back so the store exists next time.
                            syncScores(table, true);
                        }
                    }
                }
                return 90;
            case 90:
                // Binds the menu sprites before the menu image is created.
                startAnimation(8, 8, -1);
                startAnimation(12, 12, 0);
                startAnimation(9, 9, 0);
                startAnimation(10, 10, 0);
                menuImage = Image.createImage(148, 114);
                menuGraphics = menuImage.getGraphics();
                // Save flags are read, and stores left mid-write are removed, before the menu can
                // offer them.
                checkSaveFiles();
                removeUnusableSaves();
                System.gc();
                firstLaunch = false;
                needsFullLoad = false;
                return 100;
        }
        return 0;
    }

    /**
     * Reads the given number of UTF strings into a fresh array.
     */
    private static String[] readStrings(DataInputStream dataInputStream, int count) throws IOException {
        // Each string is read with readUTF, so the file stores a two-byte length before each one.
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
    private static void loadText(int textNumber) {
        // Files are named /text0 to /text4, one per language. The number is remembered in language
        // and saved with the options.
        String textFile = new StringBuffer().append("/text").append(textNumber).toString();
        language = textNumber;
        // The array sizes are read before the arrays are dropped, because they set how many
        // strings are read back. The file must therefore hold exactly these counts, in this order:
        // shipNames, each textGroups row, gameMenuItems, weaponNames, hintTexts, helpText, texts.
        int shipNameCount = shipNames.length;
        int gameMenuItemCount = gameMenuItems.length;
        int weaponNameCount = weaponNames.length;
        int hintTextCount = hintTexts.length;
        int helpTextCount = helpText.length;
        int textCount = texts.length;
        shipNames = null;
        gameMenuItems = null;
        weaponNames = null;
        hintTexts = null;
        helpText = null;
        texts = null;
        System.gc();
        try {
            // If the file cannot be read, the IOException is swallowed and any table not yet read
            // stays null.
            DataInputStream dataInputStream = new DataInputStream(textFile.getClass().getResourceAsStream(textFile));
            shipNames = readStrings(dataInputStream, shipNameCount);
            // textGroups keeps each row's length from the previous load, and that length sets how
            // many strings the row reads.
            for (int i = 0; i < textGroups.length; i++) {
                textGroups[i] = readStrings(dataInputStream, textGroups[i].length);
            }
            gameMenuItems = readStrings(dataInputStream, gameMenuItemCount);
            weaponNames = readStrings(dataInputStream, weaponNameCount);
            hintTexts = readStrings(dataInputStream, hintTextCount);
            helpText = readStrings(dataInputStream, helpTextCount);
            texts = readStrings(dataInputStream, textCount);
            // The labels depend on texts[29], so they can only be rebuilt after the texts table is
            // read.
            player1Label = new StringBuffer().append(texts[29]).append(" 1").toString();
            player2Label = new StringBuffer().append(texts[29]).append(" 2").toString();
            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /** Enables the full screen, restores options, loads the active text table
     *  and the help/logo images. */
    public GameCanvas() {
        setFullScreenMode(true);
        // Options are loaded first because they hold the language that loadText reads.
        loadOptions();
        // firstLaunch is true only when no "Op" options store exists yet.
        firstLaunch = !recordStoreExists("Op");
        loadText(language);
        // Screen 0 shows the logo and then runs the loading steps.
        setScreen(0);
        try {
            String path = "/z.bin";
            DataInputStream st = new DataInputStream(path.getClass().getResourceAsStream(path));
            // Only the presence of the resource is probed. If opening or reading it fails,
            // demoMode is set.
            st.readByte();
        } catch (Exception e) {
            demoMode = true;
        }
        try {
            logoImage = Image.createImage("/vu.png");
            // startTime begins the 3000 ms splash wait that paint checks.
            startTime = System.currentTimeMillis();
            splashImage = Image.createImage("/d.png");
        } catch (IOException e2) {
        }
        // The font must be loaded before any text is measured, and scrollTextTop takes its height.
        loadFont();
        scrollTextTop = fontHeight;
        boardTop = 73;
    }

    /**
     * Maps a board cell to its on-screen x coordinate in the isometric view.
     */
    private static int toScreenX(int row, int col) {
        // x grows by 343 / 20 = 17.15 pixels for each step of either argument. Cell (0, 0) maps to
        // -1 and cell (9, 9) to 19 * 343 / 20 - 18 = 307.
        return (((row + col + 1) * 343) / 20) - 18;
    }

    /** Maps a board cell to its on-screen y coordinate in the isometric view. */
    private static int toScreenY(int row, int col) {
        // y grows by 10.4 pixels for each step of the second argument and falls by the same for
        // the first, so the grid is drawn as a diamond. (0, 0) gives 20 + boardTop, (0, 9) gives
        // 114 + boardTop, and (9, 0) gives -72 + boardTop, since Java integer division truncates
        // toward zero.
        return (((col - row + 2) * 208) / 20) + boardTop;
    }

    /**
     * Draws the ship at the cursor, its cells tinted by whether it fits (or,
     * after placement, whether it is fully hit), and blinks the ship sprite.
     */
    private static void drawShip(Graphics graphics, int ship) {
        boolean placable = true;
        short[][] grid;
        int[] shipHits;
        if (activeBoard == 0) {
            grid = playerBoard;
            shipHits = shipHealth;
        } else {
            grid = enemyBoard;
            shipHits = enemyShipHealth;
        }
        // The clamp writes back to the shared cursor, which keeps the whole ship inside the 10x10
        // grid. The first grid index is placeCol, and a vertical ship extends along that index.
        if (placingVertical && placeCol + shipLengths[ship] > 10) {
            placeCol = 10 - shipLengths[ship];
        } else if (!placingVertical && placeRow + shipLengths[ship] > 10) {
            placeRow = 10 - shipLengths[ship];
        }
        // During placement, the ship shows as fitting only if every cell under it is empty. In
        // other states, which means fleet edit, it shows as movable only while undamaged, the same
        // rule state 8 uses before lifting a ship.
        if (gameMode == 0) {
            for (int i = 0; i < shipLengths[ship]; i++) {
                if (placingVertical) {
                    placable = placable && grid[placeCol + i][placeRow] == -1;
                } else {
                    placable = placable && grid[placeCol][placeRow + i] == -1;
                }
            }
        } else {
            placable = (shipHits[ship] == shipLengths[ship]);
        }
        // Frame 4 of sprite slot 14 tints a cell for a good position, and frame 10 for a bad one.
        for (int i = 0; i < shipLengths[ship]; i++) {
            if (placingVertical) {
                drawSpriteFrame(graphics, 14, placable ? 4 : 10,
                        viewX + toScreenX(placeCol + i, placeRow) + 8,
                        viewY + toScreenY(placeCol + i, placeRow) + 2);
            } else {
                drawSpriteFrame(graphics, 14, placable ? 4 : 10,
                        viewX + toScreenX(placeCol, placeRow + i) + 8,
                        viewY + toScreenY(placeCol, placeRow + i) + 2);
            }
        }
        // frameCount / 10 flips parity every 10 ticks, so the ship sprite is shown for 10 ticks and
        // hidden for 10.
        boolean blink = (frameCount / 10L) % 2 == 0;
        if (blink) {
            drawShipSprite(graphics, ship, placeCol, placeRow, placingVertical, true);
        }
    }

    /**
     * Draws a wrapped message vertically centred inside a framed box.
     */
    private static void drawCenteredMessage(Graphics graphics, String text) {
        // A null Graphics draws nothing and only counts lines. With 3 lines of 12 pixels, the text
        // starts at 70 + (69 - 36) / 2 = 86, centred in the 69-pixel box.
        int lineCount = drawWrappedText(null, 0, text, 104, 104, 162, 1, false);
        drawFrame(graphics, 16, 70, 176, 69, true, true);
        drawWrappedText(graphics, 0, text, 104, 70 + (69 - (lineCount * lineHeight)) / 2, 162, 1, false);
    }

    /**
     * Draws a panel with an optional three-pixel border and an optional
     * filled background.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean multiBorder, boolean filled) {
        // The border is three nested rectangles, the outer one in one colour and the inner two in
        // another. The fill starts inside them.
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
        // Backslashes in the built text are line breaks for layoutText, and a double backslash
        // leaves a blank line.
        StringBuffer stringBuffer = new StringBuffer();
        int localScore;
        // The displayed net score is playerRoundPoints minus playerDamage, floored at 0. The same
        // rule applies below to the second player's enemyRoundPoints minus enemyDamage.
        if ((localScore = playerRoundPoints - playerDamage) < 0) {
            localScore = 0;
        }
        stringBuffer.append(new StringBuffer().append("\\").append(texts[41]).append(": ")
                .append(playerWins).append("\\").append("\\").append(texts[39]).append(": ").append(playerRoundPoints)
                .append("\\").append(texts[36]).append(": -").append(playerDamage).append("\\").append(texts[40]).append(": ").append(localScore).toString());
        // Without an opponent, the level number (level + 1) and the player name are put in
        // front. With an opponent, the text is prefixed with a "P1"-style header, and a second
        // block is appended.
        if (!twoPlayers) {
            stringBuffer.insert(0, new StringBuffer().append(texts[37]).append(" ").append(level + 1).append("\\").append(playerName).toString());
        }
        stringBuffer.append(new StringBuffer().append("\\").append(texts[38]).append(": ").append(playerStartScore).toString());
        if (twoPlayers) {
            if ((localScore = enemyRoundPoints - enemyDamage) < 0) {
                localScore = 0;
            }
            stringBuffer.insert(0, new StringBuffer().append(texts[29].charAt(0)).append("1: ").append(playerName).toString());
            stringBuffer.append(new StringBuffer().append("\\\\").append(texts[29].charAt(0)).append("2: ").append(opponentName)
                    .append("\\").append(texts[41]).append(": ").append(enemyWins).append("\\").append("\\")
                    .append(texts[39]).append(": ").append(enemyRoundPoints).append("\\").append(texts[36]).append(": - ").append(enemyDamage).append("\\").append(texts[40])
                    .append(": ").append(localScore).toString());
            stringBuffer.append(new StringBuffer().append("\\").append(texts[38]).append(": ").append(enemyStartScore).toString());
        }
        drawFrame(graphics, 10, 10, 188, 168, true, true);
        // The extra line is added only after a single-player game on the last level (level == 9)
        // with every ship sunk.
        if (!twoPlayers && level == 9 && enemyFleetSunk) {
            stringBuffer.append(new StringBuffer().append("\\\\").append(texts[45]).toString());
        }
        drawWrappedText(graphics, 0, stringBuffer.toString(), 104, 20, 178, 1, false);
    }

    /**
     * Inserts after every entry with an equal or higher score, so older ties stay ahead, and the
     * tenth entry falls off. Inserting 5000 into 30000, 10000, 6000, 4285 puts it at position 3. A
     * score below all ten is not added.
     */
    private static void insertScore(int table, String name, int score) {
        int pos = 0;
        while (pos < 10 && highScores[table][pos] >= score) {
            pos++;
        }
        if (pos < 10) {
            for (int i = 8; i >= pos; i--) {
                highScoreNames[table][i + 1] = highScoreNames[table][i];
                highScores[table][i + 1] = highScores[table][i];
            }
            highScores[table][pos] = score;
            highScoreNames[table][pos] = name;
        }
    }

    /**
     * Closes the gap at pos and fills the last row with a blank name and 0, which drawScoreTable
     * hides.
     */
    private static void removeScore(int table, int pos) {
        for (int i = pos; i < 9; i++) {
            highScoreNames[table][i] = highScoreNames[table][i + 1];
            highScores[table][i] = highScores[table][i + 1];
        }
        highScoreNames[table][9] = " ";
        highScores[table][9] = 0;
    }

    /** Enters the score for the name, replacing its older entry only when the new score is higher. */
    private static void updateScore(int table, String name, int score) {
        int pos = 0;
        // The name must match exactly, including case.
        while (pos < 10 && highScoreNames[table][pos].compareTo(name) != 0) {
            pos++;
        }
        // If the name is found with a lower score, its old row is removed first, so each name
        // keeps only its best score. If it is not found, the score is simply inserted.
        if ((pos < 10 && highScores[table][pos] < score) || pos == 10) {
            if (pos != 10) {
                removeScore(table, pos);
            }
            insertScore(table, name, score);
        }
    }

    /**
     * Reloads the table from its store before updating it, then writes the whole table back, so
     * the update starts from what is stored.
     */
    public static void saveLevelScore(int table) {
        syncScores(table, false);
        updateScore(table, playerName, playerStartScore);
        syncScores(table, true);
    }

    /**
     * Loads or saves one high-score table from or to its record store
     * (SC / SS), reporting a full store through the message screen.
     */
    private static void syncScores(int table, boolean save) {
        // Records alternate name and score, ids 1 to 20, and are read in order through
        // recordIndex.
        recordIndex = 1;
        String recordStoreName = table == 0 ? "SC" : "SS";
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // When saving, a non-empty store is deleted and recreated so that addRecord starts
            // again at id 1.
            if (save && recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            }
            for (int i = 0; i < 10; i++) {
                if (!save) {
                    highScoreNames[table][i] = readString();
                    highScores[table][i] = readInt();
                } else {
                    saveString(highScoreNames[table][i]);
                    saveInt(highScores[table][i]);
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            // On a full store, the message screen is shown. previousGameMode keeps the current
            // screen so that the game can return to it.
            previousGameMode = screen;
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
        drawString(graphics, 0, texts[38], 104, 20, 17);
        drawString(graphics, 0, textGroups[4][table], 104, 20 + lineHeight, 17);
        for (int row = 0; row < highScoreNames[table].length; row++) {
            // Rows with score 0 are hidden, including the rows removeScore clears.
            if (highScores[table][row] > 0) {
                drawString(graphics, 0, highScoreNames[table][row], 25, (row * lineHeight) + 50, 20);
                drawString(graphics, 0, new StringBuffer().append("").append(highScores[table][row]).toString(), 188, (row * lineHeight) + 50, 24);
            }
        }
    }

    /**
     * Draws the dialog for state 4 and the confirmation states: a portrait, a title naming who
     * speaks, an optional weapon or ship picture, and the message in upper case. Its height is 80
     * pixels of header, the message lines at font 1 within 134 pixels, and 5 more. Three lines of
     * 12 give 121, and the top is (208 - 121) / 2 - 10 = 33.
     */
    private static void drawDialog(final Graphics graphics, final String message) {
        final int dialogHeight = 80 + drawWrappedText(null, 1, message.toUpperCase(), 0, 0, 134, 4, false) * lineHeight + 5;
        final int dialogTop = (208 - dialogHeight) / 2 - 10;
        String title;
        int commander;
        // titleByShooter is set when a weapon sinks a ship. It names player 1 if playerSankShip is
        // set, and player 2 otherwise.
        if (titleByShooter) {
            if (playerSankShip) {
                title = new StringBuffer().append(texts[29].charAt(0)).append("1: ").append(playerName).toString();
                commander = playerCommander;
            } else {
                title = new StringBuffer().append(texts[29].charAt(0)).append("2: ").append(opponentName).toString();
                commander = opponentCommander;
            }
        }
        else if (!twoPlayers || previousGameMode == 2 || (previousGameMode == 0 && activeBoard == 0)) {
            // Otherwise, single-player dialogs, those raised from state 2 and those from placement
            // on board 0 belong to the player.
            title = twoPlayers
                    ? new StringBuffer().append(texts[29].charAt(0)).append("1: ").append(playerName).toString()
                    : playerName;
            commander = playerCommander;
        }
        else if (previousGameMode == 5) {
            // Result dialogs, raised from state 5, name the winning side.
            if (enemyFleetSunk) {
                title = twoPlayers
                        ? new StringBuffer().append(texts[29].charAt(0)).append("1: ").append(playerName).toString()
                        : playerName;
                commander = playerCommander;
            }
            else {
                title = new StringBuffer().append(texts[29].charAt(0)).append("2: ").append(opponentName).toString();
                commander = opponentCommander;
            }
        }
        else if (twoPlayers && activeBoard == 0) {
            title = new StringBuffer().append(texts[29].charAt(0)).append("1: ").append(playerName).toString();
            commander = playerCommander;
        }
        else {
            title = new StringBuffer().append(texts[29].charAt(0)).append("2: ").append(opponentName).toString();
            commander = opponentCommander;
        }
        // The clip keeps the fill and sprites inside the dialog box. The full-screen clip is
        // restored at the end.
        graphics.setClip(29, dialogTop, 157, dialogHeight + 10);
        graphics.fillRect(29, dialogTop, 208, 208);
        drawSprite(graphics, 21, 0, 34, dialogTop + 5);
        drawSpriteFrame(graphics, 17, commander, 42, dialogTop + 8 + 5);
        if (!playerSankShip && !enemySankShip) {
            if (showWeaponPicture && previousGameMode == 0) {
                // The weapon picture is centred in a 70 by 45 area, using the size of frame 0 of
                // sprite slot 14.
                final int hintX = (70 - getFrameValue(14, 0, 3)) / 2 + 111;
                final int hintY = (45 - getFrameValue(14, 0, 4)) / 2 + 32;
                graphics.setClip(29 + hintX, dialogTop + hintY, 32, 25);
                drawSprite(graphics, 14, 0, 29 + hintX, dialogTop + hintY);
                drawSpriteFrame(graphics, 15, unlockWeapon, 29 + hintX + 3, dialogTop + hintY + 3);
                graphics.setClip(29, dialogTop, 157, dialogHeight + 10);
            }
        }
        else {
            int shipPicX = 0;
            int shipPicY = 0;
            // position of the ship picture depends on its size
            switch (currentShip) {
                case 0: {
                    shipPicX = 94;
                    shipPicY = 34;
                    break;
                }
                case 1: {
                    shipPicX = 90;
                    shipPicY = 32;
                    break;
                }
                case 2: {
                    shipPicX = 88;
                    shipPicY = 28;
                    break;
                }
                case 3: {
                    shipPicX = 82;
                    shipPicY = 25;
                    break;
                }
                case 4: {
                    shipPicX = 76;
                    shipPicY = 24;
                    break;
                }
                default: {
                    break;
                }
            }
            drawSpriteFrame(graphics, 18, currentShip, 29 + shipPicX, dialogTop + shipPicY);
        }
        drawString(graphics, 1, title.toUpperCase(), 134, dialogTop + 8, 17);
        drawWrappedText(graphics, 1, message.toUpperCase(), 39, dialogTop + 80, 134, 4, false);
        // The frame from sprite slot 11 is drawn last, over the content.
        drawFramedPanel(graphics, 11, 29, dialogTop, 157, dialogHeight + 10);
        graphics.setClip(0, 0, 208, 208);
    }
    
    /**
     * Called on each frame of state 0 after placement while unlockWeapon is 1..5 and the level is
     * not 0. Each call either raises the unlock dialog for unlockWeapon or moves on to the next
     * slot. State 4 also moves on to the next slot once the dialog is closed.
     */
    private static void showUnlockMessage() {
        // A message is shown only when the count of this weapon differs between level and the
        // level below it. level must be at least 1, or index level - 1 goes out of bounds.
        if (unlockWeapon >= 1 && unlockWeapon <= 5 && levelWeapons[unlockWeapon - 1][level] != levelWeapons[unlockWeapon - 1][level - 1]) {
            messages[0] = texts[44];
            messages[0] = new StringBuffer().append(messages[0]).append(weaponNames[unlockWeapon]).toString();
            previousGameMode = gameMode;
            setGameMode(4);
            showWeaponPicture = true;
        }
        else {
            // When nothing changed, the check moves on to the next weapon.
            unlockWeapon++;
        }
    }
    
    /**
     * Moves the placement cursor one cell per key press, or rotates the ship, and refuses any move
     * that would put part of the ship off the board. Key 1 rotates, codes -3/-4 and keys 4/6
     * change placeRow, and codes -2/-1 and keys 8/2 change placeCol. A vertical ship spans its
     * length along placeCol, so moving a length-5 ship from placeCol 5 to 6 is refused because 6 +
     * 5 > 10.
     */
    private static void moveCursor() {
        int newCol = placeCol;
        int newRow = placeRow;
        // 0x10 rotates the ship, pulling it back inside the 10x10 grid if needed
        if ((keyBits & 0x10) != 0x0) {
            if (placingVertical && placeRow + shipLengths[currentShip] > 10) {
                newRow = 10 - shipLengths[currentShip];
            }
            else if (!placingVertical && placeCol + shipLengths[currentShip] > 10) {
                newCol = 10 - shipLengths[currentShip];
            }
            placingVertical = !placingVertical;
        }
        else if ((keyBits & 0x4) != 0x0 || (keyBits & 0x80) != 0x0) {
            newRow = placeRow - 1;
        }
        else if ((keyBits & 0x8) != 0x0 || (keyBits & 0x200) != 0x0) {
            newRow = placeRow + 1;
        }
        else if ((keyBits & 0x2) != 0x0 || (keyBits & 0x800) != 0x0) {
            newCol = placeCol - 1;
        }
        else {
            // Other keys leave keyBits alone.
            if ((keyBits & 0x1) == 0x0 && (keyBits & 0x20) == 0x0) {
                return;
            }
            newCol = placeCol + 1;
        }
        keyBits = 0;
        int colSpan = 1;
        int rowSpan = 1;
        if (placingVertical) {
            colSpan = shipLengths[currentShip];
        }
        else {
            rowSpan = shipLengths[currentShip];
        }
        // Only one axis changes per call. A rotation that pulled the ship back inside the board is
        // applied through these same checks.
        if ((placeCol < newCol && newCol + colSpan <= 10) || (placeCol > newCol && newCol >= 0)) {
            placeCol = newCol;
        }
        else if ((placeRow < newRow && newRow + rowSpan <= 10) || (placeRow > newRow && newRow >= 0)) {
            placeRow = newRow;
        }
    }
    
    /**
     * Moves the aim cursor with bounds that keep the weapon's pattern on the board. Weapon 1, the
     * 3x3 pattern, keeps both indices in 1..8, and weapon 4, the scan, keeps them in 2..8, as
     * shootArea and markNearbyTypes need.
     */
    private static void moveAimCursor(final int weapon) {
        boolean canMove = false;
        // With battleStarted set, codes -3/-4 and keys 4/6 change both indices together, which
        // changes only toScreenX. The other keys change them in opposite directions, which changes
        // only toScreenY. The cursor therefore moves straight across or straight down the screen.
        if ((keyBits & 0x4) != 0x0 || (keyBits & 0x80) != 0x0) {
            switch (weapon) {
                case 1: {
                    // Weapon 1 may move only while the row stays at 1 or more, and weapon 4 while
                    // it stays at 2 or more.
                    canMove = (cursorRow - 1 > 0);
                    break;
                }
                case 4: {
                    canMove = (cursorRow - 2 > 0);
                    break;
                }
                case 2: {
                    // Weapon 2 resets the arrow counters that drawAimCursor uses, then takes the
                    // default bound.
                    waveSpeed = 1;
                    waveDirection = 0;
                }
                default: {
                    canMove = (battleStarted ? (cursorCol > 0) : (cursorRow > 0));
                    break;
                }
            }
            if (canMove) {
                if (battleStarted) {
                    --cursorCol;
                }
                --cursorRow;
            }
            keyBits = 0;
        }
        else if ((keyBits & 0x8) != 0x0 || (keyBits & 0x200) != 0x0) {
            switch (weapon) {
                case 1: {
                    // Both ranged weapons stop at 8 on this side.
                    canMove = (cursorRow + 1 < 9);
                    break;
                }
                case 4: {
                    canMove = (cursorRow + 1 < 9);
                    break;
                }
                case 2: {
                    waveSpeed = 1;
                    waveDirection = 0;
                }
                default: {
                    canMove = (battleStarted ? (cursorCol < 9) : (cursorRow < 9));
                    break;
                }
            }
            if (canMove) {
                if (battleStarted) {
                    ++cursorCol;
                }
                ++cursorRow;
            }
            keyBits = 0;
        }
        else if ((keyBits & 0x2) != 0x0 || (keyBits & 0x800) != 0x0) {
            switch (weapon) {
                case 1: {
                    canMove = (cursorCol - 1 > 0);
                    break;
                }
                case 4: {
                    canMove = (cursorCol - 2 > 0);
                    break;
                }
                // Here case 3, not case 2, falls through to default, so the vertical keys set the
                // flags for a different weapon than the horizontal keys.
                case 3: {
                    waveSpeed = 1;
                    waveDirection = 0;
                }
                default: {
                    canMove = (cursorCol > 0);
                    break;
                }
            }
            if (canMove) {
                if (battleStarted) {
                    --cursorCol;
                    ++cursorRow;
                }
                else {
                    --cursorCol;
                }
            }
            keyBits = 0;
        }
        else if ((keyBits & 0x1) != 0x0 || (keyBits & 0x20) != 0x0) {
            switch (weapon) {
                case 1: {
                    canMove = (cursorCol + 1 < 9);
                    break;
                }
                case 4: {
                    canMove = (cursorCol + 1 < 9);
                    break;
                }
                case 3: {
                    waveSpeed = 1;
                    waveDirection = 0;
                }
                default: {
                    canMove = (cursorCol < 9);
                    break;
                }
            }
            if (canMove) {
                if (battleStarted) {
                    ++cursorCol;
                    --cursorRow;
                }
                else {
                    ++cursorCol;
                }
            }
            keyBits = 0;
        }
        // When battleStarted is set, both values are clamped to 2..8 after a move. Example:
        // cursorCol falling to 1 is set back to 2.
        if (canMove) {
            if (battleStarted) {
                if (cursorCol < 2) {
                    cursorCol = 2;
                }
                else if (cursorCol > 8) {
                    cursorCol = 8;
                }
                if (cursorRow < 2) {
                    cursorRow = 2;
                }
                else if (cursorRow > 8) {
                    cursorRow = 8;
                }
            }
            // Any move restarts pauseTime, which keeps the plain-bomb and scan cursors steadily
            // visible for 30 frames before they blink again.
            pauseTime = 0L;
        }
        if (gameMode == 3) {
            targetCol = cursorCol;
            targetRow = cursorRow;
        }
    }
    
    /**
     * Draws the weapon card in the top-left corner: frame 0 of slot 14, the weapon icon from slot
     * 15, the cached name and the remaining count.
     */
    private static void drawPlayerCard(final Graphics graphics, final int weapon) {
        // The weapon label is drawn into the cached image only when flagged, which saves text
        // drawing on every frame.
        if (weaponLabelDirty) {
            weaponLabelGraphics.setColor(0);
            weaponLabelGraphics.fillRect(0, 0, 66, 9);
            drawString(weaponLabelGraphics, 1, weaponNames[weapon], 33, 0, 17);
            weaponLabelDirty = false;
        }
        int targetOffsetY = 0;
        // The card slides up out of view during shots and the own-board view, and when the cursor
        // is on cells (8, 0), (9, 0) or (9, 1), which lie under it.
        if (shotInProgress || battleStarted || ((cursorCol == 9 || cursorCol == 8) && cursorRow == 0) || (cursorCol == 9 && cursorRow == 1)) {
            targetOffsetY = -getFrameValue(14, 0, 4) - 1;
        }
        // cardOffsetY is kept in fixed point with 10 fractional bits, so it is shifted right by 10
        // to get pixels.
        cardOffsetY = interpolate(cardOffsetY, targetOffsetY);
        drawSpriteFrame(graphics, 14, 0, 2, 2 + (cardOffsetY >> 10));
        drawSpriteFrame(graphics, 15, weapon, 5, 5 + (cardOffsetY >> 10));
        graphics.drawImage(weaponLabelImage, 38, 6 + (cardOffsetY >> 10), 0);
        final String count;
        if (gameMode == 2) {
            // State 2 shows the player's ammo and other states the opponent's.
            count = playerWeapons[weapon] != 9 ? new StringBuffer().append("").append(playerWeapons[weapon]).toString() : "@";
        }
        else {
            count = enemyWeapons[weapon] != 9 ? new StringBuffer().append("").append(enemyWeapons[weapon]).toString() : "@";
        }
        drawString(graphics, 1, count, 6, 32 + (cardOffsetY >> 10), 20);
    }
    
    /**
     * Checks slots 1..5 only. Slot 0 holds 9 once prepareTurn has run, so including it would make
     * the result true every time.
     */
    private static boolean anyPositive(final int[] values) {
        boolean found = false;
        for (int i = 1; i <= 5; ++i) {
            found = (found || values[i] > 0);
        }
        return found;
    }
    
    private static void drawShipSprite(final Graphics graphics, final int ship, int col, int row, final boolean vertical, final boolean withView) {
        int yStepSign = -1;
        int firstFrame = 0;
        int endFrame = shipSpriteRects[ship][0] / 2;
        final int spriteId = ship + 23;
        int offsetX = shipAnchorX[ship];
        int offsetY = shipAnchorY[ship];
        // When vertical is false the second half of the template frames is drawn, stepping the
        // other way on y, since yStepSign becomes +1.
        if (!vertical) {
            yStepSign = 1;
            offsetX = shipSpanX[ship];
            offsetY = shipSpanY[ship];
            firstFrame = shipSpriteRects[ship][0] / 2;
            endFrame = shipSpriteRects[ship][0];
        }
        if (withView) {
            offsetX += viewX;
            offsetY += viewY;
        }
        for (int i = firstFrame; i < endFrame; ++i) {
            // Each frame after the first moves by the template's x step and, with sign yStepSign,
            // its y step.
            drawSpriteFrame(graphics, spriteId, i, toScreenX(col, row) + offsetX + shipSpriteRects[ship][1] * (i - firstFrame), toScreenY(col, row) + offsetY + shipSpriteRects[ship][3] * (i - firstFrame) * yStepSign);
        }
    }
    
    private static void drawHitMarkers(final Graphics graphics, final int[] cols, final int[] rows, final int count) {
        for (int i = 0; i < count; ++i) {
            final int col = cols[i];
            final int row = rows[i];
            animateSprite(graphics, 80 + col * 10 + row, toScreenX(col, row) + 10 + viewX, toScreenY(col, row) - 15 + viewY);
        }
    }
    
    private static void drawMenuItems(final Graphics graphics, final String[] items, final boolean withIcons) {
        final int listTop = 109 - items.length * 15 / 2;
        final int bufferTop = listTop - 47;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                String label = items[i];
                if (menuId == 3 && i == 0) {
                    label = new StringBuffer().append(label).append(soundEnabled ? texts[0] : texts[1]).toString();
                }
                final int labelMargin = 35 + (withIcons ? (2 + getFrameValue(12, i, 3)) : 0);
                final int labelRight = 208 - labelMargin - 17 - 30;
                if (!twoPlayers || !textsLoaded || activeBoard != 1 || i != playerCommander) {
                    drawString(graphics, 0, label, labelRight, i * 15 + bufferTop, 24);
                }
                else {
                    drawString(graphics, 0, playerName, labelRight, i * 15 + bufferTop, 24);
                }
                if (withIcons) {
                    final int iconRight = 173 - getFrameValue(12, 0, 3);
                    final int iconX = iconRight - 17 - 30;
                    final int iconY = i * 15 + bufferTop - getFrameValue(12, i, 4) / 4;
                    drawSpriteFrame(graphics, 12, i, iconX, iconY);
                    if (twoPlayers && activeBoard == 1 && i == playerCommander) {
                        graphics.setColor(0);
                        graphics.fillRect(iconX, iconY, getFrameValue(12, i, 3), getFrameValue(12, i, 4));
                        drawString(graphics, 0, new StringBuffer().append(texts[29].charAt(0)).append("1").toString(), iconX + getFrameValue(12, i, 3) / 2, iconY + 2, 17);
                    }
                }
            }
        }
    }
    
    private static void handleMenuSelect() {
        if ((keyBits & 0x2000) != 0x0 || (keyBits & 0x8000) != 0x0 || (keyBits & 0x100) != 0x0) {
            menuDirty = true;
            switch (menuCursor) {
                case 0: {
                    setGameMode(savedGameMode);
                    stopMusicAsync();
                    break;
                }
                case 1: {
                    menuId = 3;
                    inGameOptions = true;
                    setSoftKeys(texts[4], texts[3]);
                    break;
                }
                case 2: {
                    setGameMode(7);
                    messages[0] = texts[17];
                    break;
                }
                case 3: {
                    setGameMode(7);
                    messages[0] = texts[18];
                    break;
                }
                default: {
                    break;
                }
            }
            keyBits = 0;
        }
        else if ((keyBits & 0x1) != 0x0 || (keyBits & 0x20) != 0x0) {
            menuCursor = ((menuCursor > 0) ? menuCursor : gameMenuItems.length) - 1;
            keyBits = 0;
        }
        else if ((keyBits & 0x2) != 0x0 || (keyBits & 0x800) != 0x0) {
            menuCursor = ((menuCursor < gameMenuItems.length - 1) ? (menuCursor + 1) : 0);
            keyBits = 0;
        }
    }
    
    private static void drawMainScreen(final Graphics graphics) {
        if (menuId == 8) {
            processInput();
            return;
        }
        final boolean withIcons = menuId == 2 && screen != 3;
        final boolean inGameMenu = screen == 3;
        if (screenTicks > 4 || inGameMenu) {
            if (menuDirty) {
                if (inGameMenu) {
                    if (!inGameOptions) {
                        menuEntries = gameMenuItems;
                    }
                    else if (menuId != 6) {
                        if (menuId == 3) {
                            menuEntries = new String[2];
                            menuEntries[0] = textGroups[menuId][0];
                            menuEntries[1] = textGroups[menuId][2];
                        }
                        else {
                            menuEntries = textGroups[menuId];
                        }
                    }
                    else {
                        menuEntries = new String[1];
                    }
                }
                else if (menuId != 6) {
                    if (menuId == 3) {
                        menuEntries = new String[2];
                        menuEntries[0] = textGroups[menuId][0];
                        menuEntries[1] = textGroups[menuId][2];
                    }
                    else {
                        menuEntries = textGroups[menuId];
                    }
                }
                else {
                    menuEntries = new String[1];
                }
                drawBlink(menuGraphics, 0, 0);
                if (menuEntries != null) {
                    drawMenuItems(menuGraphics, menuEntries, withIcons);
                }
                // The back buffer is redrawn on later frames only on screen 2 while screenTicks is
                // below 10; otherwise the cached panel is reused.
                menuDirty = (screen == 2 && screenTicks < 10);
            }
            graphics.drawImage(menuImage, 29, 47, 0);
            drawFramedPanel(graphics, 10, 26, 44, 156, 122);
            final int listTop = 109 - menuEntries.length * 15 / 2;
            // menuMarkerY eases toward the selected row in fixed point, shifted right by 10 when
            // drawn.
            menuMarkerY = interpolate(menuMarkerY, menuCursor * 15 + (listTop - 5));
            if (menuId != 6) {
                animateSprite(graphics, 8, 158, menuMarkerY >> 10);
            }
            if (withIcons && twoPlayers) {
                drawString(graphics, 0, (activeBoard == 0) ? player1Label : player2Label, 104, 57, 17);
            }
            final String blankLine = "\\\\";
            final String nextArrow = "&";
            final String prevArrow = "$";
            if (menuId == 6 && gameMode != 6) {
                String caption = "";
                if (twoPlayers) {
                    switch (levelChoice) {
                        case 9: {
                            caption = new StringBuffer().append(blankLine).append(texts[42]).append(blankLine).toString();
                            if ((classicTwoPlayerGameStored && !advancedMode) || (advancedTwoPlayerGameStored && advancedMode)) {
                                caption = new StringBuffer().append(prevArrow).append(caption).toString();
                            }
                            break;
                        }
                        case 10: {
                            if (!twoPlayers) {
                                break;
                            }
                            caption = new StringBuffer().append(blankLine).append(texts[43]).append(blankLine).append(nextArrow).toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (levelChoice == -1) {
                    caption = new StringBuffer().append(blankLine).append(texts[42]).append(blankLine).toString();
                    if (((classicGameStored || classicLevelStored) && !advancedMode) || ((advancedGameStored || advancedLevelStored) && advancedMode)) {
                        caption = new StringBuffer().append(prevArrow).append(caption).toString();
                    }
                }
                else if (levelChoice == advancedBestLevel + 1 && advancedMode && advancedGameStored) {
                    caption = new StringBuffer().append(blankLine).append(texts[43]).append(": ").append(advancedSavedLevel + 1).append(blankLine).append(nextArrow).toString();
                }
                else if (levelChoice == classicBestLevel + 1 && !advancedMode && classicGameStored) {
                    caption = new StringBuffer().append(blankLine).append(texts[43]).append(": ").append(classicSavedLevel + 1).append(blankLine).append(nextArrow).toString();
                }
                else if ((classicLevelStored && !advancedMode) || (advancedLevelStored && advancedMode)) {
                    caption = new StringBuffer().append(blankLine).append(texts[37]).append(": ").append(levelChoice + 1).append(blankLine).append(nextArrow).toString();
                    if (((levelChoice < classicBestLevel || classicGameStored) && !advancedMode) || ((levelChoice < advancedBestLevel || advancedGameStored) && advancedMode)) {
                        caption = new StringBuffer().append(prevArrow).append(caption).toString();
                    }
                }
                drawWrappedText(graphics, 0, caption, 114, 87, 126, 1, false);
            }
        }
        else {
            drawHeader(graphics);
        }
        drawSoftKeys(graphics);
        if (inGameMenu && !inGameOptions) {
            handleMenuSelect();
        }
        else {
            processInput();
        }
    }

	private static void processInput() {
		if ((keyBits & 0x2000) == 0 && (keyBits & 0x8000) == 0 && (keyBits & 0x100) == 0) {
			if ((keyBits & 0x1) != 0 || (keyBits & 0x20) != 0) {
				if (menuId == 6) {
					if (twoPlayers) {
						levelChoice = 10;
					} else if (advancedMode && advancedLevelStored && levelChoice < advancedBestLevel) {
						levelChoice++;
					} else if (!advancedMode && classicLevelStored && levelChoice < classicBestLevel) {
						levelChoice++;
					} else if (advancedMode && advancedGameStored && levelChoice != advancedBestLevel + 1) {
						levelChoice = advancedBestLevel + 1;
					} else if (!advancedMode && classicGameStored && levelChoice != classicBestLevel + 1) {
						levelChoice = classicBestLevel + 1;
					}
					menuCursor = 1;
				} else {
					menuCursor = (menuCursor > 0 ? menuCursor : menuEntries.length) - 1;
				}
				keyBits = 0;
			} else if ((keyBits & 0x2) != 0 || (keyBits & 0x800) != 0) {
				if (menuId == 6) {
					if (twoPlayers) {
						levelChoice = 9;
					} else if (levelChoice >= 0) {
						levelChoice--;
					}
					menuCursor = 1;
				} else {
					menuCursor = menuCursor < menuEntries.length - 1 ? menuCursor + 1 : 0;
				}
				keyBits = 0;
			} else {
				if ((keyBits & 0x4000) == 0 || menuId == 0 || screen == 13) {
					return;
				}
				screenTicks = 0;
				menuDirty = true;
				if (inGameOptions) {
					if (menuId == 5) {
						menuId = 3;
					} else {
						inGameOptions = false;
						menuId = 0;
						setSoftKeys("", texts[3]);
					}
					gameMode = 6;
				} else {
					switch (menuId) {
					case 1:
						menuId = 6;
						break;
					case 2:
						if ((classicTwoPlayerGameStored && twoPlayers && !advancedMode) || (advancedTwoPlayerGameStored && twoPlayers && advancedMode)) {
							if (activeBoard != 0) {
								nameBuffer = new StringBuffer(playerName);
								caretPos = nameBuffer.length();
								setScreen(9);
							} else {
								menuId = 6;
							}
						} else if (!twoPlayers && advancedMode && (advancedGameStored || advancedLevelStored)) {
							menuId = 6;
						} else if (!twoPlayers && !advancedMode && (classicGameStored || classicLevelStored)) {
							menuId = 6;
						} else if (twoPlayers && activeBoard == 1) {
							nameBuffer = new StringBuffer(playerName);
							caretPos = nameBuffer.length();
							setScreen(9);
						} else {
							menuId = 4;
						}
						activeBoard = 0;
						break;
					case 3:
						menuId = 0;
						setSoftKeys("", texts[3]);
						break;
					case 4:
						menuId = 0;
						setSoftKeys("", texts[3]);
						break;
					case 5:
						menuId = 3;
						break;
					case 6:
						menuId = 4;
						setSoftKeys(texts[4], texts[3]);
						break;
					}
				}
				menuCursor = 0;
				keyBits = 0;
			}
		} else {
			if (menuId == 2) {
				nameBuffer.delete(0, nameBuffer.length());
				// This condition comes down to twoPlayers && activeBoard != 0. It means the
				// second player is choosing an icon, and that player cannot pick the same icon as
				// the first player.
				if (twoPlayers && (!twoPlayers || activeBoard != 0)) {
					if (menuCursor == playerCommander) {
						commanderTaken = true;
						messages[0] = texts[53];
						setScreen(5);
						return;
					}
					opponentCommander = menuCursor;
					nameBuffer.append(textGroups[2][opponentCommander]);
				} else {
					playerCommander = menuCursor;
					nameBuffer.append(textGroups[2][playerCommander]);
				}
				caretPos = nameBuffer.length();
				setScreen(9);
				menuCursor = 0;
			} else if (menuId == 6 && overwritesSave()) {
				setScreen(14);
			} else if (menuId != 8 && (menuId != 6 || overwritesSave())) {
				switch (menuCursor) {
				case 0:
					switch (menuId) {
					case 0:
						menuId = 4;
						twoPlayers = false;
						setSoftKeys(texts[4], texts[3]);
						break;
					case 3:
						soundEnabled = !soundEnabled;
						if (!soundEnabled) {
							requestStopMusic();
						} else if (inGameOptions) {
							playMusicLater(9);
						} else {
							playMusicLater(5);
						}
						break;
					case 4:
						advancedMode = false;
						// A cursor value of -1 starts a new game and 9 loads the saved one. The
						// choice between them depends on showGrid and whether there is an
						// opponent.
						levelChoice = !showGrid && !twoPlayers ? -1 : 9;
						if ((twoPlayers && classicTwoPlayerGameStored) || (!twoPlayers && (classicGameStored || classicLevelStored))) {
							menuId = 6;
						} else {
							activeBoard = 0;
							menuId = 2;
						}
						menuCursor = 0;
						break;
					case 5:
						loadText(0);
						setSoftKeys(texts[4], texts[3]);
						menuId = 3;
						menuCursor = 0;
						break;
					}
					break;
				case 1:
					switch (menuId) {
					case 0:
						menuId = 4;
						setSoftKeys(texts[4], texts[3]);
						twoPlayers = true;
						menuCursor = 0;
						break;
					case 3:
						menuId = 5;
						menuCursor = 0;
						break;
					case 4:
						if (demoMode) {
							previousGameMode = screen;
							messages[0] = texts[51];
							demoNoticeShown = true;
							setScreen(5);
							break;
						}
						advancedMode = true;
						levelChoice = !showGrid && !twoPlayers ? -1 : 9;
						if ((twoPlayers && advancedTwoPlayerGameStored) || (!twoPlayers && (advancedGameStored || advancedLevelStored))) {
							menuId = 6;
						} else {
							activeBoard = 0;
							menuId = 2;
						}
						menuCursor = 0;
						break;
					case 5:
						loadText(1);
						menuId = 3;
						setSoftKeys(texts[4], texts[3]);
						menuCursor = 0;
						break;
					}
					break;
				case 2:
					switch (menuId) {
					case 0:
						menuId = 3;
						setSoftKeys(texts[4], texts[3]);
						menuCursor = 0;
						break;
					case 5:
						loadText(2);
						menuId = 3;
						setSoftKeys(texts[4], texts[3]);
						menuCursor = 0;
						break;
					}
					break;
				case 3:
					switch (menuId) {
					case 0:
						setScreen(12);
						break;
					case 5:
						loadText(3);
						setSoftKeys(texts[4], texts[3]);
						menuId = 3;
						menuCursor = 0;
						break;
					}
					break;
				case 4:
					switch (menuId) {
					case 0:
						setScreen(7);
						break;
					case 5:
						loadText(4);
						setSoftKeys(texts[4], texts[3]);
						menuId = 3;
						menuCursor = 0;
						break;
					}
					break;
				case 5:
					switch (menuId) {
					case 0:
						setScreen(8);
						break;
					}
					break;
				case 6:
					messages[0] = texts[19];
					setScreen(10);
					break;
				}
			} else if ((levelChoice == -1 && !twoPlayers) || (levelChoice == 9 && twoPlayers)) {
				if (levelChoice == -1) {
					levelChoice = 0;
				}
				activeBoard = 0;
				menuId = 2;
				levelChosen = false;
			} else {
				inGame = true;
				levelChosen = true;
				menuId = 0;
				setScreen(0);
			}
			if (screen == 13) {
				setScreen(11);
			}
			menuDirty = true;
			screenTicks = 0;
			keyBits = 0;
		}
	}

	private static boolean overwritesSave() {
		if (twoPlayers) {
			if ((advancedMode && advancedTwoPlayerGameStored) || (!advancedMode && classicTwoPlayerGameStored)) {
				return levelChoice == 9;
			}
		} else if (advancedMode && advancedGameStored) {
			return levelChoice < advancedBestLevel + 1;
		} else if (!advancedMode && classicGameStored) {
			return levelChoice < classicBestLevel + 1;
		}
		return false;
	}

	/**
	 * xPos is the first board index and yPos is the second. A vertical ship extends along the
	 * first index. The ship is written only if every cell it needs is in range and equals -1, so
	 * a failed attempt leaves the board unchanged. Placing a length-3 ship at 8 fails because
	 * 8+3-1 = 10 is off the board.
	 */
	private static boolean placeShip(short[][] board, int[] shipXs, int[] shipYs, boolean[] verticals, int xPos, int yPos, int[] shipLengths, short shipId, boolean isVertical) {
		boolean validPlacement = false;
		int current;
		if (isVertical) {
			current = xPos;
			validPlacement = xPos + shipLengths[shipId] - 1 < 10;
			while (validPlacement && current < xPos + shipLengths[shipId]) {
				validPlacement &= (board[current][yPos] == -1);
				current++;
			}
			if (validPlacement) {
				for (int i = xPos; i < xPos + shipLengths[shipId]; i++) {
					board[i][yPos] = shipId;
				}
			}
		} else {
			current = yPos;
			validPlacement = yPos + shipLengths[shipId] - 1 < 10;
			while (validPlacement && current < yPos + shipLengths[shipId]) {
				validPlacement &= (board[xPos][current] == -1);
				current++;
			}
			if (validPlacement) {
				for (int i = yPos; i < yPos + shipLengths[shipId]; i++) {
					board[xPos][i] = shipId;
				}
			}
		}
		if (validPlacement) {
			shipXs[shipId] = xPos;
			shipYs[shipId] = yPos;
			verticals[shipId] = isVertical;
		}
		return validPlacement;
	}

	private static void clearShip(short[][] board, int x, int y, boolean isVertical) {
		int length = shipLengths[board[x][y]];
		if (isVertical) {
			for (int i = x; i < x + length; i++) {
				board[i][y] = -1;
			}
		} else {
			for (int i = y; i < y + length; i++) {
				board[x][i] = -1;
			}
		}
	}

	private static boolean recordStoreExists(String recordName) {
		boolean exists = false;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			exists = true;
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		}
		return exists;
	}

	private static void checkSaveFiles() {
		advancedLevelStored = recordStoreExists("LS");
		classicLevelStored = recordStoreExists("LC");
		advancedGameStored = recordStoreExists("GS");
		classicGameStored = recordStoreExists("GC");
		advancedTwoPlayerGameStored = recordStoreExists("GSM");
		classicTwoPlayerGameStored = recordStoreExists("GCM");
		optionsStored = recordStoreExists("Op");
		System.gc();
	}

	private static void saveBoard(short[][] board) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[board.length * board.length];
		int idx = 0;
		for (int x = 0; x < board.length; x++) {
			for (int y = 0; y < board.length; y++) {
				data[idx++] = (byte) board[x][y];
				// Every field written adds one step to saveStepCount, and progress is that count
				// divided by saveStepTotal. For example, 270 steps against a saveStepTotal of 540
				// give 50 percent. The total can go above 100 if saveStepTotal is less than the
				// number of fields actually saved.
				progressPercent = 100 * ++saveStepCount / saveStepTotal;
			}
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveIntArray(int[] arr) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			data[i] = (byte) arr[i];
			progressPercent = 100 * ++saveStepCount / saveStepTotal;
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveInt(int value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = Integer.toString(value).getBytes();
		progressPercent = 100 * ++saveStepCount / saveStepTotal;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveBoolean(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[1];
		data[0] = (byte) (value ? 1 : 0);
		progressPercent = 100 * ++saveStepCount / saveStepTotal;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveBooleanArray(boolean[] arr) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[arr.length];
		for (int i = 0; i < arr.length; i++) {
			data[i] = (byte) (arr[i] ? 1 : 0);
			progressPercent = 100 * ++saveStepCount / saveStepTotal;
		}
		recordStore.addRecord(data, 0, data.length);
	}

	private static void saveString(String str) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = str.getBytes();
		progressPercent = 100 * ++saveStepCount / saveStepTotal;
		recordStore.addRecord(data, 0, data.length);
	}

	private static void deleteSave() {
		String recordName;
		if (advancedMode) {
			if (twoPlayers) {
				recordName = "GSM";
			} else {
				recordName = "GS";
			}
		} else if (twoPlayers) {
			recordName = "GCM";
		} else {
			recordName = "GC";
		}
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {
		}
	}

	// The first record marks whether a save is in progress
	private static void saveHeaderFlag(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		byte[] data = new byte[1];
		data[0] = value ? (byte) 1 : (byte) 0;
		if (recordStore.getNumRecords() > 0) {
			recordStore.setRecord(1, data, 0, data.length);
		} else {
			recordStore.addRecord(data, 0, data.length);
		}
	}

	public static void saveSummary(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		recordStore = RecordStore.openRecordStore(recordName, true);
		if (recordStore.getNumRecords() > 0) {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(recordName);
			recordStore = RecordStore.openRecordStore(recordName, true);
		}
		saveHeaderFlag(true);
		saveInt(level);
		saveInt(playerCommander);
		saveString(playerName);
		saveInt(playerStartScore);
		if (twoPlayers) {
			saveInt(enemyStartScore);
			saveInt(opponentCommander);
			saveString(opponentName);
		} else {
			saveBoard(hitHistory);
		}
		saveHeaderFlag(false);
		recordStore.closeRecordStore();
	}

	public static void saveGame(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		recordStore = RecordStore.openRecordStore(recordName, true);
		saveHeaderFlag(true);
		saveBoard(playerBoard);
		saveBoard(enemyBoard);
		saveIntArray(shipCol);
		saveIntArray(shipRow);
		saveIntArray(enemyShipCol);
		saveIntArray(enemyShipRow);
		saveIntArray(enemyShipHealth);
		saveIntArray(shipHealth);
		saveBooleanArray(shipVertical);
		saveBooleanArray(enemyShipVertical);
		saveIntArray(playerHitCols);
		saveIntArray(playerHitRows);
		saveIntArray(enemyHitCols);
		saveIntArray(enemyHitRows);
		saveInt(playerHitTotal);
		saveInt(enemyHitTotal);
		saveInt(savedGameMode);
		saveInt(activeBoard);
		saveInt(playerLastShot);
		saveInt(playerTurnShots);
		saveInt(playerScore);
		saveInt(shipsSunkByPlayer);
		saveInt(playerHitStreak);
		saveInt(playerMultiplier);
		saveInt(playerDamage);
		saveInt(enemyLastShot);
		saveInt(enemyScore);
		saveInt(enemyTurnShots);
		saveInt(shipsSunkByEnemy);
		saveInt(enemyHitStreak);
		saveInt(enemyMultiplier);
		saveInt(enemyDamage);
		saveInt(enemyWins);
		saveInt(playerWins);
		// The fields saved depend on twoPlayers and advancedMode, and those same two flags decide
		// which store name and which saveStepTotal are used. A loader needs the same flag
		// values to know which records are present.
		if (!twoPlayers) {
			saveBoard(heatMap);
			saveBoolean(aiSearching);
		}
		if (advancedMode) {
			saveIntArray(playerWeapons);
			saveIntArray(enemyWeapons);
			saveInt(playerReloadTurns);
			saveInt(enemyReloadTurns);
		}
		saveHeaderFlag(false);
		recordStore.closeRecordStore();
	}

	/**
	 * The save runs on its own thread so the UI can keep drawing progressPercent. Other code can
	 * poll saving, which goes back to false when the thread ends, whether the save worked or
	 * failed.
	 */
	private static void startSaveThread() {
		saving = true;
		saveStepCount = 0;
		new Thread() {
			public final void run() {
				System.gc();
				try {
					// When saveKind is 0, the level summary is rewritten only if the level beats
					// the best one stored, and the score goes to the high-score table. When
					// saveKind is 1, the summary and the full game state are both written to the
					// same store.
					switch (saveKind) {
					case 0:
						if (advancedMode) {
							if (advancedBestLevel < level) {
								advancedBestLevel = level;
								saveSummary("LS");
							}
							saveLevelScore(1);
						} else {
							if (classicBestLevel < level) {
								classicBestLevel = level;
								saveSummary("LC");
							}
							saveLevelScore(0);
						}
						break;
					case 1:
						String recordName;
						if (advancedMode) {
							if (twoPlayers) {
								saveStepTotal = 350;
								recordName = "GSM";
							} else {
								saveStepTotal = 540;
								recordName = "GS";
							}
						} else if (twoPlayers) {
							saveStepTotal = 336;
							recordName = "GCM";
						} else {
							saveStepTotal = 526;
							recordName = "GC";
						}
						saveSummary(recordName);
						saveGame(recordName);
					}
				} catch (RecordStoreFullException rsfe) {
					if (screen == 3 && gameMode == 9) {
						inGame = false;
						previousGameMode = 0;
					} else {
						previousGameMode = screen;
					}
					messages[0] = "Memory full. Game could not be saved.";
					setScreen(5);
				} catch (RecordStoreNotFoundException rsnfe) {
				} catch (RecordStoreException e) {
				}
				progressPercent = 100;
				saving = false;
			}
		}.start();
	}

	private static int readInt() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return Integer.parseInt(new String(data, 0, len));
	}

	private static boolean readBoolean() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return data[0] == 1;
	}

	private static String readString() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		recordIndex++;
		return new String(data, 0, len);
	}

	private static int[] readIntArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
		int len = recordStore.getRecord(recordIndex, data, 0);
		int[] result = new int[len];
		for (int i = 0; i < len; i++) {
			result[i] = data[i];
		}
		recordIndex++;
		return result;
	}

    private static boolean[] readBooleanArrayRecord()
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
        int length = recordStore.getRecord(recordIndex, data, 0);
        boolean[] values = new boolean[length];
        for (int i = 0; i < length; ++i) {
            values[i] = (data[i] == 1);
        }
        ++recordIndex;
        return values;
    }

    private static short[][] readGridRecord()
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
        recordStore.getRecord(recordIndex, data, 0);
        int pos = 0;
        short[][] grid = new short[10][10];
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                grid[x][y] = data[pos];
                ++pos;
            }
        }
        ++recordIndex;
        return grid;
    }

    private static void loadHeader(String name)
            throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
        level = readInt();
        playerCommander = readInt();
        playerName = readString();
        playerStartScore = readInt();
        if (twoPlayers) {
            enemyStartScore = readInt();
            opponentCommander = readInt();
            opponentName = readString();
        } else {
            hitHistory = readGridRecord();
        }
        recordStore.closeRecordStore();
    }

    private static void loadGame(String name)
            throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
        playerBoard = readGridRecord();
        enemyBoard = readGridRecord();
        shipCol = readIntArray();
        shipRow = readIntArray();
        enemyShipCol = readIntArray();
        enemyShipRow = readIntArray();
        enemyShipHealth = readIntArray();
        shipHealth = readIntArray();
        shipVertical = readBooleanArrayRecord();
        enemyShipVertical = readBooleanArrayRecord();
        playerHitCols = readIntArray();
        playerHitRows = readIntArray();
        enemyHitCols = readIntArray();
        enemyHitRows = readIntArray();
        playerHitTotal = readInt();
        enemyHitTotal = readInt();
        savedGameMode = readInt();
        activeBoard = readInt();
        playerLastShot = readInt();
        playerTurnShots = readInt();
        playerScore = readInt();
        shipsSunkByPlayer = readInt();
        playerHitStreak = readInt();
        playerMultiplier = readInt();
        playerDamage = readInt();
        enemyLastShot = readInt();
        enemyScore = readInt();
        enemyTurnShots = readInt();
        shipsSunkByEnemy = readInt();
        enemyHitStreak = readInt();
        enemyMultiplier = readInt();
        enemyDamage = readInt();
        enemyWins = (short) readInt();
        playerWins = (short) readInt();
        if (!twoPlayers) {
            heatMap = readGridRecord();
            aiSearching = readBoolean();
        }
        if (advancedMode) {
            playerWeapons = readIntArray();
            enemyWeapons = readIntArray();
            playerReloadTurns = readInt();
            enemyReloadTurns = readInt();
        }
        recordStore.closeRecordStore();
    }

    private static void loadSave(int mode) {
        try {
            recordIndex = 2;
            String name;
            switch (mode) {
                case 0:
                    name = advancedMode ? "LS" : "LC";
                    loadHeader(name);
                    return;
                case 1:
                    if (advancedMode) {
                        name = twoPlayers ? "GSM" : "GS";
                    } else {
                        name = twoPlayers ? "GCM" : "GC";
                    }
                    loadHeader(name);
                    loadGame(name);
            }
        } catch (RecordStoreException ignored) {
        }
    }

    private static void saveOptions() {
        try {
            recordStore = RecordStore.openRecordStore("Op", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Op");
                recordStore = RecordStore.openRecordStore("Op", true);
            }
            saveBoolean(vibrationEnabled);
            saveInt(language);
            recordStore.closeRecordStore();
            optionsStored = true;
        } catch (RecordStoreFullException e) {
            previousGameMode = (screen == 13) ? 11 : 2;
            optionsStored = true;
        } catch (Exception e) {
            optionsStored = true;
        }
    }

    private static void loadOptions() {
        try {
            recordIndex = 1;
            recordStore = RecordStore.openRecordStore("Op", false);
            vibrationEnabled = readBoolean();
            language = readInt();
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
    }

    private static int readSavedLevel(String name, boolean exists) {
        if (exists) {
            recordIndex = 2;
            int value = 0;
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                value = readInt();
                recordStore.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
            return value;
        }
        return -1;
    }

    private static void loadSaveInfo() {
        classicBestLevel = readSavedLevel("LC", classicLevelStored);
        advancedBestLevel = readSavedLevel("LS", advancedLevelStored);
        classicSavedLevel = readSavedLevel("GC", classicGameStored);
        advancedSavedLevel = readSavedLevel("GS", advancedGameStored);
        readSavedLevel("GCM", classicTwoPlayerGameStored);
        readSavedLevel("GSM", advancedTwoPlayerGameStored);
    }

    // A save whose first record starts with 1 is treated as unusable
    private static boolean isSaveUsable(String name) {
        boolean usable = true;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            byte[] data = new byte[recordStore.getRecordSize(1)];
            recordStore.getRecord(1, data, 0);
            if (data[0] == 1) {
                usable = false;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
        return usable;
    }

    private static void removeUnusableSaves() {
        try {
            if (classicLevelStored && !isSaveUsable("LC")) {
                RecordStore.deleteRecordStore("LC");
                classicLevelStored = false;
            }
            if (advancedLevelStored && !isSaveUsable("LS")) {
                RecordStore.deleteRecordStore("LS");
                advancedLevelStored = false;
            }
            if (advancedGameStored && !isSaveUsable("GS")) {
                RecordStore.deleteRecordStore("GS");
                advancedGameStored = false;
            }
            if (classicGameStored && !isSaveUsable("GC")) {
                RecordStore.deleteRecordStore("GC");
                classicGameStored = false;
            }
            if (advancedTwoPlayerGameStored && !isSaveUsable("GSM")) {
                RecordStore.deleteRecordStore("GSM");
                advancedTwoPlayerGameStored = false;
            }
            if (classicTwoPlayerGameStored && !isSaveUsable("GCM")) {
                RecordStore.deleteRecordStore("GCM");
                classicTwoPlayerGameStored = false;
            }
        } catch (RecordStoreException ignored) {
        }
    }

    private static void placeEnemyShips() {
        // A new seed is taken after every attempt, so retries do not repeat the same sequence. The
        // do-while runs until placeShip accepts a position.
        Random random = new Random(System.currentTimeMillis());
        for (short ship = 0; ship <= 4; ++ship) {
            int x;
            int y;
            boolean horizontal;
            do {
                x = Math.abs(random.nextInt() % 10);
                y = Math.abs(random.nextInt() % 10);
                horizontal = random.nextInt() % 2 == 0;
                random.setSeed(System.currentTimeMillis());
            }
            while (!placeShip(enemyBoard, enemyShipCol, enemyShipRow, enemyShipVertical, x, y, shipLengths, ship, horizontal));
        }
    }

    // Moves one randomly chosen, still untouched enemy ship to a new position
    private static boolean relocateIntactShip() {
        Random random = new Random(System.currentTimeMillis());
        short[] candidates = new short[5];
        int count = 0;
        boolean placed = false;
        for (short ship = 0; ship <= 4; ++ship) {
            if (enemyShipHealth[ship] == shipLengths[ship]) {
                candidates[count] = ship;
                ++count;
            }
        }
        while (!placed && count > 0) {
            int pick = Math.abs(random.nextInt() % count);
            short ship = candidates[pick];
            for (int i = pick + 1; i < count; ++i) {
                candidates[i - 1] = candidates[i];
            }
            --count;
            int oldX = enemyShipCol[ship];
            int oldY = enemyShipRow[ship];
            boolean oldHorizontal = enemyShipVertical[ship];
            int startRow = Math.abs(random.nextInt() % 10);
            boolean horizontal = random.nextInt() % 2 == 0;
            int row = startRow;
            int tries = 100;
            while (tries > 0 && !placed) {
                int col = 0;
                while (col < 10 && !placed) {
                    if (!(placed = placeShip(enemyBoard, enemyShipCol, enemyShipRow, enemyShipVertical, col, row, shipLengths, ship, horizontal))) {
                        placed = placeShip(enemyBoard, enemyShipCol, enemyShipRow, enemyShipVertical, col, row, shipLengths, ship, !horizontal);
                    }
                    col++;
                    tries--;
                }
                row = (row + 1) % 10;
            }
            if (placed) {
                clearShip(enemyBoard, oldX, oldY, oldHorizontal);
            }
        }
        return placed;
    }

    private static void findGridMax(short[][] grid) {
        heatMax = -100;
        heatMaxCount = 0;
        for (int x = 0; x < 10; ++x) {
            for (int y = 0; y < 10; ++y) {
                if (grid[x][y] > heatMax) {
                    heatMax = grid[x][y];
                    heatMaxCount = 1;
                } else if (grid[x][y] == heatMax) {
                    ++heatMaxCount;
                }
            }
        }
    }

    private static void pickHottestCell() {
        boolean found = false;
        Random random = new Random(System.currentTimeMillis());
        int y = 0;
        int skip = Math.abs(random.nextInt() % heatMaxCount);
        int x;
        for (x = 0; x < 10 && !found; x++) {
            for (y = 0; y < 10 && !found; y++) {
                if (heatMap[x][y] == heatMax) {
                    found = skip == 0;
                    skip--;
                }
            }
        }

        targetCol = x - 1;
        targetRow = y - 1;
    }

    private static void pickRandomCell() {
        boolean found = false;
        Random random = new Random(System.currentTimeMillis());
        do {
            int x = Math.abs(random.nextInt() % 10);
            int y = Math.abs(random.nextInt() % 10);
            int cell = heatMap[x][y];
            if (cell != -100 && cell != -101 && cell != -102) {
                found = true;
                targetCol = x;
                targetRow = y;
            }
        }
        while (!found);
    }

    private static void addHeat(int x, int y, int inc) {
        if ((x >= 0) && (x < 10)
                && (y >= 0) && (y < 10)) {
            int cell = heatMap[x][y];
            if ((cell == -100) || (cell == -101) || (cell == -102) || cell == 100) {
                return;
            }

            heatMap[x][y] += inc;
        }
    }

    private static void markMiss(int x, int y) {
        if (heatMap[x][y] == 100) {
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 10; ++j) {
                    if (heatMap[i][j] == 100) {
                        heatMap[i][j] = 0;
                    }
                }
            }
        }

        addHeat(x - 1, y, -2);
        addHeat(x + 1, y, -2);
        addHeat(x - 2, y, -1);
        addHeat(x + 2, y, -1);
        addHeat(x, y + 1, -2);
        addHeat(x, y - 1, -2);
        addHeat(x, y + 2, -1);
        addHeat(x, y - 2, -1);
        if ((aiWeapon == 1)) {
            aiSearching = aiSearching;
        } else {
            aiSearching = true;
        }
        heatMap[x][y] = -100;
    }

    private static void markHit(int x, int y) {
        // A hit on a ship raises the heat of the cells around it, more the closer they are.
        for (int i = 1; i <= 3; ++i) {
            addHeat(x - i, y, 6 - i);
            addHeat(x + i, y, 6 - i);
            addHeat(x, y - i, 6 - i);
            addHeat(x, y + i, 6 - i);
        }

        heatMap[x][y] = -101;
        aiSearching = false;
        hitHistory[x][y]++;
    }

    private static void markSunkCell(int x, int y) {
        // A sunk ship's cell is marked, and the heat around it is lowered.
        heatMap[x][y] = -102;
        for (int distance = 1; distance <= 3; ++distance) {
            int value = distance - 6;
            addHeat(x - distance, y, value);
            addHeat(x + distance, y, value);
            addHeat(x, y - distance, value);
            addHeat(x, y + distance, value);
        }
    }

    private static void markShipSunk(int index) {
        int x = shipCol[index];
        int y = shipRow[index];
        for (int i = 0; i < shipLengths[index]; ++i) {
            markSunkCell(x, y);

            if (shipVertical[index]) {
                ++x;
            } else {
                ++y;
            }
        }
        aiSearching = true;
    }

    private static void buildHeatFromHistory() {
        findGridMax(hitHistory);
        if (heatMax > 0) {
            for (int x = 0; x < 10; ++x) {
                for (int y = 0; y < 10; ++y) {
                    heatMap[x][y] = (short) (6 * hitHistory[x][y] / heatMax);
                }
            }
        }
    }

    private static boolean heatMapContains(int value) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (heatMap[x][y] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void choosePowerUp() {
        int choice;
        Random random = new Random(System.currentTimeMillis());
        if (advancedMode && !heatMapContains(-101) && enemyReloadTurns <= 0
                && Math.abs(random.nextInt() % 100) < powerUpChance[level]) {
            if (playerLastWeapon != 4 || enemyWeapons[5] <= 0) {
                int count = 0;
                int[] kinds = new int[6];
                int[] weights = new int[6];
                // Slots 1 to 4 of enemyWeapons are charges. powerUpWeights holds their base
                // weights, offset by one.
                for (int i = 1; i <= 4; ++i) {
                    if (enemyWeapons[i] > 0) {
                        kinds[count] = i;
                        weights[count] = powerUpWeights[i - 1];
                        ++count;
                    }
                }
                if (count > 0) {
                    int[] xs = new int[6];
                    int[] ys = new int[6];
                    int total = 0;
                    int shipIndex = 0;
                    int score = 0;
                    for (int i = 0; i < count; ++i) {
                        switch (kinds[i]) {
                            case 1: {
                                score = findBestArea(3, 3);
                                shipIndex = 4;
                            }
                            break;
                            case 2: {
                                score = findBestLine(2);
                                shipIndex = 1;
                            }
                            break;
                            case 3: {
                                score = findBestLine(3);
                                shipIndex = 2;
                            }
                            break;
                            case 4: {
                                score = findBestArea(5, 5);
                                shipIndex = 3;
                            }
                            break;
                            default:
                                break;
                        }
                        if (score == 0) {
                            for (int j = i + 1; j < count; ++j) {
                                kinds[j - 1] = kinds[j];
                                weights[j - 1] = weights[j];
                            }
                            --count;
                            --i;
                        } else {
                            // damaged ships make their power-up more likely
                            weights[i] += (shipLengths[shipIndex] - enemyShipHealth[shipIndex]) * 150 + score;
                            xs[i] = targetCol;
                            ys[i] = targetRow;
                            total += weights[i];
                        }
                    }
                    if (count > 0) {
                        int roll = Math.abs(new Random(System.currentTimeMillis()).nextInt() % total);

                        int sum = 0;
                        // roll > sum ends the scan once a kind has been chosen. A roll of 0 skips
                        // the loop and leaves aiWeapon and the target as the helpers set them.
                        for (int j = 0; j < count && roll > sum; ++j) {
                            sum += weights[j];
                            if (roll <= sum) {
                                aiWeapon = kinds[j];
                                targetCol = xs[j];
                                targetRow = ys[j];
                            }
                        }
                    }
                }
                if (count <= 0) {
                    aiWeapon = 0;
                }
                return;
            }
            choice = 5;
        } else {
            choice = 0;
        }
        aiWeapon = choice;
    }

    private static int cellWeight(int x, int y) {
        short heat = heatMap[x][y];
        int weight = 0;
        if (heat >= -9) {
            weight = heat + 9;
        }
        return weight;
    }

    private static int findBestArea(int width, int height) {
        int bestScore = -100;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int xEnd = 10 - halfWidth;
        int yEnd = 10 - halfHeight;
        int[] bestXs = new int[xEnd * yEnd];
        int[] bestYs = new int[xEnd * yEnd];
        int bestCount = 0;
        Random random = new Random(System.currentTimeMillis());
        for (int cx = halfWidth; cx < xEnd; ++cx) {
            for (int cy = halfHeight; cy < yEnd; ++cy) {
                int score = 0;

                for (int y = cy - halfHeight; y <= cy + halfHeight; ++y) {
                    for (int x = cx - halfWidth; x <= cx + halfWidth; ++x) {
                        score += cellWeight(x, y);
                    }
                }

                if (score > bestScore) {
                    bestXs[0] = cx;
                    bestYs[0] = cy;
                    bestCount = 1;
                    bestScore = score;
                } else if (score == bestScore) {
                    bestXs[bestCount] = cx;
                    bestYs[bestCount] = cy;
                    ++bestCount;
                }
            }
        }
        int pick = Math.abs(random.nextInt()) % bestCount;
        targetCol = bestXs[pick];
        targetRow = bestYs[pick];
        return bestScore;
    }

    private static int findBestLine(int scanDirection) {
        int bestLength = 0;
        // At most 10 lines can tie, one per row or column.
        int[] bestLines = new int[10];
        int lineCount = 0;
        int bestScore = 0;
        for (int line = 0; line < 10; ++line) {
            int length = 0;
            int score = 0;
            if (scanDirection == 3) {
                for (int j = 9; j >= 0; --j) {
                    if (heatMap[line][j] == -101 || heatMap[line][j] == -100) {
                        break;
                    }

                    score += cellWeight(line, j);
                    if (enemyWeapons[2] > 0) {
                        score = score + (line - 9);
                    }

                    ++length;
                }
            } else for (int j = 0; j < 10; ++j) {
                if (heatMap[j][line] == -101 || heatMap[j][line] == -100) {
                    break;
                }

                score += cellWeight(j, line);
                if (enemyWeapons[3] > 0) {
                    score = score - line;
                }

                ++length;
            }

            if (length > bestLength) {
                bestLength = length;
                bestScore = score;
                bestLines[0] = line;
                lineCount = 1;
            } else if (length == bestLength) {
                if (score > bestScore) {
                    bestScore = score;
                    bestLines[0] = line;
                    lineCount = 1;
                } else if (score == bestScore) {
                    bestLines[lineCount] = line;
                    ++lineCount;
                }
            }
        }
        if (bestLength > 0) {
            Random random = new Random(System.currentTimeMillis());
            int pick = Math.abs(random.nextInt() % lineCount);
            if (scanDirection == 3) {
                if (lineCount == 1) {
                    targetCol = bestLines[0];
                } else if (lineCount > 1) targetCol = bestLines[pick];

                targetRow = firstFilledRow();
            } else {
                if (lineCount == 1) {
                    targetRow = bestLines[0];
                } else if (lineCount > 1) targetRow = bestLines[pick];

                targetCol = firstFilledCol(playerBoard, targetRow);
            }
            return bestScore;
        }
        return 0;
    }

    /**
     * Picks the AI's move for this turn. A powerup mode (aiWeapon 1..5) skips the normal shot
     * and sets enemyReloadTurns to 2; mode 0 makes either an aimed or a random shot.
     */
    private static void planTurn(){
        choosePowerUp();
        Random random=new Random(System.currentTimeMillis());
        if(aiWeapon>=1 && aiWeapon<=5) {
            if(aiWeapon==5){
                relocateIntactShip();
            }
            enemyReloadTurns=2;
        }
        if (aiWeapon==0){
            // a roll above the table value gives an aimed shot, otherwise a random one
            if(Math.abs(random.nextInt()%100)>(aiSearching?levelHitChance:levelHitBonus)[level]){
                findGridMax(heatMap);
                pickHottestCell();
            }else{
                pickRandomCell();
            }
        }
        // Set on every path, so the caller always sees this turn as planned, even when aiWeapon
        // is outside 0..5.
        turnPlanned = true;
    }

    // converts ship type index to ammo slot (0,1,2,3,4 -> 5,2,3,4,1)
    private static int toSlot(int type){
        switch (type){
            case 0:return 5;
            case 1:return 2;
            case 2:return 3;
            case 3:return 4;
            case 4:return 1;
        }
        return 0;
    }

    /**
     * Fires one shot at board[x][y]. x and y must be within 0..9, because there is no bounds check
     * and callers in shootArea can pass x-1 or y+1. The four ship arrays are chosen by gameMode:
     * mode 2 uses the enemyShip* set and every other mode uses the ship* set.
     */
    private static void shootCell(Graphics g,short[][] board, int x, int y) {
        int[] shipHits;
        int[] shipXs;
        int[] shipYs;
        boolean[] vertical;
        if(gameMode == 2){
        	shipHits  =  enemyShipHealth;
        	shipXs  =  enemyShipCol;
        	shipYs  =  enemyShipRow;
        	vertical =  enemyShipVertical;
        }else{
        	shipHits  =  shipHealth;
        	shipXs  =  shipCol;
        	shipYs  =  shipRow;
        	vertical =  shipVertical;
        }
        short state;
        if (twoPlayers){
            // effectX and effectY hold 27 entries and are never bounded here. Whoever resets
            // effectCount has to do it before 27 shots have been recorded.
            effectX[effectCount]=x;
            effectY[effectCount]=y;
            effectCount++;
        }
        if((state=board[x][y])==-1) {
            board[x][y] = -100;
            drawSpriteFrame(g, 14, 2, toScreenX(x, y) + 8, toScreenY(x, y) - 2);
            if (gameMode== 3 && !twoPlayers) {
                markMiss(x, y);
            }
            playerHitStreak=0;
            playerMultiplier = 1;
            enemyHitStreak=0;
            enemyMultiplier=1;
        } else if(state >= 0 && state <= 4) {
            board[x][y] = -101;
            if (gameMode== 2) {
                playerShotHit=true;
                // playerHitCols and playerHitRows hold 17 entries, which is the sum of shipLengths
                // (2+3+3+4+5). Each ship cell can be hit only once, so the count cannot go past
                // 17.
                playerHitCols[playerHitTotal]=x;
                playerHitRows[playerHitTotal]=y;
                playerHitTotal++;
                playerHitStreak++;
                enemyDamage+=5;
                if(playerMultiplier<5 && selectedWeapon==0 && playerHitStreak>1 && advancedMode){
                    playerMultiplier++;
                }else if (selectedWeapon !=0) {
                    playerMultiplier = 1;
                }
            }else{
                enemyShotHit=true;
                enemyHitCols[enemyHitTotal]=x;
                enemyHitRows[enemyHitTotal]=y;
                enemyHitTotal++;
                enemyHitStreak++;
                playerDamage+=5;
                if(enemyMultiplier<5 && aiWeapon==0 && enemyHitStreak>1 && advancedMode && twoPlayers){
                    enemyMultiplier++;
                }else if (aiWeapon != 0) {
                    enemyMultiplier = 1;
                }
                if(!twoPlayers) {
                    markHit(x, y);
                }
            }
            shipHits[state]--;
            if(shipHits[state]== 0){
                currentShip=state;
                int slot=toSlot(state);
                if (gameMode== 2){
                    playerSankShip =true;
                    enemyWeapons[slot]=0;
                    playerScore=playerScore+shipSinkPoints[state]+ shipHitPoints[state]* playerMultiplier;
                    shipsSunkByPlayer++;
                }else{
                    shipsSunkByEnemy++;
                    enemySankShip=true;
                    // weaponLost records whether the matching slot still had ammo left at the
                    // moment its ship sank. The slot is cleared right after.
                    weaponLost[slot]=(playerWeapons[slot]>0);
                    playerWeapons[slot]=0;
                    if(twoPlayers){
                        enemyScore=enemyScore+ shipSinkPoints[state]+ shipHitPoints[state]*enemyMultiplier;
                        enemyTurnShots=enemyTurnShots+ shipSinkPoints[state]+ shipHitPoints[state]*enemyMultiplier;
                    }else{
                        markShipSunk(state);
                    }
                }
                // sunkShips has 5 entries, one per ship. Each ship reaches 0 only once, so
                // sunkCount stays at 5 or below.
                sunkShips[sunkCount]=state;
                sunkCount++;
                drawShipSprite(g, state, shipXs[state], shipYs[state], vertical[state], false);
            } else {
                currentShip=state;
                if (gameMode== 2){
                    playerScore+= shipHitPoints[state]* playerMultiplier;
                    playerTurnShots+= shipHitPoints[state]* playerMultiplier;
                } else if (gameMode== 3){
                    enemyScore+= shipHitPoints[state]*enemyMultiplier;
                    enemyTurnShots+= shipHitPoints[state]*enemyMultiplier;
                }
            }
        }
    }

    // applies a powerup at the given position, each powerup does a different pattern of shots
    private static void shootArea(Graphics g,short[][] board, int x, int y, int powerupType) {
        switch (powerupType) {
            case 0:
                shootCell(g,board, x, y);
                break;
            case 1:
                for (int i = x - 1; i <= x + 1; i++) {
                    for (int j = y - 1; j <= y + 1; j++) {
                        shootCell(g,board, i, j);
                    }
                }
                break;
            case 2:
                for (int row = 0; row <= x; row++) {
                    shootCell(g,board, row, y);
                }
                break;
            case 3:
                if (gameMode == 2) {
                    for (int col = 0; col <= y; col++) {
                        shootCell(g,board, x, col);
                    }
                } else {
                    for (int col = 9; col >= y; col--) {
                        shootCell(g,board, x, col);
                    }
                }
                break;
            case 4:
                // The scan acts only on the phone's turn; a player's scan ran in handleKeys.
                if (gameMode == 3 && !twoPlayers) {
                    markNearbyTypes(board, x, y);
                }else{
                    break;
                }
                for(int i=0;i<=4;i++){
                	if(nearbyTypes[i]){
	                	int shipLength=shipLengths[i];
	                	int shipX=shipCol[i];
	                	int shipY=shipRow[i];
	                	for(int j=0;j<shipLength;j++){
	                		if(shipVertical[i]){
		                		// Cells already shot (-100, -101) keep their value. Every other
		                		// cell of a live ship is set to 100 in heatMap, which marks
		                		// it as the hottest target.
		                		if(heatMap[shipX+j][shipY]>-100){
		                			heatMap[shipX+j][shipY]=100;
		                		}
	                		}else{
		                		if(heatMap[shipX][shipY+j]>-100){
		                			heatMap[shipX][shipY+j]=100;
		                		}
	                		}
	                	}
	                	// Once any ship is revealed, planTurn switches its roll to the
	                	// levelHitBonus table.
	                	aiSearching=false;
                	}
                }

                break;
        }
    }

    private static boolean allShipsSunk() {
        int playerFleetDown=1;
        int enemyFleetDown=1;
        for(int i=0;i<=4 && (playerFleetDown>0 || enemyFleetDown>0);i++){
            playerFleetDown=(playerFleetDown>0?shipHealth[i]==0?1:0:0);
            enemyFleetDown=(enemyFleetDown>0?enemyShipHealth[i]==0?1:0:0);
        }
        enemyFleetSunk=(enemyFleetDown>0);
        return playerFleetDown > 0 || enemyFleetDown > 0 ;
    }

    private static boolean animateShutter(boolean up) {
        int clamped = 0;
        // Scales the vertical offset to the horizontal one by 106/183. For example,
        // boardOffsetX = -90 gives -52.
        boardOffsetY=106*boardOffsetX/183;

        if(up) {
            boardOffsetX = boardOffsetX - 6;
            if(boardOffsetX <= -183) {
                boardOffsetX = -183;
                boardOffsetY = -106;
                clamped =1;
            }
        } else {
            boardOffsetX = boardOffsetX + 6;
            if(boardOffsetX >= 0) {
                boardOffsetX = 0;
                boardOffsetY = 0;
                clamped =1;
            }
        }
        if(clamped != 0){
            frameDelay=40;
            return false;
        }else{
            frameDelay=0;
            return true;
        }
    }

    private static void drawMissMarks(Graphics g){
        for(int i=0;i<10;i++){
            for (int j=0;j<10;j++){
                if((twoPlayers || resumingGame) && activeBoard==1){
                    if(enemyBoard[i][j]==-100){
                        g.translate(183,106);
                        drawSpriteFrame(g, 14, 2, toScreenX(i, j) + 8, toScreenY(i, j) - 2);
                        g.translate(-183,-106);
                    }
                }else if(playerBoard[i][j]==-100){
                    drawSpriteFrame(g, 14, 2, toScreenX(i, j) + 8, toScreenY(i, j) - 2);
                }
            }
        }
    }

    private static void drawLoadingBar(Graphics g,String progressText){
        g.setColor(0);
        g.fillRect(0,0,208,208);
        if(!firstLaunch) {
            drawString(g,0,progressText, 104, 191,17 | 0x01);
        }
        g.setColor(0);
        g.drawRect(79, 201, progressBarWidth + 2, 4);
        g.setColor(16730112);
        g.drawRect(80, 202, progressBarWidth, 2);
        g.setColor(16777215);
        // The fill width is progressPercent of progressBarWidth. For example, 50% of 35 gives 17,
        // minus 1, so 16 pixels.
        g.fillRect(81, 203, progressPercent * progressBarWidth / 100 - 1, 1);
    }

    private static void drawSoftKeys(Graphics graphics) {
        if (leftSoftKeyShown) {
            if (screen==3||screen==1) { // these modes show the name on a pre-rendered image
                graphics.drawImage(leftPanelImage,4,192,0);
            }else{
                drawString(graphics, 0, leftSoftKeyLabel, 35, 199, 17|0x01);
            }
        }
        if(rightSoftKeyShown) {
            if(screen==3||screen==1) {
                graphics.drawImage(rightPanelImage, 141, 192, 0);
            }else{
                drawString(graphics, 0, rightSoftKeyLabel, 172, 199,17 | 0x01);
            }
        }
    }

    private static void setSoftKeys(String left,String right){
        if(left.length()>0){
            leftSoftKeyShown=true;
        }else{
            leftSoftKeyShown=false;
        }
        if(right.length()>0){
            rightSoftKeyShown=true;
        }else{
            rightSoftKeyShown=false;
        }
        if(screen==3||screen==1) {
            if(leftSoftKeyShown) {
                drawSpriteFrame(leftPanelGraphics, 14, 1, 0, 0);
                drawString(leftPanelGraphics, 1, left, (getFrameValue(14,1,3)/2), 6, 17 | 0x01);
            }
            if(rightSoftKeyShown) {
                drawSpriteFrame(rightPanelGraphics, 14, 1, 0, 0);
                drawString(rightPanelGraphics, 1, right, (getFrameValue(14,1,3)/2), 6, 17 | 0x01);
            }
        }
        leftSoftKeyLabel=left;
        rightSoftKeyLabel=right;
    }

    private static void drawScorePanel(Graphics g, int health[]) {
        int panelHeight = getFrameValue(14,7,4);
        drawSpriteFrame(g, 14, 7, 2, 192-panelHeight-2);

        for(int i=0;i<5;i++){
            for(int hit=0;hit<shipLengths[i]-health[i];hit++){
                drawSpriteFrame(g, 16, 0, 5+9*hit, 192-panelHeight-4+(i*11));
            }
        }

        drawSpriteFrame(g, 12, gameMode==2 ? playerCommander : opponentCommander, 208-(getFrameValue(12,0,3)+2), 1);

        String scoreText = "";
        if(gameMode== 2) {
            scoreText = ""+playerScore;
        } else if(twoPlayers && gameMode== 3) {
            scoreText = ""+enemyScore;
        }
        drawString(g,0,scoreText,205, 20,24);

        if( demoMode) {
            // frameCount % 10 falls in 0..4 for half of every 10 ticks, which makes the text blink.
            if((((frameCount % 10)>=0)&&(( frameCount % 10)<=4))){
                drawString(g, 0, texts[48], 205, 30, 24);
            }
        }
    }

    private static void drawHeader(Graphics g) {
        drawSprite(g, 9, 0, 0, 0);
        drawBlink(g, 29, 47);
    }

    private static void drawBlink(Graphics g, int x, int y) {
        if(screen == 2 || screen == 9 || screen == 13) {
            if(screenTicks < 0 || screenTicks > 4) {
                drawSpriteFrame(g, 9, 2, x, y);
            }

            if(screenTicks > 10) {
                return;
            }

            ++screenTicks;
        } else if (screen == 2 || screen == 3 || screen == 9) {
            drawSpriteFrame(g, 9, 2, x, y);
        }
    }

    private static void drawSubHeader(Graphics g){
        drawHeader(g);
        drawSprite(g, 9, 1, 19, 0);
    }

    private static void drawFramedPanel(Graphics g, int spriteId, int x, int y, int width, int height) {
        int cornerWidth = getFrameValue(spriteId,0,3);
        int cornerHeight= getFrameValue(spriteId,0,4);
        int edgeHeight= getFrameValue(spriteId,4,4);
        int edgeWidth= getFrameValue(spriteId,5,3);
        // The edge strips are rebuilt only when the size changes, because they are cached in the
        // shared panelSideEdge and panelTopEdge.
        if(cachedPanelWidth != width || cachedPanelHeight != height || cachedPanelWidth ==0||cachedPanelHeight==0) {
            cachedPanelWidth = width;
            cachedPanelHeight = height;
            int tileCols = (width - cornerWidth*2)/10;
            int colRemainder = (width - cornerWidth*2) %10;
            int tileX = 0;
            int tileRows = (height - cornerHeight*2) / 10;
            int rowRemainder = (height - cornerHeight*2) %10;
            int tileY = 0;
            panelSideEdge = Image.createImage(edgeWidth, height - cornerHeight*2);
            panelTopEdge = Image.createImage(width - cornerWidth*2, edgeHeight);
            Graphics sideEdge = panelSideEdge.getGraphics();
            Graphics topEdge= panelTopEdge.getGraphics();
            int tile;
            for(tile = 0; tile < tileCols; ++tile) {
                drawSpriteFrame(topEdge, spriteId, 4, tileX, 0);
                tileX += 10;
            }

            if(colRemainder != 0) {
                drawSpriteFrame(topEdge, spriteId, 4, tileX - (10 - colRemainder), 0);
            }

            for(tile = 0; tile < tileRows; ++tile) {
                drawSpriteFrame(sideEdge, spriteId, 5, 0, tileY);
                tileY += 10;
            }

            if(rowRemainder != 0) {
                drawSpriteFrame(sideEdge, spriteId, 5, 0, tileY - (10 - rowRemainder));
            }
        }
        drawSpriteFrame(g,spriteId,0, x,y);
        drawSpriteFrame(g,spriteId,1, x+width-cornerWidth, y);
        drawSpriteFrame(g,spriteId,2, x+width-cornerWidth, y+height-cornerHeight);
        drawSpriteFrame(g,spriteId,3, x, y+height-cornerHeight);
        g.drawImage(panelTopEdge, x+cornerWidth, y, 0);
        g.drawImage(panelTopEdge, x+cornerWidth, y+height-edgeHeight, 0);
        g.drawImage(panelSideEdge, x, y+cornerHeight, 0);
        g.drawImage(panelSideEdge, x+width-edgeWidth, y+cornerHeight, 0);
    }

    private static void updateScroll(){
        switch(gameMode){
            case 2:
                viewXFixed=interpolate(viewXFixed, -toScreenX(cursorCol,cursorRow)+104);
                viewYFixed=interpolate(viewYFixed, -toScreenY(cursorCol,cursorRow)+104);
                break;
            case 0:
                viewXFixed=interpolate(viewXFixed, -toScreenX(placeCol+3,placeRow)+104);
                viewYFixed=interpolate(viewYFixed, -toScreenY(placeCol,placeRow)+104);
                break;
            case 8:
                viewXFixed=interpolate(viewXFixed, -toScreenX(placeCol+3,placeRow)+104);
                viewYFixed=interpolate(viewYFixed, -toScreenY(placeCol,placeRow)+104);
                break;
            case 3:
                viewXFixed=interpolate(viewXFixed, -toScreenX(targetCol,targetRow)+104);
                viewYFixed=interpolate(viewYFixed, -toScreenY(targetCol,targetRow)+104);
                break;
            default:
                return;
        }
        viewX=viewXFixed>>10;
        viewY=viewYFixed>>10;
        if (viewX<=-135){
            viewX=-135;
        }
        if (viewX>=0){
            viewX=0;
        }
        if (viewY<=0){
            viewY=0;
        }
        if (viewY>=0){
            viewY=0;
        }
    }

    // Player 2's turn starts with the view on the target that moveAimCursor took from the cursor.
    private static void confirmAttack(){
        updateScroll();
    }

    private static void drawMap(Graphics g, int screenX, int screenY,boolean doScroll){
        if(doScroll){updateScroll();}
        int newY=screenY+viewY;
        if (newY>0){
            if(screen!=1 && gameMode!=4 && (gameMode!=2 || !battleStarted) && advancedMode){
                g.setColor(0);
                g.fillRect(0,0,208,newY);
            }else{
                newY=0;
                viewY=0;
            }
        }
        g.drawImage(bufferImage,screenX+viewX,newY,0);
    }

    private static void drawShips(Graphics graphics,boolean sunkOnly) {
        int[] shipX;
        int[] shipY;
        int[] shipHits;
        boolean[] vertical;
        if((!twoPlayers && gameMode == 3)||(twoPlayers && activeBoard==1)) {
            graphics.translate(183,106);
            shipX = enemyShipCol;
            shipY = enemyShipRow;
            shipHits = enemyShipHealth;
            vertical = enemyShipVertical;
        } else {
            shipX = shipCol;
            shipY = shipRow;
            shipHits = shipHealth;
            vertical = shipVertical;
        }

        for(int ship = 0; ship <=4; ++ship) {
            // An X position of -1 marks a ship that has not been placed. With sunkOnly set to true,
            // only sunk ships are drawn.
            if(shipX[ship] != -1 && (!sunkOnly ||shipHits[ship] == 0)){
                drawShipSprite(graphics, ship, shipX[ship], shipY[ship], vertical[ship], false);
            }
        }
        if((!twoPlayers && gameMode == 3)||(twoPlayers && activeBoard==1)) {
            graphics.translate(-183,-106);
        }
    }

    private static int countShips(){
        int count=0;
        int[] shipX;
        if(twoPlayers && activeBoard==1) {
            shipX = enemyShipCol;

        } else {
            shipX = shipCol;
        }

        for(int ship = 0; ship <=4; ++ship) {
            if(shipX[ship] != -1) {
                ++count;
            }
        }
        return count;
    }

    // handles the fire and powerup-switch keys; returns true when a shot is to be taken at the cursor
    private static boolean handleKeys(){
         boolean fire= false;
         int slot;int reloadTurns;short[][] targetBoard;
         if (keyBits !=0) {
             int[] ammo;
             if(gameMode == 2) {
                 ammo=playerWeapons;
                 slot=selectedWeapon;
                 reloadTurns=playerReloadTurns;
                 targetBoard=enemyBoard;
             }else{
                 ammo=enemyWeapons;
                 slot=aiWeapon;
                 reloadTurns=enemyReloadTurns;
                 targetBoard=playerBoard;
             }
             // slot is the selected slot, from 0 to 5. Slot 0 is the plain bomb, which always
             // fires and is never decremented.
             moveAimCursor(slot);
             if((keyBits & 8192)!=0 || (keyBits & 256)!=0 ) {
                 // A powerup fires only once its cooldown (playerReloadTurns or enemyReloadTurns)
                 // has run out. The plain bomb ignores the cooldown.
                 if (ammo[slot] > 0 && (slot == 0 || reloadTurns <= 0)) {
                     switch (slot) {
                         case 0://regular bomb
                             short cell;
                             if((cell = targetBoard[cursorCol][cursorRow]) != -101 && cell != -100) {
                                 fire = true;
                             }
                             break;
                        case 1://bomb 3x3
                            fire = true;
                         break;
                         case 2://cannon edge
                             cursorCol = firstFilledCol(targetBoard, cursorRow);
                             targetCol = cursorCol;
                             fire = true;
                         break;
                         case 3://cannon center
                             cursorRow = firstFilledRow();
                             if(gameMode == 3) {
                                 targetRow = cursorRow;
                             }

                             fire = true;
                         break;
                         case 4: //megabomb scan
                             markNearbyTypes(targetBoard, cursorCol,cursorRow);
                             fire=true;
                             break;
                         case 5: //quick reveal
                             currentShip=0;
                             if(gameMode==2) {
                                 drawShips(bufferGraphics,false);
                                 round=3;
                                 playerReloadTurns=2;
                             }else{
                                 drawShips(bufferGraphics,false);
                                 round=2;
                                 enemyReloadTurns=2;
                             }
                             setGameMode(8);
                             drawMissMarks(bufferGraphics);
                         break;
                     }
                     if (slot!=0 && slot!=5) {
                         if(gameMode == 2) {
                             playerReloadTurns=2;
                         }else{
                             enemyReloadTurns=2;
                         }
                     }
                     if(slot!=0) {
                         ammo[slot]--;
                     }

                     if(gameMode == 2) {
                         playerLastWeapon=slot;
                     }
                 }
             } else {
                 // powerup switch key
                 if((keyBits & 32768)==0 || !advancedMode) {
                     return fire;
                 }
                 if (reloadTurns >0) {
                     if(gameMode==2) {
                         selectedWeapon=0;
                     }else{
                         aiWeapon = 0;
                     }
                     previousGameMode=gameMode;
                     messages[0] = new StringBuffer().append(texts[21]).append(reloadTurns).append(texts[22]).toString();
                     setGameMode(4);
                 } else { // toggle
                     while(true) {
                         if(gameMode ==2) {
                             slot = (slot +1)%6;
                             selectedWeapon=slot;
                         } else {
                             slot = (slot +1)%6;
                             aiWeapon = slot;
                         }
                         if(ammo[slot] > 0) {
                             weaponLabelDirty = true;
                             cursorRow =5;
                             cursorCol =5;
                             break;
                         }
                     }
                 }
             }
             keyBits=0;
        }

        return fire;
    }
    /**
     * Shows the name of the side whose turn it is, selected by gameMode.
     */
    private static void showHandoverDialog(){
        messages[0] = new StringBuffer().append(texts[30]).append(": ").toString();
        if(gameMode ==2) {
            messages[0] = new StringBuffer().append(messages[0]).append(playerName).toString();
        } else {
            messages[0] = new StringBuffer().append(messages[0]).append(opponentName).toString();
        }
        previousGameMode=gameMode;
        handoverPending=false;
        battleStarted=true;
        setGameMode(4);
    }

	/**
	 * Per-frame step of the state machine keyed by gameMode. Each case draws its screen, consumes
	 * keyBits and may change state through setGameMode or setScreen. keyBits is cleared after
	 * an accepted key so one press acts only once.
	 */
	private static void renderState(Graphics graphics) {
		if (demoMode) {
			// the demo ends after six minutes
			if (demoStartTime + 360000L < System.currentTimeMillis()) {
				inGame = false;
				previousGameMode = 0;
				messages[0] = texts[52];
				setScreen(5);
			}

			if (frameCount % 10L >= 0L && frameCount % 10L <= 4L) {
				drawString(graphics, 0, texts[48], 205, 30, 24);
			}
		}

		switch (gameMode) {
		case 0:
			drawMap(graphics, boardOffsetX, boardOffsetY, true);
			if (twoPlayers && shutterMoving) {
				shutterMoving = animateShutter(activeBoard == 1);
			} else {
				if (twoPlayers && activeBoard == 1) {
					drawHitMarkers(graphics, playerHitCols, playerHitRows, playerHitTotal);
				} else {
					drawHitMarkers(graphics, enemyHitCols, enemyHitRows, enemyHitTotal);
				}

				// The first three hintTexts entries are shown one per frame as dialogs before
				// placement starts. Each one bumps hintIndex and goes through state 4 with
				// previousGameMode 0, which returns here.
				if (hintIndex < 3 && (level == 0 || twoPlayers)) {
					previousGameMode = 0;
					messages[0] = hintTexts[hintIndex];
					hintIndex++;
					setGameMode(4);
				} else if (countShips() == 5) {
					if (round != 1) {
						if (round == 3) {
							if (twoPlayers) {
								drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
								handoverPending = true;
								drawMissMarks(bufferGraphics);
							}
							setGameMode(3);
							shutterMoving = true;
							round = 1;
						} else if (round == 2) {
							if (twoPlayers) {
								bufferGraphics.translate(183, 106);
								drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
								bufferGraphics.translate(-183, -106);
								handoverPending = true;
								drawMissMarks(bufferGraphics);
							}
							setGameMode(2);
							shutterMoving = true;
							round = 1;
						}
					} else if (hintIndex < 5 && level == 0) {
						previousGameMode = 0;
						messages[0] = hintTexts[hintIndex];
						hintIndex++;
						setGameMode(4);
					} else if (unlockWeapon <= 5 && level != 0 && advancedMode) {
						showUnlockMessage();
					} else {
						setSoftKeys(texts[8], texts[9]);
						if ((keyBits & 0x8000) != 0 || (keyBits & 0x2000) != 0
								|| (keyBits & 0x100) != 0) {
							unlockWeapon = 1;
							// With two players, the first confirmation hands placement to board 1
							// and resets the cursor and currentShip. A second confirmation ends
							// placement for both.
							if (twoPlayers && activeBoard == 0) {
								// the second player now places a fleet
								activeBoard = 1;
								placeRow = 0;
								placeCol = 0;
								placingVertical = true;
								drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
								// The placement hints are replayed only when no game has been won
								// or lost yet, that is while playerWins and enemyWins are both 0.
								if (enemyWins == 0 && playerWins == 0) {
									hintIndex = 0;
								}
								currentShip = 0;
								shutterMoving = true;
								setSoftKeys("", texts[3]);
							} else {
								if (twoPlayers) {
									drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
								}
								requestStopMusic();
								setGameMode(1);
							}
							keyBits = 0;
						} else if ((keyBits & 0x4000) != 0) {
							currentShip = 4;
							setGameMode(8);
							keyBits = 0;
						}
					}
				} else {
					// The music starts once, on the first frame of placement while round is 1.
					// The placementMusicStarted latch stops it being requested again each frame.
					if (round == 1 && !placementMusicStarted) {
						placementMusicStarted = true;
						playMusicLater(9);
					}

					drawShip(graphics, currentShip);
					moveCursor();
					if ((keyBits & 0x2000) != 0 || (keyBits & 0x100) != 0
							|| (keyBits & 0x8000) != 0) {
						if (twoPlayers && activeBoard == 1) {
							if (placeShip(enemyBoard, enemyShipCol, enemyShipRow, enemyShipVertical,
									placeCol, placeRow, shipLengths, currentShip, placingVertical)) {
								bufferGraphics.translate(183, 106);
								drawShipSprite(bufferGraphics, currentShip, enemyShipCol[currentShip],
										enemyShipRow[currentShip], enemyShipVertical[currentShip], false);
								bufferGraphics.translate(-183, -106);
								// currentShip moves on to the next ship only when placeShip accepts
								// the position. A rejected press keeps the same ship under the
								// cursor.
								currentShip++;
							}
						} else if (placeShip(playerBoard, shipCol, shipRow, shipVertical,
								placeCol, placeRow, shipLengths, currentShip, placingVertical)) {
							drawShipSprite(bufferGraphics, currentShip, shipCol[currentShip],
									shipRow[currentShip], shipVertical[currentShip], false);
							currentShip++;
						}
						keyBits = 0;
					}
				}
			}

			drawSoftKeys(graphics);
			return;
		case 1:
			// State 1 is a single-frame transition. It fills the computer's board when there is no
			// second player, then goes to the first attack turn: state 2 when playerStarts is set,
			// otherwise state 3.
			introPlayed = false;
			boardOffsetX = 0;
			boardOffsetY = 0;
			if (!twoPlayers) {
				placeEnemyShips();
			} else {
				handoverPending = true;
			}

			if (playerStarts) {
				setGameMode(2);
				return;
			}
			setGameMode(3);
			shutterMoving = true;
			return;
		case 2:
			drawMap(graphics, boardOffsetX, boardOffsetY, !handoverPending);
			if (shutterMoving) {
				if (battleStarted) {
					shutterMoving = animateShutter(false);
				} else {
					shutterMoving = animateShutter(!handoverPending);
				}
			} else if (handoverPending) {
				showHandoverDialog();
			} else if (battleStarted) {
				drawHitMarkers(graphics, enemyHitCols, enemyHitRows, enemyHitTotal);
				try {
					if (frameCount % 10L > 0L && frameCount % 10L < 5L) {
						for (int k = 0; k < effectCount; k++) {
							drawCellOutline(graphics, effectX[k], effectY[k], 0, 15597568);
						}
					}
				} catch (Exception e) {
				}

				if ((keyBits & 0x2000) == 0 && (keyBits & 0x8000) == 0) {
					moveAimCursor(selectedWeapon);
				} else {
					effectCount = 0;
					drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
					drawMissMarks(bufferGraphics);
					activeBoard = 1;
					drawShips(bufferGraphics, true);
					activeBoard = 0;
					cursorRow = 5;
					cursorCol = 5;
					battleStarted = false;
					shutterMoving = true;
					String leftLabel;
					String rightLabel;
					// The second label (texts[20]) is offered only when special ammo remains and
					// the special cooldown has expired.
					if (advancedMode && anyPositive(playerWeapons) && playerReloadTurns <= 0) {
						leftLabel = texts[10];
						rightLabel = texts[20];
					} else {
						leftLabel = texts[10];
						rightLabel = "";
					}
					setSoftKeys(leftLabel, rightLabel);
					keyBits = 0;
				}
			} else if (!playerWeaponHintShown && advancedMode && (level == 0 || twoPlayers)) {
				playerWeaponHintShown = true;
				previousGameMode = 2;
				messages[0] = hintTexts[6];
				setGameMode(4);
			} else {
				drawHitMarkers(graphics, playerHitCols, playerHitRows, playerHitTotal);
				if (!shotInProgress) {
					shotInProgress = handleKeys();
					if (shotInProgress) {
						setSoftKeys("", "");
						shotStep = 10;
					}
					drawAimCursor(graphics, true);
				} else {
					// While a move is pending, runPhase animates it. The shot is resolved on
					// the frame where it returns false.
					shotInProgress = runPhase(graphics, cursorCol, cursorRow, selectedWeapon);
					if (!shotInProgress) {
						String leftLabel;
						String rightLabel;
						if (advancedMode && anyPositive(playerWeapons) && playerReloadTurns <= 0) {
							leftLabel = texts[10];
							rightLabel = texts[20];
						} else {
							leftLabel = texts[10];
							rightLabel = "";
						}
						setSoftKeys(leftLabel, rightLabel);
						bufferGraphics.translate(183, 106);
						shootArea(bufferGraphics, enemyBoard, cursorCol, cursorRow, selectedWeapon);
						bufferGraphics.translate(-183, -106);
						if (playerShotHit && playerSankShip) {
							playMusicLater(11);
							// One message is built per ship sunk. messageIndex is left pointing at
							// the last one, and state 4 then shows them from that index down to 0.
							for (int k = 0; k < sunkCount; k++) {
								messages[k] = new StringBuffer().append(" ").append(texts[23])
										.append(shipNames[sunkShips[k]])
										.append(texts[24]).toString();
								messageIndex++;
							}
							messageIndex--;
							if (allShipsSunk()) {
								setGameMode(5);
								previousGameMode = 5;
								messages[0] = new StringBuffer().append(messages[0])
										.append(texts[25]).toString();
							} else if (selectedWeapon == 0) {
								previousGameMode = 2;
							} else {
								if (twoPlayers) {
									handoverPending = true;
								}
								previousGameMode = 3;
								titleByShooter = true;
							}
							setGameMode(4);
						}

						// After a miss, or a special attack, the turn passes to the other side. A
						// plain shot that hit keeps the turn, through the dialog's
						// previousGameMode when it sank a ship. playerReloadTurns counts down only
						// on normal shots.
						if ((!playerShotHit || selectedWeapon != 0) && gameMode != 4) {
							if (selectedWeapon == 0) {
								playerReloadTurns--;
							}
							// playerLastShot grows only when the state is still 2, that is when
							// setGameMode(4) has not already taken over.
							if (gameMode == 2) {
								playerLastShot++;
							}
							if (twoPlayers) {
								handoverPending = true;
							}
							setGameMode(3);
						}

						if (playerShotHit) {
							playerShotHit = false;
						}
					}
				}
			}

			if (advancedMode && !shotInProgress && gameMode == 2 && !shutterMoving) {
				drawPlayerCard(graphics, selectedWeapon);
			}

			if ((keyBits & 0x4000) != 0 && !shotInProgress && gameMode == 2) {
				savedGameMode = gameMode;
				if (!shutterMoving) {
					setGameMode(6);
				}
				drawMap(graphics, boardOffsetX, boardOffsetY, false);
				keyBits = 0;
			}

			if (!shutterMoving) {
				drawScorePanel(graphics, shipHealth);
			}

			drawSoftKeys(graphics);
			return;
		case 3:
			drawMap(graphics, boardOffsetX, boardOffsetY, !handoverPending);
			if (shutterMoving) {
				if (battleStarted) {
					shutterMoving = animateShutter(true);
				} else {
					shutterMoving = animateShutter(handoverPending);
				}
			} else if (handoverPending) {
				showHandoverDialog();
			} else if (battleStarted) {
				drawHitMarkers(graphics, playerHitCols, playerHitRows, playerHitTotal);
				try {
					if (frameCount % 10L > 0L && frameCount % 10L < 5L) {
						for (int k = 0; k < effectCount; k++) {
							drawCellOutline(graphics, effectX[k], effectY[k], 0, 15597568);
						}
					}
				} catch (Exception e) {
				}

				if ((keyBits & 0x2000) == 0 && (keyBits & 0x8000) == 0) {
					moveAimCursor(aiWeapon);
				} else {
					effectCount = 0;
					drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
					drawMissMarks(bufferGraphics);
					activeBoard = 0;
					drawShips(bufferGraphics, true);
					activeBoard = 1;
					cursorRow = 5;
					cursorCol = 5;
					battleStarted = false;
					shutterMoving = true;
					if (twoPlayers) {
						moveAimCursor(aiWeapon);
						confirmAttack();
					}
					String leftLabel;
					String rightLabel;
					if (advancedMode && anyPositive(enemyWeapons) && enemyReloadTurns <= 0) {
						leftLabel = texts[10];
						rightLabel = texts[20];
					} else {
						leftLabel = texts[10];
						rightLabel = "";
					}
					setSoftKeys(leftLabel, rightLabel);
					keyBits = 0;
				}
			} else if (!enemyWeaponHintShown && advancedMode && twoPlayers) {
				enemyWeaponHintShown = true;
				previousGameMode = 3;
				messages[0] = hintTexts[6];
				setGameMode(4);
			} else if (!twoPlayers && !enemyFireHintShown) {
				previousGameMode = 3;
				messages[0] = hintTexts[7];
				enemyFireHintShown = true;
				setGameMode(4);
			} else {
				drawHitMarkers(graphics, enemyHitCols, enemyHitRows, enemyHitTotal);
				if (!shotInProgress) {
					if (twoPlayers) {
						shotInProgress = handleKeys();
						drawAimCursor(graphics, true);
					} else if (!turnPlanned) {
						// The computer picks its target here. The turnPlanned path skips
						// planTurn and starts the pending move on its own.
						planTurn();
					} else {
						turnPlanned = false;
						shotInProgress = true;
					}

					if (shotInProgress) {
						setSoftKeys("", "");
						shotStep = 10;
					}
				} else {
					shotInProgress = runPhase(graphics, targetCol, targetRow, aiWeapon);
					if (!shotInProgress) {
						shootArea(bufferGraphics, playerBoard, targetCol, targetRow, aiWeapon);
						if (twoPlayers) {
							String leftLabel;
							String rightLabel;
							if (advancedMode && anyPositive(enemyWeapons) && enemyReloadTurns <= 0) {
								leftLabel = texts[10];
								rightLabel = texts[20];
							} else {
								leftLabel = texts[10];
								rightLabel = "";
							}
							setSoftKeys(leftLabel, rightLabel);
						}

						if (enemyShotHit && enemySankShip) {
							if (twoPlayers) {
								playMusicLater(11);
								for (int k = 0; k < sunkCount; k++) {
									messages[k] = new StringBuffer().append(texts[23])
											.append(shipNames[sunkShips[k]])
											.append(texts[24]).toString();
									messageIndex++;
								}
							} else {
								playMusicLater(10);
								for (int k = 0; k < sunkCount; k++) {
									messages[k] = new StringBuffer().append(" ").append(texts[26])
											.append(shipNames[sunkShips[k]]).toString();
									if (!twoPlayers && advancedMode && weaponLost[toSlot(sunkShips[k])]) {
										messages[k] = new StringBuffer().append(messages[k])
												.append(texts[31])
												.append(weaponNames[toSlot(sunkShips[k])])
												.toString();
									}
									messageIndex++;
								}
							}
							messageIndex--;
							if (allShipsSunk()) {
								previousGameMode = 5;
								if (twoPlayers) {
									messages[0] = new StringBuffer().append(messages[0])
											.append(texts[25]).toString();
								} else {
									messages[0] = new StringBuffer().append(messages[0])
											.append(texts[27]).toString();
								}
							} else if (aiWeapon == 0) {
								previousGameMode = 3;
							} else {
								if (twoPlayers) {
									handoverPending = true;
								}
								previousGameMode = 2;
								titleByShooter = true;
							}
							setGameMode(4);
						} else if (aiWeapon == 4 && !twoPlayers) {
							messages[0] = texts[28];
							previousGameMode = 2;
							setGameMode(4);
						} else if (aiWeapon == 5) {
							messages[0] = texts[32];
							previousGameMode = 2;
							setGameMode(4);
						}

						if ((!enemyShotHit || aiWeapon != 0) && gameMode != 4) {
							if (aiWeapon == 0) {
								enemyReloadTurns--;
							}
							if (twoPlayers) {
								handoverPending = true;
							}
							setGameMode(2);
						}

						if (enemyShotHit) {
							enemyShotHit = false;
						}

						// In single-player, the computer's special ammo is spent after the shot
						// resolves. aiWeapon always drops back to 0 for the next turn.
						if (aiWeapon != 0) {
							if (!twoPlayers) {
								enemyWeapons[aiWeapon]--;
							}
							aiWeapon = 0;
						}
					}
				}
			}

			if (advancedMode && twoPlayers && !shotInProgress && gameMode == 3 && !shutterMoving) {
				drawPlayerCard(graphics, aiWeapon);
			}

			if ((keyBits & 0x4000) != 0 && !shotInProgress && gameMode == 3) {
				savedGameMode = gameMode;
				if (!shutterMoving) {
					setGameMode(6);
				}
				keyBits = 0;
			}

			if (twoPlayers) {
				if (!shutterMoving) {
					drawScorePanel(graphics, enemyShipHealth);
				}
			} else if (!shutterMoving) {
				drawScorePanel(graphics, shipHealth);
			}

			drawSoftKeys(graphics);
			return;
		case 4:
			drawMap(graphics, boardOffsetX, boardOffsetY, false);
			// Messages are shown from messages[messageIndex] down to messages[0], one per confirm. At
			// index 0, the state named by previousGameMode is entered.
			drawDialog(graphics, messages[messageIndex]);
			if ((keyBits & 0x2000) != 0 || (keyBits & 0x8000) != 0
					|| (keyBits & 0x100) != 0) {
				if (messageIndex > 0) {
					messageIndex--;
				} else {
					titleByShooter = false;
					messageIndex = 0;
					sunkCount = 0;
					// previousGameMode 0 means a placement dialog was dismissed, so the check for a
					// newly received weapon moves on to the next weapon and its picture is hidden.
					if (previousGameMode == 0) {
						unlockWeapon++;
						showWeaponPicture = false;
					}

					setGameMode(previousGameMode);
					if (playerSankShip) {
						playerSankShip = false;
					}

					if (enemySankShip) {
						enemySankShip = false;
					}
				}
				keyBits = 0;
			}

			drawSoftKeys(graphics);
			return;
		case 5:
			if (enemyFleetSunk) {
				// State 5 records the result once, then moves straight to the status screen (state
				// 10). A win adds a coin. A loss plays music and, with two players, adds to
				// enemyWins.
				playerWins++;
			} else {
				playMusicLater(9);
				if (twoPlayers) {
					enemyWins++;
				}
			}

			setGameMode(10);
			return;
		case 6:
			drawMap(graphics, boardOffsetX, boardOffsetY, false);
			drawMainScreen(graphics);
			drawSoftKeys(graphics);
			return;
		case 7:
			drawDialog(graphics, messages[0]);
			drawSoftKeys(graphics);
			if ((keyBits & 0x4000) != 0) {
				setGameMode(6);
				keyBits = 0;
				break;
			}
			if ((keyBits & 0x8000) == 0 && (keyBits & 0x2000) == 0) {
				return;
			}
			setGameMode(9);
			keyBits = 0;
			break;
		case 8:
			drawMap(graphics, boardOffsetX, boardOffsetY, true);
			if (shutterMoving) {
				if (twoPlayers) {
					shutterMoving = animateShutter(activeBoard == 1);
				} else {
					shutterMoving = animateShutter(false);
				}
			} else {
				boolean[] vertical;
				if (twoPlayers && activeBoard == 1) {
					drawHitMarkers(graphics, playerHitCols, playerHitRows, playerHitTotal);
					placeCol = enemyShipCol[currentShip];
					placeRow = enemyShipRow[currentShip];
					vertical = enemyShipVertical;
				} else {
					drawHitMarkers(graphics, enemyHitCols, enemyHitRows, enemyHitTotal);
					placeCol = shipCol[currentShip];
					placeRow = shipRow[currentShip];
					vertical = shipVertical;
				}

				placingVertical = vertical[currentShip];
				drawShip(graphics, currentShip);
				if (round == 1 && !placementMusicStarted) {
					playMusicLater(9);
					placementMusicStarted = true;
				}

				if (!playerMoveHintShown && activeBoard == 0) {
					previousGameMode = 8;
					messages[0] = hintTexts[5];
					hintIndex = 5;
					playerMoveHintShown = true;
					setGameMode(4);
				} else if (!enemyMoveHintShown && activeBoard == 1) {
					previousGameMode = 8;
					messages[0] = hintTexts[5];
					hintIndex = 5;
					enemyMoveHintShown = true;
					setGameMode(4);
				} else if ((keyBits & 4) != 0 || (keyBits & 0x80) != 0) {
					currentShip--;
					if (currentShip < 0) {
						currentShip = 4;
					}
					keyBits = 0;
				} else if ((keyBits & 8) != 0 || (keyBits & 0x200) != 0) {
					currentShip++;
					if (currentShip > 4) {
						currentShip = 0;
					}
					keyBits = 0;
				} else if ((keyBits & 0x2000) != 0 || (keyBits & 0x100) != 0
						|| (keyBits & 0x8000) != 0) {
					// an intact ship is lifted off the board to be placed again
					if (twoPlayers && activeBoard == 1) {
						if (enemyShipHealth[currentShip] == shipLengths[currentShip]) {
							clearShip(enemyBoard, enemyShipCol[currentShip], enemyShipRow[currentShip],
									enemyShipVertical[currentShip]);
							enemyShipCol[currentShip] = -1;
							enemyShipRow[currentShip] = -1;
							setGameMode(0);
							drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
							drawShips(bufferGraphics, false);
						}
					} else if (shipHealth[currentShip] == shipLengths[currentShip]) {
						clearShip(playerBoard, shipCol[currentShip], shipRow[currentShip],
								shipVertical[currentShip]);
						shipCol[currentShip] = -1;
						shipRow[currentShip] = -1;
						setGameMode(0);
						drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
						drawShips(bufferGraphics, false);
					}

					if (twoPlayers || shipHealth[currentShip] == shipLengths[currentShip]) {
						drawMissMarks(bufferGraphics);
					}
					keyBits = 0;
				} else if ((keyBits & 0x4000) != 0) {
					int nextState;
					if (twoPlayers && activeBoard == 1) {
						if (aiWeapon == 5) {
							enemyWeapons[5]++;
							enemyReloadTurns = 0;
						}

						// If editing happened during placement (round 1), the game returns to
						// placement. Otherwise it resumes the attack turn that was interrupted.
						if (round == 1) {
							hintIndex = 5;
							nextState = 0;
						} else {
							effectCount = 0;
							if (twoPlayers) {
								drawSpriteFrame(bufferGraphics, 19, 0, 183, 106);
							}
							nextState = 3;
						}
					} else {
						if (selectedWeapon == 5) {
							playerWeapons[5]++;
							playerReloadTurns = 0;
						}

						if (!twoPlayers && round == 1) {
							hintIndex = 5;
							nextState = 1;
						} else if (twoPlayers && round == 1) {
							hintIndex = 5;
							nextState = 0;
						} else {
							effectCount = 0;
							if (twoPlayers) {
								drawSpriteFrame(bufferGraphics, 19, 0, 0, 0);
							}
							nextState = 2;
						}
					}

					setGameMode(nextState);
					shutterMoving = true;
					keyBits = 0;
				}
			}

			drawSoftKeys(graphics);
			return;
		case 9:
			if (demoMode) {
				saving = false;
				progressPercent = 100;
			} else {
				drawLoadingBar(graphics, texts[33]);
				if (progressPercent == 0 && !saving) {
					saveKind = 1;
					startSaveThread();
				}
			}

			if (progressPercent == 100 && !saving) {
				if (menuCursor == 2) {
					inGame = false;
					setScreen(0);
					return;
				}
				if (menuCursor == 3) {
					setScreen(4);
					return;
				}
			}
			return;
		case 10:
			drawStatus(graphics);
			drawSoftKeys(graphics);
			if ((keyBits & 0x100) == 0 && (keyBits & 0x2000) == 0
					&& (keyBits & 0x8000) == 0) {
				return;
			}

			// A single-player win below level 9 advances level and resets the scoring fields
			// for the next level. A loss, or a win at level 9, deletes the save and returns to the
			// menu.
			if (!twoPlayers && enemyFleetSunk && level < 9) {
				if (!demoMode) {
					level++;
				}

				playerDamage = 0;
				enemyDamage = 0;
				playerMultiplier = 1;
				enemyMultiplier = 1;
				saveKind = 0;
				startSaveThread();
				int nextScreen;
				if (demoMode) {
					previousGameMode = 1;
					messages[0] = texts[49];
					nextScreen = 5;
				} else {
					nextScreen = 1;
				}
				setScreen(nextScreen);
			} else if (twoPlayers) {
				setGameMode(11);
			} else {
				deleteSave();
				inGame = false;
				setScreen(0);
			}
			keyBits = 0;
			break;
		case 11: {
			drawDialog(graphics, texts[35]);
			drawSoftKeys(graphics);
			int nextScreen;
			// Key 0x4000 leaves for the main menu. A confirm key starts a new round with
			// level raised.
			if ((keyBits & 0x4000) != 0) {
				inGame = false;
				nextScreen = 0;
			} else {
				if ((keyBits & 0x8000) == 0 && (keyBits & 0x2000) == 0
						&& (keyBits & 0x100) == 0) {
					return;
				}
				level++;
				playerDamage = 0;
				enemyDamage = 0;
				playerMultiplier = 1;
				enemyMultiplier = 1;
				nextScreen = 1;
			}
			setScreen(nextScreen);
			keyBits = 0;
			break;
		}
		case 12:
			menuId = 3;
			inGameOptions = true;
			return;
		default:
			return;
		}
	}

	private static int firstFilledRow()
	{
		int i;
		// In gameMode 2 this counts leading -1 cells upward along column cursorCol of
		// enemyBoard. In other modes it counts trailing -1 cells downward along targetCol of
		// playerBoard. The result is the first index that is not -1, stopping at 9 or 0 when
		// every checked cell is -1.
		if (gameMode == 2) {
			for (i = 0; i < 9 && enemyBoard[cursorCol][i] == -1; i++)
			{
			}
		} else {
			for (i = 9; i > 0 && playerBoard[targetCol][i] == -1; i--)
			{
			}
		}
		return i;
	}

	private static int firstFilledCol(short[][] board, int row)
	{
		int col;
		for (col = 0; col < 9 && board[col][row] == -1; col++)
		{
		}
		return col;
	}

	private static void markNearbyTypes(short[][] board, int col, int row)
	{
		nearbyTypes = new boolean[5];

		// Scans the 4x4 block whose top-left corner is two cells up and left of (col, row), so it
		// reaches one cell past (col, row) on the high side. The caller must keep col and row
		// between 2 and 8, or the array index goes out of bounds.
		for (int scanCol = col - 2; scanCol < col - 2 + 4; scanCol++) {
			for (int scanRow = row - 2; scanRow < row - 2 + 4; scanRow++) {
				short cellType;
				if ((cellType = board[scanCol][scanRow]) < 0 || cellType > 4)
					continue;
				nearbyTypes[cellType] = true;
			}
		}
	}

	private static void drawCell(Graphics graphics, int spriteId, int col, int row,
	        int dCol, int dRow)
	{
		short[][] grid;
		int xOffset_miss;
		int yOffset_miss;
		int xOffset_hit;
		int yOffset_hit;
		if (gameMode == 2) {
			grid = enemyBoard;
			xOffset_miss = 7;
			yOffset_miss = -28;
			xOffset_hit = 3;
			yOffset_hit = -4;
		} else {
			grid = playerBoard;
			xOffset_miss = 10;
			yOffset_miss = -25;
			xOffset_hit = 4;
			yOffset_hit = -9;
		}
		int cellCol = col + dCol;
		int cellRow = row + dRow;
		short cell = grid[cellCol][cellRow];
		boolean isHit = cell != -1 && cell != -100;
		animateSprite(graphics,
		        isHit ? spriteId + 17 : spriteId,
		        toScreenX(cellCol, cellRow) + (isHit ? xOffset_hit : xOffset_miss),
		        toScreenY(cellCol, cellRow) + (isHit ? yOffset_hit : yOffset_miss));
	}

	private static boolean processCell(Graphics graphics, int col, int row, boolean splash)
	{
		int screenX = toScreenX(col, row);
		int screenY = toScreenY(col, row);
		if (!splash) {
			int missDx = 7;
			int missDy = -28;
			int hitDx = 3;
			int hitDy = -4;
			int hit;
			if (gameMode == 2) {
				hit = (enemyBoard[cursorCol][cursorRow] != -1)
				        && (enemyBoard[cursorCol][cursorRow] != -100) ? 1 : 0;
			} else {
				hit = (playerBoard[col][row] != -1)
				        && (playerBoard[col][row] != -100) ? 1 : 0;
				missDx += 3;
				missDy += 3;
				hitDx++;
				hitDy -= 5;
			}
			// While animateSprite returns false, the static sprite is drawn and false is returned.
			// When it returns true, the hit or miss sound plays only once per shot, guarded by
			// resultSoundPlayed.
			if (!animateSprite(graphics,
			        hit,
			        screenX + (hit == 1 ? hitDx : missDx),
			        screenY + (hit == 1 ? hitDy : missDy))) {
				drawSpriteFrame(graphics,
				        hit == 1 ?
				                80 + col * 10 + row :
				                14,
				        hit == 1 ?
				                2 + new Random(System.currentTimeMillis())
				                        .nextInt() % 2 :
				                2,
				        toScreenX(col, row) + (hit == 1 ? 10 : 8),
				        toScreenY(col, row) + (hit == 1 ? -15 : -2));
				resultSoundPlayed = false;
				return false;
			} else if (!resultSoundPlayed) {
				if (hit == 1) {
					playMusicLater(6);
					if (vibrationEnabled)
						vibrate(300);
				} else {
					playMusicLater(7);

					if (gameMode == 2) {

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
				resultSoundPlayed = true;
			}
		} else {
			splashStep += 1;

			// Each neighbouring cell starts its animation after a pseudo-random delay
			int cellIndex = 0;
			for (int dCol = -1; dCol <= 1; dCol++) {
				for (int dRow = -1; dRow <= 1; dRow++) {
					// Each cell's delay is |(1013904223 + cellIndex*1664525) cast to int| % 18,
					// which falls in 0 to 17. For cellIndex 0 this is |1013904223 % 18| = 7, so
					// the (-1, -1) neighbour appears once splashStep passes 7.
					if (splashStep > Math.abs(
					        (int) (1013904223L + cellIndex * 1664525L) % 18)) {
						drawCell(graphics,
						        43 + cellIndex,
						        col,
						        row,
						        dCol,
						        dRow);
					}
					cellIndex++;
				}
			}
			// splashStep grows by one each call, so the splash lasts about 31 frames.
			// resultSoundPlayed is then cleared so the next shot plays its sound again.
			if (splashStep > 30) {
				resultSoundPlayed = false;
				return false;
			}
			if (!resultSoundPlayed) {
				playMusicLater(6);

				if (vibrationEnabled)
					vibrate(300);
				resultSoundPlayed = true;
			}
		}
		return true;
	}

	private static boolean runPhase(Graphics g, int boardCol, int row, int phase)
	{
		boolean keepGoing = true;
		if (!phaseSoundStarted) {
			playMusicLater(phase);
			phaseSoundStarted = true;
		}
		g.translate(viewX, viewY);
		if (((phase == 0) || (phase == 1))
		        && (phaseFrame < 5)
		        && ((gameMode == 2) || (twoPlayers))
		        && (frameCount % 2L == 0L)) {
			drawAimCursor(g, false);
			phaseFrame++;
		}
		switch (phase) {
			case 0:
				if (shotStep < 70) {
					int frame = 0;
					updateProjectile(shotStep);

					projectileY +=
					        toScreenY(
					                boardCol,
					                row);
					projectileX +=
					        toScreenX(
					                boardCol,
					                row);

					if (shotStep > 46)
						frame = 2;
					else if (shotStep > 23) {
						frame = 1;
					}
					int spriteRef = 3;
					if (gameMode != 3) {
						spriteRef = 4;
					}
					drawSpriteFrame(g,
					        spriteRef, frame,
					        projectileX + (spriteRef == 3 ?
					                12 :
					                4),
					        projectileY + (spriteRef == 3 ?
					                -10 :
					                -18));

					drawSpriteFrame(g,
					        14,
					        spriteRef == 3 ? 5 : 6,
					        projectileX + (spriteRef == 3 ? 15 : 5),
					        208 * projectileX / 343 - 104 + (10 - boardCol) * 208 / 10
					                + (spriteRef == 3 ?
					                -1 :
					                -4));
					shotStep += 1;
				} else {
					keepGoing = processCell(g, boardCol, row, false);
				}
				break;
			case 1:
				// A value of 1000 in projectileX is the "not started" marker, set in the reset block
				// below. It must stay outside the range of real screen coordinates.
				if (projectileX == 1000) {
					projectileX = toScreenX(boardCol, 16);
					projectileY = toScreenY(boardCol, 16);
				}
				projectileX -= 8;
				projectileY -= 4;
				if ((projectileX < toScreenX(boardCol, row - 1))) {
					processCell(g, boardCol, row, true);
				} else {
					splashStep = 0;
				}
				if (projectileX < toScreenX(boardCol, -14)) {
					keepGoing = false;
				} else {
					drawSpriteFrame(g, 14, 3, projectileX, projectileY - 27);
				}
				break;
			case 2:
				if (projectileX == 1000) {
					projectileX = toScreenX(0, row) * 100;
					projectileY = toScreenY(0, row) * 100;
				}
				projectileX += 343;
				projectileY -= 208;
				if (projectileX <= toScreenX(boardCol, row) * 100) {
					animateSprite(g, 7, projectileX / 100, projectileY / 100 + 10);
				} else {
					keepGoing = processCell(g, boardCol, row, false);
				}
				break;
			case 3:
				if (projectileX == 1000) {
					int startRow = gameMode == 2 ? -12 : 12;
					projectileX = toScreenX(boardCol, startRow) * 100;
					projectileY = toScreenY(boardCol, startRow) * 100;
				}
				projectileX += 343 * (gameMode == 2 ? 1 : -1);
				projectileY += 208 * (gameMode == 2 ? 1 : -1);
				if ((gameMode == 2)
				        && (projectileX > toScreenX(boardCol, row - 1) * 100)) {
					keepGoing = processCell(g, boardCol, row, false);
				} else if ((gameMode == 3)
				        && (projectileX < toScreenX(boardCol, row + 1) * 100)) {
					keepGoing = processCell(g, boardCol, row, false);
				} else {
					animateSprite(g,
					        gameMode == 2 ? 6 : 5,
					        projectileX / 100 + 2,
					        projectileY / 100 - 4);
				}
				break;

			case 4:

				if (((gameMode == 2) || (twoPlayers))
				        && (phaseFrame < 30)) {
					if ((frameCount % 10L >= 0L) && (frameCount % 10L < 5L)) {
						for (int type = 0; type <= 4; type++)
							if (nearbyTypes[type])
								drawShipSprite(g,
								        type,
								        gameMode == 2 ?
								                enemyShipCol[type] :
								                shipCol[type],
								        gameMode == 2 ?
								                enemyShipRow[type] :
								                shipRow[type],
								        gameMode == 2 ?
								                enemyShipVertical[type] :
								                shipVertical[type],
								        false);
						phaseFrame++;
					} else {
						drawCellOutline(g,
						        cursorCol,
						        cursorRow,
						        4,
						        65280);
					}
				}
				else keepGoing = false;
				break;
			case 5:
				keepGoing = false;
		}

		// This reset must run on every exit path, because it restores projectileX and projectileY to
		// the 1000 marker, clears shotStep and phaseFrame, and rearms phaseSoundStarted for the next
		// phase.
		if (!keepGoing) {
			phaseFrame = 0;
			projectileY = (projectileX = 1000);
			shotStep = 0;
			resetAnimations();
			phaseSoundStarted = false;
		}
		g.translate(-viewX, -viewY);
		return keepGoing;
	}

	// arrowDirection 0 and 1 point the two wings one way, 2 the other way
	private static void drawArrow(Graphics graphics, int col, int row, int color,
	        int arrowDirection)
	{
		int tipX = toScreenX(col, row + 1) + 1;
		int tipY = toScreenY(col, row + 1) - 7 + 4;
		int leftX = tipX;
		int leftY = tipY;
		int rightX = tipX;
		int rightY = tipY;
		if (arrowDirection == 0) {
			leftX -= 14;
			rightY += 9;
		} else if (arrowDirection == 1) {
			leftX -= 14;
			rightY -= 9;
		} else if (arrowDirection == 2) {
			leftY += 9;
			rightX += 14;
		}
		graphics.setColor(color);
		graphics.drawLine(tipX, tipY, leftX, leftY);
		graphics.drawLine(tipX + 1, tipY - 1, leftX + 1, leftY - 1);
		graphics.drawLine(tipX, tipY, rightX, rightY);
		graphics.drawLine(tipX + 1, tipY - 1, rightX + 1,
		        arrowDirection == 0 ? rightY + 1 : rightY - 1);
	}

	private static void drawCellOutline(Graphics graphics, int col, int row, int size,
	        int color)
	{
		int offsetX = 1;
		int offsetY = -7;

		int nearExtent = 0;
		int farExtent = 0;

		// The ring size follows size: 0 covers cells d to d+1, 1 covers d-1 to d+2, and 4 covers
		// d-2 to d+2. Case 0 also cancels the board translation so it can be drawn in untranslated
		// coordinates.
		switch (size) {
			case 0:
				nearExtent = 0;
				farExtent = 1;
				offsetX = 1 + viewX;
				offsetY = -7 + -viewY;
				break;
			case 1:
				nearExtent = 1;
				farExtent = 2;
				break;
			case 4:
				nearExtent = 2;
				farExtent = 2;
				break;
		}

		int col0 = col - nearExtent;
		int row0 = row - nearExtent;
		int col1 = col + farExtent;
		int row1 = row + farExtent;
		int x00 = toScreenX(col0, row0) + offsetX;
		int x10 = toScreenX(col1, row0) + offsetX;
		int x01 = toScreenX(col0, row1) + offsetX;
		int x11 = toScreenX(col1, row1) + offsetX;
		int y00 = toScreenY(col0, row0) - offsetY;
		int y10 = toScreenY(col1, row0) - offsetY;
		int y01 = toScreenY(col0, row1) - offsetY;
		int y11 = toScreenY(col1, row1) - offsetY;

		graphics.setColor(color);
		graphics.drawLine(x00, y00, x10, y10);
		graphics.drawLine(x00, y00, x01, y01);
		graphics.drawLine(x01, y01, x11, y11);
		graphics.drawLine(x10, y10, x11, y11);
	}

	private static void drawSpinner(Graphics graphics,
	        int x, int y)
	{
		graphics.drawLine(x + planePathX[planeFrame],
		        y,
		        x + 51,
		        y + planePathY[planeFrame]);

		graphics.drawLine(x + 51,
		        y + planePathY[planeFrame],
		        x + planeReturnX[planeFrame],
		        y);

		graphics.drawLine(x + planeReturnX[planeFrame],
		        y,
		        x + 51,
		        y + planeReturnY[planeFrame]);

		graphics.drawLine(x + planePathX[planeFrame],
		        y,
		        x + 51,
		        y + planeReturnY[planeFrame]);
		if (frameCount % 2L == 0L)
			planeFrame = (planeFrame + 1) % planePathX.length;
	}

	private static void drawBeam(Graphics graphics,
	        int segments, int period)
	{
		int originX = toScreenX(cursorCol, cursorRow + 1) - 10 - 6;
		int originY = toScreenY(cursorCol, cursorRow + 1) - 3;
		// Each ray fans between the offset at waveFrame and the one two steps later, wrapping over
		// the 32-entry tables. The green fades by 140/segments per ray, so segments must be
		// positive.
		int sweepDx = circleOffsetX[(waveFrame + 2) % circleOffsetX.length]
		        - circleOffsetX[waveFrame];
		int sweepDy = circleOffsetY[(waveFrame + 2) % circleOffsetY.length]
		        - circleOffsetY[waveFrame];
		int greenStep = 140 / segments;
		for (int ray = 0; ray <= segments; ray++) {
			graphics.setColor(0, 255 - greenStep * ray, 0);
			graphics.drawLine(originX,
			        originY,
			        originX + circleOffsetX[waveFrame] + sweepDx * ray / segments,
			        originY + circleOffsetY[waveFrame] + sweepDy * ray / segments);
		}

		if ((period > 0) && (frameCount % period == 0L))
			waveFrame = (waveFrame + 1) % circleOffsetX.length;
	}

	private static void drawAimCursor(Graphics graphics, boolean applyView)
	{
		int cursorFrame = 0;
		if (applyView)
			graphics.translate(viewX, viewY);
		int weapon = gameMode == 2 ?
		        selectedWeapon :
		        aiWeapon;
		switch (weapon) {
			case 0:
				if ((frameCount % 10L >= 0L) && (frameCount % 10L <= 4L)
				        || (pauseTime <= 30L)) {
					waveOffset = interpolate(waveOffset,
					        toScreenX(cursorCol,
					                cursorRow) + 1 + 1);
					waveTimer = interpolate(waveTimer,
					        toScreenY(cursorCol,
					                cursorRow) - 7 + 4);
					cursorFrame = 8;
					if (((gameMode == 2) && ((enemyBoard[cursorCol][cursorRow] == -101)
					        || (enemyBoard[cursorCol][cursorRow] == -100)))
					        || ((gameMode == 3) && ((playerBoard[cursorCol][cursorRow] == -101)
					                || (playerBoard[cursorCol][cursorRow] == -100))))
						cursorFrame = 9;
					drawSpriteFrame(graphics,
					        14,
					        cursorFrame,
					        waveOffset >> 10,
					        waveTimer >> 10);
				}
				break;
			case 1:
				graphics.setColor(3706645);
				drawSpinner(graphics,
				        toScreenX(cursorCol - 1, cursorRow - 1) + 1,
				        toScreenY(cursorCol - 1, cursorRow - 1) - -7);

				drawCellOutline(graphics,
				        cursorCol,
				        cursorRow,
				        1,
				        3706645);

				break;
			case 2:
				if (frameCount % 2L == 0L) {
					waveOffset = (waveSpeed + 2) % 10;
					waveSpeed = (waveSpeed + 1) % 10;
					waveDirection = (waveDirection + 1) % 10;
				}
				drawArrow(graphics,
				        waveOffset,
				        cursorRow,
				        60159,
				        0);

				drawArrow(graphics,
				        waveSpeed,
				        cursorRow,
				        2293660,
				        0);

				drawArrow(graphics,
				        waveDirection,
				        cursorRow,
				        491541,
				        0);
				break;
			case 3:
				if (activeBoard == 0) {
					if (frameCount % 2L == 0L) {
						waveTimer = (waveSpeed + 2) % 10;
						waveSpeed = (waveSpeed + 1) % 10;
						waveDirection = (waveDirection + 1) % 10;
					}
					drawArrow(graphics,
					        cursorCol,
					        waveTimer,
					        60159,
					        1);

					drawArrow(graphics,
					        cursorCol,
					        waveSpeed,
					        2293660,
					        1);

					drawArrow(graphics,
					        cursorCol,
					        waveDirection,
					        491541,
					        1);
				} else {
					if (frameCount % 2L == 0L) {
						// Counting down can never go negative here because waveDirection is
						// reloaded to 8 and waveSpeed to 9 whenever waveDirection reaches 0.
						if (waveDirection == 0) {
							waveSpeed = 9;
							waveDirection = 8;
						}
						waveTimer = (waveDirection - 2) % 10;
						waveDirection = (waveDirection - 1) % 10;
						waveSpeed = (waveSpeed - 1) % 10;
					}
					drawArrow(graphics,
					        cursorCol,
					        waveTimer,
					        60159,
					        2);

					drawArrow(graphics,
					        cursorCol,
					        waveDirection,
					        2293660,
					        2);

					drawArrow(graphics,
					        cursorCol,
					        waveSpeed,
					        491541,
					        2);
				}
				break;
			case 4:
				drawBeam(graphics, 20, 1);
				if (((frameCount % 10L >= 0L) && (frameCount % 10L <= 4L))
				        || (pauseTime <= 30L)) {
					drawCellOutline(graphics,
					        cursorCol,
					        cursorRow,
					        4,
					        65280);
				}
		}

		if (applyView)
			graphics.translate(-viewX, -viewY);
	}

    public final void paint(Graphics graphics) {
        if (interrupted) {
            graphics.setClip(0, 0, 208, 208);
            try {
                drawSprite(graphics, 9, 0, 0, 0);
            } catch (Exception e) {
                graphics.fillRect(0, 0, 208, 208);
            }
            scrollLine = 0;
            drawCenteredMessage(graphics, texts[11]);
            if (keyBits != 0) {
                try {
                    drawSprite(graphics, 9, 0, 0, 0);
                } catch (Exception e) {
                    graphics.fillRect(0, 0, 208, 208);
                }
                keyBits = 0;
                interrupted = false;
                scrollTextDrawn = false;
                drawSoftKeys(graphics);
                restartCurrentMusic(false);
            }
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        switch (screen) {
            case 0:
                // progressPercent reaching 100 means loading has finished. It is reset first so the
                // next visit to screen 0 starts loading again. The target screen then depends on
                // whether names exist and whether this is the first load.
                if (progressPercent == 100) {
                    progressPercent = 0;
                    if (!inGame) {
                        if (firstLoad) {
                            firstLoad = false;
                            if (optionsStored) {
                                setScreen(11);
                                break;
                            }
                            setScreen(13);
                            break;
                        }
                        setScreen(2);
                        break;
                    }
                    if (level == 0 && !twoPlayers
                            && (advancedMode && !advancedLevelStored || !advancedMode && !classicLevelStored)) {
                        saveKind = 0;
                        startSaveThread();
                    }
                    setScreen(1);
                    break;
                }
                // The splash shows for at least 3000 ms, measured from startTime by frame
                // time, before any loading starts. Each frame performs one loading step and
                // returns the new progress. Exceptions are ignored, so a loader that keeps failing
                // leaves the screen on 0.
                if (lastFrameTime - startTime >= 3000L) {
                    if (progressPercent > 0) {
                        drawLoadingBar(graphics, texts[16]);
                    }
                    try {
                        if (!inGame) {
                            progressPercent = runLoadStep();
                        } else {
                            progressPercent = runSetupStep();
                        }
                    } catch (Exception e) {}
                } else {
                    graphics.setColor(0);// fill colour
                    graphics.fillRect(0, 0, 208, 208);//fill
                }
                if (firstLoad) {
                    if (progressPercent >= 40 && splashImage != null) {
                        graphics.drawImage(splashImage, (208 - splashImage.getWidth()) / 2, 72, 0);
                    } else {
                        graphics.drawImage(logoImage, (208 - logoImage.getWidth()) / 2, 72, 0);
                    }
                }
                break;
            case 1:
                {
                    // The board is drawn as the background.
                    drawMap(graphics, 0, 0, false);
                    String titlePrefix = !twoPlayers
                            ? new StringBuffer().append("\\\\").append(texts[37]).append(" ").append(level + 1)
                            .append("\\\\\\").toString() : "\\\\\\\\\\";
                    drawSoftKeys(graphics);
                    drawSpriteFrame(graphics, 12, playerCommander, 104 - frameRects[12][0][3] / 2, 18 + lineHeight * 4 - 4);
                    drawSpriteFrame(graphics, 12, opponentCommander, 104 - frameRects[12][0][3] / 2, 18 + lineHeight * 9 - 4);
                    drawWrappedText(graphics, 0,
                            new StringBuffer().append(titlePrefix).append(playerName).append("\\\\ ").append(texts[12])
                            .append("\\\\\\ ").append(opponentName).toString(), 104, 20, 202, 1, false);
                    if ((keyBits & 0x8000) != 0 || (keyBits & 0x2000) != 0 || (keyBits & 0x100) != 0) {
                        keyBits = 0;
                        setScreen(3);
                    }
                    progressPercent = 0;
                    break;
                }
            case 2:
            case 13:
                drawMainScreen(graphics);
                keyBits = 0;
                break;
            case 3:
                renderState(graphics);
                break;
            case 10:
                drawHeader(graphics);
                // falls through: screen 10 shares the message handling of screen 5
            case 5:
                // While the message is shown in menuId 2 or after the demo notice, only the
                // strip at the bottom left is redrawn, which clears the old soft-key label before
                // new text is drawn.
                if (menuId == 2 || demoMode && demoNoticeShown) {
                    graphics.setClip(4, 192, 104, 208);
                    drawSprite(graphics, 9, 0, 0, 0);
                    graphics.setClip(0, 0, 208, 208);
                }
                drawCenteredMessage(graphics, messages[0]);
                if (demoMode && demoNoticeShown) {
                    setSoftKeys("", texts[3]);
                }
                drawSoftKeys(graphics);
                if ((keyBits & 0x2000) != 0 || (keyBits & 0x8000) != 0 || (keyBits & 0x100) != 0) {
                    if (textsLoaded && commanderTaken) {
                        commanderTaken = false;
                        setScreen(2);
                        setSoftKeys(texts[4], texts[3]);
                        menuId = 2;
                    } else if (demoMode && !demoNoticeShown && previousGameMode != 9) {
                        // The demo's notice comes before it closes, not after a name that is
                        // too short, which goes back to its entry screen.
                        previousGameMode = 4;
                        messages[0] = texts[49];
                        setSoftKeys("", texts[3]);
                        drawSoftKeys(graphics);
                        demoNoticeShown = true;
                    } else {
                        // Screen 5 goes to whatever previousGameMode the caller chose; screen 10
                        // always goes to 4.
                        int nextScreen = screen == 5 ? previousGameMode : 4;
                        if (demoMode && demoNoticeShown) {
                            // Only the advanced-mode refusal goes back to the menu, and the demo's
                            // notice is still to come after it.
                            demoNoticeShown = nextScreen != 2;
                        }
                        setScreen(nextScreen);
                    }
                    keyBits = 0;
                    break;
                }
                // Only screen 10 accepts key -6 (0x4000) as a way back to the main menu, and not
                // once it shows the demo's notice.
                if (screen != 10 || (keyBits & 0x4000) == 0 || demoMode && demoNoticeShown) {
                    break;
                }
                setScreen(2);
                keyBits = 0;
                break;
            case 6:
                drawSubHeader(graphics);
                if (frameCount % 10L >= 0L && frameCount % 10L <= 4L) {
                    graphics.setColor(16777215);
                    drawWrappedText(graphics, 0, texts[11], 104, 208 - lineHeight * 2, 202, 1, false);
                }
                if (keyBits != 0) {
                    setScreen(2);
                    keyBits = 0;
                }
                break;
            case 7:
                drawScrollText(graphics, 4);
                break;
            case 8:
                drawScrollText(graphics, 4);
                break;
            case 9:
                drawHeader(graphics);
                // The name entry screen stays blank for the first 4 steps counted by screenTicks.
                if (screenTicks > 4) {
                    if (twoPlayers) {
                        drawString(graphics, 0, activeBoard == 0 ? player1Label : player2Label, 104, 62, 17);
                    }
                    drawNameEntry(graphics);
                    drawSoftKeys(graphics);
                    if (frameCount % 10L >= 0L && frameCount % 10L <= 4L) {
                        drawWrappedText(graphics, 0, texts[13], 104, 104 - lineHeight * 3, 90, 17, false);
                    }
                    if (nameBuffer.length() > 0 && ((keyBits & 0x2000) != 0 || (keyBits & 0x8000) != 0)) {
                        if (nameBuffer.length() >= 3) {
                            // This condition reduces to twoPlayers && activeBoard != 0, so the
                            // second name is stored only when player 2 is entering it.
                            if (twoPlayers && (!twoPlayers || activeBoard != 0)) {
                                opponentName = nameBuffer.toString();
                            } else {
                                playerName = nameBuffer.toString();
                            }
                            // After player 1's name in a two-player game, the menu comes back for
                            // player 2. Only after the last name do inGame and screen 0
                            // trigger the game resource load.
                            if (twoPlayers && activeBoard == 0) {
                                textsLoaded = true;
                                activeBoard = 1;
                                setScreen(2);
                                setSoftKeys(texts[4], texts[3]);
                                menuId = 2;
                            } else {
                                textsLoaded = false;
                                inGame = true;
                                setScreen(0);
                            }
                        } else {
                            messages[0] = texts[34];
                            previousGameMode = 9;
                            setSoftKeys("", texts[3]);
                            setScreen(5);
                        }
                    }
                    keyBits = 0;
                }
                drawFramedPanel(graphics, 10, 26, 44, 156, 122);
                break;
            case 11:
                drawSubHeader(graphics);
                if (!soundAnswered) {
                    drawCenteredMessage(graphics, texts[14]);
                    if ((keyBits & 0x8000) != 0) {
                        soundEnabled = true;
                        soundAnswered = true;
                        setScreen(11);
                    } else if ((keyBits & 0x4000) != 0) {
                        soundEnabled = false;
                        soundAnswered = true;
                        setScreen(11);
                    }
                    drawSoftKeys(graphics);
                } else {
                    soundAnswered = false;
                    setScreen(6);
                }
                keyBits = 0;
                break;
            case 12:
                drawScoreTable(graphics, scoreTable);
                drawSoftKeys(graphics);
                if ((keyBits & 0x8000) == 0 && (keyBits & 0x2000) == 0) {
                    if ((keyBits & 0x4000) != 0) {
                        if (scoreTable == 1) {
                            scoreTable = 0;
                        } else {
                            setScreen(2);
                        }
                        keyBits = 0;
                    }
                    break;
                }
                if (scoreTable != 1) {
                    scoreTable = 1;
                } else {
                    scoreTable = 0;
                    setScreen(2);
                }
                keyBits = 0;
                break;
            case 14:
                drawCenteredMessage(graphics, texts[46]);
                if ((keyBits & 0x8000) != 0) {
                    menuId = 8;
                    // Assigning screen directly skips the setup in setScreen(2), so the
                    // menu keeps the menuId chosen here: 8 for yes, 6 for no.
                    screen = 2;
                    break;
                }
                if ((keyBits & 0x4000) != 0) {
                    menuId = 6;
                    screen = 2;
                }
                keyBits = 0;
                break;
            default:
                break;
        }
        if (demoMode && screen != 7 && screen != 8 && screen != 12 && frameCount % 10L >= 0L
                && frameCount % 10L <= 4L) {
            drawString(graphics, 0, texts[48], 205, 30, 24);
        }
    }

    /**
     * Bit 0 of align selects centred text at x=104; otherwise the text starts at the left margin
     * x=5. visibleLines is the number of whole lines that fit above the footer. For example,
     * lineHeight 12 gives (208-5)/12 - 1 = 15.
     */
    private static void drawScrollText(Graphics graphics, int align) {
        scrollTextTop = 5;
        int visibleLines = (208 - scrollTextTop) / lineHeight - 1;
        if ((keyBits & 1) == 0 && (keyBits & 0x20) == 0) {
            if ((keyBits & 2) != 0 || (keyBits & 0x800) != 0) {
                keyBits = 0;
                scrollTextDrawn = false;
                if (scrollLineCount - scrollLine > visibleLines) {
                    scrollLine += visibleLines;
                }
            }
        } else {
            keyBits = 0;
            scrollTextDrawn = false;
            scrollLine -= visibleLines;
            if (scrollLine <= 0) {
                scrollLine = 0;
            }
        }
        // scrollTextDrawn caches the page, so the text is redrawn only after it scrolls or on first
        // entry, not on every frame.
        if (!scrollTextDrawn) {
            if (screen == 7 || screen == 8) {
                scrollTextDrawn = true;
                drawFrame(graphics, 0, 0, 208, visibleLines * lineHeight + scrollTextTop, false, true);
            }
            int textX;
            if ((align & 1) != 0) {
                textX = 104;
            } else {
                textX = 5;
            }
            // The text block moves up lineHeight pixels for each line scrolled, so lines above
            // scrollTextTop fall outside the visible area.
            layoutText(graphics, 0, scrollText, textX, scrollTextTop + scrollLine * -lineHeight, 196, align);
            if (screen == 7 || screen == 8) {
                drawFrame(graphics, 0, 0, 208, visibleLines * lineHeight + scrollTextTop, true, false);
            }
            graphics.setColor(11792);// fill colour
            graphics.fillRect(0, visibleLines * lineHeight + scrollTextTop, 208, 208);//fill
            if (scrollLine > 0) {
                // The "$" and "&" arrows show that there are more lines above or below, centred
                // their own width plus 3 pixels left and right of the centre.
                drawString(graphics, 0, "$", 104 - getCharWidth(normalizeChar(36)) - 3, 199, 1);
            }
            if (scrollLineCount - scrollLine > visibleLines) {
                drawString(graphics, 0, "&", 104 + getCharWidth(normalizeChar(38)) + 3, 199, 1);
            }
        }
        drawSoftKeys(graphics);
        if ((screen == 7 || screen == 8) && (keyBits & 0x4000) != 0) {
            setScreen(2);
            keyBits = 0;
        }
        if ((keyBits & 0x4000) != 0 || (keyBits & 0x80) != 0 || (keyBits & 0x2000) != 0
                || (keyBits & 0x8000) != 0 || (keyBits & 0x200) != 0 || (keyBits & 0x100) != 0) {
            scrollTextLaidOut = false;
        }
    }

    /**
     * Sets the screen immediately and runs its one-time setup. Most cases end by setting the two
     * soft-key labels in leftLabel and rightLabel, while early returns leave the current labels
     * unchanged.
     */
    public static void setScreen(int screen) {
        GameCanvas.screen = screen;
        String leftLabel;
        String rightLabel;
        switch (screen) {
            case 0:
                introPlayed = false;
                progressPercent = 0;
                if (inGame) {
                    requestStopMusic();
                    return;
                }
                return;
            case 1:
                stopMusicAsync();
                initGameState();
                prepareTurn();
                setSoftKeys("", GameCanvas.texts[3]);
                demoStartTime = System.currentTimeMillis();
                System.gc();
                return;
            case 2:
                screenTicks = 0;
                if (commanderTaken) {
                    menuId = 2;
                    setSoftKeys(GameCanvas.texts[4], GameCanvas.texts[3]);
                    previousGameMode = 0;
                } else {
                    menuId = 0;
                    setSoftKeys("", GameCanvas.texts[3]);
                }
                menuCursor = 0;
                loadSaveInfo();
                if (!introPlayed) {
                    playMusicLater(5);
                    introPlayed = true;
                }
                System.gc();
                return;
            case 3:
                if (gameMode == 0) {
                    setSoftKeys("", GameCanvas.texts[3]);
                } else {
                    setGameMode(gameMode);
                }
                stopMusicAsync();
                return;
            case 5:
                leftLabel = "";
                rightLabel = GameCanvas.texts[3];
                break;
            case 6:
                playMusicLater(5);
                introPlayed = true;
                logoImage = null;
                splashImage = null;
                System.gc();
                return;
            case 7:
            case 8:
                {
                    String jarSize;
                    String jarSizeLine = (jarSize = cMIDlet.instance.getAppProperty("MIDlet-Jar-Size")) != null
                            ? new StringBuffer().append("\\Jar Size: ").append(jarSize).toString() : "";
                    scrollText = screen == 8
                            ? new StringBuffer().append(cMIDlet.instance.getAppProperty("MIDlet-Name"))
                            .append("\\version: ").append(cMIDlet.instance.getAppProperty("MIDlet-Version"))
                            .append(jarSizeLine).append("\\\\").append(GameCanvas.texts[47])
                            .append("\\\\Sample Games Studio:\\\\Alex Example, Robin Sample, Casey Placeholder, Jordan Demo, Taylor Mock")
                            .toString() : helpText[0];
                    scrollLine = 0;
                    scrollTextDrawn = false;
                    scrollTextLaidOut = false;
                    scrollLineCount = drawWrappedText(null, 0, scrollText, 5, fontHeight, 196, 4, false);
                    leftLabel = GameCanvas.texts[4];
                    rightLabel = "";
                    break;
                }
            case 9:
                if (nameBuffer.length() > 0) {
                    leftLabel = GameCanvas.texts[2];
                    rightLabel = GameCanvas.texts[3];
                    break;
                }
                return;
            case 10:
            case 11:
                leftLabel = GameCanvas.texts[6];
                rightLabel = GameCanvas.texts[7];
                break;
            case 12:
                syncScores(0, false);
                syncScores(1, false);
                leftLabel = GameCanvas.texts[4];
                rightLabel = GameCanvas.texts[3];
                break;
            case 13:
                menuId = 5;
                menuCursor = 0;
                menuDirty = true;
                screenTicks = 0;
                leftLabel = "";
                rightLabel = GameCanvas.texts[3];
                break;
            default:
                return;
        }
        setSoftKeys(leftLabel, rightLabel);
    }

    private static void setGameMode(int state) {
        int previous = gameMode;
        gameMode = state;
        switch (state) {
            case 0:
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 2:
                activeBoard = 0;
                selectedWeapon = 0;
                if (!battleStarted && anyPositive(playerWeapons) && playerReloadTurns <= 0) {
                    setSoftKeys(GameCanvas.texts[10], advancedMode ? GameCanvas.texts[20] : "");
                    break;
                }
                if (twoPlayers && battleStarted) {
                    setSoftKeys(GameCanvas.texts[10], GameCanvas.texts[3]);
                    break;
                }
                setSoftKeys(GameCanvas.texts[10], "");
                break;
            case 3:
                activeBoard = 1;
                aiWeapon = 0;
                if (twoPlayers) {
                    if (!battleStarted && anyPositive(enemyWeapons) && enemyReloadTurns <= 0) {
                        setSoftKeys(GameCanvas.texts[10], advancedMode ? GameCanvas.texts[20] : "");
                        break;
                    }
                    if (battleStarted) {
                        setSoftKeys(GameCanvas.texts[10], GameCanvas.texts[3]);
                        break;
                    }
                    setSoftKeys(GameCanvas.texts[10], "");
                    break;
                }
                setSoftKeys("", "");
                break;
            case 4:
                if (previousGameMode == 0 || previousGameMode == 8) {
                    requestStopMusic();
                    placementMusicStarted = false;
                }
                if ((!enemyShotHit || !enemySankShip) && (!playerShotHit || !playerSankShip)) {
                    playMusicLater(8);
                }
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 6:
                playMusicLater(9);
                screenTicks = 0;
                menuCursor = 0;
                setSoftKeys("", GameCanvas.texts[3]);
                break;
            case 7:
                setSoftKeys(GameCanvas.texts[6], GameCanvas.texts[7]);
                break;
            case 8:
                {
                    if (twoPlayers) {
                        setSoftKeys(GameCanvas.texts[4], GameCanvas.texts[3]);
                    } else {
                        setSoftKeys(GameCanvas.texts[9], GameCanvas.texts[3]);
                    }
                    shutterMoving = true;
                    break;
                }
            case 9:
                progressPercent = 0;
                break;
            case 10:
                {
                    playerRoundPoints = playerScore - playerStartScore;
                    int reducedScore;
                    if ((reducedScore = playerScore - playerDamage) > playerStartScore) {
                        playerStartScore = reducedScore;
                        playerScore = reducedScore;
                    }
                    optionOffset++;
                    if (twoPlayers) {
                        enemyRoundPoints = enemyScore - enemyStartScore;
                        int reducedEnemyScore;
                        if ((reducedEnemyScore = enemyScore - enemyDamage) > enemyStartScore) {
                            enemyStartScore = reducedEnemyScore;
                            enemyScore = reducedEnemyScore;
                        }
                        enemyLastShot = 0;
                    }
                    savedGameMode = 0;
                    setSoftKeys("", GameCanvas.texts[3]);
                    break;
                }
            case 11:
                setSoftKeys(GameCanvas.texts[6], GameCanvas.texts[7]);
                break;
            case 13:
                progressPercent = 0;
                break;
            default:
                break;
        }
        // When the turn is shared, activeBoard is switched so the other player's panel is drawn,
        // then switched back before the status line. Both switches must stay in step, or the wrong
        // player ends up active.
        if (gameMode == 3 || gameMode == 2) {
            if (twoPlayers) {
                if (battleStarted) {
                    // draw the other player's panel, then switch back
                    if (activeBoard == 0) {
                        activeBoard = 1;
                    } else if (activeBoard == 1) {
                        activeBoard = 0;
                    }
                    drawMissMarks(bufferGraphics);
                    if (activeBoard == 0) {
                        activeBoard = 1;
                    } else if (activeBoard == 1) {
                        activeBoard = 0;
                    }
                    drawShips(bufferGraphics, false);
                }
                if (previous != 4) {
                    shutterMoving = true;
                }
            } else {
                shutterMoving = true;
            }
            // Unless shotInProgress is set, entering either player's turn resets the cursor
            // to (5, 5).
            if (!shotInProgress) {
                cursorCol = 5;
                cursorRow = 5;
                weaponLabelDirty = true;
            }
        }
    }

    // Maps a key code to its bit in keyBits
    private static int keyToMask(int keyCode) {
        // Negative codes are the device's direction and soft keys as used by this game; the others
        // are the keypad's '#', '*' and '0'-'9'. Unknown keys return 0, so they never set a bit.
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 16384;
            case -5:
                return 8192;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 131072;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 65536;
            case KEY_NUM1:
                return 16;
            case KEY_NUM2:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM4:
                return 128;
            case KEY_NUM5:
                return 256;
            case KEY_NUM6:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM8:
                return 2048;
            case KEY_NUM9:
                return 4096;
            default:
                return 0;
        }
    }

    public final void keyReleased(int keyCode) {
        keyBits &= ~keyToMask(keyCode);
    }

    public final void keyPressed(int keyCode) {
        keyBits |= keyToMask(keyCode);
    }

    public final void showNotify() {}

    public final void hideNotify() {
        System.gc();
        restartCurrentMusic(true);
        interrupted = true;
    }

    public final void run() {
        while (screen != 4) {
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() < lastFrameTime + frameDelay) {
                Thread.yield();
            }
            lastFrameTime = System.currentTimeMillis();
            frameCount += 1L;
            pauseTime += 1L;
        }
        saveOptions();
        cMIDlet.instance.destroyApp(true);
        requestStopMusic();
    }

    private static void unloadImage(int index) {
        images[index] = null;
        System.gc();
    }

    private static void loadSprites(String name) throws Exception {
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        slotAnimation = new int[300];
        slotFrame = new int[300];
        slotLoops = new int[300];
        for (int i = 0; i < slotFrame.length; i++) {
            slotFrame[i] = 0;
            slotLoops[i] = -1;
        }

        resourcePath = stream.readUTF();

        int imageCount = stream.readShort();

        imageNames = new String[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageNames.length; i++) {
            imageNames[i] = stream.readUTF();
        }
        stream.readShort();
        int aniCount = stream.readShort();
        frameRects = new int[aniCount][][];

        for (int i = 0; i < frameRects.length; i++) {
            final int animationFrames = stream.readShort();
            frameRects[i] = new int[animationFrames][5];
            for (int j = 0; j < frameRects[i].length; j++) {
                for (int k = 0; k < 5; k++) {
                    frameRects[i][j][k] = stream.readShort();
                }
            }
        }

        stream.close();
    }

    private static void startAnimation(int ref, int aniId, int loopCount)
            throws Exception {
        for (int i = 0; i < frameRects[aniId].length; i++) {
            if ((frameRects[aniId][i][0] != -1)
                    && (images[frameRects[aniId][i][0]] == null)) {
                try {
                    images[frameRects[aniId][i][0]] = Image.createImage(resourcePath
                    + imageNames[frameRects[aniId][i][0]]);
                } catch (Exception e) {
                    throw new Exception("Loading img: " + imageNames[frameRects[ref][i][0]]);
                }
            }
        }
        slotFrame[ref] = 0;
        slotAnimation[ref] = aniId;
        slotLoops[ref] = loopCount;
    }

    private static boolean animateSprite(Graphics g, int ref, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        if (slotFrame[ref] >= frameRects[slotAnimation[ref]].length) {
            slotFrame[ref] = 0;
            if (slotLoops[ref] > 0) {
                slotLoops[ref] -= 1;
            }
        }
        if (slotLoops[ref] == 0) {
            return false;
        }
        int[] frame = frameRects[slotAnimation[ref]][slotFrame[ref]];

        int modX = frame[1];
        int modY = frame[2];

        g.setClip(x, y, frame[3], frame[4]);

        g.drawImage(images[frame[0]], x - modX, y - modY, 0);
        slotFrame[ref] += 1;

        g.setClip(cx, cy, cw, ch);
        return true;
    }

    private static void drawSpriteFrame(Graphics g, int ref, int frameIndex, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int[] frame = frameRects[slotAnimation[ref]][frameIndex];

        int modX = frame[1];
        int modY = frame[2];

        g.setClip(x, y, frame[3], frame[4]);

        g.drawImage(images[frame[0]],
                x - modX,
                y - modY, 0);

        g.setClip(cx, cy, cw, ch);
    }

    private static void drawSprite(Graphics g, int ref, int frameIndex, int x, int y) {
        g.drawImage(images[frameRects[slotAnimation[ref]][frameIndex][0]], x, y, 0);
    }

    private static int getFrameValue(int ref, int frameIndex, int datumIndex) {
        return frameRects[slotAnimation[ref]][frameIndex][datumIndex];
    }

    private static boolean isAccentGlyph(int glyph) {
        accentFound = false;
        switch (glyph + 32) {
            case 94:
                return accentFound = true;

            case 96:
                return accentFound = true;

            case 168:
                return accentFound = true;

            case 180:
                return accentFound = true;
        }
        return accentFound;
    }

    private static short getCharWidth(int glyph) {
        widthFound = 0;
        if ((glyph >= glyphWidths.length) || (glyph < 0)) {
            glyph += 32;
            for (widthScan = 0; widthScan < extraGlyphCodes.length; widthScan++) {
                if (extraGlyphCodes[widthScan] == glyph) {
                    return extraGlyphWidths[widthScan];
                }
            }
        } else {
            widthFound = glyphWidths[glyph];
        }
        return widthFound;
    }

    private static short getCharOffset(int glyph) {
        offsetFound = 0;
        if ((glyph >= glyphXs.length) || (glyph < 0)) {
            glyph += 32;
            for (offsetScan = 0; offsetScan < extraGlyphCodes.length; offsetScan++) {
                if (extraGlyphCodes[offsetScan] == glyph) {
                    return extraGlyphXs[offsetScan];
                }
            }
        } else {
            offsetFound = glyphXs[glyph];
        }
        return offsetFound;
    }

    private static int drawWrappedText(Graphics g, int fontImgId, String text, int x, int y, int width, int anchor, boolean scrolling) {
        if (g == null) {
            return layoutText(g, fontImgId, text, x, y, width, anchor);
        }
        if (!scrolling) {
            layoutText(g, fontImgId, text, x, y, width, anchor);
        } else {
            // The scrolling list lays out its text just once, on the first call, and stores the
            // count and parameters. Further calls only redraw until scrollTextLaidOut is cleared.
            if (!scrollTextLaidOut) {
                scrollTextLaidOut = true;
                scrollLine = 0;
                scrollTextDrawn = false;
                scrollLineCount = layoutText(null, fontImgId, text, x, y, width, anchor);
                scrollText = text;
                scrollTextTop = y;
            }
            drawScrollText(g, anchor);
        }
        return 0;
    }

    /**
     * Breaks text into lines that fit the width, at spaces or at backslashes,
     * draws them when a Graphics is given and returns the number of lines.
     */
    private static int layoutText(Graphics g, int fontImgId, String text, int x, int y, int width, int align) {
        laidOutLines = 0;
        lineStart = 0;
        lastSpace = 0;
        lineWidth = 0;

        textEnd = 0;
        nextSpace = 0;
        nextBackslash = 0;
        wordEnd = 0;
        lineText = "";
        lineVisible = true;

        charPos = 0;
        // lineStart is where the current line starts and lastSpace is the last space seen.
        // lineWidth is the width so far and laidOutLines is the line count.
        while (charPos < text.length()) {
            layoutChar = text.charAt(charPos);
            if ((lineWidth < width) && (layoutChar != '\\') &&
                    (charPos != text.length() - 1)) {
                if (layoutChar == ' ') {
                    lastSpace = charPos;
                }
                layoutChar = normalizeChar(layoutChar);
                if (!isAccentGlyph(layoutChar)) {
                    lineWidth += getCharWidth(layoutChar);
                }
                charPos++;
            } else {
                lineText = "";
                if (layoutChar == '\\') {
                    lineText = text.substring(lineStart, charPos);
                    lineStart = charPos + 1;
                } else if ((lineWidth >= width) && (lastSpace < lineStart)) {
                    // no space on this line: the word runs on to the next space or backslash
                    textEnd = text.length();
                    nextSpace = text.indexOf(" ", lineStart);
                    nextBackslash = text.indexOf("\\", lineStart);
                    if (nextSpace == -1) {
                        nextSpace = textEnd;
                    }
                    if (nextBackslash == -1) {
                        nextBackslash = textEnd;
                    }
                    wordEnd = nextBackslash < nextSpace ? nextBackslash : nextSpace;
                    wordEnd = wordEnd < textEnd ? wordEnd : textEnd;
                    lineText = text.substring(lineStart, wordEnd);
                    lineStart = wordEnd;
                } else if (lineWidth >= width) {
                    lineText = text.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                } else {
                    lineText = text.substring(lineStart, charPos + 1);
                    lineStart = charPos + 1;
                }

                if (g != null) {
                    if ((screen == 7) || (screen == 8)) {
                        // On screens 7 and 8 only lines from scrollLine through the window
                        // height are drawn. The number of visible lines is (208 - scrollTextTop) /
                        // lineHeight - 1.
                        lineVisible = (laidOutLines > scrollLine - 1)
                                && (laidOutLines < scrollLine + (208 - scrollTextTop) / lineHeight - 1);
                    }
                    if (lineVisible) {
                        if ((lineText.length() != 0) && (lineText.charAt(0) == ' ')) {
                            lineText = lineText.substring(1, lineText.length());
                        }
                        drawString(g, fontImgId, lineText, x, y + laidOutLines * lineHeight, align);
                    }
                }
                lineWidth = 0;
                charPos = lineStart;

                laidOutLines += 1;
            }
        }
        return laidOutLines;
    }

    private static void drawString(Graphics g, int fontImgId, String text, int x, int y, int align) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();

        penX = x;
        textWidth = 0;
        charWidth = 0;

        textWidth = measureText(text);
        penX = (align & 4) != 0 ? (x) : ((align & 8) != 0 ? x - textWidth : ((align & 1) != 0 ? x - textWidth / 2 : x));
        isAccent = false;
        for (charIndex = 0;
                charIndex < text.length();
                charIndex++) {
            drawnGlyph = normalizeChar(text.charAt(charIndex));
            charWidth = getCharWidth(drawnGlyph);
            isAccent = isAccentGlyph(drawnGlyph);

            glyphTop = y - fontBaseline;

            // accents sit on the following letter and take no width of their own
            if (isAccent) {
                glyphTop += (Character.isLowerCase(text.charAt(charIndex + 1)) ? lowerCaseAccentShift : upperCaseAccentShift);
            }

            if (drawnGlyph != 0) {
                g.setClip(penX, glyphTop - 1, charWidth, fontHeight);
                g.drawImage(fontImages[fontImgId], penX - getCharOffset(drawnGlyph), glyphTop, 0);
            }
            if (!isAccent) {
                penX += charWidth;
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int measureText(String text) {
        measuredWidth = 0;
        measuredGlyph = 0;
        for (measureIndex = 0; measureIndex < text.length(); measureIndex++) {
            measuredGlyph = normalizeChar(text.charAt(measureIndex));
            if (!isAccentGlyph(measuredGlyph)) {
                measuredWidth += getCharWidth(measuredGlyph);
            }
        }
        return measuredWidth;
    }

    /**
     * Maps a character to its glyph index; lower case folds to upper case
     * unless the font has lower case glyphs.
     */
    private static int normalizeChar(int charCode) {
        // Codes 32 to 90 pass through unchanged. Lower case 97 to 122 folds onto upper case only
        // when fontHasLowerCase is not set.
        if (!((charCode >= 32) && (charCode <= 90))) {
            if ((charCode > 96)
                    && (charCode < 123)
                    && (!fontHasLowerCase)) {
                charCode -= 32;
            }
        }
        return charCode - 32;
    }

    private static void loadFont() {
        try {
            DataInputStream stream = new DataInputStream(new String().getClass().getResourceAsStream("/font.bin"));
            // A 0 in the first int means the font has lower case glyphs of its own.
            fontHasLowerCase = stream.readInt() == 0;
            fontHeight = stream.readInt();
            fontBaseline = stream.readInt();
            lowerCaseAccentShift = stream.readInt();
            upperCaseAccentShift = stream.readInt();
            lineHeight = stream.readInt();

            int length = stream.readInt();

            glyphWidths = new short[length];
            for (int i = 0; i < length; i++) {
                glyphWidths[i] = (short) stream.readInt();
            }

            short position = 0;

            glyphXs = new short[length];
            // glyphXs holds running x positions. Index 1 starts at 0 and each later glyph starts
            // where the one before it ends. Index 0 is set to 18 directly.
            glyphXs[0] = 18;
            glyphXs[1] = 0;

            for (int i = 2; i < glyphWidths.length; i++) {
                position = (short) (position + glyphWidths[i - 1]);
                glyphXs[i] = position;
            }

            length = stream.readInt();

            extraGlyphWidths = new short[length];
            extraGlyphXs = new short[length];
            extraGlyphCodes = new short[length];

            for (int i = 0; i < length; i++) {
                extraGlyphCodes[i] = (short) stream.readInt();
                extraGlyphWidths[i] = (short) stream.readInt();
                extraGlyphXs[i] = (short) stream.readInt();
            }

            stream.close();

            fontImages = new Image[2];
            fontImages[0] = Image.createImage("/font.png");
            fontImages[1] = Image.createImage("/font2.png");
        } catch (Exception e) {
            // the font stays unloaded
        }
    }

    /**
     * Moves a 10-bit fixed-point value a third of the way towards b,
     * snapping to b once close enough.
     */
    private static int interpolate(int a, int b) {
        b <<= 10;
        int result = a + ((b - a << 10) / 3072);
        if (((result >> 10 == b >> 10) && (result - b > -2560)) && (result - b < 2560)) {
            result = b;
        }
        return result;
    }

}
