package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

/** The intro race, taken at the first start: its lessons played by touch, one after the other. */
public class IntroRaceTest {
    @Test
    public void firstStartYesPlaysTheIntroLessonsToTheEnd() {
        // Boots its own MIDlet, because MidletHarness.start answers the intro question with no.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "MonkeyApp.jad", "com.ea.nfsmw2.MonkeyApp"});
        // Setting the harness canvas makes later MidletHarness.start calls reuse this MIDlet
        // instead of booting a second one.
        MidletHarness.canvas = GameCanvas.getInstance();
        MidletHarness.awaitState(1);
        MidletHarness.leave(1, RaceJobsTest.RIGHT);
        MidletHarness.awaitState(5);
        // At state 5 the left soft key takes the intro race.
        MidletHarness.leave(5, RaceJobsTest.LEFT);
        // Loaded, the intro goes on by itself: no loaded screen to leave, no countdown.
        RaceJobsTest.awaitMode(0, 10000);
        RaceJobsTest.toGrid();
        assertEquals(7, RaceJobsTest.i("gameMode"));
        // Each lesson puts up its prompt and waits for what it asks; the last one ends the race.
        String lessons = "";
        String prompts = "";
        // Runs until race mode 8, or until the race screen is gone.
        while (MidletHarness.scene() instanceof OverlayScene && OverlayScene.getMode() != 8) {
            int lesson = RaceJobsTest.i("eventType");
            int prompt = RaceJobsTest.i("bannerTextId");
            // A value is added only when it differs from the last one, so the strings keep the
            // order of the lessons and not how long each lasted.
            if (!lessons.endsWith(" " + lesson)) {
                lessons += " " + lesson;
            }
            if (!prompts.endsWith(" " + prompt)) {
                prompts += " " + prompt;
            }
            // Mode 7 waits for the left soft key. The held steering key is let go first, because
            // there is one pointer.
            if (OverlayScene.getMode() == 7) {
                RaceJobsTest.hold(0);
                MidletHarness.softLeft();
                continue;
            }
            Actor p = RaceJobsTest.player();
            TrackSpline track = p.getTrack();
            boolean fired = ((Boolean) RaceJobsTest.f("eventFired")).booleanValue();
            Actor police = (Actor) RaceJobsTest.f("eventEntity");
            if (lesson == 2 && !fired) {
                RaceJobsTest.tick(20, 285);
            } else if ((lesson == 3 || lesson == 7) && !p.isBoosting()) {
                RaceJobsTest.tick(120, 300);
            } else if (lesson == 5 && p.getCurve() != 0 && !((Boolean) RaceJobsTest.f("balancing")).booleanValue()
                    && track.getPointCurve((p.getTrackSegment() + 2) % track.getPointCount()) == 0) {
                // A drift slows the car: it is started late in the bend, to hold until the straight.
                RaceJobsTest.tick(220, 255);
            }
            // Lesson 6 follows the police car's lane while it is ahead; otherwise the car keeps to
            // the middle of the road.
            RaceJobsTest.steer(lesson == 6 && police.getDistanceToPlayer() > 0 ? police.getPos() : 0);
        }
        RaceJobsTest.hold(0);
        assertTrue(lessons, lessons.endsWith(" 2 3 5 6 7"));
        assertTrue(prompts, prompts.endsWith(" 185 186 188 189 190 191"));
        // The intro ends on the main menu.
        MidletHarness.awaitState(6);
    }
}
