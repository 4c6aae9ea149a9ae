import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.jar.Attributes;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/** The main menu's options, high scores, help, about and quit, in one phone's run from the menu and back. */
public class MenusTest {
    Phone phone;

    @Test
    public void theMenusWorkAndTheLanguageIsKept() throws Exception {
        phone = Phone.atMainMenu();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();

        // options: sound on (the menu's track is asked for), off (the player is stopped), then German
        phone.press(-2, -2, -5);
        // The presses above lead into the options menu.
        assertEquals(3, phone.get("menuId"));
        phone.press(-5);
        assertTrue((Boolean) phone.get("soundEnabled"));
        assertTrue(phone.waitFor(() -> (Integer) phone.get("currentSound") == 5, 3));
        Class<?> playerType = phone.game.getField("players").getType().getComponentType();
        final String[] closed = {null};
        ((Object[]) phone.get("players"))[0] = Proxy.newProxyInstance(playerType.getClassLoader(), new Class<?>[] {playerType},
                (proxy, m, args) -> m.getName().equals("close") ? closed[0] = "closed" : m.getReturnType() == long.class ? 0L : null);
        phone.press(-5);
        assertFalse((Boolean) phone.get("soundEnabled"));
        assertTrue("the music is stopped", phone.waitFor(() -> closed[0] != null, 3));
        phone.press(-2, -5);
        assertEquals(5, phone.get("menuId"));
        phone.press(-2, -5);
        assertEquals(3, phone.get("menuId"));
        assertEquals(1, phone.get("language"));
        assertEquals("Ein Spieler", ((String[][]) phone.get("textGroups"))[0][0]);
        assertEquals("Willst du das Spiel wirklich beenden?", phone.text(19));
        phone.press(-6);
        assertEquals(2, phone.screen());

        // high scores, read back from the store: the default commanders in both tables; turn, back, turn, menu
        phone.set("highScoreNames", new String[2][10]);
        // Both tables are emptied, so the values checked below can only have come from the store.
        phone.set("highScores", new int[2][10]);
        phone.press(-2, -2, -2, -5);
        assertEquals(12, phone.screen());
        String[][] names = (String[][]) phone.get("highScoreNames");
        int[][] scores = (int[][]) phone.get("highScores");
        for (int table = 0; table < 2; table++) {
            assertEquals("C. Nimitz", names[table][0]);
            assertEquals("K. D\u00f6nitz", names[table][2]);
            assertEquals("K.Puttkammer", names[table][9]);
            for (int i = 0; i < 10; i++) {
                // The defaults fall as 30000 / (2i + 1): 30000, 10000, 6000, and so on down to
                // 30000 / 19 = 1578 at i = 9.
                assertEquals(30000 / (2 * i + 1), scores[table][i]);
            }
        }
        assertEquals(0, phone.get("scoreTable"));
        phone.press(-7);
        assertEquals(1, phone.get("scoreTable"));
        phone.press(-6);
        assertEquals(0, phone.get("scoreTable"));
        // From table 0, the first -7 turns to table 1 and the second leaves for the main menu,
        // which resets scoreTable to 0.
        phone.press(-7, -7);
        assertEquals(0, phone.get("scoreTable"));
        assertEquals(2, phone.screen());

        // help: a page down and back up
        phone.press(-2, -2, -2, -2, -5);
        assertEquals(7, phone.screen());
        assertEquals(((String[]) phone.get("helpText"))[0], phone.get("scrollText"));
        phone.press(-2);
        // One page is (208 - 5) / lineHeight - 1 lines; with a lineHeight of 14 that is 203 / 14 -
        // 1 = 13.
        assertEquals((208 - 5) / (Integer) phone.get("lineHeight") - 1, phone.get("scrollLine"));
        // The arrows are drawn on a later frame, so this waits for them.
        assertTrue("the up and down arrows stand apart", phone.waitFor(() -> arrowsGap() >= 6, 3));
        phone.press(-1);
        assertEquals(0, phone.get("scrollLine"));
        phone.press(-6);
        assertEquals(2, phone.screen());

        // about, with the JAD's attributes as the phone would give them; it fits one page
        Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        Attributes jad = ((JadProperties) jadField.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        jad.putValue("MIDlet-Name", "Naval Battle");
        jad.putValue("MIDlet-Version", "1.0.0");
        jad.putValue("MIDlet-Jar-Size", "123456");
        phone.press(-2, -2, -2, -2, -2, -5);
        assertEquals(8, phone.screen());
        // A backslash separates the about text's entries, and two close the header before
        // texts[47].
        assertTrue((String) phone.get("scrollText"),
                ((String) phone.get("scrollText")).startsWith("Naval Battle\\version: 1.0.0\\Jar Size: 123456\\\\" + phone.text(47)));
        phone.press(-2);
        assertEquals(0, phone.get("scrollLine"));
        phone.press(-6);
        assertEquals(2, phone.screen());

        // quit: the question, no; the question, yes, the demo's notice, the end
        phone.press(-1, -5);
        assertEquals(10, phone.screen());
        assertEquals(phone.text(19), ((String[]) phone.get("messages"))[0]);
        phone.press(-6);
        assertEquals(2, phone.screen());
        // Here -6 answered no; -7 answers yes.
        phone.press(-1, -5, -7);
        assertEquals(phone.text(49), ((String[]) phone.get("messages"))[0]);
        phone.press(-7);
        assertTrue(phone.waitFor(() -> phone.screen() == 4, 5));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("notifyDestroyed", phone.waitFor(() -> (Boolean) destroyed.get(midlet), 5));

        // the language was saved on the way out, and loadOptions brings it back
        RecordStore op = RecordStore.openRecordStore("Op", false);
        // Record 2 of "Op" holds the language as text, and "1" is the German chosen above.
        assertEquals("1", new String(op.getRecord(2)));
        op.closeRecordStore();
        // The field is set to 0 first, so the assertion below shows the value came from
        // loadOptions.
        phone.set("language", 0);
        Method load = phone.game.getDeclaredMethod("loadOptions");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(1, phone.get("language"));
    }

    /** The widest run of unlit columns between the first and last lit ones in the footer's middle, as last drawn. */
    static int arrowsGap() {
        // Columns 70–139 and rows 190–207 of the last image shown are scanned.
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int gap = 0;
        // Run starts at -1, so unlit columns before the first lit one are not counted.
        int run = -1;
        for (int x = 70; x < 140; x++) {
            boolean lit = false;
            for (int y = 190; y < 208; y++) {
                // A pixel is lit when any of its red, green or blue channels is 128 or more.
                lit |= (shown.getRGB(x, y) & 0x808080) != 0;
            }
            if (lit) {
                // The gap is taken only when a lit column closes a run, so unlit columns after the
                // last lit one never count.
                gap = Math.max(gap, run);
                run = 0;
            } else if (run >= 0) {
                run++;
            }
        }
        return gap;
    }
}
