package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class OverlayScene extends BaseScreen {

    private static final int[] scratch = new int[4];

    private static Clock clock = new Clock();

    private static int frameTick2;

    private static int focusIndex;

    private static int focusColumn;

    private static int frameCounter;

    private static int alertX;

    private static int gridStep = 50;

    private static int driftTimer;

    private static int bottomY;

    private static int comboCounter;

    private static int accelDelay;

    private boolean active;

    public static int bonusCount = 0;

    public static int score2 = 0;

    private static short[] ghostBuffer;

    private static int baseAngle, deltaAngle;

    private static final short[] cardIdsA = { 195, 194, 193, 192, 190, 196, 197, 198, 199 };
    private static final short[] keyCodes = { 175, 174, 173, 172, 180, 176, 177, 178, 179 };
    private static final short[] cardIdsC = { 67, 66, 65, 64, 63, 62, 61, 60 };
    private int cursor;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private Image backgroundImage4;
    private Image groundImage;
    private Image bannerImage;
    private int[] columnHeights;
    private short[] keyFlags;
    private int lastRowState = -1;
    private int lastColumnState = -1;
    private int midOffset = 0;
    private PopupMenu buttonLeft;
    private short[] frameTableA;
    private PopupMenu engineSound;
    private short lastChoice;
    private static int panelWidth;
    private static int gameState;
    private static int overlayFlags;
    private static int subState;
    private boolean finalStage;
    private int selectedIndex;
    private short[] menuItems;
    private short[] menuIcons;
    private int gameMode;
    private Actor player;
    private int energy;
    private int[] pendingRows;
    private int bonusAccum;
    private int inputBits;
    private short[] mapTiles;
    private Dialog[] actorList;
    private int selectionFlags;
    private short distanceTotal;
    private Dialog backgroundImage;
    private int armorValue;
    private int frameCount;
    private int menuIndex;
    private byte gearIndex = -1;
    private boolean paused = false;
    private int slideLeft;
    private int menuIndex2;
    private int[] nodeBounds = new int[4];
    private int[] screenBounds = new int[4];
    private int timerMs = 4000;
    private static int gridCols;
    private static int gridRows;
    private static int cancelButtonX;
    private int dirtyFlags;
    private PopupMenu hudPanel;
    private int nitroHintTimer;
    public int flagMask2;
    private int badgeValue;
    private int phaseLimit;
    private int anchorX;
    private int anchorSpeed;
    private int phaseAccel;
    private int anchorY;
    private boolean active2;
    private int activeSlot = -1;
    private int alertTimer;
    private int alertDelay;
    private int alertAmplitude;
    private int wheelDirection;
    private boolean holdLeft;
    private boolean holdRight;
    private boolean alertFlip;
    private int driftAccum;
    private int bonusState;
    private int currentEntry;
    private int entryCount;
    private int cellRows;
    private int colMax;
    private int infoKind;
    private PopupMenu focusButton;
    private boolean bonusDone;

    private void drawHeader(Graphics g, int py) {
        GameCanvas c = canvas;
        c.drawAt(g, py, c.centerX(), c.centerY(), 3);
        GameCanvas.drawLabel(1, c.centerX(), c.getTop(), Graphics.TOP | Graphics.HCENTER);
    }

    private final void drawLoading(Graphics g) {
        if (gameMode == 7) {
            // Story mode shows a single framed caption box instead of the full panel
            GameCanvas c = canvas;
            int boxWidth = 145;
            int boxHeight = GameCanvas.lineHeight(3) + 8;
            // 72 is about half of the 145-pixel box width. With centerX 120, the box spans 48 to
            // 193, and the caption at boxX + 72 lands on 120.
            int boxX = c.centerX() - 72;
            int boxY = c.centerY() - (c.getBoxHeight() >> 1)
                    - Gfx.imageHeight(307, 0);
            // After 12 frames the whole screen is blanked before the box is drawn.
            if (frameCount >= 12) {
                Gfx.setColor(g, 0x000000);
                g.fillRect(0, 0, ((Displayable) c).getWidth(), c.getHeight());
            }
            Gfx.setColor(g, 0x73);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            Gfx.setColor(g, 0x72);
            g.fillRect(boxX, boxY, boxWidth, 1);
            g.fillRect(boxX, boxY + boxHeight - 1, boxWidth - 1, 1);
            GameCanvas.drawFrame(g, boxX - 1, boxY - 1, boxX + boxWidth + 1,
                    boxY + boxHeight + 1);
            c.drawTile(35, 3, boxX + 72, boxY + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        GameCanvas c = canvas;
        int style = c.getStyle();
        int rowH = GameCanvas.lineHeight(style);
        int boxX = c.centerX() - 72;
        int boxY = c.centerY() - (c.getBoxHeight() >> 1)
                - Gfx.imageHeight(307, 0);
        if (frameCount >= 12) {
            System.out.println("loading screen_5");
            Gfx.setColor(g, 0x000000);
            g.fillRect(0, 0, ((Displayable) c).getWidth(), c.getHeight());
        }
        System.out.println("loading screen_6");
        c.drawPanel(g, 72, boxX, boxY);
        int left = c.getLeft() + 5;
        int top = c.getTop();
        int rightRightX = c.getLeft() + c.getBoxWidth() - 5;
        int tx = c.centerX(), ty = top - 2;
        c.drawTile(c.textFor(c.currentTextId()), 2, tx, ty, Graphics.TOP | Graphics.HCENTER);
        c.drawTile(GameCanvas.labelFor(gameMode), 2, tx, ty + GameCanvas.lineHeight(2), Graphics.TOP | Graphics.HCENTER);
        // rowH + (rowH << 1) is 3 * rowH, which leaves room below the two caption lines. With rowH
        // 12, rows start at top + 36.
        int ay = top + rowH + (rowH << 1);

        // actorList must hold at least as many entries as mapTiles.
        for (int i = 0; i < mapTiles.length; i++) {
            c.drawTile(mapTiles[i], style, left, ay, 20);
            GameCanvas.drawActor(actorList[i], style, rightRightX, ay, 24);
            ay += rowH;
        }
    }

    public final void handleKey(int jp, int kc) {
        if (GameCanvas.isLocked()) {
            return;
        }
        // While an overlay is open it takes every key. This block always returns, so gameplay
        // input below never sees a key during an overlay.
        if (overlayFlags != 0) {
            OverlayScene g = this;
            GameCanvas c = g.canvas;
            switch (overlayFlags) {
                case 1: {
                    if (keyHit(jp, kc, 8196, 0)) {
                        // Java's % keeps the sign of the dividend, so the length is added before
                        // subtracting one to wrap from the top. With 5 items, index 0 moves to (0
                        // + 5 - 1) % 5 = 4. menuItems must not be empty, or the % throws
                        // ArithmeticException.
                        g.selectedIndex = (g.selectedIndex + g.menuItems.length - 1) % g.menuItems.length;
                        return;
                    }
                    if (keyHit(jp, kc, 16640, 0)) {
                        GameCanvas.consumeKey(16640);
                        g.selectedIndex = (g.selectedIndex + 1) % g.menuItems.length;
                        return;
                    }
                    if (keyHit(jp, kc, 0, 4)) {
                        g.enterState(0);
                        return;
                    }
                    if (keyHit(jp, kc, 4128, 16)) {
                        // Only the listed item ids change state. Any other id confirms nothing and
                        // still consumes the key.
                        switch (g.menuItems[g.selectedIndex]) {
                            case 6:
                                g.enterState(0);
                                return;
                            case 7:
                                g.enterState(6);
                                return;
                            case 10:
                                g.enterState(5);
                                return;
                            case 22:
                                g.enterState(4);
                                return;
                            case 24:
                                g.enterState(3);
                                break;
                            case 25:
                                g.enterState(2);
                                return;
                            default:
                                break;
                        }

                        return;
                    }
                    break;
                }

                case 2:
                case 3: {
                    c.scrollByKeys(jp);
                    if (keyHit(jp, kc, 0, 4)) {
                        g.enterState(1);
                        return;
                    }
                    break;
                }

                case 4: {
                    if (keyHit(jp, kc, 8196, 0)) {
                        g.selectedIndex = (g.selectedIndex + g.menuIcons.length - 1) % g.menuIcons.length;
                        return;
                    }
                    if (keyHit(jp, kc, 16640, 0)) {
                        g.selectedIndex = (g.selectedIndex + 1) % g.menuIcons.length;
                        return;
                    }
                    if (keyHit(jp, kc, 0, 4)) {
                        g.selectedIndex = 0;
                        g.enterState(1);
                        return;
                    }
                    short icon;
                    // Up, down and back are handled above for every icon. Only the confirm key
                    // depends on which icon is selected.
                    switch (icon = g.menuIcons[g.selectedIndex]) {
                        case 5: {
                            if (keyHit(jp, kc, 4128, 16)) {
                                g.selectedIndex = 0;
                                g.enterState(1);
                            }
                            break;
                        }

                        case 61:
                        case 62:
                        case 63: {
                            if (keyHit(jp, kc, 102512, 16)) {
                                if (icon == 61) {
                                    Item item = c.currentItem();
                                    if (!item.isEnabled()) {
                                        item.setEnabled(true);
                                    } else {
                                        item.setEnabled(false);
                                    }
                                } else if (icon == 62) {
                                    GameCanvas.setSoundOn(!GameCanvas.isSoundOn());
                                    c.setTimerValue(50);
                                } else if (icon == 63) {
                                    GameCanvas.setVibrateOn(!GameCanvas.isVibrateOn());
                                }
                            }
                            // This refresh runs for every key that reaches these three icons, not
                            // only after a toggle.
                            c.refresh();
                            return;
                        }

                        default:
                            break;
                    }
                    return;
                }

                case 5: {
                    if (keyHit(jp, kc, 4128, 128)) {
                        // The overlay is closed before the scene change is queued.
                        g.enterState(0);
                        g.setPendingScene(15);
                        return;
                    }
                    if (keyHit(jp, kc, 0, 260)) {
                        g.enterState(1);
                    }
                    break;
                }

                case 6: {
                    if (keyHit(jp, kc, 4128, 128)) {
                        g.enterState(0);
                        g.setPendingScene(1);
                        return;
                    } else if (keyHit(jp, kc, 0, 260)) {
                        g.enterState(1);
                        return;
                    }
                    break;
                }

                default:
                    break;
            }

            return;
        }
        // This exit key only works in states 3, 5 and 6. In other states it falls through to the
        // per-state handling.
        if (keyHit(jp, kc, 524288, 1) && (gameState == 6 || gameState == 3 || gameState == 5)) {
            enterState(1);
            return;
        }
        if (keyHit(jp, kc, 0, 2048)) {
            this.canvas.handleSoftKey(0);
        }
        switch (gameState) {
            case 0:
            case 1:
                return;

            case 2:
                if (keyHit(jp, kc, 4128, 8)) {
                    finishSequence();
                    return;
                }
                break;

            case 4:
            case 7:
            case 11: {
                OverlayScene g = this;
                if (keyHit(jp, kc, 4128, 10)) {
                    // States 3 and 4 ignore confirm. State 1 jumps straight to the closing state
                    // without paging.
                    if (g.bonusState == 3 || g.bonusState == 4) {
                        return;
                    } else if (g.bonusState == 1) {
                        g.bonusState = 3;
                        if (g.infoKind != 210) {
                            g.infoKind = 284;
                            g.focusButton.openMenu(284, true, false);
                        } else {
                            g.focusButton.visible = false;
                        }

                        return;
                    }
                    // Each confirm first steps through rows up to colMax - 1, then moves to the
                    // next entry and lays it out again. Confirm on the last row of the last entry
                    // closes the sequence. The hint shows 8 on a last row and 2 otherwise.
                    if (g.cellRows == g.colMax - 1) {
                        if (g.currentEntry == g.entryCount - 1) {
                            g.bonusState = 3;
                            if (g.infoKind != 210) {
                                g.infoKind = 284;
                                g.focusButton.openMenu(284, true, false);
                            } else {
                                g.focusButton.visible = false;
                            }

                            GameCanvas.setHint(0, 0);
                            return;
                        }
                        g.currentEntry++;
                        g.layoutPage();
                        if (g.cellRows == g.colMax - 1) {
                            GameCanvas.setHint(0, 8);
                        } else {
                            GameCanvas.setHint(0, 2);
                        }

                    } else {
                        g.cellRows++;
                        if (g.cellRows == g.colMax - 1) {
                            GameCanvas.setHint(0, 8);
                        } else {
                            GameCanvas.setHint(0, 2);
                        }

                    }

                }

            }
                return;

            case 5:
            case 6: {
                OverlayScene g = this;
                // kc == 1 leaves to state 1 before any driving input is read.
                if (kc == 1) {
                    g.enterState(1);
                } else if (g.active2) {
                    if (keyHit(jp, kc, 4128, 0)) {
                        g.endDrift();
                    } else {
                        // Steering holds are frozen while alertDelay is still positive, so a drift
                        // starts with both holds false.
                        if (g.alertDelay <= 0) {
                            g.holdLeft = (jp & 0x8010) != 0;
                            g.holdRight = (jp & 0x10040) != 0;
                        }

                        if (((jp & 0x4100) == 0) && g.player.isDriving()) {
                            g.player.setThrottle(false);
                        }

                    }

                } else if (!g.player.isGrounded()) {
                    g.player.setClutch(true);
                    g.player.setThrottle(false);
                    g.inputBits = 0;
                    // These masks are the same bits used for holdLeft (0x8010) and holdRight
                    // (0x10040). inputBits is rebuilt from zero on every key.
                    if (maskSet(32784, jp)) {
                        g.inputBits |= 1;
                    }
                    if (maskSet(65600, jp)) {
                        g.inputBits |= 2;
                    }
                    // 3276800 equals 50 << 16, which matches the 16.16 scale used for speeds in
                    // this class.
                    if (keyHit(jp, kc, 8196, 0)
                            && g.energy > 3276800
                            && g.menuIndex > 0 && gameState == 6
                            && !g.player.isCrashed()) {
                        g.player.setBrake(true);
                        g.active = false;
                        if (g.gameMode == 7 && subState == 7) {
                            g.finalStage = true;
                        }

                    }

                    if (maskSet(16640, jp)) {
                        g.player.setThrottle(true);
                    }
                    if (keyHit(jp, kc, 4128, 0)) {
                        if (!g.active2) {
                            int range = g.player.getDistance();
                            // A drift starts only with a nonzero boost and a distance of at least
                            // 163840 (2.5 << 16). Otherwise the key does nothing here.
                            if (g.player.getBoost() != 0 && range >= 163840) {
                                g.active2 = true;
                                // The wheel turns the opposite way when health is below 50.
                                g.wheelDirection = g.canvas.getHealth() < 50 ? -1 : 1;
                                g.alertAmplitude = 0;
                                g.holdLeft = false;
                                g.holdRight = false;
                                g.alertDelay = 800;
                                g.alertTimer = 300;
                                g.alertFlip = true;
                                g.driftAccum = 0;
                                g.activeSlot = 0;
                                g.player.setBrake(false);
                                g.player.setClutch(false);
                                g.inputBits = 0;
                                g.bonusAccum = 0;
                                g.canvas.setPhase(9);
                                if (g.gameMode == 7 && subState == 5 && !g.bonusDone) {
                                    g.queueCommand(189);
                                }
                            }
                        } else if (g.active2) {
                            g.endDrift();
                        }

                        g.addFlags(0);
                    }

                }

                if (gameMode == 7) {
                    switch (subState) {
                        case 2:
                            // 98640 is the left and right masks plus bit 0x100. Any of these keys
                            // advances the story step.
                            if (maskSet(98640, jp)) {
                                g.advanceStoryStep();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }

            case 13:
                if (keyHit(jp, kc, 4128, 2)) {
                    finishSequence();
                    return;
                }
                break;

            case 14:
                if (keyHit(jp, kc, 4128, 128)) {
                    setPendingScene(1);
                    return;
                }
                if (keyHit(jp, kc, 524288, 256)) {
                    setPendingScene(15);
                }
                break;

            default:
                break;
        }

    }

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

    /**
     * This returns true when the two values share any bit, not only when all bits match.
     */
    private static boolean maskSet(int i, int i0) {
        if ((i & i0) != 0) {
            return true;
        }

        return false;
    }

    private static void slideBlocks(Actor block_b, int dim8, int gap, Actor block_c, int dim1,
            boolean isForwardEvent) {
        // Forward places block_c after block_b, backward places it before. With dim8 = 10, gap = 2
        // and dim1 = 5, the target is 17 forward and 3 backward.
        int target = isForwardEvent ? (dim8 + gap + dim1) : (dim8 - gap - dim1);
        if (isForwardEvent) {
            block_b.setX(dim8);
            block_c.setY(target);
        } else {
            block_b.setY(dim8);
            block_c.setX(target);
        }

        block_c.setLane(target);
    }

    private static void alignBlocks(Actor b1, Actor b2) {
        int start = b1.getLane();
        int finish = b2.getLane();
        int distance = b2.getDistance();
        if (!Actor.sameLane(b1, b2)) {
            distance -= b1.getDistance();
        }

        // Math.min caps the ratio at 1.0, so the turn never exceeds 229376 (3.5 << 16). For
        // example, a distance of 307200 gives half of that, 114688. The cap only applies from
        // above, so a negative distance yields a negative turn.
        int turn = FixedMath.mul(229376, FixedMath.div(Math.min(distance, 614400), 614400));
        // If both lanes are equal, there is no steering.
        if (start > finish) {
            b1.steer(-turn);
        } else if (start < finish) {
            b1.steer(turn);
        }

        FixedMath.normalize(b1.getHeading());
        b1.setPosition(0, 0);
    }

    public final void advanceDistance(int rowPx) {
        rowPx = canvas.rowsFor(rowPx);
        armorValue++;
        // The short cast wraps once the running total passes 32767.
        distanceTotal = (short) (distanceTotal + rowPx);
        int d = rowPx;

        OverlayScene g = this;

        // When anchorY is 1, the phase starts offset by anchorX. Otherwise it starts from the row
        // distance alone.
        if (1 != g.anchorY) {
            g.startPhase(d, 1);
        } else {
            g.startPhase(g.anchorX + d, 1);
        }

        canvas.drawRow(distanceTotal, backgroundImage);
        selectionFlags = 1530;
    }

    private final void initLayout() {
        GameCanvas c = canvas;
        int w = ((Displayable) c).getWidth();
        int h = c.getHeight();

        screenBounds[2] = Gfx.imageWidth(302, 0);
        screenBounds[3] = Gfx.imageHeight(302, 0);
        screenBounds[0] = w;
        screenBounds[1] = h - screenBounds[3];
        nodeBounds[2] = Gfx.imageWidth(300, 0);
        nodeBounds[3] = Gfx.imageHeight(300, 0);
        nodeBounds[0] = screenBounds[0];
        nodeBounds[1] = screenBounds[1];
        if (gameMode != 7) {
            // + binds tighter than <<, so the sum of both widths is shifted into 16.16. Both
            // offsets start off-screen and are eased back to 0 in updateTimers. In mode 7 they
            // keep their previous values.
            slideLeft = screenBounds[2] + nodeBounds[2] << 16;
            menuIndex2 = -2949120;
        }

        Gfx.loadRect(scratch, 302, 0, 0);
        frameTick2 = scratch[0];
        focusIndex = scratch[1];
        Gfx.loadRect(scratch, 302, 0, 1);
        focusColumn = scratch[0];
        frameCounter = scratch[1];
        alertX = panelWidth >> 1;
        int ty = 0;
        if (gameMode == 7) {
            ty = 240;
        }

        gridCols = 6;
        // Mode 7 reserves an extra 240 pixels, so gridRows can go negative on short screens.
        gridRows = h - GameCanvas.lineHeight(1) - 2 - ty;
        cancelButtonX = Gfx.imageWidth(298, 0) + Gfx.imageWidth(287, 0) + 2 + 12;

        hudPanel = Gfx.createMenu();
        hudPanel.openMenu(301, true, true);

        Gfx.loadRect(scratch, 302, 0, 0);
        driftTimer = screenBounds[1];
        // The shift applies to the whole difference, giving (h - screenBounds[1] - 16) >> 1. With
        // h = 320 and screenBounds[1] = 280, this is 12, so bottomY is 292.
        bottomY = screenBounds[1] + (h - screenBounds[1] - 16 >> 1);

        comboCounter = 5;
        accelDelay = panelWidth - screenBounds[2] - 5;
    }

    public final void addFlags(int flags) {
        if (flags == -1) {
            // -1 means every flag except 0x300 and 0x200000, and any of those bits present in
            // flagMask2 are kept. With flagMask2 = 768, only 0x200000 is dropped.
            flags &= 0xffdffcff | flagMask2;
        }

        dirtyFlags |= flags;
    }

    private final void clearFlags(int flags) {
        dirtyFlags &= ~flags;
    }

    private final boolean hasFlags(int i) {
        if ((dirtyFlags & i) != 0) {
            return true;
        }

        return false;
    }

    private final void updateTimers(int dt) {
        switch (gameState) {
            case 0:
            case 2:
                // These states reset the flags to a fixed set and return, so the slide, timer and
                // badge updates below are skipped. State 5 only adds a flag and continues.
                dirtyFlags = 0;
                addFlags(262144);
                return;

            case 3:
            case 4:
                dirtyFlags = 0;
                addFlags(393216);
                return;

            case 5:
                addFlags(131072);
                break;

            case 8:
            case 12:
                dirtyFlags = 0;
                addFlags(131072);
                return;

            case 15:
                dirtyFlags = 0;
                return;

            default:
                break;
        }

        if (gameState == 13 || gameState == 14) {
            addFlags(131072);
        }

        if (overlayFlags == 0) {
            OverlayScene g = this;
            // Panels slide in; speeds are 16.16 fixed point per elapsed time
            if (g.isInteractive()) {
                if ((g.gearIndex == 0 || g.gearIndex == 1) && g.slideLeft > 0) {
                    // The offset is clamped at 0, so a large dt cannot leave the panel past its
                    // rest position.
                    g.slideLeft -= FixedMath.mul(70 << 16, dt << 6);
                    if (g.slideLeft < 0) {
                        g.slideLeft = 0;
                    }
                }

                if (g.gearIndex == -1 && g.menuIndex2 < 0) {
                    g.menuIndex2 += FixedMath.mul(30 << 16, dt << 6);
                    if (g.menuIndex2 > 0) {
                        g.menuIndex2 = 0;
                    }
                }

            } else if (gameState == 6) {
                if (g.slideLeft > 0) {
                    g.slideLeft -= FixedMath.mul(230 << 16, dt << 6);
                    if (g.slideLeft < 0) {
                        g.slideLeft = 0;
                    }

                    g.addFlags(131072);
                }

                if (g.menuIndex2 < 0) {
                    g.menuIndex2 += FixedMath.mul(120 << 16, dt << 6);
                    if (g.menuIndex2 > 0) {
                        g.menuIndex2 = 0;
                    }
                }

            }

        }

        addFlags(16);
        addFlags(1);
        if (overlayFlags == 0) {
            // Only one period is added back. A dt above 4000 can leave timerMs negative until
            // later frames.
            timerMs -= dt;
            if (timerMs < 0) {
                timerMs += 4000;
            }
        }

        switch (gameMode) {
            case 0:
                if (timerMs < 2000) {
                    flagMask2 = 768;
                    addFlags(flagMask2);
                    break;
                }
                flagMask2 = 768;
                addFlags(flagMask2);
                break;

            case 1:
            case 6:
                flagMask2 = 512;
                addFlags(flagMask2);
                clearFlags(256);
                break;

            // Mode 3 adds 1048576 and then shares the mode 4 and 7 handling below.
            case 3:
                addFlags(1048576);
                // falls through
            case 4:
            case 7:
                flagMask2 = 0;
                if (subState > 0) {
                    addFlags(524288);
                } else {
                    clearFlags(524288);
                }

                if (gameMode == 7) {
                    clearFlags(1048576);
                }

                if (selectionFlags > 0) {
                    selectionFlags -= dt;
                }

                break;

            default:
                break;
        }

        // Bit 2 is cleared every frame. It is set again only while menuIndex is positive and the
        // hint timer is running.
        clearFlags(2);
        if (menuIndex > 0 && nitroHintTimer > 0) {
            addFlags(2);
            hudPanel.tick(dt);
            nitroHintTimer -= dt;
            if (nitroHintTimer <= 0) {
                clearFlags(2);
            }
        }

        // 525056 is 524288 | 768, which covers the substate bit and both flagMask2 bits. Outside
        // state 6, or with an overlay open, these bits are always removed.
        if (gameState != 6 || overlayFlags != 0) {
            clearFlags(525056);
        }

        if (player != null) {
            addFlags(4);
        }

        if (badgeValue != 0) {
            phaseLimit -= dt;
            // Badge phase 2 slows anchorSpeed. Phase 3 grows phaseAccel and integrates it into
            // anchorSpeed, so speed rises faster each frame.
            switch (badgeValue) {
                case 2:
                    anchorSpeed -= FixedMath.mul(40 << 16, dt << 6);
                    break;

                case 3:
                    phaseAccel += FixedMath.mul(400 << 16, dt << 6);
                    anchorSpeed += FixedMath.mul(phaseAccel, dt << 6);
                    break;

                default:
                    break;
            }

            if (phaseLimit <= 0) {
                // Phase 1 hands over to phase 2 for 1500 ms and returns. Phases 2 and 3 end the
                // badge and reset anchorX. phaseAccel and anchorSpeed are not reset here.
                switch (badgeValue) {
                    case 1:
                        badgeValue = 2;
                        phaseLimit = 1500;
                        return;

                    case 2:
                    case 3:
                        badgeValue = 0;
                        phaseLimit = 0;
                        anchorX = 0;
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
