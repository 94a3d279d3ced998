package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
    private static final int[] scratch = new int[4];
    private static Clock clock = new Clock();
    private static int curveOffset = 36;
    private static int gameTimer;
    private static int tableIndex;
    private static int lapCount;
    private static int bottomLimit;
    private static int speedLimit = 75;
    private static int posY;
    private static int baseWidth = 50;
    private static int tickAccum;
    private static int comboState;
    private static int rumbleDelay;
    private static int angleScale = 1310720;
    public static int score2 = 0;
    public static int animReset = 0;
    private static short[] cosTable;
    private static short[] sinTable;
    private static int baseAngle;
    private static int deltaAngle;
    private static final short[] SPAWN_MAP = {-1, 164, 163, 162, 161, 165, 166, 167, -1};

    // Instance fields
    private int cursor;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private Image backgroundImage4;
    private Image bannerImage;
    private Image arrowImage;
    private int[] columnHeights;
    private int[] rowHeights;
    private int[] rowCounts;
    private int[] colorTable2;
    private int columnCount;
    private int cameraX;
    private int[] curveValues;
    private int baseLevel;
    private int[] keyTimes;
    private short[] keyFlags;
    private int[] keyFrameIndex;
    private int[] curveTable;
    private int[] curveAngles = null;
    private Particle starEffect;
    private short[] frameTableA;
    private short[] frameTableB;
    private int elapsedMs;
    private int progress;
    private boolean flagEnabled = false;
    private Particle speedEffect;
    private Particle sparkleEffect;
    private Particle engineEffect;
    private Particle bonusEffect;
    private Particle boostSprite;
    private Particle dustEffect;
    private Particle boostEffect;
    private Particle exhaustEffect;
    private Particle smokeEffect;
    private short lastChoice;
    private short lastKey;
    private static int gameState;
    private int pendingMode;
    private boolean missed = false;
    private boolean lost = false;
    private static int overlayFlags;
    private static int subState;
    private int gameMode;
    private byte keyStateA;
    private byte flags;
    private int cursorTarget;
    private int endPosition;
    private Actor player;
    private Actor[] pieces;
    private Actor[] cars;
    private byte direction;
    private int cooldown;
    private TrackSpline track;
    private Bounds[] hitZones;
    private int[] tileWidths;
    private int[] pendingRows;
    private short[] tileIds;
    private byte[] tileKinds;
    private boolean[] checkpointHit;
    private int[] offsetBuf = new int[2];
    private static int[][] objectMatrix = new int[4][4];
    private Dialog pauseMenu;
    private int hintTimer;
    private int frameCount;
    private int menuIndex;
    private Particle spareEffect;
    private int cameraMode;
    private int checkpointSpeed;
    private int busyCount;
    private Dialog music;
    private int comboCount;
    private int anchorSpeed;
    private int nextState;
    private int bonusState;
    private int offsetX;
    private int offsetY2;
    private int labelWidthShift;
    private int infoKind;
    private Particle focusButton;
    private boolean bonusDone;
    private int spawnTimer;
    private Actor activeEffect;
    private int fxTarget;
    private int lastSpawnColor;
    private int waitFrames;
    private int pendingCommand;

    public final void update(int ticks) {
        // While a scene change waits for the menu, nothing else updates. pendingMode is reset
        // before setScene, so any new request setScene stores is kept.
        if (pendingMode != -1) {
            if (GameCanvas.isMenuReady()) {
                int mode = pendingMode;
                pendingMode = -1;
                GameCanvas.clearMenuRequest();
                setScene(mode);
            }
            return;
        }
        // Confirm and back are handled before the overlay check, so they still act in state 6
        // while overlayFlags holds the rest of the frame. Key 2 wins when both are down.
        if ((app.hasKey(2) || app.hasKey(3)) && gameState == 6) {
            if (app.hasKey(2)) {
                if (gameMode == 7) {
                    app.consumeKey(2);
                    handleConfirm(true);
                } else {
                    nextState = 1;
                    updateState();
                }
            } else if (app.hasKey(3)) {
                app.consumeKey(3);
                nextState = 2;
                updateState();
            }
        }
        // A nonzero overlayFlags freezes the scene, and only the timers advance. The cooldown
        // below is not decremented on such frames.
        if (overlayFlags != 0) {
            updateTimers(ticks);
            return;
        }
        switch (gameState) {
            case 0:
            case 2:
                // Loading runs one step per frame until the screen state reaches 100
                if (screenState < 100) {
                    // No step runs while the canvas is still loading, so each step waits for the
                    // previous load to finish.
                    if (!GameCanvas.isLoading()) {
                        switch (frameCount) {
                            case 0:
                                music = GameCanvas.createDialog();
                                pauseMenu = GameCanvas.createDialog();
                                screenState = 3;
                                frameCount++;
                                break;
                            case 1:
                                screenState = 5;
                                frameCount++;
                                break;
                            case 2:
                                try {
                                    short resId = app.nextResourceId();
                                    ResourcePack pack = app.getResources();
                                    track.reset();
                                    InputStream in = pack.openStream(resId);
                                    DataInputStream dis = new DataInputStream(in);
                                    // v2 and pt both alias the static scratch buffer, and
                                    // objectMatrix is static too. Their contents are overwritten
                                    // on every use and do not survive between steps.
                                    int[] v2 = scratch;
                                    int[][] objMat = objectMatrix;
                                    // The stream holds a piece count as one signed byte. Each
                                    // piece then has int x, int y, short rotation, byte flags,
                                    // short Lookup index, int key time and short key flags.
                                    keyStateA = dis.readByte();
                                    keyTimes = new int[keyStateA];
                                    keyFlags = new short[keyStateA];
                                    keyFrameIndex = new int[keyStateA];
                                    hitZones = new Bounds[keyStateA];
                                    Clock clock = OverlayScene.clock;
                                    for (int i = 0; i < keyStateA; i++) {
                                        int tx = dis.readInt();
                                        int ty = dis.readInt();
                                        short rot = dis.readShort();
                                        // This local shadows the field flags for the loop body
                                        // only. Bit 0 mirrors the piece, and the whole byte is
                                        // passed on to every point of the piece.
                                        byte flags = dis.readByte();
                                        int flipped = ((flags & 1) != 0) ? 1 : 0;
                                        short objId = Lookup.values[dis.readShort()];
                                        keyFrameIndex[i] = objId;
                                        // The shared clock is reset per piece so transforms never
                                        // carry over from the previous piece.
                                        clock.reset();
                                        GameCanvas.translate(clock, tx, ty);
                                        if (flipped != 0) {
                                            GameCanvas.scale(clock, -65536, 65536, 65536);
                                        }
                                        // Rotation is stored in whole units. It is moved to 16.16
                                        // and negated, applied after the optional x mirror (-1.0,
                                        // 1.0, 1.0).
                                        GameCanvas.rotate(clock, -(rot << 16), 65536);
                                        keyTimes[i] = dis.readInt();
                                        keyFlags[i] = dis.readShort();
                                        int[][] pts = app.getVectorsFor(objId);
                                        for (int j = 0; j < pts.length; j++) {
                                            // Only x, y and z are copied. w is set to 1.0 so the
                                            // piece's translation applies to the point.
                                            System.arraycopy(pts[j], 0, v2, 0, 3);
                                            v2[3] = 65536;
                                            GameCanvas.applyMatrix(clock, v2);
                                            // The fourth vector element is a node id whose sign
                                            // flips for mirrored pieces.
                                            int nodeId = pts[j][3];
                                            if (flipped != 0) {
                                                nodeId = -nodeId;
                                            }
                                            track.addPoint(v2[0], v2[1], v2[2], nodeId, flags, i);
                                        }
                                        // Corners of the piece's footprint, transformed like its points
                                        int[] edges = app.getCorners(objId);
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
                                        GameCanvas.applyMatrix(clock, objMat[0]);
                                        GameCanvas.applyMatrix(clock, objMat[1]);
                                        GameCanvas.applyMatrix(clock, objMat[2]);
                                        GameCanvas.applyMatrix(clock, objMat[3]);
                                        hitZones[i] = new Bounds();
                                        // This is an axis-aligned box around the rotated corners.
                                        // Its minY and maxY hold z values, so hit zones lie in the
                                        // x/z plane.
                                        int x0 = Math.min(Math.min(objMat[0][0], objMat[1][0]), Math.min(objMat[2][0], objMat[3][0]));
                                        int y0 = Math.min(Math.min(objMat[0][2], objMat[1][2]), Math.min(objMat[2][2], objMat[3][2]));
                                        int x1 = Math.max(Math.max(objMat[0][0], objMat[1][0]), Math.max(objMat[2][0], objMat[3][0]));
                                        int y1 = Math.max(Math.max(objMat[0][2], objMat[1][2]), Math.max(objMat[2][2], objMat[3][2]));
                                        Bounds b = hitZones[i];
                                        Bounds bounds = b;
                                        int minX = x0; bounds.minX = minX;
                                        int minY = y0; bounds.minY = minY;
                                        int maxX = x1; bounds.maxX = maxX;
                                        int maxY = y1; bounds.maxY = maxY;
                                    }
                                    // This reads the field flags, not the per-piece byte of the
                                    // same name declared inside the loop above. Bit 1 clear builds
                                    // the curve as closed, and bit 1 set also switches the start
                                    // and end to markers further down.
                                    track.computeCurve((flags & 2) == 0);
                                    int numPoints = track.getPointCount();
                                    curveTable = new int[numPoints];
                                    int prevIdx = -1;
                                    int nextIdx = -1;
                                    int duration = 0;
                                    int t = 0;
                                    // Gives each curve point a time by spreading each piece's key
                                    // time linearly over that piece's run of points. Points of one
                                    // piece must be consecutive, since a run ends at the first
                                    // different point id.
                                    for (int i = 0; i < numPoints; i++) {
                                        if (prevIdx != track.getPointId(i)) {
                                            prevIdx = track.getPointId(i);
                                            // The last piece pairs with piece 0, so its span runs
                                            // toward the first key time.
                                            nextIdx = (prevIdx + 1) % keyStateA;
                                            t = 0;
                                            duration = 0;
                                            for (int k = i; prevIdx == track.getPointId(k); k++, duration++) {
                                            }
                                        }
                                        int dt = keyTimes[nextIdx] - keyTimes[prevIdx];
                                        int ppi = 0;
                                        // This is the per-point step, dt over the run length. With
                                        // key times 1000 and 2000 and a run of 4 points, the step
                                        // is 250 and the points get 1000, 1250, 1500 and 1750.
                                        int nodeNum = FixedMath.divide(dt, duration << 16);
                                        curveTable[i] = keyTimes[prevIdx] + nodeNum * t;
                                        t++;
                                    }
                                    // A marker block follows: a short count, then per marker int
                                    // x, int y and a short Lookup index giving its kind.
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
                                        typeArr[i] = (byte) Lookup.values[dis.readShort()];
                                        int dummy = py;
                                        byte zoneId = findZoneAt(px, py, -1);
                                        numArr[i] = (short) zoneId;
                                        // projectPoint writes track coordinates into scratch.
                                        // pt[1] is the along-track position later compared against
                                        // the start and end.
                                        track.projectPoint(pt, px, py, zoneId);
                                        xArr[i] = pt[0];
                                        yArr[i] = pt[1];
                                        boolArr[i] = false;
                                    }
                                    tileWidths = xArr;
                                    pendingRows = yArr;
                                    tileIds = numArr;
                                    tileKinds = typeArr;
                                    checkpointHit = boolArr;
                                    // By default a run goes from 0 to the full track length. With
                                    // field bit 1 set, it runs from the kind-21 marker to the
                                    // kind-22 marker instead.
                                    int sx = 0;
                                    int sy = track.getTotalLength();
                                    if ((flags & 2) != 0) {
                                        int idx = GameCanvas.findIndex(21, tileKinds);
                                        sx = pendingRows[idx];
                                        idx = GameCanvas.findIndex(22, tileKinds);
                                        sy = pendingRows[idx];
                                        direction = 1;
                                    }
                                    cursorTarget = sx;
                                    endPosition = sy;
                                    checkpointSpeed = 0;
                                    // Counts markers of kind 4 or 5 only.
                                    for (int i = 0; i < tileKinds.length; i++) {
                                        if (tileKinds[i] == 4 || tileKinds[i] == 5) {
                                            checkpointSpeed++;
                                        }
                                    }
                                } catch (IOException e) {
                                    // ignore
                                }
                                // A read failure leaves the arrays filled so far, and the table
                                // setup below still runs.
                                loadShortTables();
                                // This must follow loadShortTables. baseAngle is cosTable[0] /
                                // cosTable[63] in 16.16.
                                baseAngle = FixedMath.divide(cosTable[0] << 16, cosTable[63] << 16);
                                // 4128768 is 63.0 in 16.16, so this is the per-entry step that
                                // takes baseAngle to 1.0 across the 64 entries.
                                deltaAngle = FixedMath.divide(65536 - baseAngle, 4128768);
                                curveValues = new int[64];
                                fillRandomTable();
                                columnHeights = new int[16];
                                rowHeights = new int[16];
                                colorTable2 = new int[16];
                                rowCounts = new int[16];
                                buildTable();
                                buildFlags();
                                screenState = 10;
                                frameCount++;
                                break;
                            case 3:
                                screenState = 15;
                                frameCount++;
                                break;
                            case 4:
                                if (updateAnimation(ticks)) {
                                    hintTimer = Integer.MAX_VALUE;
                                    bottomLimit = app.getHeight() - Gfx.metric(302, 0) + 15;
                                    frameCount++;
                                }
                                break;
                            case 5:
                                menuIndex = app.isUnlocked() ? app.getLevelCount() : 1;
                                screenState = 0x52;
                                frameCount++;
                                break;
                            case 6:
                                screenState = 0x54;
                                frameCount++;
                                break;
                            case 7:
                                screenState = 0x56;
                                frameCount++;
                                break;
                            case 8:
                                screenState = 0x58;
                                frameCount++;
                                break;
                            case 9:
                                int slot = app.getStageCount();
                                frameTableA = app.getFrameTableA(slot);
                                frameTableB = app.getFrameTableB(slot);
                                lastChoice = app.getChoiceA(slot);
                                lastKey = app.getChoiceB(slot);
                                if (slot == 0) {
                                    // SPAWN_MAP is static, so these entries stay set for later
                                    // scenes. Both branches write all three, so they always match
                                    // the current slot.
                                    SPAWN_MAP[3] = 169;
                                    SPAWN_MAP[4] = 168;
                                    SPAWN_MAP[5] = 170;
                                } else {
                                    SPAWN_MAP[3] = 162;
                                    SPAWN_MAP[4] = 161;
                                    SPAWN_MAP[5] = 165;
                                }
                                speedEffect = Gfx.newPopupMenu();
                                speedEffect.configure(171, true, false);
                                speedEffect.animated = false;
                                starEffect = Gfx.newPopupMenu();
                                starEffect.configure(frameTableA[4], true, true);
                                exhaustEffect = Gfx.newPopupMenu();
                                exhaustEffect.configure(frameTableB[4], true, true);
                                if (app.getLevelCount() > 0) {
                                    // smokeEffect always exists and is only configured when some
                                    // level count is above 0.
                                    smokeEffect = Gfx.newPopupMenu();
                                    smokeEffect.configure(180, true, true);
                                    smokeEffect.animated = false;
                                } else {
                                    smokeEffect = Gfx.newPopupMenu();
                                }
                                sparkleEffect = Gfx.newPopupMenu();
                                sparkleEffect.configure(160, false, true);
                                sparkleEffect.animated = false;
                                engineEffect = Gfx.newPopupMenu();
                                engineEffect.configure(189, false, true);
                                engineEffect.animated = false;
                                boostEffect = Gfx.newPopupMenu();
                                boostEffect.configure(190, false, true);
                                boostEffect.animated = false;
                                bonusEffect = Gfx.newPopupMenu();
                                boostSprite = Gfx.newPopupMenu();
                                boostSprite.configure(191, false, true);
                                boostSprite.animated = false;
                                dustEffect = Gfx.newPopupMenu();
                                spareEffect = Gfx.newPopupMenu();
                                screenState = 90;
                                frameCount++;
                                break;
                            case 10:
                                Item items = app.getItems();
                                items.setCount(mapDifficulty());
                                items.setCount(8);
                                app.selectTrack(mapDifficulty());
                                screenState = 93;
                                frameCount++;
                                break;
                            case 11:
                                frameCount++;
                                break;
                            case 12:
                                screenState = 100;
                                updateState();
                                break;
                            // An unknown step restarts loading from step 0.
                            default:
                                frameCount = 0;
                                screenState = 0;
                                break;
                        }
                    }
                }
                GameCanvas.tick((long) ticks);
                break;
            case 3:
                // The intro lasts 3000 ms, after which scene 4 starts.
                cursor = 3000;
                cameraX = computeSegmentX();
                elapsedMs += ticks;
                if (elapsedMs < cursor) {
                    // 3407872 is 52.0 in 16.16, applied to the clamped elapsed time.
                    progress = FixedMath.multiply(
                            FixedMath.clamp(0, cursor, elapsedMs), 3407872);
                } else {
                    setScene(4);
                }
                updateBoard();
                break;
            case 4:
            case 7:
            case 11:
                // ticks << 6 is ticks/1024 in 16.16. With 15728640 (240.0), 16 ticks moves 240 *
                // 16 / 1024 = 3.75 units, assuming FixedMath.multiply is a 16.16 product.
                int slide = ticks << 6;
                // Kind 285 plays through once and then gives way to infoKind. Any other kind
                // besides infoKind is replaced at once.
                if ((focusButton.kind == 285 && !focusButton.animated)
                        || (focusButton.kind != 285 && focusButton.kind != infoKind)) {
                    focusButton.configure(infoKind, true, true);
                }
                focusButton.update(ticks);
                // The banner moves through five states. 0 drops offsetY2 to 0, and 1 slides
                // offsetX to 0. 2 waits for another path to set 3, and 3 slides out to negBounce.
                // 4 waits for the button animation, lifts to -labelWidthShift, then advances the
                // state.
                switch (bonusState) {
                    case 0:
                        offsetY2 += FixedMath.multiply(15728640, slide);
                        if (offsetY2 >= 0) {
                            offsetY2 = 0;
                            bonusState = 1;
                        }
                        break;
                    case 1:
                        // 6291456 is 96.0 and 32768000 is 500.0 in 16.16. Mode 7 slides much more
                        // slowly.
                        int bounce = gameMode == 7 ? 6291456 : 32768000;
                        offsetX += FixedMath.multiply(bounce, slide);
                        if (offsetX >= 0) {
                            offsetX = 0;
                            bonusState = 2;
                        }
                        break;
                    case 3:
                        // Mode 7 only slides out to -48.0. Other modes slide the full screen width
                        // off.
                        int negBounce = gameMode == 7 ? -3145728 : -(app.getWidth() << 16);
                        int posBounce2 = gameMode == 7 ? 6291456 : 32768000;
                        offsetX -= FixedMath.multiply(posBounce2, slide);
                        if (offsetX < negBounce) {
                            offsetX = negBounce;
                            bonusState = 4;
                        }
                        break;
                    case 4:
                        if (!focusButton.animated) {
                            offsetY2 -= FixedMath.multiply(15728640, slide);
                            if (offsetY2 < -labelWidthShift) {
                                offsetY2 = -labelWidthShift;
                                updateState();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                update2(ticks);
                break;
            case 6:
                if (gameMode == 7) {
                    Actor player = this.player;
                    // spawnTimer stops just below zero, and a negative value means it has run out.
                    if (spawnTimer >= 0) {
                        spawnTimer -= ticks;
                    }
                    // Sub-states chain 1, 2, 3, 5, 6, 7, and there is no 4. 245760 is 3.75 in
                    // 16.16. In 3, if busyCount is nonzero, the move to 5 waits and cameraMode
                    // becomes 3 unless its bit 0 is set.
                    switch (subState) {
                        case 1:
                            if (player.isGrounded() && player.getSpeed() < 245760) {
                                changeSubState(2);
                            }
                            break;
                        case 2:
                            if (bonusDone && spawnTimer < 0) {
                                changeSubState(3);
                            }
                            break;
                        case 3:
                            if (spawnTimer < 0) {
                                if (busyCount == 0) {
                                    changeSubState(5);
                                } else if ((cameraMode & 1) == 0) {
                                    cameraMode = 3;
                                }
                            }
                            break;
                        case 5:
                            if (bonusDone && spawnTimer < 0) {
                                changeSubState(6);
                            }
                            break;
                        case 6:
                            // Unlike the others, this step advances while activeEffect has not
                            // expired.
                            if (bonusDone && !activeEffect.isExpired()) {
                                changeSubState(7);
                            }
                            break;
                        case 7:
                            if (bonusDone && spawnTimer < 0) {
                                nextState = 1;
                                updateState();
                            }
                            break;
                        default:
                            break;
                    }
                    int dt = ticks << 6;
                    int maxX = app.getWidth() - 8;
                    GameCanvas.setFx(0, fxTarget, 1, maxX);
                    // 4587520 is 70.0 in 16.16. State 0 raises lastSpawnColor to 0. State 2 lowers
                    // it to -35 and holds it there at -2293760.
                    switch (waitFrames) {
                        case 0:
                            lastSpawnColor += FixedMath.multiply(4587520, dt);
                            if (lastSpawnColor > 0) {
                                lastSpawnColor = 0;
                                waitFrames = 1;
                            }
                            break;
                        case 2:
                            lastSpawnColor -= FixedMath.multiply(4587520, dt);
                            // Any queued command is flushed on every frame at the bottom while the
                            // scene stays in state 6.
                            if ((lastSpawnColor >> 16) <= -35) {
                                lastSpawnColor = -2293760;
                                if (pendingCommand != -1 && gameState == 6) {
                                    flushCommand();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                update2(ticks);
                break;
            case 8:
            case 9:
            case 10:
                update2(ticks);
                // In state 10 the cooldown is worked down while comboCount is above 0, and only
                // then does the state advance.
                if (gameState == 10) {
                    if (comboCount > 0) {
                        reduceCooldown(ticks);
                    } else {
                        updateState();
                    }
                }
                break;
            // Once loading ends, mode 7 goes to 15 and the other modes go to 13.
            case 12:
                if (!GameCanvas.isLoading()) {
                    if (gameMode == 7) {
                        setScene(15);
                    } else {
                        setScene(13);
                    }
                }
                break;
            case 14:
                GameCanvas.tick((long) ticks);
                break;
            // Checks run in order: exit, locked, mode 6 with a miss, lost, then first launch or no
            // input lock. Only the final branch clears the lock and saves progress.
            case 15:
                app.refreshInput();
                if (app.isExitRequested()) {
                    GameCanvas.requestScene(0, 6);
                } else if (app.isUnlocked()) {
                    if (gameMode == 6 && missed) {
                        GameCanvas.requestScene(0, 22);
                    } else if (lost) {
                        GameCanvas.requestScene(0, 23);
                    } else if (GameScene.isFirstLaunch()) {
                        GameCanvas.requestScene(0, 21);
                    } else if (!GameScene.isInputLocked()) {
                        GameCanvas.requestScene(0, 21);
                    } else {
                        GameScene.setInputLocked(false);
                        GameScene.setKeysHeld(true);
                        app.saveProgress();
                        GameCanvas.requestScene(0, 20);
                    }
                } else {
                    GameCanvas.requestScene(0, 6);
                }
                break;
            default:
                break;
        }
        // The cooldown counts down by ticks and may end below zero.
        if (cooldown > 0) {
            cooldown -= ticks;
        }
        updateTimers(ticks);
    }
}
