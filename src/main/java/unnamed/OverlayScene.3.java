package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Race screen: owns the player car, the rivals and traffic, and runs steering,
 * nitro, collisions and the per-frame effects.
 */
final class OverlayScene extends BaseScreen {

    private static final int[] sharedValues = new int[4];
    private static int spacing = 36;
    private static int originX;
    private static int originY;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int marginX = 75;
    private static int marginY = 50;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static int frameCount;
    private static int baseScale = 1310720;
    private boolean nitroBlocked;
    public static int lastResult = 0;
    public static int lastScore = 0;
    private static short[] tileMap;
    private static int cachedWidth;
    private static int cachedHeight;
    private static final short[] leftFrames = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] centerFrames = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] rightFrames = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    /**
     * Four rows of six colors, each an 0xRRGGBB int.
     */
    private static final int[][] skyColors = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private Image hudImage;
    private Image gaugeImage;
    private Image needleImage;
    private Image mapImage;
    private Image iconImage;
    private Image digitsImage;
    private Image flagImage;
    private Image backgroundImage;
    private int hudSpeed;
    private int[] lapTimes;
    private int sideForce;
    private int[] positions;
    private int[] lapMarks;
    private int lapIndex;
    private int markerX = 0;
    private int markerY = 0;
    private PopupMenu engineAnim;
    private int fadeLevel;
    private int endTimer;
    private boolean sparkOnFirst = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private PopupMenu sparkAnim;
    private PopupMenu skidAnim;
    private PopupMenu dirtAnim;
    private PopupMenu flameAnim;
    private PopupMenu messageAnim;
    private PopupMenu wheelAnim;
    private PopupMenu bannerAnim;
    private PopupMenu exhaustAnim;
    private PopupMenu nitroAnim;
    private short rank;
    private static int gameState;
    private int raceMode;
    private int[] boundsA = new int[4];
    private int[] boundsB = new int[4];
    private int[] shakeOffsets = {0, 0, 0};
    private Actor player;
    private Actor[] mainCars;
    private Actor[] allCars;
    private Actor[] trafficCars;
    private int nitroCharge;
    private boolean nitroActive;
    private TrackSpline track;
    private int timeLeft;
    private int steerValue;
    private int cameraTilt;
    private int turnAssist;
    private int steerAcceleration;
    private int steerLimit;
    private int steerReturn;
    private int holdTime;
    private int[] checkpoints;
    private int curveDrift;
    private Actor rival;
    private int eventTimer;
    private int eventElapsed;
    private int eventStage;
    private int sideCarCount;
    private short checkpointCount;
    private Actor[] sideCars = new Actor[4];
    private int nitroCount;
    /**
     * -1 means no intro is running.
     */
    private byte introPhase = -1;
    private PopupMenu introAnim;
    private int introFade;
    private int shakeTime;
    private boolean sideCarTriggered;
    // sideways pull per curve strength
    private static final int[] curveForce = {0, 65536, 78643, 91750};
    private int effectFlags;
    private int leftDustTime;
    private int rightDustTime;
    private int leftDustDistance;
    private int rightDustDistance;
    private boolean dustDisabled;
    private int requiredCheckpoints;
    private int bumpVelocity;
    private int nitroNotice;
    private int flashTime;
    private boolean balancing;
    /**
     * -1 means idle; it counts up only after balancing ends.
     */
    private int balanceEndTimer = -1;
    private int balanceBlinkTimer;
    private int balanceDelay;
    private int balanceAngle;
    private int balanceDirection;
    private boolean leanBack;
    private boolean leanForward;
    private boolean balanced;
    private int balanceDistance;
    /**
     * 0 while racing; 1 or 2 once the race is decided.
     */
    private int finishResult;

    /**
     * Per-frame race update, with elapsed in ms. The intro and finish timing run first; the rest
     * runs only in state 6.
     */
    private void updateRace(int elapsed) {
        int mode = this.raceMode;
        // introPhase -1 means no intro. Phase 0 fades in over 1250 ms, phase 1 waits until
        // introAnim stops showing, and phase 2 starts phase 6 and fades back out.
        if (introPhase != -1) {
            switch (introPhase) {
                case 0:
                    introFade += elapsed;
                    if (introFade > 1250) {
                        introFade = 1250;
                        introPhase = 1;
                    }
                    break;
                case 1:
                    if (introAnim.shown) {
                        introAnim.tick(elapsed);
                        break;
                    }
                    introPhase = 2;
                    startPhase(6);
                    break;
                case 2:
                    introFade -= elapsed;
                    if (introFade < 0) {
                        introFade = 0;
                        introPhase = -1;
                    }
                    break;
                default:
                    break;
            }
            // Only phase 2 lets the race update run, so the frame on which phase 2 ends is skipped
            // as well.
            if (introPhase != 2) {
                return;
            }
        }
        if (flashTime > 0) {
            updateFlash(elapsed);
        }
        // Mode 3: time runs only in state 6. At zero, the race ends with result 2 only if too few
        // checkpoints were reached; otherwise the clock simply stays at 0.
        if (mode == 3) {
            if (gameState == 6) {
                timeLeft -= elapsed;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    if (checkpointCount < requiredCheckpoints) {
                        finishResult = 2;
                        finishRace();
                    }
                }
            }
        } else if (mode == 5) {
            // Mode 5 ends when mainCars[1]'s relative distance, scaled by about 1.094, passes 50.0
            // either way. Above gives result 1, below gives result 2.
            int distanceAhead = FixedMath.multiply(mainCars[1].getRelativeDistance(), 71670);
            if (distanceAhead > 3276800) {
                finishResult = 1;
                finishRace();
            } else if (distanceAhead < -3276800) {
                finishResult = 2;
                finishRace();
            }
        }
        // Once a result is set, 2000 ms of fade run with player flag 1024 set, and only then is
        // finishRace called.
        if (finishResult != 0) {
            endTimer += elapsed;
            if (endTimer < 2000) {
                fadeLevel = fadeCurve(endTimer << 6);
                player.setFlag(1024);
            } else {
                finishRace();
            }
        }
        // All per-frame race logic below runs only in state 6.
        if (gameState != 6) {
            return;
        }

        // step is elapsed ms scaled by 64, so 65536 (1.0) stands for 1024 ms and a 16 ms frame
        // gives 1024. Every rate multiplied by step below is per 1024 ms.
        int step = elapsed << 6;

        // dust particles at both road edges
        boolean dustOff = (effectFlags & 1) != 0;
        int distance = player.getDistance();
        int speed = player.getSpeed();
        int travelled = FixedMath.multiply(speed, step);
        TrackSpline carTrack = player.getTrack();
        // Road attributes are read 10.0 ahead of the car. Attribute bit 2 or dustDisabled
        // suppresses dust.
        int segment = carTrack.findSegment(distance + 655360);
        int attributes = carTrack.getAttributes(carTrack.getSegment(segment));
        boolean dusty = !dustDisabled && (attributes & 2) == 0;
        if (!dustOff && dusty) {
            // Below 2.5 speed the spawn countdown runs in ms, otherwise in distance travelled;
            // whichever runs out first spawns a particle.
            if (speed < 163840) {
                leftDustTime -= elapsed;
            } else {
                leftDustDistance -= travelled;
            }
            if (leftDustTime <= 0 || leftDustDistance <= 0) {
                // Spawns between -1.1 and -0.3 across the road.
                spawnParticle(7, -1, segment, -72089 + app.random(0, 52428));
                leftDustTime = randomDustTime();
                // The next spawn comes after 12.0 to 81.25 of travel.
                leftDustDistance = randomBetween(786432, 5324800);
            }
            // The right side spawns only above 6.25 speed.
            if (speed > 409600) {
                if (speed < 163840) {
                    rightDustTime -= elapsed;
                } else {
                    rightDustDistance -= travelled;
                }
                if (rightDustTime <= 0 || rightDustDistance <= 0) {
                    spawnParticle(6, -1, segment, 72089 - app.random(0, 52428));
                    rightDustTime = randomDustTime();
                    rightDustDistance = randomBetween(786432, 5324800);
                }
            }
        }

        // steering input
        int speedRatio = player.getSpeedRatio();
        int maxSteer = steerLimit << 3;
        int steer = steerValue;
        int steerRange;
        // Steering range shrinks as the speed ratio rises: steerLimit divided by the ratio, capped
        // at 8 x steerLimit. A ratio of 0.5 gives twice steerLimit, and ratio 0 skips the
        // division.
        if (speedRatio == 0) {
            steerRange = maxSteer;
        } else {
            steerRange = Math.min(FixedMath.divide(steerLimit, speedRatio), maxSteer);
        }
        // Input is ignored only when flag 1024 is set and the car has stopped.
        if (!player.hasFlag(1024) || player.getSpeed() > 0) {
            if (hasFlag(1)) {
                if ((steer -= FixedMath.multiply(steerAcceleration, step)) < -steerRange) {
                    steer = -steerRange;
                }
            } else if (hasFlag(2)) {
                if ((steer += FixedMath.multiply(steerAcceleration, step)) > steerRange) {
                    steer = steerRange;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    if ((steer -= FixedMath.multiply(steerReturn, step)) < 0) {
                        steer = 0;
                    }
                } else if ((steer += FixedMath.multiply(steerReturn, step)) > 0) {
                    steer = 0;
                }
            }
        }
        int pos = player.getPos();
        int minPos = player.getMinPos();
        int maxPos = player.getMaxPos();
        // At either lane limit, steering further outward is cut to 70% on each frame.
        if (steer > 0 && pos >= maxPos || steer < 0 && pos <= minPos) {
            steer = FixedMath.multiply(steer, 45875);
        }
        steerValue = steer;
        // The camera tilts opposite to steering, at one eighth of its value.
        cameraTilt = -(steer >> 3);
        player.settle();

        // sideways movement from steering and curves
        int move;
        if (balancing) {
            // While balancing, the sideways move follows balanceAngle at about 0.03 per frame,
            // independent of frame length.
            move = FixedMath.multiply(1966, balanceAngle);
        } else {
            int ratio = player.getSpeedRatio();
            // Full lock at speed ratio 1.0 moves 2.0 per step unit, which is 2048 in a 16 ms
            // frame.
            move = FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.divide(steerValue, steerLimit), ratio), 131072), step);
        }
        int drift = 0;
        int curve = player.getCurve();
        // Balancing ends on reaching a straight, and no curve drift is applied while balancing.
        if (balancing) {
            if (curve == 0) {
                stopBalance();
            }
        } else {
            int curveIndex = player.getCurve();
            int force;
            if (curveIndex == 0) {
                force = 0;
            } else {
                int speedFactor = FixedMath.multiply(player.getSpeed(), 9709);
                // curveForce is indexed by curve magnitude, so curves must lie within -3..3. The
                // pull grows with speed (x 0.148) and points against the curve sign.
                int amount = FixedMath.multiply(curveForce[Math.abs(curveIndex)], speedFactor);
                force = curveIndex > 0 ? -amount : amount;
            }
            drift = FixedMath.multiply(force, step);
        }
        // Steering into the curve scales the pull by turnAssist x 0.8.
        if (curve < 0 && hasFlag(1) || curve > 0 && hasFlag(2)) {
            drift = FixedMath.multiply(FixedMath.multiply(drift, turnAssist), 52428);
        }
        int driftRate;
        // curveDrift eases toward its target at 0.225 per step unit on straights and 0.75 in
        // curves. It drops to 0 at once when the target changes sign.
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        if (drift < 0 && curveDrift > 0 || drift > 0 && curveDrift < 0) {
            curveDrift = 0;
        }
        if (curveDrift < drift) {
            curveDrift += FixedMath.multiply(driftRate, step);
            if (curveDrift > drift) {
                curveDrift = drift;
            }
        } else if (curveDrift > drift) {
            curveDrift -= FixedMath.multiply(driftRate, step);
            if (curveDrift < drift) {
                curveDrift = drift;
            }
        }
        int oldPos = player.getPos();
        int newPos;
        // Steering has half the effect while airborne; drift, roll and bump apply in full.
        if (player.isAirborne()) {
            newPos = oldPos + (move >> 1);
        } else {
            newPos = oldPos + move;
        }
        newPos = newPos + curveDrift + FixedMath.multiply(player.getRoll(), step);
        // Bump velocity decays toward 0 by 0.6 per step unit without crossing it.
        if (bumpVelocity != 0) {
            newPos += FixedMath.multiply(bumpVelocity, step);
            if (bumpVelocity > 0) {
                bumpVelocity -= FixedMath.multiply(39321, step);
                if (bumpVelocity < 0) {
                    bumpVelocity = 0;
                }
            } else {
                bumpVelocity += FixedMath.multiply(39321, step);
                if (bumpVelocity > 0) {
                    bumpVelocity = 0;
                }
            }
        }
        // step is the divisor here, so this relies on elapsed being above zero. Lateral holds the
        // whole sideways change per step unit, including bump, drift and roll, and it feeds camera
        // sway and later side-hit strength.
        player.setLateral(FixedMath.divide(newPos - oldPos, step));
        addCameraSway(player.getLateral());
        player.setPos(newPos);
        // 72089 (1.1) is the road edge; beyond it, player flag 2048 is set.
        if (newPos >= -72089 && newPos <= 72089) {
            player.clearFlag(2048);
        } else {
            player.setFlag(2048);
            // leaving the road sends one of the side cars off its lane
            if (sideCarCount > 0 && !sideCarTriggered) {
                sideCarTriggered = true;
                int sideIndex = app.random(0, sideCarCount - 1);
                Actor sideCar;
                // Walks forward from a random slot, wrapping, to the next filled slot. This needs
                // at least one non-null entry whenever sideCarCount is above 0, or the loop never
                // ends.
                for (sideCar = sideCars[sideIndex]; sideCar == null; sideCar = sideCars[sideIndex]) {
                    sideIndex = (sideIndex + 1) % sideCars.length;
                }
                sideCar.changeLane();
            }
        }

        // timed event against the rival
        eventBlock: {
            if (eventTimer > 0) {
                eventElapsed += elapsed;
                eventTimer -= elapsed;
                // In stage 1, the event stops if the rival falls behind, gets more than 4.0 ahead,
                // or is more than 0.4 off to the side.
                if (eventStage == 1) {
                    int lead = rival.getLeadDistance();
                    int lateralGap = Math.abs(rival.getLateralGap());
                    if (lead < 0 || lead > 262144 || lateralGap > 26214) {
                        endEvent();
                        break eventBlock;
                    }
                }
                // When stage 1 expires, a 3000 ms stage 2 starts with the banner and message 191.
                // When stage 2 expires, the event ends.
                if (eventTimer <= 0) {
                    switch (eventStage) {
                        case 1:
                            eventStage = 2;
                            eventTimer = 3000;
                            bannerAnim.shown = true;
                            messageAnim.show(191, true, false);
                            break;
                        case 2:
                            endEvent();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (eventStage) {
                        case 1:
                            bannerAnim.tick(elapsed);
                            break;
                        case 2:
                            bannerAnim.tick(elapsed);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // nitro charge and use
        if (player.isBoosting() && !nitroActive && nitroCount > 0) {
            nitroActive = true;
        } else if (!player.isBoosting()) {
            nitroBlocked = false;
            if (nitroActive) {
                nitroActive = false;
                // Leaving nitro clears its shake offsets.
                for (int n = 0; n < 3; n++) {
                    shakeOffsets[n] = 0;
                }
            }
            int charge;
            // Recharge is 5.0 per step unit with checked[1], otherwise 0.55, capped at 100.0. At
            // 0.55, an empty tank fills in about 186 s.
            if (GameScene.checked[1]) {
                charge = nitroCharge + FixedMath.multiply(327680, step);
            } else {
                charge = nitroCharge + FixedMath.multiply(36044, step);
            }
            if (charge >= 6553600) {
                charge = 6553600;
            }
            // threshold is three step units of drain, about 49.98, just under the 50.0 mark.
            // Crossing either mark, or reaching full, shows the notice for 3000 ms.
            int threshold = FixedMath.multiply(1091829, 196608);
            if (nitroCharge < 3276800 && charge > 3276800 || nitroCharge < threshold && charge > threshold
                    || nitroCharge < 6553600 && charge == 6553600) {
                nitroNotice = 3000;
            }
            nitroCharge = charge;
        } else if (!nitroBlocked) {
            // Boost drains about 16.66 per step unit, so a full tank lasts about 6 s, and at empty
            // the player stops boosting. Nothing drains while nitroBlocked.
            nitroCharge -= FixedMath.multiply(1091829, step);
            if (nitroCharge < 0) {
                nitroCharge = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean boosting = player.isBoosting() && !nitroBlocked;
        // Flames show when boosting above speed ratio 0.6, and always while nitro is blocked.
        boolean flames = boosting && boostRatio > 39321 || nitroBlocked;
        // An animation is switched on or off in one frame and ticked only from the next one.
        if (boosting && !nitroAnim.shown) {
            nitroAnim.shown = true;
        } else if (!boosting && nitroAnim.shown) {
            nitroAnim.shown = false;
        } else if (boosting) {
            nitroAnim.tick(elapsed);
        }
        if (flames && !flameAnim.shown) {
            flameAnim.shown = true;
        } else if (!flames && flameAnim.shown) {
            flameAnim.shown = false;
        } else if (flames) {
            flameAnim.tick(elapsed);
        }
        if (boosting) {
            // Boost shake grows with boost time. The screen shake below overwrites these offsets
            // whenever both run.
            int amplitude = FixedMath.lerp(0, 12582912, player.getBoostTime() << 6);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = app.random(-(amplitude >> 13), amplitude >> 13);
            }
        }

        // skid and off-road effects
        int curveNow = player.getCurve();
        int roadPos = player.getPos();
        boolean leftOff = false;
        boolean rightOff = false;
        boolean leftSkid = false;
        boolean rightSkid = false;
        // Skid and dirt need the car not to be spinning. On the road, wheelspin (accelerating, not
        // braking, ratio below 0.2) and balancing mark both wheels. A curve of magnitude 2 or more
        // above 5.625 speed marks one side when steering into it.
        if (!player.isSpinning()) {
            if (roadPos >= -72089 && roadPos <= 72089) {
                if (player.isAccelerating() && !player.isBraking() && player.getSpeedRatio() < 13107) {
                    leftSkid = true;
                    rightSkid = true;
                } else if (balancing) {
                    leftSkid = true;
                    rightSkid = true;
                } else if (curveNow != 0 && player.getSpeed() > 368640) {
                    if (curveNow < -1 && hasFlag(1)) {
                        rightSkid = true;
                    } else if (curveNow > 1 && hasFlag(2)) {
                        leftSkid = true;
                    }
                } else {
                    leftSkid = false;
                    rightSkid = false;
                }
            } else if (player.getSpeed() > 122880) {
                if (roadPos < -72089) {
                    int overshoot = -72089 - roadPos;
                    leftOff = true;
                    if (overshoot > 19660) {
                        rightOff = true;
                    }
                } else {
                    int overshoot = roadPos - 72089;
                    rightOff = true;
                    if (overshoot > 19660) {
                        leftOff = true;
                    }
                }
            }
        }
        boolean offRoad = leftOff || rightOff;
        boolean skidding = leftSkid || rightSkid;
        // Dirt takes precedence, so skid marks show only while on the road.
        if (offRoad && !dirtAnim.shown) {
            dirtAnim.shown = true;
        }
        if (skidding && !offRoad && !skidAnim.shown) {
            skidAnim.shown = true;
        }
        if (!offRoad && dirtAnim.shown) {
            dirtAnim.shown = false;
        }
        if ((!skidding || offRoad) && skidAnim.shown) {
            skidAnim.shown = false;
        }
        skidAnim.tick(elapsed);
        dirtAnim.tick(elapsed);

        // how long a steering key is held, signed by direction
        int hold = holdTime;
        int newHold;
        if (hasFlag(1)) {
            if (hold > 0) {
                hold = 0;
            }
            newHold = hold - FixedMath.multiply(65536, step);
        } else if (hasFlag(2)) {
            if (hold < 0) {
                hold = 0;
            }
            newHold = hold + FixedMath.multiply(65536, step);
        } else {
            newHold = 0;
        }
        holdTime = newHold;
        // Called on every frame that the player stands still without flag 1024.
        if (gameState == 6 && player.getSpeed() == 0 && !player.hasFlag(1024)) {
            app.playCue(9);
        }
        updateCamera(elapsed);
        updateOpponents();
        if (trafficCars != null) {
            updateTrafficCars();
        }

        // collisions between cars, then target picking for traffic
        Actor[] cars = allCars;
        int count = cars.length;
        // Each active car that is not a static obstacle (flag 16) tests only the next three active
        // cars after it in array order, wrapping at the end. So the order of allCars decides which
        // pairs can ever touch, and obstacles are only ever the one being hit.
        carLoop: for (int index = 0; index < count; index++) {
            Actor car = cars[index];
            if (car.isActive() && !car.hasFlag(16)) {
                int offset = 0;
                int checked = 0;
                while (checked < 3) {
                    int otherIndex = index + offset + 1;
                    if (otherIndex >= count) {
                        otherIndex -= count;
                    }
                    if (otherIndex == index) {
                        break;
                    }
                    Actor otherCar = cars[otherIndex];
                    if (otherCar.isActive()) {
                        checked++;
                        boolean touching = false;
                        // Cheap checks come first: both cars within 3.0 relative distance, the
                        // other car 0 to 0.9 ahead of this one and within 0.9 sideways. Only then
                        // are the boxes compared.
                        if (car.isCollidable() && otherCar.isCollidable()
                                && car.getRelativeDistance() <= 196608 && otherCar.getRelativeDistance() <= 196608) {
                            int ahead = car.distanceTo(otherCar);
                            if (ahead <= 58982 && ahead >= 0 && Math.abs(car.lateralOffset(otherCar)) <= 58982) {
                                getBounds(car, boundsA);
                                getBounds(otherCar, boundsB);
                                // The boxes touch when they overlap on both axes. Slots 0 and 1
                                // hold the low edges, slots 2 and 3 the high ones.
                                touching = boundsA[1] <= boundsB[3] && boundsB[1] <= boundsA[3]
                                        && boundsA[0] <= boundsB[2] && boundsB[0] <= boundsA[2];
                            }
                        }
                        if (touching) {
                            if (car.isLocal() || otherCar.isLocal()) {
                                app.playCue(8);
                                app.vibrate(10);
                            }
                            collision: {
                                if (otherCar.hasFlag(16)) {
                                    // hit a static obstacle
                                    car.setCollided(true);
                                    otherCar.setCollided(true);
                                    // Obstacle hit: the car keeps (1.0 - impact) of its speed, so
                                    // an impact of 0.25 leaves 75%. The obstacle gets 1.1 times
                                    // that new speed, and impacts above 0.5 also start reaction 6.
                                    int impact = app.getImpactStrength(otherCar.getType());
                                    int remaining = 65536 - impact;
                                    if (car == player) {
                                        applyImpact(impact);
                                    }
                                    int newCarSpeed = Math.max(0, FixedMath.multiply(car.getSpeed(), remaining));
                                    int obstacleSpeed = Math.max(0, FixedMath.multiply(newCarSpeed, 72089));
                                    car.setSpeed(newCarSpeed);
                                    otherCar.setSpeed(obstacleSpeed);
                                    if (impact > 32768) {
                                        car.startReaction(6, 1);
                                    }
                                    otherCar.onStruck();
                                    if (car == player && raceMode == 4) {
                                        onCarHit(otherCar.getType());
                                    }
                                } else {
                                    int carWidth = car.getWidth();
                                    int carLength = car.getCollisionLength();
                                    int otherWidth = otherCar.getWidth();
                                    int otherLength = otherCar.getCollisionLength();
                                    int trackLength = track.getLength();
                                    int gap = otherCar.getTrackPosition() - car.getTrackPosition();
                                    // Track positions wrap, so a gap of more than half the loop is
                                    // taken the short way round. With length 1000, a gap of 900
                                    // becomes -100.
                                    if (Math.abs(gap) > trackLength >> 1) {
                                        if (gap > 0) {
                                            gap -= trackLength;
                                        } else {
                                            gap += trackLength;
                                        }
                                    }
                                    car.setCollided(true);
                                    otherCar.setCollided(true);
                                    if (car.isLocal() || otherCar.isLocal()) {
                                        if (!sparkAnim.shown) {
                                            sparkX = car.getScreenX() + otherCar.getScreenX() >> 1;
                                            if (car.isLocal()) {
                                                sparkOnFirst = true;
                                                sparkY = otherCar.getScreenY() - 12;
                                            } else if (otherCar.isLocal()) {
                                                sparkOnFirst = false;
                                                sparkY = otherCar.getScreenY() - 12;
                                            }
                                            sparkAnim.show(171, true, false);
                                            sparkAnim.shown = true;
                                        }
                                    }
                                    // The cars overlap sideways but are further apart lengthwise
                                    // than their two half lengths, which counts as front or rear
                                    // contact. Everything else is a side hit.
                                    if (Math.abs(otherCar.getSideOffset() - car.getSideOffset()) < carWidth + otherWidth >> 1
                                            && Math.abs(gap) > carLength + otherLength >> 1) {
                                        // front or rear hit
                                        int carX = car.getPos();
                                        int otherX = otherCar.getPos();
                                        int carReaction;
                                        int otherReaction;
                                        int carSide;
                                        int otherSide;
                                        if (Actor.areOncoming(car, otherCar)) {
                                            carReaction = 6;
                                            if (app.randomPercent() < 40) {
                                                otherReaction = 5;
                                            } else {
                                                otherReaction = 6;
                                            }
                                            otherSide = carSide = otherX > carX ? 1 : 0;
                                            if (car.hasFlag(4)) {
                                                carReaction = 11;
                                            }
                                        } else {
                                            carReaction = 6;
                                            otherReaction = 7;
                                            // Same direction: the two cars react on opposite
                                            // sides. When oncoming, both take the same side.
                                            otherSide = (carSide = otherX < carX ? 1 : 0) == 0 ? 1 : 0;
                                        }
                                        // A car with flag 8388608 crushes the other and skips its
                                        // own reaction; -1 means no reaction.
                                        if (car.hasFlag(8388608) || otherCar.hasFlag(8388608)) {
                                            if (car.hasFlag(8388608)) {
                                                crush(car, otherCar);
                                                carReaction = -1;
                                            }
                                            if (otherCar.hasFlag(8388608)) {
                                                crush(otherCar, car);
                                                otherReaction = -1;
                                            }
                                        }
                                        if (carReaction != -1) {
                                            car.startReaction(carReaction, carSide);
                                        }
                                        if (otherReaction != -1) {
                                            otherCar.startReaction(otherReaction, otherSide);
                                        }
                                        int carSpeed = car.getSpeed();
                                        int otherSpeed = otherCar.getSpeed();
                                        Actor local = player;
                                        playerHit: {
                                            if (car == local) {
                                                // Unless checked[2] is set, the player stumbles
                                                // instead of taking impact damage: while balancing,
                                                // or when hit by a behavior-1 car above 7.5 speed.
                                                // Types 8 and 9, and cars in state 6 or 7, never
                                                // cause this.
                                                if (!GameScene.checked[2]) {
                                                    if (otherCar.getType() != 8 && otherCar.getType() != 9
                                                            && otherCar.getState() != 6 && otherCar.getState() != 7
                                                            && (balancing || otherCar.getBehavior() == 1 && player.getSpeed() > 491520)) {
                                                        player.stumble();
                                                        break playerHit;
                                                    }
                                                }
                                                int impactSpeed;
                                                if (Actor.areOncoming(car, otherCar)) {
                                                    impactSpeed = carSpeed + otherSpeed;
                                                } else {
                                                    impactSpeed = carSpeed - otherSpeed;
                                                }
                                                // Impact grows with closing speed at about 0.133 per
                                                // unit and caps at 1.0, so a closing speed of 7.5
                                                // already gives the full 65536.
                                                applyImpact(Math.min(65536, FixedMath.multiply(impactSpeed, 8738)));
                                            }
                                        }
                                        int carNewSpeed;
                                        int otherNewSpeed;
                                        if (!car.hasFlag(8388608) && !otherCar.hasFlag(8388608)) {
                                            if (Actor.areOncoming(car, otherCar)) {
                                                // When the player is the car being run into head-on,
                                                // the speed exchange and repositioning are skipped,
                                                // but afterCollision still runs below.
                                                if (otherCar == player) {
                                                    break collision;
                                                }
                                                carNewSpeed = FixedMath.multiply(carSpeed, 19660);
                                                // Head-on: the first car keeps 30% of its speed, and
                                                // the other is sent backwards at the first car's
                                                // full speed.
                                                otherNewSpeed = -FixedMath.multiply(carSpeed, 65536);
                                            } else {
                                                if (car == local) {
                                                    applyImpact(Math.min(65536, FixedMath.multiply(carSpeed - otherSpeed, 8738)));
                                                }
                                                // Rear-end: the car behind drops to 90% of the front
                                                // car's speed, and the front car gains 5% of the
                                                // rear car's speed.
                                                carNewSpeed = Math.max(0, FixedMath.multiply(otherSpeed, 58982));
                                                otherNewSpeed = otherSpeed + Math.max(0, FixedMath.multiply(carSpeed, 3276));
                                                if (otherCar != local) {
                                                    int pushFromX = car.getPos();
                                                    int pushToX = otherCar.getPos();
                                                    // Sideways shove of up to 3.3, scaled by lateral
                                                    // spacing over 0.3 and capped at 1.0, pointing away
                                                    // from the pushing car. The player is never shoved
                                                    // here.
                                                    int push = Math.min(FixedMath.divide(Math.abs(pushFromX - pushToX), 19660), 65536);
                                                    if (pushFromX > pushToX) {
                                                        otherCar.pushSideways(-FixedMath.multiply(216268, push));
                                                    } else {
                                                        otherCar.pushSideways(FixedMath.multiply(216268, push));
                                                    }
                                                }
                                            }
                                        } else {
                                            Actor heavy;
                                            Actor light;
                                            int lightSpeed;
                                            if (car.hasFlag(8388608)) {
                                                heavy = car;
                                                light = otherCar;
                                                lightSpeed = otherSpeed;
                                            } else {
                                                heavy = otherCar;
                                                light = car;
                                                lightSpeed = carSpeed;
                                            }
                                            // Against a heavy car, the light one keeps 55% of its
                                            // speed. The heavy car takes 80% of the light car's
                                            // speed, negated when oncoming, or plus a further 30%
                                            // of the kept share when not.
                                            int reduced = FixedMath.multiply(lightSpeed, 52428);
                                            int keptSpeed = FixedMath.multiply(lightSpeed, 36044);
                                            int bounceSpeed;
                                            if (Actor.areOncoming(heavy, light)) {
                                                bounceSpeed = -reduced;
                                            } else {
                                                bounceSpeed = reduced + FixedMath.multiply(keptSpeed, 19660);
                                            }
                                            int heavyX = heavy.getPos();
                                            int lightX = light.getPos();
                                            // The heavy car is pushed away from the light one by
                                            // 2.2 times (light speed x 0.16).
                                            int push = FixedMath.multiply(144179, FixedMath.multiply(lightSpeed, 10485));
                                            if (heavyX > lightX) {
                                                heavy.pushSideways(push);
                                            } else {
                                                heavy.pushSideways(-push);
                                            }
                                            if (car == heavy) {
                                                carNewSpeed = bounceSpeed;
                                                otherNewSpeed = keptSpeed;
                                            } else {
                                                carNewSpeed = keptSpeed;
                                                otherNewSpeed = bounceSpeed;
                                            }
                                        }
                                        car.setSpeed(carNewSpeed);
                                        otherCar.setSpeed(otherNewSpeed);
                                        // Places the other car just ahead, by this car's length
                                        // plus 0.1, so the pair no longer overlaps lengthwise.
                                        otherCar.setDistance(car.getDistance() + (car.getLength() + 6553));
                                    } else {
                                        // side hit
                                        int sideCurve = car.getCurve();
                                        int carX = car.getPos();
                                        int otherX = otherCar.getPos();
                                        int carLat = car.getLateral();
                                        int otherLat = otherCar.getLateral();
                                        int carLatAbs = Math.abs(carLat);
                                        int otherLatAbs = Math.abs(otherLat);
                                        int totalLat = carLatAbs + otherLatAbs;
                                        Actor leftCar;
                                        Actor rightCar;
                                        if (carX > otherX) {
                                            leftCar = otherCar;
                                            rightCar = car;
                                        } else {
                                            leftCar = car;
                                            rightCar = otherCar;
                                        }
                                        Actor outer = null;
                                        if (sideCurve > 0) {
                                            outer = leftCar;
                                        } else if (sideCurve < 0) {
                                            outer = rightCar;
                                        }
                                        int strength;
                                        // Hit strength comes from the summed sideways speeds:
                                        // below 1.0 gives 0, below 2.0 gives 1, otherwise 2. The
                                        // faster-moving car of the two gets one less, and -1 means
                                        // it gets no reaction.
                                        if (totalLat < 65536) {
                                            strength = 0;
                                        } else if (totalLat < 131072) {
                                            strength = 1;
                                        } else {
                                            strength = 2;
                                        }
                                        int carReaction = strength;
                                        int otherReaction = strength;
                                        if (carLatAbs > otherLatAbs) {
                                            carReaction--;
                                        } else if (otherLatAbs > carLatAbs) {
                                            otherReaction--;
                                        }
                                        // In a curve, the outer car (left on a positive curve,
                                        // right on a negative one) has a 40% chance of reaction 2,
                                        // when above 5.0 speed and the hit is below strength 2.
                                        if (outer != null) {
                                            int percent = app.randomPercent();
                                            if (percent < 40 && outer.getSpeed() > 327680 && strength < 2) {
                                                if (car == outer) {
                                                    carReaction = 2;
                                                } else {
                                                    otherReaction = 2;
                                                }
                                            }
                                        }
                                        if (car.hasFlag(8388608)) {
                                            crush(car, otherCar);
                                        } else if (otherCar.hasFlag(8388608)) {
                                            crush(otherCar, car);
                                        } else {
                                            int carSide;
                                            int otherSide;
                                            if (car == leftCar) {
                                                carSide = 1;
                                                otherSide = 0;
                                            } else {
                                                carSide = 0;
                                                otherSide = 1;
                                            }
                                            if (carReaction != -1) {
                                                car.startReaction(carReaction, carSide);
                                            }
                                            if (otherReaction != -1) {
                                                otherCar.startReaction(otherReaction, otherSide);
                                            }
                                        }
                                        int carPos = car.getPos();
                                        int otherPos = otherCar.getPos();
                                        Actor local = player;
                                        if ((car == local || otherCar == local) && (car.hasFlag(4) || car.hasFlag(4))) {
                                            Actor other = car == local ? otherCar : car;
                                            int localSpeed = local.getSpeed();
                                            // Side bump for the player: 1.5 sideways, or 1.8 when
                                            // the other car carries flags 4 and 16777216. It
                                            // points away from the other car, applies only above
                                            // 1.875 speed, and decays in the lateral update.
                                            int bump = 98304;
                                            if (other.hasFlag(4) && other.hasFlag(16777216)) {
                                                bump = 117964;
                                            }
                                            int localX = car == local ? carPos : otherPos;
                                            int otherSideX = car == local ? otherPos : carPos;
                                            if (localSpeed > 122880) {
                                                if (localX > otherSideX) {
                                                    bumpVelocity = bump;
                                                } else {
                                                    bumpVelocity = -bump;
                                                }
                                            }
                                        }
                                        int carHalf = carWidth >> 1;
                                        int otherHalf = otherWidth >> 1;
                                        // If the player is involved, it is always the car passed
                                        // first to separate; otherwise the car nearer the player
                                        // goes first. The flag tells whether that first car is on
                                        // the left.
                                        if (carPos < otherPos) {
                                            if (car == local) {
                                                separate(car, carPos, carHalf, otherCar, otherHalf, true);
                                            } else if (otherCar == local) {
                                                separate(otherCar, otherPos, otherHalf, car, carHalf, false);
                                            } else {
                                                int localPos;
                                                if (Math.abs((localPos = local.getPos()) - carPos) < Math.abs(localPos - otherPos)) {
                                                    separate(car, carPos, carHalf, otherCar, otherHalf, true);
                                                } else {
                                                    separate(otherCar, otherPos, otherHalf, car, carHalf, false);
                                                }
                                            }
                                        } else if (car == local) {
                                            separate(car, carPos, carHalf, otherCar, otherHalf, false);
                                        } else {
                                            int localPos;
                                            if (otherCar != local && Math.abs((localPos = local.getPos()) - carPos) < Math.abs(localPos - otherPos)) {
                                                separate(car, carPos, carHalf, otherCar, otherHalf, false);
                                            } else {
                                                separate(otherCar, otherPos, otherHalf, car, carHalf, true);
                                            }
                                        }
                                        car.setLateral(0);
                                        otherCar.setLateral(0);
                                    }
                                }
                            }
                            // Runs for every touching pair, including the head-on case that
                            // skipped the speed exchange.
                            car.afterCollision();
                            otherCar.afterCollision();
                        }
                    }
                    offset++;
                }
                int followGap = 0;
                int overtakeGap = 0;
                // Targets are picked only for flag-1 cars within 3.0 that still lack a follow or
                // an overtake target.
                if (car.hasFlag(1) && car.getRelativeDistance() < 196608
                        && (car.getFollowTarget() == null || car.getOvertakeTarget() == null) && car.hasFlag(14)) {
                    if (car.getBehavior() == 0) {
                        int searchOffset = 0;
                        // This forward scan only leaves through continue carLoop, so behavior-0
                        // cars never reach the backward search below. It stops once a flag-2 car
                        // has a follow target, or when the scan wraps back to the car itself.
                        while (true) {
                            if (car.hasFlag(2) && car.getFollowTarget() != null) {
                                continue carLoop;
                            }
                            int searchIndex = index + searchOffset + 1;
                            if (searchIndex >= count) {
                                searchIndex -= count;
                            }
                            if (searchIndex == index) {
                                continue carLoop;
                            }
                            Actor candidate = cars[searchIndex];
                            if (candidate.hasFlag(1)) {
                                int candidateAhead = car.distanceTo(candidate);
                                int candidateSide = Math.abs(candidate.lateralOffset(car));
                                // Candidates count from 0.9 behind to 6.4 ahead, within 0.8
                                // sideways.
                                if (candidateAhead > -58982 && candidateAhead < 419430 && candidateSide < 52428) {
                                    // Flag-12 cars pick two targets by smallest sideways gap. The
                                    // overtake target is a non-local flag-2 car without flag 12;
                                    // the follow target is a flag-12 or local car.
                                    if (car.hasFlag(12)) {
                                        if (!candidate.hasFlag(12) && !candidate.isLocal()) {
                                            if (candidate.hasFlag(2)) {
                                                int overtakeSide = Math.abs(car.lateralOffset(candidate));
                                                if (car.getOvertakeTarget() == null) {
                                                    car.setOvertakeTarget(candidate);
                                                    overtakeGap = overtakeSide;
                                                } else if (overtakeSide < overtakeGap) {
                                                    car.setOvertakeTarget(candidate);
                                                    overtakeGap = overtakeSide;
                                                }
                                            }
                                        } else if (car.getFollowTarget() == null) {
                                            car.setFollowTarget(candidate);
                                            followGap = candidateSide;
                                        } else if (candidateSide < followGap) {
                                            car.setFollowTarget(candidate);
                                            followGap = candidateSide;
                                        }
                                    } else if (car.hasFlag(2)) {
                                        car.setFollowTarget(candidate);
                                    }
                                }
                            }
                            searchOffset++;
                        }
                    }
                    // Backward scan over up to three flag-1 cars before this one in array order.
                    // The first that has this car 0 to 6.4 ahead of it and within 0.8 sideways
                    // becomes the follow target.
                    int found = 0;
                    int backOffset = 0;
                    while (found < 3) {
                        int backIndex = index - (backOffset + 1);
                        if (backIndex < 0) {
                            backIndex += count;
                        }
                        if (backIndex == index) {
                            break;
                        }
                        Actor candidate = cars[backIndex];
                        if (candidate.hasFlag(1)) {
                            found++;
                            int candidateAhead = candidate.distanceTo(car);
                            int candidateSide = Math.abs(candidate.lateralOffset(car));
                            if (candidateAhead > 0 && candidateAhead < 419430 && candidateSide < 52428) {
                                car.setFollowTarget(candidate);
                                break;
                            }
                        }
                        backOffset++;
                    }
                }
            }
        }

        // balancing mini-game
        if (balancing) {
            balanceBlinkTimer -= elapsed;
            // The blink timer restarts every 300 ms.
            if (balanceBlinkTimer <= 0) {
                balanceBlinkTimer = 300;
            }
            if (balanceDelay > 0) {
                balanceDelay -= elapsed;
            } else {
                Actor rider = player;
                int angle = balanceAngle;
                int direction = balanceDirection;
                // The fall direction always follows the sign of the angle, so the rider keeps
                // tipping away from upright.
                if (angle < 0 && direction == 1) {
                    direction = -1;
                } else if (angle > 0 && direction == -1) {
                    direction = 1;
                }
                if (!GameScene.checked[0]) {
                    // Tipping speeds up with the angle, at 0.5 + 0.45 x |angle| per step unit, and
                    // leaning adds 1.75 either way. checked[0] freezes the angle.
                    angle += direction * FixedMath.multiply(32768 + FixedMath.multiply(29491, Math.abs(angle)), step);
                    if (leanBack) {
                        angle -= FixedMath.multiply(114688, step);
                    } else if (leanForward) {
                        angle += FixedMath.multiply(114688, step);
                    }
                }
                // Within 0.5 either way counts as balanced, and distance then counts double.
                balanced = Math.abs(angle) <= 32768;
                int riderTravel = FixedMath.multiply(rider.getSpeed(), step);
                if (balanced) {
                    balanceDistance += FixedMath.multiply(131072, riderTravel);
                } else {
                    balanceDistance += riderTravel;
                }
                addScore(balanceDistance >> 12, 2);
                // Balancing fails at |angle| 1.0, at speed below 2.5, or on a crash.
                if (Math.abs(angle) >= 65536 || rider.getSpeed() < 163840 || rider.hasCrashed()) {
                    failBalance();
                    resetBalance();
                    player.stumble();
                }
                balanceAngle = angle;
                balanceDirection = direction;
            }
        } else if (balanceEndTimer >= 0) {
            balanceEndTimer += elapsed;
            if (balanceEndTimer >= 1000) {
                balanceEndTimer = -1;
            }
        }

        // swayScale is about elapsed/1000 in 1.0 units: 16 ms gives 1040.
        int swayScale = FixedMath.multiply(elapsed << 16, 65);
        if (sideForce != 0 && player.getSpeed() > 0) {
            addCameraSway(FixedMath.multiply(FixedMath.multiply(sideForce << 12, player.getSpeedRatio()), swayScale));
        }
        // sideForce is applied above before it is read again, so the sway always uses the previous
        // frame's reading.
        sideForce = readSideForce();
        updateInput();
        hudSpeed = computeDisplaySpeed();

        if (!player.isEngineOff() || player.getSpeed() != 0) {
            engineAnim.tick(elapsed);
            exhaustAnim.tick(elapsed);
        }
        if (wheelAnim.shown && player.getSpeed() > 0) {
            // Wheels animate at twice real time scaled by speed ratio, so a 16 ms frame at full
            // ratio ticks 32 ms.
            wheelAnim.tick(FixedMath.multiply(player.getSpeedRatio(), elapsed << 16) >> 15);
        }
        if (sparkAnim.shown) {
            sparkAnim.tick(elapsed);
        }
        if (messageAnim.shown) {
            messageAnim.tick(elapsed);
        }

        // fading screen shake
        if (shakeTime > 0) {
            shakeTime -= step;
            shakeTime = Math.max(0, shakeTime);
            int shakeAmplitude = FixedMath.lerp(0, 32768, shakeTime);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = app.random(-shakeAmplitude >> 13, shakeAmplitude >> 13);
            }
        }
        updateHud();
    }
}
