package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {
    private static int skyHeight = 36;
    private static int viewTop;
    private static int viewBottom;
    private static int viewLeft;
    private static int cameraHeight = 75;
    private static int cameraDepth;
    private static int fieldOfView = 50;
    private static int roadWidth;
    private static int horizonLine;
    private static int screenCenterX;
    public static int globalTimer = 0;
    public static int globalTimerStart = 0;
    /**
     * Indexed by scanline row. drawScanline also reads row 63 - row for the mirrored stripe, so
     * these tables need at least 64 entries.
     */
    private static short[] rowWidths;
    private static short[] rowLeftOffsets;
    private static short[] mirroredRowWidths;
    private static short[] mirroredRowOffsets;
    private static int roadCurve;
    private static int roadSlope;
    // One entry per frame index returned by getTurnFrame
    private static final short[] turnFrameIds = {-1, 164, 163, 162, 161, 165, 166, 167, -1};
    private static final int[][] gradientColors = {{8998455, 8537657, 8077637, 7683149, 7157841, 6764373},
            {9281975, 8690355, 8296370, 7574196, 7048626, 6391471},
            {12508411, 11588083, 10733549, 9945065, 8893410, 7710426},
            {3245269, 3047631, 2849995, 2652357, 2520256, 2256568}};
    private int roadOffset;
    private Image edgeImageDark;
    private Image edgeImageLight;
    private int[] edgeWidths;
    private Image roadImage;
    private int[] rowDepths;
    private int roadScroll;
    private int[] segmentOffsets;
    private int entityCursor = 0;
    private int[] rowDistances = null;
    private int turnThresholdSmall;
    private int turnThresholdMedium;
    private int turnThresholdLarge;
    private int turnThresholdMax;
    private boolean roadReady = false;
    private Animation flagAnimation;
    private Animation lightAnimation;
    private static int viewWidth;
    private static int phase;
    private boolean firstCompletion = false;
    private boolean cupCompleted = false;
    private static int menuState;
    private static int eventType;
    private boolean eventArmed;
    private int menuSelection;
    private short[] pauseMenuItems;
    private short[] optionMenuItems;
    private int raceMode;
    private Entity player;
    private Entity[] racers;
    private Entity[] sceneryEntities;
    private Entity[] standings;
    private int eventDistance;
    private int points;
    private byte trackSlot;
    private int money;
    private Track track;
    private short[] checkpointIds;
    private Effect[] effects;
    private int prize;
    private short targetCount;
    private short distanceScore;
    private int hitCount;
    private Entity[] opponentSlots = new Entity[4];
    private int boostLevel;
    public int hudFlags;
    private Effect currentEffect;
    private int effectTimer;
    private int resultType;
    private int dialogueTimer;
    private short[][] dialogue;
    private int dialogueIndex;
    private int dialogueLength;
    private int dialoguePage;
    private int dialoguePageCount;
    private int linesPerPage;
    private int portraitHeight;
    private int dialogueX;
    private int portraitX;
    private int portraitWidth;
    private int portraitId;
    private Animation portraitAnimation;
    private static final int eventEntityType = Catalog.entityTypes[1];
    private boolean eventFired;
    private int eventDuration;
    private Entity eventEntity;
    private int bannerTextId;
    private int dialogueOffsetY;
    private int bannerState;
    private int pendingBannerTextId;
    private int resultCode = 0;
    private int resultTitleId;
    private int[][] resultRows;

    /**
     * Moves on from the current phase. The next phase depends on the race mode, career or
     * tournament play, and resultType. Phases not listed here leave the state as it is.
     */
    private final void advancePhase() {
        switch (phase) {
            case 0:
                if (raceMode == 7) {
                    setState(1);
                    return;
                }
                setPhase(2);
                return;
            case 2:
                // Every effect is stopped before the state changes, so none keeps running past
                // this phase.
                for (int i = 0; i < effects.length; i++) {
                    GameCanvas.stopEffect(effects[i]);
                }
                setState(1);
                return;
            case 3:
                // The script at index 0 is only shown in career or tournament play.
                if (getScript(0) != null && (canvas.isCareerMode() || canvas.isTournamentMode())) {
                    setPhase(4);
                    return;
                }
                if (raceMode != 7 && raceMode != 3) {
                    setPhase(5);
                    return;
                }
                setPhase(6);
                return;
            case 4:
                if (hasBonusScreen()) {
                    setPhase(5);
                    return;
                }
                setPhase(6);
                return;
            case 5:
                setPhase(6);
                return;
            case 6:
                // Any other resultType keeps phase 6 in place.
                switch (resultType) {
                    case 1:
                        setPhase(8);
                        return;
                    case 2:
                        if (raceMode == 3) {
                            setPhase(10);
                            return;
                        }
                        setPhase(9);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // On leaving the event dialogue in mode 7, the banner for the current eventType is
                // queued again. Other types queue nothing.
                setPhase(6);
                if (raceMode == 7) {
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
                if (raceMode == 7) {
                    setPhase(11);
                    return;
                }
                setPhase(13);
                return;
            case 11:
                if (raceMode == 7) {
                    setPhase(12);
                    return;
                }
                if (resultType == 2) {
                    setPhase(14);
                    return;
                }
                setState(15);
                return;
            case 13:
                // Outside career and tournament play, the results go straight to state 15 and skip
                // phase 11.
                if (!canvas.isCareerMode() && !canvas.isTournamentMode()) {
                    setState(15);
                    break;
                }
                setPhase(11);
                return;
            default:
                break;
        }
    }

    /**
     * Returns null when there are no scripts or the entry at index is empty. The index must still
     * lie inside the array.
     */
    private final short[][] getScript(int index) {
        short[][][] scripts;
        if ((scripts = canvas.getScripts()) != null && scripts[index] != null) {
            return scripts[index];
        }
        return null;
    }

    /**
     * The two menu item lists are built only when state 1 is entered from state 0. State 4
     * therefore relies on state 1 having been shown first.
     */
    private void setMenuState(int state) {
        GameCanvas canvas = this.canvas;
        int previous = menuState;
        menuState = state;
        switch (state) {
            case 0:
                if (Settings.isOptionEnabled()) {
                    GameCanvas.setFlags(1, 2048);
                } else {
                    GameCanvas.setFlags(1, 0);
                }
                // hudFlags is ORed into the low bits. Values of 0x20000 or more would change the
                // 0x60000 command part.
                sendCommand(0x60000 | hudFlags);
                return;
            case 1:
                GameCanvas.setFlags(4, 16);
                if (previous == 0) {
                    OverlayScene scene = this;
                    pauseMenuItems = new short[]{6, 22, 25, 24, 7, 10};
                    scene.optionMenuItems = new short[]{61, 62, 63, 5};
                }
                canvas.showList(true, 128, pauseMenuItems.length, 1);
                return;
            case 2:
                GameCanvas.setFlags(4, 0);
                canvas.showPrompt(25, 31);
                return;
            case 3:
                GameCanvas.setFlags(4, 0);
                canvas.showPrompt(24, 30);
                break;
            case 4:
                canvas.showList(true, 122, optionMenuItems.length, 1);
                GameCanvas.setFlags(4, 16);
                menuSelection = 0;
                return;
            case 5:
                {
                    canvas.layoutText(11, 145);
                    GameCanvas.setFlags(256, 128);
                    canvas.showList(true, 145, GameCanvas.getLineCount(), 1);
                    return;
                }
            case 6:
                {
                    canvas.layoutText(9, 145);
                    GameCanvas.setFlags(256, 128);
                    canvas.showList(true, 145, GameCanvas.getLineCount(), 1);
                    return;
                }
            default:
                break;
        }
    }

    private void playEffect(Effect effect) {
        GameCanvas.switchEffect(currentEffect, effect);
        // The timer restarts at 1500 on every call.
        effectTimer = 1500;
    }

    // Each dialogue row holds a portrait id (210 for none) and a text id
    private final void startDialogue(short[][] dialogue) {
        // The animation is created once and reused by later dialogues.
        if (portraitAnimation == null) {
            portraitAnimation = SpriteLib.createAnimation();
        }
        this.dialogue = dialogue;
        dialogueIndex = 0;
        dialogueLength = dialogue.length;
        int maxHeight = 0;
        for (int i = 0; i < dialogueLength; i++) {
            short portrait;
            int height;
            // Portrait id 210 means no portrait. Only real portraits count toward the tallest
            // height, and 48 is used when no row has one.
            if ((portrait = dialogue[i][0]) != 210 && (height = SpriteLib.getFrameHeight(portrait, 0)) > maxHeight) {
                maxHeight = height;
            }
        }
        portraitHeight = maxHeight == 0 ? 48 : maxHeight;
        layoutDialoguePage();
        portraitX = -portraitWidth;
        // Both panels start off screen to the left, in 16.16 fixed point. That is 48 pixels in
        // mode 7 (-3145728 = -48 << 16) and a full screen width otherwise. dialogueOffsetY
        // likewise starts at -35 pixels.
        dialogueX = raceMode == 7 ? -3145728 : -(((Displayable) canvas).getWidth() << 16);
        dialogueTimer = 0;
        dialogueOffsetY = -2293760;
        if (portraitId != 210) {
            portraitAnimation.play(285, true, false);
            return;
        }
        portraitAnimation.play(210, true, true);
    }

    /**
     * Lays out the text of the current dialogue row beside its portrait. The text is split into
     * pages that are as tall as the portrait.
     */
    private final void layoutDialoguePage() {
        GameCanvas canvas = this.canvas;
        short[][] dialogue = this.dialogue;
        int dialogueIndex = this.dialogueIndex;
        short portrait;
        int width = SpriteLib.getFrameWidth(portrait = dialogue[dialogueIndex][0], 0);
        // The text gets the screen width minus the portrait width and a 6 pixel margin.
        int textWidth = ((Displayable) canvas).getWidth() - width - 6;
        canvas.layoutText(dialogue[dialogueIndex][1], textWidth);
        int lineHeight = GameCanvas.getFontHeight(1);
        // linesPerPage must be at least 1, so portraitHeight has to be at least one font line
        // tall.
        int lines = portraitHeight / lineHeight;
        portraitId = portrait;
        dialoguePage = 0;
        linesPerPage = lines;
        // This is ceiling division. 7 lines at 3 per page gives 1 + 2 = 3 pages. 6 lines also
        // gives 3, minus 1 for the exact fit, so 2. Zero lines give 0 pages.
        dialoguePageCount = 1 + GameCanvas.getLineCount() / linesPerPage;
        if (GameCanvas.getLineCount() % linesPerPage == 0) {
            dialoguePageCount--;
        }
        portraitWidth = width << 16;
        // Flag 2 is set when more pages follow; flag 8 is set for a single page.
        if (dialoguePageCount > 1) {
            GameCanvas.setFlags(0, 2);
            return;
        }
        GameCanvas.setFlags(0, 8);
    }

    public final void triggerEvent() {
        // Only an armed type 7 event in mode 7 can be fired from outside.
        if (raceMode == 7 && eventType == 7 && eventArmed) {
            fireEvent();
        }
    }

    private final void fireEvent() {
        // Runs at most once per event. setEvent clears eventFired for types 2, 5, 6 and 7.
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
                // Releases the entity that setEvent spawned frozen.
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
        Entity player = this.player;
        int dialogueText = -1;
        switch (type) {
            case 1:
                queueBanner(184);
                // 6553600 is 100 units in 16.16 fixed point.
                eventDistance = 6553600;
                break;
            case 2:
                eventFired = false;
                queueBanner(185);
                break;
            case 3:
                boostLevel = 2;
                eventDuration = 10000;
                queueBanner(186);
                break;
            case 5:
                eventFired = false;
                queueBanner(188);
                break;
            case 6:
                eventFired = false;
                // Spawned 5 units (327680 = 5 << 16) behind the player at the same lateral offset.
                // It stays frozen until fireEvent releases it.
                eventEntity = spawnEntity(1, eventEntityType, player.getPosition() - 327680, player.getLateralOffset());
                eventEntity.freeze();
                queueBanner(190);
                break;
            case 7:
                eventFired = false;
                eventArmed = false;
                // Type 7 also opens a one-line dialogue without a portrait (210) and enters phase
                // 7.
                dialogueText = 182;
                queueBanner(191);
                eventDistance = 6553600;
                break;
            default:
                break;
        }
        if (dialogueText != -1) {
            short[][] lines;
            (lines = new short[1][2])[0][0] = 210;
            lines[0][1] = (short) dialogueText;
            startDialogue(lines);
            setPhase(7);
        }
        // eventType is stored last, so the setPhase call above still sees the previous type.
        eventType = type;
    }

    /**
     * Shows the text at once when no banner is up (bannerTextId == -1). Otherwise the text waits
     * in pendingBannerTextId with bannerState 2, and a newer request replaces one that is still
     * waiting.
     */
    private final void queueBanner(int textId) {
        this.pendingBannerTextId = textId;
        if (bannerTextId == -1) {
            showQueuedBanner();
            return;
        }
        bannerState = 2;
    }

    private final void showQueuedBanner() {
        // Banner text is laid out 8 pixels narrower than the screen.
        int width = ((Displayable) canvas).getWidth() - 8;
        GameCanvas.setBannerText(0, pendingBannerTextId, 1, width);
        bannerTextId = pendingBannerTextId;
        pendingBannerTextId = -1;
        bannerState = 0;
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * Records the race result and fills resultTitleId and resultRows for the result screen. Mode 7
     * stores its figures and returns before any rows are built.
     */
    private void finishRace(boolean won) {
        GameCanvas canvas = this.canvas;
        int raceMode = this.raceMode;
        int titleId = 0;
        int title;
        switch (raceMode) {
            case 0:
            case 1:
            case 2:
            case 6:
                // Flags 2 and 3 override the outcome. Flag 2 forces a win at rank 0 and flag 3 a
                // loss at the last rank; each flag is cleared once used.
                if (!canvas.isFlagSet(2) && !canvas.isFlagSet(3)) {
                    title = this.player.getRank() == 0 && won ? 177 : 178;
                    titleId = title;
                    break;
                }
                if (canvas.isFlagSet(2)) {
                    titleId = 177;
                    this.player.setRank(0);
                    canvas.clearFlag(2);
                    break;
                }
                titleId = 178;
                this.player.setRank(standings.length - 1);
                canvas.clearFlag(3);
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
                canvas.setResultPoints(this.points);
                canvas.setResultTime(this.player.getTotalTime());
                canvas.setResultMoney(money);
                GameCanvas.markCompleted(canvas.getCupIndex(), canvas.getTrackIndex());
                return;
            default:
                break;
        }
        boolean wonRace = won;
        int resultTitle = titleId;
        OverlayScene scene = this;
        GameCanvas sceneCanvas = this.canvas;
        Entity sceneRacer = scene.player;
        int sceneMode = scene.raceMode;
        boolean careerMode = sceneCanvas.isCareerMode();
        OverlayScene timeScene = scene;
        int timeMode = scene.raceMode;
        Entity timeRacer = timeScene.player;
        int unusedTotal = 0;
        int time;
        // Modes 3 and 5 show the current lap time. Mode 2 uses the lap time alone on lap 0, then
        // the total plus the running lap until the racer finishes.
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
        // A lap of -1 is shown as 0.
        int lap = sceneRacer.getLap() == -1 ? 0 : sceneRacer.getLap();
        int score = 0;
        int scenePrize = scene.prize;
        int scenePoints = scene.points;
        // The stored score is only shown after a win; otherwise its row reads 0.
        if (wonRace) {
            score = sceneCanvas.getScore(sceneCanvas.getCupIndex(), sceneCanvas.getTrackIndex());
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
                    rows = new int[][]{{155, displayTime}, {151, scene.targetCount}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{155, displayTime}, {151, scene.targetCount}, {167, scenePrize}};
                break;
            case 4:
                if (careerMode) {
                    rows = new int[][]{{158, scene.distanceScore}, {155, displayTime}, {159, scene.hitCount}, {167, scenePrize}, {153, score}};
                    break;
                }
                rows = new int[][]{{158, scene.distanceScore}, {155, displayTime}, {159, scene.hitCount}, {167, scenePrize}};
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
        if (won && canvas.isCareerMode()) {
            byte cup = canvas.getCupIndex();
            byte trackIndex = canvas.getTrackIndex();
            GameCanvas.submitScore(canvas.getScore(cup, trackIndex));
            if (raceMode == 6) {
                // Read before markCompleted runs below, so firstCompletion is set only on the
                // first win on this track.
                if (!GameCanvas.isCompleted(cup, trackIndex)) {
                    firstCompletion = true;
                }
                canvas.unlockCup(cup);
            }
            // Read before markCompleted, so cupCompleted is set only by the win that completes the
            // cup.
            boolean wasCupCompleted = canvas.isCupCompleted(cup);
            GameCanvas.markCompleted(cup, trackIndex);
            if (canvas.isCupCompleted(cup) && !wasCupCompleted) {
                cupCompleted = true;
            }
            if (this.raceMode == 3 || this.raceMode == 5) {
                canvas.setResultTime(this.player.getLapTime());
            }
        }
        canvas.setResultMoney(money);
        // Mode 4 records its distance. Other modes record points and time only when trackSlot is
        // not negative.
        if (this.raceMode == 4) {
            canvas.setResultDistance(distanceScore);
        } else if (trackSlot > -1) {
            canvas.setResultPoints(this.points);
            canvas.setResultTime(this.player.getTotalTime());
        }
        GameCanvas.updateRecords();
        canvas.save();
    }

    /**
     * Draws one road scanline from the given row of the road image. Edge pieces are added where
     * the road does not reach the screen sides.
     */
    private void drawScanline(Graphics graphics, Image image, int row, int y, int scroll, int x, int length, int base, int[] shifts) {
        int position;
        // position wraps only once at length, so base + scroll must stay below twice the length.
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
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(image, sourceX, row, width, 1, 0, drawX, y, 20);
        }
        int leftEdge = 0;
        int rightEdge = 0;
        // An edge is drawn only where the strip leaves a gap. The left piece ends exactly at drawX
        // and omits the last edgeWidths[row] columns of the edge image. The right piece starts at
        // right and omits the first ones.
        if (drawX > 0) {
            leftEdge = edgeImage.getWidth() - edgeWidth;
        }
        int right;
        if ((right = drawX + width) < 0 + viewWidth) {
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
     * Walks scenery backward from entityCursor and places each visible entity whose distance ahead
     * lies in (near, far]. The cursor is kept, so the next row carries on where this one stopped.
     * The walk also ends after one full circle.
     */
    private void placeEntities(int row, int y, int x, int near, int far, int scale, int cameraPosition, int[] shifts) {
        int start;
        int index = start = entityCursor;
        Entity[] scenery = this.sceneryEntities;
        int halfWidth = rowWidths[row] << 15;
        int shift = shifts[row];
        int distance;
        // Nothing is placed unless the first entity is closer than rowDistances[0].
        if ((distance = distanceAhead(cameraPosition, scenery[index].getPosition())) < rowDistances[0]) {
            for (; distance > near && distance <= far; distance = distanceAhead(cameraPosition, scenery[index].getPosition())) {
                Entity entity;
                if ((entity = scenery[index]).isVisible()) {
                    // halfWidth is half the row width in 16.16, and the result is then scaled by
                    // 0.8 (52428 / 65536). Example: an offset of 1.0 on a 100 pixel row gives 50
                    // << 16, which lands 40 pixels from x.
                    int offset = FixedMath.mul(entity.getLateralOffset(), halfWidth);
                    int extra = 0;
                    entity.setScreenX(x + (FixedMath.mul(offset, 52428) >> 16) + shift);
                    entity.setScreenY(y);
                    entity.setDistance(distance);
                    entity.setScale(scale);
                }
                // The cursor advances past hidden entities too.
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
     * and +small give 4. Frames 0 and 8 map to -1 in turnFrameIds.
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
     * Larger distances give smaller levels, from 0 to 7. Each bound is exclusive, so a distance of
     * exactly 394723 gives level 1.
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
        Track track = this.track;
        int position = player.getPosition();
        int segment = track.segmentAt(position);
        int[] offsets = this.segmentOffsets;
        int next;
        int nextStart;
        // The last segment ends at the track length and blends toward offsets[0], so the offset
        // stays continuous across the lap end.
        if ((next = segment + 1) == track.segmentCount()) {
            nextStart = track.length();
        } else {
            nextStart = track.segmentStart(next);
        }
        int remaining;
        if ((remaining = nextStart - position) <= 327680) {
            int delta;
            if (segment == track.segmentCount() - 1) {
                delta = offsets[0] - offsets[segment];
            } else {
                delta = offsets[segment + 1] - offsets[segment];
            }
            // Example: 2.5 units left (163840) gives (327680 - 163840) / 327680 = 0.5, halfway
            // between the two offsets. At exactly 5 units left the blend is 0.
            int blend = FixedMath.mul(delta, FixedMath.div(327680 - remaining, 327680));
            return offsets[segment] + blend;
        }
        return offsets[segment];
    }

    // Distance along the track from one position to another, wrapping at the lap end
    private int distanceAhead(int from, int to) {
        int distance;
        // Example: with track length 1000, from 990 and to 10 give -980 + 1000 = 20. The result
        // lies in [0, length) only when both positions do.
        if ((distance = to - from) < 0) {
            distance += track.length();
        }
        return distance;
    }
}
