package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
    /**
     * Static fields are shared by every instance and keep their values when a new scene is built;
     * only the constructor resets the screen-size ones.
     */
    private static final int[] scratch = new int[4];
    private static Clock clock = new Clock();
    private static int baseSpeed = 36;
    private static int frameTick2;
    private static int focusIndex;
    private static int focusColumn;
    private static int frameCounter;
    private static int bottomLimit;
    private static int maxSpeed = 75;
    private static int alertX;
    private static int gridStep = 50;
    private static int driftTimer;
    private static int bottomY;
    private static int comboCounter;
    private static int accelDelay;
    private static int angleScale = 1310720;
    private static int angleBase = 212321;
    private static int angleRange = 154415;
    private boolean active;
    public static int score = 0;
    public static int buildFlashTimer = 0;
    private static int pulseTimer = 0;
    public static int bonusCount = 0;
    public static int score2 = 0;
    private static short[] firstTable;
    private static short[] secondTable;
    private static short[] thirdTable;
    private static short[] fourthTable;
    private static final int shiftScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
    private static final int maxAccel = FixedMath.div(4194304, 655360);
    private static int baseAngle;
    private static int deltaAngle;
    /**
     * These nine-entry tables are read with the same index. The boost table has -1 at both ends
     * where the others have codes.
     */
    private static final short[] cardIdsA = {195, 194, 193, 192, 190, 196, 197, 198, 199};
    private static final short[] boostCodes = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final short[] keyCodes = {175, 174, 173, 172, 180, 176, 177, 178, 179};
    private static final short[] steerLeftCodes = {155, 154, 153, 152, 160, 156, 157, 158, 159};
    private static final short[] steerRightCodes = {184, 183, 182, 181, 189, 185, 186, 187, 188};
    /**
     * Holds eight entries, one fewer than the nine-entry tables above.
     */
    private static final short[] cardIdsC = {67, 66, 65, 64, 63, 62, 61, 60};
    private static final int[][] colorTable = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private int cursor;
    private Image carImage;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private int[] pieceOffsets;
    private Image backgroundImage4;
    private Image groundImage;
    private Image bannerImage;
    private Image iconPlayA;
    private Image coinImage;
    private Image iconFastA;
    private Image arrowImage;
    private Image iconRangeSheet;
    private Image hudImage;
    private Image iconHornB;
    private int[] columnHeights;
    private int[] rowHeights;
    private int[] rowCounts;
    private int[] colorTable2;
    private int columnCount;
    private int cameraX;
    private int[] columnOffsets;
    private int baseLevel;
    private int[] keyTimes;
    private short[] keyFlags;
    private int[] keyFrameIndex;
    private int activeCount;
    private int[] alertToggle;
    private int lastRowState = -1;
    private int lastColumnState = -1;
    private Image bgImage;
    private int bgOffset = 0;
    private Image midImage;
    private int midOffset = 0;
    private int lastDistance = 0;
    private int drawIndex = 0;
    private int nearestRival = 0;
    private int nearestRivalIndex = 0;
    private int[] curveAngles = null;
    private PopupMenu buttonLeft;
    private short[] frameTableA;
    private short[] frameTableB;
    private int cameraAngle;
    private int cellWidth;
    private int cellHeight;
    private int cellTop;
    private int cellBottom;
    private int elapsedMs;
    private int elapsedTime;
    private int trackProgress;
    private int distance = 0;
    private int trackIdx = 0;
    private boolean overlayShown = false;
    private int hudX = 0;
    private int hudY = 0;
    private PopupMenu menuPopup;
    private PopupMenu leftAlert;
    private PopupMenu rightAlert;
    private PopupMenu brakeAlert;
    private PopupMenu boostSprite;
    private PopupMenu pausePopup;
    private PopupMenu nitroHint;
    private PopupMenu infoPopup;
    private PopupMenu steerAlert;
    private short attemptCount;
    private short distanceTotal;
    private static int screenWidth;
    private static int viewHeight;
    private static int centerX;
    private static int gameState;
    private Image overlayImage;
    private Image overlayMaskImage;
    private int pendingMode;
    private boolean introPlayed = false;
    private boolean menuOpen = false;
    private static int subState;
    private static int phase;
    private boolean finished;
    private int finishTimer;
    private short[] spawnTable;
    private short[] spawnOffsets;
    private int gameMode;
    private byte gearIndex;
    private byte direction;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int steerOrigin;
    private int lastSteer;
    private int[] screenBounds = new int[4];
    private int[] nodeBounds = new int[4];
    private int[] hudValues = {0, 0, 0};
    private Actor player;
    private Actor[] pieces;
    private int[][] eventSets;
    private Actor[] pieceSlots;
    private Actor[] cars;
    private Actor frontCar;
    private Actor backCarA;
    private Actor backCarB;
    private Actor rivalCar;
    private int animFrames;
    private boolean missed;
    private int spawnTimer;
    private byte variant;
    private int lapTime;
    private int bestLapTime;
    private int lapIndex;
    private TrackSpline track;
    private HitZone[] hitZones;
    private int[] tileWidths;
    private int[] pendingRows;
    private short[] tileIds;
    private byte[] tileKinds;
    private boolean[] checkpointHit;
    private int speed;
    private int targetSpeed;
    private int raceTime;
    private int steerVelocity;
    private int positionX;
    private int positionY;
    private int accel;
    private int braking;
    private int tilt;
    private int bounce;
    private int[] rivalPositions;
    private int[] rivalSpeeds;
    private int rivalCount;
    private Actor target;
    private int actionTimer;
    private int actionElapsed;
    private int actionPhase;
    private int inputBits;
    private int[] touchPoint = new int[2];
    private short[] animFrameIds;
    private Dialog[] dialogs;
    private int dialogIndex;
    private static int[][] laneMatrix = new int[4][4];
    private int itemCount;
    private short bonusPoints;
    private int bonusTimer;
    private short penaltyPoints;
    private Dialog resultDialog;
    private int resultTimer;
    private static int labelWidth;
    private Actor[] items = new Actor[4];
    private long resourceMask;
    private int loadDelay;
    private int loadIndex;
    private int menuState;
    private int menuCursor;
    private byte lastKey = -1;
    private PopupMenu countdownPopup;
    private int countdown;
    private static final int[] laneOffsetsX = {-29491, -9830, 29491, 9830};
    private static final int[] laneOffsetsY = {-9830, -9830, 9830, 9830};
    private static final int[] laneOffsetsWide = {-22937, -16384, 22937, 16384};
    private int lapCount;
    private boolean wrongWay;
    private static final int[] speedFactors = {0, 65536, 78643, 91750};
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private int flashColor;
    private int hintTimer;
    private int hintIndex;
    private int hintDelay;
    private boolean hintShown;
    private int bonusLevel;
    private int crashCount;
    private int crashDirection;
    private boolean crashed = false;
    private int slideTimer;
    private int slideOffset;
    private int slideSpeed;
    private int[] rowStartX = new int[4];
    private int[] rowEndX = new int[4];
    private int timeLimit = 4000;
    private static int gridCols;
    private static int gridRows;
    private static int cancelButtonX;
    private int dirtyFlags;
    private PopupMenu comboPopup;
    private int steerLimit;
    public int statusFlags;
    private Dialog pauseDialog;
    private int phaseLimit;
    private int anchorX;
    private int anchorSpeed;
    private int phaseAccel;
    private int anchorY;
    private int anchorTimer;
    private int anchorPhase;
    private boolean steering;
    private int messageIndex = -1;
    private int alertDelay;
    private int alertAmplitude;
    private int wheelDirection;
    private int wheelTimer;
    private boolean holdLeft;
    private boolean holdRight;
    private boolean alertFlip;
    private int driftAccum;
    private int nextState;
    private int bonusState;
    private short[][] entryTable;
    private int currentEntry;
    private int entryCount;
    private int cellRows;
    private int colMax;
    private int rowHeight;
    private int bandHeight;
    private int offsetX;
    private int offsetY;
    private int labelShift;
    private int infoKind;
    private PopupMenu finalPopup;
    private static final int stepLength = Tables.values[1];
    private boolean finalStage;
    private int spawnCounter;
    private Actor fxTarget;
    private int lastSpawnColor;
    private int waitFrames;
    private int pendingCommand;
    private int elapsedTicks;
    private int animOffset = 0;
    private int animFrame;
    private int[][] spawnGrid;

    public final void handlePointer(int x, int y) {
    }

    /**
     * Stream 252 holds a count byte followed by that many tables of 64 big-endian shorts. Tables
     * past the fourth are still read, which moves the stream past their data, but they are not
     * kept.
     */
    private final void loadShortTables() {
        try {
            InputStream stream = app.getSprites().openStream(252);
            DataInputStream stream1;
            byte count = (stream1 = new DataInputStream(stream)).readByte();
            for (int index = 0; index < count; index++) {
                short[] values = new short[64];
                for (int i = 0; i < 64; i++) {
                    values[i] = stream1.readShort();
                }
                switch (index) {
                    case 0:
                        firstTable = values;
                        break;
                    case 1:
                        secondTable = values;
                        break;
                    case 2:
                        thirdTable = values;
                        break;
                    case 3:
                        fourthTable = values;
                        break;
                    default:
                        break;
                }
            }
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public static boolean isModeSix() {
        return gameState == 6;
    }

    public final int getStage() {
        return gameMode;
    }

    public final byte getDirection() {
        return direction;
    }

    public final int getTimer() {
        return raceTime;
    }

    /**
     * The cast keeps only the low 8 bits, so state values above 127 come back negative.
     */
    public static byte getModeByte() {
        return (byte) gameState;
    }

    public static byte getSubModeByte() {
        return (byte) subState;
    }

    public static byte getSubModeByteAlt() {
        return (byte) subState;
    }

    /**
     * Phase 1 marks a running action; isActive is true for any nonzero phase and isCompleted only
     * for phase 2.
     */
    public final void startAction(Actor item) {
        this.target = item;
        actionPhase = 1;
        actionTimer = 2000;
        actionElapsed = 0;
        nitroHint.active = true;
    }

    /**
     * The finishing sequence runs only in mode 7, phase 6, after the action completed (phase 2)
     * with some elapsed time. It runs before the reset below, while target and the action fields
     * still hold their values.
     */
    public final void stopAction() {
        if (gameMode == 7 && phase == 6 && actionPhase == 2 && actionElapsed > 0) {
            finishSequence();
        }
        this.target = null;
        actionPhase = 0;
        actionTimer = 0;
        actionElapsed = 0;
        nitroHint.active = false;
        boostSprite.active = false;
    }

    public final boolean isActive() {
        return actionPhase != 0;
    }

    public final boolean isCompleted() {
        return actionPhase == 2;
    }

    public final boolean isPaused() {
        return active;
    }

    /**
     * True only when the given bit is set and its opposing bit is clear. Bit 1 is opposed by 2,
     * and any other flag is opposed by 1. With inputBits 3 both hasFlag(1) and hasFlag(2) are
     * false.
     */
    private boolean hasFlag(int flag) {
        int other = flag == 1 ? 2 : 1;
        return (inputBits & flag) != 0 && (inputBits & other) == 0;
    }

    /**
     * Places the item in the first empty slot of the four. When all four are counted as used, the
     * item is dropped and the count is left unchanged.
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
     * Drops the count by one on every call, so it expects an item that was previously added.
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

    public OverlayScene(GameCanvas app) {
        super(app);
        pendingMode = -1;
        gameMode = app.getMode();
        variant = app.getVariant();
        direction = app.getLevelFor(app.getSelection());
        track = new TrackSpline();
        GameCanvas.setActive(false);
        // The 20 actors are created once per instance, each tagged with its slot index; pieceSlots
        // starts empty with the same length.
        if (pieces == null) {
            Actor[] actorsList = new Actor[20];
            for (int i = 0; i < 20; i++) {
                actorsList[i] = new Actor(this);
                actorsList[i].setIndex(i);
            }
            pieces = actorsList;
            pieceSlots = new Actor[20];
        }
        OverlayScene self = this;
        screenWidth = ((Displayable) this.app).getWidth();
        // Keeps 16 pixel rows at the bottom of the display out of the view height.
        viewHeight = self.app.getHeight() - 16;
        centerX = 0 + (screenWidth >> 1);
        bottomLimit = viewHeight;
        // Runs after the screen-size statics are assigned, so they hold this display's values when
        // it runs.
        self.initLayout();
        labelWidth = Gfx.getSize(307, 0) << 1;
        GameCanvas.setClearColor(394758);
        overlayImage = Sprites.get(117);
        overlayMaskImage = Sprites.get(118);
    }

    public final void start(int value) {
        enterState(0);
        setScene(0);
    }

    /**
     * Maps difficulty 1, 2 and 3 to 2, 3 and 4; every other value gives 1, so the result is always
     * in 1 to 4.
     */
    private final int mapDifficulty() {
        int level;
        switch (app.getDifficulty()) {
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
     * Builds the bit set that updateAnimation matches against the resource table. Bit 64 is always
     * present; category and mode each add at most one bit, and track, bonus and id flags come from
     * the app.
     */
    private void buildFlags() {
        resourceMask = 64L;
        GameCanvas app;
        byte category;
        if ((category = (app = this.app).getCategory()) == 1) {
            resourceMask |= 0x100L;
        } else if (category == 0) {
            resourceMask |= 0x80L;
        } else if (category == 2) {
            resourceMask |= 0x200L;
        } else if (category == 3) {
            resourceMask |= 0x400L;
        }
        int trackIndex = app.getTrackIndex();
        resourceMask |= app.trackFlags(trackIndex);
        if (bonusLevel > 0) {
            resourceMask |= app.resourceFlag(8);
        }
        // Runs before the selected ids are read, so the id loops below work on the refreshed
        // values.
        app.refresh();
        int[] ids = app.getSelectedIds();
        int[] ids2 = GameCanvas.getUnlockedIds();
        for (int i = 0; i < ids.length; i++) {
            resourceMask |= app.resourceFlag(ids[i]);
        }
        for (int i = 0; i < ids2.length; i++) {
            resourceMask |= app.resourceFlag(ids2[i]);
        }
        // Only modes 4, 6 and 7 add a mode-specific bit; in mode 6 the bit also depends on
        // category 0 to 3, and other categories add nothing.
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
            resourceMask |= app.resourceFlag(stepLength);
        }
    }

    // Loads at most one resource per step; reports true once loading reaches 80 percent.
    private boolean updateAnimation(int ticks) {
        Sprites sprites = app.getSprites();
        if (loadDelay <= 0) {
            int loaded = 0;
            while (loaded < 1 && loadIndex < app.resourceCount) {
                int index = loadIndex << 1;
                int id = (int) GameCanvas.resourceTable[index];
                long mask = GameCanvas.resourceTable[index + 1];
                boolean failed = false;
                // An entry is checked against id 211 first, then bits 4, 8, 0x10 and 0x20 in that
                // order, so an entry carrying several of these bits goes to the first branch that
                // matches.
                if ((mask & resourceMask) != 0L) {
                    if (id == 211) {
                        carImage = Sprites.get(id);
                        if (carImage != null) {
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
                        backgroundImage2 = Sprites.get(id);
                        if (backgroundImage2 != null) {
                            loaded++;
                        } else {
                            failed = true;
                        }
                    } else if ((mask & 0x20L) != 0L) {
                        backgroundImage3 = Sprites.get(id);
                        backgroundImage4 = Sprites.get(99);
                        groundImage = Sprites.get(101);
                        bannerImage = Sprites.get(103);
                        iconPlayA = Sprites.get(106);
                        Sprites.get(110);
                        coinImage = Sprites.get(108);
                        iconFastA = Sprites.get(102);
                        arrowImage = Sprites.get(100);
                        iconRangeSheet = Sprites.get(104);
                        hudImage = Sprites.get(107);
                        Sprites.get(111);
                        iconHornB = Sprites.get(109);
                        if (backgroundImage3 != null) {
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
                // A failed entry keeps loadIndex where it is, so the same entry is tried again
                // after the next delay rather than skipped.
                if (!failed) {
                    loadIndex++;
                }
                // Multiplying before dividing keeps precision: with resourceCount 40 and loadIndex
                // 20 this gives 15 + 1300 / 40 = 47, and it reaches 80 only when every entry has
                // been passed.
                progress = 15 + (65 * loadIndex / app.resourceCount);
            }
            // After each loading pass, later calls only count down 64 ticks before the next pass.
            loadDelay = 64;
        } else {
            loadDelay -= ticks;
        }
        return progress == 80;
    }

    /**
     * Fills all 64 slots with app.random(0, 100) before publishing the array, so pieceOffsets
     * never refers to a partly filled table.
     */
    private void fillRandomTable() {
        GameCanvas app = this.app;
        int[] table = new int[64];
        for (int i = 63; i >= 0; i--) {
            table[i] = app.random(0, 100);
        }
        pieceOffsets = table;
    }

    // Tangents of 64 angles between 17157 (fixed-point) and the angle of (13, 1), stored in reverse.
    private void buildTable() {
        int top = FixedMath.atan2(851968, 65536);
        int i = 0;
        // Each sample is 17157 plus j sixty-fourths of the span, with j * step computed before the
        // division. The last sample (j = 63) stays one step short of top, so top itself is never
        // sampled.
        int step = top - 17157;
        int[] table = new int[64];
        for (int j = 0; j < 64; j++) {
            int value = 17157 + j * step / 64;
            // The sine over cosine quotient is the tangent. Writing to 63 - j reverses the order,
            // so index 0 holds the tangent of the largest angle.
            table[63 - j] = FixedMath.div(FixedMath.sin(value), FixedMath.cos(value));
        }
        curveAngles = table;
    }

    private void resetAll() {
        steering = false;
        messageIndex = -1;
        GameCanvas.fill(hudValues, 0);
        lapCount = 0;
        steerLimit = 0;
        raceTime = 0;
        steerVelocity = 0;
        lastSteer = steerOrigin;
        inputBits = 0;
        updateSteering(0);
        player.setEnabled(false);
        steerAlert.active = false;
        leftAlert.active = false;
        rightAlert.active = false;
        nitroHint.active = false;
        brakeAlert.active = false;
        boostSprite.active = false;
    }

    public final void pause() {
        // Pausing is only possible from sub-state 0 in states 3, 5, 6, 8 or 9; in all other states
        // the call does nothing.
        if (subState == 0 && (gameState == 6 || gameState == 3 || gameState == 5 || gameState == 8 || gameState == 9)) {
            enterState(1);
        }
    }

    public final void resume() {
        addFlags(-1);
        addFlags(2490368);
        updateTimers(0);
        // The scene is set up again only in state 0, and not while the menu is in state 12.
        if (gameState == 0 && menuState != 12) {
            setScene(0);
        }
    }

    public final void dispose() {
        GameCanvas app = this.app;
        GameCanvas.setState(-4L);
        Handler handler = this.app.getHandler();
        // The difficulty level is sent first, then 8, before both dialogs are released.
        handler.send(mapDifficulty());
        handler.send(8);
        GameCanvas.release(this.pauseDialog);
        GameCanvas.release(this.resultDialog);
        app.setBusy(false);
    }
}
