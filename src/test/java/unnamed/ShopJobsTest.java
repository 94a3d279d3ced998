/*
 * Drives the shop overlay through the running midlet by moving to menu items and pressing the soft
 * keys, then checks money, owned cars, boosters and the settings record. The tests run in name
 * order because they share one midlet and its static career state. c_ expects the booster bought
 * in b_, and each purchase test expects the 10000 left by the one before. After every key press
 * idle waits for the overlay's animations, so the next press is not lost mid-transition.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop overlay (GameScene) by touch over the main menu, the tuner and the map, paid with in-game money. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {
    /** Waits for the overlay's highlight and substate changes to finish (a substate moves it twice). */
    static void idle() {
        // Two passes are needed: a substate change animates twice, and a single wait could end in
        // the gap between the two animations.
        for (int i = 0; i < 2; i++) {
            MidletHarness.sleep(250);
            assertTrue("idle", MidletHarness.await(new MidletHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.isRectAnimationDone()
                            && ((Number) MidletHarness.field(GameScene.class, "transitionPhase")).intValue() != 2;
                }
            }, 5000));
        }
    }

    /**
     * Reads the current scene's popupOpen field through the harness, since the overlay exposes no
     * getter for it.
     */
    static boolean popupOpen() {
        return ((Boolean) MidletHarness.field(MidletHarness.scene(), "popupOpen")).booleanValue();
    }

    /** Main menu -> Store -> one of its two entries (257 bonus car, 258 boosters). */
    static void openStore(int entry) {
        CareerJobsTest.ready();
        MidletHarness.moveTo("mainMenu", 255, 50, 220 + MidletHarness.canvas.yOffset);
        MidletHarness.softLeft();
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.scene() instanceof GameScene;
            }
        }, 5000));
        idle();
        // The two store entries sit at different heights: 257 at y 100 and 258 at y 160.
        MidletHarness.moveTo("storeMenu", entry, 45, entry == 257 ? 100 : 160);
        idle();
        MidletHarness.softLeft();
        idle();
    }

    static void leaveStore() {
        // Backs out at most five times while the overlay is still shown, then waits for main menu
        // state 6.
        for (int i = 0; i < 5 && MidletHarness.scene() instanceof GameScene; i++) {
            MidletHarness.softRight();
            idle();
        }
        MidletHarness.awaitState(6);
    }

    @Test
    public void a_bonusCarIsSoldForMoneyAndRefusedWhenShort() throws Exception {
        MidletHarness.start();
        openStore(257);
        assertEquals(2, GameScene.getSubState());
        assertTrue(popupOpen());
        // 10000 is short of the 120000: only the shortage prompt answers.
        MidletHarness.softLeft();
        idle();
        assertTrue(popupOpen());
        assertFalse(GameCanvas.ownsCar((byte) 7));
        assertEquals(10000, GameCanvas.getCareerMoney());
        MidletHarness.softRight();
        idle();
        assertEquals(0, GameScene.getSubState());
        // 10000 plus 120000 makes 130000; the price of 120000 leaves the 10000 checked below.
        GameCanvas.addMoney(120000);
        MidletHarness.softLeft();
        idle();
        MidletHarness.softLeft();
        idle();
        assertEquals(4, GameScene.getSubState());
        MidletHarness.softLeft();
        idle();
        assertTrue(GameCanvas.ownsCar((byte) 7));
        assertEquals(7, GameCanvas.getCareerCar());
        assertEquals(10000, GameCanvas.getCareerMoney());
        // The bonus flag is in the settings record, after sound, vibration, music, a byte, the
        // first-launch flag and the counter.
        RecordStore store = RecordStore.openRecordStore("nfsmw2set", false);
        // The record is read into a byte array before the store is closed, so parsing needs no
        // open store.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(4 + 3 + 1 + 1 + 4);
        assertTrue(in.readBoolean());
        leaveStore();
    }

    @Test
    public void b_boosterIsUnlockedForMoneyAndRefusedWhenShort() {
        MidletHarness.start();
        openStore(258);
        assertEquals(3, GameScene.getSubState());
        // Taps the third booster row, the one unlocked[2] and checked[2] track.
        MidletHarness.tap(120, GameScene.startY + 150);
        idle();
        MidletHarness.softLeft();
        idle();
        assertTrue(popupOpen());
        MidletHarness.softRight();
        idle();
        assertFalse(GameScene.unlocked[2]);
        assertEquals(10000, GameCanvas.getCareerMoney());
        // 10000 plus 40000 is 50000; returning to 10000 shows the booster costs 40000.
        GameCanvas.addMoney(40000);
        MidletHarness.softLeft();
        idle();
        MidletHarness.softLeft();
        idle();
        assertTrue(GameScene.unlocked[2] && GameScene.checked[2]);
        // Only the tapped booster is bought.
        assertFalse(GameScene.unlocked[0] || GameScene.unlocked[1]);
        assertEquals(10000, GameCanvas.getCareerMoney());
        leaveStore();
    }

    @Test
    public void c_tunersLastCategoryOpensTheBoosterList() {
        MidletHarness.start();
        CareerJobsTest.ready();
        MidletHarness.moveTo("mainMenu", 21, 50, 220 + MidletHarness.canvas.yOffset);
        MidletHarness.softLeft();
        MidletHarness.awaitState(7);
        CareerJobsTest.skipOffer();
        CareerJobsTest.ready();
        MidletHarness.moveTo("hubMenu", 28, 45, 285);
        MidletHarness.softLeft();
        MidletHarness.awaitState(20);
        CareerJobsTest.ready();
        // The last category's pips light the boosters bought: b_ bought the third alone.
        Image frame = Image.createImage(240, 320);
        MidletHarness.canvas.paint(frame.getGraphics());
        Object tuner = MidletHarness.scene();
        // Pips of the fifth category (index 4) start 29 pixels into its column, each column being
        // one frame plus 8 wide, and lie 5 pixels apart.
        int x = ((Number) MidletHarness.field(tuner, "innerLeft")).intValue() + 4 * (Gfx.frameWidth(272, 0) + 8) + 29;
        int y = ((Number) MidletHarness.field(tuner, "upgradeMidY")).intValue() + Gfx.frameHeight(272, 0) + 4;
        int[] palette = (int[]) MidletHarness.field(Gfx.class, "palette");
        int[] pip = new int[1];
        for (int level = 0; level < 3; level++) {
            frame.getRGB(pip, 0, 1, x + level * 5, y, 1, 1);
            // The third pip must show palette colour 100 and the others 112; alpha is masked off
            // on both sides.
            assertEquals(palette[level == 2 ? 100 : 112] & 0xFFFFFF, pip[0] & 0xFFFFFF);
        }
        // Item 564 on the upgrade menu opens the booster list (substate 3), and the right soft key
        // returns to tuner state 20.
        MidletHarness.moveTo("upgradeMenu", 564, 220, 250);
        MidletHarness.softLeft();
        idle();
        assertTrue(MidletHarness.scene() instanceof GameScene);
        assertEquals(3, GameScene.getSubState());
        MidletHarness.softRight();
        idle();
        assertTrue(MidletHarness.scene() instanceof CareerScreen);
        assertEquals(20, CareerScreen.getState());
        CareerJobsTest.backToMenu();
    }

    @Test
    public void d_trialMapAllowsOnlyItsFreeEvents() {
        MidletHarness.start();
        // Setting these flags changes shared static state, so finally restores the defaults for
        // any test that runs after this one.
        GameScene.setFirstLaunch(false);
        GameScene.setCounter(2);
        try {
            CareerJobsTest.open(29, 21);
            // Both free events are used and event 0 is in no slot: the upsell opens, no race.
            MidletHarness.softLeft();
            idle();
            assertTrue(MidletHarness.scene() instanceof GameScene);
            // State 1 with the popup open is the upsell; closing it returns to map state 21
            // without a race.
            assertEquals(1, GameScene.getState());
            assertTrue(popupOpen());
            MidletHarness.softRight();
            idle();
            assertEquals(21, CareerScreen.getState());
            assertTrue(MidletHarness.scene() instanceof CareerScreen);
        } finally {
            GameScene.setFirstLaunch(true);
            GameScene.setCounter(0);
        }
        CareerJobsTest.backToMenu();
    }
}
