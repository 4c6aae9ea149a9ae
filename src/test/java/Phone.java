import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, with an in-memory record store, and reaches its
 * GameCanvas through the MIDlet's own class loader. One phone per JVM: each test class forks its own.
 */
public class Phone {
    final Class<?> game;
    final Object canvas;

    Phone() throws Exception {
        // This must be set before any AWT class starts up.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "cMIDlet"});
        MIDlet midlet = null;
        // Waits up to 10 s (200 × 50 ms) for the MIDlet to start, and again below for its static
        // canvas.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        Class<?> main = midlet.getClass();
        // Fields must be read on the class as the MIDlet's loader loaded it; a GameCanvas from
        // another loader has statics of its own.
        game = main.getClassLoader().loadClass("GameCanvas");
        Object c = null;
        for (int i = 0; i < 200 && (c = main.getField("canvas").get(null)) == null; i++) {
            Thread.sleep(50);
        }
        canvas = c;
    }

    /** A fresh phone taken through the first-start screens (English, no sound) to the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = new Phone();
        if (!phone.waitFor(() -> phone.screen() == 13 && (Integer) phone.get("screenTicks") > 4, 30)) {
            throw new AssertionError("no language menu");
        }
        // Picks the language (English by default), answers no to the sound question (-6), and
        // passes the title, as StartTest does with a second language.
        phone.press(-5, -6, -5);
        if (!phone.waitFor(() -> phone.screen() == 2, 5)) {
            throw new AssertionError("no main menu");
        }
        return phone;
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    int screen() throws Exception {
        return (Integer) get("screen");
    }

    int state() throws Exception {
        return (Integer) get("gameMode");
    }

    /**
     * Presses each key as the game is sure to see it: after the frame in progress (a screen's setup may clear the
     * keys), held for two frames (the game reads keys once a frame), then let go for two. On the main menu a key
     * first waits until the menu's list is laid out: before that the menu still counts the previous menu's list.
     */
    void press(int... keys) throws Exception {
        Method down = game.getMethod("keyPressed", int.class);
        Method up = game.getMethod("keyReleased", int.class);
        for (int key : keys) {
            // Waits at most 3 s; off the main menu it does not wait at all.
            waitFor(() -> screen() != 2 || (Integer) get("screenTicks") > 5, 3);
            frames(1);
            down.invoke(canvas, key);
            // Two frames are needed, because one frame could read the keys just before the press
            // and the next just after.
            frames(2);
            up.invoke(canvas, key);
            frames(2);
        }
    }

    /** Waits until the game has run the given number of frames, or has ended (screen 4). */
    void frames(int n) throws Exception {
        // The count is taken before waiting, so n frames are counted from now.
        long end = (Long) get("frameCount") + n;
        waitFor(() -> screen() == 4 || (Long) get("frameCount") >= end, 2);
    }

    /** Moves the battle cursor onto cell (x, y) with the arrow keys. */
    void moveTo(int x, int y) throws Exception {
        // At most 12 presses per axis, so a missed key cannot loop forever.
        for (int i = 0; i < 12 && (Integer) get("cursorRow") != y; i++) {
            press((Integer) get("cursorRow") < y ? -4 : -3);
        }
        for (int i = 0; i < 12 && (Integer) get("cursorCol") != x; i++) {
            press((Integer) get("cursorCol") < x ? -1 : -2);
        }
    }

    /** The string of the current language's table at index i. */
    String text(int i) throws Exception {
        return ((String[]) get("texts"))[i];
    }

    /** Waits until the check holds, up to the given seconds; false if it never did. */
    boolean waitFor(Check check, int seconds) throws Exception {
        // Polls every 40 ms. The check after the deadline gives the last state its chance.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(40);
        }
        return check.holds();
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
