/*
 * Unit-checks the rules GameCanvas applies to ship placement, the high-score table and the phone's
 * heat map, with no emulator. call finds a declared static method by name and argument count and
 * invokes it; get reads a static field. Boards are short[10][10], indexed [x][y], with -1 for
 * water and the ship's number in each ship cell.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on, called on the merged GameCanvas without a phone. */
public class RulesTest {
    static Object call(String name, Object... args) throws Exception {
        // The first method matching both name and argument count is used. Overloads with the same
        // count are not told apart, and getDeclaredMethods returns methods in no set order.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static short[][] emptyBoard() {
        short[][] board = new short[10][10];
        for (short[] row : board) {
            java.util.Arrays.fill(row, (short) -1);
        }
        return board;
    }

    static boolean place(short[][] board, int x, int y, int ship, boolean alongX) throws Exception {
        // Passes fresh five-element arrays on each call, so successive placements share only the
        // board.
        return (Boolean) call("placeShip", board, new int[5], new int[5], new boolean[5], x, y,
                GameCanvas.shipLengths, (short) ship, alongX);
    }

    @Test
    public void aShipIsPlacedAndRefusedOverAnotherShipOrPastTheEdge() throws Exception {
        short[][] board = emptyBoard();
        // Ship 4 placed along x from (2,3) covers x = 2 to 6 on row 3, five cells.
        assertTrue(place(board, 2, 3, 4, true));
        for (int i = 0; i < 10; i++) {
            assertEquals(i >= 2 && i < 7 ? 4 : -1, board[i][3]);
        }
        // Ship 3 placed down from (4,1) would cross (4,3). From (0,7) it is refused, yet from
        // (0,6) it fits, so it is four cells long.
        assertFalse("over ship 4", place(board, 4, 1, 3, false));
        assertFalse("past the edge", place(board, 0, 7, 3, false));
        // A refused placement leaves no partial cells behind.
        assertEquals(-1, board[4][1]);
        assertEquals(-1, board[0][7]);
        assertTrue(place(board, 0, 6, 3, false));
    }

    @Test
    public void theHighScoreTableKeepsEachNameOnceInOrder() throws Exception {
        String[][] names = (String[][]) get("highScoreNames");
        int[][] scores = (int[][]) get("highScores");
        for (int i = 0; i < 10; i++) {
            names[0][i] = "N" + i;
            scores[0][i] = 1000 - 100 * i;
        }
        // N5 already holds 500, so the lower 450 changes nothing.
        call("updateScore", 0, "N5", 450);
        assertEquals("N5", names[0][5]);
        assertEquals(500, scores[0][5]);
        // 750 lies between N2's 800 and N3's 700, so N5 moves up to index 3, N3 and N4 shift down
        // to 4 and 5, and N6 stays at 6, with no duplicate N5.
        call("updateScore", 0, "N5", 750);
        assertEquals("N5", names[0][3]);
        assertEquals(750, scores[0][3]);
        assertEquals("N3", names[0][4]);
        assertEquals("N6", names[0][6]);
        // NEW at 650 goes after N3 (700) at index 5. N4 and the entries after it shift down one
        // place, and N9 (100) falls off the end.
        call("updateScore", 0, "NEW", 650);
        assertEquals("N3", names[0][4]);
        assertEquals("NEW", names[0][5]);
        assertEquals("N4", names[0][6]);
        assertEquals("N8", names[0][9]);
    }

    @Test
    public void thePhonesHeatMapFollowsHitsMissesAndSinkings() throws Exception {
        short[][] heat = (short[][]) get("heatMap");
        for (short[] row : heat) {
            java.util.Arrays.fill(row, (short) 0);
        }
        // A hit becomes -101. Orthogonal cells gain less with distance, 5 at one step, 4 at two
        // and 3 at three, and diagonals stay 0.
        call("markHit", 5, 5);
        assertEquals(-101, heat[5][5]);
        assertEquals(5, heat[4][5]);
        assertEquals(4, heat[5][7]);
        assertEquals(3, heat[8][5]);
        assertEquals(0, heat[4][4]);
        // A miss becomes -100 and lowers its neighbours: (4,6) drops from 0 to -2, and (5,7) from
        // 4 to 2.
        call("markMiss", 5, 6);
        assertEquals(-100, heat[5][6]);
        assertEquals(-2, heat[4][6]);
        assertEquals(2, heat[5][7]);
        // Only ship 1's entries matter: it starts at (1,1) with its direction flag set.
        GameCanvas.shipCol = new int[] {0, 1, 0, 0, 0};
        GameCanvas.shipRow = new int[] {0, 1, 0, 0, 0};
        GameCanvas.shipVertical = new boolean[] {false, true, false, false, false};
        call("markShipSunk", 1);
        // The ship's cells, here heat[1][1] through heat[3][1], are set to -102, and the cell past
        // its end, heat[4][1], drops by 5 + 4 + 3.
        assertEquals(-102, heat[1][1]);
        assertEquals(-102, heat[3][1]);
        assertEquals(-5 - 4 - 3, heat[4][1]);
    }
}
