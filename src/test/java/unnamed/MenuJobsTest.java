package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, help, about, more games, the exit question and the race starts of the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * The tests share one running MIDlet and run in name order, so each one starts and ends on the
     * main menu. LEFT and RIGHT are the soft keys' x; they are tapped at y 305.
     */
    static final int LEFT = 20;
    static final int RIGHT = 220;

    /** Selects the main-menu item and waits for its screen. */
    static void open(int item, int state) {
        // Adding yOffset keeps the tap on the menu wherever the layout puts it.
        MidletHarness.moveTo("mainMenu", item, 50, 220 + MidletHarness.canvas.yOffset);
        // The left soft key on the main menu (state 6) opens the selected item.
        MidletHarness.leave(6, LEFT);
        MidletHarness.awaitState(state);
    }

    static int popupStatus() {
        // As these tests use it, -1 means no question is shown and 1 means the question takes
        // answers.
        return ((Number) MidletHarness.field(MidletHarness.scene(), "popupStatus")).intValue();
    }

    /** Opens a question with the soft key at x and waits until it takes answers. */
    static void ask(int x, final int action) {
        // Tapping goes on until the question for this action is open, not just any popup.
        MidletHarness.tapUntil(x, 305, new MidletHarness.Condition() {
            public boolean holds() {
                return popupStatus() != -1
                        && ((Number) MidletHarness.field(MidletHarness.scene(), "popupAction")).intValue() == action;
            }
        });
        // Waiting for status 1 first makes sure answer() really taps, because its loop stops once
        // the status is not 1.
        MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return popupStatus() == 1;
            }
        }, 3000);
    }

    /** Answers the open question (left yes, right no) and waits until it is gone. */
    static void answer(int x) {
        MidletHarness.tapUntil(x, 305, new MidletHarness.Condition() {
            public boolean holds() {
                return popupStatus() != 1;
            }
        });
        MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                // Yes may replace the CareerScreen, for example by starting a race. The scene is
                // checked first, so popupStatus is never read from a scene that lacks the field
                // (field() would throw).
                return !(MidletHarness.scene() instanceof CareerScreen) || popupStatus() == -1;
            }
        }, 3000);
    }

    /** Taps the options' down arrow until the entry at index is selected. */
    static void optionAt(final short[] menu, final int index) {
        // (120, 200) is the options' down arrow. tapUntil gives up after 20 taps.
        MidletHarness.tapUntil(120, 200, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.getMenuSelection(menu) == index;
            }
        });
    }

    /** Selects the toggle at index once and returns its new state. */
    static boolean toggle(final short[] menu, final int index) {
        optionAt(menu, index);
        // The state is read before tapping, so one change ends the loop; a second tap would switch
        // it back.
        final boolean was = GameCanvas.isToggleOn(menu, index);
        MidletHarness.tapUntil(LEFT, 305, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.isToggleOn(menu, index) != was;
            }
        });
        return !was;
    }

    /**
     * Waits for the race screen and checks the race mode, then leaves the race for the main menu
     * with the switch the race queues when it ends (OverlayScene state 15).
     */
    static void raceAndBack(int mode) {
        assertTrue("race screen", MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.scene() instanceof OverlayScene;
            }
        }, 15000));
        // mode is boxed to an Integer, so this matches only an int field of the same value.
        assertEquals(mode, MidletHarness.field(MidletHarness.canvas, "raceMode"));
        MidletHarness.sleep(1000);
        GameCanvas.queueScreen(0, 6);
        MidletHarness.awaitState(6);
    }

    static String text(Dialog d) {
        StringBuffer b = new StringBuffer();
        // Dialog offers length and charAt, so its text is copied one char at a time.
        for (int i = 0; i < d.length; i++) {
            b.append(d.charAt(i));
        }
        return b.toString();
    }

    static int savedMoney() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(MidletHarness.record("nfsmw2dat")));
        // Skips 7 header bytes and one byte per car before the money int. With 10 cars the int
        // starts at offset 17.
        in.skip(4 + 1 + 1 + 1 + MidletHarness.canvas.getCarCount());
        // readInt reads 4 bytes, big-endian.
        return in.readInt();
    }

    /** The three toggles switch and are saved to nfsmw2set; the loader reads them back. */
    @Test
    public void a1OptionsTogglesAreSavedAndReadBack() {
        GameCanvas c = MidletHarness.start();
        open(22, 8);
        short[] menu = (short[]) MidletHarness.field(MidletHarness.scene(), "optionsMenu");
        assertEquals(61, GameCanvas.getSelectedItem(menu));
        assertTrue(toggle(menu, 0));
        assertTrue(c.getSceneManager().isEnabled());
        assertFalse(toggle(menu, 0));
        assertFalse(c.getSceneManager().isEnabled());

        // Vibrate and music start out on, so the first toggle turns each of them off.
        assertFalse(toggle(menu, 1));
        assertFalse(GameCanvas.isVibrate());
        assertFalse(toggle(menu, 2));
        assertFalse(GameCanvas.isMusicOn());
        byte[] saved = MidletHarness.record("nfsmw2set");
        // In nfsmw2set, byte 5 holds vibrate and byte 6 holds music, as 0 or 1.
        assertEquals(0, saved[5]);
        assertEquals(0, saved[6]);
        // Both are switched on in memory first, so the asserts after loadSettings show the values
        // come from the record.
        GameCanvas.setVibrate(true);
        GameCanvas.setMusic(true);
        MidletHarness.call(c, "loadSettings");
        assertFalse(GameCanvas.isVibrate());
        assertFalse(GameCanvas.isMusicOn());

        assertTrue(toggle(menu, 1));
        assertTrue(toggle(menu, 2));
        saved = MidletHarness.record("nfsmw2set");
        assertEquals(1, saved[5]);
        assertEquals(1, saved[6]);
        // The right soft key leaves the options for the main menu.
        MidletHarness.leave(8, RIGHT);
        MidletHarness.awaitState(6);
    }

    /** Reset career asks first: no keeps the money, yes resets and saves the career. */
    @Test
    public void a2ResetCareerAsksAndSaves() throws Exception {
        MidletHarness.start();
        open(22, 8);
        short[] menu = (short[]) MidletHarness.field(MidletHarness.scene(), "optionsMenu");
        int start = GameCanvas.getCareerMoney();
        // The extra money lets the asserts tell the no answer from the yes answer.
        GameCanvas.addMoney(5000);
        optionAt(menu, 4);
        // The left soft key on entry 4 asks the reset question, popupAction 2.
        ask(LEFT, 2);
        answer(RIGHT);
        assertEquals(start + 5000, GameCanvas.getCareerMoney());
        ask(LEFT, 2);
        answer(LEFT);
        // After yes the screen is still the options (state 8).
        assertEquals(8, CareerScreen.getState());
        assertEquals(start, GameCanvas.getCareerMoney());
        // The reset career has already been written to nfsmw2dat.
        assertEquals(start, savedMoney());
        MidletHarness.leave(8, RIGHT);
        MidletHarness.awaitState(6);
    }

    /** Help turns its two pages with the arrows; About fills in the MIDlet-Version. */
    @Test
    public void b1HelpPagesAndAboutVersion() {
        final GameCanvas c = MidletHarness.start();
        open(25, 10);
        assertTrue(((Integer) MidletHarness.field(c, "pageCount")).intValue() > 1);
        // (160, 290) turns to the next help page and (100, 290) turns back.
        MidletHarness.tapUntil(160, 290, new MidletHarness.Condition() {
            public boolean holds() {
                return ((Integer) MidletHarness.field(c, "currentPage")).intValue() == 1;
            }
        });
        MidletHarness.tapUntil(100, 290, new MidletHarness.Condition() {
            public boolean holds() {
                return ((Integer) MidletHarness.field(c, "currentPage")).intValue() == 0;
            }
        });
        MidletHarness.leave(10, RIGHT);
        MidletHarness.awaitState(6);

        open(24, 11);
        // wrappedDialog is static, so its owner is passed as the class.
        assertTrue(text((Dialog) MidletHarness.field(GameCanvas.class, "wrappedDialog")).startsWith("Version 1.0.0"));
        MidletHarness.leave(11, RIGHT);
        MidletHarness.awaitState(6);
    }

    /** More games: pages by the arrows, the buy tab, the link question and its no, the notice. */
    @Test
    public void c1MoreGamesPagesTabsAndLinkQuestion() {
        MidletHarness.start();
        open(26, 12);
        final Hud store = MidletHarness.canvas.getMoreGamesStore();
        assertTrue(store.active);
        assertTrue(store.logo != null && store.leftSoftkeyVisible && store.showTabs);
        // (200, 104) steps to the next game and (40, 104) to the previous one.
        MidletHarness.tapUntil(200, 104, new MidletHarness.Condition() {
            public boolean holds() {
                return store.selected == 1;
            }
        });
        assertTrue(store.leftSoftkeyVisible && !store.showTabs);
        MidletHarness.tapUntil(40, 104, new MidletHarness.Condition() {
            public boolean holds() {
                return store.selected == 0;
            }
        });
        // (120, 230) switches the tab.
        MidletHarness.tapUntil(120, 230, new MidletHarness.Condition() {
            public boolean holds() {
                return store.tab == 1;
            }
        });
        // On a tab with a link, the left soft key asks the link question (state 1) and the right
        // soft key answers no.
        MidletHarness.softLeft();
        assertEquals(1, store.state);
        assertEquals("http://localhost/games/racer/buy", store.url);
        MidletHarness.softRight();
        assertEquals(0, store.state);

        // The second game has no buy link: its buy tab shows the notice.
        MidletHarness.tap(200, 104);
        MidletHarness.softLeft();
        assertEquals(2, store.state);
        MidletHarness.softRight();
        assertEquals(0, store.state);

        MidletHarness.tap(40, 104);
        MidletHarness.tapUntil(120, 230, new MidletHarness.Condition() {
            public boolean holds() {
                return store.tab == 0;
            }
        });
        MidletHarness.softLeft();
        assertEquals(1, store.state);
        assertEquals("http://localhost/games/racer", store.url);
        MidletHarness.softRight();
        assertEquals(0, store.state);
        // A second right soft key leaves the store for the main menu.
        MidletHarness.softRight();
        MidletHarness.awaitState(6);
        assertFalse(store.active);
    }

    /** The quit question's no keeps the program on the main menu. */
    @Test
    public void d1ExitQuestionNoStays() {
        MidletHarness.start();
        // The right soft key on the main menu asks the quit question, action 8.
        ask(RIGHT, 8);
        answer(RIGHT);
        assertEquals(6, CareerScreen.getState());
        assertTrue(GameCanvas.isActive(MidletHarness.canvas));
    }

    /** Quick race: the car picked in the list races. */
    @Test
    public void e1QuickRaceStarts() {
        MidletHarness.start();
        open(19, 14);
        final short[] list = (short[]) MidletHarness.field(MidletHarness.scene(), "currentMenu");
        // (120, 290) moves the car list down to entry 1.
        MidletHarness.tapUntil(120, 290, new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.getMenuSelection(list) == 1;
            }
        });
        int car = MidletHarness.canvas.indexOfCar(GameCanvas.getSelectedItem(list));
        MidletHarness.leave(14, LEFT);
        assertEquals(car, MidletHarness.field(MidletHarness.canvas, "selectedCar"));
        // Quick races run in raceMode 2.
        raceAndBack(2);
    }

    /** Options' replay intro asks first: no stays in the options, yes starts the intro race. */
    @Test
    public void e2ReplayIntroStartsTheIntroRace() {
        MidletHarness.start();
        open(22, 8);
        short[] menu = (short[]) MidletHarness.field(MidletHarness.scene(), "optionsMenu");
        optionAt(menu, 3);
        ask(LEFT, 5);
        answer(RIGHT);
        assertEquals(8, CareerScreen.getState());
        ask(LEFT, 5);
        answer(LEFT);
        // The intro race runs in raceMode 0.
        raceAndBack(0);
    }
}
