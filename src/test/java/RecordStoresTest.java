/*
 * Runs the game's record-store code without an emulator, since RecordStore here needs only a
 * manager. Before the tests, a proxy MicroEmulator answers every call with one in-memory
 * MemoryRecordStoreManager. The first test stores both high-score tables, adds a level score, then
 * clears the fields and reads everything back. The second saves a classic summary under LC and
 * checks that the save scan and loaders restore level, name, score and hit history.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** What the game writes to its record stores is read back into its fields. RecordStore needs no phone, only a manager. */
public class RecordStoresTest {
    @BeforeClass
    public static void inMemoryStores() {
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The handler ignores which method is called and returns the same manager from each one.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> stores));
    }

    @Test
    public void eachHighScoreTableIsKeptInItsOwnStoreAndALevelScoreGoesIntoTheStoredOne() throws Exception {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 10; i++) {
                GameCanvas.highScoreNames[t][i] = "T" + t + "N" + i;
                // Table 0 gets 900, 890, … 810 and table 1 gets 899, 889, … 809, so the two tables
                // never match.
                GameCanvas.highScores[t][i] = 900 - 10 * i - t;
            }
            RulesTest.call("syncScores", t, true);
        }
        // Names read from these fields instead of the store would show STALE in the checks below.
        java.util.Arrays.fill(GameCanvas.highScoreNames[0], "STALE"); // saveLevelScore reads the stored table first
        GameCanvas.playerName = "ZED";
        GameCanvas.playerStartScore = 875;
        // 875 falls between 880 (index 2) and 870 (index 3). It therefore takes index 3, shifts
        // 870…820 down one place and drops 810.
        GameCanvas.saveLevelScore(0);
        // The fields are zeroed before reading, so every checked value must come from the stores.
        for (int t = 0; t < 2; t++) {
            java.util.Arrays.fill(GameCanvas.highScoreNames[t], "");
            java.util.Arrays.fill(GameCanvas.highScores[t], 0);
            RulesTest.call("syncScores", t, false);
        }
        for (int i = 0; i < 10; i++) {
            // Indexes 0–2 keep T0N0–T0N2, index 3 holds ZED, and each later index holds the entry
            // from one place above; table 1 is untouched.
            assertEquals(i == 3 ? "ZED" : "T0N" + (i < 3 ? i : i - 1), GameCanvas.highScoreNames[0][i]);
            assertEquals(i == 3 ? 875 : 900 - 10 * (i < 3 ? i : i - 1), GameCanvas.highScores[0][i]);
            assertEquals("T1N" + i, GameCanvas.highScoreNames[1][i]);
            assertEquals(899 - 10 * i, GameCanvas.highScores[1][i]);
        }
    }

    @Test
    public void theLevelReachedAndItsScoreAreReadBackFromTheSummary() throws Exception {
        // Classic mode and one player, so the summary saved under LC is the one the classic-mode
        // checks below read.
        GameCanvas.advancedMode = GameCanvas.twoPlayers = false;
        GameCanvas.level = 4;
        GameCanvas.playerName = "ANN";
        GameCanvas.playerStartScore = 1234;
        GameCanvas.hitHistory[3][7] = 5;
        GameCanvas.saveSummary("LC");
        // Cleared before loading, so the asserted values can only come from the saved summary.
        GameCanvas.level = GameCanvas.playerStartScore = 0;
        GameCanvas.playerName = "";
        GameCanvas.hitHistory = new short[10][10];
        RulesTest.call("checkSaveFiles");
        RulesTest.call("removeUnusableSaves");
        assertTrue("LC is found and kept as a finished save", GameCanvas.classicLevelStored);
        RulesTest.call("loadSaveInfo");
        assertEquals("the level reached in classic mode", 4, GameCanvas.classicBestLevel);
        assertEquals("no advanced-mode summary", -1, GameCanvas.advancedBestLevel);
        RulesTest.call("loadSave", 0);
        assertEquals(4, GameCanvas.level);
        assertEquals("ANN", GameCanvas.playerName);
        assertEquals(1234, GameCanvas.playerStartScore);
        assertEquals(5, GameCanvas.hitHistory[3][7]);
    }
}
