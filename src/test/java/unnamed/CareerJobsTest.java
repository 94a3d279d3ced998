package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career jobs by touch: new career, continue, hub, dealer, garage, tuner and map, and what is saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerJobsTest {
    /**
     * Touch coordinates passed to moveTo for the hub list, the other lists and the tuner.
     */
    private static final int HUB_X = 45, HUB_DOWN_Y = 285, LIST_DOWN_Y = 293, TUNER_RIGHT_X = 220, TUNER_Y = 250;

    /** Waits until the screen has entered its state and no popup or highlight is moving. */
    static void ready() {
        // Phase 1 means the screen has entered its state, and popupStatus -1 means no popup is
        // open. Gives up after 5 s.
        assertTrue("ready", MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                Object s = MidletHarness.scene();
                return s instanceof CareerScreen && ((Number) MidletHarness.field(s, "phase")).intValue() == 1
                        && ((Number) MidletHarness.field(s, "popupStatus")).intValue() == -1
                        && GameCanvas.isRectAnimationDone();
            }
        }, 5000));
    }

    static int popupAction() {
        // Gives the popup 400 ms to open. Returns -1 when none is open, otherwise its action.
        MidletHarness.sleep(400);
        Object s = MidletHarness.scene();
        return ((Number) MidletHarness.field(s, "popupStatus")).intValue() == -1 ? -1
                : ((Number) MidletHarness.field(s, "popupAction")).intValue();
    }

    /** Pages through the hub's welcome text. */
    static void skipOffer() {
        while (((Number) MidletHarness.field(MidletHarness.scene(), "offerStatus")).intValue() != -1) {
            // Each soft-left pages the text once.
            MidletHarness.softLeft();
        }
    }

    /** Main menu -> continue (the saved career's hub) -> the hub item's screen. */
    static void open(int item, int state) {
        ready();
        // Main menu rows are shifted by the canvas's yOffset.
        MidletHarness.moveTo("mainMenu", 20, 50, 220 + MidletHarness.canvas.yOffset);
        MidletHarness.softLeft();
        MidletHarness.awaitState(7);
        ready();
        MidletHarness.moveTo("hubMenu", item, HUB_X, HUB_DOWN_Y);
        MidletHarness.softLeft();
        MidletHarness.awaitState(state);
        ready();
    }

    /** Back from a hub screen (or the hub) to the main menu. */
    static void backToMenu() {
        // Already on the hub (state 7): only the step to the main menu (state 6) is left.
        if (CareerScreen.getState() != 7) {
            ready();
            MidletHarness.leave(CareerScreen.getState(), 220);
            MidletHarness.awaitState(7);
        }
        ready();
        MidletHarness.leave(7, 220);
        MidletHarness.awaitState(6);
    }

    /** The saved career record, read as the loader reads it, from the active car on. */
    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("nfsmw2dat", false);
        // Record 1 holds the career.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Header int, then the started flag. The next boolean is skipped, leaving the stream at
        // the active car.
        assertEquals(0x10, in.readInt());
        assertTrue("career started", in.readBoolean());
        in.readBoolean();
        return in;
    }

    static short[] menu(String name) {
        return (short[]) MidletHarness.field(MidletHarness.scene(), name);
    }

    @Test
    public void a_newCareerThenContinueAndTheConfirmedNewCareer() throws Exception {
        // Tests run in name order and share the record store. Each one starts from the career the
        // previous one saved and left in memory.
        GameCanvas c = MidletHarness.start();
        MidletHarness.moveTo("mainMenu", 21, 50, 220 + c.yOffset);
        MidletHarness.softLeft();
        MidletHarness.awaitState(7);
        // Car 0 is bought from the starting money, made active and saved.
        assertTrue(GameCanvas.ownsCar((byte) 0));
        DataInputStream in = record();
        // Active car 0, then one byte per car (0 for car 0), then the money.
        assertEquals(0, in.readByte());
        assertEquals(0, in.readByte());
        in.skipBytes(c.getCarCount() - 1);
        assertEquals(2000, in.readInt());
        // The welcome text pages away; then the hub offers map, garage, dealer and tuner.
        skipOffer();
        assertEquals(4, GameCanvas.getMenuSize(menu("hubMenu")));
        backToMenu();
        // A saved career is only replaced after the question is answered yes.
        GameCanvas.addMoney(5000);
        ready();
        MidletHarness.moveTo("mainMenu", 21, 50, 220 + c.yOffset);
        MidletHarness.softLeft();
        assertEquals(1, popupAction());
        // Soft-right answers no, soft-left yes.
        MidletHarness.softRight();
        ready();
        assertEquals(7000, GameCanvas.getCareerMoney());
        MidletHarness.softLeft();
        assertEquals(1, popupAction());
        MidletHarness.softLeft();
        MidletHarness.awaitState(7);
        assertEquals(2000, GameCanvas.getCareerMoney());
        skipOffer();
        backToMenu();
    }

    @Test
    public void b_dealerSellsACarOnlyForItsPrice() throws Exception {
        GameCanvas c = MidletHarness.start();
        open(102, 17);
        // Dealer items begin with 501.
        assertEquals(501, GameCanvas.getSelectedItem(menu("currentMenu")));
        // 2000 is short of the 10000 the car costs: the store's shortage screen opens instead.
        MidletHarness.softLeft();
        MidletHarness.sleep(600);
        assertTrue(MidletHarness.scene() instanceof GameScene);
        assertEquals(3, GameScene.getState());
        MidletHarness.softRight();
        ready();
        assertFalse(GameCanvas.ownsCar((byte) 1));
        assertEquals(2000, GameCanvas.getCareerMoney());
        // 22000 less the 10000 price leaves 12000.
        GameCanvas.addMoney(20000);
        MidletHarness.softLeft();
        // Action 9 asks to confirm the purchase.
        assertEquals(9, popupAction());
        MidletHarness.softLeft();
        ready();
        // Bought, made active, saved, and gone from the list.
        assertEquals(12000, GameCanvas.getCareerMoney());
        assertEquals(1, GameCanvas.getCareerCar());
        // The bought car leaves the list, so the selection moves on to 502.
        assertEquals(502, GameCanvas.getSelectedItem(menu("currentMenu")));
        DataInputStream in = record();
        // Active car 1, then car bytes 0 and 1, then the money.
        assertEquals(1, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        in.skipBytes(c.getCarCount() - 2);
        assertEquals(12000, in.readInt());
        backToMenu();
    }

    @Test
    public void c_garageChoosesTheActiveCar() throws Exception {
        MidletHarness.start();
        open(27, 19);
        // The two cars owned after the dealer test.
        assertEquals(2, GameCanvas.getMenuSize(menu("currentMenu")));
        MidletHarness.moveTo("currentMenu", 500, 120, LIST_DOWN_Y);
        MidletHarness.softLeft();
        MidletHarness.awaitState(7);
        // Choosing car 0 makes it active again after the dealer made car 1 active.
        assertEquals(0, GameCanvas.getCareerCar());
        assertEquals(0, record().readByte());
        backToMenu();
    }

    @Test
    public void d_tunerSellsAnUpgradeLevelOnlyForItsPrice() throws Exception {
        GameCanvas c = MidletHarness.start();
        open(28, 20);
        MidletHarness.moveTo("upgradeMenu", 561, TUNER_RIGHT_X, TUNER_Y);
        // Level 1 of the gearbox for car 0 costs 1000.
        MidletHarness.softLeft();
        assertEquals(4, popupAction());
        MidletHarness.softLeft();
        ready();
        assertEquals(1, GameCanvas.getUpgradeLevel(0, 1));
        // 12000 less the 1000 level price leaves 11000.
        assertEquals(11000, GameCanvas.getCareerMoney());
        DataInputStream in = record();
        // 1 active-car byte, getCarCount car bytes, the 4-byte money, then getTierCount - 1 + 1
        // bytes, which reach car 0's gearbox level.
        in.skipBytes(1 + c.getCarCount() + 4 + c.getTierCount() - 1 + 1);
        assertEquals(1, in.readByte());
        // Level 2 costs 2000: with 1999 the store's shortage screen opens and nothing is bought.
        GameCanvas.spendMoney(11000 - 1999);
        MidletHarness.softLeft();
        MidletHarness.sleep(600);
        assertEquals(3, GameScene.getState());
        MidletHarness.softRight();
        ready();
        assertEquals(1, GameCanvas.getUpgradeLevel(0, 1));
        assertEquals(1999, GameCanvas.getCareerMoney());
        backToMenu();
    }

    /** Taps the map node of (tier, event), scrolling the map by tapping the visible node nearest to it. */
    static void tapNode(int tier, int event) {
        GameCanvas c = MidletHarness.canvas;
        // Up to 8 taps, each 500 ms after the last so the map can finish scrolling.
        for (int i = 0; i < 8; i++) {
            MidletHarness.sleep(500);
            int[] best = null;
            int target = -1;
            for (int k = 0; k < c.hitCount; k++) {
                // Rows are {x, y, tier, event}. target is the x of the wanted node if it is on
                // screen, else -1.
                if (c.hitTargets[k][2] == tier && c.hitTargets[k][3] == event) {
                    target = c.hitTargets[k][0];
                }
            }
            for (int k = 0; k < c.hitCount; k++) {
                int[] t = c.hitTargets[k];
                // The on-screen node of the tier nearest that x. With target -1 that is the
                // leftmost one.
                if (t[2] == tier && t[0] >= CareerScreen.listLeft && t[0] <= CareerScreen.listRight
                        && (best == null || Math.abs(t[0] - target) < Math.abs(best[0] - target))) {
                    best = t;
                }
            }
            if (best != null) {
                MidletHarness.tap(best[0], best[1]);
                // Any other node only scrolled the map, so the loop taps again.
                if (best[3] == event) {
                    return;
                }
            }
        }
        throw new AssertionError("node " + tier + "," + event);
    }

    static boolean atNode(int tier, int event) {
        Object s = MidletHarness.scene();
        return ((Number) MidletHarness.field(s, "cursorTier")).intValue() == tier
                && ((Number) MidletHarness.field(s, "cursorEvent")).intValue() == event;
    }

    @Test
    public void e_mapMovesByTapsAndRefusesLockedEvents() throws Exception {
        GameCanvas c = MidletHarness.start();
        open(29, 21);
        assertTrue(atNode(0, 0));
        // The boss race of a tier and the tiers after it are locked until races are won.
        tapNode(0, 3);
        assertTrue(atNode(0, 3));
        MidletHarness.softLeft();
        tapNode(1, 0);
        assertTrue(atNode(1, 0));
        MidletHarness.softLeft();
        // A locked event leaves the map open in state 21.
        MidletHarness.sleep(600);
        assertEquals(21, CareerScreen.getState());
        // An open event starts its race.
        tapNode(0, 1);
        assertTrue(atNode(0, 1));
        MidletHarness.softLeft();
        MidletHarness.awaitState(26);
        assertEquals(0, c.getTier());
        assertEquals(1, c.getRace());
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.scene() instanceof OverlayScene;
            }
        }, 10000));
        // Back to the main menu, state 6, where the next test begins.
        GameCanvas.queueScreen(0, 6);
        MidletHarness.awaitState(6);
    }

    @Test
    public void f_savedCareerIsReadBackAtTheNextStart() throws Exception {
        GameCanvas c = MidletHarness.start();
        // What the start does: a reset career, then the record.
        c.resetCareer();
        assertFalse(GameCanvas.isCareerStarted());
        Method load = GameCanvas.class.getDeclaredMethod("loadCareer");
        load.setAccessible(true);
        load.invoke(c);
        assertTrue(GameCanvas.isCareerStarted());
        assertEquals(2, GameCanvas.getOwnedCount());
        assertEquals(0, GameCanvas.getCareerCar());
        assertEquals(1, GameCanvas.getUpgradeLevel(0, 1));
        // The tuner test's last 1999 was never saved: the record still holds the 11000 left after
        // the upgrade.
        assertEquals(11000, GameCanvas.getCareerMoney());
        // The dealer lists exactly the cars not owned, but never the bonus car 7.
        open(102, 17);
        short[] list = menu("currentMenu");
        // Cars 0 and 1 are owned, and car 7 is never listed.
        assertEquals(c.getCarCount() - 3, GameCanvas.getMenuSize(list));
        for (int car = 0; car < c.getCarCount(); car++) {
            boolean listed = false;
            for (int i = 0; i < GameCanvas.getMenuSize(list); i++) {
                // Menu items start at index 8 of the array.
                listed |= list[8 + i] == c.getCarId(car);
            }
            assertEquals("car " + car, car > 1 && car != 7, listed);
        }
        backToMenu();
    }

    /** The data: a new career's 2000 buys a first upgrade; prices rise with the level and the car's tier. */
    @Test
    public void g_pricesRiseWithLevelAndTier() {
        GameCanvas c = MidletHarness.start();
        int[][] costs = GameCanvas.getUpgradeCosts();
        for (int part = 0; part < 4; part++) {
            // Level 0 of each part, scaled by car 0's upgrade base, fits within 2000.
            assertTrue(FixedMath.mul(costs[part][0], c.getCarUpgradeBase(0)) <= 2000);
            for (int level = 1; level < costs[part].length; level++) {
                assertTrue(costs[part][level] > costs[part][level - 1]);
            }
        }
        // Cars 0 to 6 only; the bonus car 7 is left out.
        for (int car = 1; car < 7; car++) {
            assertTrue(c.getCarPrice(car) > c.getCarPrice(car - 1));
            assertTrue(c.getCarUpgradeBase(car) > c.getCarUpgradeBase(car - 1));
        }
    }

    /** Money as the screens show it: thousands separated, a negative amount signed. */
    @Test
    public void h_moneyShowsSeparatorsAndSign() {
        GameCanvas c = MidletHarness.start();
        Dialog d = new Dialog();
        c.formatMoney(1234567, d);
        assertEquals("$1,234,567", MenuJobsTest.text(d));
        // The same Dialog is reused for the second amount.
        c.formatMoney(-1500, d);
        assertEquals("-$1,500", MenuJobsTest.text(d));
    }
}
