import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The demo's limits, in one phone's run: advanced mode refused, an interruption, a game ended after six minutes. */
public class DemoTest {
    Phone phone;

    String label() throws Exception {
        return ((String[]) phone.get("messages"))[0];
    }

    @Test
    public void theDemoRefusesAdvancedPausesAndEndsAfterSixMinutes() throws Exception {
        phone = Phone.atMainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the demo check is in force", (Boolean) phone.get("demoMode"));

        // one player, advanced: refused with texts[51]; a key goes back to the menu
        phone.press(-5, -2, -5);
        assertEquals(5, phone.screen());
        assertEquals(phone.text(51), label());
        phone.press(-5);
        assertEquals(2, phone.screen());
        assertEquals(0, phone.get("menuId"));

        // one player, classic, the first commander under his own name, into the game
        phone.press(-5, -5, -5);
        // The name screen takes keys only once it has run a few frames, since a screen's setup may
        // clear the keys.
        assertTrue(phone.waitFor(() -> phone.screen() == 9 && (Integer) phone.get("screenTicks") > 4, 5));
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 1, 10));
        phone.press(-7);
        assertEquals(3, phone.screen());
        assertEquals(4, phone.state());
        // Recorded to show that the key which ends the pause does nothing but resume.
        short hint = (Short) phone.get("unlockWeapon");

        // an interruption pauses the game until a key, which only resumes it
        phone.canvas.getClass().getMethod("hideNotify").invoke(phone.canvas);
        // The hideNotify call above is the interruption the phone would send.
        assertTrue((Boolean) phone.get("interrupted"));
        long start = (Long) phone.get("demoStartTime");
        // With a zero start, six minutes would be long past; the screen staying 3 over ten frames
        // shows the paused game's clock check never ran.
        phone.set("demoStartTime", 0L);
        phone.frames(10);
        assertEquals("the paused game does not run", 3, phone.screen());
        phone.set("demoStartTime", start);
        phone.press(-5);
        assertFalse((Boolean) phone.get("interrupted"));
        assertEquals(3, phone.screen());
        assertEquals("the key only resumed", 4, phone.state());
        assertEquals("the key only resumed", hint, (short) (Short) phone.get("unlockWeapon"));

        // six minutes after its start the game ends with texts[52], then the demo's notice, then the end
        phone.set("demoStartTime", System.currentTimeMillis() - 360001L);
        // The start was moved back 360001 ms, one past six minutes (6 × 60 × 1000 = 360000); two
        // frames let the game see it.
        phone.frames(2);
        assertEquals(5, phone.screen());
        assertEquals(phone.text(52), label());
        phone.press(-5);
        assertEquals("the demo's notice (not skipped for the earlier refusal)", phone.text(49), label());
        phone.press(-5);
        assertTrue(phone.waitFor(() -> phone.screen() == 4, 5));
        // Ending the demo leaves the current MIDlet changed.
        assertTrue(phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5));
    }
}
