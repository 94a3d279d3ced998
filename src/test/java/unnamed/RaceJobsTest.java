package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race screen by touch: a quick race from the car pick to its results, career races of every
 * type with their prize, record and retry, and the pause menu. Races run in real time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    static final int LEFT = 20, RIGHT = 220;
    /** Tap points of the held race keys: none, steer left, steer right, brake. */
    static final int[][] KEYS = {{0, 0}, {20, 285}, {220, 285}, {20, 255}};
    /**
     * Index into KEYS of the key held now; 0 means none.
     */
    static int held;

    static Object f(String name) {
        return MidletHarness.field(MidletHarness.scene(), name);
    }

    static int i(String name) {
        return ((Number) f(name)).intValue();
    }

    static Actor player() {
        return (Actor) f("player");
    }

    static void awaitMode(final int mode, long ms) {
        assertTrue("race state " + mode + ", now " + OverlayScene.getMode(), MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.scene() instanceof OverlayScene && OverlayScene.getMode() == mode;
            }
        }, ms));
    }

    /** Holds one of KEYS down (0 lets go): a single finger, so the key held before is let go first. */
    static void hold(int key) {
        GameCanvas c = MidletHarness.canvas;
        // Only a change of key touches the pointer, so calling hold every step does not press
        // again.
        if (key != held) {
            if (held != 0) {
                c.pointerReleased(KEYS[held][0], KEYS[held][1]);
            }
            if (key != 0) {
                c.pointerPressed(KEYS[key][0], KEYS[key][1]);
            }
            held = key;
        }
    }

    /** A tap that lasts one tick: nitro (120, 300) or drift (220, 255), which toggles while held. */
    static void tick(int x, int y) {
        // The held key is let go for the tap and pressed again after it, because there is one
        // pointer.
        int key = held;
        hold(0);
        MidletHarness.canvas.pointerPressed(x, y);
        MidletHarness.canvas.pointerReleased(x, y);
        // 40 ms gives the game loop time to take the tap before the held key returns.
        MidletHarness.sleep(40);
        hold(key);
    }

    /** Steers towards the lane (16.16) for one step of 40 ms; in a drift it leans the car upright. */
    static void steer(int lane) {
        MidletHarness.sleep(40);
        // While balancing, the car leans against the sign of the angle instead of steering to the
        // lane.
        if (((Boolean) f("balancing")).booleanValue()) {
            int angle = i("balanceAngle");
            hold(angle > 0 ? 1 : angle < 0 ? 2 : 0);
            return;
        }
        int pos = player().getPos();
        // A dead zone of 12000 on each side of the lane (about 0.18 of a unit in 16.16) stops the
        // car swinging across it.
        hold(pos < lane - 12000 ? 2 : pos > lane + 12000 ? 1 : 0);
    }

    /** Loaded race (state 2): the left soft key starts it; waits through fly-in, script and countdown. */
    static void start() {
        awaitMode(2, 20000);
        MidletHarness.softLeft();
        toGrid();
    }

    /** Set when the last start showed a script (state 4) before the race. */
    static boolean scripted;

    static void toGrid() {
        // held is cleared without a release, so callers let go first.
        held = 0;
        scripted = false;
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                // Runs inside the poll, so any script screen on the way is passed with the left
                // soft key and recorded.
                if (OverlayScene.getMode() == 4) {
                    scripted = true;
                    MidletHarness.softLeft();
                }
                return OverlayScene.getMode() == 6;
            }
        }, 20000));
    }

    /** Drives in the middle of the road until the race is decided, then waits for its results. */
    static void driveToResults() {
        while (OverlayScene.getMode() == 6) {
            steer(0);
        }
        hold(0);
        awaitMode(13, 10000);
    }

    /** The lane of the nearest car (flag 1) or object (16) up to 10 ahead that can be hit, else 0. */
    static int aim(int flag) {
        int lane = 0;
        // 10 in 16.16 is 655360.
        int gap = 10 << 16;
        Actor[] cars = (Actor[]) f("cars");
        for (int k = 0; k < cars.length; k++) {
            int d = cars[k].getDistanceToPlayer();
            // d > 0 keeps only what is ahead of the player.
            if (cars[k].isCollidable() && cars[k].hasFlag(flag) && cars[k] != player() && d > 0 && d < gap) {
                // Only a strictly nearer one replaces the best so far, so on a tie the first found
                // stays.
                gap = d;
                lane = cars[k].getPos();
            }
        }
        return lane;
    }

    /**
     * Loading stops at the entry of GameCanvas.preloadTable whose image fails to load, and the game
     * loop runs on: a tap's release leaves the key queue.
     */
    static void heldAt(final Class<?> screen, final String index, final int entry) {
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return screen.isInstance(MidletHarness.scene()) && i(index) == entry;
            }
        }, 20000));
        // 300 ms gives loading time to try again and stay on the entry.
        MidletHarness.sleep(300);
        // A release without a press still enters the key queue. The queue draining shows the game
        // loop runs while loading is held.
        MidletHarness.canvas.pointerReleased(120, 160);
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return ((Number) MidletHarness.field(GameCanvas.class, "pendingKeyCount")).intValue() == 0;
            }
        }, 1000));
        assertEquals(entry, i(index));
    }

    /** Main menu, quick race, the car pick's first car: the race screen. */
    static void quickRace() {
        GameCanvas c = MidletHarness.start();
        MidletHarness.moveTo("mainMenu", 19, 50, 220 + c.yOffset);
        MidletHarness.leave(6, LEFT);
        MidletHarness.awaitState(14);
        // The left soft key on the car pick takes the first car.
        MidletHarness.leave(14, LEFT);
    }

    /** Puts the car by the line of its last lap; the race's own loop finishes it. */
    static void toLastLine(int before) {
        Actor p = player();
        // Laps count from 0, so totalLaps - 1 is the last lap.
        while (p.getLap() < i("totalLaps") - 1) {
            p.completeLap();
        }
        // before is in whole units: 5 puts the car 327680 (5 << 16) short of endPosition.
        p.setPosition(i("endPosition") - (before << 16));
    }

    /** A career event started on the map by touch (the map's taps are CareerJobsTest's). */
    static void careerRace(int tier, int event) {
        // 21 is the career map; it is opened only when not already shown.
        if (CareerScreen.getState() != 21) {
            CareerJobsTest.open(29, 21);
        }
        CareerJobsTest.tapNode(tier, event);
        MidletHarness.softLeft();
        awaitMode(2, 20000);
        assertEquals(event, MidletHarness.canvas.getRace());
    }

    /** Back on the career map after a race; a tier's offer text is paged away first. */
    static void toMap() {
        assertTrue(MidletHarness.await(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.scene() instanceof CareerScreen && CareerScreen.getState() == 21;
            }
        }, 15000));
        CareerJobsTest.ready();
        // Each left soft key pages the offer text; -1 means none is shown.
        while (((Number) f("offerStatus")).intValue() != -1) {
            MidletHarness.softLeft();
        }
    }

    /** Taps the soft key at x until the race screen leaves the state (results, a question). */
    static void leaveMode(final int mode, int x) {
        MidletHarness.tapUntil(x, 305, new MidletHarness.Condition() {
            public boolean holds() {
                // The taps also stop when the race screen is gone.
                return !(MidletHarness.scene() instanceof OverlayScene) || OverlayScene.getMode() != mode;
            }
        });
    }

    @Test
    public void a_quickRaceFromTheCarPickToTheResults() {
        // An image that fails to load holds the loading bar while the game ticks on; it is tried
        // again after each delay and loading goes on once it loads.
        String road = TrackResources.resourcePaths[211];
        // resourcePaths is static, so the path is put back in finally for the tests that follow.
        TrackResources.resourcePaths[211] = "/missing.png";
        try {
            quickRace();
            awaitMode(0, 10000);
            int at = 0;
            // preloadTable holds pairs: the image at an even index, its flags after it. at counts
            // pairs.
            while (GameCanvas.preloadTable[at << 1] != 211) {
                at++;
            }
            heldAt(OverlayScene.class, "loadIndex", at);
        } finally {
            TrackResources.resourcePaths[211] = road;
        }
        // The loading bar fills, then the loaded race waits for the left soft key.
        int loaded = i("loadProgress");
        awaitMode(2, 20000);
        assertTrue(loaded < 100 && i("loadProgress") == 100);
        start();
        Actor p = player();
        Actor[] racers = (Actor[]) f("standings");
        assertEquals(4, racers.length);
        // The car drives off by itself; the arrows steer it across the road.
        MidletHarness.sleep(2000);
        // A frame covers the last one: sky, backdrop, road and verges fill the rows above the HUD.
        // MicroEmulator puts a bottom-anchored region one row low (y - height + 1), so one row
        // between the sky and the backdrop keeps what was there.
        Image frame = Image.createImage(240, 320);
        Graphics g = frame.getGraphics();
        // Magenta marks every pixel the paint leaves untouched.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 320);
        MidletHarness.canvas.paint(g);
        int[] row = new int[240];
        int leftOver = 0;
        // Rows from bottomLimit down belong to the HUD and are not counted.
        for (int y = 0; y < i("bottomLimit"); y++) {
            frame.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((row[x] & 0xFFFFFF) == 0xFF00FF) {
                    leftOver++;
                }
            }
        }
        // 240 pixels is exactly one row at this width.
        assertTrue("pixels left over: " + leftOver, leftOver <= 240);
        int lane = p.getPos();
        // Key 2 steers right and must raise pos; key 1 steers left and must lower it.
        hold(2);
        MidletHarness.sleep(400);
        assertTrue(p.getPos() > lane);
        lane = p.getPos();
        hold(1);
        MidletHarness.sleep(1200);
        assertTrue(p.getPos() < lane);
        // The bottom middle fires the nitro: faster, and the charge burns.
        tick(120, 300);
        assertTrue(p.isBoosting());
        int charge = i("nitroCharge");
        int speed = p.getSpeed();
        // 25 steps of 40 ms is about one second, while steer holds the middle of the road.
        for (int k = 0; k < 25; k++) {
            steer(0);
        }
        assertTrue(p.getSpeed() > speed && i("nitroCharge") < charge);
        // The brake slows the car down.
        speed = p.getSpeed();
        hold(3);
        MidletHarness.sleep(600);
        // The speed must drop by more than 2 << 16 (131072).
        assertTrue(p.isBraking() && p.getSpeed() < speed - (2 << 16));
        // Traffic joins and moves, the rivals race; on a point-to-point track the racers are ghosts.
        boolean trafficMoved = false;
        while (OverlayScene.getMode() == 6) {
            Actor[] actorPool = (Actor[]) f("actorPool");
            for (int k = 0; k < actorPool.length; k++) {
                // Any active actor of a limited type with speed counts as moving traffic; once
                // true it stays true.
                trafficMoved |= actorPool[k].isActive() && Actor.isLimitedType(actorPool[k].getType()) && actorPool[k].getSpeed() > 0;
            }
            steer(0);
        }
        hold(0);
        assertTrue(trafficMoved);
        // Crossing the finish counts the lap and decides on the places.
        awaitMode(13, 10000);
        assertEquals(1, p.getLap());
        assertTrue(p.isFinished());
        int place = p.getRank();
        for (int k = 0; k < racers.length; k++) {
            // Every rival has passed 20 << 16 and holds a place different from the player's.
            assertTrue(racers[k] == p || racers[k].getPosition() > 20 << 16);
            assertTrue(racers[k] == p || racers[k].getRank() != place);
        }
        int[][] rows = (int[][]) f("resultRows");
        assertEquals(154, rows[0][0]);
        // getRank counts from 0; the row shows places from 1.
        assertEquals(place + 1, rows[0][1]);
        // 177 for first place, 178 for any other.
        assertEquals(place == 0 ? 177 : 178, i("resultTitleId"));
        // The menu's loading, too, waits for an image that fails to load.
        int at = 0;
        // This time the first entry with flag bit 2 set is held.
        while ((GameCanvas.preloadTable[(at << 1) + 1] & 2L) == 0L) {
            at++;
        }
        int image = (int) GameCanvas.preloadTable[at << 1];
        String path = TrackResources.resourcePaths[image];
        TrackResources.resourcePaths[image] = "/missing.png";
        try {
            leaveMode(13, LEFT);
            // The menu's loading is tracked by scanIndex on the CareerScreen.
            heldAt(CareerScreen.class, "scanIndex", at);
        } finally {
            TrackResources.resourcePaths[image] = path;
        }
        MidletHarness.awaitState(6);
    }

    /** A new career whose first events are won, as the tier set up needs (code, not the map). */
    static void newCareer(int[][] won) {
        GameCanvas c = MidletHarness.start();
        MidletHarness.moveTo("mainMenu", 21, 50, 220 + c.yOffset);
        MidletHarness.leave(6, LEFT);
        MidletHarness.awaitState(7);
        while (((Number) f("offerStatus")).intValue() != -1) {
            MidletHarness.softLeft();
        }
        for (int k = 0; k < won.length; k++) {
            GameCanvas.setRaceDone(won[k][0], won[k][1]);
        }
        CareerJobsTest.backToMenu();
    }

    /**
     * The checkpoint race of tier 0, driven by touch: its checkpoints count, the win pays half the
     * event's reward, records it, opens the boss race and is saved; the next start reads it back.
     */
    @Test
    public void b_careerWinPaysRecordsOpensAndSaves() {
        newCareer(new int[][] {{0, 0}, {0, 1}});
        GameCanvas c = MidletHarness.canvas;
        // The expected total is taken before the race.
        int money = GameCanvas.getCareerMoney() + c.getRaceReward(0, 2);
        assertFalse(c.isTierComplete(0));
        careerRace(0, 2);
        assertEquals(3, c.getCurrentRaceType());
        start();
        assertTrue(i("timeLeft") > 90000);
        driveToResults();
        assertEquals(3, i("checkpointCount"));
        assertTrue(i("timeLeft") > 0);
        assertEquals(139, i("resultTitleId"));
        assertEquals(money, GameCanvas.getCareerMoney());
        assertTrue(GameCanvas.isRaceDone(0, 2));
        assertTrue(c.isTierComplete(0));
        // The cup's last event shows the map with the boss race open.
        leaveMode(13, LEFT);
        toMap();
        // Read back: the record the race saved, loaded into a reset career.
        c.resetCareer();
        MidletHarness.call(c, "loadCareer");
        assertTrue(GameCanvas.isRaceDone(0, 2));
        assertEquals(money, GameCanvas.getCareerMoney());
        CareerJobsTest.backToMenu();
    }

    /**
     * The outrun of tier 1: braked to a stop, the car falls 50 behind its lone rival and loses. The
     * loss asks to try again; yes starts the race anew, whose pause menu quits to the map.
     */
    @Test
    public void c_careerLossOffersARetry() {
        newCareer(new int[][] {{0, 3}});
        int money = GameCanvas.getCareerMoney();
        careerRace(1, 4);
        assertEquals(5, MidletHarness.canvas.getCurrentRaceType());
        start();
        // Slot 1 of actorPool is the lone rival; standings holds only two.
        Actor rival = ((Actor[]) f("actorPool"))[1];
        assertTrue(rival.isRacer() && ((Actor[]) f("standings")).length == 2);
        while (OverlayScene.getMode() == 6) {
            // The brake is held every 40 ms until the race is decided.
            hold(3);
            MidletHarness.sleep(40);
        }
        hold(0);
        awaitMode(13, 10000);
        // The check leaves 5 units of slack under the 50 named above.
        assertTrue(rival.getDistanceToPlayer() > 45 << 16);
        assertEquals(2, i("finishResult"));
        assertEquals(money, GameCanvas.getCareerMoney());
        assertFalse(GameCanvas.isRaceDone(1, 4));
        leaveMode(13, LEFT);
        awaitMode(14, 5000);
        // Yes: the same race again from the grid.
        leaveMode(14, LEFT);
        toGrid();
        // finishResult is back at 0 and the rival is beside the car: the retry starts from the
        // grid.
        assertEquals(0, i("finishResult"));
        assertTrue(rival.getDistanceToPlayer() < 5 << 16);
        // (RIGHT, 15) is the pause button at the top right.
        MidletHarness.tap(RIGHT, 15);
        assertEquals(1, OverlayScene.getState());
        quit();
        toMap();
        CareerJobsTest.backToMenu();
    }

    /** From the pause menu: its last item, quit, answered yes. */
    static void quit() {
        short[] items = (short[]) f("pauseMenuItems");
        // (120, 213) is the pause menu's down arrow; item 10 is quit.
        while (items[i("selectedIndex")] != 10) {
            MidletHarness.tap(120, 213);
        }
        MidletHarness.softLeft();
        // State 5 is the quit question; the second left soft key answers yes.
        assertEquals(5, OverlayScene.getState());
        MidletHarness.softLeft();
    }

    /**
     * Starts the event, drives 3 s (aiming at the nearest car ahead when aim is set, until they
     * touch), then puts the car by the line of its last lap and waits for the results.
     */
    static boolean raceToLastLine(int tier, int event, boolean aim) {
        careerRace(tier, event);
        start();
        boolean hit = false;
        long end = System.currentTimeMillis() + 3000;
        // && binds before ||. The first 3 s always run; after that the loop goes on only while
        // aiming without a hit, for up to 15 s more.
        while (System.currentTimeMillis() < end || aim && !hit && System.currentTimeMillis() < end + 15000) {
            // The spark animation being active counts as a hit.
            hit |= ((PopupMenu) f("sparkAnim")).active;
            steer(aim ? aim(1) : 0);
        }
        hold(0);
        // Puts the car 5 units before the line.
        toLastLine(5);
        awaitMode(13, 10000);
        return hit;
    }

    /** A circuit: a car hit on the way, the laps counted to the last, first place wins and pays. */
    @Test
    public void d1_circuitAndKnockoutEndOnTheirLastLap() {
        newCareer(new int[][] {{0, 3}});
        GameCanvas c = MidletHarness.canvas;
        int money = GameCanvas.getCareerMoney() + c.getRaceReward(0, 0);
        assertTrue(raceToLastLine(0, 0, true));
        assertEquals(2, player().getLap());
        assertEquals(0, player().getRank());
        assertEquals(177, i("resultTitleId"));
        assertEquals(money, GameCanvas.getCareerMoney());
        leaveMode(13, LEFT);
        toMap();
        // Knockout: the last racer is out at each line; the player, first at the third, wins.
        money += c.getRaceReward(1, 1);
        raceToLastLine(1, 1, false);
        assertEquals(3, player().getLap());
        // finishResult 1 is a win and 2 a loss, as these tests use them.
        assertEquals(1, i("finishResult"));
        int out = 0;
        Actor[] racers = (Actor[]) f("standings");
        for (int k = 0; k < racers.length; k++) {
            out += racers[k].isFinished() && racers[k] != player() ? 1 : 0;
        }
        // Exactly one rival other than the player has finished.
        assertEquals(1, out);
        assertEquals(money, GameCanvas.getCareerMoney());
        assertTrue(GameCanvas.isRaceDone(0, 0) && GameCanvas.isRaceDone(1, 1));
        leaveMode(13, LEFT);
        toMap();
        CareerJobsTest.backToMenu();
    }

    /**
     * The boss race of tier 0, open once the other three are won: its script, then the win that
     * opens tier 1. There the smash race: objects on the road are struck for money, short of the
     * goal when the car skips ahead, so it is lost, and no to the retry leaves it.
     */
    @Test
    public void d2_theBossOpensTheNextTierAndSmashScoresHits() {
        newCareer(new int[][] {{0, 0}, {0, 1}, {0, 2}});
        GameCanvas c = MidletHarness.canvas;
        assertTrue(c.isTierLocked(1));
        raceToLastLine(0, 3, false);
        assertEquals(6, c.getCurrentRaceType());
        assertTrue(scripted);
        assertEquals(1, i("finishResult"));
        assertFalse(c.isTierLocked(1));
        leaveMode(13, LEFT);
        toMap();
        careerRace(1, 2);
        start();
        // Flag 16 aims at objects on the road.
        while (i("hitCount") < 2) {
            steer(aim(16));
        }
        hold(0);
        // Two hits of objects worth getObjectValue(10) each.
        assertEquals(2 * c.getObjectValue(10), i("distanceTotal"));
        toLastLine(5);
        awaitMode(13, 10000);
        assertEquals(2, i("finishResult"));
        assertEquals(178, i("resultTitleId"));
        leaveMode(13, LEFT);
        awaitMode(14, 5000);
        // The right soft key answers no to the retry.
        leaveMode(14, RIGHT);
        toMap();
        assertFalse(GameCanvas.isRaceDone(1, 2));
        CareerJobsTest.backToMenu();
    }

    /**
     * The right soft key let go as soon as the menu has taken it: held for a further tick, back
     * would also close the pause menu under it.
     */
    static void back() {
        int state = OverlayScene.getState();
        // A plain press: it is released as soon as the state changes, polling every ms for up to
        // 500 ms.
        MidletHarness.canvas.pointerPressed(RIGHT, 305);
        for (int k = 0; k < 500 && OverlayScene.getState() == state; k++) {
            MidletHarness.sleep(1);
        }
        MidletHarness.canvas.pointerReleased(RIGHT, 305);
        MidletHarness.sleep(100);
    }

    /** Picks the pause-menu item with the menu's down arrow and the left soft key. */
    static void pick(int item) {
        short[] items = (short[]) f("pauseMenuItems");
        while (items[i("selectedIndex")] != item) {
            MidletHarness.tap(120, 213);
        }
        MidletHarness.softLeft();
    }

    /**
     * The pause button stops the race on its menu: help, about and options open from it and go
     * back to it, resume drives on. Hiding the MIDlet pauses too. Retry starts the race anew from
     * the grid; quit, answered yes, goes to the main menu.
     */
    @Test
    public void e_pauseMenuResumesRetriesAndQuits() {
        quickRace();
        GameCanvas c = MidletHarness.canvas;
        start();
        MidletHarness.sleep(3000);
        MidletHarness.tap(RIGHT, 15);
        assertEquals(1, OverlayScene.getState());
        int at = player().getPosition();
        MidletHarness.sleep(500);
        // While paused, the position stays the same over 500 ms.
        assertEquals(at, player().getPosition());
        // Pairs of a pause-menu item and the state it opens: help, about, options.
        int[][] screens = {{25, 2}, {24, 3}, {22, 4}};
        for (int k = 0; k < screens.length; k++) {
            pick(screens[k][0]);
            assertEquals(screens[k][1], OverlayScene.getState());
            back();
            assertEquals(1, OverlayScene.getState());
        }
        // Item 6 resumes: state 0, and the car moves on.
        pick(6);
        assertEquals(0, OverlayScene.getState());
        MidletHarness.sleep(500);
        assertTrue(player().getPosition() > at);
        // Hidden, the MIDlet stops ticking with the menu open; shown again, the menu waits.
        c.hideNotify();
        assertEquals(1, OverlayScene.getState());
        at = player().getPosition();
        MidletHarness.sleep(500);
        c.showNotify();
        MidletHarness.sleep(500);
        assertEquals(1, OverlayScene.getState());
        assertEquals(at, player().getPosition());
        // Retry, answered yes: the grid again.
        pick(7);
        assertEquals(6, OverlayScene.getState());
        MidletHarness.softLeft();
        awaitMode(5, 5000);
        toGrid();
        // The car is back behind where it stood: the race starts over.
        assertTrue(player().getPosition() < at);
        MidletHarness.tap(RIGHT, 15);
        quit();
        MidletHarness.awaitState(6);
    }
}
