/*
 * Runs one race from loading to the results screen as a state machine keyed by the static
 * gameState. update advances the current state each tick, paint draws the matching picture, and
 * handleKeys sends input either to the pause overlay (when overlayFlags is not 0) or to the car.
 * setScene enters a state and does its setup, advancePhase picks the next state from the mode and
 * finishResult, and setPendingScene holds a switch back until the fade to black ends. During the
 * race, updateRace moves the player and the 20 pooled actors, resolves car contacts, nitro and
 * drifts, while updateBoard spawns markers and queues up to 100 roadside events for the stretch
 * ahead. paintScene projects that stretch row by row and merges cars and events into one
 * back-to-front draw; HUD parts are requested as bits in dirtyFlags, which paintHud reads and then
 * clears.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: owns the player car, the rivals and traffic, and runs steering,
 * nitro, collisions and the per-frame effects. Its state is switched through setScene, and many
 * of its values are 16.16 fixed point, where 65536 is 1.0.
 */
final class OverlayScene extends BaseScreen {
    /**
     * Shared four-int buffer. The loader copies piece points into it, initLayout reads frame
     * points through it, and paintScene passes it to computeAnchor and computeTarget, so every
     * user must read its contents before the next user writes them.
     */
    private static final int[] scratch = new int[4];
    /**
     * One transform shared by every piece while the track loads; it is reset at the start of each
     * piece, so nothing carries over from the piece before.
     */
    private static Clock clock = new Clock();
    /**
     * Resting y of the countdown popup. drawCountdown slides the popup down to this value and then
     * draws it 32 px lower.
     */
    private static int groundY = 36;
    /**
     * hudOffsetX and hudOffsetY hold attach point 0 of dashboard frame 302. paintHud uses them as
     * the needle's pivot and as the width cut from the black progress panel.
     */
    private static int hudOffsetX;
    private static int hudOffsetY;
    /**
     * Attach point 1 of frame 302, where paintHud right-aligns the speed number.
     */
    private static int iconOffsetX;
    private static int iconOffsetY;
    /**
     * Bottom of the road clip in pixels. It starts at playHeight and is moved once the images are
     * loaded, so that it ends 15 px below the top of frame 302.
     */
    private static int bottomLimit;
    /**
     * Screen position of the balance meter: y is fixed at 75, and alertX is set to half the screen
     * width by initLayout.
     */
    private static int alertY = 75;
    private static int alertX;
    /**
     * Vertical centre of the lap result box that paintHud draws while cooldown is positive.
     */
    private static int lapBoxY = 50;
    /**
     * Top of the dashboard strip, copied from screenBounds[1] by initLayout; the progress bar,
     * clearTrackArea and computeTarget all measure from it.
     */
    private static int dashboardTop;
    private static int progressBarY;
    private static int progressBarLeft;
    private static int progressBarRight;
    /**
     * The speedometer needle is angleScale (20.0, so 20 px) long. It points at angleBase plus
     * angleRange times the needle fraction, and that fraction is capped at 1.1 in paintHud.
     */
    private static int angleScale = 1310720;
    private static int angleBase = 212321;
    private static int angleRange = 154415;
    /**
     * Set by finishRound when a drift bonus forces a boost. While it is true the nitro charge does
     * not drain and the flames stay on; updateRace clears it as soon as the player stops boosting.
     */
    private boolean nitroBlocked;
    /**
     * The four button timers count paints: paintHud shows the pressed image while a timer is
     * positive and takes one off per paint.
     */
    public static int rightButtonTimer = 0;
    public static int leftButtonTimer = 0;
    /**
     * Frame counter for the nitro banner blink in paintHud; it runs from 0 to 21 and then starts
     * over.
     */
    private static int pulseTimer = 0;
    public static int downButtonTimer = 0;
    public static int fireButtonTimer = 0;
    /**
     * Filled by loadShortTables with 64 entries each, one per road row from far (0) to near (63).
     * rowWidths is the road width of each row in pixels, and the offset tables say how far left of
     * the centre a row begins.
     */
    private static short[] rowWidths;
    private static short[] rowLeftOffsets;
    /**
     * Used by drawScanline for the odd stripes, which draw the mirrored half of the road image.
     */
    private static short[] mirroredRowWidths;
    private static short[] mirroredRowOffsets;
    /**
     * A fixed 16.16 factor that fillSampleHeights multiplies into each row's lateral term, which
     * falls off linearly from the far row to the near one.
     */
    private static final int shiftScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    /**
     * Used as track rows per unit of distance: 64.0 / 10.0 gives 6.4, so the 10.0 units of track
     * projected in paintScene come to 64 rows. That matches the 64-row flat view and the row limit
     * of 63 in paintScene.
     */
    private static final int rowsPerUnit = FixedMath.div(4194304, 655360);
    /**
     * Event sprites in mode 1 are scaled by baseAngle + row * deltaAngle. Row 0 therefore gets the
     * ratio of the far and near road widths, and row 63 gets 1.0.
     */
    private static int baseAngle;
    private static int deltaAngle;
    /**
     * The code tables below are indexed by cameraAngle (frame 0 to 8) and choose the animation
     * each player-car overlay plays for that turn frame; an entry of -1 hides the overlay for that
     * frame.
     */
    private static final short[] brakeCodes = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] boostCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] nitroCodes = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private static final short[] steerLeftCodes = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private static final short[] steerRightCodes = {184, 183, 182, 181, 189, 185, 186, 187, 188};
    /**
     * Animation codes for an actor's attached sprite, indexed by its size level 0 to 7.
     */
    private static final short[] attachedCodes = {67, 66, 65, 64, 63, 62, 61, 60};
    /**
     * Four palettes of six 0xRRGGBB strip colours, one palette per track type. paintScene draws
     * them from the bottom up, each strip twice as tall as the one before.
     */
    private static final int[][] skyColors = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    /**
     * Length of the intro. It stays 0 until state 3 sets it to 3000, so the flat intro road in
     * paintScene appears only while the intro runs.
     */
    private int introDuration;
    private Image trackImage;
    private Image edgeImageDark;
    private Image edgeImageLight;
    /**
     * Per-row edge widths from 0 to 100, fixed for the whole race. drawScanline subtracts them
     * from the edge image width to decide how much shoulder is drawn beside the road.
     */
    private int[] edgeWidths;
    private Image leftButtonImage;
    private Image rightButtonImage;
    private Image bannerImage;
    private Image downButtonImage;
    private Image fireButtonImage;
    private Image rightButtonPressedImage;
    private Image leftButtonPressedImage;
    private Image nitroLevelSheet;
    private Image downButtonPressedImage;
    private Image fireButtonPressedImage;
    /**
     * The four 16-entry column arrays are rebuilt by paintScene each frame: columnHeights holds
     * the track length of each segment, rowHeights its scale, rowCounts its number of track rows
     * and columnTops its cumulative screen height.
     */
    private int[] columnHeights;
    private int[] rowHeights;
    private int[] rowCounts;
    private int[] columnTops;
    /**
     * Number of valid entries in the column arrays for the current frame.
     */
    private int columnCount;
    /**
     * The curveTable value at the player's position, blended between pieces. It sets the backdrop
     * height and the scale base of the projected segments.
     */
    private int cameraX;
    /**
     * Per-row horizontal shift of the road from fillSampleHeights; drawScanline, placeEntities and
     * scanEvents add it to x.
     */
    private int[] curveValues;
    /**
     * Curvature summed over the ten units ahead by integrateCurve. It drives the backdrop sway and
     * the shifts in fillSampleHeights.
     */
    private int baseLevel;
    /**
     * keyTimes and keyFlags come from the track file, one entry per piece. keyTimes feed
     * curveTable; each keyFlags bit adds one item pattern in updateBoard.
     */
    private int[] keyTimes;
    private short[] keyFlags;
    private int[] pieceObjectIds;
    /**
     * Number of occupied slots in eventQueue; pushEvent fills slot 99 - eventCount, so the queue
     * grows downward from its last row.
     */
    private int eventCount;
    /**
     * One value per track point, rising linearly between the key times of consecutive pieces, and
     * read through getInterpolatedOffset.
     */
    private int[] curveTable;
    /**
     * Piece ids at the rear and front of the visible window. They start at -1 so the first
     * updateBoard sees the front piece as new and fills it.
     */
    private int lastRearPointId = -1;
    private int lastFrontPointId = -1;
    private Image bgImage;
    /**
     * Scroll offsets of the two backdrop layers in 16.16, each kept within 0 and its image width
     * by advanceScroll.
     */
    private int bgOffset = 0;
    private Image midImage;
    private int midOffset = 0;
    /**
     * Despite its name this holds a cars index: the farthest car within the view, or -1. Together
     * with entityCursor it tells paintScene how many cars to draw.
     */
    private int lastDistance = 0;
    /**
     * Walked backward by placeEntities while rows are drawn; what is left between it and
     * lastDistance is the set of cars that received screen positions this frame.
     */
    private int entityCursor = 0;
    private int eventCursor = 0;
    /**
     * Despite its name this holds an eventQueue index: the farthest event within view, or -1.
     * eventCursor plays the same role for events that entityCursor plays for cars.
     */
    private int nearestRivalIndex = 0;
    /**
     * Per-row distance ahead of the camera, 64 entries from buildRowDistances; index 0 is the far
     * limit of what is drawn.
     */
    private int[] rowDistances = null;
    /**
     * Draws the player car body. Its code is switched every paint between the per-frame codes and
     * the turning codes.
     */
    private PopupMenu engineAnim;
    private short[] carPartIds;
    private short[] carPartNameIds;
    /**
     * Turn frame 0 to 8 from getTurnFrame. It indexes every nine-entry code table, and
     * updateSteering stops changing it once finishResult is set.
     */
    private int cameraAngle;
    /**
     * Built in setScene(1) from steerMax >> 5 = u as u, 3u, 7u and 11u, so the frame bands widen
     * as the angle grows.
     */
    private int turnThresholdSmall;
    private int turnThresholdMedium;
    private int turnThresholdLarge;
    private int turnThresholdMax;
    /**
     * Milliseconds spent in the intro state, compared against introDuration.
     */
    private int elapsedMs;
    /**
     * Height added to the flat intro road; during the finish fade it is also written with the fade
     * level.
     */
    private int introProgress;
    /**
     * Loading percentage while loading runs; once a finishResult exists it is reused as the finish
     * fade clock in milliseconds.
     */
    private int loadProgress;
    /**
     * Camera track position, 0.8 behind the player and wrapped into the lap, with the player's
     * segment index; updateTrackPosition sets both before each projection.
     */
    private int distance = 0;
    private int trackIdx = 0;
    /**
     * Collision spark state: sparkX and sparkY are the screen point, and sparkOnFirst decides
     * whether the spark is drawn under the player car or over it.
     */
    private boolean sparkOnFirst = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private PopupMenu sparkAnim;
    private PopupMenu skidAnim;
    private PopupMenu dirtAnim;
    private PopupMenu flameAnim;
    private PopupMenu boostSprite;
    private PopupMenu wheelAnim;
    private PopupMenu bannerAnim;
    private PopupMenu exhaustAnim;
    private PopupMenu nitroAnim;
    /**
     * The two codes the player car plays while grounded, chosen by which way the camera leads the
     * track.
     */
    private short negativeTurnAnim;
    private short positiveTurnAnim;
    /**
     * Screen metrics are static, so the most recently built scene sets them for every instance.
     */
    private static int screenWidth;
    private static int playHeight;
    private static int centerX;
    /**
     * Current state of the race state machine; it is written only by setScene.
     */
    private static int gameState;
    private Image overlayImage;
    private Image overlayMaskImage;
    /**
     * Target of a deferred setScene, or -1 when none is pending; update applies it once the fade
     * has ended.
     */
    private int pendingMode;
    /**
     * Set by finishRace when a career win in mode 6 is the first on its track, and read in state
     * 15 to choose the next screen.
     */
    private boolean firstCompletion = false;
    private boolean cupCompleted = false;
    /**
     * Overlay state: 0 none, 1 pause menu, 2 and 3 text pages, 4 options, 5 and 6 confirm boxes.
     * While it is not 0, update freezes the race and handleKeys serves only the overlay.
     */
    private static int overlayFlags;
    /**
     * Current tutorial step in mode 7, from 0 (not started) through 1, 2, 3, 5, 6 and 7; setEvent
     * stores it.
     */
    private static int eventType;
    /**
     * Set when nitro is fired during step 7; triggerEvent fires the event only after that.
     */
    private boolean eventArmed;
    /**
     * Highlighted row in whichever menu the overlay shows; it wraps in both directions.
     */
    private int selectedIndex;
    private short[] pauseMenuItems;
    private short[] optionMenuItems;
    private int gameMode;
    /**
     * Number of track pieces read from the file, and the length of every per-piece array.
     */
    private byte pieceCount;
    /**
     * Track bits from the app. Value 1 marks a looped track whose lap ends on a wrap of position,
     * and value 2 a point-to-point track that runs between marker kinds 21 and 22.
     */
    private byte trackFlags;
    /**
     * Race start and finish positions along the track, with the ids of the pieces that hold them;
     * updateBoard queues event 215 on those pieces.
     */
    private int startPosition;
    private int startPointId;
    private int endPosition;
    private int endPointId;
    /**
     * trackAngle is the heading of the track at the player, and lookahead that heading plus the
     * smoothed camera angle and the car's heading offset.
     */
    private int trackAngle;
    private int lookahead;
    /**
     * Box buffers that computeBounds overwrites for every tested pair: lateral minimum,
     * along-track minimum, lateral maximum, along-track maximum.
     */
    private int[] carBounds = new int[4];
    private int[] otherBounds = new int[4];
    /**
     * Random shake offsets. paintScene reads entry 0 as the horizontal shake of the backdrop and
     * the road.
     */
    private int[] shakeOffsets = {0, 0, 0};
    private Actor player;
    /**
     * Twenty actors made once. cars holds the same actors sorted by track position, and standings
     * holds only the racers, sorted for placing.
     */
    private Actor[] actorPool;
    /**
     * 100 rows of 10 ints: [0] sprite id (-1 free), [1] 1 for scaled and 0 for framed drawing, [2]
     * track position and sort key, [3] lateral offset, [4] row, [5] cover, [6] distance, [7] and
     * [8] screen x and y, [9] piece id.
     */
    private int[][] eventQueue;
    private Actor[] cars;
    private Actor[] standings;
    /**
     * Nearest actors with flag 4 ahead of and behind the player, and nearest racers ahead and
     * behind, published by updateVehicles each frame.
     */
    private Actor frontCar;
    private Actor rearCar;
    private Actor racerAhead;
    private Actor racerBehind;
    /**
     * Nitro charge from 0 to 100.0; firing needs more than 50.0, and the HUD bands and hints use
     * the same scale.
     */
    private int nitroCharge;
    private boolean nitroActive;
    /**
     * Fastest completed lap of the player in ms, or -1 before any lap.
     */
    private int bestLap;
    private byte totalLaps;
    /**
     * Milliseconds the lap result box stays up: 1000 after the final lap and 1500 after any other.
     */
    private int cooldown;
    private int lastLapTime;
    private int bestDriftScore;
    private TrackSpline track;
    private HitZone[] hitZones;
    private int[] tileLaterals;
    private int[] tilePositions;
    private short[] tileIds;
    private byte[] tileKinds;
    private boolean[] checkpointHit;
    /**
     * Milliseconds left in mode 3, set from the race time in seconds times 1000.
     */
    private int timeLeft;
    /**
     * Signed steering amount; negative steers one way and positive the other, kept within a range
     * that shrinks with speed.
     */
    private int steerValue;
    private int cameraTilt;
    /**
     * Camera angle that follows cameraTilt (or the drift target) at a limited rate in
     * updateSteering.
     */
    private int angle;
    /**
     * Power value of the player's car; turnAssist is its reciprocal.
     */
    private int worldWidth;
    private int turnAssist;
    /**
     * Steering response from the app: steerAcceleration is how fast steerValue grows (scaled by
     * 0.7), steerMax its reference size and steerReturn how fast it goes back to zero.
     */
    private int steerAcceleration;
    private int steerMax;
    private int steerReturn;
    /**
     * Signed time a steering key has been held, reset when the direction changes.
     */
    private int holdTime;
    /**
     * gearStartSpeeds[i] is the speed at which gear i begins, and gearRangeScales[i] the
     * reciprocal of that gear's span; the dashboard needle uses both.
     */
    private int[] gearStartSpeeds;
    private int[] gearRangeScales;
    /**
     * Smoothed sideways pull from curves, eased toward the target drift at a limited rate.
     */
    private int curveDrift;
    private Actor rival;
    /**
     * The timed action: actionTimer counts down, actionElapsed counts up, actionPhase is 0 off, 1
     * closing in, 2 done.
     */
    private int actionTimer;
    private int actionElapsed;
    private int actionPhase;
    /**
     * Steering keys of the current frame: value 1 for one direction, 2 for the other; hasFlag
     * ignores both when they are held together.
     */
    private int inputBits;
    private int[] offsetBuf = new int[2];
    private short[] recordLabelIds;
    private Dialog[] dialogs;
    /**
     * Sum of all drift scores above 200 in this race, shown in the results.
     */
    private int prize;
    private static int[][] objectMatrix = new int[4][4];
    /**
     * Up to four registered side cars; updateRace pushes one of them off its lane when the player
     * leaves the road.
     */
    private int itemCount;
    /**
     * Checkpoints passed, raised by showNotice; mode 3 is won once it equals requiredCheckpoints.
     */
    private short checkpointCount;
    /**
     * distanceTotal sums object values in mode 4; distanceText holds it formatted, and the HUD
     * border blinks while distanceBlinkTimer is positive.
     */
    private int distanceBlinkTimer;
    private short distanceTotal;
    private Dialog distanceText;
    private int hitCount;
    private static int loadingOffsetY;
    private Actor[] items = new Actor[4];
    /**
     * Bits of the resources this race needs, compared against the preload table by loadResources.
     */
    private long resourceMask;
    /**
     * Loading position: loadDelay throttles loadResources, loadIndex is the next preload entry and
     * loadStep the current step of the loading switch.
     */
    private int loadDelay;
    private int loadIndex;
    private int loadStep;
    /**
     * Nitro uses available in this race; firing needs it above 0.
     */
    private int nitroCount;
    /**
     * Countdown intro phase: -1 none, 0 popup sliding in, 1 countdown playing, 2 fading out.
     */
    private byte introPhase = -1;
    private PopupMenu countdownPopup;
    private int introFade;
    /**
     * Collision boxes for actors without flag 1, in the order used by computeBounds: wide is ±0.45
     * by ±0.15, small ±0.15 by ±0.15 and default ±0.35 by ±0.25.
     */
    private static final int[] wideBounds = {-29491, -9830, 29491, 9830};
    private static final int[] smallBounds = {-9830, -9830, 9830, 9830};
    private static final int[] defaultBounds = {-22937, -16384, 22937, 16384};
    /**
     * Shake time left, starting at 0.5 and reduced by the frame step; the shake offsets scale with
     * it.
     */
    private int shakeTime;
    /**
     * Keeps leaving the road from pushing more than one side car; clearActive resets it.
     */
    private boolean sideCarTriggered;
    // sideways pull per curve strength: 0, 1.0, 1.2 and 1.4 in 16.16
    private static final int[] curveForce = {0, 65536, 78643, 91750};
    /**
     * Read from the race bonus value; when positive its reciprocal becomes gripFactor, and when 0
     * or less dust is turned off.
     */
    private int trackLength;
    /**
     * Cap on busyCount for limited actor types in acquireVehicle.
     */
    private int maxBusy;
    private int gripFactor;
    /**
     * Value 1 stops dust from spawning; mode 4, races without a length value, and some spawns in
     * mode 3 set it.
     */
    private int effectFlags;
    /**
     * Separate time and distance budgets for the left and right dust; a puff spawns when either
     * runs out.
     */
    private int leftDustTime;
    private int rightDustTime;
    private int leftDustDistance;
    private int rightDustDistance;
    /**
     * Set by updateVehicles while a flag-1 actor is about 10.0 ahead, so dust does not spawn where
     * a car is appearing.
     */
    private boolean lookaheadDone;
    private int requiredCheckpoints;
    /**
     * busyCount and suspendCount are changed through the enter and exit methods; busyCount caps
     * limited spawns and suspendCount drives the mode 2 elimination display.
     */
    private int busyCount;
    private int suspendCount;
    /**
     * True while paint draws the dialogue band, so paintHud leaves out the progress bar for that
     * frame.
     */
    private boolean paused = false;
    /**
     * HUD slide positions in 16.16: slideLeft counts down to 0 and panelSlide up to 0, and the
     * mode panels appear only once panelSlide reaches 0.
     */
    private int slideLeft;
    private int panelSlide;
    /**
     * Sideways shove from a side hit, decaying by 0.6 per unit of step until it reaches 0.
     */
    private int bumpVelocity;
    /**
     * Frame sizes and positions of the dashboard (screenBounds) and a second frame (nodeBounds),
     * set by initLayout.
     */
    private int[] nodeBounds = new int[4];
    private int[] screenBounds = new int[4];
    /**
     * Repeating 4000 ms clock, stepped only while no overlay is open.
     */
    private int timerMs = 4000;
    private static int counterX;
    private static int eventCounterY;
    private static int lapCounterInset;
    /**
     * HUD parts to redraw this frame as bits; update and paint set them, paintHud reads them and
     * then clears them all.
     */
    private int dirtyFlags;
    private PopupMenu hudPanel;
    private int nitroHintTimer;
    /**
     * HUD bits for the mode: 768 in mode 0, 512 in modes 1 and 6, 0 in modes 3, 4 and 7;
     * updateTimers sets it each frame.
     */
    public int flags;
    /**
     * Combo message and its display time; playEffect fills both and the HUD box shows while
     * comboTimer is positive.
     */
    private Dialog comboText;
    private int comboTimer;
    /**
     * Score badge: badgePhase 0 off, 1 hold, 2 rising, 3 falling; badgeY and badgeSpeed are 16.16
     * pixels.
     */
    private int badgePhase;
    private int phaseDuration;
    private int phaseValue;
    private int badgeY;
    private int badgeSpeed;
    private int phaseKind;
    /**
     * Drift mini-game state: balanceAngle leans away from zero unless countered, balanceDirection
     * is its lean, and balanceDelay is the grace time at the start.
     */
    private boolean balancing;
    /**
     * Milliseconds since the last drift ended, or -1 once the meter has been shown for a second
     * afterward.
     */
    private int balanceEndTimer = -1;
    private int alertTimer;
    private int balanceDelay;
    private int balanceAngle;
    private int balanceDirection;
    private boolean holdLeft;
    private boolean holdRight;
    private boolean balanced;
    private int driftAccum;
    /**
     * Race outcome: 0 running, 1 won, 2 lost; setting it starts the finish fade in updateRace.
     */
    private int finishResult;
    /**
     * State of the sliding dialogue band, stepped in update and by handleKeys.
     */
    private int bonusState;
    /**
     * Current script: rows of {portrait id, text id}, the current row, its page and page count,
     * and lines per page.
     */
    private short[][] dialogue;
    private int dialogueIndex;
    private int dialogueLength;
    private int dialoguePage;
    private int dialoguePageCount;
    private int linesPerPage;
    /**
     * Band layout: height in pixels, and portrait position and width in 16.16; dialogueX is the
     * slide of the text part.
     */
    private int portraitHeight;
    private int dialogueX;
    private int portraitX;
    private int portraitWidth;
    private int portraitId;
    // Made at once: state 11 draws its band even when no script follows the race.
    private PopupMenu portraitAnimation = Gfx.newPopupMenu();
    /**
     * Actor type spawned for tutorial step 6, read once from the table.
     */
    private static final int eventEntityType = Tables.values[1];
    private boolean eventFired;
    /**
     * Milliseconds left in the current tutorial step, counted down in state 6 of mode 7.
     */
    private int eventDuration;
    private Actor eventEntity;
    /**
     * Tutorial banner: current text (or -1), a pending text, its slide offset and state, and its
     * drawn height.
     */
    private int bannerTextId;
    private int bannerOffsetY;
    private int bannerState;
    private int pendingBannerTextId;
    private int bannerHeight = 0;
    /**
     * Results title and rows built by finishRace for the state 13 popup.
     */
    private int resultTitleId;
    private int[][] resultRows;

    /**
     * Taps do nothing in this scene; menus and driving are handled in handleKeys.
     */
    public final void onTap(int x, int y) {
    }

    /**
     * Reads resource 252 as a signed count byte followed by that many blocks of 64 big-endian
     * shorts. The first four blocks become the row tables and any further blocks are read and
     * dropped. An IOException leaves the tables not yet reached as they were.
     */
    private final void loadShortTables() {
        try {
            InputStream stream = app.getSprites().open(252);
            DataInputStream data;
            byte count = (data = new DataInputStream(stream)).readByte();
            for (int index = 0; index < count; index++) {
                short[] values = new short[64];
                for (int i = 0; i < 64; i++) {
                    values[i] = data.readShort();
                }
                switch (index) {
                    case 0:
                        rowWidths = values;
                        break;
                    case 1:
                        rowLeftOffsets = values;
                        break;
                    case 2:
                        mirroredRowWidths = values;
                        break;
                    case 3:
                        mirroredRowOffsets = values;
                        break;
                    default:
                        break;
                }
            }
            data.close();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * True while the race itself runs (state 6).
     */
    public static boolean isModeSix() {
        return gameState == 6;
    }

    public final int getGameMode() {
        return gameMode;
    }

    public final byte getTrackFlags() {
        return trackFlags;
    }

    public final int getCameraTilt() {
        return cameraTilt;
    }

    public static byte getMode() {
        return (byte) gameState;
    }

    /**
     * getState and getDialogState both return overlayFlags narrowed to a byte.
     */
    public static byte getState() {
        return (byte) overlayFlags;
    }

    public static byte getDialogState() {
        return (byte) overlayFlags;
    }

    /**
     * Starts the two-phase action against item. Phase 1 lasts 2000 ms, and updateRace cancels it
     * if the rival leaves the window ahead; phase 2 then lasts 3000 ms. bannerAnim shows from the
     * start.
     */
    public final void startAction(Actor item) {
        this.rival = item;
        actionPhase = 1;
        actionTimer = 2000;
        actionElapsed = 0;
        bannerAnim.active = true;
    }

    /**
     * The finishing sequence runs only in mode 7, event 6, after the action completed (phase 2)
     * with some elapsed time. It runs before the reset below, while rival and the action fields
     * still hold their values.
     */
    public final void stopAction() {
        if (gameMode == 7 && eventType == 6 && actionPhase == 2 && actionElapsed > 0) {
            fireEvent();
        }
        // Zeroing actionTimer is what stops updateRace from ticking the action any further.
        this.rival = null;
        actionPhase = 0;
        actionTimer = 0;
        actionElapsed = 0;
        bannerAnim.active = false;
        boostSprite.active = false;
    }

    public final boolean isActive() {
        return actionPhase != 0;
    }

    public final boolean isCompleted() {
        return actionPhase == 2;
    }

    /**
     * Reports nitroBlocked, the flag finishRound sets for a drift-bonus boost.
     */
    public final boolean isPaused() {
        return nitroBlocked;
    }

    /**
     * True only when flag is the sole steering bit: flag 1 needs bit 2 clear, any other flag needs
     * bit 1 clear. Holding both keys (inputBits 3) counts as neither direction.
     */
    private boolean hasFlag(int flag) {
        int other = flag == 1 ? 2 : 1;
        return (inputBits & flag) != 0 && (inputBits & other) == 0;
    }

    /**
     * Stores item in the first free of the four slots; with four already counted the call does
     * nothing.
     */
    public final void addItem(Actor item) {
        if (itemCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (items[i] == null) {
                    items[i] = item;
                    break;
                }
            }
            itemCount++;
        }
    }

    /**
     * Clears the first slot that holds item and lowers itemCount whether or not it was found, so
     * each call must match an earlier addItem.
     */
    public final void removeItem(Actor item) {
        for (int i = 0; i < 4; i++) {
            if (items[i] == item) {
                items[i] = null;
                break;
            }
        }
        itemCount--;
    }

    public final Actor[] getItems() {
        return items;
    }

    /**
     * The constructor only reads the mode, lap count and track level and sizes the screen. Track
     * data, images and actors are prepared later by start and by the loading steps in update.
     */
    public OverlayScene(GameCanvas app) {
        super(app);
        pendingMode = -1;
        gameMode = app.getCurrentRaceType();
        totalLaps = app.getLapCount();
        trackFlags = app.getTrackLevel(app.getTrackIndex());
        track = new TrackSpline();
        GameCanvas.setBracketsVisible(false);
        // The 20 actors are created once per instance, each tagged with its slot index; cars
        // starts empty with the same length.
        if (actorPool == null) {
            // Slot indexes let each actor know its place in the pool.
            Actor[] actorsList = new Actor[20];
            for (int i = 0; i < 20; i++) {
                actorsList[i] = new Actor(this);
                actorsList[i].setIndex(i);
            }
            actorPool = actorsList;
            cars = new Actor[20];
        }
        OverlayScene self = this;
        screenWidth = ((Displayable) this.app).getWidth();
        // The bottom 16 px are kept for the softkey bar, which paintHud fills from playHeight
        // down.
        playHeight = self.app.getHeight() - 16;
        centerX = 0 + (screenWidth >> 1);
        bottomLimit = playHeight;
        self.initLayout();
        // Vertical offset for the loading progress bar, twice the width of frame 307.
        loadingOffsetY = Gfx.frameWidth(307, 0) << 1;
        GameCanvas.setFadeSpeed(394758);
        overlayImage = Sprites.get(117);
        overlayMaskImage = Sprites.get(118);
    }

    /**
     * The argument is ignored; the scene always starts by closing any overlay and entering loading
     * state 0.
     */
    public final void start(int value) {
        setMenuState(0);
        setScene(0);
    }

    /**
     * Maps difficulty 1, 2 and 3 to 2, 3 and 4, and anything else to 1. The same number names the
     * SceneManager bank loaded and unloaded and the music played, so all of them stay in step.
     */
    private final int mapDifficulty() {
        int level;
        switch (app.getCurrentDifficulty()) {
            case 1:
                level = 2;
                break;
            case 2:
                level = 3;
                break;
            case 3:
                level = 4;
                break;
            default:
                level = 1;
                break;
        }
        return level;
    }

    /**
     * Builds the bit set that loadResources matches against the resource table. Bit 64 is always
     * present; category and mode each add at most one bit, and track, bonus and id flags come from
     * the app.
     */
    private void buildResourceMask() {
        resourceMask = 64L;
        GameCanvas app;
        byte category;
        if ((category = (app = this.app).getTrackType()) == 1) {
            resourceMask |= 0x100L;
        } else if (category == 0) {
            resourceMask |= 0x80L;
        } else if (category == 2) {
            resourceMask |= 0x200L;
        } else if (category == 3) {
            resourceMask |= 0x400L;
        }
        // requiredCheckpoints is read here, so this runs only after the loader has counted the
        // checkpoint markers.
        int playerCar = app.getSelectedCar();
        resourceMask |= app.getCarOffsetX(playerCar);
        if (requiredCheckpoints > 0) {
            resourceMask |= app.getCarOffsetY(8);
        }
        app.shuffleRivalCars();
        int[] ids = app.getCurrentOpponents();
        int[] rivalIds = GameCanvas.getRivalCars();
        // Every opponent and rival car adds its own bits, so any of their models can be drawn.
        for (int i = 0; i < ids.length; i++) {
            resourceMask |= app.getCarOffsetY(ids[i]);
        }
        for (int i = 0; i < rivalIds.length; i++) {
            resourceMask |= app.getCarOffsetY(rivalIds[i]);
        }
        // Modes 4 and 6 add fixed bits (mode 6 one per track type), and mode 7 adds the bits for
        // the tutorial actor type.
        if (gameMode == 4) {
            resourceMask |= 0x8000L;
        } else if (gameMode == 6) {
            switch (category) {
                case 0:
                    resourceMask |= 0x800L;
                    break;
                case 1:
                    resourceMask |= 0x1000L;
                    break;
                case 2:
                    resourceMask |= 0x2000L;
                    break;
                case 3:
                    resourceMask |= 0x4000L;
                    break;
                default:
                    break;
            }
        } else if (gameMode == 7) {
            resourceMask |= app.getCarOffsetY(eventEntityType);
        }
    }

    // Loads at most one resource per step; reports true once loading reaches 80 percent.
    private boolean loadResources(int ticks) {
        Sprites sprites = app.getSprites();
        // loadDelay spaces the attempts: after each attempt it is set to 64, then counted down by
        // ticks before the next one.
        if (loadDelay <= 0) {
            int loaded = 0;
            while (loaded < 1 && loadIndex < app.preloadCount) {
                // preloadTable stores pairs of longs: the resource id, then the mask of races that
                // need it.
                int index = loadIndex << 1;
                int id = (int) GameCanvas.preloadTable[index];
                long mask = GameCanvas.preloadTable[index + 1];
                boolean failed = false;
                // Entries that share no bit with resourceMask are passed over but still advance
                // loadIndex and the progress.
                if ((mask & resourceMask) != 0L) {
                    // Id 211 is kept as the road image; mask values 4, 8, 0x10 and 0x20 route the
                    // sprite into the backdrop, the middle layer and the two edge images. The 0x20
                    // entry also fetches the HUD button images.
                    if (id == 211) {
                        trackImage = Sprites.get(id);
                        if (trackImage != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if ((mask & 4L) != 0L) {
                        bgImage = Sprites.get(id);
                        if (bgImage != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if ((mask & 8L) != 0L) {
                        midImage = Sprites.get(id);
                        if (midImage != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if ((mask & 0x10L) != 0L) {
                        edgeImageDark = Sprites.get(id);
                        if (edgeImageDark != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if ((mask & 0x20L) != 0L) {
                        edgeImageLight = Sprites.get(id);
                        leftButtonImage = Sprites.get(99);
                        rightButtonImage = Sprites.get(101);
                        bannerImage = Sprites.get(103);
                        downButtonImage = Sprites.get(106);
                        Sprites.get(110);
                        fireButtonImage = Sprites.get(108);
                        rightButtonPressedImage = Sprites.get(102);
                        leftButtonPressedImage = Sprites.get(100);
                        nitroLevelSheet = Sprites.get(104);
                        downButtonPressedImage = Sprites.get(107);
                        Sprites.get(111);
                        fireButtonPressedImage = Sprites.get(109);
                        if (edgeImageLight != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if (Gfx.load(sprites, id)) {
                        loaded++;
                    } else {
                        failed = true;
                    }
                }
                // A failed load leaves loadIndex where it is and stops this attempt, so the same
                // entry is tried again after the next delay.
                if (!failed) {
                    loadIndex++;
                } else {
                    break;
                }
                // Multiplying before dividing keeps precision: with preloadCount 40 and loadIndex
                // 20 this gives 15 + 1300 / 40 = 47, and it reaches 80 only when every entry has
                // been passed.
                loadProgress = 15 + (65 * loadIndex / app.preloadCount);
            }
            loadDelay = 64;
        } else {
            loadDelay -= ticks;
        }
        return loadProgress == 80;
    }

    /**
     * Fills all 64 slots with app.randomRange(0, 100) before publishing the array, so edgeWidths
     * never refers to a partly filled table.
     */
    private void fillEdgeWidths() {
        GameCanvas app = this.app;
        // Filled from the last row to the first; the order does not matter because each row gets
        // its own random value.
        int[] table = new int[64];
        for (int i = 63; i >= 0; i--) {
            table[i] = app.randomRange(0, 100);
        }
        edgeWidths = table;
    }

    // Tangents of 64 angles between 17157 (fixed-point) and the angle of (13, 1), stored in reverse.
    private void buildRowDistances() {
        int top = FixedMath.atan2(851968, 65536);
        int i = 0;
        // j * step is computed before dividing by 64, so a small step still advances the angle on
        // every row.
        int step = top - 17157;
        int[] table = new int[64];
        for (int j = 0; j < 64; j++) {
            int value = 17157 + j * step / 64;
            // Written from the end, so index 0 receives the value of the last angle; the scans
            // treat rowDistances[0] as the far limit of what is drawn.
            table[63 - j] = FixedMath.div(FixedMath.sin(value), FixedMath.cos(value));
        }
        rowDistances = table;
    }

    /**
     * Clears drift, shake, camera tilt, steering input and every player effect animation. It runs
     * at race start and when the race ends, so nothing from the previous run remains on screen.
     */
    private void resetAll() {
        balancing = false;
        balanceEndTimer = -1;
        GameCanvas.clearInts(shakeOffsets, 0);
        shakeTime = 0;
        nitroHintTimer = 0;
        cameraTilt = 0;
        angle = 0;
        // lookahead starts at the track heading, and updateSteering(0) then recomputes it without
        // moving the smoothed angle, because the step is zero.
        lookahead = trackAngle;
        inputBits = 0;
        updateSteering(0);
        player.setEnabled(false);
        nitroAnim.active = false;
        skidAnim.active = false;
        dirtAnim.active = false;
        bannerAnim.active = false;
        flameAnim.active = false;
        boostSprite.active = false;
    }

    public final void pause() {
        // Pausing is only possible from overlay state 0 in states 3, 5, 6, 8 or 9; in all other states
        // the call does nothing.
        if (overlayFlags == 0 && (gameState == 6 || gameState == 3 || gameState == 5 || gameState == 8 || gameState == 9)) {
            setMenuState(1);
        }
    }

    /**
     * applyFlags(-1) marks every HUD part except 0x300 and 0x200000 (unless flags holds them), and
     * 2490368 adds 0x260000, so the first paint after a resume redraws in full.
     */
    public final void resume() {
        applyFlags(-1);
        applyFlags(2490368);
        updateTimers(0);
        // A resume during loading restarts loading from the beginning, unless loading has already
        // reached its last step.
        if (gameState == 0 && loadStep != 12) {
            setScene(0);
        }
    }

    /**
     * Releases what loading took: the two SceneManager banks loaded in step 10 and the two scratch
     * dialogs taken in step 0.
     */
    public final void destroy() {
        GameCanvas app = this.app;
        GameCanvas.unloadResources(-4L);
        SceneManager handler = this.app.getSceneManager();
        handler.unload(mapDifficulty());
        handler.unload(8);
        GameCanvas.releaseScratchDialog(this.comboText);
        GameCanvas.releaseScratchDialog(this.distanceText);
        app.requestCleanup(false);
    }

    public final void update(int ticks) {
        // While a switch is pending, nothing else updates. The switch happens only when the fade
        // to black has finished, after which the fade back in starts.
        if (pendingMode != -1) {
            if (GameCanvas.isFadeDone()) {
                int mode = pendingMode;
                pendingMode = -1;
                GameCanvas.startFadeIn();
                setScene(mode);
            }
            return;
        }
        // Cheat 2 forces a win and cheat 3 a loss, only during the race. In mode 7, cheat 2 is
        // cleared here and finishRace runs directly; in other modes finishRace clears the cheat
        // later.
        if ((app.isCheatOn(2) || app.isCheatOn(3)) && gameState == 6) {
            if (app.isCheatOn(2)) {
                if (gameMode == 7) {
                    app.clearCheat(2);
                    finishRace(true);
                } else {
                    finishResult = 1;
                    advancePhase();
                }
            } else if (app.isCheatOn(3)) {
                app.clearCheat(3);
                finishResult = 2;
                advancePhase();
            }
        }
        // With any overlay open the race is frozen and only the HUD flag timers run.
        if (overlayFlags != 0) {
            updateTimers(ticks);
            return;
        }
        switch (gameState) {
            case 0:
            case 2:
                // Loading runs one step per frame until loadProgress reaches 100
                if (loadProgress < 100) {
                    if (!GameCanvas.isFadeRunning()) {
                        switch (loadStep) {
                            case 0:
                                // Two scratch dialogs live for the whole race; setScene(0) and
                                // destroy release them.
                                comboText = GameCanvas.scratchDialog();
                                distanceText = GameCanvas.scratchDialog();
                                loadProgress = 3;
                                loadStep++;
                                break;
                            case 1:
                                loadProgress = 5;
                                loadStep++;
                                break;
                            case 2:
                                try {
                                    short resId = app.getCurrentTrackId();
                                    Sprites pack = app.getSprites();
                                    track.reset();
                                    InputStream in = pack.open(resId);
                                    DataInputStream dis = new DataInputStream(in);
                                    // point aliases the static scratch buffer, and objectMatrix
                                    // is static too. Their contents are overwritten
                                    // on every use and do not survive between steps.
                                    int[] point = scratch;
                                    int[][] objMat = objectMatrix;
                                    // The stream holds a piece count as one signed byte. Each
                                    // piece then has int x, int y, short rotation, byte flags,
                                    // short Tables index, int key time and short key flags.
                                    pieceCount = dis.readByte();
                                    // The per-piece arrays are sized from pieceCount, a signed
                                    // byte, so a track can have at most 127 pieces.
                                    keyTimes = new int[pieceCount];
                                    keyFlags = new short[pieceCount];
                                    pieceObjectIds = new int[pieceCount];
                                    hitZones = new HitZone[pieceCount];
                                    Clock clock = OverlayScene.clock;
                                    for (int i = 0; i < pieceCount; i++) {
                                        int tx = dis.readInt();
                                        int ty = dis.readInt();
                                        short rot = dis.readShort();
                                        // This local is the per-piece flags byte, for the loop body
                                        // only. Bit 0 mirrors the piece, and the whole byte is
                                        // passed on to every point of the piece.
                                        byte flags = dis.readByte();
                                        int flipped = ((flags & 1) != 0) ? 1 : 0;
                                        // The stored short is an index into Tables.values, and the
                                        // value found there is the object id used for the layout
                                        // lookups.
                                        short objId = Tables.values[dis.readShort()];
                                        pieceObjectIds[i] = objId;
                                        clock.reset();
                                        // The piece transform is a move to (tx, ty), an optional x
                                        // mirror, then a rotation by -rot, where rot is a whole
                                        // number made into 16.16.
                                        GameCanvas.segmentReset(clock, tx, ty);
                                        if (flipped != 0) {
                                            GameCanvas.segmentConfigure(clock, -65536, 65536, 65536);
                                        }
                                        GameCanvas.segmentInit(clock, -(rot << 16), 65536);
                                        keyTimes[i] = dis.readInt();
                                        keyFlags[i] = dis.readShort();
                                        // Layout points are rows of {x, y, z, node id}. Only the
                                        // first three are copied, and w is set to 1.0, so
                                        // segmentSetValues can transform the point in place.
                                        int[][] pts = app.getLayoutItems(objId);
                                        for (int j = 0; j < pts.length; j++) {
                                            System.arraycopy(pts[j], 0, point, 0, 3);
                                            point[3] = 65536;
                                            GameCanvas.segmentSetValues(clock, point);
                                            int nodeId = pts[j][3];
                                            if (flipped != 0) {
                                                // A mirrored piece negates the node id of each of
                                                // its points.
                                                nodeId = -nodeId;
                                            }
                                            // The piece index i is stored with each point;
                                            // getPointId returns it later, which is how
                                            // curveTable, updateBoard and the markers map points
                                            // back to pieces.
                                            track.addPoint(point[0], point[1], point[2], nodeId, flags, i);
                                        }
                                        // Corners of the piece's footprint, transformed like its points
                                        int[] edges = app.getLayout(objId);
                                        objMat[0][0] = edges[0];
                                        objMat[0][1] = 0;
                                        objMat[0][2] = edges[1];
                                        objMat[0][3] = 65536;
                                        objMat[1][0] = edges[0];
                                        objMat[1][1] = 0;
                                        objMat[1][2] = edges[3];
                                        objMat[1][3] = 65536;
                                        objMat[2][0] = edges[2];
                                        objMat[2][1] = 0;
                                        objMat[2][2] = edges[1];
                                        objMat[2][3] = 65536;
                                        objMat[3][0] = edges[2];
                                        objMat[3][1] = 0;
                                        objMat[3][2] = edges[3];
                                        objMat[3][3] = 65536;
                                        GameCanvas.segmentSetValues(clock, objMat[0]);
                                        GameCanvas.segmentSetValues(clock, objMat[1]);
                                        GameCanvas.segmentSetValues(clock, objMat[2]);
                                        GameCanvas.segmentSetValues(clock, objMat[3]);
                                        hitZones[i] = new HitZone();
                                        // This is an axis-aligned box around the rotated corners.
                                        // Its minZ and maxZ hold z values, so hit zones lie in the
                                        // x/z plane.
                                        int x0 = Math.min(Math.min(objMat[0][0], objMat[1][0]), Math.min(objMat[2][0], objMat[3][0]));
                                        int y0 = Math.min(Math.min(objMat[0][2], objMat[1][2]), Math.min(objMat[2][2], objMat[3][2]));
                                        int x1 = Math.max(Math.max(objMat[0][0], objMat[1][0]), Math.max(objMat[2][0], objMat[3][0]));
                                        int y1 = Math.max(Math.max(objMat[0][2], objMat[1][2]), Math.max(objMat[2][2], objMat[3][2]));
                                        HitZone b = hitZones[i];
                                        HitZone bounds = b;
                                        int minX = x0; bounds.minX = minX;
                                        int minY = y0; bounds.minZ = minY;
                                        int maxX = x1; bounds.maxX = maxX;
                                        int maxY = y1; bounds.maxZ = maxY;
                                    }
                                    // This reads the field trackFlags, not the per-piece flags byte
                                    // declared inside the loop above. Bit 1 clear builds
                                    // the curve as closed, and bit 1 set also switches the start
                                    // and end to markers further down.
                                    track.computeCurve((trackFlags & 2) == 0);
                                    int numPoints = track.getPointCount();
                                    curveTable = new int[numPoints];
                                    int prevIdx = -1;
                                    int nextIdx = -1;
                                    int duration = 0;
                                    int t = 0;
                                    // Within each run of points of one piece, the key time rises
                                    // linearly from that piece's keyTimes toward the next piece's
                                    // (piece 0 after the last), one step per point. For example,
                                    // key times 0 and 10.0 over 4 points give 0, 2.5, 5.0 and 7.5.
                                    for (int i = 0; i < numPoints; i++) {
                                        if (prevIdx != track.getPointId(i)) {
                                            prevIdx = track.getPointId(i);
                                            nextIdx = (prevIdx + 1) % pieceCount;
                                            t = 0;
                                            duration = 0;
                                            // Counts how many consecutive points share this piece
                                            // id; that count is the number of steps between the
                                            // two key times.
                                            for (int k = i; prevIdx == track.getPointId(k); k++, duration++) {
                                            }
                                        }
                                        int dt = keyTimes[nextIdx] - keyTimes[prevIdx];
                                        int ppi = 0;
                                        int nodeNum = FixedMath.div(dt, duration << 16);
                                        curveTable[i] = keyTimes[prevIdx] + nodeNum * t;
                                        t++;
                                    }
                                    // A marker block follows: a short count, then per marker int
                                    // x, int y and a short Tables index giving its kind.
                                    short nPoints = dis.readShort();
                                    int[] pt = scratch;
                                    int[] xArr = new int[nPoints];
                                    int[] yArr = new int[nPoints];
                                    byte[] typeArr = new byte[nPoints];
                                    short[] numArr = new short[nPoints];
                                    boolean[] boolArr = new boolean[nPoints];
                                    for (int i = 0; i < nPoints; i++) {
                                        int px = dis.readInt();
                                        int py = dis.readInt();
                                        typeArr[i] = (byte) Tables.values[dis.readShort()];
                                        int dummy = py;
                                        // Each marker is assigned the first hit zone that contains
                                        // it (or -1) and projected onto the curve, giving its
                                        // lateral offset in pt[0] and its track position in pt[1].
                                        byte zoneId = findZoneAt(px, py, -1);
                                        numArr[i] = (short) zoneId;
                                        track.projectPoint(pt, px, py, zoneId);
                                        xArr[i] = pt[0];
                                        yArr[i] = pt[1];
                                        boolArr[i] = false;
                                    }
                                    tileLaterals = xArr;
                                    tilePositions = yArr;
                                    tileIds = numArr;
                                    tileKinds = typeArr;
                                    checkpointHit = boolArr;
                                    int runStart = 0;
                                    int runEnd = track.getTotalLength();
                                    // On a point-to-point track the run goes from the marker of
                                    // kind 21 to the one of kind 22, and only one lap is driven.
                                    if ((trackFlags & 2) != 0) {
                                        int idx = GameCanvas.indexOf(21, tileKinds);
                                        runStart = tilePositions[idx];
                                        idx = GameCanvas.indexOf(22, tileKinds);
                                        runEnd = tilePositions[idx];
                                        totalLaps = 1;
                                    }
                                    startPosition = runStart;
                                    endPosition = runEnd;
                                    requiredCheckpoints = 0;
                                    // Markers of kinds 4 and 5 are checkpoints, and each one
                                    // counts toward the mode 3 goal.
                                    for (int i = 0; i < tileKinds.length; i++) {
                                        if (tileKinds[i] == 4 || tileKinds[i] == 5) {
                                            requiredCheckpoints++;
                                        }
                                    }
                                } catch (IOException e) {
                                    // ignore
                                }
                                loadShortTables();
                                // This must follow loadShortTables. baseAngle is rowWidths[0] /
                                // rowWidths[63] in 16.16.
                                baseAngle = FixedMath.div(rowWidths[0] << 16, rowWidths[63] << 16);
                                // deltaAngle is (1.0 - baseAngle) / 63.0, so baseAngle + 63 *
                                // deltaAngle returns to 1.0 at the nearest row.
                                deltaAngle = FixedMath.div(65536 - baseAngle, 4128768);
                                curveValues = new int[64];
                                fillEdgeWidths();
                                columnHeights = new int[16];
                                rowHeights = new int[16];
                                columnTops = new int[16];
                                rowCounts = new int[16];
                                buildRowDistances();
                                // Needs requiredCheckpoints from the marker count above.
                                buildResourceMask();
                                loadProgress = 10;
                                loadStep++;
                                break;
                            case 3:
                                loadProgress = 15;
                                loadStep++;
                                break;
                            case 4:
                                if (loadResources(ticks)) {
                                    loadDelay = Integer.MAX_VALUE;
                                    // Once images are in, the road clip ends 15 px below the top
                                    // of dashboard frame 302.
                                    bottomLimit = app.getHeight() - Gfx.frameHeight(302, 0) + 15;
                                    loadStep++;
                                }
                                break;
                            case 5:
                                // Career races take the nitro count from the body upgrade; other
                                // races get one nitro.
                                nitroCount = app.isCareerRace() ? app.getBodyUpgrade() : 1;
                                loadProgress = 0x52;
                                loadStep++;
                                break;
                            case 6:
                                loadProgress = 0x54;
                                loadStep++;
                                break;
                            case 7:
                                loadProgress = 0x56;
                                loadStep++;
                                break;
                            case 8:
                                loadProgress = 0x58;
                                loadStep++;
                                break;
                            case 9:
                                int slot = app.getSelectedCar();
                                carPartIds = app.getCarPartIds(slot);
                                carPartNameIds = app.getCarPartNameIds(slot);
                                negativeTurnAnim = app.getCarSoundId(slot);
                                positiveTurnAnim = app.getCarEngineId(slot);
                                if (slot == 0) {
                                    // boostCodes is static, so these entries stay set for later
                                    // scenes. Both branches write all three, so they always match
                                    // the current slot.
                                    boostCodes[3] = 169;
                                    boostCodes[4] = 168;
                                    boostCodes[5] = 170;
                                } else {
                                    boostCodes[3] = 162;
                                    boostCodes[4] = 161;
                                    boostCodes[5] = 165;
                                }
                                sparkAnim = Gfx.newPopupMenu();
                                // The spark animation is kept ready but hidden until a collision
                                // involving the player shows it.
                                sparkAnim.play(171, true, false);
                                sparkAnim.active = false;
                                engineAnim = Gfx.newPopupMenu();
                                engineAnim.play(carPartIds[4], true, true);
                                exhaustAnim = Gfx.newPopupMenu();
                                exhaustAnim.play(carPartNameIds[4], true, true);
                                if (app.getBodyUpgrade() > 0) {
                                    // nitroAnim always exists and is only configured when some
                                    // level count is above 0.
                                    nitroAnim = Gfx.newPopupMenu();
                                    nitroAnim.play(180, true, true);
                                    nitroAnim.active = false;
                                } else {
                                    nitroAnim = Gfx.newPopupMenu();
                                }
                                skidAnim = Gfx.newPopupMenu();
                                skidAnim.play(160, false, true);
                                skidAnim.active = false;
                                dirtAnim = Gfx.newPopupMenu();
                                dirtAnim.play(189, false, true);
                                dirtAnim.active = false;
                                bannerAnim = Gfx.newPopupMenu();
                                bannerAnim.play(190, false, true);
                                bannerAnim.active = false;
                                flameAnim = Gfx.newPopupMenu();
                                boostSprite = Gfx.newPopupMenu();
                                boostSprite.play(191, false, true);
                                boostSprite.active = false;
                                wheelAnim = Gfx.newPopupMenu();
                                countdownPopup = Gfx.newPopupMenu();
                                loadProgress = 90;
                                loadStep++;
                                break;
                            case 10:
                                SceneManager items = app.getSceneManager();
                                items.load(mapDifficulty());
                                items.load(8);
                                app.playMusic(mapDifficulty());
                                loadProgress = 93;
                                loadStep++;
                                break;
                            case 11:
                                loadStep++;
                                break;
                            case 12:
                                // Loading is complete. In mode 7 the race is set up straight away;
                                // otherwise the record screen of state 2 waits for a key.
                                loadProgress = 100;
                                advancePhase();
                                break;
                            // setScene(0) leaves loadStep at -1, so the first pass lands here and
                            // begins again at step 0.
                            default:
                                loadStep = 0;
                                loadProgress = 0;
                                break;
                        }
                    }
                }
                GameCanvas.updateScrollers((long) ticks);
                break;
            case 3:
                // The intro lasts 3000 ms, after which advancePhase picks the script (4), the
                // countdown (5) or the race (6).
                introDuration = 3000;
                cameraX = getInterpolatedOffset();
                elapsedMs += ticks;
                if (elapsedMs < introDuration) {
                    // introProgress eases from 0 to 52.0 over the intro, so the flat road's top in
                    // paintScene climbs from 12 to 64 rows.
                    introProgress = FixedMath.mul(
                            FixedMath.fraction(0, introDuration, elapsedMs), 3407872);
                } else {
                    advancePhase();
                }
                // The board is updated during the intro too, so markers and events ahead exist
                // before the race starts.
                updateBoard();
                break;
            case 4:
            case 7:
            case 11:
                // ticks << 6 is ticks/1024 in 16.16. With 15728640 (240.0), 16 ticks moves 240 *
                // 16 / 1024 = 3.75 units, assuming FixedMath.mul is a 16.16 product.
                int slide = ticks << 6;
                // Kind 285 plays through once and then gives way to portraitId. Any other kind
                // besides portraitId is replaced at once.
                if ((portraitAnimation.currentAnim == 285 && !portraitAnimation.active)
                        || (portraitAnimation.currentAnim != 285 && portraitAnimation.currentAnim != portraitId)) {
                    portraitAnimation.play(portraitId, true, true);
                }
                portraitAnimation.update(ticks);
                // The banner moves through five states. 0 drops portraitX to 0, and 1 slides
                // dialogueX to 0. 2 waits for another path to set 3, and 3 slides out to negBounce.
                // 4 waits for the button animation, lifts to -portraitWidth, then advances the
                // state.
                switch (bonusState) {
                    case 0:
                        portraitX += FixedMath.mul(15728640, slide);
                        if (portraitX >= 0) {
                            portraitX = 0;
                            bonusState = 1;
                        }
                        break;
                    case 1:
                        // In mode 7 the band slides at 96.0 per unit of slide instead of 500.0, so
                        // the narrower band does not snap into place.
                        int bounce = gameMode == 7 ? 6291456 : 32768000;
                        dialogueX += FixedMath.mul(bounce, slide);
                        if (dialogueX >= 0) {
                            dialogueX = 0;
                            bonusState = 2;
                        }
                        break;
                    case 3:
                        int negBounce = gameMode == 7 ? -3145728 : -(app.getWidth() << 16);
                        int slideSpeed = gameMode == 7 ? 6291456 : 32768000;
                        dialogueX -= FixedMath.mul(slideSpeed, slide);
                        if (dialogueX < negBounce) {
                            dialogueX = negBounce;
                            bonusState = 4;
                        }
                        break;
                    case 4:
                        // The band waits for the one-shot exit animation started by handleKeys to
                        // finish before the portrait leaves.
                        if (!portraitAnimation.active) {
                            portraitX -= FixedMath.mul(15728640, slide);
                            if (portraitX < -portraitWidth) {
                                portraitX = -portraitWidth;
                                advancePhase();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                updateRace(ticks);
                break;
            case 6:
                if (gameMode == 7) {
                    Actor player = this.player;
                    // eventDuration stops just below zero, and a negative value means it has run out.
                    if (eventDuration >= 0) {
                        eventDuration -= ticks;
                    }
                    // Events chain 1, 2, 3, 5, 6, 7, and there is no 4. 245760 is 3.75 in
                    // 16.16. In 3, if busyCount is nonzero, the move to 5 waits and effectFlags
                    // becomes 3 unless its bit 0 is set.
                    switch (eventType) {
                        case 1:
                            if (player.isGrounded() && player.getSpeed() < 245760) {
                                setEvent(2);
                            }
                            break;
                        case 2:
                            if (eventFired && eventDuration < 0) {
                                setEvent(3);
                            }
                            break;
                        case 3:
                            if (eventDuration < 0) {
                                if (busyCount == 0) {
                                    setEvent(5);
                                } else if ((effectFlags & 1) == 0) {
                                    effectFlags = 3;
                                }
                            }
                            break;
                        case 5:
                            if (eventFired && eventDuration < 0) {
                                setEvent(6);
                            }
                            break;
                        case 6:
                            // Unlike the others, this step advances while eventEntity has not
                            // expired.
                            if (eventFired && !eventEntity.isExpired()) {
                                setEvent(7);
                            }
                            break;
                        case 7:
                            if (eventFired && eventDuration < 0) {
                                finishResult = 1;
                                advancePhase();
                            }
                            break;
                        default:
                            break;
                    }
                    int dt = ticks << 6;
                    int maxX = app.getWidth() - 8;
                    GameCanvas.wrapTextSlot(0, bannerTextId, 1, maxX);
                    // 4587520 is 70.0 in 16.16. State 0 raises bannerOffsetY to 0. State 2 lowers
                    // it to -35 and holds it there at -2293760.
                    switch (bannerState) {
                        case 0:
                            bannerOffsetY += FixedMath.mul(4587520, dt);
                            if (bannerOffsetY > 0) {
                                bannerOffsetY = 0;
                                bannerState = 1;
                            }
                            break;
                        case 2:
                            bannerOffsetY -= FixedMath.mul(4587520, dt);
                            if ((bannerOffsetY >> 16) <= -35) {
                                bannerOffsetY = -2293760;
                                // Pending text replaces the banner only once the bar is fully
                                // hidden and the race runs; showQueuedBanner then slides it back
                                // in.
                                if (pendingBannerTextId != -1 && gameState == 6) {
                                    showQueuedBanner();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                updateRace(ticks);
                break;
            case 8:
            case 9:
            case 10:
                updateRace(ticks);
                // In state 10 the cooldown is worked down while comboTimer is above 0, and only
                // then does the state advance.
                if (gameState == 10) {
                    if (comboTimer > 0) {
                        reduceCooldown(ticks);
                    } else {
                        advancePhase();
                    }
                }
                break;
            // In mode 7 the scene then leaves through state 15; otherwise the results popup of
            // state 13 opens.
            case 12:
                if (!GameCanvas.isFadeRunning()) {
                    if (gameMode == 7) {
                        setScene(15);
                    } else {
                        setScene(13);
                    }
                }
                break;
            case 14:
                GameCanvas.updateScrollers((long) ticks);
                break;
            // Checks run in order: exit, career race (else the main menu), mode 6 first completion,
            // cup completed, then first launch or no input lock. Only the final branch clears the
            // lock and saves progress.
            case 15:
                app.clearKeys();
                if (GameScene.isExitRequested()) {
                    GameCanvas.queueScreen(0, 6);
                } else if (app.isCareerRace()) {
                    if (gameMode == 6 && firstCompletion) {
                        GameCanvas.queueScreen(0, 22);
                    } else if (cupCompleted) {
                        GameCanvas.queueScreen(0, 23);
                    } else if (GameScene.isFirstLaunch()) {
                        GameCanvas.queueScreen(0, 21);
                    } else if (!GameScene.isInputLocked()) {
                        GameCanvas.queueScreen(0, 21);
                    } else {
                        GameScene.setInputLocked(false);
                        GameScene.setKeysHeld(true);
                        app.saveCareer();
                        GameCanvas.queueScreen(0, 20);
                    }
                } else {
                    GameCanvas.queueScreen(0, 6);
                }
                break;
            default:
                break;
        }
        // cooldown drives the lap result box; paintHud draws the box while it is positive.
        if (cooldown > 0) {
            cooldown -= ticks;
        }
        // updateTimers runs after the state logic, so the HUD bits match the state just entered.
        updateTimers(ticks);
    }

    private void updateRace(int elapsed) {
        int mode = this.gameMode;
        // introPhase -1 means no intro. Phase 0 fades in over 1250 ms, phase 1 waits until
        // countdownPopup stops showing, and phase 2 starts phase 6 and fades back out.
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
                    if (countdownPopup.active) {
                        countdownPopup.update(elapsed);
                        break;
                    }
                    introPhase = 2;
                    setScene(6);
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
            // During phases 0 and 1 no race logic runs. On the frame that enters phase 2, the race
            // logic runs in the same call.
            if (introPhase != 2) {
                return;
            }
        }
        if (comboTimer > 0) {
            reduceCooldown(elapsed);
        }
        // In mode 3 the clock runs only while racing. At zero the race is lost unless every
        // checkpoint was passed; the win itself is set in updateVehicles.
        if (mode == 3) {
            if (gameState == 6) {
                timeLeft -= elapsed;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    if (checkpointCount < requiredCheckpoints) {
                        finishResult = 2;
                        advancePhase();
                    }
                }
            }
        } else if (mode == 5) {
            // Mode 5 ends when actorPool[1]'s relative distance, scaled by about 1.094, passes 50.0
            // either way. Above gives result 1, below gives result 2.
            int distanceAhead = FixedMath.mul(actorPool[1].getRelativeDistance(), 71670);
            if (distanceAhead > 3276800) {
                finishResult = 1;
                advancePhase();
            } else if (distanceAhead < -3276800) {
                finishResult = 2;
                advancePhase();
            }
        }
        // Once a result is set, 2000 ms of fade run with player flag 1024 set, and only then is
        // advancePhase called.
        if (finishResult != 0) {
            // loadProgress is reused as the finish clock. It still holds 100 from loading, so
            // about 1900 ms of fade run before the next phase.
            loadProgress += elapsed;
            if (loadProgress < 2000) {
                introProgress = fadeCurve(loadProgress << 6);
                player.setFlag(1024);
            } else {
                advancePhase();
            }
        }
        // Steering, physics, collisions and effects run only in state 6; states 5, 8, 9 and 10
        // stop here.
        if (gameState != 6) {
            return;
        }

        // step is elapsed / 1024 in 16.16 (elapsed << 6): with 16 ms it is 0.015625, and every
        // rate below is multiplied by it.
        int step = elapsed << 6;

        // dust particles at both road edges
        boolean dustOff = (effectFlags & 1) != 0;
        int distance = player.getPosition();
        int speed = player.getSpeed();
        int travelled = FixedMath.mul(speed, step);
        TrackSpline carTrack = player.getTrack();
        // Road attributes are read 10.0 ahead of the car, where the cars spawn. Attribute bit 2 or
        // lookaheadDone suppresses dust.
        int segment = carTrack.wrapDistance(distance + 655360);
        int attributes = carTrack.getPointFlags(carTrack.findSegment(segment));
        boolean dusty = !lookaheadDone && (attributes & 2) == 0;
        if (!dustOff && dusty) {
            // Below 2.5 speed the left dust counts time; above it, it counts distance travelled.
            // Either budget reaching zero spawns a puff and draws a new budget.
            if (speed < 163840) {
                leftDustTime -= elapsed;
            } else {
                leftDustDistance -= travelled;
            }
            if (leftDustTime <= 0 || leftDustDistance <= 0) {
                // Puffs spawn at lateral -1.1 plus 0 to 0.8 on the left and 1.1 minus 0 to 0.8 on
                // the right; 1.1 is the road edge used throughout this class.
                acquireVehicle(7, -1, segment, -72089 + app.randomRange(0, 52428));
                leftDustTime = randomDelayMs();
                leftDustDistance = scaledRandom(786432, 5324800);
            }
            // The right puff is only added above 6.25 speed.
            if (speed > 409600) {
                if (speed < 163840) {
                    rightDustTime -= elapsed;
                } else {
                    rightDustDistance -= travelled;
                }
                if (rightDustTime <= 0 || rightDustDistance <= 0) {
                    acquireVehicle(6, -1, segment, 72089 - app.randomRange(0, 52428));
                    rightDustTime = randomDelayMs();
                    rightDustDistance = scaledRandom(786432, 5324800);
                }
            }
        }

        // steering input
        int speedRatio = player.getSpeedRatio();
        int maxSteer = steerMax << 3;
        int steer = steerValue;
        int steerRange;
        // Steering range shrinks as the speed ratio rises: steerMax divided by the ratio, capped
        // at 8 x steerMax. A ratio of 0.5 gives twice steerMax, and ratio 0 skips the
        // division.
        if (speedRatio == 0) {
            steerRange = maxSteer;
        } else {
            steerRange = Math.min(FixedMath.div(steerMax, speedRatio), maxSteer);
        }
        // Steering changes only while the finish flag 1024 is clear or the car still moves.
        if (!player.hasFlag(1024) || player.getSpeed() > 0) {
            if (hasFlag(1)) {
                // One direction key moves steer down by steerAcceleration per unit of step and the
                // other moves it up, each clamped to the range; with no key, steer returns toward
                // 0 at steerReturn without passing it.
                if ((steer -= FixedMath.mul(steerAcceleration, step)) < -steerRange) {
                    steer = -steerRange;
                }
            } else if (hasFlag(2)) {
                if ((steer += FixedMath.mul(steerAcceleration, step)) > steerRange) {
                    steer = steerRange;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    if ((steer -= FixedMath.mul(steerReturn, step)) < 0) {
                        steer = 0;
                    }
                } else if ((steer += FixedMath.mul(steerReturn, step)) > 0) {
                    steer = 0;
                }
            }
        }
        int pos = player.getPos();
        int minPos = player.getMinPos();
        int maxPos = player.getMaxPos();
        // At a lateral limit set by slideBlocks, steering further into it is cut to 0.7 of its
        // value.
        if (steer > 0 && pos >= maxPos || steer < 0 && pos <= minPos) {
            steer = FixedMath.mul(steer, 45875);
        }
        steerValue = steer;
        // The camera tilts by an eighth of the steering, in the opposite sense.
        cameraTilt = -(steer >> 3);
        player.settle();

        // sideways movement from steering and curves
        int move;
        // While drifting, sideways movement follows balanceAngle at about 0.03 per unit instead of
        // the steering.
        if (balancing) {
            move = FixedMath.mul(1966, balanceAngle);
        } else {
            int ratio = player.getSpeedRatio();
            // move = steer / steerMax times the speed ratio times 2.0 times step, so a full steer
            // at full speed moves 2.0 per unit of step.
            move = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(steerValue, steerMax), ratio), 131072), step);
        }
        int drift = 0;
        int curve = player.getCurve();
        if (balancing) {
            if (curve == 0) {
                // A drift also ends by itself as soon as the road is straight.
                finishRound();
            }
        } else {
            int curveIndex = player.getCurve();
            int force;
            if (curveIndex == 0) {
                force = 0;
            } else {
                // The pull is curveForce for the curve strength times speed times about 0.148, in
                // the direction opposite the curve's sign. For example, strength 2 at speed 10.0
                // gives 1.2 * 1.48, about 1.78.
                int speedFactor = FixedMath.mul(player.getSpeed(), 9709);
                int amount = FixedMath.mul(curveForce[Math.abs(curveIndex)], speedFactor);
                force = curveIndex > 0 ? -amount : amount;
            }
            drift = FixedMath.mul(force, step);
        }
        // Steering with the curve scales the pull by turnAssist and then by 0.8.
        if (curve < 0 && hasFlag(1) || curve > 0 && hasFlag(2)) {
            drift = FixedMath.mul(FixedMath.mul(drift, turnAssist), 52428);
        }
        int driftRate;
        // curveDrift eases toward the pull at 0.225 per unit on straights and 0.75 in curves.
        if (curve == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        // A change of sign drops the old drift at once instead of easing through zero.
        if (drift < 0 && curveDrift > 0 || drift > 0 && curveDrift < 0) {
            curveDrift = 0;
        }
        if (curveDrift < drift) {
            curveDrift += FixedMath.mul(driftRate, step);
            if (curveDrift > drift) {
                curveDrift = drift;
            }
        } else if (curveDrift > drift) {
            curveDrift -= FixedMath.mul(driftRate, step);
            if (curveDrift < drift) {
                curveDrift = drift;
            }
        }
        int oldPos = player.getPos();
        int newPos;
        if (player.isAirborne()) {
            // Airborne cars take only half of the steering movement.
            newPos = oldPos + (move >> 1);
        } else {
            newPos = oldPos + move;
        }
        newPos = newPos + curveDrift + FixedMath.mul(player.getPushSpeed(), step);
        // A side-hit shove moves the car and decays by 0.6 per unit until it stops.
        if (bumpVelocity != 0) {
            newPos += FixedMath.mul(bumpVelocity, step);
            if (bumpVelocity > 0) {
                bumpVelocity -= FixedMath.mul(39321, step);
                if (bumpVelocity < 0) {
                    bumpVelocity = 0;
                }
            } else {
                bumpVelocity += FixedMath.mul(39321, step);
                if (bumpVelocity > 0) {
                    bumpVelocity = 0;
                }
            }
        }
        // The lateral speed recorded is this frame's displacement divided by step; the side-hit
        // strength in the collision code reads it.
        player.setLateralSpeed(FixedMath.div(newPos - oldPos, step));
        advanceScroll(player.getLateralSpeed());
        player.setPos(newPos);
        // Inside ±1.1 the player is on the road and flag 2048 is clear; outside it the flag is
        // set.
        if (newPos >= -72089 && newPos <= 72089) {
            player.clearFlag(2048);
        } else {
            player.setFlag(2048);
            // leaving the road sends one of the side cars off its lane
            if (itemCount > 0 && !sideCarTriggered) {
                sideCarTriggered = true;
                int sideIndex = app.randomRange(0, itemCount - 1);
                Actor sideCar;
                // Walks forward from a random slot, wrapping, to the next filled slot. This needs
                // at least one non-null entry whenever itemCount is above 0, or the loop never
                // ends.
                for (sideCar = items[sideIndex]; sideCar == null; sideCar = items[sideIndex]) {
                    sideIndex = (sideIndex + 1) % items.length;
                }
                sideCar.changeLane();
            }
        }

        // timed event against the rival
        eventBlock: {
            if (actionTimer > 0) {
                actionElapsed += elapsed;
                actionTimer -= elapsed;
                if (actionPhase == 1) {
                    int lead = rival.getDistanceToPlayer();
                    int lateralGap = Math.abs(rival.getLateralGap());
                    // The rival must stay 0 to 4.0 ahead and within 0.4 sideways during phase 1,
                    // or the action is dropped.
                    if (lead < 0 || lead > 262144 || lateralGap > 26214) {
                        stopAction();
                        break eventBlock;
                    }
                }
                if (actionTimer <= 0) {
                    switch (actionPhase) {
                        case 1:
                            actionPhase = 2;
                            actionTimer = 3000;
                            bannerAnim.active = true;
                            boostSprite.play(191, true, false);
                            break;
                        case 2:
                            stopAction();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (actionPhase) {
                        case 1:
                            bannerAnim.update(elapsed);
                            break;
                        case 2:
                            bannerAnim.update(elapsed);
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
                for (int n = 0; n < 3; n++) {
                    shakeOffsets[n] = 0;
                }
            }
            int charge;
            // With checked[1] set the charge refills at 5.0 per unit, otherwise at 0.55, capped at
            // 100.0.
            if (GameScene.checked[1]) {
                charge = nitroCharge + FixedMath.mul(327680, step);
            } else {
                charge = nitroCharge + FixedMath.mul(36044, step);
            }
            if (charge >= 6553600) {
                charge = 6553600;
            }
            // The hint shows for 3000 ms when the charge crosses 50.0, crosses three drain units
            // (just under 50.0), or reaches 100.0.
            int threshold = FixedMath.mul(1091829, 196608);
            if (nitroCharge < 3276800 && charge > 3276800 || nitroCharge < threshold && charge > threshold
                    || nitroCharge < 6553600 && charge == 6553600) {
                nitroHintTimer = 3000;
            }
            nitroCharge = charge;
        } else if (!nitroBlocked) {
            // While boosting and not blocked, the charge drains at about 16.66 per unit; at zero
            // the boost ends.
            nitroCharge -= FixedMath.mul(1091829, step);
            if (nitroCharge < 0) {
                nitroCharge = 0;
                player.setBoosting(false);
            }
        }
        int boostRatio = player.getSpeedRatio();
        boolean boosting = player.isBoosting() && !nitroBlocked;
        // Flames need a speed ratio above 0.6 while boosting, or a drift-bonus boost.
        boolean flames = boosting && boostRatio > 39321 || nitroBlocked;
        if (boosting && !nitroAnim.active) {
            nitroAnim.active = true;
        } else if (!boosting && nitroAnim.active) {
            nitroAnim.active = false;
        } else if (boosting) {
            nitroAnim.update(elapsed);
        }
        if (flames && !flameAnim.active) {
            flameAnim.active = true;
        } else if (!flames && flameAnim.active) {
            flameAnim.active = false;
        } else if (flames) {
            flameAnim.update(elapsed);
        }
        if (boosting) {
            // The boost shake grows with boost time, and the offsets are the amplitude >> 13 in
            // both directions.
            int amplitude = FixedMath.fraction(0, 12582912, player.getBoostTime() << 6);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = app.randomRange(-(amplitude >> 13), amplitude >> 13);
            }
        }

        // skid and off-road effects
        int curveNow = player.getCurve();
        int roadPos = player.getPos();
        boolean leftOff = false;
        boolean rightOff = false;
        boolean leftSkid = false;
        boolean rightSkid = false;
        // While the car is spinning no skid or dirt effect starts.
        if (!player.isSpinning()) {
            if (roadPos >= -72089 && roadPos <= 72089) {
                // Pulling away below 0.2 speed ratio, accelerating without braking, skids both
                // sides; drifting does too.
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
        if (offRoad && !dirtAnim.active) {
            dirtAnim.active = true;
        }
        // Skids and dirt never show together; leaving the road swaps the skid for dirt.
        if (skidding && !offRoad && !skidAnim.active) {
            skidAnim.active = true;
        }
        if (!offRoad && dirtAnim.active) {
            dirtAnim.active = false;
        }
        if ((!skidding || offRoad) && skidAnim.active) {
            skidAnim.active = false;
        }
        skidAnim.update(elapsed);
        dirtAnim.update(elapsed);

        // how long a steering key is held, signed by direction
        int hold = holdTime;
        int newHold;
        if (hasFlag(1)) {
            if (hold > 0) {
                hold = 0;
            }
            newHold = hold - FixedMath.mul(65536, step);
        } else if (hasFlag(2)) {
            if (hold < 0) {
                hold = 0;
            }
            newHold = hold + FixedMath.mul(65536, step);
        } else {
            newHold = 0;
        }
        holdTime = newHold;
        // Sound 9 plays every frame that the player stands still during the race before finishing.
        if (gameState == 6 && player.getSpeed() == 0 && !player.hasFlag(1024)) {
            app.playSound(9);
        }
        // Actors move first, then both lists are re-sorted, so the collision pairs and the HUD use
        // this frame's positions.
        updateVehicles(elapsed);
        sortRankedByPosition();
        if (standings != null) {
            sortOrderedByPlace();
        }

        // collisions between cars, then target picking for traffic
        Actor[] cars = this.cars;
        int count = cars.length;
        // Each active car that is not a static obstacle (flag 16) tests only the next three active
        // cars after it in array order, wrapping at the end. So the order of cars decides which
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
                        // A pair is tested only when both are collidable and within 3.0 of the
                        // player, and the other is 0 to 0.9 ahead and within 0.9 sideways; only
                        // then are the boxes computed.
                        if (car.isCollidable() && otherCar.isCollidable()
                                && car.getRelativeDistance() <= 196608 && otherCar.getRelativeDistance() <= 196608) {
                            int ahead = car.distanceTo(otherCar);
                            if (ahead <= 58982 && ahead >= 0 && Math.abs(car.lateralOffset(otherCar)) <= 58982) {
                                computeBounds(car, carBounds);
                                computeBounds(otherCar, otherBounds);
                                touching = carBounds[1] <= otherBounds[3] && otherBounds[1] <= carBounds[3]
                                        && carBounds[0] <= otherBounds[2] && otherBounds[0] <= carBounds[2];
                            }
                        }
                        if (touching) {
                            if (car.isLocal() || otherCar.isLocal()) {
                                app.playSound(8);
                                app.vibrate(10);
                            }
                            collision: {
                                // Against an obstacle, its reward value is used as a loss
                                // fraction: the car keeps 1 - impact of its speed and the obstacle
                                // gets 1.1 times the car's new speed. For example, impact 0.25 at
                                // 8.0 leaves 6.0 and gives the obstacle 6.6; above 0.5 the car
                                // also starts reaction 6.
                                if (otherCar.hasFlag(16)) {
                                    // hit a static obstacle
                                    car.setCollided(true);
                                    otherCar.setCollided(true);
                                    int impact = app.getObjectReward(otherCar.getType());
                                    int remaining = 65536 - impact;
                                    if (car == player) {
                                        setZoomTarget(impact);
                                    }
                                    int newCarSpeed = Math.max(0, FixedMath.mul(car.getSpeed(), remaining));
                                    int obstacleSpeed = Math.max(0, FixedMath.mul(newCarSpeed, 72089));
                                    car.setSpeed(newCarSpeed);
                                    otherCar.setSpeed(obstacleSpeed);
                                    if (impact > 32768) {
                                        car.startReaction(6, 1);
                                    }
                                    otherCar.onStruck();
                                    // In mode 4 each obstacle the player hits adds to the distance
                                    // score.
                                    if (car == player && gameMode == 4) {
                                        advanceDistance(otherCar.getType());
                                    }
                                } else {
                                    int carWidth = car.getWidth();
                                    int carLength = car.getCollisionLength();
                                    int otherWidth = otherCar.getWidth();
                                    int otherLength = otherCar.getCollisionLength();
                                    int trackLength = track.getTotalLength();
                                    int gap = otherCar.getPosition() - car.getPosition();
                                    // The gap is taken the short way around the loop.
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
                                        // A spark already playing is left alone; otherwise it
                                        // starts midway between the two cars, 12 px above the
                                        // other car.
                                        if (!sparkAnim.active) {
                                            sparkX = car.getScreenX() + otherCar.getScreenX() >> 1;
                                            if (car.isLocal()) {
                                                sparkOnFirst = true;
                                                sparkY = otherCar.getScreenY() - 12;
                                            } else if (otherCar.isLocal()) {
                                                sparkOnFirst = false;
                                                sparkY = otherCar.getScreenY() - 12;
                                            }
                                            sparkAnim.play(171, true, false);
                                            sparkAnim.active = true;
                                        }
                                    }
                                    // Front or rear hit when the lateral gap is below half the
                                    // summed widths and the track gap beyond half the summed
                                    // lengths; anything else counts as a side hit.
                                    if (Math.abs(otherCar.getPos() - car.getPos()) < carWidth + otherWidth >> 1
                                            && Math.abs(gap) > carLength + otherLength >> 1) {
                                        // front or rear hit
                                        int carX = car.getPos();
                                        int otherX = otherCar.getPos();
                                        int carReaction;
                                        int otherReaction;
                                        int carSide;
                                        int otherSide;
                                        // Head-on, the car takes reaction 6 (11 with flag 4) and
                                        // the other 5 at 40 percent or 6 otherwise, both on the
                                        // same side; from behind they take 6 and 7 on opposite
                                        // sides.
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
                                            otherSide = (carSide = otherX < carX ? 1 : 0) == 0 ? 1 : 0;
                                        }
                                        // Flag 8388608 cars take no reaction; alignBlocks steers
                                        // them toward the other car instead.
                                        if (car.hasFlag(8388608) || otherCar.hasFlag(8388608)) {
                                            if (car.hasFlag(8388608)) {
                                                alignBlocks(car, otherCar);
                                                carReaction = -1;
                                            }
                                            if (otherCar.hasFlag(8388608)) {
                                                alignBlocks(otherCar, car);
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
                                        // Unless checked[2] is set, the player stumbles instead of
                                        // getting a zoom when hitting a car that is not type 8 or
                                        // 9 and not in state 6 or 7, either while drifting or when
                                        // that car has behaviour 1 and the player is above 7.5.
                                        playerHit: {
                                            if (car == local) {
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
                                                // Impact speed adds the speeds head-on and subtracts
                                                // them otherwise, scaled by about 0.133 and capped
                                                // at 1.0.
                                                setZoomTarget(Math.min(65536, FixedMath.mul(impactSpeed, 8738)));
                                            }
                                        }
                                        int carNewSpeed;
                                        int otherNewSpeed;
                                        if (!car.hasFlag(8388608) && !otherCar.hasFlag(8388608)) {
                                            if (Actor.areOncoming(car, otherCar)) {
                                                // Head-on against the player as the other car,
                                                // speeds and positions stay as they are.
                                                if (otherCar == player) {
                                                    break collision;
                                                }
                                                // Head-on, the car keeps 0.3 of its speed and the
                                                // other is sent back at the car's full speed.
                                                carNewSpeed = FixedMath.mul(carSpeed, 19660);
                                                otherNewSpeed = -FixedMath.mul(carSpeed, 65536);
                                            } else {
                                                if (car == local) {
                                                    setZoomTarget(Math.min(65536, FixedMath.mul(carSpeed - otherSpeed, 8738)));
                                                }
                                                // From behind, the car drops to 0.9 of the other's
                                                // speed and the other gains 0.05 of the car's; a
                                                // non-player car is also pushed aside by 3.3 times
                                                // its lateral gap over 0.3, capped at 1.0.
                                                carNewSpeed = Math.max(0, FixedMath.mul(otherSpeed, 58982));
                                                otherNewSpeed = otherSpeed + Math.max(0, FixedMath.mul(carSpeed, 3276));
                                                if (otherCar != local) {
                                                    int pushFromX = car.getPos();
                                                    int pushToX = otherCar.getPos();
                                                    int push = Math.min(FixedMath.div(Math.abs(pushFromX - pushToX), 19660), 65536);
                                                    if (pushFromX > pushToX) {
                                                        otherCar.pushSideways(-FixedMath.mul(216268, push));
                                                    } else {
                                                        otherCar.pushSideways(FixedMath.mul(216268, push));
                                                    }
                                                }
                                            }
                                        } else {
                                            Actor heavy;
                                            Actor light;
                                            int lightSpeed;
                                            // With a flag 8388608 car, the light car keeps 0.55 of
                                            // its speed, and the heavy one gets -0.8 of that speed
                                            // head-on or 0.8 plus 0.55 * 0.3 of it otherwise; the
                                            // heavy car is pushed away by 2.2 * 0.16 of the light
                                            // car's speed.
                                            if (car.hasFlag(8388608)) {
                                                heavy = car;
                                                light = otherCar;
                                                lightSpeed = otherSpeed;
                                            } else {
                                                heavy = otherCar;
                                                light = car;
                                                lightSpeed = carSpeed;
                                            }
                                            int reduced = FixedMath.mul(lightSpeed, 52428);
                                            int keptSpeed = FixedMath.mul(lightSpeed, 36044);
                                            int bounceSpeed;
                                            if (Actor.areOncoming(heavy, light)) {
                                                bounceSpeed = -reduced;
                                            } else {
                                                bounceSpeed = reduced + FixedMath.mul(keptSpeed, 19660);
                                            }
                                            int heavyX = heavy.getPos();
                                            int lightX = light.getPos();
                                            int push = FixedMath.mul(144179, FixedMath.mul(lightSpeed, 10485));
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
                                        // The other car is placed the car's collision length plus
                                        // 0.1 ahead, which separates the two along the track.
                                        otherCar.setPosition(car.getPosition() + (car.getCollisionLength() + 6553));
                                    } else {
                                        // side hit
                                        int sideCurve = car.getCurve();
                                        int carX = car.getPos();
                                        int otherX = otherCar.getPos();
                                        int carLat = car.getLateralSpeed();
                                        int otherLat = otherCar.getLateralSpeed();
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
                                        // Strength is 0 below a total lateral speed of 1.0, 1
                                        // below 2.0 and 2 otherwise; the faster-moving car gets
                                        // one less, and -1 means no reaction.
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
                                        if (outer != null) {
                                            int percent = app.randomPercent();
                                            // In a curve, the outer car above 5.0 speed gets
                                            // reaction 2 at 40 percent while the strength is below
                                            // 2.
                                            if (percent < 40 && outer.getSpeed() > 327680 && strength < 2) {
                                                if (car == outer) {
                                                    carReaction = 2;
                                                } else {
                                                    otherReaction = 2;
                                                }
                                            }
                                        }
                                        if (car.hasFlag(8388608)) {
                                            alignBlocks(car, otherCar);
                                        } else if (otherCar.hasFlag(8388608)) {
                                            alignBlocks(otherCar, car);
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
                                        // When the player touches a flag-4 car side to side above
                                        // 1.875 speed, it is shoved away at 1.5, or 1.8 if that
                                        // car also has flag 16777216.
                                        if ((car == local || otherCar == local) && (car.hasFlag(4) || otherCar.hasFlag(4))) {
                                            Actor other = car == local ? otherCar : car;
                                            int localSpeed = local.getSpeed();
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
                                        // first to slideBlocks; otherwise the car nearer the player
                                        // goes first. The flag tells whether that first car is on
                                        // the left.
                                        if (carPos < otherPos) {
                                            if (car == local) {
                                                slideBlocks(car, carPos, carHalf, otherCar, otherHalf, true);
                                            } else if (otherCar == local) {
                                                slideBlocks(otherCar, otherPos, otherHalf, car, carHalf, false);
                                            } else {
                                                int localPos;
                                                if (Math.abs((localPos = local.getPos()) - carPos) < Math.abs(localPos - otherPos)) {
                                                    slideBlocks(car, carPos, carHalf, otherCar, otherHalf, true);
                                                } else {
                                                    slideBlocks(otherCar, otherPos, otherHalf, car, carHalf, false);
                                                }
                                            }
                                        } else if (car == local) {
                                            slideBlocks(car, carPos, carHalf, otherCar, otherHalf, false);
                                        } else {
                                            int localPos;
                                            if (otherCar != local && Math.abs((localPos = local.getPos()) - carPos) < Math.abs(localPos - otherPos)) {
                                                slideBlocks(car, carPos, carHalf, otherCar, otherHalf, false);
                                            } else {
                                                slideBlocks(otherCar, otherPos, otherHalf, car, carHalf, true);
                                            }
                                        }
                                        // Both lateral speeds are zeroed after a side hit, so the
                                        // next frame does not read the speed that caused it.
                                        car.setLateralSpeed(0);
                                        otherCar.setLateralSpeed(0);
                                    }
                                }
                            }
                            car.afterCollision();
                            otherCar.afterCollision();
                        }
                    }
                    offset++;
                }
                int followGap = 0;
                int overtakeGap = 0;
                // Flag-1 cars within 3.0 of the player that match flag 14 and lack a follow or
                // overtake target search for one.
                if (car.hasFlag(1) && car.getRelativeDistance() < 196608
                        && (car.getFollowTarget() == null || car.getOvertakeTarget() == null) && car.hasFlag(14)) {
                    if (car.getBehavior() == 0) {
                        // Behaviour 0 cars search only forward; that loop leaves only through
                        // continue carLoop, so the backward search below is reached by other
                        // behaviours only.
                        int searchOffset = 0;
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
                                // A candidate must be -0.9 to 6.4 ahead and within 0.8 sideways.
                                // Cars with flag 12 pick the nearest non-flag-12, non-local flag-2
                                // car to overtake, and otherwise the nearest car to follow.
                                if (candidateAhead > -58982 && candidateAhead < 419430 && candidateSide < 52428) {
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
                    int found = 0;
                    int backOffset = 0;
                    // The backward search looks at up to three flag-1 cars behind and follows the
                    // first one that has this car 0 to 6.4 ahead within 0.8 sideways.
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
            // alertTimer cycles through 300 ms; paintHud shows the meter during the grace time
            // only while it is above 150, which makes the meter blink.
            alertTimer -= elapsed;
            if (alertTimer <= 0) {
                alertTimer = 300;
            }
            if (balanceDelay > 0) {
                balanceDelay -= elapsed;
            } else {
                Actor rider = player;
                int angle = balanceAngle;
                int direction = balanceDirection;
                // The lean direction follows the angle's sign, so an unanswered lean keeps growing
                // away from zero.
                if (angle < 0 && direction == 1) {
                    direction = -1;
                } else if (angle > 0 && direction == -1) {
                    direction = 1;
                }
                if (!GameScene.checked[0]) {
                    // The lean grows at 0.5 plus 0.45 times its size per unit, and a held key
                    // counters it at 1.75.
                    angle += direction * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(angle)), step);
                    if (holdLeft) {
                        angle -= FixedMath.mul(114688, step);
                    } else if (holdRight) {
                        angle += FixedMath.mul(114688, step);
                    }
                }
                // Within ±0.5 the car counts as balanced, and balanced travel scores double.
                balanced = Math.abs(angle) <= 32768;
                int riderTravel = FixedMath.mul(rider.getSpeed(), step);
                if (balanced) {
                    driftAccum += FixedMath.mul(131072, riderTravel);
                } else {
                    driftAccum += riderTravel;
                }
                // The badge shows the running score, driftAccum >> 12; for example, 10.0 travelled
                // while balanced gives 20.0, shown as 320.
                startPhase(driftAccum >> 12, 2);
                // The drift fails at a lean of 1.0, below 2.5 speed, or on a crash; the badge
                // drops and the player stumbles.
                if (Math.abs(angle) >= 65536 || rider.getSpeed() < 163840 || rider.isCrashed()) {
                    resetPhase();
                    resetPointer();
                    player.stumble();
                }
                balanceAngle = angle;
                balanceDirection = direction;
            }
        } else if (balanceEndTimer >= 0) {
            // After a drift, balanceEndTimer keeps the meter bit on for one second.
            balanceEndTimer += elapsed;
            if (balanceEndTimer >= 1000) {
                balanceEndTimer = -1;
            }
        }

        // baseLevel times the speed ratio scrolls the backdrop, so curves pan the sky.
        int swayScale = FixedMath.mul(elapsed << 16, 65);
        if (baseLevel != 0 && player.getSpeed() > 0) {
            advanceScroll(FixedMath.mul(FixedMath.mul(baseLevel << 12, player.getSpeedRatio()), swayScale));
        }
        // baseLevel is applied above before it is read again, so the sway always uses the previous
        // frame's reading.
        baseLevel = integrateCurve();
        fillSampleHeights();
        cameraX = getInterpolatedOffset();

        // The engine animations stop only when the engine is off and the car stands still.
        if (!player.isEngineOff() || player.getSpeed() != 0) {
            engineAnim.update(elapsed);
            exhaustAnim.update(elapsed);
        }
        if (wheelAnim.active && player.getSpeed() > 0) {
            // The wheels turn at a rate scaled by the speed ratio.
            wheelAnim.update(FixedMath.mul(player.getSpeedRatio(), elapsed << 16) >> 15);
        }
        if (sparkAnim.active) {
            sparkAnim.update(elapsed);
        }
        if (boostSprite.active) {
            boostSprite.update(elapsed);
        }

        // fading screen shake
        if (shakeTime > 0) {
            // The zoom shake fades from 0.5 toward zero by step.
            shakeTime -= step;
            shakeTime = Math.max(0, shakeTime);
            int shakeAmplitude = FixedMath.fraction(0, 32768, shakeTime);
            for (int n = 0; n < 3; n++) {
                shakeOffsets[n] = app.randomRange(-shakeAmplitude >> 13, shakeAmplitude >> 13);
            }
        }
        updateBoard();
    }

	private final int randomDelayMs() {
		// A random value between 1500 and 10000, scaled by gripFactor.
		return FixedMath.mul(app.randomRange(1500, 10000), gripFactor);
	}

	/**
	 * gripFactor is 1 / trackLength from setScene(1), so a larger trackLength gives shorter gaps
	 * between puffs.
	 */
	private final int scaledRandom(int min, int max) {
		return FixedMath.mul(app.randomRange(min, max), gripFactor);
	}

	/**
	 * Moves every active pooled actor, handles line crossings, laps and finishes, sets visibility,
	 * and finds the nearest actors around the player, which are published at the end.
	 */
	private void updateVehicles(int delta) {
		Actor nearestAhead = null;
		Actor nearestBehind = null;
		Actor nearestLapAhead = null;
		Actor nearestLapBehind = null;
		
		// The gaps start at the int limits so the first candidate on each side always wins.
		int aheadGap = Integer.MAX_VALUE;
		int behindGap = Integer.MIN_VALUE;
		int lapAheadGap = Integer.MAX_VALUE;
		int lapBehindGap = Integer.MIN_VALUE;
		
		lookaheadDone = false;
		
		for (int i = 0; i < actorPool.length; ++i) {
			Actor v = actorPool[i];
			if (!v.isActive()) {
				continue;
			}
			
			int oldStart = v.getPosition();
			
			// Once the player has finished, actors more than 0.8 behind the player stop updating.
			if (!(player.isFinished() && v != player && v.getDistanceToPlayer() < -52428)) {
				v.update(delta);
				
				// An update can deactivate an actor, which then takes no further part in this
				// frame.
				if (!v.isActive()) {
					continue;
				}
				
				int newStart = v.getPosition();
				
				if (totalLaps > 0 && v.isRacer() && !v.isFinished()) {
					boolean crossedLine = false;
					// Bit 1 of trackFlags is a looped track, where a drop in position means the start
					// line was crossed. Bit 2 counts reaching endPosition as the crossing.
					if ((trackFlags & 1) != 0 && oldStart > newStart) {
						crossedLine = true;
					} else {
						if ((trackFlags & 2) != 0 && newStart >= endPosition) {
							crossedLine = true;
						}
					}
					
					if (crossedLine) {
						v.completeLap();
						int pos = v.getLap();
						boolean isPlayer = v == player;
						
						// In mode 2, when the racer ranked length - pos - 1 completes lap pos, the
						// one right behind it is out. With four racers, the racer in third
						// completing lap 1 eliminates the last.
						if (gameMode == 2 && pos > 0) {
							Actor[] byPos = standings;
							int idx = byPos.length - pos;
							if (v.getRank() == idx - 1 && idx < byPos.length) {
								Actor elim = byPos[pos - 1];
								if (elim.isLocal()) {
									finishResult = 2;
									advancePhase();
								} else {
									elim.eliminate();
									// The remaining count is only announced while more than one
									// racer remains.
									if (this.suspendCount > 1) {
										Dialog dlg = GameCanvas.scratchDialog();
										app.appendNumber(dlg, suspendCount);
										GameCanvas.appendText(dlg, " ");
										GameCanvas.appendString(dlg, 239);
										playEffect(dlg);
										GameCanvas.releaseScratchDialog(dlg);
									}
								}
							}
						}
						
						int lap = pos + 1;
						
						// Keeps the shown lap within 1..totalLaps.
						if (lap == 0) {
							lap = 1;
						} else if (lap > totalLaps) {
							lap = totalLaps;
						}
						
						// Total time adds the lap except on the first crossing in modes 0 and 2,
						// where the grid starts behind the line.
						if ((gameMode != 0 && gameMode != 2) || pos > 0) {
							v.setTotalTime(v.getTotalTime() + v.getLapTime());
						}
						
						// A racer finishes once its completed laps reach totalLaps.
						if (pos >= totalLaps) {
							v.finish();
						}
						
						if (isPlayer && pos != 0) {
							if (bestLap == -1 || v.getLapTime() < bestLap) {
								bestLap = v.getLapTime();
							}
							
							// The lap box stays 1000 ms after the last lap and 1500 ms otherwise.
							if (gameMode == 0 || gameMode == 2) {
								cooldown = (lap == totalLaps) ? 1000 : 1500;
								lastLapTime = v.getLapTime();
							}
							
							// On the player's finish, modes 0, 1 and 2 only set the result, and
							// the finish fade in updateRace then advances; modes 4 and 6 advance
							// at once.
							if (v.isFinished()) {
								badgePhase = 0;
								resetAll();
								switch (gameMode) {
								case 0:
								case 1:
									if (player.getRank() != 0) {
										finishResult = 2;
									} else {
										finishResult = 1;
									}
									break;
									
								case 2:
									finishResult = 1;
									break;
									
								case 4:
									if (distanceTotal < app.getCurrentRaceGoal()) {
										finishResult = 2;
										advancePhase();
									} else {
										finishResult = 1;
										advancePhase();
									}
									break;
									
								case 6:
									if (player.getRank() == 0) {
										finishResult = 1;
										advancePhase();
									} else {
										finishResult = 2;
										advancePhase();
									}
									break;
								}
							}
						}
						
						// The first crossing keeps its lap time running; later crossings start a
						// new lap.
						if (pos > 0) {
							v.resetLapTime();
						}
					}
				}
				
				// Segment tracking restarts on each wrap, and on point-to-point tracks on every
				// frame.
				if (oldStart > newStart || (trackFlags & 2) != 0) {
					v.resetSegment();
				}
				
				if (!v.isLocal()) {
					int diff = v.getDistanceToPlayer();
					// Other actors are drawn only within 10.0 of the player either way.
					v.setVisible(Math.abs(diff) < 655360);
					
					if (v.hasFlag(4)) {
						if (diff >= 0 && (diff < aheadGap || nearestAhead == null)) {
							nearestAhead = v;
							aheadGap = diff;
						} else if (diff < 0 && (diff > behindGap || nearestBehind == null)) {
							nearestBehind = v;
							behindGap = diff;
						}
					}
					
					if (v.isRacer()) {
						if (diff >= 0 && (diff < lapAheadGap || nearestLapAhead == null)) {
							nearestLapAhead = v;
							lapAheadGap = diff;
						} else if (diff < 0 && (diff > lapBehindGap || nearestLapBehind == null)) {
							nearestLapBehind = v;
							lapBehindGap = diff;
						}
					}
					
					// lookaheadDone marks a flag-1 actor about 10.0 ahead, within 2.0, which is
					// where dust would spawn.
					if (v.hasFlag(1)) {
						if (diff > 0) {
							if (Math.abs(diff - 655360) < 131072) {
								lookaheadDone = true;
							}
						} else {
							diff += 458752;
							Math.abs(diff);
						}
					}
				}
				
				if (v.isLocal()) {
					// Only the local actor steers the camera, and in mode 3 it wins once every
					// checkpoint is passed and no combo message remains.
					updateSteering(delta);
					if (gameMode == 3 && checkpointCount == requiredCheckpoints && comboTimer == 0) {
						finishResult = 1;
					}
				}
				
				// The collided flag is cleared after each update, so it only reflects contacts
				// found later in this frame.
				v.setCollided(false);
			}
		}
		
		frontCar = nearestAhead;
		rearCar = nearestBehind;
		racerAhead = nearestLapAhead;
		racerBehind = nearestLapBehind;
	}

	/**
	 * Counts spawned actors that take part in the cap; acquireVehicle refuses limited types once
	 * busyCount reaches maxBusy.
	 */
	public final void enterBusy() {
		++busyCount;
	}

	public final void exitBusy() {
		--busyCount;
	}

	/**
	 * suspendCount drives the mode 2 elimination message and the number of filled rows in the
	 * standings panel.
	 */
	public final void enterSuspend() {
		++suspendCount;
	}

	public final void exitSuspend() {
		--suspendCount;
	}

	/**
	 * Lets the next off-road excursion push a side car again.
	 */
	public final void clearActive() {
		sideCarTriggered = false;
	}

	/**
	 * Recomputes trackAngle at the player's track entry, moves the smoothed camera angle toward
	 * its target, and derives lookahead and the turn frame.
	 */
	private void updateSteering(int delta) {
		Actor p = player;
		int[] vec = track.getVelocity(p.getTrackEntry());
		trackAngle = FixedMath.normalize(FixedMath.atan2(vec[0], vec[2]));
		int targetAngle = cameraTilt;
		if (balancing) {
			// Drifting aims the camera at about ±0.79, opposite the steer direction.
			targetAngle = 51472;
			if (p.getSteerDirection() > 0) {
				targetAngle = -targetAngle;
			}
		}
		
		int angleDiff = targetAngle - angle;
		// The angle moves at 80 per unit when already turned and not drifting, and 200 otherwise;
		// the step is clamped so it never overshoots. With 16 ms at 80 that is 1280, about 0.02.
		int rate = (angle != 0 && !balancing) ? 80 : 200;
		
		if (angleDiff < 0) {
			rate = -rate;
		}
		
		int step = FixedMath.mul(rate, delta << 16);
		
		if ((rate > 0 && step > angleDiff) || (rate < 0 && step < angleDiff)) {
			step = angleDiff;
		}
		
		angle += step;
		int combined = angle + p.getHeadingOffset();
		lookahead = FixedMath.normalize(trackAngle + combined);
		
		// The turn frame freezes once a result exists, keeping the final car pose.
		if (finishResult == 0) {
			cameraAngle = getTurnFrame(FixedMath.normalize(trackAngle - lookahead));
		}
	}

	// Sums the track curvature over the next ten units ahead of the current position.
	private int integrateCurve() {
		int total = 0;
		int remaining = 655360;
		int trackPos = distance;
		int ts = trackIdx;
		int maxIdx = track.getPointCount();
		int segLen = track.getCumulativeLength(ts + 1) - trackPos;
		int trackTotalLen = track.getTotalLength();
		
		if (segLen < 0) {
			segLen += trackTotalLen;
		}
		
		int segIntegral;
		
		// Each whole segment inside the window adds its curvature times its length >> 11, and the
		// partial last segment adds the rest. Past the last point the index wraps and trackPos
		// moves back one lap.
		while (segLen < remaining) {
			segIntegral = track.getCumulativeLength(ts + 1) - trackPos;
			
			if (segIntegral < 0) {
				segIntegral += trackTotalLen;
			}
			
			int curvature = track.getPointCurve(ts);
			remaining -= segIntegral;
			// >> 11 keeps the product within int range: the whole 10.0 window is 655360 >> 11 =
			// 320 units.
			total += curvature * (segIntegral >> 11);
			trackPos += segIntegral;
			
			if (++ts > maxIdx) {
				ts -= maxIdx;
				trackPos -= track.getTotalLength();
			}
			
			segLen = track.getCumulativeLength(ts + 1) - trackPos;
			
			if (segLen < 0) {
				segLen += trackTotalLen;
			}
		}
		
		total += track.getPointCurve(ts) * (remaining >> 11);
		return total;
	}

	/**
	 * Sets each row's shift to baseLevel / 16 plus a term for the player's lateral position that
	 * shrinks toward the near rows. baseLevel decays by 0.875 per row, so 1600 gives 100 on row 0
	 * and 87 on row 1.
	 */
	private void fillSampleHeights() {
		int avg = baseLevel;
		// raw is the player's lateral position times half the middle row's width, plus 0.5 for
		// rounding.
		int raw = FixedMath.mul(player.getPos(), rowWidths[32] << 15) + 32768;
		int curveFactor = FixedMath.mul(raw, 52428) >> 16;
		int curveBase = centerX * curveFactor;
		
		for (int i = 0; i < 64; ++i) {
			int contrib = 0;
			if (curveFactor != 0) {
				contrib = FixedMath.mul((64 - i) * curveBase, shiftScale) >> 16;
			}
			
			curveValues[i] = (avg >> 4) + contrib;
			avg = (avg >> 2) + (avg >> 3) + (avg >> 1);
		}
	}

	private void drawCountdown(Graphics g) {
		int topLimit = -(Gfx.frameHeight(203, 0) << 16);
		int baseY = groundY << 16;
		// Over 1250 units of introFade the button slides from one image height above the top of
		// the screen to groundY.
		int fraction = FixedMath.fraction(0, 1250, introFade);
		int span = baseY - topLimit;
		int newY = topLimit + FixedMath.mul(fraction, span);
		int x = centerX;
		int screenY = newY >> 16;
		
		countdownPopup.draw(g, x, screenY + 32);
	}

	/**
	 * Fills out with the actor's box: along-track from its track offset and lateral from its
	 * position. Flag-1 actors use the box of their car model; others get a fixed box by type.
	 */
	private void computeBounds(Actor v, int[] out) {
		int cx = track.getOffset(v.getTrackEntry());
		int cy = v.getPos();
		int[] bb = null;
		
		if (!v.hasFlag(1)) {
			switch (v.getType()) {
			default:
				bb = defaultBounds;
				break;
				
			case 10:
			case 15:
				bb = wideBounds;
				break;
				
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
				bb = smallBounds;
				break;
			}
		} else {
			bb = app.getCarBounds(v.getModelId());
		}
		
		// Indices 1 and 3 of the box are along the track and 0 and 2 are lateral. Any table
		// returned by getCarBounds must use the same order.
		out[1] = cx + bb[1];
		out[3] = cx + bb[3];
		out[2] = cy + bb[2];
		out[0] = cy + bb[0];
	}

	private void addEventSet(int eventA, int eventB, int positionA, int positionB, int positionC, int offsetA, int offsetB, int pointId) {
		// Six events alternate between eventA and eventB at three positions, swapping the two
		// offsets at each position.
		pushEvent(eventA, true, positionA, offsetA, pointId);
		pushEvent(eventB, true, positionA, offsetB, pointId);
		pushEvent(eventB, true, positionB, offsetA, pointId);
		pushEvent(eventA, true, positionB, offsetB, pointId);
		pushEvent(eventA, true, positionC, offsetA, pointId);
		pushEvent(eventB, true, positionC, offsetB, pointId);
	}

	/**
	 * Takes slot 99 - eventCount and does nothing once 100 are queued. Columns 4 to 8 are cleared
	 * here, and scanEvents fills them when the event comes into view.
	 */
	private void pushEvent(int eventId, boolean active, int position, int offset, int pointId) {
		if (this.eventCount >= 100) {
			return;
		}
		
		int idx = 99 - this.eventCount;
		int[] evt = eventQueue[idx];
		
		evt[0] = eventId;
		evt[1] = active ? 1 : 0;
		evt[2] = position;
		evt[3] = offset;
		evt[4] = 0;
		evt[5] = 0;
		evt[6] = 0;
		evt[7] = 0;
		evt[8] = 0;
		evt[9] = pointId;
		
		++this.eventCount;
	}

	/**
	 * Callers pass the next row's distance as near and this row's as far, so each event is claimed
	 * by the one row whose band contains it; cover arrives as scale.
	 */
	private void scanEvents(int row, int y, int x, int near, int far, int scale, int cameraPosition, int[] shifts) {
		int i = eventCursor;
		int baseIdx = i;
		int[][] queue = eventQueue;
		int[] evt = queue[i];
		int halfWidth = rowWidths[row] << 15;
		int shift = shifts[row];
		int diff = distanceAhead(cameraPosition, evt[2]);
		
		// An event at or beyond rowDistances[0] ends the scan before anything is written, and the
		// cursor stays where it was.
		if (diff >= rowDistances[0]) {
			eventCursor = i;
			return;
		}
		
		// Walks backward from eventCursor while the wrapped distance stays in (near,
		// far]. The index wraps from 0 back to 99, and the loop stops after one full lap so a
		// queue where every event is in range cannot loop forever.
		while (diff > near && diff <= far) {
			int width = evt[3];
			// The offset is scaled by half the row width and then by 0.8. For offset 1.0 on a 100
			// px row, that places it 40 px from x before the row shift.
			int scaled = FixedMath.mul(width, halfWidth);
			int offset = FixedMath.mul(scaled, 52428) >> 16;
			
			evt[7] = x + offset + shift;
			evt[8] = y;
			evt[6] = diff;
			evt[5] = scale;
			evt[4] = row;
			
			if (--i < 0) {
				i += 100;
			}
			
			if (baseIdx == i) {
				break;
			}
			
			evt = queue[i];
			diff = distanceAhead(cameraPosition, evt[2]);
		}
		
		eventCursor = i;
	}

	/**
	 * Ascending bubble sort of cars by track position, stopping after a pass without swaps, so a
	 * nearly unchanged order costs one pass. paintScene walks cars from the far end down.
	 */
	private void sortRankedByPosition() {
		Actor[] arr = cars;
		int n = arr.length;
		boolean done = false;
		
		for (int limit = n - 1; !done; --limit) {
			done = true;
			for (int i = 0; i < limit; ++i) {
				int pos = arr[i].getPosition();
				int nextPos = arr[i + 1].getPosition();
				if (nextPos < pos) {
					Actor t = arr[i];
					arr[i] = arr[i + 1];
					arr[i + 1] = t;
					done = false;
				}
			}
		}
	}

	/**
	 * On looped tracks the lap counts first and the position breaks ties; otherwise only position
	 * counts.
	 */
	private void sortOrderedByPlace() {
		Actor[] arr = standings;
		int n = arr.length;
		boolean done = false;
		
		for (int limit = n - 1; !done; --limit) {
			done = true;
			for (int i = 0; i < limit; ++i) {
				int pos = arr[i].getPosition();
				int nextPos = arr[i + 1].getPosition();
				int lap = arr[i].getLap();
				int nextLap = arr[i + 1].getLap();
				boolean swap = false;
				
				if ((trackFlags & 1) != 0) {
					if (nextLap < lap) {
						swap = true;
					} else if (lap == nextLap) {
						if (nextPos < pos) {
							swap = true;
						}
					}
				} else {
					if (nextPos < pos) {
						swap = true;
					}
				}
				
				if (swap) {
					Actor t = arr[i];
					arr[i] = arr[i + 1];
					arr[i + 1] = t;
					done = false;
				}
			}
		}
		
		// Ranks run from n-1 to 0 in array order, so after the ascending sort the furthest actor
		// gets rank 0. flags is raised only when the player's rank changes.
		int prevLast = player.getRank();
		
		for (int j = 0; j < n; ++j) {
			arr[j].setRank(n - j - 1);
		}
		
		if (prevLast != player.getRank()) {
			applyFlags(flags);
		}
	}

	/**
	 * The camera sits 0.8 behind the player, wrapped into the lap, on the player's segment.
	 */
	private void updateTrackPosition() {
		TrackSpline spline = track;
		distance = player.getPosition() - 52428;
		if (distance < 0) {
			distance += spline.getTotalLength();
		}
		trackIdx = player.getTrackSegment();
	}

	/**
	 * The backdrop moves by delta and the middle layer by 1.25 times delta, each wrapped to its
	 * image width. A delta of 2.0 moves them 2.0 and 2.5.
	 */
	private void advanceScroll(int delta) {
		bgOffset += delta;
		int wFull = bgImage.getWidth() << 16;
		
		while (bgOffset < 0) {
			bgOffset += wFull;
		}
		
		while (bgOffset >= wFull) {
			bgOffset -= wFull;
		}
		
		int amt = FixedMath.mul(delta, 20480 * 4);
		midOffset += amt;
		int wHalf = midImage.getWidth() << 16;
		
		while (midOffset < 0) {
			midOffset += wHalf;
		}
		
		while (midOffset >= wHalf) {
			midOffset -= wHalf;
		}
	}

	/**
	 * Starts a 0.5 shake that updateRace fades out; a call while a shake is running is ignored.
	 */
	private void setZoomTarget(int targetZoom) {
		if (shakeTime > 0) {
			return;
		}
		
		Math.min(65536, Math.max(0, targetZoom));
		shakeTime = 32768;
	}

	/**
	 * Takes the first inactive pool slot. It returns null when no slot is free, when a limited
	 * type has reached maxBusy, or when spawn refuses.
	 */
	private Actor acquireVehicle(int type, int id, int position, int lateral) {
		Actor actor = null;
		int slot = -1;
		
		for (int i = 0; i < actorPool.length; ++i) {
			if (!actorPool[i].isActive()) {
				slot = i;
				break;
			}
		}
		
		if (Actor.isLimitedType(type) && this.busyCount >= maxBusy) {
			return null;
		}
		
		if (slot != -1 && actorPool[slot].spawn(type)) {
			actor = actorPool[slot];
			
			if (id != -1) {
				actor.setModelId(id);
			}
			
			// The player takes its grip and gear tables from the selected car, and other flag-1
			// cars from their own model.
			if (actor.isLocal()) {
				actor.setGrip(app.getPower());
				actor.setGearRatios(app.getCurrentGearRatios());
				actor.setGearOffsets(app.getCurrentGearOffsets());
				actor.setGearSpeeds(app.getCurrentGearSpeeds());
			} else if (actor.hasFlag(1)) {
				int modelId = actor.getModelId();
				actor.setGrip(app.getCarPower(modelId));
				actor.setGearRatios(app.getGearRatios(modelId));
				actor.setGearOffsets(app.getGearOffsets(modelId));
				actor.setGearSpeeds(app.getGearSpeeds(modelId));
			}
			
			actor.placeAt(position, lateral);
			
			// Types 4 and 5 are the only ones that fall through to the mode 3 check, which stops
			// dust; type 5 also starts in state 1.
			switch (type) {
			case 4:
				break;
				
			case 5:
				actor.setState((short) 1);
				break;
				
			default:
				return actor;
			}
			
			if (this.gameMode == 3) {
				effectFlags |= 3;
			}
		}
		
		return actor;
	}

	private void updateBoard() {
		TrackSpline spline = this.track;
		int trackPos = this.player.getPosition();
		final int BEHIND_OFFSET = 52428;
		final int AHEAD_SPAN = 655360;
		// The window starts BEHIND_OFFSET behind the player and ends AHEAD_SPAN past that start.
		// rearPointId is the point at its rear edge and frontPointId the point at its front.
		int rearDistance = spline.wrapDistance(trackPos - BEHIND_OFFSET);
		int frontDistance = spline.wrapDistance(trackPos - BEHIND_OFFSET + AHEAD_SPAN);
		int rearSegment = spline.findSegment(rearDistance);
		int frontSegment = spline.findSegment(frontDistance);
		int rearPointId = spline.getPointId(rearSegment);
		int frontPointId = spline.getPointId(frontSegment);
		boolean needResort = false;

		// Handle rearPointId change
		if (rearPointId != this.lastRearPointId) {
			int oldPt = this.lastRearPointId;
			Actor[] actors = this.actorPool;
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				short pathSeg = actor.getMarkerIndex();
				// Only flag-16 actors that were spawned from a marker (index 0 or more) on the
				// piece that left are removed.
				if (!actor.isActive() || !actor.hasFlag(16)) continue;
				if (pathSeg < 0) continue;
				if (this.tileIds[pathSeg] == oldPt) {
					actor.deactivate();
				}
			}
			// Free slots carry [9] = -1, so scanning with oldPt = -1 would match every free slot
			// and push eventCount below the real count. This guard also skips the scan on the
			// first call, when lastRearPointId still holds its initial -1.
			if (oldPt >= 0) {
				int[][] listData = this.eventQueue;
				int cnt = this.eventCount;
				// The scan covers exactly 100 slots, and the sort below compares slot i with i + 1
				// up to 99, so eventQueue must hold at least 100 rows. A freed slot gets [0] = -1,
				// [9] = -1 and sort key [2] = 0, and eventCount drops by one for each slot freed.
				for (int idx = 0; idx < 100; idx++) {
					int[] node;
					if ((node = listData[idx])[9] == oldPt) {
						node[0] = -1;
						node[2] = 0;
						node[9] = -1;
						cnt--;
					}
				}
				this.eventCount = cnt;
			}
			needResort = true;
		}
		this.lastRearPointId = rearPointId;

		// Handle frontPointId change
		if (frontPointId != this.lastFrontPointId) {
			int newPt = frontPointId;

			// spawn the segment's actors
			GameCanvas app = this.app;
			int tileLen = this.tileLaterals.length;
			// tileIds, tileKinds, tilePositions and checkpointHit are indexed in parallel with
			// tileLaterals, so each must be at least as long.
			for (int i = 0; i < tileLen; i++) {
				// Markers on the new piece spawn unless their object type has bit 16, or they are
				// checkpoints already hit. Other markers respawn every lap.
				if (this.tileIds[i] != newPt) continue;
				byte kind = this.tileKinds[i];
				if ((app.getObjectType(kind) & 16) != 0) continue;
				if (!(kind != 4 && kind != 5 || !this.checkpointHit[i])) continue;
				{
					Actor actor = this.acquireVehicle(this.tileKinds[i], -1, this.tilePositions[i], this.tileLaterals[i]);
					if (actor == null) continue;
					actor.setMarkerIndex((short) i);
					// Spawned markers remember their index, so a checkpoint is not spawned again
					// after it was hit.
					this.checkpointHit[i] = true;
				}
			}

			// spawn items
			int ptSeg = frontPointId;
			// laneOffset is 1.4 * 1.05, about 1.47, and sideOffset 1.4 * 1.5 = 2.1.
			int laneOffset = FixedMath.mul(91749, 68812);
			int sideOffset = FixedMath.mul(91749, 98304);
			int segStartDist = this.track.getDistanceById(ptSeg);
			// pieceCount is used as the point count. For the last point the next id wraps to 0,
			// whose distance is smaller, so segLength comes out negative.
			int segEndDist = this.track.getDistanceById((ptSeg + 1) % this.pieceCount);
			int segLength = segEndDist - segStartDist;
			if (segLength < 0) segLength = this.track.getTotalLength() - segStartDist;
			// Example with segLength = 0x40000: the quarter is 0x10000, so posA = start + 0x10000,
			// posMid = start + 0x20000 (the midpoint) and posD = start + 0x30000.
			int segQuarter = segLength >> 2;
			int segHalf = segLength >> 1;
			int posMid = segStartDist + segHalf;
			int posA = segStartDist + segQuarter;
			int posD = posMid + segQuarter;
			int itemFlags = this.keyFlags[ptSeg];
			// Each keyFlags bit adds a pattern of events. Pieces with odd ids swap the sides, so
			// consecutive pieces alternate.
			if ((itemFlags & (1 << 0)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(231, true, posA, -laneOffset, ptSeg);
					this.pushEvent(231, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(231, true, posA, laneOffset, ptSeg);
					this.pushEvent(231, true, posD, -laneOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 12)) != 0) {
				int startPos = segStartDist;
				this.pushEvent(236, true, startPos, sideOffset, ptSeg);
				this.pushEvent(236, true, startPos, -sideOffset, ptSeg);
				int midPos = segStartDist + segHalf;
				this.pushEvent(236, true, midPos, sideOffset, ptSeg);
				this.pushEvent(236, true, midPos, -sideOffset, ptSeg);
			}
			if ((itemFlags & (1 << 1)) != 0) {
				int ctrlVariant = this.app.getTrackType();
				boolean d = true;
				switch (ctrlVariant) {
					case 0:
					case 1: {
						int firstKind = 216;
						int secondKind = 217;
						this.pushEvent(216, d, segStartDist, sideOffset, ptSeg);
						this.pushEvent(217, d, posA, -sideOffset, ptSeg);
						if ((ptSeg & 1) != 0) {
							firstKind = 217;
							secondKind = 216;
						}
						this.pushEvent(firstKind, d, segStartDist + segHalf, sideOffset, ptSeg);
						this.pushEvent(secondKind, d, posD, -sideOffset, ptSeg);
						break;
					}
					case 2: {
						int outerKind = 223;
						int innerKind = 224;
						this.pushEvent(outerKind, d, segStartDist, sideOffset, ptSeg);
						this.pushEvent(innerKind, d, posA, -sideOffset, ptSeg);
						this.pushEvent(innerKind, d, segStartDist + segHalf, sideOffset, ptSeg);
						this.pushEvent(outerKind, d, posD, -sideOffset, ptSeg);
						break;
					}
				}
			}
			if ((itemFlags & (1 << 2)) != 0) {
				this.pushEvent(222, true, posA, -laneOffset, ptSeg);
				this.pushEvent(222, true, posD, laneOffset, ptSeg);
			}
			if ((itemFlags & (1 << 4)) != 0) {
				if ((ptSeg & 1) != 0) {
					this.pushEvent(222, true, posA, -laneOffset, ptSeg);
					this.pushEvent(222, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(222, true, posA, laneOffset, ptSeg);
					this.pushEvent(222, true, posD, -laneOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 5)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(233, true, posA, -sideOffset, ptSeg);
					this.pushEvent(234, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(233, true, posA, sideOffset, ptSeg);
					this.pushEvent(234, true, posD, -sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 6)) != 0) {
				int midPos = segStartDist + segHalf;
				this.pushEvent(238, true, midPos, -laneOffset, ptSeg);
				this.pushEvent(238, true, midPos, laneOffset, ptSeg);
			}
			if ((itemFlags & (1 << 7)) != 0) {
				// These three positions sit 1.2 before the quarter, half and three-quarter points.
				int posB = segStartDist + segQuarter - 78643;
				int posC = segStartDist + segHalf - 78643;
				int posE = segStartDist + segHalf + segQuarter - 78643;
				switch (this.app.getTrackType()) {
					case 0:
					case 2: {
						this.addEventSet(230, 230, posB, posC, posE, -laneOffset, laneOffset, ptSeg);
						break;
					}
					case 1: {
						this.addEventSet(237, 237, posB, posC, posE, -laneOffset, laneOffset, ptSeg);
						break;
					}
					case 3: {
						int yTarget = -laneOffset;
						if ((ptSeg & 1) == 0) yTarget = laneOffset;
						this.pushEvent(232, true, segStartDist, yTarget, ptSeg);
						this.pushEvent(232, true, posMid, yTarget, ptSeg);
						this.pushEvent(232, true, posA, yTarget, ptSeg);
						this.pushEvent(232, true, posD, yTarget, ptSeg);
						break;
					}
				}
			}
			if ((itemFlags & (1 << 8)) != 0) {
				if (this.app.getTrackType() == 3) {
					this.pushEvent(235, true, segStartDist, -laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist, laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist + 0x10000, -laneOffset, ptSeg);
					this.pushEvent(235, true, segStartDist + 0x10000, laneOffset, ptSeg);
				} else {
					int pos = segStartDist;
					int evenKind = 220;
					int oddKind = 221;
					if (this.app.getTrackType() == 2) {
						evenKind = 227;
						oddKind = 228;
					}
					// Eight rows one unit apart, from 1.0 to 8.0 past the piece start, alternating
					// two kinds.
					for (int step = 0; step < 8; step++) {
						pos += 0x10000;
						if ((step & 1) == 0) {
							this.pushEvent(evenKind, true, pos, -laneOffset, ptSeg);
							this.pushEvent(evenKind, true, pos, laneOffset, ptSeg);
						} else {
							this.pushEvent(oddKind, true, pos, -laneOffset, ptSeg);
							this.pushEvent(oddKind, true, pos, laneOffset, ptSeg);
						}
					}
				}
			}
			if ((itemFlags & (1 << 13)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(225, true, posA, -sideOffset, ptSeg);
				} else {
					this.pushEvent(225, true, posA, sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 14)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(223, true, posA, -sideOffset, ptSeg);
					this.pushEvent(229, true, posA, sideOffset, ptSeg);
					this.pushEvent(229, true, posD, -sideOffset, ptSeg);
					this.pushEvent(224, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(224, true, posA, sideOffset, ptSeg);
					this.pushEvent(229, true, posA, -sideOffset, ptSeg);
					this.pushEvent(229, true, posD, sideOffset, ptSeg);
					this.pushEvent(223, true, posD, -sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 9)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(226, true, posA, -sideOffset, ptSeg);
					this.pushEvent(226, true, posD, sideOffset, ptSeg);
				} else {
					this.pushEvent(226, true, posA, sideOffset, ptSeg);
					this.pushEvent(226, true, posD, -sideOffset, ptSeg);
				}
			}
			if ((itemFlags & (1 << 10)) != 0) {
				int lowKind = 210;
				int highKind = 210;
				switch (this.app.getTrackType()) {
					case 0:
						lowKind = 249;
						highKind = 250;
						break;
					case 1:
						lowKind = 255;
						highKind = 256;
						break;
					case 2:
						lowKind = 251;
						highKind = 252;
						break;
					case 3:
						lowKind = 253;
						highKind = 254;
						break;
				}
				// These events are queued with active false, so paintScene draws them as distance
				// frames instead of scaled sprites.
				this.pushEvent(lowKind, false, segStartDist, -sideOffset, ptSeg);
				this.pushEvent(highKind, false, segStartDist, sideOffset, ptSeg);
				this.pushEvent(lowKind, false, segStartDist + segHalf, -sideOffset, ptSeg);
				this.pushEvent(highKind, false, segStartDist + segHalf, sideOffset, ptSeg);
			}
			if ((itemFlags & (1 << 11)) != 0) {
				if ((ptSeg & 1) == 0) {
					this.pushEvent(259, true, posA, -laneOffset, ptSeg);
					this.pushEvent(259, true, posD, laneOffset, ptSeg);
				} else {
					this.pushEvent(259, true, posA, laneOffset, ptSeg);
					this.pushEvent(259, true, posD, -laneOffset, ptSeg);
				}
			}

			// event 215 at the target position inside this segment
			int shootDist = -1;
			// Event 215 goes at startPosition when this is point startPointId, the mode is 0 or 2
			// and the player state is non-negative. Otherwise it goes at endPosition when this is
			// point endPointId and endPosition is not the full track length. A value of -1 means no
			// event.
			if (this.startPointId == frontPointId && (this.gameMode == 0 || this.gameMode == 2) && this.player.getLap() >= 0) {
				shootDist = this.startPosition;
			} else if (this.endPointId == frontPointId && this.endPosition != this.track.getTotalLength()) {
				shootDist = this.endPosition;
			}
			if (shootDist != -1) {
				this.pushEvent(215, true, shootDist, 0, frontPointId);
			}

			needResort = true;
		}
		this.lastFrontPointId = frontPointId;

		// Re-sort event queue if anything changed
		if (needResort) {
			// All 100 rows are bubble-sorted by position [2], only when the window changed;
			// paintScene and scanEvents walk the rows in this order.
			int[][] eq = this.eventQueue;
			boolean sorted = false;
			while (!sorted) {
				sorted = true;
				final int eventQueueEnd = 99;
				for (int i = 0; i < eventQueueEnd; i++) {
					int[] ea = eq[i];
					int[] eb = eq[i + 1];
					if (ea[2] <= eb[2]) continue;
					int[] tmp = ea;
					eq[i] = eb;
					eq[i + 1] = tmp;
					sorted = false;
				}
			}
		}
	}

	/**
	 * Draws the state's picture, then the HUD (except in states 0, 13 and 14), then any overlay on
	 * top.
	 */
	public final void paint(Graphics graphics) {
		switch (gameState) {
			case 0: {
				this.app.drawProgressAt(graphics, loadProgress, loadingOffsetY);
				this.drawLoading(graphics);
				break;
			}
			case 2: {
				this.drawLoading(graphics);
				break;
			}
			case 3: {
				this.paintScene(graphics);
				// 0x200000 makes paintHud clear the track area below the road.
				this.applyFlags(2097152);
				break;
			}
			case 4:
			case 7:
			case 11: {
				this.paintScene(graphics);
				if (overlayFlags == 0) {
					// Draw the band and its button
					paused = true;
					Graphics gfx = graphics;
					OverlayScene scene = this;
					// In gameMode 7 the band is offset down by dialogueX, otherwise across. The >>
					// 16 takes the integer part of 16.16 values.
					final int innerX = gameMode == 7 ? 0 : scene.portraitX >> 16;
					final int innerY = scene.gameMode == 7 ? scene.dialogueX >> 16 : 0;
					final int shadowXOffset = scene.portraitWidth >> 16;
					final int bandX = scene.gameMode == 7 ? 0 : scene.dialogueX >> 16;
					final int bandY = scene.gameMode == 7 ? scene.dialogueX >> 16 : 0;
					int h = scene.portraitHeight;
					Gfx.setColor(gfx, 0);
					gfx.fillRect(bandX, bandY, screenWidth, h);
					scene.portraitAnimation.draw(gfx, innerX, innerY);
					if (scene.bonusState == 2) {
						// The gauge is centred in the band when portraitId is 210. Otherwise it sits
						// 3 pixels past the label width.
						int gaugeX = scene.portraitId == 210 ? bandX + (screenWidth >> 1) : bandX + shadowXOffset + 3;
						int cy = bandY + (h >> 1);
						GameCanvas.drawWrappedRange(1, gaugeX, cy, scene.portraitId == 210 ? 3 : 6,
								scene.linesPerPage * scene.dialoguePage, scene.linesPerPage);
					}
				}
				this.applyFlags(2097152);
				break;
			}
			case 5: {
				this.paintScene(graphics);
				this.drawCountdown(graphics);
				break;
			}
			case 6: {
				this.paintScene(graphics);
				if (this.introPhase != -1) {
					this.drawCountdown(graphics);
				}
				if (gameMode == 7 && bannerTextId != -1 && overlayFlags == 0) {
					Graphics gfx = graphics;
					OverlayScene scene = this;
					GameCanvas app = this.app;
					int textHeight = GameCanvas.slotLineCount(0) * GameCanvas.lineHeight(1) + 8;
					final int MINIMUM_BAR_HEIGHT = 35;
					// The bar is as tall as the wrapped text plus 8, and never less than 35. The
					// height is kept in bannerHeight.
					int barHeight = textHeight > MINIMUM_BAR_HEIGHT ? textHeight : MINIMUM_BAR_HEIGHT;
					scene.bannerHeight = barHeight;
					Gfx.setColor(gfx, 0);
					int iy = (scene.bannerOffsetY >> 16) + 28;
					int barX = 0;
					gfx.fillRect(barX, iy, ((Displayable) app).getWidth(), barHeight);
					int textX = app.getCenterX();
					int textY = iy + (barHeight >> 1);
					GameCanvas.drawSlot(0, 1, textX, textY, 3);
				}
				break;
			}
			case 8:
			case 9:
			case 10:
			case 12: {
				this.paintScene(graphics);
				this.clearTrackArea(graphics);
				break;
			}
			case 13: {
				GameCanvas app = this.app;
				Graphics gfx = graphics;
				OverlayScene scene = this;
				int[][] creditLines = scene.resultRows;
				int lineH;
				int fontId;
				lineH = GameCanvas.lineHeight(fontId = app.getPopupFont());
				int popupX = app.getCenterX() - 72;
				int popupY = app.getCenterY() - (app.getPopupTargetHeight() >> 1);
				scene.paintScene(gfx);
				scene.paintHud(gfx);
				app.drawScanlines(gfx, true);
				app.drawSoftkeys(gfx);
				app.drawPopupAt(gfx, 130, popupX, popupY);
				int valueX = app.getPopupX() + app.getPopupWidth() - 5;
				int labelX = app.getPopupX() + 5;
				int titleY = app.getPopupTextY();
				app.drawText(scene.resultTitleId, 2, app.getCenterX(), titleY - 2, 17);
				int y = titleY + (lineH << 1);
				int lineCount = creditLines.length;
				Dialog buffer = GameCanvas.scratchDialog();
				// Each row of resultRows holds a label id and a value. The label is drawn on the
				// left and the formatted value right-aligned at valueX. For labels 73 and 155, a
				// value of -1 prints text 79 instead of a number.
				for (int line = 0; line < lineCount; line++) {
					int rowY = y;
					app.drawText(creditLines[line][0], fontId, labelX, rowY, 20);
					switch (creditLines[line][0]) {
						case 158:
							app.formatMoney(creditLines[line][1], buffer);
							break;
						case 73:
						case 155:
							if (creditLines[line][1] == -1) {
								GameCanvas.appendString(buffer, 79);
							} else {
								app.formatTime(creditLines[line][1], 1, buffer);
							}
							break;
						case 153:
							app.formatMoney(creditLines[line][1], buffer);
							break;
						case 160:
						case 161:
						case 162:
						case 163:
						case 164:
						case 165:
						case 166:
						case 251:
							app.formatNumber(creditLines[line][1], false, buffer);
							GameCanvas.appendText(buffer, " ");
							GameCanvas.appendString(buffer, 92);
							break;
						default:
							app.formatNumber(creditLines[line][1], false, buffer);
							break;
					}
					GameCanvas.drawDialog(buffer, fontId, valueX, rowY, 24);
					y += lineH;
				}
				GameCanvas.releaseScratchDialog(buffer);
				break;
			}
			case 14: {
				GameCanvas app = this.app;
				int popupId = 7;
				Graphics gfx = graphics;
				OverlayScene scene = this;
				scene.paintScene(gfx);
				scene.paintHud(gfx);
				app.drawScanlines(gfx, true);
				app.drawSoftkeys(gfx);
				scene.drawHeader(gfx, popupId);
				break;
			}
		}
		if (gameState != 0 && gameState != 13 && gameState != 14) {
			this.clearTrackArea(graphics);
			this.paintHud(graphics);
		}
		paused = false;
		if (overlayFlags != 0) {
			this.app.drawScanlines(graphics, true);
			this.app.drawSoftkeys(graphics);
			Graphics gfx = graphics;
			OverlayScene scene = this;
			switch (overlayFlags) {
				default: {
					break;
				}
				case 1: {
					GameCanvas app = scene.app;
					short[] items = scene.pauseMenuItems;
					// Pause popup: the highlight moves one line per selected index, and the
					// selected item is drawn in font 3 one pixel higher.
					app.drawPopup(gfx, 23, app.getCenterX(), app.getCenterY(), 3);
					int menuFont = app.getPopupFont();
					int textX = app.getPopupX() + 4;
					int itemY = app.getPopupTextY();
					{
						int highlightX = app.getPopupX();
						int highlightY = itemY - 2;
						int highlightW = app.getPopupWidth() - 2;
						app.drawHighlight(gfx, highlightX, highlightY + scene.selectedIndex * GameCanvas.lineHeight(menuFont), highlightW);
					}
					for (int i = 0; i < items.length; i++) {
						int ty = 0;
						int curFont = menuFont;
						if (i == scene.selectedIndex) {
							curFont = 3;
							ty = -1;
						}
						scene.app.drawText(items[i], curFont, textX, itemY + ty, 20);
						itemY += GameCanvas.lineHeight(menuFont);
					}
					// The two 30 px arrow images sit at x 105, y 118 and y 233; the second is
					// turned 180 degrees, and each switches to its mask image while its key is
					// held.
					if (app.leftHeldTimer > 0) {
						gfx.drawRegion(scene.overlayMaskImage, 0, 0, 30, 30, 0, 105, 118, 36);
					} else {
						gfx.drawRegion(scene.overlayImage, 0, 0, 30, 30, 0, 105, 118, 36);
					}
					int rotate180 = 3;
					if (app.rightHeldTimer > 0) {
						gfx.drawRegion(scene.overlayMaskImage, 0, 0, 30, 30, rotate180, 105, 233, 36);
						break;
					}
					gfx.drawRegion(scene.overlayImage, 0, 0, 30, 30, rotate180, 105, 233, 36);
					break;
				}
				case 3: {
					scene.app.drawPopupText(gfx);
					break;
				}
				case 5: {
					scene.drawHeader(gfx, 14);
					break;
				}
				case 6: {
					scene.drawHeader(gfx, 8);
					break;
				}
				case 4: {
					GameCanvas app = scene.app;
					short[] menuItems = scene.optionMenuItems;
					int topX = app.getCenterX() - (app.getPopupWidth() >> 1);
					int topY = app.getCenterY() - (app.getPopupTargetHeight() >> 1);
					app.drawPopupAt(gfx, 22, topX, topY);
					int menuFont = app.getPopupFont();
					int textX = app.getPopupX() + 4;
					int valueX = textX + app.getPopupTargetWidth() - 8;
					int itemY = app.getPopupTextY();
					{
						int highlightX = app.getPopupX();
						int highlightY = itemY - 2;
						int highlightW = app.getPopupWidth() - 2;
						app.drawHighlight(gfx, highlightX, highlightY + scene.selectedIndex * GameCanvas.lineHeight(menuFont), highlightW);
					}
					for (int i = 0; i < menuItems.length; i++) {
						int ty = 0;
						int curFont = menuFont;
						if (i == scene.selectedIndex) {
							curFont = 3;
							ty = -1;
						}
						app.drawText(menuItems[i], curFont, textX, itemY + ty, 20);
						int val = -1;
						// Items 61, 62 and 63 show text 66 when on and 67 when off.
						if (menuItems[i] == 61) {
							val = app.getSceneManager().isEnabled() ? 66 : 67;
						} else if (menuItems[i] == 62) {
							val = GameCanvas.isVibrate() ? 66 : 67;
						} else if (menuItems[i] == 63) {
							val = GameCanvas.isMusicOn() ? 66 : 67;
						}
						if (val != -1) {
							app.drawText(val, 1, valueX, itemY, 24);
						}
						itemY += GameCanvas.lineHeight(menuFont);
					}
					if (app.leftHeldTimer > 0) {
						gfx.drawRegion(scene.overlayMaskImage, 0, 0, 30, 30, 0, 105, 128, 36);
					} else {
						gfx.drawRegion(scene.overlayImage, 0, 0, 30, 30, 0, 105, 128, 36);
					}
					int rotate180 = 3;
					if (app.rightHeldTimer > 0) {
						gfx.drawRegion(scene.overlayMaskImage, 0, 0, 30, 30, rotate180, 105, 223, 36);
						break;
					}
					gfx.drawRegion(scene.overlayImage, 0, 0, 30, 30, rotate180, 105, 223, 36);
					break;
				}
				case 2: {
					scene.app.drawPopupText(gfx);
					break;
				}
			}
		}
		// Every pending HUD bit is dropped after painting, so the next frame's bits come only from
		// update and updateTimers.
		clearFlags(-1);
	}

    private void paintScene(Graphics fg) {
        GameCanvas canvas = this.app;

        // Everything until the cars are drawn is clipped to the road area above bottomLimit.
        fg.setClip(0, 0, screenWidth, bottomLimit);

        updateTrackPosition();

        {
            Image bgTile = bgImage;
            int bgTileWidth = bgTile.getWidth();
            int bgTileHeight = bgTile.getHeight();

            // The backdrop bottom moves 32 px per unit of cameraX above 1.0. For example, cameraX
            // of 1.5 (98304) adds 16, putting it at bottomLimit - 48.
            int bgY = bottomLimit - 64 + (FixedMath.mul(cameraX - 65536, 2097152) + 32768 >> 16);

            int maxRoadLen = 0;
            int[] heights = columnTops;

            for (int i = 0; i < columnCount; i++) {
                if (heights[i] > maxRoadLen) {
                    maxRoadLen = heights[i];
                }
            }

            // The backdrop is never drawn lower than the top of the tallest road column.
            if (bgY < bottomLimit - maxRoadLen) {
                bgY = bottomLimit - maxRoadLen;
            }

            int remaining = bgY - bgTileHeight;

            // sky bands above the background, each twice as tall as the one below
            if (remaining > 0) {
                byte palette = app.getTrackType();
                // getTrackType must return 0..3, the rows of skyColors. Each entry is 0xRRGGBB.
                int[] stripColors = skyColors[palette];

                int bgWidth = screenWidth;
                int stripHeight = 3;
                int offset = remaining - 3;

                // The strips are 3, 6, 12, 24, 48 and 96 px tall, going upward, and the last
                // colour then fills 192 px more.
                for (int i = 0; i < stripColors.length; i++) {
                    fg.setColor(stripColors[i] >> 16 & 0xFF, stripColors[i] >> 8 & 0xFF, stripColors[i] & 0xFF);
                    fg.fillRect(0, offset, bgWidth, stripHeight);

                    stripHeight <<= 1;
                    offset -= stripHeight;
                }

                fg.fillRect(0, offset, bgWidth, stripHeight);
            }

            // The backdrop is shifted by the horizontal shake and wrapped, then drawn in two parts
            // when the wrap splits it.
            int tileOffset = (bgOffset >> 16) - shakeOffsets[0];

            while (tileOffset < 0) {
                tileOffset += bgTileWidth;
            }
            while (tileOffset >= bgTileWidth) {
                tileOffset -= bgTileWidth;
            }
            fg.drawRegion(bgTile, tileOffset, 0, bgTileWidth - tileOffset, bgTileHeight, 0, 0, bgY, 36);

            if (tileOffset > 0) {
                fg.drawRegion(bgTile, 0, 0, tileOffset, bgTileHeight, 0, bgTileWidth - tileOffset, bgY, 36);
            }

            Image rockTile = midImage;
            int rockWidth = rockTile.getWidth();
            int rockHeight = rockTile.getHeight();
            int rockOffset = (midOffset >> 16) - shakeOffsets[0];

            while (rockOffset < 0) {
                rockOffset += rockWidth;
            }
            while (rockOffset >= rockWidth) {
                rockOffset -= rockWidth;
            }

            int offX = 0;

            // The middle layer repeats until it reaches screenWidth, whatever its own width.
            do {
                // Only the first piece starts mid-image; each following piece starts at 0.
                fg.drawRegion(rockTile, rockOffset, 0, rockWidth - rockOffset, rockHeight, 0, offX, bgY, 36);
                offX += rockWidth - rockOffset;
                rockOffset = 0;
            } while (offX < screenWidth);
        }

        // Until elapsedMs reaches introDuration, the road is one flat column of 64 rows with no curve
        // projection.
        if (elapsedMs < introDuration) {
            rowCounts[0] = 64;
            columnTops[0] = 12 + (introProgress + 32768 >> 16);

            columnCount = 1;
        } else {
            // split the visible track ahead into segments and project them to screen rows
            TrackSpline spline = track;
            int trackLength = spline.getTotalLength();
            int total = spline.getPointCount();
            int segStart = distance;
            int segment = spline.findSegment(player.getPosition());

            // The view covers 10.0 units ahead of the camera, split at track points into segments.
            int remaining = 655360;
            int scale = 65536;
            int scaleBase = cameraX - 65536;
            int count = 0;

            int segLength;
            int next = segment + 1;
            if (next == total) {
                segLength = trackLength - segStart;
            } else {
                segLength = spline.getCumulativeLength(next) - segStart;
                if (segLength < 0) {
                    segLength += trackLength;
                }
            }

            int[] segmentLengths = columnHeights;
            int[] segmentScales = rowHeights;
            int[] curve = curveTable;

            while (segLength <= remaining) {
                segmentLengths[count] = segLength;
                // The first segment has scale 1.0; each following one uses its point's curveTable
                // value less cameraX - 1.0.
                segmentScales[count] = scale;
                count++;

                remaining -= segLength;
                segStart += segLength;

                if (++segment >= total) {
                    segment -= total;
                    segStart -= trackLength;
                }

                next = segment + 1;
                if (next == total) {
                    segLength = trackLength - segStart;
                } else {
                    segLength = spline.getCumulativeLength(next) - segStart;
                    if (segLength < 0) {
                        segLength += trackLength;
                    }
                }

                scale = curve[segment] - scaleBase;
            }
            segmentLengths[count] = remaining;
            segmentScales[count] = scale;
            count++;

            columnCount = count;

            int acc = 0;
            int[] widths = rowCounts;
            int[] out = columnTops;

            for (int idx = 0; idx < count; idx++) {
                int segScale = segmentScales[idx];
                // Rows are the length times 6.4, and screen height adds rows times scale, both
                // rounded. With 2.5 at scale 1.0 and then 7.5 at 0.5, that gives 16 and 48 rows
                // and heights 16 and 40.
                int projected = FixedMath.mul(segmentLengths[idx], rowsPerUnit);

                widths[idx] = projected + 32768 >> 16;

                acc += FixedMath.mul(projected, segScale);
                out[idx] = acc + 32768 >> 16;
            }
        }

        {
            int baseDistance = distance;
            Actor[] carPool = cars;
            int bestDistance = -1;
            int bestIndex = -1;
            int limit = rowDistances[0];

            // Takes the car with the largest wrapped distance not beyond rowDistances[0]. On ties
            // the later index wins, and -1 remains when none is in range. The pool must hold at
            // least 20 cars.
            for (int i = 0; i < 20; ++i) {
                int d = distanceAhead(baseDistance, carPool[i].getPosition());
                if (d <= limit && d >= bestDistance) {
                    bestDistance = d;
                    bestIndex = i;
                }
            }

            lastDistance = bestIndex;

            // entityCursor starts equal to lastDistance. The merge count below is lastDistance -
            // entityCursor, and when the two are still equal it becomes the whole pool.
            entityCursor = lastDistance;

            baseDistance = distance;
            int[][] eventPool = eventQueue;
            bestDistance = -1;
            bestIndex = -1;
            limit = rowDistances[0];

            // The same search over the 100 event slots finds the farthest event in view.
            for (int i = 0; i < 100; ++i) {
                int d = distanceAhead(baseDistance, eventPool[i][2]);
                if (d <= limit && d >= bestDistance) {
                    bestDistance = d;
                    bestIndex = i;
                }
            }

            nearestRivalIndex = bestIndex;

            eventCursor = nearestRivalIndex;
        }

        {
            // The road centre moves opposite to the player's lateral position, by that position
            // times half the middle row's width times 0.8.
            int halfRoad = FixedMath.mul(player.getPos(), rowWidths[32] << 15) + 32768;
            int shift = FixedMath.mul(halfRoad, 52428) >> 16;
            int roadX = shakeOffsets[0] - shift + centerX;

            int rowStart = 0;
            int row = 0;

            int[] angles = rowDistances;
            int[] heights = columnTops;
            int[] widths = rowCounts;
            int trackLength = track.getTotalLength();
            Image roadImage = this.trackImage;
            int dist = distance;
            int distScaled = FixedMath.mul(dist, 78643);
            int[] values = curveValues;

            // walk the columns far to near, stepping screen rows and track rows together
            for (int col = columnCount - 1; col >= 0; col--) {
                int width = widths[col];

                if (width > 0) {
                    int angle = angles[rowStart];
                    int nextAngle = 0;

                    // rowDistances holds 64 entries. nextAngle reads row + 1 only while row < 63
                    // and is 0 past the end.
                    if (rowStart < 63) {
                        nextAngle = angles[rowStart + 1];
                    }

                    int height = heights[col];

                    // cover ends as the height of the nearest column that rises above this one, or
                    // 0. Cars drawn in this column are clipped at bottomLimit - cover, so nearer
                    // hills hide them.
                    int cover = 0;

                    if (col > 0) {
                        for (int k = col - 1; k >= 0; k--) {
                            if (heights[k] > heights[col]) {
                                cover = heights[k];
                            }
                        }
                    }

                    // row is reset to the column's first track row so stepping drift does not
                    // carry into the next column. angle and nextAngle above were read at that row.
                    row = rowStart;

                    int prevHeight = 0;
                    if (col > 0) {
                        prevHeight = heights[col - 1];
                    }

                    // rise is this column's screen height above the previous one; falling or flat
                    // columns draw no road lines but still place cars and events.
                    int rise = height - prevHeight;
                    int err = width;
                    int doubleWidth = width << 1;
                    int doubleRise = rise << 1;
                    int yPos = bottomLimit - height;
                    int yEnd = yPos + rise;

                    // Steps track rows (width) against screen lines (rise) with an error term that
                    // starts at width, half of doubleWidth, so steps split at midpoints. When the
                    // column is taller than it is deep, every screen line is drawn and the row
                    // advances on overflow. Otherwise the row advances each pass and a line is
                    // drawn only on overflow.
                    if (rise > 0) {
                        if (width < rise) {
                            for (; yPos < yEnd; yPos++) {
                                // Road lines are drawn only for rising columns.
                                drawScanline(fg, roadImage, row, yPos, nextAngle, roadX, trackLength, distScaled, values);

                                if ((err += doubleWidth) >= doubleRise) {
                                    if (entityCursor >= 0) {
                                        placeEntities(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (eventCursor >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    err -= doubleRise;
                                    row++;
                                    angle = nextAngle;
                                    if (row < 63) {
                                        nextAngle = angles[row + 1];
                                    } else {
                                        nextAngle = 0;
                                    }
                                }
                            }
                        } else {
                            while (yPos < yEnd) {
                                // In the shallow case the row moves on every pass, so it is held
                                // at the last entry of rowLeftOffsets.
                                if (row >= rowLeftOffsets.length) {
                                    row = rowLeftOffsets.length - 1;
                                }
                                if ((err += doubleRise) > doubleWidth) {
                                    drawScanline(fg, roadImage, row, yPos, nextAngle, roadX, trackLength, distScaled, values);
                                    yPos++;
                                    err -= doubleWidth;
                                }
                                if (entityCursor >= 0) {
                                    placeEntities(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                }
                                if (eventCursor >= 0) {
                                    scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                }
                                row++;
                                angle = nextAngle;
                                if (row < 63) {
                                    nextAngle = angles[row + 1];
                                } else {
                                    nextAngle = 0;
                                }
                            }
                        }
                    } else if (rise < 0) {
                        int fall = -rise;
                        int doubleFall = fall << 1;

                        if (width < fall) {
                            for (; yPos > yEnd; yPos--) {
                                if ((err += doubleWidth) >= doubleFall) {
                                    if (entityCursor >= 0) {
                                        placeEntities(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (eventCursor >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    err -= doubleFall;
                                    row++;
                                    angle = nextAngle;
                                    if (row < 63) {
                                        nextAngle = angles[row + 1];
                                    } else {
                                        nextAngle = 0;
                                    }
                                }
                            }
                        } else {
                            while (yPos > yEnd) {
                                if ((err += doubleFall) > doubleWidth) {
                                    if (entityCursor >= 0) {
                                        placeEntities(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    if (eventCursor >= 0) {
                                        scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                                    }
                                    yPos--;
                                    err -= doubleWidth;
                                }
                                row++;
                                angle = nextAngle;
                                if (row < 63) {
                                    nextAngle = angles[row + 1];
                                } else {
                                    nextAngle = 0;
                                }
                            }
                        }
                    } else if (rise == 0) {
                        // A flat column skips all its rows without drawing, then places cars and
                        // events once.
                        int rowEnd = row + width;
                        for (; row < rowEnd; row++) {
                            nextAngle = 0;
                            if (row < 63) {
                                nextAngle = angles[row + 1];
                            }
                        }

                        if (entityCursor >= 0) {
                            placeEntities(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                        }
                        if (eventCursor >= 0) {
                            scanEvents(row, yPos, roadX, nextAngle, angle, cover, dist, values);
                        }
                    }

                    rowStart += width;
                }
            }
        }

        // draw cars and track events back to front, merged by depth
        int carsLeft = 0;
        int carIndex = lastDistance;
        int eventsLeft = 0;
        int eventIndex = nearestRivalIndex;
        int clipLane = 0;
        Actor[] carPool = cars;

        fg.setClip(0, 0, screenWidth, bottomLimit);

        if (lastDistance >= 0) {
            // The cars left between the two cursors are the ones placed this frame; equal cursors
            // mean a whole lap of the pool.
            carsLeft = lastDistance - entityCursor;
            if (carsLeft <= 0) {
                carsLeft += carPool.length;
            }
        }

        if (nearestRivalIndex >= 0) {
            eventsLeft = nearestRivalIndex - eventCursor;
            if (eventsLeft <= 0) {
                eventsLeft += 100;
            }
        }

        while (carsLeft > 0 || eventsLeft > 0) {
            Actor drawnCar = null;
            int drawnEventIndex = -1;

            boolean pickCar = true;

            // Both walks go from far to near. A car is drawn first only when its distance is
            // greater than the event's, so the merge paints back to front.
            if (carsLeft > 0 && eventsLeft > 0) {
                int eventOrder = eventQueue[eventIndex][6];

                if (carPool[carIndex].getOrder() <= eventOrder) {
                    pickCar = false;
                }
            } else if (eventsLeft > 0) {
                pickCar = false;
            }

            if (pickCar) {
                drawnCar = carPool[carIndex];
                carsLeft--;
                if (--carIndex < 0) {
                    carIndex += carPool.length;
                }
            } else {
                drawnEventIndex = eventIndex;
                eventsLeft--;
                if (--eventIndex < 0) {
                    eventIndex += 100;
                }
            }

            if (drawnCar != null) {
                if (clipLane != drawnCar.getCoverHeight()) {
                    clipLane = drawnCar.getCoverHeight();
                    // The clip changes only when the cover height changes, so cars hidden behind a
                    // hill are cut at its top.
                    fg.setClip(0, 0, screenWidth, bottomLimit - clipLane);
                }
                if (pickCar && drawnCar.isVisible() && drawnCar.isDrawable()) {
                    // Type 0 is the player car, which is built from several overlays.
                    if (drawnCar.getType() == 0) {
                        int screenX = drawnCar.getScreenX();
                        int screenY = drawnCar.getScreenY();

                        // When grounded, a code other than negativeTurnAnim or positiveTurnAnim is
                        // replaced by one of them, chosen by the sign of trackAngle - lookahead. Once
                        // that animation stops, the matching held code, 69 or 70, is shown.
                        if (player.isGrounded()) {
                            int code = engineAnim.currentAnim;
                            if (code != 69 && code != 70) {
                                if (code != negativeTurnAnim && code != positiveTurnAnim) {
                                    int direction = FixedMath.sign(trackAngle - lookahead);
                                    int unusedFrame = 0;
                                    short choice;
                                    if (direction < 0) {
                                        choice = negativeTurnAnim;
                                    } else {
                                        choice = positiveTurnAnim;
                                    }
                                    engineAnim.play(choice, true, false);
                                } else if (!engineAnim.active) {
                                    int settled;
                                    if (code == negativeTurnAnim) {
                                        settled = 69;
                                    } else {
                                        settled = 70;
                                    }
                                    engineAnim.play(settled, true, false);
                                }
                            }
                            engineAnim.draw(fg, screenX, screenY);
                        } else {
                            // cameraAngle indexes the nine-entry code tables, so it must be 0..8.
                            // Frames 0 and 8 get no exhaustAnim code and no wheelAnim code.
                            int frame = cameraAngle;

                            // An active sparkAnim is drawn exactly once. It goes here, beneath the
                            // car, when sparkOnFirst is set and level is below 3; otherwise the
                            // matching check after the car draws it on top.
                            if (sparkAnim.active && sparkOnFirst && sparkAnim.frame < 3) {
                                sparkAnim.draw(fg, sparkX, sparkY);
                            }

                            // The body part for the turn frame is drawn; the exhaust is drawn only
                            // while boosting.
                            engineAnim.play(carPartIds[frame], false, true);
                            engineAnim.draw(fg, screenX, screenY);

                            if (frame != 0 && frame != 8) {
                                exhaustAnim.play(carPartNameIds[frame], false, true);
                                if (player.isBoosting()) {
                                    exhaustAnim.draw(fg, screenX, screenY);
                                }
                            }

                            short boostCode = boostCodes[frame];
                            if (boostCode == -1) {
                                wheelAnim.active = false;
                            } else {
                                wheelAnim.play(boostCode, false, true);
                                wheelAnim.draw(fg, screenX, screenY);
                            }

                            if (flameAnim.active) {
                                short brakeCode = brakeCodes[frame];
                                if (brakeCode == -1) {
                                    flameAnim.active = false;
                                } else {
                                    flameAnim.play(brakeCode, false, true);
                                    flameAnim.draw(fg, screenX, screenY);
                                }
                            }

                            if (boostSprite.active) {
                                boostSprite.draw(fg, screenX, screenY);
                            }

                            // bannerAnim also reads brakeCodes, so it shares the flames' codes.
                            if (bannerAnim.active) {
                                short exhaustCode = brakeCodes[frame];
                                bannerAnim.play(exhaustCode, false, true);
                                bannerAnim.draw(fg, screenX, screenY);
                            }

                            if (nitroAnim != null && nitroAnim.active) {
                                nitroAnim.play(nitroCodes[frame], false, true);
                                nitroAnim.draw(fg, screenX, screenY);
                            }

                            short leftCode;
                            if (skidAnim.active && (leftCode = steerLeftCodes[frame]) > -1) {
                                skidAnim.play(leftCode, false, true);
                                skidAnim.draw(fg, screenX, screenY);
                            }

                            short rightCode;
                            if (dirtAnim.active && (rightCode = steerRightCodes[frame]) > -1) {
                                dirtAnim.play(rightCode, false, true);
                                dirtAnim.draw(fg, screenX, screenY);
                            }

                            if (sparkAnim.active && !sparkOnFirst || sparkAnim.frame >= 3 && sparkAnim.active) {
                                sparkAnim.draw(fg, sparkX, sparkY);
                            }
                        }
                    } else {
                        Actor car = drawnCar;

                        if (car.hasFlag(1)) {
                            int typ = car.getModelId();
                            // Distance to size level; far cars get level 0 and the nearest level
                            // 7.
                            int frameIndex = getSizeLevel(car.getOrder());

                            short frameSet;
                            // Types 7 and 9 use the badge sprite set; other flag-1 actors use the
                            // logo set.
                            if (car.getType() != 7 && car.getType() != 9) {
                                frameSet = canvas.getCarLogoId(typ);
                            } else {
                                frameSet = canvas.getCarBadgeId(typ);
                            }
                            Gfx.drawFrame(fg, frameSet, frameIndex, car.getScreenX(), car.getScreenY());

                            PopupMenu attached = car.getSprite();

                            if (attached != null) {
                                int unusedOffset = 0;
                                if (typ == 8) {
                                    // attachedCodes has eight entries, so getSizeLevel must give 0..7
                                    // here. offsetBuf receives the cell's attach offset.
                                    attached.play(attachedCodes[frameIndex], false, true);
                                    Gfx.getFramePoint(offsetBuf, frameSet, frameIndex, 0);
                                    attached.draw(fg, car.getScreenX() + offsetBuf[0], car.getScreenY() + offsetBuf[1]);
                                }
                            }
                        } else {
                            boolean mir = car.isMirrored();
                            Gfx.drawFrame(fg, GameCanvas.getPartIcon(car.getType(), mir), getSizeLevel(car.getOrder()), car.getScreenX(), car.getScreenY());
                        }
                    }
                }
            } else if (drawnEventIndex != -1) {
                int[] event = eventQueue[drawnEventIndex];
                int typ = event[0];
                int mode = event[1];
                int depth = event[6];
                int step = event[4];
                int posX = event[7];
                int posY = event[8];
                int flip = event[3];

                // Freed slots have id -1 and are skipped. Scaled events grow with their row and
                // are flipped when their offset is positive; framed events pick a frame by
                // distance, from 0 beyond 8.2 to 7 within 1.0.
                if (typ >= 0) {
                    if (mode == 1) {
                        int finalAngle = baseAngle + FixedMath.mul(step << 16, deltaAngle);
                        Gfx.drawScaled(fg, typ, 0, posX, posY, finalAngle, finalAngle, flip > 0);
                    } else {
                        int dist = depth;
                        Gfx.drawFrame(fg, typ,
                                depth > 537591 ? 0
                                : dist > 458752 ? 1
                                : dist > 393216 ? 2
                                : dist > 327680 ? 3 : dist > 262144 ? 4 : dist > 196608 ? 5 : dist > 65536 ? 6 : 7, posX, posY);
                    }
                }
            }
        }

        if (gameState == 6) {
            if (GameCanvas.isMusicOn()) {
                if (racerAhead != null && Math.abs(racerAhead.getDistanceToPlayer()) < 602932) {
                    drawSprite(fg, racerAhead);
                }

                // racerBehind uses half the lateral window that racerAhead, frontCar and rearCar use.
                if (racerBehind != null && Math.abs(racerBehind.getDistanceToPlayer()) < 301466) {
                    drawSprite(fg, racerBehind);
                }
            }

            // Front and rear actors with flag 2097152 get a marker while undamaged and within 9.2.
            // The front marker sits above the car; the rear one goes through computeTarget.
            if (frontCar != null && Math.abs(frontCar.getDistanceToPlayer()) < 602932 && frontCar.hasFlag(2097152)
                    && frontCar.getDamage() < frontCar.getMaxDamage()) {
                computeAnchor(scratch, frontCar);
                frontCar.drawAt(fg, scratch[0], scratch[1]);
            }

            if (rearCar != null && Math.abs(rearCar.getDistanceToPlayer()) < 602932 && rearCar.hasFlag(2097152)
                    && rearCar.getDamage() < rearCar.getMaxDamage()) {
                computeTarget(scratch, rearCar);
                rearCar.drawAt(fg, scratch[0], scratch[1]);
            }
        }

        // The full screen clip is restored for the HUD.
        fg.setClip(0, 0, ((Displayable) canvas).getWidth(), canvas.getHeight());
    }

    /**
     * Popup popupId is centred on the screen, with the wrapped text centred at its top.
     */
    private void drawHeader(Graphics g, int popupId) {
        GameCanvas c = app;
        c.drawPopup(g, popupId, c.getCenterX(), c.getCenterY(), 3);
        GameCanvas.drawWrapped(1, c.getCenterX(), c.getPopupTextY(), Graphics.TOP | Graphics.HCENTER);
    }

    private final void drawLoading(Graphics g) {
        if (gameMode == 7) {
            // Story mode shows a single framed caption box instead of the full panel
            GameCanvas c = app;
            int boxWidth = 145;
            int boxHeight = GameCanvas.lineHeight(3) + 8;
            // 72 is about half of the 145-pixel box width. With getCenterX() 120, the box spans 48 to
            // 193, and the caption at boxX + 72 lands on 120.
            int boxX = c.getCenterX() - 72;
            int boxY = c.getCenterY() - (c.getPopupTargetHeight() >> 1)
                    - Gfx.frameHeight(307, 0);
            // From the last loading step on, the screen behind the box is blacked out.
            if (loadStep >= 12) {
                Gfx.setColor(g, 0x000000);
                g.fillRect(0, 0, ((Displayable) c).getWidth(), c.getHeight());
            }
            Gfx.setColor(g, 0x73);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            Gfx.setColor(g, 0x72);
            g.fillRect(boxX, boxY, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight - 1, boxWidth - 1, 1);
            GameCanvas.drawCorners(g, boxX - 1, boxY - 1, boxX + boxWidth + 1,
                    boxY + boxHeight + 1);
            c.drawText(35, 3, boxX + 72, boxY + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        GameCanvas c = app;
        int style = c.getPopupFont();
        int rowH = GameCanvas.lineHeight(style);
        int boxX = c.getCenterX() - 72;
        int boxY = c.getCenterY() - (c.getPopupTargetHeight() >> 1)
                - Gfx.frameHeight(307, 0);
        if (loadStep >= 12) {
            System.out.println("loading screen_5");
            Gfx.setColor(g, 0x000000);
            g.fillRect(0, 0, ((Displayable) c).getWidth(), c.getHeight());
        }
        System.out.println("loading screen_6");
        c.drawPopupAt(g, 72, boxX, boxY);
        int left = c.getPopupX() + 5;
        int top = c.getPopupTextY();
        int rightRightX = c.getPopupX() + c.getPopupWidth() - 5;
        int tx = c.getCenterX(), ty = top - 2;
        c.drawText(c.getTrackNameId(), 2, tx, ty, Graphics.TOP | Graphics.HCENTER);
        c.drawText(GameCanvas.getRaceTypeIcon(gameMode), 2, tx, ty + GameCanvas.lineHeight(2), Graphics.TOP | Graphics.HCENTER);
        // The record rows start three lines below the top, under the track name and race type.
        int ay = top + rowH + (rowH << 1);

        // dialogs must hold at least as many entries as recordLabelIds.
        for (int i = 0; i < recordLabelIds.length; i++) {
            c.drawText(recordLabelIds[i], style, left, ay, 20);
            GameCanvas.drawDialog(dialogs[i], style, rightRightX, ay, 24);
            ay += rowH;
        }
    }

    public final void handleKeys(int keys, int soft) {
        // Keys are ignored during a fade.
        if (GameCanvas.isFadeRunning()) {
            return;
        }
        if (overlayFlags != 0) {
            OverlayScene scene = this;
            GameCanvas c = scene.app;
            switch (overlayFlags) {
                case 1: {
                    if (keyMatches(keys, soft, 8196, 0)) {
                        // Java's % keeps the sign of the dividend, so the length is added before
                        // subtracting one to wrap from the top. With 5 items, index 0 moves to (0
                        // + 5 - 1) % 5 = 4. pauseMenuItems must not be empty, or the % throws
                        // ArithmeticException.
                        scene.selectedIndex = (scene.selectedIndex + scene.pauseMenuItems.length - 1) % scene.pauseMenuItems.length;
                        return;
                    }
                    if (keyMatches(keys, soft, 16640, 0)) {
                        GameCanvas.clearKeyMask(16640);
                        scene.selectedIndex = (scene.selectedIndex + 1) % scene.pauseMenuItems.length;
                        return;
                    }
                    // Soft key 4 closes the pause menu and resumes.
                    if (keyMatches(keys, soft, 0, 4)) {
                        scene.setMenuState(0);
                        return;
                    }
                    // Confirm acts on the item id: 6 resumes, 7 and 10 open confirm boxes 6 and 5,
                    // 22 opens options, and 24 and 25 open text pages 3 and 2.
                    if (keyMatches(keys, soft, 4128, 16)) {
                        switch (scene.pauseMenuItems[scene.selectedIndex]) {
                            case 6:
                                scene.setMenuState(0);
                                return;
                            case 7:
                                scene.setMenuState(6);
                                return;
                            case 10:
                                scene.setMenuState(5);
                                return;
                            case 22:
                                scene.setMenuState(4);
                                return;
                            case 24:
                                scene.setMenuState(3);
                                break;
                            case 25:
                                scene.setMenuState(2);
                                return;
                            default:
                                break;
                        }

                        return;
                    }
                    break;
                }

                // The text pages scroll with the popup keys, and back returns to the pause menu.
                case 2:
                case 3: {
                    c.handlePopupKeys(keys);
                    if (keyMatches(keys, soft, 0, 4)) {
                        scene.setMenuState(1);
                        return;
                    }
                    break;
                }

                case 4: {
                    if (keyMatches(keys, soft, 8196, 0)) {
                        scene.selectedIndex = (scene.selectedIndex + scene.optionMenuItems.length - 1) % scene.optionMenuItems.length;
                        return;
                    }
                    if (keyMatches(keys, soft, 16640, 0)) {
                        scene.selectedIndex = (scene.selectedIndex + 1) % scene.optionMenuItems.length;
                        return;
                    }
                    if (keyMatches(keys, soft, 0, 4)) {
                        scene.selectedIndex = 0;
                        scene.setMenuState(1);
                        return;
                    }
                    short icon;
                    // Items 61, 62 and 63 toggle the SceneManager, vibration (with a 50 ms test)
                    // and music; item 5 returns to the pause menu.
                    switch (icon = scene.optionMenuItems[scene.selectedIndex]) {
                        case 5: {
                            if (keyMatches(keys, soft, 4128, 16)) {
                                scene.selectedIndex = 0;
                                scene.setMenuState(1);
                            }
                            break;
                        }

                        case 61:
                        case 62:
                        case 63: {
                            if (keyMatches(keys, soft, 102512, 16)) {
                                if (icon == 61) {
                                    SceneManager item = c.getSceneManager();
                                    if (!item.isEnabled()) {
                                        item.setEnabled(true);
                                    } else {
                                        item.setEnabled(false);
                                    }
                                } else if (icon == 62) {
                                    GameCanvas.setVibrate(!GameCanvas.isVibrate());
                                    c.vibrate(50);
                                } else if (icon == 63) {
                                    GameCanvas.setMusic(!GameCanvas.isMusicOn());
                                }
                            }
                            // This saveSettings call runs for every key that reaches these three icons, not
                            // only after a toggle.
                            c.saveSettings();
                            return;
                        }

                        default:
                            break;
                    }
                    return;
                }

                // Confirm box 5 leaves the race through state 15, and box 6 sets up the race again
                // through state 1; back returns to the pause menu.
                case 5: {
                    if (keyMatches(keys, soft, 4128, 128)) {
                        scene.setMenuState(0);
                        scene.setPendingScene(15);
                        return;
                    }
                    if (keyMatches(keys, soft, 0, 260)) {
                        scene.setMenuState(1);
                    }
                    break;
                }

                case 6: {
                    if (keyMatches(keys, soft, 4128, 128)) {
                        scene.setMenuState(0);
                        scene.setPendingScene(1);
                        return;
                    } else if (keyMatches(keys, soft, 0, 260)) {
                        scene.setMenuState(1);
                        return;
                    }
                    break;
                }

                default:
                    break;
            }

            return;
        }
        // The pause key opens the menu only in the intro, the countdown and the race.
        if (keyMatches(keys, soft, 524288, 1) && (gameState == 6 || gameState == 3 || gameState == 5)) {
            setMenuState(1);
            return;
        }
        // Soft key 2048 is the one setScene sets on first launch; it opens the shop.
        if (keyMatches(keys, soft, 0, 2048)) {
            this.app.openShop(0);
        }
        switch (gameState) {
            case 0:
            case 1:
                return;

            // On the record screen, confirm goes on to race setup.
            case 2:
                if (keyMatches(keys, soft, 4128, 8)) {
                    advancePhase();
                    return;
                }
                break;

            case 4:
            case 7:
            case 11: {
                OverlayScene scene = this;
                if (keyMatches(keys, soft, 4128, 10)) {
                    if (scene.bonusState == 3 || scene.bonusState == 4) {
                        return;
                    } else if (scene.bonusState == 1) {
                        scene.bonusState = 3;
                        if (scene.portraitId != 210) {
                            scene.portraitId = 284;
                            scene.portraitAnimation.play(284, true, false);
                        } else {
                            scene.portraitAnimation.active = false;
                        }

                        return;
                    }
                    // Each confirm first steps through rows up to dialoguePageCount - 1, then moves to the
                    // next entry and lays it out again. Confirm on the last row of the last entry
                    // closes the sequence. The hint shows 8 on a last row and 2 otherwise.
                    if (scene.dialoguePage == scene.dialoguePageCount - 1) {
                        if (scene.dialogueIndex == scene.dialogueLength - 1) {
                            scene.bonusState = 3;
                            if (scene.portraitId != 210) {
                                scene.portraitId = 284;
                                scene.portraitAnimation.play(284, true, false);
                            } else {
                                scene.portraitAnimation.active = false;
                            }

                            GameCanvas.setSoftkeyCodes(0, 0);
                            return;
                        }
                        scene.dialogueIndex++;
                        scene.layoutDialoguePage();
                        if (scene.dialoguePage == scene.dialoguePageCount - 1) {
                            GameCanvas.setSoftkeyCodes(0, 8);
                        } else {
                            GameCanvas.setSoftkeyCodes(0, 2);
                        }

                    } else {
                        scene.dialoguePage++;
                        if (scene.dialoguePage == scene.dialoguePageCount - 1) {
                            GameCanvas.setSoftkeyCodes(0, 8);
                        } else {
                            GameCanvas.setSoftkeyCodes(0, 2);
                        }

                    }

                }

            }
                return;

            case 5:
            case 6: {
                OverlayScene scene = this;
                // soft == 1 leaves to state 1 before any driving input is read.
                if (soft == 1) {
                    scene.setMenuState(1);
                } else if (scene.balancing) {
                    if (keyMatches(keys, soft, 4128, 0)) {
                        scene.finishRound();
                    } else {
                        // Steering holds are frozen while balanceDelay is still positive, so a drift
                        // starts with both holds false.
                        if (scene.balanceDelay <= 0) {
                            // The two key masks set the holds that counter the lean.
                            scene.holdLeft = (keys & 0x8010) != 0;
                            scene.holdRight = (keys & 0x10040) != 0;
                        }

                        if (((keys & 0x4100) == 0) && scene.player.isBraking()) {
                            scene.player.setBraking(false);
                        }

                    }

                } else if (!scene.player.isGrounded()) {
                    scene.player.setClutch(true);
                    scene.player.setBraking(false);
                    scene.inputBits = 0;
                    if (maskSet(32784, keys)) {
                        scene.inputBits |= 1;
                    }
                    if (maskSet(65600, keys)) {
                        scene.inputBits |= 2;
                    }
                    // Nitro needs a charge above 50.0, a nitro left, the race running and no
                    // crash.
                    if (keyMatches(keys, soft, 8196, 0)
                            && scene.nitroCharge > 3276800
                            && scene.nitroCount > 0 && gameState == 6
                            && !scene.player.isCrashed()) {
                        scene.player.setBoosting(true);
                        scene.nitroBlocked = false;
                        if (scene.gameMode == 7 && eventType == 7) {
                            scene.eventArmed = true;
                        }

                    }

                    if (maskSet(16640, keys)) {
                        scene.player.setBraking(true);
                    }
                    if (keyMatches(keys, soft, 4128, 0)) {
                        if (!scene.balancing) {
                            int range = scene.player.getSpeed();
                            // A drift starts only in a curve at 2.5 speed or more. It picks a
                            // random lean, gives 800 ms of grace, cancels boost and clutch, and
                            // centres the steering.
                            if (scene.player.getCurve() != 0 && range >= 163840) {
                                scene.balancing = true;
                                scene.balanceDirection = scene.app.randomPercent() < 50 ? -1 : 1;
                                scene.balanceAngle = 0;
                                scene.holdLeft = false;
                                scene.holdRight = false;
                                scene.balanceDelay = 800;
                                scene.alertTimer = 300;
                                scene.balanced = true;
                                scene.driftAccum = 0;
                                scene.balanceEndTimer = 0;
                                scene.player.setBoosting(false);
                                scene.player.setClutch(false);
                                scene.inputBits = 0;
                                scene.steerValue = 0;
                                scene.app.playSound(9);
                                if (scene.gameMode == 7 && eventType == 5 && !scene.eventFired) {
                                    scene.queueBanner(189);
                                }
                            }
                        } else if (scene.balancing) {
                            scene.finishRound();
                        }

                        scene.applyFlags(0);
                    }

                }

                // In mode 7 step 2, any of the listed keys fires the step's event; mode 7 always
                // returns here.
                if (gameMode == 7) {
                    switch (eventType) {
                        case 2:
                            if (maskSet(98640, keys)) {
                                scene.fireEvent();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }

            // On the results, confirm moves to the next phase.
            case 13:
                if (keyMatches(keys, soft, 4128, 2)) {
                    advancePhase();
                    return;
                }
                break;

            case 14:
                // The first match sets up the race again; the other leaves through state 15.
                if (keyMatches(keys, soft, 4128, 128)) {
                    setPendingScene(1);
                    return;
                }
                if (keyMatches(keys, soft, 524288, 256)) {
                    setPendingScene(15);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Modes 0, 1, 2, 5 and 6 slide their panels in with the countdown; the rest do so during the
     * race.
     */
    private final boolean isInteractive() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    private static boolean maskSet(int value, int mask) {
        if ((value & mask) != 0) {
            return true;
        }

        return false;
    }

    private static void slideBlocks(Actor anchorCar, int anchorPos, int anchorHalf, Actor movedCar, int movedHalf,
            boolean isForwardEvent) {
        // Forward places movedCar after anchorCar, backward places it before. With anchorPos = 10,
        // anchorHalf = 2 and movedHalf = 5, the target is 17 forward and 3 backward.
        int target = isForwardEvent ? (anchorPos + anchorHalf + movedHalf) : (anchorPos - anchorHalf - movedHalf);
        if (isForwardEvent) {
            anchorCar.setMaxPos(anchorPos);
            movedCar.setMinPos(target);
        } else {
            anchorCar.setMinPos(anchorPos);
            movedCar.setMaxPos(target);
        }

        movedCar.setPos(target);
    }

    /**
     * Steers car toward other by up to 3.5, scaled by the other car's speed (less this car's if
     * they are in different lanes) over 9.375. The side motion is then cleared.
     */
    private static void alignBlocks(Actor car, Actor other) {
        int start = car.getPos();
        int finish = other.getPos();
        int distance = other.getSpeed();
        if (!Actor.sameLane(car, other)) {
            distance -= car.getSpeed();
        }

        int turn = FixedMath.mul(229376, FixedMath.div(Math.min(distance, 614400), 614400));
        if (start > finish) {
            car.steer(-turn);
        } else if (start < finish) {
            car.steer(turn);
        }

        FixedMath.normalize(car.getHeading());
        car.setSideMotion(0, 0);
    }

    /**
     * Adds the object's value to the distance score, starts a badge and blinks the display for
     * 1530 ms.
     */
    public final void advanceDistance(int rowPx) {
        rowPx = app.getObjectValue(rowPx);
        hitCount++;
        distanceTotal = (short) (distanceTotal + rowPx);
        int d = rowPx;

        OverlayScene scene = this;

        // When phaseKind is 1, the phase starts offset by phaseValue. Otherwise it starts from the row
        // distance alone.
        if (1 != scene.phaseKind) {
            // The badge adds d to the value it already shows when its kind is 1.
            scene.startPhase(d, 1);
        } else {
            scene.startPhase(scene.phaseValue + d, 1);
        }

        app.formatMoney(distanceTotal, distanceText);
        distanceBlinkTimer = 1530;
    }

    /**
     * Lays out the dashboard and HUD anchors from frame sizes; setScene(1) calls it again so each
     * race starts with the same positions.
     */
    private final void initLayout() {
        GameCanvas c = app;
        int w = ((Displayable) c).getWidth();
        int h = c.getHeight();

        screenBounds[2] = Gfx.frameWidth(302, 0);
        screenBounds[3] = Gfx.frameHeight(302, 0);
        screenBounds[0] = w;
        screenBounds[1] = h - screenBounds[3];
        nodeBounds[2] = Gfx.frameWidth(300, 0);
        nodeBounds[3] = Gfx.frameHeight(300, 0);
        nodeBounds[0] = screenBounds[0];
        nodeBounds[1] = screenBounds[1];
        if (gameMode != 7) {
            // slideLeft starts at the width of frames 302 and 300, and panelSlide at -45.0; mode 7
            // leaves them as they are.
            slideLeft = screenBounds[2] + nodeBounds[2] << 16;
            panelSlide = -2949120;
        }

        Gfx.getFramePoint(scratch, 302, 0, 0);
        hudOffsetX = scratch[0];
        hudOffsetY = scratch[1];
        Gfx.getFramePoint(scratch, 302, 0, 1);
        iconOffsetX = scratch[0];
        iconOffsetY = scratch[1];
        alertX = screenWidth >> 1;
        int ty = 0;
        if (gameMode == 7) {
            ty = 240;
        }

        counterX = 6;
        // Mode 7 reserves an extra 240 pixels, so eventCounterY can go negative on short screens.
        eventCounterY = h - GameCanvas.lineHeight(1) - 2 - ty;
        // The lap counter inset in mode 2 is the width of frames 298 and 287 plus 14 px.
        lapCounterInset = Gfx.frameWidth(298, 0) + Gfx.frameWidth(287, 0) + 2 + 12;

        hudPanel = Gfx.newPopupMenu();
        hudPanel.play(301, true, true);

        Gfx.getFramePoint(scratch, 302, 0, 0);
        dashboardTop = screenBounds[1];
        // The shift applies to the whole difference, giving (h - screenBounds[1] - 16) >> 1. With
        // h = 320 and screenBounds[1] = 280, this is 12, so progressBarY is 292.
        progressBarY = screenBounds[1] + (h - screenBounds[1] - 16 >> 1);

        progressBarLeft = 5;
        progressBarRight = screenWidth - screenBounds[2] - 5;
    }

    public final void applyFlags(int flags) {
        if (flags == -1) {
            // -1 means every flag except 0x300 and 0x200000, and any of those bits present in
            // this.flags are kept. With this.flags = 768, only 0x200000 is dropped.
            flags &= 0xffdffcff | this.flags;
        }

        dirtyFlags |= flags;
    }

    private final void clearFlags(int flags) {
        dirtyFlags &= ~flags;
    }

    private final boolean hasFlags(int mask) {
        if ((dirtyFlags & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Sets the HUD bits each frame. Loading and a few states set a fixed set and return, and the
     * race states go on to panel slides, mode bits, the nitro hint and the badge.
     */
    private final void updateTimers(int dt) {
        switch (gameState) {
            case 0:
            case 2:
                // Loading shows only the softkeys (0x40000).
                dirtyFlags = 0;
                applyFlags(262144);
                return;

            case 3:
            case 4:
                dirtyFlags = 0;
                // The intro and the script show the softkeys and the bottom bar (0x60000).
                applyFlags(393216);
                return;

            case 5:
                applyFlags(131072);
                break;

            case 8:
            case 12:
                dirtyFlags = 0;
                applyFlags(131072);
                return;

            case 15:
                dirtyFlags = 0;
                return;

            default:
                break;
        }

        if (gameState == 13 || gameState == 14) {
            applyFlags(131072);
        }

        if (overlayFlags == 0) {
            OverlayScene scene = this;
            // Panels slide in; speeds are 16.16 fixed point per elapsed time
            if (scene.isInteractive()) {
                if ((scene.introPhase == 0 || scene.introPhase == 1) && scene.slideLeft > 0) {
                    scene.slideLeft -= FixedMath.mul(70 << 16, dt << 6);
                    if (scene.slideLeft < 0) {
                        scene.slideLeft = 0;
                    }
                }

                if (scene.introPhase == -1 && scene.panelSlide < 0) {
                    scene.panelSlide += FixedMath.mul(30 << 16, dt << 6);
                    if (scene.panelSlide > 0) {
                        scene.panelSlide = 0;
                    }
                }

            } else if (gameState == 6) {
                if (scene.slideLeft > 0) {
                    scene.slideLeft -= FixedMath.mul(230 << 16, dt << 6);
                    if (scene.slideLeft < 0) {
                        scene.slideLeft = 0;
                    }

                    scene.applyFlags(131072);
                }

                if (scene.panelSlide < 0) {
                    scene.panelSlide += FixedMath.mul(120 << 16, dt << 6);
                    if (scene.panelSlide > 0) {
                        scene.panelSlide = 0;
                    }
                }

            }

        }

        // The dashboard (16) and the progress bar (1) are requested every frame.
        applyFlags(16);
        applyFlags(1);
        if (overlayFlags == 0) {
            timerMs -= dt;
            if (timerMs < 0) {
                timerMs += 4000;
            }
        }

        switch (gameMode) {
            case 0:
                // Mode 0 shows both the lap counter and the position.
                if (timerMs < 2000) {
                    flags = 768;
                    applyFlags(flags);
                    break;
                }
                flags = 768;
                applyFlags(flags);
                break;

            case 1:
            // Modes 1 and 6 show the position without the lap counter.
            case 6:
                flags = 512;
                applyFlags(flags);
                clearFlags(256);
                break;

            case 3:
                applyFlags(1048576);
                // falls through
            case 4:
            case 7:
                flags = 0;
                // Modes 3, 4 and 7 show the event counter once a step has started.
                if (eventType > 0) {
                    applyFlags(524288);
                } else {
                    clearFlags(524288);
                }

                if (gameMode == 7) {
                    clearFlags(1048576);
                }

                if (distanceBlinkTimer > 0) {
                    distanceBlinkTimer -= dt;
                }

                break;

            default:
                break;
        }

        // Bit 2 is cleared every frame. It is set again only while nitroCount is positive and the
        // hint timer is running.
        clearFlags(2);
        if (nitroCount > 0 && nitroHintTimer > 0) {
            applyFlags(2);
            hudPanel.update(dt);
            nitroHintTimer -= dt;
            if (nitroHintTimer <= 0) {
                clearFlags(2);
            }
        }

        // 525056 is 524288 | 768, which covers the substate bit and both flags bits. Outside
        // state 6, or with an overlay open, these bits are always removed.
        if (gameState != 6 || overlayFlags != 0) {
            clearFlags(525056);
        }

        if (player != null) {
            applyFlags(4);
        }

        if (badgePhase != 0) {
            phaseDuration -= dt;
            // Badge phase 2 moves badgeY up. Phase 3 grows badgeSpeed and integrates it into
            // badgeY, so the badge moves down faster each frame.
            switch (badgePhase) {
                case 2:
                    badgeY -= FixedMath.mul(40 << 16, dt << 6);
                    break;

                case 3:
                    badgeSpeed += FixedMath.mul(400 << 16, dt << 6);
                    badgeY += FixedMath.mul(badgeSpeed, dt << 6);
                    break;

                default:
                    break;
            }

            if (phaseDuration <= 0) {
                // Phase 1 hands over to phase 2 for 1500 ms and returns. Phases 2 and 3 end the
                // badge and reset phaseValue. badgeSpeed and badgeY are not reset here.
                switch (badgePhase) {
                    case 1:
                        badgePhase = 2;
                        phaseDuration = 1500;
                        return;

                    case 2:
                    case 3:
                        badgePhase = 0;
                        phaseDuration = 0;
                        phaseValue = 0;
                        break;

                    default:
                        break;
                }
            }
        }
    }

        /**
         * Expands the requested bits into the parts they depend on, then draws each part whose bit
         * is set, and finally clears every bit.
         */
        private final void paintHud(Graphics graphics)
        {
            if(hasFlags(16))
            {
                // The dashboard pulls in the softkeys (0x40000), the speed number (0x80) and the
                // needle (0x20), plus the nitro gauge and banner when nitro is available.
                applyFlags(0x400a0);
                boolean flag = nitroCount > 0;
                if(flag)
                {
                    applyFlags(1024);
                    applyFlags(8);
                }
            }
            if(hasFlags(32))
            {
                applyFlags(64);
            }
            if(overlayFlags != 0)
            {
                applyFlags(0x40000);
            }
            if(hasFlags(flags) || hasFlags(0) || hasFlags(0x80000) || overlayFlags != 0)
            {
                applyFlags(0x20000);
            }
            // In game states 3 and 4, or while overlayFlags is set, the top bar shows without
            // re-enabling the flags bits.
            if(hasFlags(0x20000) && gameState != 3 && gameState != 4 && overlayFlags == 0)
            {
                applyFlags(flags);
                applyFlags(0);
            }
            // Clears 0x8000, 0x2000 and 0x800, which the next lines re-request from the combo and
            // balance timers.
            clearFlags(43008);
            if(balanceEndTimer >= 0)
            {
                applyFlags(2048);
            }
            if(comboTimer > 0 && cooldown <= 0)
            {
                applyFlags(0x8000);
            }
            if(hasFlags(1) && !paused)
            {
                // Track progress bar with a marker for every car
                Graphics g = graphics;
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                byte lapCount = scene.totalLaps;
                // Bar length in pixels, from its left end at progressBarLeft to its right end at
                // progressBarRight.
                int barLength = progressBarRight - progressBarLeft;
                Gfx.setColor(g, 0);
                // The bar and its panel are drawn 275 px above the dashboard positions.
                g.fillRect(0, dashboardTop - 275, ((Displayable) canvas).getWidth() - hudOffsetX, canvas.getHeight() - dashboardTop - 16);
                Gfx.setColor(g, 4);
                g.drawLine(0, dashboardTop - 275, screenWidth, dashboardTop - 275);
                Gfx.setColor(g, 81);
                g.drawLine(progressBarLeft, progressBarY - 275, progressBarLeft + barLength, progressBarY - 275);
                g.drawLine(progressBarLeft, progressBarY - 2 - 275, progressBarLeft, progressBarY + 2 - 275);
                g.drawLine(progressBarLeft + barLength, progressBarY - 2 - 275, progressBarLeft + barLength, progressBarY + 2 - 275);
                int trackLength;
                // raceLength is the full race distance. It is one lap's length multiplied by the lap
                // count when totalLaps is positive, so a car's progress spans all laps on one bar.
                int raceLength = trackLength = lapCount == 1 ? scene.endPosition : scene.track.getTotalLength();
                if(lapCount > 0)
                {
                    // Tick spacing splits the bar into one segment per lap, so totalLaps - 1 inner
                    // ticks are drawn. For example, a bar length of 98 with 3 laps gives spacing
                    // 33 and ticks at +33 and +66.
                    int tickSpacing = (barLength + 1) / lapCount;
                    int tickX = progressBarLeft + tickSpacing;
                    for(int j = 0; j < lapCount - 1; j++)
                    {
                        g.fillRect(tickX, progressBarY - 275, 1, 2);
                        tickX += tickSpacing;
                    }

                    raceLength *= lapCount;
                }
                int playerX = 0;
                int carCount = scene.cars.length;
                for(int j = 0; j < carCount; j++)
                {
                    Actor car;
                    if((car = scene.cars[j]).isActive() && !car.isFinished() && (car.hasFlag(8) || car.hasFlag(4) || car.isLocal()))
                    {
                        int carDistance = car.getPosition();
                        if(lapCount > 0)
                        {
                            // Each finished lap adds one lap length, so progress runs over every
                            // lap.
                            carDistance += FixedMath.mul(car.getLap() << 16, trackLength);
                        }
                        int progress = FixedMath.div(carDistance, raceLength);
                        // Only cars with flag 0x8000000 move along the bar; the rest stay at its
                        // left end.
                        int x = progressBarLeft + (car.hasFlag(0x8000000) ? FixedMath.mul(barLength << 16, progress) >> 16 : 0);
                        if(car.isLocal())
                        {
                            playerX = x;
                        } else
                        {
                            if(car.hasFlag(4))
                            {
                                // Flag-4 cars are red below 150 health.
                                if(car.getHealth() < 150)
                                {
                                    g.setColor(0xff0000);
                                } else
                                {
                                    g.setColor(0x6aed2);
                                }
                            } else
                            {
                                Gfx.setColor(g, 90);
                            }
                            g.fillRect(x, progressBarY - 2 - 275, 2, 2);
                        }
                    }
                }

                Gfx.setColor(g, 106);
                // The player mark is a small triangle above the bar.
                g.drawLine(playerX, progressBarY - 5 - 1 - 275, playerX, progressBarY - 1 - 275);
                for(int row = 0; row < 4; row++)
                {
                    g.drawLine(playerX - row, progressBarY - 5 - 1 - row - 275, playerX + row, progressBarY - 5 - 1 - row - 275);
                }

            }
            if(hasFlags(0x20000))
            {
                Graphics g = graphics;
                BaseScreen scene = this;
                Gfx.setColor(g, 0);
                // The bottom 16 px bar under the play area.
                g.fillRect(0, 0 + playHeight, ((Displayable) (scene.app)).getWidth(), 16);
                Gfx.setColor(g, 103);
                Gfx.setColor(g, 88);
            }
            if(hasFlags(0x200000))
            {
                clearTrackArea(graphics);
            }
            if(hasFlags(16))
            {
                Graphics g = graphics;
                OverlayScene scene = this;
                int y = screenBounds[1];
                g.setColor(0, 0, 0);
                // A 20 by 7 black patch inside the dashboard area.
                g.fillRect(143, y + 25, 20, 7);
                if(downButtonTimer > 0)
                {
                    g.drawImage(scene.downButtonPressedImage, 0, 240, 0);
                    // The counters here (downButtonTimer, fireButtonTimer, rightButtonTimer,
                    // leftButtonTimer) drop by one per paint. Each highlighted image therefore stays
                    // up for that many frames and then falls back to its normal image.
                    downButtonTimer--;
                } else
                {
                    g.drawImage(scene.downButtonImage, 0, 240, 0);
                }
                if(fireButtonTimer > 0)
                {
                    g.drawImage(scene.fireButtonPressedImage, 120, 240, 0);
                    fireButtonTimer--;
                } else
                {
                    g.drawImage(scene.fireButtonImage, 120, 240, 0);
                }
                if(rightButtonTimer > 0)
                {
                    g.drawImage(scene.rightButtonPressedImage, 200, 280, 0);
                    rightButtonTimer--;
                } else
                {
                    g.drawImage(scene.rightButtonImage, 200, 280, 0);
                }
                if(leftButtonTimer > 0)
                {
                    g.drawImage(scene.leftButtonPressedImage, 0, 280, 0);
                    leftButtonTimer--;
                } else
                {
                    g.drawImage(scene.leftButtonImage, 0, 280, 0);
                }
                Gfx.drawFrame(g, 302, 0, 160, y);
                if(scene.hasFlags(32))
                {
                    // Needle angle grows with the speed above the current gear's base
                    int timeN = 0;
                    int time;
                    if((time = scene.player.getSpeed()) > scene.gearStartSpeeds[scene.player.getGear()])
                    {
                        // Above the gear's start speed, the needle fraction is that excess times
                        // the gear's scale, so the whole gear spans 0 to 1.0; it is capped at 1.1.
                        timeN = FixedMath.mul(time - scene.gearStartSpeeds[scene.player.getGear()], scene.gearRangeScales[scene.player.getGear()]);
                    }
                    if(timeN > 72089)
                    {
                        timeN = 72089;
                    }
                    int angle;
                    int x1 = FixedMath.cos(angle = angleBase + FixedMath.mul(angleRange, timeN));
                    int y1 = FixedMath.sin(angle);
                    int dx = FixedMath.mul(x1, angleScale) + 32768 >> 16;
                    int dy = FixedMath.mul(y1, angleScale) + 32768 >> 16;
                    Gfx.setColor(g, 81);
                    int cx = 160 + hudOffsetX;
                    int cy = y + hudOffsetY;
                    g.drawLine(cx, cy, cx + dx, cy + dy);
                }
                if(scene.hasFlags(64))
                {
                    Gfx.drawFrame(g, 303, 0, 160, y);
                }
                if(scene.hasFlags(128))
                {
                    Dialog speedText = GameCanvas.scratchDialog();
                    // Speed >> 12 shows the speed times 16, so 10.0 reads 160.
                    scene.app.appendNumber(speedText, scene.player.getSpeed() >> 12);
                    GameCanvas.drawDialog(speedText, 5, 160 + iconOffsetX, y + iconOffsetY, 24);
                    GameCanvas.releaseScratchDialog(speedText);
                }
                if(scene.hasFlags(1024))
                {
                    int nitroFrame;
                    // The gauge frame is the charge times 10 over 100.0, less 1: 55.0 gives frame
                    // 4, and below 10.0 nothing is drawn.
                    if((nitroFrame = (FixedMath.mul(655360, FixedMath.div(scene.nitroCharge, 6553600)) >> 16) - 1) >= 0)
                    {
                        Gfx.drawFrame(g, 286, nitroFrame, 160, y);
                    }
                }
            }
            if(hasFlags(8))
            {
                Graphics g = graphics;
                OverlayScene scene = this;
                GameCanvas canvas;
                int width = ((Displayable) (canvas = scene.app)).getWidth();
                int height = canvas.getHeight();
                // pulseTimer counts from 1 to 21 and then restarts. The banner shows only for
                // values 11 to 20, so it blinks roughly half the time, and only while nitroCharge is
                // above 50 << 16.
                if(pulseTimer > 20)
                {
                    pulseTimer = 0;
                } else if(pulseTimer >= 10 && pulseTimer > 10 && scene.nitroCharge > 3276800)
                {
                    g.drawRegion(scene.bannerImage, 0, 0, 80, 30, 0, width / 2 - 40, height - 30, 36);
                }
                pulseTimer++;
                // Three frames of the sheet cover nitroCharge bands: above 10 << 16 up to 50 << 16, up
                // to 80 << 16, and everything above that. At 10 << 16 or below, no icon is drawn.
                if(scene.nitroCharge > 655360)
                {
                    if(scene.nitroCharge < 3276800)
                    {
                        g.drawRegion(scene.nitroLevelSheet, 0, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    } else
                    if(scene.nitroCharge < 5242880)
                    {
                        g.drawRegion(scene.nitroLevelSheet, 10, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    } else
                    {
                        g.drawRegion(scene.nitroLevelSheet, 20, 0, 10, 30, 0, width / 2 + 26, height + 8, 36);
                    }
                }
                g.setClip(0, 0, ((Displayable) scene.app).getWidth(), scene.app.getHeight());
            }
            // Mode panels show only in the race and once panelSlide has reached 0.
            if(gameState == 6 && panelSlide >= 0)
            {
                switch(gameMode)
                {
                    // Mode 5 panel: the target gap of 50 and the current gap scaled by about
                    // 1.094; the two slot frames swap when the rival leads. The panel is drawn 40
                    // px lower.
                    case 5:
                    {
                        Graphics g = graphics;
                        OverlayScene scene = this;
                        GameCanvas canvas = scene.app;
                        int markW = Gfx.frameWidth(297, 0);
                        int slotW = Gfx.frameWidth(287, 0);
                        int fontH = GameCanvas.fontHeight(0);
                        int left = screenWidth - 123 - 1;
                        int listHeadH = fontH + 3;
                        int listLineH = fontH + 2;
                        int rowY = listHeadH + 2;
                        int leftSlotX = left + slotW;
                        int rightSlotX = screenWidth - 1;
                        int leftBoxX = leftSlotX + 1 + markW;
                        int rightBoxX;
                        int fillW = (rightBoxX = rightSlotX - 1 - slotW) - leftBoxX - markW - 2;
                        int labelX = left + 3;
                        int valueX = rightBoxX - (markW << 1) + 5;
                        int textY = rowY + 1;
                        int rivalDistance;
                        boolean swapped = (rivalDistance = scene.actorPool[1].getRelativeDistance()) > 0;
                        g.translate(0, 40);
                        Gfx.setColor(g, 122);
                        g.drawRect(leftBoxX - markW - 1, rowY - 1, markW + 1, listLineH + 1);
                        g.drawRect(rightBoxX - markW - 1, rowY - 1, markW + 1, listLineH + 1);
                        g.drawRect(left - 1, 0, 124, rowY + listLineH);
                        g.fillRect(left, rowY - 1, 123, 1);
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 1, 123, listHeadH);
                        Gfx.setColor(g, 0);
                        g.fillRect(leftBoxX + 1, rowY, fillW, listLineH);
                        Gfx.drawFrame(g, 288, 0, swapped ? leftSlotX : rightSlotX, rowY);
                        Gfx.drawFrame(g, 287, 0, swapped ? rightSlotX : leftSlotX, rowY);
                        Gfx.drawFrame(g, 297, 0, leftBoxX, rowY);
                        Gfx.drawFrame(g, 296, 0, rightBoxX, rowY);
                        Dialog text = GameCanvas.scratchDialog();
                        canvas.drawText(89, 1, labelX, 2, 20);
                        canvas.formatNumber(50, false, text);
                        GameCanvas.appendText(text, " ");
                        GameCanvas.appendString(text, 248);
                        GameCanvas.drawDialog(text, 1, valueX, 2, 24);
                        canvas.formatNumber(FixedMath.mul(rivalDistance, 71670) >> 16, false, text);
                        GameCanvas.appendText(text, " ");
                        GameCanvas.appendString(text, 248);
                        GameCanvas.drawDialog(text, 0, valueX, textY, 24);
                        GameCanvas.releaseScratchDialog(text);
                        g.translate(0, -40);
                        break;
                    }

                    // Mode 2 standings: one row per racer, with the player's row drawn in its own
                    // frame and an arrow.
                    case 2:
                    {
                        Graphics g = graphics;
                        OverlayScene scene = this;
                        int markW = Gfx.frameWidth(298, 0);
                        int slotW = Gfx.frameWidth(287, 0);
                        int fontH = GameCanvas.fontHeight(0);
                        int panelW = markW + slotW + 1;
                        int left = screenWidth - panelW - 1;
                        int padY = fontH + 3;
                        int listLineH = fontH + 2;
                        int slotX;
                        int markX = (slotX = screenWidth - 1) - slotW - 1;
                        int listTop = padY + 2 + 28;
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 29, panelW, padY);
                        Actor ranking[];
                        int rowCount = (ranking = scene.standings).length;
                        for(int j = 0; j < rowCount; j++)
                        {
                            int rowY = listTop + j * (listLineH + 1);
                            int markFrame;
                            int slotFrame;
                            // Rows from suspendCount onward are drawn as empty slots. Filled rows
                            // read standings from the end of the array, so row 0 shows the last
                            // element.
                            if(j >= scene.suspendCount)
                            {
                                markFrame = 298;
                                slotFrame = 290;
                            } else
                            {
                                switch(j)
                                {
                                    case 1:
                                        markFrame = 292;
                                        break;

                                    case 2:
                                        markFrame = 293;
                                        break;

                                    case 3:
                                        markFrame = 294;
                                        break;

                                    case 4:
                                        markFrame = 295;
                                        break;

                                    default:
                                        markFrame = 291;
                                        break;
                                }
                                if(ranking[rowCount - 1 - j] == scene.player)
                                {
                                    slotFrame = 288;
                                } else
                                {
                                    slotFrame = 287;
                                }
                            }
                            Gfx.drawFrame(g, markFrame, 0, markX, rowY);
                            Gfx.drawFrame(g, slotFrame, 0, slotX, rowY);
                            if(slotFrame == 288)
                            {
                                Gfx.drawFrame(g, 299, 0, left - 2, rowY + (listLineH >> 1) + 1);
                                Gfx.setColor(g, 118);
                                g.drawRect(markX - markW, rowY, markW - 1, listLineH - 1);
                            }
                            Gfx.setColor(g, 122);
                            g.fillRect(left, rowY + listLineH, panelW, 1);
                        }

                        g.fillRect(left - 1, listTop, 1, rowCount * (listLineH + 1));
                        g.fillRect(markX, listTop, 1, rowCount * (listLineH + 1));
                        g.fillRect(slotX, listTop, 1, rowCount * (listLineH + 1));
                        g.drawRect(left - 1, 28, panelW + 1, padY + 1);
                        scene.applyFlags(256);
                        break;
                    }

                    // Mode 3: one row per checkpoint, then the time left.
                    case 3:
                    {
                        Graphics g = graphics;
                        OverlayScene scene = this;
                        GameCanvas canvas = scene.app;
                        int markW = Gfx.frameWidth(298, 0);
                        int slotW = Gfx.frameWidth(287, 0);
                        int fontH = GameCanvas.fontHeight(0);
                        int panelW = markW + slotW + 1;
                        int left = screenWidth - panelW - 1;
                        int padY = fontH + 3;
                        int listLineH = fontH + 2;
                        int slotX;
                        int markX = (slotX = screenWidth - 1) - slotW - 1;
                        int listTop = padY + 2;
                        int textX = screenWidth - 2;
                        Gfx.setColor(g, 120);
                        g.fillRect(left, 29, panelW, padY);
                        int rowCount = scene.requiredCheckpoints;
                        for(int j = 0; j < rowCount; j++)
                        {
                            int rowY = listTop + j * (listLineH + 1) + 28;
                            int markFrame;
                            int slotFrame;
                            // The last checkpointCount rows are drawn as empty slots, and the rows
                            // before them as used.
                            if(j >= rowCount - scene.checkpointCount)
                            {
                                markFrame = 298;
                                slotFrame = 290;
                            } else
                            {
                                switch(j)
                                {
                                    case 1:
                                        markFrame = 292;
                                        break;

                                    case 2:
                                        markFrame = 293;
                                        break;

                                    case 3:
                                        markFrame = 294;
                                        break;

                                    case 4:
                                        markFrame = 295;
                                        break;

                                    default:
                                        markFrame = 291;
                                        break;
                                }
                                slotFrame = 289;
                            }
                            Gfx.drawFrame(g, markFrame, 0, markX, rowY);
                            Gfx.drawFrame(g, slotFrame, 0, slotX, rowY);
                            Gfx.setColor(g, 122);
                            g.fillRect(left, rowY + listLineH, panelW, 1);
                        }

                        g.fillRect(left - 1, listTop + 28, 1, rowCount * (listLineH + 1));
                        g.fillRect(markX, listTop + 28, 1, rowCount * (listLineH + 1));
                        g.fillRect(slotX, listTop + 28, 1, rowCount * (listLineH + 1));
                        g.drawRect(left - 1, 28, panelW + 1, padY + 1);
                        Dialog text = GameCanvas.scratchDialog();
                        canvas.formatTime(scene.timeLeft, 1, text);
                        GameCanvas.drawDialog(text, 1, textX, 30, 24);
                        GameCanvas.releaseScratchDialog(text);
                        break;
                    }

                    // Mode 4: the goal and the current distance score, with the border blinking
                    // while distanceBlinkTimer is on.
                    case 4:
                    {
                        Graphics g = graphics;
                        OverlayScene scene = this;
                        GameCanvas canvas = scene.app;
                        int fontH = GameCanvas.fontHeight(0);
                        int panelX = screenWidth - 108 - 1;
                        int headH = fontH + 3;
                        int lineH = fontH + 2;
                        int rowY = headH + 2 + 48;
                        int boxX;
                        int fillW = (boxX = panelX + Gfx.frameWidth(297, 0) + 1) - 1;
                        int labelX = boxX + 54 - 3 - 2;
                        int valueX = screenWidth - 3;
                        int rowTextY = rowY + 1;
                        Gfx.setColor(g, 120);
                        g.fillRect(panelX, 49, 108, headH);
                        Gfx.drawFrame(g, 297, 0, boxX - 1, rowY);
                        if(scene.distanceBlinkTimer > 0 && (scene.distanceBlinkTimer & 0xff) > 100)
                        {
                            Gfx.setColor(g, 81);
                        } else
                        {
                            Gfx.setColor(g, 122);
                        }
                        g.drawRect(panelX - 1, 48, 109, rowY - 48 + lineH);
                        g.fillRect(panelX - 1, rowY - 1, 109, 1);
                        g.fillRect(boxX - 1, rowY, 1, lineH);
                        Gfx.setColor(g, 0);
                        g.fillRect(boxX, rowY, fillW, lineH);
                        Dialog text = GameCanvas.scratchDialog();
                        canvas.drawText(89, 1, labelX, 50, 24);
                        canvas.formatMoney(canvas.getCurrentRaceGoal(), text);
                        GameCanvas.drawDialog(text, 1, valueX, 50, 24);
                        canvas.drawText(90, 0, labelX, rowTextY, 24);
                        GameCanvas.drawDialog(scene.distanceText, 0, valueX, rowTextY, 24);
                        GameCanvas.releaseScratchDialog(text);
                        break;
                    }

                    default:
                        break;
                }
            }
            if(hasFlags(256))
            {
                // Lap counter
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                int lap;
                // A lap of -1 shows as 1. Otherwise the shown value is one more than the completed
                // laps, capped at totalLaps. With 3 laps, completed laps 0, 2 and 3 show 1, 3 and
                // 3.
                if((lap = scene.player.getLap()) + 1 == 0)
                {
                    lap = 1;
                } else if(lap + 1 <= scene.totalLaps)
                {
                    lap++;
                }
                Dialog text;
                GameCanvas.appendText(text = GameCanvas.scratchDialog(), " ");
                canvas.appendNumber(text, lap);
                GameCanvas.appendText(text, "/");
                canvas.appendNumber(text, scene.totalLaps);
                int labelW = GameCanvas.measureText(87, 1);
                // In mode 2 the counter is placed relative to the right edge, and in every other
                // mode at counterX.
                int x = scene.gameMode == 2 ? screenWidth - lapCounterInset : counterX;
                canvas.drawText(87, 1, x, 18, 20);
                GameCanvas.drawDialog(text, 1, x + labelW, 18, 20);
                GameCanvas.releaseScratchDialog(text);
            }
            if(hasFlags(512))
            {
                // Race position
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                // Position is rank + 1 out of all racers, centred on the screen.
                int rank = scene.player.getRank() + 1;
                int carCount = scene.standings.length;
                Dialog text;
                GameCanvas.appendText(text = GameCanvas.scratchDialog(), " ");
                canvas.appendNumber(text, rank);
                GameCanvas.appendText(text, "/");
                canvas.appendNumber(text, carCount);
                GameCanvas.measureText(87, 1);
                canvas.drawText(88, 1, ((Displayable) scene.app).getWidth() / 2 - 2, 18, 24);
                GameCanvas.drawDialog(text, 1, ((Displayable) scene.app).getWidth() / 2 + 2, 18, 20);
                GameCanvas.releaseScratchDialog(text);
            }
            if(hasFlags(0x80000))
            {
                GameCanvas canvas = app;
                Dialog text;
                // The event counter reads the step number out of 7.
                GameCanvas.appendString(text = GameCanvas.scratchDialog(), 35);
                text.append(" ");
                canvas.appendNumber(text, eventType);
                text.append("/");
                canvas.appendNumber(text, 7);
                GameCanvas.drawDialog(text, 1, counterX, eventCounterY, 20);
                GameCanvas.releaseScratchDialog(text);
            }
            if(hasFlags(2048))
            {
                Graphics g = graphics;
                OverlayScene scene = this;
                // The meter blinks during the grace time and stays on after it.
                if(balancing && (scene.balanceDelay <= 0 || scene.alertTimer > 150))
                {
                    int overlayId = scene.balanced ? 202 : 201;
                    int baseWidth = Gfx.frameWidth(200, 0);
                    Gfx.drawFrame(g, 200, 0, alertX, alertY);
                    // baseWidth << 15 is half the base sprite's width in fixed point. balanceAngle
                    // scales how far the overlay sprite is shifted from the base sprite.
                    Gfx.drawFrame(g, overlayId, 0, alertX + (FixedMath.mul(baseWidth << 15, scene.balanceAngle) >> 16), alertY);
                }
            }
            if(hasFlags(0x8000))
            {
                Graphics g = graphics;
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                Dialog text = scene.comboText;
                int fontH = GameCanvas.fontHeight(1);
                int textW = GameCanvas.measureDialog(text);
                int paddedW = textW + 12;
                // The combo box is at least 90 px wide and centred at y 65.
                int boxW = 90 <= paddedW ? paddedW : 90;
                int boxH = fontH + 2;
                int boxX = canvas.getWidth() - boxW >> 1;
                int boxY = 65 - (boxH >> 1);
                Gfx.setColor(g, 108);
                g.fillRect(boxX, boxY, boxW, boxH);
                Gfx.setColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                GameCanvas.drawDialog(text, 1, boxX + (boxW - textW >> 1), boxY + 1, 20);
            }
            if(badgePhase != 0 && gameState == 6)
            {
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                Dialog buffer = GameCanvas.scratchDialog();
                Dialog shown = null;
                // phaseKind picks the text form: a plain number, a localized template filled with
                // the number, or the number with a leading "+".
                switch(scene.phaseKind)
                {
                    case 0:
                        canvas.appendNumber(buffer, scene.phaseValue);
                        shown = buffer;
                        break;

                    case 1:
                    {
                        GameCanvas.appendString(buffer, 240);
                        int value = scene.phaseValue;
                        shown = buffer.format(new Dialog[] {
                            new Dialog((new StringBuffer()).append("").append(value).toString())
                        });
                        break;
                    }

                    case 2:
                        GameCanvas.setText(buffer, "+");
                        canvas.appendNumber(buffer, scene.phaseValue);
                        shown = buffer;
                        break;

                    default:
                        break;
                }
                // badgeY is in fixed point, and the shift turns it into a whole-pixel y.
                GameCanvas.drawDialog(shown, 4, ((Displayable) canvas).getWidth() >> 1, scene.badgeY >> 16, 17);
                GameCanvas.releaseScratchDialog(buffer);
            }
            if(cooldown > 0)
            {
                // Lap result box: lap line above, time line below
                Graphics g = graphics;
                OverlayScene scene = this;
                GameCanvas canvas = scene.app;
                Actor racer = scene.player;
                Dialog lapLine = GameCanvas.scratchDialog();
                Dialog timeLine = GameCanvas.scratchDialog();
                Dialog timeText = GameCanvas.scratchDialog();
                canvas.formatTime(scene.lastLapTime, 1, timeText);
                int lap;
                // The last lap reads text 71; other laps read text 87 with the number, or text 85
                // past the last.
                if((lap = racer.getLap() + 1) == scene.totalLaps)
                {
                    GameCanvas.appendString(lapLine, 71);
                }
                else
                {
                    GameCanvas.appendString(lapLine, 87);
                    GameCanvas.appendText(lapLine, " ");
                    if(lap < scene.totalLaps)
                    {
                        canvas.appendNumber(lapLine, lap);
                    }
                    else
                    {
                        GameCanvas.appendString(lapLine, 85);
                    }
                }
                GameCanvas.appendString(timeLine, 69);
                GameCanvas.appendDialog(timeLine, timeText);
                int centerY = lapBoxY;
                int fontH = GameCanvas.fontHeight(1);
                int lapWidth = GameCanvas.measureDialog(lapLine);
                int timeWidth = GameCanvas.measureDialog(timeLine);
                int textWidth = (lapWidth > timeWidth ? lapWidth : timeWidth) + 12;
                int lineH = fontH + 2;
                // Two text lines plus a one-pixel divider, at least 80 pixels wide, centred
                // horizontally and centred vertically on lapBoxY.
                int boxW = 80 > textWidth ? 80 : textWidth;
                int boxH = lineH + 1 + lineH;
                int boxX = ((Displayable) canvas).getWidth() - boxW >> 1;
                int boxY = centerY - (boxH >> 1);
                Gfx.setColor(g, 88);
                g.fillRect(boxX, boxY, boxW, lineH);
                Gfx.setColor(g, 108);
                g.fillRect(boxX, boxY + lineH + 1, boxW, lineH);
                Gfx.setColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + lineH, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                GameCanvas.drawDialog(lapLine, 1, boxX + (boxW - lapWidth >> 1), boxY + 1, 20);
                GameCanvas.drawDialog(timeLine, 1, boxX + (boxW - timeWidth >> 1), boxY + boxH - 1, 68);
                GameCanvas.releaseScratchDialog(lapLine);
                GameCanvas.releaseScratchDialog(timeLine);
                GameCanvas.releaseScratchDialog(timeText);
            }
            if(hasFlags(0x40000))
            {
                this.app.drawSoftkeys(graphics);
            }
            // All bits are cleared, so each part must be requested again for the next frame.
            dirtyFlags = 0;
        }

	/**
	 * Blacks out the strip from 15 px below the dashboard top to the bottom bar.
	 */
	private final void clearTrackArea(Graphics graphics) {
		int top = dashboardTop + 15;
		int height = app.getHeight() - top - 16;
		Gfx.setColor(graphics, 0);
		graphics.fillRect(0, top, app.getWidth(), height);
	}

	private final void reduceCooldown(int amount) {
		comboTimer -= amount;
		// comboTimer never drops below zero.
		if(comboTimer < 0) {
			comboTimer = 0;
		}
	}

	/**
	 * Shows phaseValue in a badge starting at y 85.0, held for 300 ms before it rises for 1500 ms.
	 */
	private final void startPhase(int phaseValue, int phaseKind) {
		this.phaseValue = phaseValue;
		this.phaseKind = phaseKind;
		badgeY = 5570560;
		badgePhase = 1;
		phaseDuration = 300;
	}

	/**
	 * A showing badge drops for 400 ms, from rest.
	 */
	private final void resetPhase() {
		if(badgePhase != 0) {
			badgePhase = 3;
			phaseDuration = 400;
			badgeSpeed = 0;
		}
	}

	/**
	 * Places a mark 3 px above the actor's sprite at its current size.
	 */
	private final void computeAnchor(int[] out, Actor actor) {
		out[0] = actor.getScreenX();
		int sx = actor.getModelId();
		out[1] = actor.getScreenY() - (Gfx.frameHeight(app.getCarModelId(sx), getSizeLevel(actor.getOrder())) + 3);
	}

	/**
	 * Draws marker frame 204, with the rank outside mode 7.
	 */
	private final void drawSprite(Graphics graphics, Actor actor) {
		int[] pos = scratch;
		if(actor == rearCar) computeTarget(pos, actor);
		else computeAnchor(pos, actor);
		int px = pos[0];
		int py = pos[1];
		Gfx.drawFrame(graphics, 204, 0, px, py);
		if(gameMode != 7) {
			int spriteId = actor.getRank() + 1;
			Dialog dialog = GameCanvas.scratchDialog();
			app.formatNumber(spriteId, false, dialog);
			GameCanvas.drawDialog(dialog, 1, px, py - 2, 33);
			GameCanvas.releaseScratchDialog(dialog);
		}
	}

	private void computeTarget(int[] out, Actor actor) {
		int baseX = dashboardTop - Gfx.frameHeight(204, 0);
		int dy = actor.getPos() - player.getPos();
		// Scales the lane difference by rowWidths[63] shifted left 15. Adding 32768 before the
		// shift by 16 rounds to the nearest whole pixel instead of truncating.
		int dx = FixedMath.mul(rowWidths[63] << 15, dy) + 32768 >> 16;
		int index;
		// Centres the offset on half the panel width and clamps it to 0 .. screenWidth - 1.
		if((index = (screenWidth >> 1) + dx) < 0) index = 0;
		else if(index >= 0 + screenWidth) {
			index = 0 + screenWidth - 1;
		}
        // Actors less than 0.8 behind the player are marked over their sprite; the others are
        // pinned at the dashboard edge at their lateral offset.
        if(player.getPosition() - actor.getPosition() < 52428) {
            computeAnchor(out, actor);
        } else {
            out[0] = index;
            out[1] = baseX;
        }
	}

	// Returns the index of the hit zone containing (x, y), or -1 if none does.
	private byte findZoneAt(int x, int y, int pointer) {
		// Only the first pieceCount zones are checked. Edges are inclusive, and on overlap the
		// lowest index wins.
		for(byte zone = 0; zone < pieceCount; zone++) {
			HitZone hitZone = hitZones[zone];
			if(x >= hitZone.minX && x <= hitZone.maxX && y >= hitZone.minZ && y <= hitZone.maxZ) {
				return zone;
			}
		}
		return -1;
	}

	/**
	 * Ends the drift, sets the clutch and starts the one-second meter hold.
	 */
	private void resetPointer() {
		balancing = false;
		player.setClutch(true);
		balanceEndTimer = 0;
	}

	private void finishRound() {
		resetPointer();
		int score;
		// A score above 200 adds to prize and may set the best; above 100 it also boosts at score
		// * 111, so 300 gives about 0.51.
		if((score = driftAccum >> 12) > 200) {
			startPhase(score, 2);
            if(score > bestDriftScore) bestDriftScore = score;
			prize += score;
			if(score > 100) {
				player.setBoosting(true);
				player.setBoostPower(FixedMath.mul(score << 16, 111));
				nitroBlocked = true;
			}
			// Mode 7 at eventType 5 ends the sequence right after the phase has started.
			if(gameMode == 7 && eventType == 5) {
				fireEvent();
				return;
			}
		}
        else resetPhase();
    }

    public final Actor getFocusedSprite() {
		return player;
	}

	public final TrackSpline getLevelData() {
		return track;
	}

	/**
	 * Counts a checkpoint and shows texts 141 and 142 as a combo message.
	 */
	public final void showNotice() {
		checkpointCount++;
		Dialog dialog;
		GameCanvas.setString(dialog = GameCanvas.scratchDialog(), 141);
		GameCanvas.appendText(dialog, " ");
		GameCanvas.appendString(dialog, 142);
		playEffect(dialog);
		GameCanvas.releaseScratchDialog(dialog);
	}

	/**
	 * Stores the state first, then does that state's setup; some states chain straight into
	 * another.
	 */
	private void setScene(int sceneId) {
		GameCanvas canvas = this.app;
		gameState = sceneId;
		switch (sceneId) {
			case 0: {
				GameCanvas.setSoftkeyCodes(0, 0);
				System.out.println("loading screen_1");
				OverlayScene scene = this;
				System.out.println("loading screen_6");
				// loadStep -1 makes the first loading pass reset itself to step 0.
				scene.loadStep = -1;
				scene.loadProgress = 0;
				scene.loadIndex = 0;
				scene.loadDelay = 0;
				// The row arrays are rebuilt in loading step 2.
				scene.curveValues = null;
				scene.columnHeights = null;
				scene.rowHeights = null;
				scene.columnTops = null;
				scene.rowCounts = null;
				if(scene.comboText != null) {
					GameCanvas.releaseScratchDialog(scene.comboText);
					scene.comboText = null;
				}
				if(scene.distanceText != null) {
					GameCanvas.releaseScratchDialog(scene.distanceText);
					scene.distanceText = null;
				}
				if(scene.dialogs != null) {
					Dialog[] dialogs;
					int idx;
					for(idx = 0; idx < (dialogs = scene.dialogs).length; ++idx) {
						if(dialogs[idx] != null) {
							GameCanvas.releaseScratchDialog(scene.dialogs[idx]);
						}
						scene.dialogs[idx] = null;
					}
				}
				scene.app.requestCleanup(true);
				scene = this;
				GameCanvas gameCanvas = this.app;
				System.out.println("loading screen_7");
				// Layouts 0 to 6 pick a result row set. Any other value leaves recordLabelIds as it was.
				switch(scene.app.getCurrentRaceType()) {
					case 0:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType0;
						break;
					case 1:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType1;
						break;
					case 2:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType2;
						break;
					case 3:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType3;
						break;
					case 4:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType4;
						break;
					case 5:
						scene.recordLabelIds = GameCanvas.recordLabelIdsType5;
						break;
					case 6:
                        scene.recordLabelIds = GameCanvas.recordLabelIdsType6;
                        break;
				}
				if(scene.recordLabelIds != null) {
					Dialog[] dialogs = new Dialog[scene.recordLabelIds.length];
					int tier;
					// Best records of this track, filled into one scratch dialog per label, or
					// text 79 when none exists.
					int slotA = GameCanvas.getBestValue(tier = gameCanvas.getTrackIndex());
					int slotB = GameCanvas.getBestTime(tier);
					int slotC = GameCanvas.getBestScore(tier);
					for(int idx = 0; idx < dialogs.length; ++idx) {
						dialogs[idx] = GameCanvas.scratchDialog();
						switch(scene.recordLabelIds[idx]) {
							case 73: // 'I'
								if(slotA > 0) gameCanvas.formatTime(slotA, 1, dialogs[idx]);
								else GameCanvas.setString(dialogs[idx], 79);
								break;
							case 74: // 'J'
							case 78: // 'N'
								if(slotB > 0) gameCanvas.formatTime(slotB, 1, dialogs[idx]);
								else GameCanvas.setString(dialogs[idx], 79);
								break;
							case 75: // 'K'
								if(slotC > 0) {
									GameCanvas.setText(dialogs[idx], "");
									gameCanvas.appendNumber(dialogs[idx], slotC);
								}
								else GameCanvas.setString(dialogs[idx], 79);
								break;
							case 76: // 'L'
								if(slotB > 0) gameCanvas.formatNumber(slotB, false, dialogs[idx]);
								else GameCanvas.setString(dialogs[idx], 79);
								break;
							case 77: // 'M'
								if(slotB > 0) gameCanvas.formatMoney(slotB, dialogs[idx]);
								else GameCanvas.setString(dialogs[idx], 79);
								break;
						}
					}
					scene.dialogs = dialogs;
				}
				// The record popup has three header rows plus one per label; mode 7 uses none.
				if(scene.gameMode == 7) gameCanvas.setupPopup(true, 145, 0, 1);
				else gameCanvas.setupPopup(true, 145, 3 + scene.recordLabelIds.length, 1);
				System.out.println("loading screen_2");
				GameCanvas.collectGarbage();
				System.out.println("loading screen_3");
				return;
			}
			case 1: {
				OverlayScene scene = this;
				GameCanvas.setSoftkeyCodes(0, 0);
				GameCanvas gameCanvas = scene.app;
				Actor[] actorPool = scene.actorPool;
				// Assumes actorPool holds at least 20 entries.
				for(int idx = 0; idx < 20; ++idx) {
					if(actorPool[idx].isActive()) {
						actorPool[idx].deactivate();
					}
				}
				int mode = scene.gameMode;
				// Race length, spawn cap and effect bits come from the current race.
				scene.trackLength = gameCanvas.getCurrentRaceBonus();
				scene.maxBusy = gameCanvas.getCurrentOpponentCount();
				scene.effectFlags = gameCanvas.getCurrentTierFlags();
				switch(mode) {
					case 4:
						scene.effectFlags = 3;
						break;
				}
				int[] ids;
				int count = (ids = gameCanvas.getCurrentOpponents()).length;
				// The first row starts one unit (65536) behind startPosition. With two or more
				// opponents it moves back a further 1.2 units (78643).
				int laneX = scene.startPosition - 65536;
				int lateralOffset = -26214;
				if(count != 1) {
					if(count > 1) {
						laneX -= 78643;
					}
					lateralOffset = 26214;
				}
				// The player starts at -0.4 beside one opponent and at +0.4 otherwise.
				scene.player = scene.acquireVehicle(0, -1, laneX, lateralOffset);
				if((scene.trackFlags & 2) != 0) {
					scene.player.setGhost();
				}
				if(count > 0) {
					int[] lanes = new int[count];
					int[] types = new int[count];
					if(count > 1) {
						for(int idx = 0; idx < count; ++idx) {
							lanes[idx] = -1;
						}
						int start = gameCanvas.getCurrentRaceTime();
						final int gridEnd = gameCanvas.getCurrentRaceGoal();
						// Grid spacing in 16.16. Shifting the divisor left by 16 makes count - 1 a
						// fixed-point whole number. For example, with 3 opponents the slots sit at
						// start, start + span and gridEnd.
						int span = FixedMath.div(gridEnd - start, count - 1 << 16);
						for(int idx = 0; idx < count; ++idx) {
							int pick = gameCanvas.randomRange(0, count - 1);
							// probe forward (wrapping) for the next free grid slot
							while(lanes[pick] != -1) {
								if(++pick == count) {
									pick = 0;
								}
							}
							lanes[pick] = start;
							types[pick] = ids[idx];
							start += span;
						}
					}
					else {
						lanes[0] = gameCanvas.getCurrentRaceGoal();
						types[0] = ids[0];
					}
					Actor opponent = null;
					for(int idx = 0; idx < count; ++idx) {
						// Only the first three opponents are placed: the first beside the player,
						// the next two 1.2 ahead at ±0.4.
						switch(idx) {
							case 0:
								opponent = scene.acquireVehicle(3, types[idx], laneX, count <= 1 ? 26214 : -26214);
								break;
							case 1:
								opponent = scene.acquireVehicle(3, types[idx], laneX += 78643, 26214);
								break;
							case 2:
								opponent = scene.acquireVehicle(3, types[idx], laneX, -26214);
								break;
							default:
								break;
						}
						if(opponent != null) {
							opponent.setPaceBonus(lanes[idx]);
						}
						if((scene.trackFlags & 2) != 0) {
							opponent.setGhost();
						}
					}
					// standings has room for every opponent plus the player and is kept between
					// races.
					if(scene.standings == null) {
						scene.standings = new Actor[count + 1];
					}
				}
				TrackSpline spline = scene.track;
				scene.startPointId = spline.getPointId(spline.findSegment(scene.startPosition));
				scene.endPointId = spline.getPointId(spline.findSegment(scene.endPosition));
				// Dust runs only when the race has a length value; otherwise it is off.
				if(scene.trackLength > 0) {
					scene.gripFactor = FixedMath.div(65536, scene.trackLength);
					scene.leftDustTime = scene.randomDelayMs();
					scene.leftDustDistance = scene.scaledRandom(786432, 5324800);
					scene.rightDustTime = scene.randomDelayMs();
					scene.rightDustDistance = scene.scaledRandom(786432, 5324800);
				}
				else scene.effectFlags = 3;

				scene.checkpointCount = 0;
				int[][] eventQueue;
				if((eventQueue = scene.eventQueue) == null) {
					eventQueue = new int[100][10];
					scene.eventQueue = eventQueue;
				}
				// Every event slot is freed at setup.
				for(int idx = 0; idx < 100; ++idx) {
					eventQueue[idx][0] = -1;
					eventQueue[idx][9] = -1;
				}
				scene.eventCount = 0;
				if(scene.gameMode == 3) {
					// The time limit is given in seconds and kept in ms.
					scene.timeLeft = scene.app.getCurrentRaceTime() * 1000;
				}
				scene.updateBoard();
				overlayFlags = 0;
				eventType = 0;
				scene.bannerTextId = -1;
				scene.bannerOffsetY = -2293760;
				scene.finishResult = 0;
				scene.introPhase = -1;
				scene.nitroCharge = 6553600;
				scene.nitroActive = false;
				scene.bestLap = -1;
				scene.bestDriftScore = 0;
				GameCanvas.clearFlags(scene.checkpointHit, false);
				scene.steerValue = 0;
				scene.cameraTilt = 0;
				scene.angle = 0;
				scene.lookahead = 0;
				scene.curveDrift = 0;
				scene.prize = 0;
				scene.hitCount = 0;
				scene.distanceTotal = 0;
				scene.app.formatMoney(0, scene.distanceText);
				scene.itemCount = 0;
				scene.sparkAnim.active = false;
				scene.exhaustAnim.play(scene.carPartNameIds[4], true, true);
				scene.nitroAnim.active = false;
				scene.skidAnim.active = false;
				scene.dirtAnim.active = false;
				scene.bannerAnim.active = false;
				scene.stopAction();
				scene.resetPointer();
				scene = this;
				gameCanvas = scene.app;
				Actor player = scene.player;
				scene.worldWidth = gameCanvas.getPower();
				scene.turnAssist = FixedMath.div(65536, scene.worldWidth);
				scene.steerAcceleration = gameCanvas.getGrip();
				scene.steerMax = gameCanvas.getMass();
				scene.steerReturn = gameCanvas.getDrag();
				// Steering acceleration is 0.7 of the car's grip, and the turn frame bands come
				// from steerMax.
				scene.steerAcceleration = FixedMath.mul(scene.steerAcceleration, 45875);
				int cellUnit = scene.steerMax >> 5;
				scene.turnThresholdSmall = cellUnit;
				scene.turnThresholdMedium = scene.turnThresholdSmall + (cellUnit << 1);
				scene.turnThresholdLarge = scene.turnThresholdMedium + (cellUnit << 2);
				scene.turnThresholdMax = scene.turnThresholdLarge + (cellUnit << 2);
				// The gear tables need at least two gears, because entries 0 and 1 are written
				// unconditionally. Entry i of gearStartSpeeds holds the speed of gear i - 2.
				scene.gearStartSpeeds = new int[gameCanvas.getGearCount()];
				scene.gearStartSpeeds[0] = 0;
				scene.gearStartSpeeds[1] = 0;
				for(int idx = 2; idx < scene.gearStartSpeeds.length; ++idx) {
					scene.gearStartSpeeds[idx] = player.getGearSpeed(idx - 2);
				}
				scene.gearRangeScales = new int[gameCanvas.getGearCount()];
				for(int idx = 0; idx < scene.gearRangeScales.length; ++idx) {
					// Reciprocal of each gear's speed span in 16.16. getGearSpeed(idx) must differ
					// from gearStartSpeeds[idx], or the divisor is zero.
					scene.gearRangeScales[idx] = FixedMath.div(65536, player.getGearSpeed(idx) - scene.gearStartSpeeds[idx]);
				}
				// A zero-time update refreshes the nearest actors and visibility before the lists
				// are built.
				scene.updateVehicles(0);
				scene = this;
				int carIdx = 0;
				// cars is filled in reverse order of actorPool. Racers are copied into standings in
				// that same order before both lists are sorted.
				for(int idx = 0; idx < scene.actorPool.length; ++idx) {
					Actor car;
					scene.cars[idx] = car = scene.actorPool[scene.actorPool.length - idx - 1];
					if(scene.standings != null && car.isRacer()) {
						scene.standings[carIdx++] = car;
					}
				}
				scene.sortRankedByPosition();
				if(scene.standings != null) {
					scene.sortOrderedByPlace();
				}
				scene.lookahead = scene.trackAngle;
				scene.sideCarTriggered = false;
				scene.bumpVelocity = 0;
				scene.comboTimer = 0;
				scene.initLayout();
				scene.flags = 0;
				// Full redraw, then fresh timers, a reset player and a camera placed for the first
				// frame.
				scene.applyFlags(-1);
				scene.updateTimers(0);
				scene.resetAll();
				scene.player.prepare();
				scene.updateTrackPosition();
				scene.baseLevel = scene.integrateCurve();
				scene.fillSampleHeights();
				GameCanvas.collectGarbage();
				// Setup chains straight into the intro.
				scene.setScene(3);
				scene.app.playMusic(scene.mapDifficulty());
				break;
			}
			case 2:
				GameCanvas.setSoftkeyCodes(0, 8);
				break;
			case 3:
				GameCanvas.setSoftkeyCodes(1, 0);
				applyFlags(262144);
				// 131089 is 0x20011: the bottom bar, the dashboard and the progress bar.
				applyFlags(131089);
				break;
			case 4: {
				OverlayScene scene = this;
				short[][][] scripts;
				if((scripts = this.app.getCurrentScripts()) != null
						&& scripts[0] != null) {
					scene.startDialogue(scripts[0]);
				}
				break;
			}
			case 5:
				GameCanvas.setSoftkeyCodes(1, 0);
				introPhase = 0;
				introFade = 0;
				// The countdown popup plays once; phase 1 ends when it stops.
				countdownPopup.play(203, true, false);
				break;
			case 6:
				if(GameScene.isFirstLaunch()) GameCanvas.setSoftkeyCodes(1, 2048);
				else GameCanvas.setSoftkeyCodes(1, 0);
				applyFlags(131072);
				// Entering this state in mode 7 moves eventType from 0 to 1.
				if(gameMode == 7 && eventType == 0) setEvent(1);
				break;
			case 7:
				GameCanvas.setSoftkeyCodes(0, 8);
				break;
			case 8:
				GameCanvas.setSoftkeyCodes(0, 0);
				// A win stores the results and then resets the player effects.
				finishRace(true);
				resetAll();
				break;
			case 9:
			case 10:
				finishRace(false);
				resetAll();
				break;
			case 11: {
				int index = 0;
				short[][] tiles;
				// Strip 1 is preferred. Otherwise finishResult 1 uses strip 2, finishResult 2 uses strip
				// 3, and anything else uses strip 0. If a page loads, the scene stays where it is.
				if((tiles = getScript(1)) == null) {
					switch(finishResult) {
						case 1:
							index = 2;
							break;
						case 2:
							index = 3;
							break;
					}
					tiles = getScript(index);
				}
				if(tiles != null) {
					startDialogue(tiles);
					break;
				}
				if(finishResult == 2) {
					setScene(14);
					break;
				}
				// Later runs lock input unless keys are held.
				if(!GameScene.isFirstLaunch() && GameScene.getCounter() >= 2 && !GameScene.isKeysHeld()) {
					GameScene.setInputLocked(true);
				}
				setPendingScene(15);
				break;
			}
			case 12:
				GameCanvas.startFadeBlack();
				break;
			case 13: {
				OverlayScene scene = this;
				// resultRows is filled by finishRace when states 8 to 10 are entered.
				int count = 2 + scene.resultRows.length;
				scene.app.setupPopup(true, 145, count, 1);
				GameCanvas.setSoftkeyCodes(0, 2);
				this.app.playMusic(5);
				break;
			}
			case 14:
				// On first launch or when busy, message 86 shows; otherwise the shop opens.
				if(GameScene.isFirstLaunch() || GameScene.isBusy()) {
					this.app.wrapText(86, 145);
					this.app.setupPopup(true, 145, GameCanvas.wrappedLineCount(), 1);
					GameCanvas.setSoftkeyCodes(256, 128);
				} else {
					this.app.openShop(5);
				}
		}
	}

	/**
	 * Stores the target and starts the fade; update switches once the fade ends.
	 */
	private void setPendingScene(int mode) {
		this.pendingMode = mode;
		GameCanvas.startFadeBlack();
	}

    /**
     * Moves on from the current phase. The next phase depends on the race mode, career or
     * intro race, and finishResult. Phases not listed here leave the state as it is.
     */
    private final void advancePhase() {
        switch (gameState) {
            case 0:
                if (gameMode == 7) {
                    setPendingScene(1);
                    return;
                }
                setScene(2);
                return;
            case 2:
                for (int i = 0; i < dialogs.length; i++) {
                    GameCanvas.releaseScratchDialog(dialogs[i]);
                }
                setPendingScene(1);
                return;
            case 3:
                // The script at index 0 is only shown in a career race or the intro race.
                if (getScript(0) != null && (app.isCareerRace() || app.isIntroRace())) {
                    setScene(4);
                    return;
                }
                if (gameMode != 7 && gameMode != 3) {
                    setScene(5);
                    return;
                }
                setScene(6);
                return;
            case 4:
                if (hasBonusScreen()) {
                    setScene(5);
                    return;
                }
                setScene(6);
                return;
            case 5:
                setScene(6);
                return;
            case 6:
                // Any other finishResult keeps phase 6 in place.
                switch (finishResult) {
                    case 1:
                        setScene(8);
                        return;
                    case 2:
                        if (gameMode == 3) {
                            setScene(10);
                            return;
                        }
                        setScene(9);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                setScene(6);
                if (gameMode == 7) {
                    switch (eventType) {
                        case 1:
                            queueBanner(184);
                            return;
                        case 2:
                            queueBanner(185);
                            return;
                        case 3:
                            queueBanner(186);
                            return;
                        case 5:
                            queueBanner(188);
                            return;
                        case 6:
                            queueBanner(190);
                            return;
                        case 7:
                            queueBanner(191);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
                if (gameMode == 7) {
                    setScene(11);
                    return;
                }
                setScene(13);
                return;
            case 11:
                if (gameMode == 7) {
                    setScene(12);
                    return;
                }
                if (finishResult == 2) {
                    setScene(14);
                    return;
                }
                setPendingScene(15);
                return;
            case 13:
                // Outside a career race and the intro race, the results go straight to state 15
                // and skip phase 11.
                if (!app.isCareerRace() && !app.isIntroRace()) {
                    setPendingScene(15);
                    break;
                }
                setScene(11);
                return;
            default:
                break;
        }
    }

    /**
     * Returns script index of the current race, or null when missing.
     */
    private final short[][] getScript(int index) {
        short[][][] scripts;
        if ((scripts = app.getCurrentScripts()) != null && scripts[index] != null) {
            return scripts[index];
        }
        return null;
    }

    /**
     * Sets the overlay state and its softkeys and popup.
     */
    private void setMenuState(int state) {
        GameCanvas canvas = this.app;
        int previous = overlayFlags;
        overlayFlags = state;
        switch (state) {
            case 0:
                if (GameScene.isFirstLaunch()) {
                    GameCanvas.setSoftkeyCodes(1, 2048);
                } else {
                    GameCanvas.setSoftkeyCodes(1, 0);
                }
                // flags is ORed into the low bits. Values of 0x20000 or more would change the
                // 0x60000 command part.
                applyFlags(0x60000 | flags);
                return;
            case 1:
                GameCanvas.setSoftkeyCodes(4, 16);
                // The menus are built only when opened from the race, so coming back from a
                // submenu keeps them.
                if (previous == 0) {
                    OverlayScene scene = this;
                    pauseMenuItems = new short[]{6, 22, 25, 24, 7, 10};
                    scene.optionMenuItems = new short[]{61, 62, 63, 5};
                }
                canvas.setupPopup(true, 128, pauseMenuItems.length, 1);
                return;
            case 2:
                GameCanvas.setSoftkeyCodes(4, 0);
                canvas.initPopupText(25, 31);
                return;
            case 3:
                GameCanvas.setSoftkeyCodes(4, 0);
                canvas.initPopupText(24, 30);
                break;
            case 4:
                canvas.setupPopup(true, 122, optionMenuItems.length, 1);
                GameCanvas.setSoftkeyCodes(4, 16);
                selectedIndex = 0;
                return;
            case 5:
                {
                    canvas.wrapText(11, 145);
                    GameCanvas.setSoftkeyCodes(256, 128);
                    canvas.setupPopup(true, 145, GameCanvas.wrappedLineCount(), 1);
                    return;
                }
            case 6:
                {
                    canvas.wrapText(9, 145);
                    GameCanvas.setSoftkeyCodes(256, 128);
                    canvas.setupPopup(true, 145, GameCanvas.wrappedLineCount(), 1);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Copies effect into comboText and shows it for 1500 ms.
     */
    private void playEffect(Dialog effect) {
        GameCanvas.setDialog(comboText, effect);
        comboTimer = 1500;
    }

    // Each dialogue row holds a portrait id (210 for none) and a text id
    private final void startDialogue(short[][] dialogue) {
        if (portraitAnimation == null) {
            portraitAnimation = Gfx.newPopupMenu();
        }
        this.dialogue = dialogue;
        dialogueIndex = 0;
        dialogueLength = dialogue.length;
        int maxHeight = 0;
        for (int i = 0; i < dialogueLength; i++) {
            short portrait;
            int height;
            if ((portrait = dialogue[i][0]) != 210 && (height = Gfx.frameHeight(portrait, 0)) > maxHeight) {
                maxHeight = height;
            }
        }
        // Band height is the tallest portrait, or 48 px when every row uses 210.
        portraitHeight = maxHeight == 0 ? 48 : maxHeight;
        layoutDialoguePage();
        portraitX = -portraitWidth;
        // Both panels start off screen to the left, in 16.16 fixed point. That is 48 pixels in
        // mode 7 (-3145728 = -48 << 16) and a full screen width otherwise. bannerOffsetY
        // likewise starts at -35 pixels.
        dialogueX = gameMode == 7 ? -3145728 : -(((Displayable) app).getWidth() << 16);
        bonusState = 0;
        bannerOffsetY = -2293760;
        // A portrait plays its entry animation 285 first.
        if (portraitId != 210) {
            portraitAnimation.play(285, true, false);
            return;
        }
        portraitAnimation.play(210, true, true);
    }

    /**
     * Wraps the current row's text beside its portrait and splits it into pages. With 3 lines per
     * page, 7 lines give 3 pages and 6 lines give 2.
     */
    private final void layoutDialoguePage() {
        GameCanvas canvas = this.app;
        short[][] dialogue = this.dialogue;
        int dialogueIndex = this.dialogueIndex;
        short portrait;
        int width = Gfx.frameWidth(portrait = dialogue[dialogueIndex][0], 0);
        int textWidth = ((Displayable) canvas).getWidth() - width - 6;
        canvas.wrapText(dialogue[dialogueIndex][1], textWidth);
        int lineHeight = GameCanvas.lineHeight(1);
        int lines = portraitHeight / lineHeight;
        portraitId = portrait;
        dialoguePage = 0;
        linesPerPage = lines;
        // A whole number of pages drops the extra page added above.
        dialoguePageCount = 1 + GameCanvas.wrappedLineCount() / linesPerPage;
        if (GameCanvas.wrappedLineCount() % linesPerPage == 0) {
            dialoguePageCount--;
        }
        portraitWidth = width << 16;
        if (dialoguePageCount > 1) {
            GameCanvas.setSoftkeyCodes(0, 2);
            return;
        }
        GameCanvas.setSoftkeyCodes(0, 8);
    }

    /**
     * Fires step 7's event only after nitro was used in that step.
     */
    public final void triggerEvent() {
        if (gameMode == 7 && eventType == 7 && eventArmed) {
            fireEvent();
        }
    }

    /**
     * Fires once per step: steps 2, 5 and 7 get 5000 ms and step 6 releases its actor.
     */
    private final void fireEvent() {
        if (eventFired) {
            return;
        }
        switch (eventType) {
            case 2:
                eventDuration = 5000;
                break;
            case 5:
                eventDuration = 5000;
                break;
            case 6:
                eventEntity.release();
                break;
            case 7:
                eventDuration = 5000;
                break;
            default:
                break;
        }
        eventFired = true;
    }

    private final void setEvent(int type) {
        Actor player = this.player;
        int dialogueText = -1;
        switch (type) {
            case 1:
                queueBanner(184);
                nitroCharge = 6553600;
                break;
            case 2:
                eventFired = false;
                queueBanner(185);
                break;
            case 3:
                // Step 3 grants two nitros for 10 s.
                nitroCount = 2;
                eventDuration = 10000;
                queueBanner(186);
                break;
            case 5:
                eventFired = false;
                queueBanner(188);
                break;
            case 6:
                eventFired = false;
                // Step 6 spawns its actor 5.0 behind the player at the same lateral position,
                // frozen until fired.
                eventEntity = acquireVehicle(1, eventEntityType, player.getPosition() - 327680, player.getPos());
                eventEntity.freeze();
                queueBanner(190);
                break;
            case 7:
                eventFired = false;
                eventArmed = false;
                dialogueText = 182;
                queueBanner(191);
                nitroCharge = 6553600;
                break;
            default:
                break;
        }
        if (dialogueText != -1) {
            short[][] lines;
            (lines = new short[1][2])[0][0] = 210;
            lines[0][1] = (short) dialogueText;
            startDialogue(lines);
            setScene(7);
        }
        // eventType is stored last, so the setScene call above still sees the previous type.
        eventType = type;
    }

    /**
     * Shows textId at once when no banner is up; otherwise the current banner slides out and the
     * pending one follows.
     */
    private final void queueBanner(int textId) {
        this.pendingBannerTextId = textId;
        if (bannerTextId == -1) {
            showQueuedBanner();
            return;
        }
        bannerState = 2;
    }

    /**
     * Wraps the pending text, makes it current and slides it in.
     */
    private final void showQueuedBanner() {
        int width = ((Displayable) app).getWidth() - 8;
        GameCanvas.wrapTextSlot(0, pendingBannerTextId, 1, width);
        bannerTextId = pendingBannerTextId;
        pendingBannerTextId = -1;
        bannerState = 0;
    }

    public final int getHudY() {
        return bannerHeight;
    }

    /**
     * Sets the results title and rows, awards career money and submits records. Mode 7 only
     * submits its records and returns.
     */
    private void finishRace(boolean won) {
        GameCanvas canvas = this.app;
        int raceMode = this.gameMode;
        int titleId = 0;
        int title;
        switch (raceMode) {
            case 0:
            case 1:
            case 2:
            case 6:
                // Without a cheat, rank 0 and a win give title 177; cheat 2 forces first place and
                // cheat 3 last.
                if (!canvas.isCheatOn(2) && !canvas.isCheatOn(3)) {
                    title = this.player.getRank() == 0 && won ? 177 : 178;
                    titleId = title;
                    break;
                }
                if (canvas.isCheatOn(2)) {
                    titleId = 177;
                    this.player.setRank(0);
                    canvas.clearCheat(2);
                    break;
                }
                titleId = 178;
                this.player.setRank(standings.length - 1);
                canvas.clearCheat(3);
                break;
            case 3:
                title = won ? 139 : 140;
                titleId = title;
                break;
            case 4:
            case 5:
                titleId = won ? 177 : 178;
                break;
            case 7:
                canvas.submitLowValue(this.bestLap);
                canvas.submitTime(this.player.getTotalTime());
                canvas.submitScore(bestDriftScore);
                GameCanvas.setRaceDone(canvas.getTier(), canvas.getRace());
                return;
            default:
                break;
        }
        boolean wonRace = won;
        int resultTitle = titleId;
        OverlayScene scene = this;
        GameCanvas sceneCanvas = this.app;
        Actor sceneRacer = scene.player;
        int sceneMode = scene.gameMode;
        boolean careerMode = sceneCanvas.isCareerRace();
        OverlayScene timeScene = scene;
        int timeMode = scene.gameMode;
        Actor timeRacer = timeScene.player;
        int unusedTotal = 0;
        int time;
        // Modes 3 and 5 show the lap time; mode 2 adds the running lap until finished; others show
        // the total.
        if (timeMode != 3 && timeMode != 5) {
            if (timeMode == 2) {
                if (timeRacer.getLap() == 0) {
                    time = timeRacer.getLapTime();
                } else if (!timeRacer.isFinished()) {
                    time = timeRacer.getTotalTime() + timeRacer.getLapTime();
                } else {
                    time = timeRacer.getTotalTime();
                }
            } else {
                time = timeRacer.getTotalTime();
            }
        } else {
            time = timeRacer.getLapTime();
        }
        int displayTime = time;
        int lap = sceneRacer.getLap() == -1 ? 0 : sceneRacer.getLap();
        int score = 0;
        int scenePrize = scene.prize;
        int scenePoints = scene.bestLap;
        if (wonRace) {
            // The reward shows only for a win.
            score = sceneCanvas.getRaceReward(sceneCanvas.getTier(), sceneCanvas.getRace());
        }
        // Each row pairs a label text id with the value shown beside it
        int[][] rows;
        switch (sceneMode) {
            case 0:
            case 2:
                if (careerMode) {
                    rows = new int[][]{{154, sceneRacer.getRank() + 1}, {155, displayTime}, {73, scenePoints}, {156, lap}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{154, sceneRacer.getRank() + 1}, {155, displayTime}, {73, scenePoints}, {156, lap}, {167, scenePrize}};
                break;
            case 1:
                if (careerMode) {
                    rows = new int[][]{{154, sceneRacer.getRank() + 1}, {155, displayTime}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{154, sceneRacer.getRank() + 1}, {155, displayTime}, {167, scenePrize}};
                break;
            case 3:
                if (careerMode) {
                    rows = new int[][]{{155, displayTime}, {151, scene.checkpointCount}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{155, displayTime}, {151, scene.checkpointCount}, {167, scenePrize}};
                break;
            case 4:
                if (careerMode) {
                    rows = new int[][]{{158, scene.distanceTotal}, {155, displayTime}, {159, scene.hitCount}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{158, scene.distanceTotal}, {155, displayTime}, {159, scene.hitCount}, {167, scenePrize}};
                break;
            case 5:
            case 6:
                if (careerMode) {
                    rows = new int[][]{{155, displayTime}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{155, displayTime}, {167, scenePrize}};
                break;
            default:
                rows = new int[0][];
                break;
        }
        scene.resultTitleId = resultTitle;
        scene.resultRows = rows;
        if (won && canvas.isCareerRace()) {
            byte cup = canvas.getTier();
            byte trackIndex = canvas.getRace();
            GameCanvas.addMoney(canvas.getRaceReward(cup, trackIndex));
            if (raceMode == 6) {
                // Read before setRaceDone runs below, so firstCompletion is set only on the
                // first win on this track.
                if (!GameCanvas.isRaceDone(cup, trackIndex)) {
                    firstCompletion = true;
                }
                canvas.closeTier(cup);
            }
            // Read before setRaceDone, so cupCompleted is set only by the win that completes the
            // cup.
            boolean wasCupCompleted = canvas.isTierComplete(cup);
            // A win marks the race done; cupCompleted is set only by the win that completes the
            // cup.
            GameCanvas.setRaceDone(cup, trackIndex);
            if (canvas.isTierComplete(cup) && !wasCupCompleted) {
                cupCompleted = true;
            }
            if (this.gameMode == 3 || this.gameMode == 5) {
                canvas.submitTime(this.player.getLapTime());
            }
        }
        canvas.submitScore(bestDriftScore);
        // Mode 4 records its distance. Other modes record bestLap and time only when totalLaps is
        // not negative.
        if (this.gameMode == 4) {
            canvas.submitHighValue(distanceTotal);
        } else if (totalLaps > -1) {
            canvas.submitLowValue(this.bestLap);
            canvas.submitTime(this.player.getTotalTime());
        }
        canvas.saveCareer();
    }

    /**
     * Draws one road line: light or dark stripe by whole units of the camera distance times 1.2
     * plus the row distance, then the shoulder edges wherever the road does not reach the screen
     * side.
     */
    private void drawScanline(Graphics graphics, Image image, int row, int y, int scroll, int x, int length, int base, int[] shifts) {
        int position;
        if ((position = base + scroll) > length) {
            position -= length;
        }
        int left = x + shifts[row];
        short sourceX = 0;
        Image edgeImage;
        int edgeWidth;
        int drawX;
        short width;
        // Alternate stripes use the mirrored half of the road image
        if ((position >> 16 & 1) == 0) {
            edgeImage = this.edgeImageLight;
            edgeWidth = edgeWidths[row];
            drawX = left - rowLeftOffsets[row];
            width = rowWidths[row];
        } else {
            int mirrored = 63 - row;
            edgeImage = edgeImageDark;
            edgeWidth = edgeWidths[mirrored];
            drawX = left - mirroredRowOffsets[row];
            sourceX = rowWidths[mirrored];
            width = mirroredRowWidths[row];
            row = mirrored;
        }
        if (width > 0) {
            graphics.drawRegion(image, sourceX, row, width, 1, 0, drawX, y, 20);
        }
        int leftEdge = 0;
        int rightEdge = 0;
        // The edges show only where the road stops short of the screen edge.
        if (drawX > 0) {
            leftEdge = edgeImage.getWidth() - edgeWidth;
        }
        int right;
        if ((right = drawX + width) < 0 + screenWidth) {
            rightEdge = edgeImage.getWidth() - edgeWidth;
        }
        if (leftEdge > 0) {
            graphics.drawRegion(edgeImage, 0, 0, leftEdge, 1, 0, drawX - edgeImage.getWidth() + edgeWidth, y, 20);
        }
        if (rightEdge > 0) {
            graphics.drawRegion(edgeImage, edgeWidth, 0, rightEdge, 1, 0, right, y, 20);
        }
    }

    /**
     * Like scanEvents for cars: walks cars backward from entityCursor and gives each visible one
     * in this row's band its screen x and y, distance and cover.
     */
    private void placeEntities(int row, int y, int x, int near, int far, int scale, int cameraPosition, int[] shifts) {
        int start;
        int index = start = entityCursor;
        Actor[] scenery = this.cars;
        int halfWidth = rowWidths[row] << 15;
        int shift = shifts[row];
        int distance;
        // Cars at or beyond rowDistances[0] end the walk and leave the cursor where it was.
        if ((distance = distanceAhead(cameraPosition, scenery[index].getPosition())) < rowDistances[0]) {
            for (; distance > near && distance <= far; distance = distanceAhead(cameraPosition, scenery[index].getPosition())) {
                Actor entity;
                if ((entity = scenery[index]).isVisible()) {
                    int offset = FixedMath.mul(entity.getPos(), halfWidth);
                    int extra = 0;
                    entity.setScreenX(x + (FixedMath.mul(offset, 52428) >> 16) + shift);
                    entity.setScreenY(y);
                    entity.setOrder(distance);
                    entity.setCoverHeight(scale);
                }
                if (--index < 0) {
                    index += scenery.length;
                }
                if (start == index) {
                    break;
                }
            }
        }
        entityCursor = index;
    }

    /**
     * Maps a value to frames 0 to 8, with 4 for the band around zero. The thresholds must rise
     * from small to max. Negative bounds are exclusive and positive ones inclusive, so both -small
     * and +small give 4. Frames 0 and 8 map to -1 in boostCodes.
     */
    private int getTurnFrame(int value) {
        if (value < -turnThresholdMax) {
            return 0;
        }
        if (value < -turnThresholdLarge) {
            return 1;
        }
        if (value < -turnThresholdMedium) {
            return 2;
        }
        if (value < -turnThresholdSmall) {
            return 3;
        }
        if (value <= turnThresholdSmall) {
            return 4;
        }
        if (value <= turnThresholdMedium) {
            return 5;
        }
        if (value <= turnThresholdLarge) {
            return 6;
        }
        if (value <= turnThresholdMax) {
            return 7;
        }
        return 8;
    }

    /**
     * Eight size levels by distance: beyond about 6.0 gives 0, and within about 0.94 gives 7.
     */
    private static int getSizeLevel(int distance) {
        if (distance > 394723) {
            return 0;
        }
        if (distance > 274006) {
            return 1;
        }
        if (distance > 202309) {
            return 2;
        }
        if (distance > 153288) {
            return 3;
        }
        if (distance > 116523) {
            return 4;
        }
        if (distance > 86966) {
            return 5;
        }
        if (distance > 61800) {
            return 6;
        }
        return 7;
    }

    // Blends toward the next segment's offset over the last 5 units (16.16 fixed point) of a segment
    private int getInterpolatedOffset() {
        TrackSpline track = this.track;
        int position = player.getPosition();
        int segment = track.findSegment(position);
        int[] offsets = this.curveTable;
        int next;
        int nextStart;
        if ((next = segment + 1) == track.getPointCount()) {
            nextStart = track.getTotalLength();
        } else {
            nextStart = track.getCumulativeLength(next);
        }
        int remaining;
        // Within the last 5.0, the value moves toward the next piece's (piece 0 after the last);
        // 2.5 left is halfway.
        if ((remaining = nextStart - position) <= 327680) {
            int delta;
            if (segment == track.getPointCount() - 1) {
                delta = offsets[0] - offsets[segment];
            } else {
                delta = offsets[segment + 1] - offsets[segment];
            }
            int blend = FixedMath.mul(delta, FixedMath.div(327680 - remaining, 327680));
            return offsets[segment] + blend;
        }
        return offsets[segment];
    }

    // Distance along the track from one position to another, wrapping at the lap end
    private int distanceAhead(int from, int to) {
        // Assumes the two positions are within one lap of each other.
        int distance;
        if ((distance = to - from) < 0) {
            distance += track.getTotalLength();
        }
        return distance;
    }

    /**
     * After the optional pre-race script (phase 4), the countdown (phase 5) runs in the same
     * modes as when there is no script: all but 3 and 7.
     */
    private boolean hasBonusScreen() {
        return gameMode != 7 && gameMode != 3;
    }

    /**
     * Level of the finish fade. The result is stored but nothing reads it, so the time is passed
     * through as it is.
     */
    private int fadeCurve(int t) {
        return t;
    }
}
