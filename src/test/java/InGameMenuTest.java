/*
 * Drives a fresh phone into a one-player classic game, plays on to the player's turn, then works
 * the in-game menu that key -6 opens: resume, the options submenu, and the questions before
 * quitting or going to the main menu. Before each key, keys drains any open dialog so a hint box
 * cannot swallow it. Each step waits on screen, state or flags read by reflection, because the
 * game runs on its own frame loop. At the end, call invokes a private static one-String method to
 * check which record stores exist.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The in-game menu (state 6) on the player's turn: resume, options, and main menu and quit behind a question. */
public class InGameMenuTest {
    Phone phone;

    /** Presses each key, closing any dialog (state 4) first. */
    void keys(int... keys) throws Exception {
        for (int key : keys) {
            // Dialogs are drained only on screen 3; a key pressed while a dialog is open would
            // only close it, and the intended key would be lost.
            while (phone.screen() == 3 && phone.state() == 4) {
                phone.press(-5);
            }
            phone.press(key);
        }
    }

    Object call(String name, String arg) throws Exception {
        // Looks up a declared method taking exactly one String and invokes it with a null
        // receiver, so it must be static; a missing name throws NoSuchMethodException.
        Method m = phone.game.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    @Test
    public void theMenuResumesOpensOptionsAsksBeforeLeavingAndGoesToTheMainMenu() throws Exception {
        phone = new Phone(); // as Phone.atMainMenu (English, no sound), then one player, classic, commander
        // Each pair is a screen to wait for and the key to press on it. Screens 11 and 6 take the
        // key at once; the others wait for more than four screen ticks, as Phone.atMainMenu does.
        // The last step presses key 50 on screen 9.
        for (int[] step : new int[][] {{13, -5}, {11, -6}, {6, -5}, {2, -5}, {2, -5}, {2, -5}, {9, 50}}) {
            assertTrue(phone.waitFor(() -> phone.screen() == step[0]
                    && (step[0] == 11 || step[0] == 6 || (Integer) phone.get("screenTicks") > 4), 30));
            keys(step[1]);
        }
        Thread.sleep(1200);
        keys(50, -5);
        // Key -7 is pressed again on each poll until screen 3 shows, so a press that lands before
        // the next screen takes keys does not stall the run.
        assertTrue(phone.waitFor(() -> {
            keys(-7);
            return phone.screen() == 3;
        }, 20));
        // Places the fleet as OnePlayerTest does: -5 places the current ship, two -4 presses move
        // the placement on by two rows, and the final -7 confirms.
        keys(-5, -5, -4, -4, -5, -4, -4, -5, -4, -4, -5, -4, -4, -5, -7);
        assertTrue("the player's turn", phone.waitFor(() -> {
            if (phone.state() == 4) {
                phone.press(-5);
            }
            // A dialog met on the way is dismissed; the turn counts as the player's only in state
            // 2, with no shot and no shutter animation running.
            return phone.state() == 2 && !(Boolean) phone.get("shotInProgress") && !(Boolean) phone.get("shutterMoving");
        }, 30));
        keys(-6);
        assertEquals("the left soft key opens the menu", 6, phone.state());
        keys(-5);
        assertEquals("resume", 2, phone.state());
        // -2 moves the cursor down one entry, as on the main menu, so this sequence opens the
        // menu's second entry.
        keys(-6, -2, -5);
        assertTrue("options: the sound and language menu", (Boolean) phone.get("inGameOptions"));
        assertEquals(3, phone.get("menuId"));
        keys(-6);
        assertFalse("back in the in-game menu", (Boolean) phone.get("inGameOptions"));
        // Read after the options visit, so the expected strings come from the language table now
        // in force.
        String[] texts = (String[]) phone.get("texts");
        // Which entry each key sequence reaches depends on the cursor position left by the steps
        // before.
        keys(-1, -5);
        assertEquals("quit asks first", 7, phone.state());
        assertEquals(texts[18], ((String[]) phone.get("messages"))[0]);
        keys(-6);
        assertEquals("no: back in the menu", 6, phone.state());
        keys(-2, -2, -5);
        assertEquals(texts[17], ((String[]) phone.get("messages"))[0]);
        keys(-5);
        assertTrue("yes: to the main menu", phone.waitFor(() -> phone.screen() == 2, 15));
        // Both are static checks on the game class that take a record store name.
        assertEquals(true, call("recordStoreExists", "SC"));
        assertEquals("the demo saved no classic game", false, call("recordStoreExists", "GC"));
    }
}
