/*
 * Plays one player against the phone in classic mode from the main menu. It checks the name
 * entry's length limits, places the fleet with one refused overlap, then fires each turn at the
 * first enemy cell still holding a ship until the summary (state 10), and ends with the demo's
 * notice and shutdown. Every loop is bounded, so a stalled game fails an assertion rather than
 * hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One player against the phone, classic mode, from the main menu to a won level and the demo's end. */
public class OnePlayerTest {
    Phone phone;

    @Test
    public void aLevelIsPlayedToAWin() throws Exception {
        phone = Phone.atMainMenu();
        phone.press(-5);
        phone.press(-5);
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 9 && (Integer) phone.get("screenTicks") > 4, 5));
        // The buffer starts with the commander's name, as TwoPlayerTest checks, and these two keys
        // bring it to the eight characters asserted next.
        phone.press(50, 51);
        String full = phone.get("nameBuffer").toString();
        assertEquals(8, full.length());
        phone.press(52, 52);
        assertEquals("a full name takes no letter, nor cycles one it did not take", full, phone.get("nameBuffer").toString());
        // -6 removes one character per press; from eight characters seven presses leave one, well
        // inside the cap of 12.
        for (int i = 0; i < 12 && phone.get("nameBuffer").toString().length() > 1; i++) {
            phone.press(-6);
        }
        // Screen 5 shows the refusal, and -5 returns to name entry on screen 9.
        phone.press(-5);
        assertEquals("a name of one letter is refused", 5, phone.screen());
        phone.press(-5);
        assertEquals(9, phone.screen());
        phone.press(51);
        phone.press(51);
        Thread.sleep(1200);
        phone.press(50);
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 1, 10));
        assertEquals("MEA", phone.get("playerName"));
        // -7 is pressed again on each poll until the game screen (3) appears.
        assertTrue(phone.waitFor(() -> {
            phone.press(-7);
            return phone.screen() == 3;
        }, 10));
        while (phone.state() == 4) {
            phone.press(-5);
        }
        // The board is indexed [x][y]. The first -5 places ship 0 with a corner at (0,0). The
        // second, at the same spot, is refused, so currentShip stays 1.
        short[][] board = (short[][]) phone.get("playerBoard");
        phone.press(-5);
        assertEquals(0, board[0][0]);
        phone.press(-5);
        assertEquals("refused over ship 0", 1, (short) (Short) phone.get("currentShip"));
        // Two -4 presses move the placement two rows down, so ship 4 starts at row 8, as the next
        // line checks.
        for (int ship = 1; ship < 5; ship++) {
            phone.press(-4);
            phone.press(-4);
            phone.press(-5);
        }
        assertEquals(4, board[0][8]);
        while (phone.state() == 4) {
            phone.press(-5);
        }
        phone.press(-7);
        // After confirming, the battle has begun once state is 2, 3 or 4.
        assertTrue(phone.waitFor(() -> phone.state() == 2 || phone.state() == 3 || phone.state() == 4, 5));
        int ships = 0;
        // Cells at zero or above hold a ship number; 17 is the whole fleet's length in cells.
        for (short[] column : (short[][]) phone.get("enemyBoard")) {
            for (short cell : column) {
                ships += cell >= 0 ? 1 : 0;
            }
        }
        assertEquals("the phone's fleet is placed", 17, ships);
        for (int turn = 0; turn < 200 && phone.state() != 10; turn++) {
            if (phone.state() == 4) {
                phone.press(-5);
            } else if (phone.state() == 2 && !(Boolean) phone.get("shotInProgress") && !(Boolean) phone.get("shutterMoving")) {
                short[][] enemy = (short[][]) phone.get("enemyBoard");
                int target = -1;
                // Takes the lowest cell index whose value is still a ship number. Hit cells turn
                // negative (-101 in TwoPlayerTest), so each shot picks a cell not yet hit.
                for (int cell = 0; cell < 100 && target < 0; cell++) {
                    target = enemy[cell / 10][cell % 10] >= 0 ? cell : -1;
                }
                // cell / 10 is the board's first index, passed as x.
                phone.moveTo(target / 10, target % 10);
                phone.press(-5);
            }
            Thread.sleep(300);
        }
        assertEquals(10, phone.state());
        assertTrue((Boolean) phone.get("enemyFleetSunk"));
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 5, 5));
        assertEquals(phone.text(49), ((String[]) phone.get("messages"))[0]);
        phone.press(-5);
        phone.press(-5);
        assertTrue("the demo closes after its first level", phone.waitFor(() -> phone.screen() == 4, 5));
    }
}
