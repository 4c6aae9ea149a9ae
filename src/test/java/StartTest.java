import static org.junit.Assert.*;

import org.junit.Test;

/** A fresh phone: loading, the first-start language menu, the sound question and the title, up to the main menu. */
public class StartTest {
    @Test
    public void aFreshStartReachesTheMainMenu() throws Exception {
        final Phone phone = new Phone();
        assertTrue(phone.waitFor(() -> phone.screen() == 13 && (Integer) phone.get("screenTicks") > 4, 30));
        // -2 then -5 picks the second language, German, as the texts below show.
        phone.press(-2);
        phone.press(-5);
        assertEquals(1, phone.get("language"));
        assertTrue(phone.waitFor(() -> phone.screen() == 11, 5));
        assertEquals("Ton einschalten?", ((String[]) phone.get("texts"))[14]);
        phone.press(-6);
        // No to sound (-6) leads to screen 6, and -5 from there leads to the main menu.
        assertTrue(phone.waitFor(() -> phone.screen() == 6, 5));
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 2, 5));
        assertEquals("Zwei Spieler", ((String[][]) phone.get("textGroups"))[0][1]);
    }
}
