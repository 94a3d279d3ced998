package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One racing entity of the race screen: the player's car, a rival, a traffic car, a police car, a
 * checkpoint gate or a roadside object. The scene keeps a pool of 20 and spawns them into free
 * slots.
 *
 * Positions are 16.16 fixed point. The position along the track is kept in the actor's TrackSpline
 * entry, so the spline caches the segment and direction there. The lateral position is 0 on the
 * centre line and 1.1 at either road edge, negative to the left. Speeds are track units per step
 * unit of 1024 ms, the scene's elapsed << 6.
 */
final class Actor {
    /** Flag bits; the scene tests them with hasFlag(mask), which is true when any bit is set. */
    private static final int CAR = 1;
    private static final int TRAFFIC = 2;
    private static final int COP = 4;
    private static final int RACER = 8;
    private static final int STATIC = 16;
    /** Set by the scene once the race is decided: the car brakes to a stop. */
    private static final int STOPPED = 1024;
    /** Set by the scene while the player is past a road edge. */
    private static final int OFF_ROAD = 2048;
    /** A marker with a damage bar is drawn over the car (drawAt). */
    private static final int MARKED = 0x200000;
    /** The scene gives the player a harder side bump from this car. */
    private static final int RAMMING = 0x1000000;
    /** The car is placed along the HUD progress bar. */
    private static final int ON_PROGRESS = 0x8000000;

    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;
    /** Lateral bounds that settle() restores: past the 1.1 road edge, into the verge. */
    private static final int LIMIT = 104858;
    /** Half a lane: cars closer than this sideways share a lane. */
    private static final int LANE = 26214;
    /** Computer cars keep their lane within 0.8 of the centre. */
    private static final int AI_EDGE = 52429;
    /** Sideways room a computer car leaves when it passes another. */
    private static final int PASS = 39322;
    /** Lane change rate, 1.2 per step unit. */
    private static final int LANE_RATE = 78643;
    /** Sideways pushes and steering die away at 3.0 per step unit. */
    private static final int PUSH_DECAY = 196608;
    /**
     * Base engine pull, 1.5 per step unit, before the gear ratio.
     */
    private static final int ACCEL = 98304;
    /**
     * Extra pull while boosting, 6.0 per step unit.
     */
    private static final int BOOST_ACCEL = 393216;
    /**
     * Top speed factor of 1.3 while boosting.
     */
    private static final int BOOST_TOP = 85197;
    /** Top speed factor while the slipstream bonus runs. */
    private static final int DRAFT_TOP = 72090;
    /**
     * Off the road the top speed is 0.55 of normal, times grip.
     */
    private static final int OFF_ROAD_TOP = 36045;
    /**
     * Speed lost per step unit when rolling, 1.5.
     */
    private static final int COAST = 98304;
    /**
     * Braking rate, 8.0 per step unit; a spin or a computer car slowing to its wanted speed uses
     * half.
     */
    private static final int BRAKE = 524288;
    /** A car thrown backwards regains forward speed at 6.0 per step unit. */
    private static final int RECOVER = 393216;
    /** A free boost of power 1.0 lasts four step units. */
    private static final int BOOST_BURN = 16384;
    /**
     * Traffic cruises at 0.75 of its car's top speed.
     */
    private static final int TRAFFIC_PACE = 49152;
    /** Rivals that have finished cruise at 0.7 of their top speed. */
    private static final int CRUISE = 45875;
    /** Speed lost per unit of curve ahead, before grip. */
    private static final int CORNER = 3277;
    /** A police car closes in at 2.0 above the player's speed. */
    private static final int CHASE = 131072;
    /**
     * A car follows a slower car in its lane that is less than 2.0 ahead.
     */
    private static final int FOLLOW_GAP = 131072;
    /**
     * Targets farther than 7.0 away are dropped.
     */
    private static final int TARGET_RANGE = 458752;
    /** Slipstream: the player above 6.0, this car 0.3 to 3.0 ahead within 0.3 sideways. */
    private static final int DRAFT_SPEED = 393216;
    private static final int DRAFT_MIN = 19661;
    private static final int DRAFT_MAX = 196608;
    private static final int DRAFT_WIDTH = 19661;
    /** Traffic more than 3.0 behind the player, police cars more than 15.0 behind, are dropped. */
    private static final int TRAFFIC_BEHIND = 196608;
    private static final int COP_BEHIND = 983040;
    /** One full turn per step unit while spinning. */
    private static final int SPIN = 411775;
    /**
     * 300 damage wrecks a police car, 50 per hit, and marks the end of the damage bar.
     */
    private static final int MAX_DAMAGE = 300;
    private static final int HIT_DAMAGE = 50;
    /**
     * Milliseconds a struck roadside object stays before it is removed.
     */
    private static final int STRUCK_TIME = 1000;

    private final OverlayScene scene;
    private final TrackSpline track;
    private int entry;
    private boolean active;
    private int type;
    private int flags;
    private int modelId;
    /** +1 drives up the track, -1 (oncoming traffic) down it. */
    private int direction;
    private int behavior;
    private int[] gearRatios;
    private int[] gearOffsets;
    private int[] gearSpeeds;
    private int grip;
    private int boostFactor;
    private int pace;
    private int speed;
    private int gear;
    private int pos;
    private int homeLane;
    /** Sideways change per step unit over the last update. */
    private int lateralSpeed;
    private int pushSpeed;
    private int steerSpeed;
    private int minPos;
    private int maxPos;
    private int yaw;
    private int yawRate;
    private int[] heading = new int[3];
    /** -1 while driving normally, else the reaction number until reactionTime runs out. */
    private int state;
    private int reactionTime;
    private boolean enabled;
    private boolean clutch;
    private boolean braking;
    private boolean accelerating;
    private boolean boosting;
    private int boostTime;
    private int boostPower;
    private boolean collided;
    private boolean ghost;
    private boolean frozen;
    private boolean struck;
    private int struckTime;
    private boolean passed;
    private int damage;
    private boolean changingLane;
    private boolean sideCar;
    private Actor followTarget;
    private Actor overtakeTarget;
    private int lastSegment;
    private int curveAhead;
    private int lap;
    private int lapTime;
    private int totalTime;
    private boolean finished;
    private boolean eliminated;
    private int rank;
    private boolean visible;
    private int screenX;
    private int screenY;
    private int coverHeight;
    private int order;
    private short markerIndex;
    private PopupMenu sprite;

    public Actor(OverlayScene scene) {
        this.scene = scene;
        this.track = scene.getLevelData();
    }

    /**
     * The pool tags its actors in creation order, so the spline entry handed out here is the slot
     * index as well.
     */
    public final void setIndex(int index) {
        entry = track.addEntry();
    }

    /** Traffic counts against the scene's limit of cars on the road. */
    public static boolean isLimitedType(int type) {
        return type == 6 || type == 7;
    }

    /**
     * Types: 0 the player, 1 a police car, 3 a rival, 4 and 5 checkpoint gates, 6 traffic going the
     * same way, 7 oncoming traffic, 10 to 18 roadside objects. Any other type is refused.
     */
    public final boolean spawn(int type) {
        int flags;
        switch (type) {
            case 0:
                flags = CAR | ON_PROGRESS;
                break;
            case 1:
                flags = CAR | COP | MARKED | RAMMING;
                break;
            case 3:
                flags = CAR | RACER | ON_PROGRESS;
                break;
            case 6:
            case 7:
                flags = CAR | TRAFFIC;
                break;
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                flags = STATIC;
                break;
            default:
                return false;
        }
        this.type = type;
        this.flags = flags;
        active = true;
        visible = true;
        enabled = true;
        clutch = true;
        braking = false;
        accelerating = false;
        boosting = false;
        collided = false;
        ghost = false;
        frozen = false;
        struck = false;
        passed = false;
        changingLane = false;
        finished = false;
        eliminated = false;
        direction = type == 7 ? -1 : 1;
        // A boss rival, like a police car, blocks the car behind it instead of following traffic.
        behavior = type == 1 || type == 3 && scene.getGameMode() == 6 ? 1 : 0;
        speed = 0;
        gear = 0;
        lateralSpeed = 0;
        pushSpeed = 0;
        steerSpeed = 0;
        minPos = -LIMIT;
        maxPos = LIMIT;
        yaw = 0;
        yawRate = 0;
        state = -1;
        reactionTime = 0;
        boostTime = 0;
        boostPower = 0;
        damage = 0;
        followTarget = null;
        overtakeTarget = null;
        lastSegment = -1;
        // On a closed loop the grid is behind the line, so the first crossing starts lap 0. A
        // point-to-point run starts on lap 0 and its one crossing is the finish.
        lap = (scene.getTrackFlags() & 2) != 0 ? 0 : -1;
        lapTime = 0;
        totalTime = 0;
        rank = 0;
        markerIndex = -1;
        pace = ONE;
        boostFactor = ONE;
        modelId = -1;
        GameCanvas app = scene.app;
        if (type == 0) {
            modelId = app.getSelectedCar();
            boostFactor = app.getBoostFactor();
        } else if (isLimitedType(type)) {
            modelId = app.nextRivalCar();
            scene.enterBusy();
            // The scene keeps up to four traffic cars it can send across the road.
            scene.addItem(this);
            Actor[] items = scene.getItems();
            for (int i = 0; i < items.length; i++) {
                // The car counts as a side car only if the scene's list took it; a full list
                // leaves sideCar false.
                if (items[i] == this) {
                    sideCar = true;
                }
            }
        }
        // The light bar is created once and reused whenever the slot is spawned again as a police
        // car.
        if (type == 1 && sprite == null) {
            sprite = Gfx.newPopupMenu();
        }
        if (isRacer()) {
            scene.enterSuspend();
        }
        return true;
    }

    /** Frees the slot and gives back what the actor held in the scene. */
    public final void deactivate() {
        // eliminate() has already called exitSuspend, so it is skipped here. Each racer exits
        // exactly once for the one enterSuspend in spawn.
        if (isRacer() && !eliminated) {
            scene.exitSuspend();
        }
        active = false;
        visible = false;
        if (isLimitedType(type)) {
            scene.exitBusy();
        }
        if (sideCar) {
            scene.removeItem(this);
            sideCar = false;
        }
        // A car removed mid-crossing must release the scene's active lane change, just as
        // finishing the crossing in update does.
        if (changingLane) {
            scene.clearActive();
        }
    }

    public final boolean isActive() {
        return active;
    }

    /** The car index in GameCanvas's car tables. */
    public final void setModelId(int id) {
        modelId = id;
    }

    public final int getModelId() {
        return modelId;
    }

    public final void setGearRatios(int[] ratios) {
        gearRatios = ratios;
    }

    /** The lowest speed of each gear; below it the gearbox shifts down. */
    public final void setGearOffsets(int[] offsets) {
        gearOffsets = offsets;
    }

    /** The top speed of each gear; the last one is the car's top speed. */
    public final void setGearSpeeds(int[] speeds) {
        gearSpeeds = speeds;
    }

    /** Grip of the car's tyres, 1.0 for a plain car: more holds more speed in curves and off the road. */
    public final void setGrip(int grip) {
        this.grip = grip;
    }

    /** Added to a rival's pace of 1.0, its car's top speed; each rival gets its own grid value. */
    public final void setPaceBonus(int bonus) {
        pace = ONE + bonus;
    }

    /** Traffic and police cars join a running race at their pace; racers start from standstill. */
    public final void placeAt(int position, int lateral) {
        setPosition(position);
        pos = lateral;
        homeLane = lateral;
        if ((flags & (TRAFFIC | COP)) != 0) {
            // A car joining a running race starts at the speed it would want, so it does not have
            // to pull away from standstill.
            speed = aiSpeed(scene.getFocusedSprite(), gearSpeeds[gearSpeeds.length - 1]);
        }
    }

    /** Readies the player's car for the start after the scene has switched its engine off. */
    public final void prepare() {
        enabled = true;
        clutch = true;
        braking = false;
        boosting = false;
    }

    public final void update(int delta) {
        // A step unit is 1024 ms, so shifting milliseconds left by 6 gives the elapsed time in
        // 16.16 step units: 16 ms becomes 1024, which is 1/64 of a unit. Every rate below is
        // multiplied by this.
        int step = delta << 6;
        Actor player = scene.getFocusedSprite();
        if (isRacer() && !finished) {
            lapTime += delta;
        }
        if (sprite != null) {
            sprite.update(delta);
        }
        if (reactionTime > 0) {
            // The heading turns only while a reaction is running; a reaction without a spin has a
            // yaw rate of 0.
            yaw += FixedMath.mul(yawRate, step);
            // When the reaction runs out, the car faces straight ahead again at once, not by
            // turning back.
            if ((reactionTime -= delta) <= 0) {
                state = -1;
                yaw = 0;
                yawRate = 0;
            }
        }
        pushSpeed = decay(pushSpeed, step);
        steerSpeed = decay(steerSpeed, step);
        if (boosting) {
            boostTime += delta;
            // A boost won by a drift burns its own power instead of the scene's nitro charge.
            if (scene.isPaused() && (boostPower -= FixedMath.mul(BOOST_BURN, step)) <= 0) {
                setBoosting(false);
            }
        }
        // Gates and roadside objects skip all driving. A struck object slides along the track,
        // braking at 8.0 per step unit, and leaves the pool after STRUCK_TIME ms.
        if ((flags & STATIC) != 0) {
            if (struck) {
                setPosition(getPosition() + FixedMath.mul(speed, step));
                if ((speed -= FixedMath.mul(BRAKE, step)) < 0) {
                    speed = 0;
                }
                if ((struckTime -= delta) <= 0) {
                    deactivate();
                }
            } else if (type == 4 || type == 5) {
                int behind = getRelativeDistance();
                // A gate counts once, when the player is 0 to 1.0 past it. The passed flag keeps
                // the notice from repeating while the player stays in that window.
                if (!passed && behind >= 0 && behind < ONE) {
                    passed = true;
                    scene.showNotice();
                }
            }
            return;
        }
        boolean isPlayer = this == player;
        if (!isPlayer) {
            // A target is dropped once it leaves the pool or is more than 7.0 away along the track
            // in either direction.
            if (followTarget != null && (!followTarget.active || Math.abs(distanceTo(followTarget)) > TARGET_RANGE)) {
                followTarget = null;
            }
            if (overtakeTarget != null && (!overtakeTarget.active || Math.abs(distanceTo(overtakeTarget)) > TARGET_RANGE)) {
                overtakeTarget = null;
            }
        }
        int segment = getTrackSegment();
        // The curve ahead is measured only when the car enters a new segment. It is the sharpest
        // of this point and the next two; the modulo wraps past the last point to the first.
        if (segment != lastSegment) {
            lastSegment = segment;
            int count = track.getPointCount();
            curveAhead = 0;
            for (int i = 0; i < 3; i++) {
                curveAhead = Math.max(curveAhead, Math.abs(track.getPointCurve((segment + i) % count)));
            }
        }

        // speed: the engine pulls up to the wanted speed through the gears, else the car slows
        int top = gearSpeeds[gearSpeeds.length - 1];
        int cap = top;
        if (boosting) {
            // A boost raises the cap to 1.3 times top speed, scaled by the car's boost factor. The
            // slipstream factor of 1.1 below multiplies on top of this.
            cap = FixedMath.mul(FixedMath.mul(top, BOOST_TOP), boostFactor);
        }
        if (isPlayer && scene.isCompleted()) {
            cap = FixedMath.mul(cap, DRAFT_TOP);
        }
        // This comes after the boost and slipstream caps and replaces them, so off the road a
        // boost gives no extra top speed. With a grip of 1.0 the cap is 0.55 of top speed.
        if ((flags & OFF_ROAD) != 0) {
            cap = FixedMath.mul(FixedMath.mul(top, OFF_ROAD_TOP), grip);
        }
        // A computer car never wants more than the cap, and the cap includes its boost or off-road
        // limit.
        int want = isPlayer ? cap : Math.min(cap, aiSpeed(player, top));
        accelerating = false;
        // A car thrown backwards first regains forward speed and ignores brake, engine and gears
        // until it is back at 0.
        if (speed < 0) {
            if ((speed += FixedMath.mul(RECOVER, step)) > 0) {
                speed = 0;
            }
        } else if (braking || (flags & STOPPED) != 0 || isSpinning()) {
            // A spin costs half the braking rate.
            if ((speed -= FixedMath.mul(isSpinning() ? BRAKE >> 1 : BRAKE, step)) < 0) {
                speed = 0;
            }
        } else if (!enabled || !clutch || collided || speed > want) {
            // Above the wanted speed the car slows down to it: the player by rolling drag alone, a
            // computer car by braking. Otherwise it rolls out to a stop.
            int floor = speed > want ? want : 0;
            // The player coasts down at 1.5; a computer car above its wanted speed brakes at 4.0.
            // Rolling out to a stop is always at the coast rate.
            speed -= FixedMath.mul(isPlayer || floor == 0 ? COAST : BRAKE >> 1, step);
            if (speed < floor) {
                speed = floor;
            }
        } else {
            accelerating = true;
            // Each gear's ratio scales the base pull of 1.5 per step unit. A boost adds a flat 6.0
            // on top, whatever the gear.
            int accel = FixedMath.mul(gearRatios[gear], ACCEL);
            if (boosting) {
                accel += BOOST_ACCEL;
            }
            if ((speed += FixedMath.mul(accel, step)) > want) {
                speed = want;
            }
        }
        // Shifts up while above the current gear's top speed and then down while below its lowest
        // speed, so a large speed jump can change several gears in one update.
        while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear]) {
            gear++;
        }
        while (gear > 0 && speed < gearOffsets[gear]) {
            gear--;
        }
        setPosition(getPosition() + FixedMath.mul(speed, step) * direction);

        if (isPlayer) {
            // The scene steers the player; it applies getPushSpeed itself.
            return;
        }
        // sideways: ease towards the wanted lane, plus pushes and forced steering
        int oldPos = pos;
        int move = aiLane(player) - pos;
        int limit = FixedMath.mul(LANE_RATE, step);
        if (move > limit) {
            move = limit;
        } else if (move < -limit) {
            move = -limit;
        }
        // Pushes and forced steering are added after the lane move is capped, so a hit can throw
        // the car sideways faster than the 1.2 lane rate.
        pos += move + FixedMath.mul(pushSpeed + steerSpeed, step);
        if (pos < minPos) {
            pos = minPos;
        } else if (pos > maxPos) {
            pos = maxPos;
        }
        // A bound set by the scene holds for one update only. It is applied by the clamp above and
        // then released here.
        settle();
        // This includes the lane move, the push and the clamp, as a rate per step unit. It is 0
        // for a zero delta, to avoid dividing by zero.
        lateralSpeed = step > 0 ? FixedMath.div(pos - oldPos, step) : 0;
        // The crossing ends within half a lane of the new home lane and gives the scene's lane
        // change slot back.
        if (changingLane && Math.abs(homeLane - pos) < LANE) {
            changingLane = false;
            scene.clearActive();
        }
        // The slipstream bonus starts only when none is running and the car travels the player's
        // way.
        if ((flags & CAR) != 0 && player.speed > DRAFT_SPEED && !scene.isActive() && !areOncoming(this, player)) {
            int ahead = getDistanceToPlayer();
            if (ahead > DRAFT_MIN && ahead < DRAFT_MAX && Math.abs(getLateralGap()) < DRAFT_WIDTH) {
                scene.startAction(this);
            }
        }
        int behind = getRelativeDistance();
        // && binds tighter than ||, so each car kind is tested against its own distance: traffic
        // is dropped 3.0 behind the player, police cars 15.0 behind.
        if ((flags & TRAFFIC) != 0 && behind > TRAFFIC_BEHIND || (flags & COP) != 0 && behind > COP_BEHIND) {
            deactivate();
        }
    }

    private static int decay(int value, int step) {
        int d = FixedMath.mul(PUSH_DECAY, step);
        // This moves the value towards 0 by the decay amount and never past it. At 16 ms, d = 3.0
        // / 64 = 3072.
        if (value > d) {
            return value - d;
        }
        if (value < -d) {
            return value + d;
        }
        return 0;
    }

    private int aiSpeed(Actor player, int top) {
        // A wrecked police car or a knocked-out racer wants 0 and so coasts or brakes to a stop.
        if (eliminated || damage >= MAX_DAMAGE) {
            return 0;
        }
        int want;
        if ((flags & TRAFFIC) != 0) {
            want = FixedMath.mul(top, TRAFFIC_PACE);
        } else if ((flags & COP) != 0) {
            // A negative distance means the police car is behind the player, so it adds 2.0 to
            // close in. Once level or ahead it matches the player's speed.
            want = player.speed + (getDistanceToPlayer() < 0 ? CHASE : 0);
        } else {
            want = FixedMath.mul(top, finished ? CRUISE : pace);
            // The curve slowdown is 0.05 per unit of curve, divided by grip. For example, with
            // curveAhead 3 and a grip of 1.0, 3 * 3277 = 9831 (about 0.15), so the rival runs at
            // 0.85 of its pace speed. A higher grip shrinks the loss.
            want = FixedMath.mul(want, ONE - FixedMath.div(curveAhead * CORNER, grip));
        }
        // Slows behind a slower car ahead in the same lane.
        if (followTarget != null && behavior == 0 && !areOncoming(this, followTarget)) {
            // Multiplying by direction makes the gap positive when the target is ahead in this
            // car's own direction of travel, oncoming or not.
            int gap = distanceTo(followTarget) * direction;
            if (gap > 0 && gap < FOLLOW_GAP && sameLane(this, followTarget) && followTarget.speed < want) {
                // The target may be thrown backwards with a negative speed. This car then stops
                // rather than reversing.
                want = Math.max(0, followTarget.speed);
            }
        }
        return want;
    }

    private int aiLane(Actor player) {
        if (changingLane) {
            return homeLane;
        }
        int lane = homeLane;
        if ((flags & COP) != 0 && damage < MAX_DAMAGE) {
            lane = player.pos;
        } else if (behavior == 1 && followTarget != null) {
            lane = followTarget.pos;
        } else if (overtakeTarget != null) {
            // This takes the side nearer the centre: a target on the right (pos >= 0) is passed on
            // its left, and one on the left is passed on its right.
            lane = overtakeTarget.pos >= 0 ? overtakeTarget.pos - PASS : overtakeTarget.pos + PASS;
        } else if ((flags & RACER) != 0 && followTarget != null && sameLane(this, followTarget)) {
            lane = followTarget.pos >= 0 ? followTarget.pos - PASS : followTarget.pos + PASS;
        }
        // Whatever the target, a computer car's wanted lane stays within 0.8 of the centre. Pushes
        // can still carry it out to the lateral bounds.
        return Math.max(-AI_EDGE, Math.min(AI_EDGE, lane));
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEngineOff() {
        return !enabled;
    }

    /** With the clutch out the engine does not drive, as during a drift. */
    public final void setClutch(boolean engaged) {
        clutch = engaged;
    }

    public final void setBraking(boolean braking) {
        this.braking = braking;
    }

    public final boolean isBraking() {
        return braking;
    }

    /** True while the engine drove the car over the last update. */
    public final boolean isAccelerating() {
        return accelerating;
    }

    /**
     * The end of the player's boost is what an armed mode-7 event waits for.
     */
    public final void setBoosting(boolean on) {
        if (on && !boosting) {
            boostTime = 0;
        } else if (!on && boosting && isLocal()) {
            scene.triggerEvent();
        }
        boosting = on;
    }

    public final boolean isBoosting() {
        return boosting;
    }

    public final void setBoostPower(int power) {
        boostPower = power;
    }

    /** Milliseconds since the boost started. */
    public final int getBoostTime() {
        return boostTime;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /** Speed over the car's top speed, 1.0 at full speed. */
    public final int getSpeedRatio() {
        // A top speed of 0 in the gear table would make this divide by zero.
        return FixedMath.div(speed, gearSpeeds[gearSpeeds.length - 1]);
    }

    public final int getGear() {
        return gear;
    }

    public final int getGearSpeed(int gear) {
        return gearSpeeds[gear];
    }

    public final int getPosition() {
        return track.getOffset(entry);
    }

    /** Wraps into the lap; the spline re-samples the entry only when the position changes. */
    public final void setPosition(int position) {
        track.setOffset(entry, position);
    }

    public final int getTrackEntry() {
        return entry;
    }

    public final int getTrackSegment() {
        return track.getSegment(entry);
    }

    public final TrackSpline getTrack() {
        return track;
    }

    /** Curve of the track where the car is, -3 to 3, negative turning left; 0 on a straight. */
    public final int getCurve() {
        return track.getPointCurve(getTrackSegment());
    }

    public final int getPos() {
        return pos;
    }

    /** Kept within the bounds getMinPos and getMaxPos report. */
    public final void setPos(int pos) {
        // The bounds may be narrowed for one update by setMinPos and setMaxPos.
        this.pos = Math.max(minPos, Math.min(maxPos, pos));
    }

    public final int getLateralSpeed() {
        return lateralSpeed;
    }

    public final void setLateralSpeed(int lateralSpeed) {
        this.lateralSpeed = lateralSpeed;
    }

    /** Sideways offset from the player, positive when this car is to the player's right. */
    public final int getLateralGap() {
        return pos - scene.getFocusedSprite().pos;
    }

    public final int getMinPos() {
        return minPos;
    }

    public final int getMaxPos() {
        return maxPos;
    }

    /** A car pressed against another on its left may not move left of this for one frame. */
    public final void setMinPos(int pos) {
        minPos = pos;
    }

    public final void setMaxPos(int pos) {
        maxPos = pos;
    }

    /** Gives the car its full sideways range back. */
    public final void settle() {
        minPos = -LIMIT;
        maxPos = LIMIT;
    }

    /** Sideways speed of the push from a hit, dying away. */
    public final int getPushSpeed() {
        return pushSpeed;
    }

    public final void pushSideways(int push) {
        pushSpeed += push;
    }

    /** Forces a sideways speed on a computer car; it dies away like a push. */
    public final void steer(int speed) {
        steerSpeed = speed;
    }

    public final void setSideMotion(int lateralSpeed, int pushSpeed) {
        this.lateralSpeed = lateralSpeed;
        this.pushSpeed = pushSpeed;
    }

    /** Unit direction (x across, z along the track) the car faces; turned while it spins. */
    public final int[] getHeading() {
        heading[0] = FixedMath.sin(yaw);
        heading[1] = 0;
        heading[2] = FixedMath.cos(yaw);
        return heading;
    }

    public final int getHeadingOffset() {
        return FixedMath.normalize(yaw);
    }

    public final int getSteerDirection() {
        return FixedMath.sign(lateralSpeed);
    }

    /** Shortest signed gap from this car to the other, positive when the other is ahead. */
    public final int distanceTo(Actor other) {
        return track.distanceBetween(entry, other.entry);
    }

    public final int lateralOffset(Actor other) {
        return other.pos - pos;
    }

    /** How far the player is ahead of this car. */
    public final int getRelativeDistance() {
        return distanceTo(scene.getFocusedSprite());
    }

    /** How far this car is ahead of the player. */
    public final int getDistanceToPlayer() {
        return scene.getFocusedSprite().distanceTo(this);
    }

    public static boolean areOncoming(Actor a, Actor b) {
        return a.direction != b.direction;
    }

    public static boolean sameLane(Actor a, Actor b) {
        return Math.abs(a.pos - b.pos) < LANE;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final int getType() {
        return type;
    }

    /** 1 for a car that blocks the one behind it, 0 for one that follows the traffic ahead. */
    public final int getBehavior() {
        return behavior;
    }

    public final boolean isLocal() {
        return type == 0;
    }

    /** The player or a rival, while in the pool's use; standings are built from these. */
    public final boolean isRacer() {
        return active && (type == 0 || type == 3);
    }

    /** Ghosts, held police cars, checkpoint gates and objects already knocked away touch nothing. */
    public final boolean isCollidable() {
        return active && !ghost && !frozen && !struck && type != 4 && type != 5;
    }

    public final void setGhost() {
        ghost = true;
    }

    /** Set for the frame in which the car touched another; a hit car does not accelerate. */
    public final void setCollided(boolean collided) {
        this.collided = collided;
    }

    /**
     * A car looks for new targets after a hit. A police car takes damage and is wrecked after six
     * hits.
     */
    public final void afterCollision() {
        followTarget = null;
        overtakeTarget = null;
        // Each hit on a police car adds 50 of 300 damage, so the sixth hit wrecks it. The damage <
        // MAX_DAMAGE test starts the crash only once.
        if ((flags & COP) != 0 && damage < MAX_DAMAGE && (damage += HIT_DAMAGE) >= MAX_DAMAGE) {
            startReaction(6, 0);
        }
    }

    /**
     * Reactions: 0 to 2 side hits of rising strength (2 spins), 3 a stumble, 5 thrown aside head-on,
     * 6 a crash, 7 bumped from behind, 11 a police car hit head-on. Side 1 pushes the car left, 0
     * right.
     */
    public final void startReaction(int reaction, int side) {
        int time;
        int push;
        boolean spin = false;
        switch (reaction) {
            case 0:
                time = 300;
                push = 32768;
                break;
            case 1:
                time = 500;
                push = ONE;
                break;
            case 2:
                time = 1200;
                push = 52429;
                spin = true;
                break;
            case 3:
                time = 800;
                push = 0;
                break;
            case 5:
                time = 900;
                push = 98304;
                break;
            case 6:
                time = 1500;
                push = 32768;
                spin = true;
                break;
            case 7:
                time = 400;
                push = 0;
                break;
            default:
                time = 1500;
                push = 98304;
                spin = true;
                break;
        }
        state = reaction;
        reactionTime = time;
        // A side of 1 gives a negative push, to the left; any other side value pushes right. The
        // spin turns the same way.
        pushSpeed = side == 1 ? -push : push;
        yawRate = spin ? (side == 1 ? -SPIN : SPIN) : 0;
    }

    /** The player loses a fifth of its speed and wobbles for a moment. */
    public final void stumble() {
        // 52429 is 0.8 in 16.16.
        speed = FixedMath.mul(speed, 52429);
        startReaction(3, 0);
    }

    /** A roadside object flies off with the speed the scene gave it, then disappears. */
    public final void onStruck() {
        struck = true;
        struckTime = STRUCK_TIME;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final boolean isSpinning() {
        return state == 2 || state == 6 || state == 11;
    }

    public final boolean isCrashed() {
        return state == 6 || state == 11;
    }

    /** Thrown by a hard hit: steering bites only half as much. */
    public final boolean isAirborne() {
        return state == 5 || state == 6 || state == 11;
    }

    /**
     * Standing still without the brake held: before the start, and once stopped with the engine
     * off after the finish. The scene takes no driving keys then and shows the car parked.
     */
    public final boolean isGrounded() {
        return speed == 0 && !braking;
    }

    public final int getWidth() {
        return scene.app.getCarWidth(modelId);
    }

    public final int getCollisionLength() {
        return scene.app.getCarLength(modelId);
    }

    public final Actor getFollowTarget() {
        return followTarget;
    }

    public final void setFollowTarget(Actor target) {
        followTarget = target;
    }

    public final Actor getOvertakeTarget() {
        return overtakeTarget;
    }

    public final void setOvertakeTarget(Actor target) {
        overtakeTarget = target;
    }

    /** Sends a traffic car across to the other side of the road. */
    public final void changeLane() {
        homeLane = -homeLane;
        changingLane = true;
    }

    /** Completed laps; -1 on a loop until the car first crosses the line. */
    public final int getLap() {
        return lap;
    }

    public final void completeLap() {
        lap++;
    }

    public final int getLapTime() {
        return lapTime;
    }

    public final void resetLapTime() {
        lapTime = 0;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final void setTotalTime(int time) {
        totalTime = time;
    }

    public final void finish() {
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Knocked out: the car stops racing, rolls to a stop and no longer counts as a racer left. */
    public final void eliminate() {
        eliminated = true;
        finished = true;
        scene.exitSuspend();
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Holds the police car harmless until release(): it drives through the other cars, so it can
     * pass the player and lead it (the intro's slipstream lesson).
     */
    public final void freeze() {
        frozen = true;
    }

    public final void release() {
        frozen = false;
    }

    public final boolean isExpired() {
        return !active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    /** Checkpoint gates have no picture. */
    public final boolean isDrawable() {
        return type != 4 && type != 5;
    }

    /** A roadside object on the left side is drawn mirrored. */
    public final boolean isMirrored() {
        return pos < 0;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final void setScreenX(int x) {
        screenX = x;
    }

    public final int getScreenY() {
        return screenY;
    }

    public final void setScreenY(int y) {
        screenY = y;
    }


    /** Distance ahead of the camera where the car was placed; picks the sprite size. */
    public final int getOrder() {
        return order;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    /**
     * Height in pixels, above the bottom of the view, of the nearer road that hides the lower part
     * of the car (a crest in front of it); 0 when nothing covers its row.
     */
    public final int getCoverHeight() {
        return coverHeight;
    }

    public final void setCoverHeight(int height) {
        coverHeight = height;
    }

    /** The light bar of a police car; null for others. */
    public final PopupMenu getSprite() {
        return type == 1 ? sprite : null;
    }

    public final int getHealth() {
        return MAX_DAMAGE - damage;
    }

    public final int getDamage() {
        return damage;
    }

    public final int getMaxDamage() {
        return MAX_DAMAGE;
    }

    /** The damage bar of a police car, 20 pixels wide and centred over (x, y). */
    public final void drawAt(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x - 11, y - 5, 22, 4);
        // Below half health, under 150, the bar turns red.
        g.setColor(getHealth() < MAX_DAMAGE >> 1 ? 0xff0000 : 0x6aed2);
        // The fill is 20 * health / 300 pixels: 10 at 150 health and 0 once wrecked. The black box
        // above leaves a one-pixel frame.
        g.fillRect(x - 10, y - 4, 20 * getHealth() / MAX_DAMAGE, 2);
    }

    /** Index of the track marker the actor was spawned from, -1 if none. */
    public final short getMarkerIndex() {
        return markerIndex;
    }

    public final void setMarkerIndex(short index) {
        markerIndex = index;
    }

    /** Makes the next update look at the curves ahead again. */
    public final void resetSegment() {
        lastSegment = -1;
    }
}
