/*
 * Plays a full two-player classic round on one phone: both names with their refusals, both fleets
 * placed the same way, then a loop that answers each dialog and takes each idle turn until the
 * summary (state 10), and finally the start of the next round. pressUntil repeats a key until its
 * effect shows, and scan and placeFleet read the boards by reflection. The script has player 1
 * miss once and then hit only ship cells while player 2 only misses, which fixes the scores and
 * board counts checked at the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Two players on one phone, classic mode: names, fleets, turns handed over, a won round, the next round. */
public class TwoPlayerTest {
    Phone phone;

    /** Presses until the check holds: on a busy machine a 120 ms press can fall between two frames. */
    boolean pressUntil(int key, Phone.Check check) throws Exception {
        // The key is pressed again on each poll for up to five seconds. Each check must therefore
        // turn true after the first press that takes effect, or a second press could act on the
        // next screen.
        return phone.waitFor(() -> {
            phone.press(key);
            return check.holds();
        }, 5);
    }

    int field(String name) throws Exception {
        // Going through Number lets one helper read both short and int fields.
        return ((Number) phone.get(name)).intValue();
    }

    /** Counts the board's cells equal to value (value 0: any ship cell); with first, returns the first one. */
    int scan(String board, int value, boolean first) throws Exception {
        int n = 0;
        for (int cell = 0; cell < 100; cell++) {
            short v = ((short[][]) phone.get(board))[cell / 10][cell % 10];
            // In first mode the first matching index is returned at once. If nothing matches, the
            // result is the count, 0, the same value as cell 0.
            if ((value == 0 ? v >= 0 : v == value) && first) {
                return cell;
            }
            n += (value == 0 ? v >= 0 : v == value) ? 1 : 0;
        }
        return n;
    }

    /** Dismisses the placement hints, places five ships upright in columns 0, 2, 4, 6, 8, confirms with Done. */
    void placeFleet(String board, Phone.Check done) throws Exception {
        // Dismisses dialogs until placement (state 0) is ready: at least three hints shown and the
        // shutter still.
        assertTrue(phone.waitFor(() -> {
            if (phone.state() == 4) {
                phone.press(-5);
            }
            return phone.state() == 0 && field("hintIndex") >= 3 && !(Boolean) phone.get("shutterMoving");
        }, 20));
        for (int ship = 0; ship < 5; ship++) {
            int s = ship;
            // Ship 0 stays in the starting position; each later ship moves until placeRow equals 2
            // × s, giving positions 0, 2, 4, 6 and 8.
            assertTrue(s == 0 || pressUntil(-4, () -> field("placeRow") == 2 * s));
            // currentShip advancing to s + 1 shows the placement was accepted.
            assertTrue(pressUntil(-5, () -> field("currentShip") == s + 1));
        }
        // The fleet fills 17 cells, and ship 4 sits at [4][8].
        assertEquals(4, ((short[][]) phone.get(board))[4][8]);
        assertEquals(17, scan(board, 0, false));
        // The confirmation's effect differs by player, so the caller supplies the check.
        assertTrue(pressUntil(-7, done));
    }

    @Test
    public void twoPlayersPlayARound() throws Exception {
        phone = new Phone(); // as Phone.atMainMenu (English, no sound), but each press until it is seen
        assertTrue(phone.waitFor(() -> phone.screen() == 13 && field("screenTicks") > 4, 30));
        assertTrue(pressUntil(-5, () -> phone.screen() == 11));
        assertTrue(pressUntil(-6, () -> phone.screen() == 6));
        assertTrue(pressUntil(-5, () -> phone.screen() == 2));
        // Both tables are read once here; later comparisons use these references.
        String[] texts = (String[]) phone.get("texts");
        String[] commanders = ((String[][]) phone.get("textGroups"))[2];
        assertTrue(pressUntil(-2, () -> field("menuCursor") == 1));
        // The first -5 chooses two players, opening menu 4 with twoPlayers set; the next chooses
        // classic mode and opens menu 2, the commanders.
        assertTrue("Two players", pressUntil(-5, () -> field("menuId") == 4 && (Boolean) phone.get("twoPlayers")));
        assertTrue("classic, then the commanders", pressUntil(-5, () -> field("menuId") == 2));
        assertTrue(pressUntil(-5, () -> phone.screen() == 9));
        assertTrue(phone.waitFor(() -> field("screenTicks") > 4, 5));
        assertEquals("player 1: the commander's name is offered", commanders[0], phone.get("nameBuffer").toString());
        // -6 deletes one letter per press, and pressUntil stops as soon as the buffer reads MO,
        // whatever the commander name's length.
        assertTrue(pressUntil(-6, () -> phone.get("nameBuffer").toString().equals("MO")));
        assertTrue(pressUntil(-5, () -> phone.screen() == 5));
        assertEquals("a name of two letters is refused", texts[34], ((String[]) phone.get("messages"))[0]);
        assertTrue(pressUntil(-5, () -> phone.screen() == 9));
        // Key 53 adds the third letter, and a three-letter name is then accepted.
        assertTrue(pressUntil(53, () -> phone.get("nameBuffer").toString().equals("MOJ")));
        // With the name accepted, the commander menu returns for the second player (activeBoard
        // 1), whose first choice is player 1's commander and is refused.
        assertTrue("player 2 chooses", pressUntil(-5, () -> phone.screen() == 2 && field("activeBoard") == 1));
        assertTrue(pressUntil(-5, () -> phone.screen() == 5));
        assertEquals("player 1's commander is refused", texts[53], ((String[]) phone.get("messages"))[0]);
        assertTrue(pressUntil(-5, () -> phone.screen() == 2));
        // Player 2 moves to the second commander and accepts the offered name unchanged, checked
        // below as opponentName.
        assertTrue(pressUntil(-2, () -> field("menuCursor") == 1));
        assertTrue(pressUntil(-5, () -> phone.screen() == 9));
        assertTrue(phone.waitFor(() -> field("screenTicks") > 4, 5));
        assertTrue(pressUntil(-5, () -> phone.screen() != 9));
        assertTrue("the intro", phone.waitFor(() -> phone.screen() == 1, 20));
        assertEquals("MOJ", phone.get("playerName"));
        assertEquals(commanders[1], phone.get("opponentName"));
        assertTrue(pressUntil(-7, () -> phone.screen() == 3));
        // Player 1's fleet is done when the turn passes to board 1; player 2's when the game
        // leaves placement state 0.
        placeFleet("playerBoard", () -> field("activeBoard") == 1);
        placeFleet("enemyBoard", () -> phone.state() != 0);
        // The handover dialog names the player about to take the phone, and counting both labels
        // shows it went to each.
        String toP1 = texts[30] + ": MOJ", toP2 = texts[30] + ": " + commanders[1];
        int toPlayer1 = 0, toPlayer2 = 0, sinkings = 0;
        boolean missed = false;
        // At most 1500 passes at 100 ms or more each, so a stuck round ends the loop and fails the
        // state check below.
        for (int t = 0; t < 1500 && phone.state() != 10; t++, Thread.sleep(100)) {
            int state = phone.state();
            if (state == 4) {
                // The dialog's current label is messages[messageIndex], not always the first
                // entry.
                String label = ((String[]) phone.get("messages"))[field("messageIndex")];
                toPlayer1 += label.equals(toP1) ? 1 : 0;
                toPlayer2 += label.equals(toP2) ? 1 : 0;
                sinkings += label.contains(texts[23]) ? 1 : 0;
                phone.press(-5);
            } else if ((state == 2 || state == 3) && !(Boolean) phone.get("shutterMoving") && !(Boolean) phone.get("shotInProgress")) {
                if ((Boolean) phone.get("battleStarted")) {
                    phone.press(-5); // the player's own board with the other's last shots, then on to aiming
                } else if (!(Boolean) phone.get("handoverPending")) {
                    // Trace: player 1's first turn has missed false, so it aims at the first water
                    // cell (-1). After that missed is true, and every later player 1 turn aims at
                    // the first remaining ship cell. Player 2 always aims at water, and each miss
                    // turns a cell to -100, so the next miss takes a new one.
                    boolean hit = state == 2 && missed; // player 1 misses once, then sinks; player 2 misses
                    missed |= state == 2;
                    int target = scan(state == 2 ? "enemyBoard" : "playerBoard", hit ? 0 : -1, true);
                    phone.moveTo(target / 10, target % 10);
                    phone.press(-5);
                }
            }
        }
        assertEquals("summary", 10, phone.state());
        assertTrue("player 1 won", (Boolean) phone.get("enemyFleetSunk"));
        // All 17 of player 2's ship cells are -101 (hit), while all 17 of player 1's keep their
        // ship numbers.
        assertEquals("player 2's fleet is all hit", 17, scan("enemyBoard", -101, false));
        assertEquals("player 1's fleet is untouched", 17, scan("playerBoard", 0, false));
        assertTrue("player 2 missed", scan("playerBoard", -100, false) > 0);
        // One sinking label for each of player 2's five ships.
        assertEquals(5, sinkings);
        assertTrue("the phone goes to each player: " + toPlayer1 + "/" + toPlayer2, toPlayer1 > 0 && toPlayer2 > 0);
        assertEquals("summary: player 1's points", 522, field("playerRoundPoints"));
        assertEquals("summary: player 2's points", 0, field("enemyRoundPoints"));
        assertEquals("player 1's total", 522, field("playerStartScore"));
        assertEquals("player 2's total", 0, field("enemyStartScore"));
        assertEquals(1, field("playerWins"));
        // Player 1's score is carried into the next round, and both boards are fresh when it
        // starts.
        assertTrue("next-round question", pressUntil(-5, () -> phone.state() == 11));
        assertTrue("yes: the next round", pressUntil(-5, () -> phone.screen() == 1));
        assertEquals("player 1's score is carried", 522, field("playerScore"));
        assertEquals(0, field("enemyScore"));
        assertEquals("fresh boards", 0, scan("enemyBoard", -101, false) + scan("playerBoard", -100, false));
        assertTrue(pressUntil(-7, () -> phone.screen() == 3 && phone.state() == 0));
    }
}
