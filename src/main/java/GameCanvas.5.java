import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {

    public static int anchorX = 73;

    public static int anchorY = 314;

    public static final int[] shipIconWidths = new int[]{9, 10, 10, 9, 7};

    public static final int[] shipIconOffsets = new int[]{-4, -7, -5, -4, -5};

    public static final int[] shipIconSpacing = new int[]{12, 10, 8, 6, 4};

    public static int currentState;

    public static int stateTimer = 0;

    public static long lastFrameTime = 0L;

    public static int nextState;

    public static int turnNumber;

    public static final int[] shipLengths = new int[]{2, 3, 3, 4, 5};

    public static int playerOneScore = 0;

    public static int playerShots = 0;

    public static int playerHits = 0;

    public static int playerMisses = 0;

    public static int scrollOffset = 0;

    public static int enemyShots = 0;

    public static int enemyHits = 0;

    public static int roundNumber = 1;

    public static int enemyMisses = 0;

    public static int blinkTimer = 0;

    public static int playerTwoScore = 0;

    public static int playerShipsSunk = 0;

    public static int enemyShipsSunk = 0;

    public static int selectedPowerUp = 0;

    public static int powerUpStep = 0;

    public static int animationFrame = 0;

    public static int activePlayer = 1;

    public static int winner = 0;

    public static short cursorX;

    public static short cursorY;

    public static Graphics bufferGraphics;

    public static int targetX;

    public static int targetY;

    public static int[] playerShipX;

    public static int[] playerShipY;

    public static int[] playerShipHealth;

    public static boolean[] playerShipHorizontal;

    public static boolean paused;

    public static boolean repaintPending;

    public static short selectedShip;

    public static int[] enemyShipX;

    public static int[] enemyShipY;

    public static int[] enemyShipHealth;

    public static boolean[] enemyShipHorizontal;

    public static boolean placementHorizontal;

    public static short[][] playerBoard = new short[10][10];

    public static short[][] enemyBoard = new short[10][10];

    public static int[] playerHitsX = new int[17];

    public static int[] playerHitsY = new int[17];

    public static int playerHitCount = 0;

    public static int[] enemyHitsX = new int[17];

    public static int[] enemyHitsY = new int[17];

    public static int enemyHitCount = 0;

    public static String[] menuLabels = new String[5];

    public static String statusMessage = "";

    public static Player[] players = new Player[1];

    public static boolean soundEnabled = false;

    public static int soundVolume = 0;

    public static int playerOneIcon = 0;

    public static int playerTwoIcon = 0;

    public static int[] playerPowerUps = new int[6];

    public static int playerAction;

    public static int[] enemyPowerUps = new int[6];

    public static boolean powerUpMode = true;

    public static String playerOneName;

    public static String playerTwoName;

    public static boolean twoPlayerMode = false;

    public static int currentPlayer = 0;

    public static final int[] powerUpChance = new int[]{10, 15, 20, 25, 35, 50, 60, 70, 80, 100};

    public static int enemyCooldown;

    public static int playerCooldown;

    public static int difficulty = 0;

    public static boolean hasSaveLS = false;

    public static boolean hasSaveLC = false;

    public static boolean hasSaveGS = false;

    public static boolean hasSaveGC = false;

    public static boolean hasSaveGSM = false;

    public static boolean hasSaveGCM = false;

    public static boolean optionsSaved = false;

    public static RecordStore recordStore = null;

    public static int recordIndex = 1;

    public static int difficultyLC = 0;

    public static int difficultyLS = 0;

    public static int difficultyGS = 0;

    public static int difficultyGC = 0;

    public static final int[] powerUpWeights = new int[]{30, 20, 20, 30};

    public static short[][] heatMap = new short[10][10];

    public static short[][] hitHistory = new short[10][10];

    public static int heatMax = 0;

    public static int heatMaxCount = 0;

    public static boolean aiSearching = true;

    public static int aiPowerUp;

    private static int bufferSize;

    /**
     * Each byte becomes one flag, true only when the byte is 1. recordIndex moves on to the next
     * record.
     */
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

    /**
     * Records are stored as 100 bytes, column by column (x outer). Byte values are sign-extended,
     * so the markers -100, -101 and -102 survive the round trip.
     */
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

    /**
     * The record order here must match the order used when saving. The second player's fields and
     * hitHistory are never both present.
     */
    private static void loadHeader(String name)
            throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
        difficulty = readIntRecord();
        playerOneIcon = readIntRecord();
        playerOneName = readStringRecord();
        playerOneScore = readIntRecord();
        if (twoPlayerMode) {
            playerTwoScore = readIntRecord();
            playerTwoIcon = readIntRecord();
            playerTwoName = readStringRecord();
        } else {
            hitHistory = readGridRecord();
        }
        recordStore.closeRecordStore();
    }

    /**
     * This reads from the same record store as loadHeader and continues at the recordIndex it left
     * off. The heat map and power-up blocks are only present when the current mode flags match
     * those used at save time.
     */
    private static void loadGame(String name)
            throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, false);
        playerBoard = readGridRecord();
        enemyBoard = readGridRecord();
        playerShipX = readIntArrayRecord();
        playerShipY = readIntArrayRecord();
        enemyShipX = readIntArrayRecord();
        enemyShipY = readIntArrayRecord();
        enemyShipHealth = readIntArrayRecord();
        playerShipHealth = readIntArrayRecord();
        playerShipHorizontal = readBooleanArrayRecord();
        enemyShipHorizontal = readBooleanArrayRecord();
        playerHitsX = readIntArrayRecord();
        playerHitsY = readIntArrayRecord();
        enemyHitsX = readIntArrayRecord();
        enemyHitsY = readIntArrayRecord();
        playerHitCount = readIntRecord();
        enemyHitCount = readIntRecord();
        turnNumber = readIntRecord();
        currentPlayer = readIntRecord();
        playerShots = readIntRecord();
        playerHits = readIntRecord();
        playerMisses = readIntRecord();
        enemyShots = readIntRecord();
        enemyHits = readIntRecord();
        roundNumber = readIntRecord();
        enemyMisses = readIntRecord();
        playerShipsSunk = readIntRecord();
        enemyShipsSunk = readIntRecord();
        selectedPowerUp = readIntRecord();
        powerUpStep = readIntRecord();
        animationFrame = readIntRecord();
        activePlayer = readIntRecord();
        winner = readIntRecord();
        cursorY = (short) readIntRecord();
        cursorX = (short) readIntRecord();
        if (!twoPlayerMode) {
            heatMap = readGridRecord();
            aiSearching = readBooleanRecord();
        }
        if (powerUpMode) {
            playerPowerUps = readIntArrayRecord();
            enemyPowerUps = readIntArrayRecord();
            playerCooldown = readIntRecord();
            enemyCooldown = readIntRecord();
        }
        recordStore.closeRecordStore();
    }

    /**
     * Records are read from index 2 onward. Mode 0 loads only the header of a lobby save. Mode 1
     * loads the header and then the full game. A failed read is ignored, so fields already read
     * keep their new values.
     */
    private static void loadSave(int mode) {
        try {
            recordIndex = 2;
            String name;
            switch (mode) {
                case 0:
                    name = powerUpMode ? "LS" : "LC";
                    loadHeader(name);
                    return;
                case 1:
                    if (powerUpMode) {
                        name = twoPlayerMode ? "GSM" : "GS";
                    } else {
                        name = twoPlayerMode ? "GCM" : "GC";
                    }
                    loadHeader(name);
                    loadGame(name);
            }
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * The existing store is deleted and recreated so the records always start at id 1, in the
     * order that loadOptions expects.
     */
    private static void saveOptions() {
        try {
            recordStore = RecordStore.openRecordStore("Op", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Op");
                recordStore = RecordStore.openRecordStore("Op", true);
            }
            writeBooleanRecord(soundEnabled);
            writeIntRecord(soundVolume);
            recordStore.closeRecordStore();
            optionsSaved = true;
        } catch (RecordStoreFullException e) {
            // When the store is full, the next state falls back, depending on whether the current
            // state is 13.
            nextState = (currentState == 13) ? 11 : 2;
            optionsSaved = true;
        } catch (Exception e) {
            optionsSaved = true;
        }
    }

    private static void loadOptions() {
        try {
            recordIndex = 1;
            recordStore = RecordStore.openRecordStore("Op", false);
            soundEnabled = readBooleanRecord();
            soundVolume = readIntRecord();
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Returns the first value stored from record 2 onward, or -1 when the save does not exist. A
     * read error yields 0.
     */
    private static int readDifficulty(String name, boolean exists) {
        if (exists) {
            recordIndex = 2;
            int value = 0;
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                value = readIntRecord();
                recordStore.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
            return value;
        }
        return -1;
    }

    private static void loadSaveInfo() {
        difficultyLC = readDifficulty("LC", hasSaveLC);
        difficultyLS = readDifficulty("LS", hasSaveLS);
        difficultyGC = readDifficulty("GC", hasSaveGC);
        difficultyGS = readDifficulty("GS", hasSaveGS);
        readDifficulty("GCM", hasSaveGCM);
        readDifficulty("GSM", hasSaveGSM);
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

    /**
     * Each flag is cleared only after its delete succeeds. The first failure stops the remaining
     * checks.
     */
    private static void removeUnusableSaves() {
        try {
            if (hasSaveLC && !isSaveUsable("LC")) {
                RecordStore.deleteRecordStore("LC");
                hasSaveLC = false;
            }
            if (hasSaveLS && !isSaveUsable("LS")) {
                RecordStore.deleteRecordStore("LS");
                hasSaveLS = false;
            }
            if (hasSaveGS && !isSaveUsable("GS")) {
                RecordStore.deleteRecordStore("GS");
                hasSaveGS = false;
            }
            if (hasSaveGC && !isSaveUsable("GC")) {
                RecordStore.deleteRecordStore("GC");
                hasSaveGC = false;
            }
            if (hasSaveGSM && !isSaveUsable("GSM")) {
                RecordStore.deleteRecordStore("GSM");
                hasSaveGSM = false;
            }
            if (hasSaveGCM && !isSaveUsable("GCM")) {
                RecordStore.deleteRecordStore("GCM");
                hasSaveGCM = false;
            }
        } catch (RecordStoreException ignored) {
        }
    }

    private static void placeEnemyShips() {
        // A new seed is taken after every attempt, so retries do not repeat the same sequence. The
        // do-while runs until tryPlaceShip accepts a position.
        Random random = new Random(System.currentTimeMillis());
        for (short ship = 0; ship <= 4; ++ship) {
            int x;
            int y;
            boolean horizontal;
            do {
                // nextInt can be negative, so the remainder is made positive to stay between 0 and
                // 9.
                x = Math.abs(random.nextInt() % 10);
                y = Math.abs(random.nextInt() % 10);
                horizontal = random.nextInt() % 2 == 0;
                random.setSeed(System.currentTimeMillis());
            }
            while (!tryPlaceShip(enemyBoard, enemyShipX, enemyShipY, enemyShipHorizontal, x, y, shipLengths, ship, horizontal));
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
            int oldX = enemyShipX[ship];
            int oldY = enemyShipY[ship];
            boolean oldHorizontal = enemyShipHorizontal[ship];
            int startRow = Math.abs(random.nextInt() % 10);
            boolean horizontal = random.nextInt() % 2 == 0;
            int row = startRow;
            // The budget of 100 tries covers all ten rows of ten columns, starting at a random row
            // and wrapping around. Both orientations are tried for each cell.
            int tries = 100;
            while (tries > 0 && !placed) {
                int col = 0;
                while (col < 10 && !placed) {
                    if (!(placed = tryPlaceShip(enemyBoard, enemyShipX, enemyShipY, enemyShipHorizontal, col, row, shipLengths, ship, horizontal))) {
                        placed = tryPlaceShip(enemyBoard, enemyShipX, enemyShipY, enemyShipHorizontal, col, row, shipLengths, ship, !horizontal);
                    }
                    col++;
                    tries--;
                }
                row = (row + 1) % 10;
            }
            // The old cells are cleared only after the new position is accepted. A failed attempt
            // leaves the ship where it was.
            if (placed) {
                removeShip(enemyBoard, oldX, oldY, oldHorizontal);
            }
        }
        return placed;
    }

    /**
     * This starts below every normal value but equals the miss marker, so a grid holding only -100
     * still reports a maximum.
     */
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
        // heatMaxCount must be at least 1 here, which holds after findGridMax has run on heatMap,
        // because some cell always equals the maximum. The skip value picks which of the tied
        // cells to use, counted in scan order.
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

        // Both for-loops increment their counter once more after the match, before the !found test
        // stops them, so one is taken back from each. For example, a match at x=3, y=7 leaves x=4,
        // y=8. The inner y reset only matters when no cell matches.
        targetX = x - 1;
        targetY = y - 1;
    }

    /**
     * This retries until it lands on a cell not yet shot at. It loops forever if every cell
     * carries a shot marker.
     */
    private static void pickRandomCell() {
        boolean found = false;
        Random random = new Random(System.currentTimeMillis());
        do {
            int x = Math.abs(random.nextInt() % 10);
            int y = Math.abs(random.nextInt() % 10);
            int s = heatMap[x][y];
            if (s != -100 && s != -101 && s != -102) {
                found = true;
                targetX = x;
                targetY = y;
            }
        }
        while (!found);
    }

    /**
     * Coordinates off the board are ignored. Cells already shot at (-100, -101, -102) or holding
     * 100 keep their value, so neighbouring updates never overwrite a marker.
     */
    private static void addHeat(int x, int y, int inc) {
        if ((x >= 0) && (x < 10)
                && (y >= 0) && (y < 10)) {
            int s = heatMap[x][y];
            if ((s == -100) || (s == -101) || (s == -102) || s == 100) {
                return;
            }

            heatMap[x][y] += inc;
        }
    }

    /**
     * If the missed cell held 100, every 100 on the board is reset to 0 before the miss is
     * recorded. Cells closer to the miss lose more heat than cells two steps away.
     */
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
        if ((aiPowerUp == 1)) {
            aiSearching = aiSearching;
        } else {
            aiSearching = true;
        }
        // This runs last because addHeat skips cells already marked -100, -101 or -102.
        heatMap[x][y] = -100;
    }

    /**
     * Heat added to the four directions falls off with distance: 5, then 4, then 3. hitHistory
     * counts hits per cell and is what buildHeatFromHistory later scales.
     */
    private static void markHit(int x, int y) {
        // 如果敌船命中那一刻，更新热力图，给命中点周围的区域加战略权重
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

    /**
     * The cell is marked -102 first. The neighbour offsets run -5, -4, -3, undoing the heat that
     * markHit added around the same cell.
     */
    private static void markSunkCell(int x, int y) {
        // 船被击沉后，标记该格并降低周围区域的权重
        heatMap[x][y] = -102;
        for (int n = 1; n <= 3; ++n) {
            int value = n - 6;
            addHeat(x - n, y, value);
            addHeat(x + n, y, value);
            addHeat(x, y - n, value);
            addHeat(x, y + n, value);
        }
    }

    /**
     * This walks the sunk player ship from its stored origin along its orientation, marking each
     * of its shipLengths cells. Afterwards aiSearching is set back to true.
     */
    private static void markShipSunk(int index) {
        int x = playerShipX[index];
        int y = playerShipY[index];
        for (int i = 0; i < shipLengths[index]; ++i) {
            markSunkCell(x, y);

            if (playerShipHorizontal[index]) {
                ++x;
            } else {
                ++y;
            }
        }
        aiSearching = true;
    }

    /**
     * The hit counts are scaled so the busiest cell gets heat 6. Integer division rounds down, so
     * with heatMax 4, a count of 2 gives 3 and a count of 1 gives 1. When no history exists,
     * heatMap is left as it is.
     */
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

    private static boolean heatMapContains(int tile) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                if (heatMap[x][y] == tile) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A power-up is only considered when no unresolved hit (-101) is on the heat map, the cooldown
     * has expired, and a roll under powerUpChance[difficulty] succeeds. difficulty must therefore
     * be between 0 and 9.
     */
    private static void choosePowerUp() {
        int choice;
        Random random = new Random(System.currentTimeMillis());
        if (powerUpMode && !heatMapContains(-101) && enemyCooldown <= 0
                && Math.abs(random.nextInt() % 100) < powerUpChance[difficulty]) {
            // This is the fallback choice 5 when the player's last action was 4 and the enemy
            // still has a power-up 5 charge.
            if (playerAction != 4 || enemyPowerUps[5] <= 0) {
                int count = 0;
                int[] kinds = new int[6];
                int[] weights = new int[6];
                // Slots 1 to 4 of enemyPowerUps are charges. powerUpWeights holds their base
                // weights, offset by one.
                for (int i = 1; i <= 4; ++i) {
                    if (enemyPowerUps[i] > 0) {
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
                        // A kind that finds nothing worth targeting is removed in place. i is
                        // stepped back so the shifted entry is examined next.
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
                            xs[i] = targetX;
                            ys[i] = targetY;
                            total += weights[i];
                        }
                    }
                    if (count > 0) {
                        // total is positive here because every kept weight includes a positive
                        // score. The roll picks a kind in proportion to its weight.
                        int roll = Math.abs(new Random(System.currentTimeMillis()).nextInt() % total);

                        int sum = 0;
                        // roll > sum ends the scan once a kind has been chosen. A roll of 0 skips
                        // the loop and leaves aiPowerUp and the target as the helpers set them.
                        for (int j = 0; j < count && roll > sum; ++j) {
                            sum += weights[j];
                            if (roll <= sum) {
                                aiPowerUp = kinds[j];
                                targetX = xs[j];
                                targetY = ys[j];
                            }
                        }
                    }
                }
                // This covers the case where no kind has charges, or where every kind scored 0.
                if (count <= 0) {
                    aiPowerUp = 0;
                }
                return;
            }
            choice = 5;
        } else {
            choice = 0;
        }
        aiPowerUp = choice;
    }

    /**
     * Any cell value of -10 or less weighs 0, and that covers the miss, hit and sunk markers
     * (-100, -101, -102). Other values are shifted up by 9, so a heat of -9 weighs 0 and a heat of
     * 0 weighs 9. This keeps every score non-negative.
     */
    private static int cellWeight(int x, int y) {
        short s = heatMap[x][y];
        int weight = 0;
        if (s >= -9) {
            weight = s + 9;
        }
        return weight;
    }

    private static int findBestArea(int width, int height) {
        int bestScore = -100;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int xEnd = 10 - halfWidth;
        int yEnd = 10 - halfHeight;
        // Each array is sized for every possible centre, so a tie across all windows still fits.
        int[] bestXs = new int[xEnd * yEnd];
        int[] bestYs = new int[xEnd * yEnd];
        int bestCount = 0;
        Random random = new Random(System.currentTimeMillis());
        // Only window centres whose whole box fits on the 10x10 grid are scanned. For a 3x3 area,
        // halfWidth is 1, so centres run from 1 to 8. For 5x5 they run from 2 to 7.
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
        // bestCount is at least 1 because bestScore starts at -100 and every window score is 0 or
        // more, so the first window always replaces it.
        int pick = Math.abs(random.nextInt()) % bestCount;
        targetX = bestXs[pick];
        targetY = bestYs[pick];
        return bestScore;
    }

    /**
     * Direction 3 scans each column from the bottom row up. Any other direction scans each row
     * from the left. Each line counts free cells until the first hit or miss. Longer runs win,
     * ties go to the higher score, and remaining ties are stored for a random pick. Returns 0 when
     * no line has a free cell.
     */
    private static int findBestLine(int direction) {
        int bestLength = 0;
        // 预先分配最大可能的大小为 10 的数组
        int[] bestLines = new int[10];
        int lineCount = 0;
        int bestScore = 0;
        for (int line = 0; line < 10; ++line) {
            int length = 0;
            int score = 0;
            if (direction == 3) {
                for (int j = 9; j >= 0; --j) {
                    if (heatMap[line][j] == -101 || heatMap[line][j] == -100) {
                        break;
                    }

                    score += cellWeight(line, j);
                    if (enemyPowerUps[2] > 0) {
                        score = score + (line - 9);
                    }

                    ++length;
                }
            } else for (int j = 0; j < 10; ++j) {
                if (heatMap[j][line] == -101 || heatMap[j][line] == -100) {
                    break;
                }

                score += cellWeight(line, j);
                if (enemyPowerUps[3] > 0) {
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
            if (direction == 3) {
                if (lineCount == 1) {
                    targetX = bestLines[0];
                } else if (lineCount > 1) targetX = bestLines[pick];

                targetY = chooseRowTarget();
            } else {
                if (lineCount == 1) {
                    targetY = bestLines[0];
                } else if (lineCount > 1) targetY = bestLines[pick];

                targetX = chooseColumnTarget(playerBoard, targetY);
            }
            return bestScore;
        }
        return 0;
    }
}
