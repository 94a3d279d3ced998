package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in the test JVM as MicroEmulator does (Headless, system class loader, a
 * 240x320 touch device, the shipped JAD), lets its timer tick and taps the screen. Every job test
 * starts from the main menu and leaves the program there.
 */
final class MidletHarness {
    interface Condition {
        boolean holds();
    }

    /**
     * Null until the MIDlet is booted, either by start or by a test that boots it itself.
     */
    static GameCanvas canvas;

    /** Starts the MIDlet on first use and answers the boot questions with no (sound, intro race). */
    static synchronized GameCanvas start() {
        // The MIDlet is booted at most once per JVM; later calls reuse it.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "MonkeyApp.jad", "com.ea.nfsmw2.MonkeyApp"});
            canvas = GameCanvas.getInstance();
            awaitState(1);
            // x 220 is the right soft key: no.
            leave(1, 220);
            // The intro question (state 5) may not appear, so the wait accepts it or the main
            // menu, for up to 30 s.
            await(new Condition() {
                public boolean holds() {
                    return CareerScreen.getState() == 5 || CareerScreen.getState() == 6;
                }
            }, 30000);
            if (CareerScreen.getState() == 5) {
                leave(5, 220);
            }
            awaitState(6);
        }
        return canvas;
    }

    /** A tap held for about one tick of the 15 ms game loop. */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        // A 20 ms press outlasts one 15 ms tick, so the game sees the key down; the 150 ms after
        // it gives the game time to take the release.
        sleep(20);
        canvas.pointerReleased(x, y);
        sleep(150);
    }

    /** Taps the soft key at x until the screen leaves the state (a question's answer). */
    static void leave(final int state, int x) {
        // At most 20 taps, each given 500 ms to work. The state is checked before each tap, so no
        // tap goes to the next screen.
        for (int i = 0; i < 20 && CareerScreen.getState() == state; i++) {
            tap(x, 305);
            await(new Condition() {
                public boolean holds() {
                    return CareerScreen.getState() != state;
                }
            }, 500);
        }
    }

    static void softLeft() {
        tap(20, 305);
    }

    static void softRight() {
        tap(220, 305);
    }

    /** Waits up to ms for the condition, ticking in real time. */
    static boolean await(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that already holds returns true
        // even when ms is 0.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // Returns false instead of throwing, so callers decide whether to assert.
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Waits for a CareerScreen state, then for its opening transition. */
    static void awaitState(final int state) {
        assertTrue("state " + state + ", now " + CareerScreen.getState(), await(new Condition() {
            public boolean holds() {
                return CareerScreen.getState() == state;
            }
        }, 30000));
        // 600 ms covers the screen's opening transition before the first tap.
        sleep(600);
    }

    static Object scene() {
        return field(canvas, "currentScene");
    }

    /** A field of an object, or a static field when owner is a Class. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared in that exact class, not inherited ones.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // A missing field fails the test with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /** Taps (x, y) until the menu in the scene's field selects the item, at most 40 times. */
    static void moveTo(String menu, int item, int x, int y) {
        // At most 40 taps. The menu is read again from the scene after every tap.
        for (int i = 0; i < 40 && GameCanvas.getSelectedItem((short[]) field(scene(), menu)) != item; i++) {
            tap(x, y);
        }
        assertTrue("menu item " + item, GameCanvas.getSelectedItem((short[]) field(scene(), menu)) == item);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps (x, y) until the condition holds, at most 20 times (a toggle, a popup's answer). */
    static void tapUntil(int x, int y, Condition c) {
        // The condition is checked before each tap, so no tap is sent once it holds.
        for (int i = 0; i < 20 && !c.holds(); i++) {
            tap(x, y);
        }
        assertTrue("tapping " + x + "," + y, c.holds());
    }

    /** The first record of a record store, null when the store does not exist. */
    static byte[] record(String name) {
        try {
            // With false, a missing store throws RecordStoreNotFoundException instead of being
            // created.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            // Record ids start at 1.
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return b;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs a method of the program, e.g. a loader, on an object or (owner a Class) statically. */
    static Object call(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // Finds only methods without parameters.
            java.lang.reflect.Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // Exceptions thrown inside the invoked method arrive wrapped and are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
