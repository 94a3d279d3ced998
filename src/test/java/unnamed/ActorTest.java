package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The race rules that live in Actor, on a square loop of 4 x 100 units. The scene is allocated
 * without its constructor (which needs a running canvas) and given only the fields Actor reads.
 */
public class ActorTest {
    /**
     * Values are 16.16 fixed point; 65536 is 1.0.
     */
    private static final int ONE = 65536;
    /**
     * Four sides of 100 units each.
     */
    private static final int LENGTH = 400 * ONE;

    private OverlayScene scene;

    @Before
    public void setUp() throws Exception {
        // allocateInstance makes the scene without running its constructor. Every field starts at
        // zero or null until set() fills it.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        scene = (OverlayScene) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, OverlayScene.class);
        TrackSpline track = new TrackSpline();
        // The corners of a 100-unit square, in order.
        track.addPoint(0, 0, 0, 0, 0, 0);
        track.addPoint(0, 0, 100 * ONE, 0, 0, 1);
        track.addPoint(100 * ONE, 0, 100 * ONE, 0, 0, 2);
        track.addPoint(100 * ONE, 0, 0, 0, 0, 3);
        track.computeCurve(true);
        set("track", track);
        set("trackFlags", Byte.valueOf((byte) 1));
    }

    /**
     * Writes a private scene field that Actor reads.
     */
    private void set(String name, Object value) throws Exception {
        Field f = OverlayScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(scene, value);
    }

    private int get(String name) throws Exception {
        Field f = OverlayScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(scene);
    }

    private Actor spawn(int type, int position, int lateral) {
        Actor a = new Actor(scene);
        a.setIndex(0);
        assertTrue(a.spawn(type));
        a.setGrip(ONE);
        a.setGearRatios(new int[] {2 * ONE, ONE});
        a.setGearOffsets(new int[] {0, 5 * ONE});
        a.setGearSpeeds(new int[] {6 * ONE, 12 * ONE});
        a.placeAt(position, lateral);
        return a;
    }

    @Test
    public void crossingTheLineWrapsAndCountsLaps() throws Exception {
        // Half a unit before the line.
        Actor car = spawn(3, LENGTH - ONE / 2, 0);
        set("player", car);
        // a loop starts behind the line, so the first crossing makes lap 0
        assertEquals(-1, car.getLap());
        car.setSpeed(6 * ONE);
        int before = car.getPosition();
        car.update(256);
        // about 1.5 further on at 6.0 per 1024 ms: the position wraps, which the scene counts as a
        // crossing
        assertTrue(car.getPosition() < before);
        // 399.5 plus 1.5 is 401, and 401 minus 400 leaves about 1.0, inside this 0.5 to 2 window.
        assertTrue(car.getPosition() > ONE / 2 && car.getPosition() < 2 * ONE);
        // The lap time includes the 256 ms of this update.
        assertEquals(256, car.getLapTime());
        car.completeLap();
        car.completeLap();
        // Two completed laps, counted from -1, give lap 1.
        assertEquals(1, car.getLap());
        assertFalse(car.isFinished());
        car.finish();
        assertTrue(car.isFinished());
        // a point-to-point run has no grid lap
        set("trackFlags", Byte.valueOf((byte) 2));
        assertEquals(0, spawn(3, 0, 0).getLap());
    }

    @Test
    public void gapsTakeTheShortWayRoundTheLoop() throws Exception {
        Actor player = spawn(3, LENGTH - ONE, 0);
        Actor rival = spawn(3, 2 * ONE, 26214);
        set("player", player);
        // The player is at 399 and the rival at 2. The gap round the line is 3 units, not 397 back
        // the other way.
        assertEquals(3 * ONE, player.distanceTo(rival));
        assertEquals(-3 * ONE, rival.distanceTo(player));
        assertEquals(3 * ONE, rival.getDistanceToPlayer());
        assertEquals(-3 * ONE, rival.getRelativeDistance());
        // 26214 is about 0.4 in 16.16. That lateral gap is wide enough for sameLane to be false.
        assertEquals(26214, rival.getLateralGap());
        assertFalse(Actor.sameLane(player, rival));
    }

    @Test
    public void hitsShoveSpinAndWreck() throws Exception {
        Actor car = spawn(3, 10 * ONE, 0);
        set("player", car);
        car.setSpeed(10 * ONE);
        // A reaction at speed 10 crashes, spins and lifts the car. Its push is negative, the
        // opposite way to the rightward push further down.
        car.startReaction(6, 1);
        assertTrue(car.isCrashed() && car.isSpinning() && car.isAirborne());
        assertTrue(car.getPushSpeed() < 0);
        car.update(500);
        assertTrue(car.getSpeed() < 10 * ONE);
        // 500 plus 1100 ms ends the reaction: state -1 and the heading restored.
        car.update(1100);
        assertEquals(-1, car.getState());
        assertFalse(car.isCrashed());
        assertEquals(0, car.getHeadingOffset());
        // with the engine off the car rolls to a stop and stands parked
        car.setEnabled(false);
        assertFalse(car.isGrounded());
        // Ten seconds of rolling brings the car to a stop.
        car.update(10000);
        assertTrue(car.isGrounded());

        // a light side hit from the left pushes right without a spin
        car.startReaction(0, 0);
        assertTrue(car.getPushSpeed() > 0);
        assertFalse(car.isSpinning());

        // a roadside object knocked away no longer collides and is gone after a second
        Actor object = spawn(10, 20 * ONE, ONE / 2);
        assertTrue(object.isCollidable());
        object.setSpeed(5 * ONE);
        object.onStruck();
        assertFalse(object.isCollidable());
        // One second after being struck, the object has expired.
        object.update(1000);
        assertTrue(object.isExpired());

        // a police car is wrecked by its sixth hit
        Actor cop = spawn(1, 30 * ONE, 0);
        // Not crashed before each of the six calls; crashed only after the sixth.
        for (int i = 0; i < 6; i++) {
            assertFalse(cop.isCrashed());
            cop.afterCollision();
        }
        assertTrue(cop.isCrashed());
        assertEquals(cop.getMaxDamage(), cop.getDamage());
        assertEquals(0, cop.getHealth());

        // a police car joins behind the player closing in; held, it passes through the cars
        car.setSpeed(6 * ONE);
        // Five units behind the player, who is doing 6.0. The chaser spawns at 8.0, so it closes
        // in.
        Actor chaser = spawn(1, car.getPosition() - 5 * ONE, 0);
        assertEquals(8 * ONE, chaser.getSpeed());
        chaser.freeze();
        assertFalse(chaser.isCollidable());
        chaser.release();
        assertTrue(chaser.isCollidable());
    }

    @Test
    public void eliminationLeavesTheRaceOnce() throws Exception {
        Actor player = spawn(3, 0, 0);
        Actor rival = spawn(3, 5 * ONE, 0);
        set("player", player);
        // Each of the two spawned actors counts once.
        assertEquals(2, get("suspendCount"));
        rival.setSpeed(8 * ONE);
        rival.eliminate();
        // Eliminating takes the rival out of the count.
        assertEquals(1, get("suspendCount"));
        assertTrue(rival.isFinished());
        // a knocked-out rival rolls to a stop
        for (int i = 0; i < 100; i++) {
            rival.update(100);
        }
        assertEquals(0, rival.getSpeed());
        rival.deactivate();
        // The rival was already taken out by eliminate, so deactivating it does not count it
        // again.
        assertEquals(1, get("suspendCount"));
        player.deactivate();
        assertEquals(0, get("suspendCount"));
    }
}
