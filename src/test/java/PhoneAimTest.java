/*
 * Checks the phone's targeting in classic mode by calling planTurn directly on GameCanvas's static
 * state, with no emulator. plan forces level 0's hit chance and bonus to a fixed roll and returns
 * the chosen column and row. markHit and markMiss, reached through RulesTest.call, shape the heat
 * map first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Where the phone shoots next (planTurn, classic mode), read from its heat map after hits and misses. */
public class PhoneAimTest {
    /** The phone's next shot, its roll fixed (-1: aimed at the hottest cell, 100: random); ties go by the clock. */
    static int[] plan(int roll) throws Exception {
        // The saved values are put back in the finally block, so later tests see the original
        // tables even if planTurn throws.
        int chance = GameCanvas.levelHitChance[0], bonus = GameCanvas.levelHitBonus[0];
        GameCanvas.levelHitChance[0] = roll;
        GameCanvas.levelHitBonus[0] = roll;
        try {
            RulesTest.call("planTurn");
        } finally {
            GameCanvas.levelHitChance[0] = chance;
            GameCanvas.levelHitBonus[0] = bonus;
        }
        assertEquals("classic mode: no weapon", 0, GameCanvas.aiWeapon);
        return new int[] {GameCanvas.targetCol, GameCanvas.targetRow};
    }

    static boolean nextTo(int[] a, int x, int y) {
        // A Manhattan distance of exactly 1 admits only the four orthogonal neighbours, never
        // diagonals or the cell itself.
        return Math.abs(a[0] - x) + Math.abs(a[1] - y) == 1;
    }

    @Test
    public void afterAHitItShootsNextToItNotBackAtAMissAndThenAlongTheLine() throws Exception {
        GameCanvas.advancedMode = false;
        GameCanvas.level = 0;
        // A fresh zeroed heat map, so marks left by other tests do not steer the aim.
        GameCanvas.heatMap = new short[10][10];
        RulesTest.call("markHit", 5, 5);
        int[] miss = plan(-1);
        assertTrue(miss[0] + "," + miss[1], nextTo(miss, 5, 5));
        RulesTest.call("markMiss", miss[0], miss[1]);
        int[] hit = plan(-1);
        assertTrue(hit[0] + "," + hit[1], nextTo(hit, 5, 5));
        assertFalse("not back at the miss", hit[0] == miss[0] && hit[1] == miss[1]);
        RulesTest.call("markHit", hit[0], hit[1]);
        int dx = hit[0] - 5, dy = hit[1] - 5;
        // The 3 ms sleep moves the clock between calls, so ties are drawn differently across the
        // eight rounds.
        for (int seed = 0; seed < 8; seed++, Thread.sleep(3)) { // ties drawn with other seeds
            int[] next = plan(-1);
            // With hits at (5,5) and (5+dx,5+dy), the line's two open ends are (5-dx,5-dy) and
            // (hit+dx,hit+dy); for example, a second hit at (6,5) leaves only (4,5) and (7,5).
            boolean behind = next[0] == 5 - dx && next[1] == 5 - dy, ahead = next[0] == hit[0] + dx && next[1] == hit[1] + dy;
            assertTrue("along the line of the two hits: " + next[0] + "," + next[1], behind || ahead);
            assertFalse(next[0] == miss[0] && next[1] == miss[1]);
        }
    }

    @Test
    public void neitherTheAimedNorTheRandomShotGoesBackToACellShotAt() throws Exception {
        GameCanvas.advancedMode = false;
        GameCanvas.level = 0;
        for (int roll : new int[] {-1, 100}) {
            for (int cell = 0; cell < 100; cell++) {
                // Every cell is set to -100, -101 or -102 (by cell % 3), the values RulesTest
                // shows for a miss, a hit and a sunk cell. Only (7,3), at -5, is higher, so both
                // the aimed roll and the random roll must choose it.
                GameCanvas.heatMap[cell / 10][cell % 10] = (short) (-100 - cell % 3);
            }
            GameCanvas.heatMap[7][3] = -5;
            assertArrayEquals("roll " + roll, new int[] {7, 3}, plan(roll));
        }
    }
}
