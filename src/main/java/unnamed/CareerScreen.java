/*
 * Runs the front end of a racing game as one state machine: a loading step, intro screens, the
 * main menu, options, text pages, a store, the career hub, car lists, a dealer, an upgrade panel
 * and a career event map. The numeric `state` picks what `update`, `paint` and `handleKeys` do
 * each frame. Every screen moves through `phase` 0 (entering), 1 (interactive) and 2 (leaving).
 * `changeState` only records `nextState` and starts the leave phase. `update` calls `commitState`
 * once the fade or rectangle animation has finished, and `commitState` builds the new screen's
 * menus and starts its enter animation. A confirmation popup, tracked by `popupStatus`, sits above
 * all of this and takes every key and every frame until it closes; layout, cursor and tween fields
 * are static and shared by all drawing helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CareerScreen extends BaseScreen {
    // ---- Menu lists ---------------------------------------------------
    private short[] mainMenu   = null;
    /**
     * Options list, built lazily by `openOptions` on first use and kept afterwards so its toggle
     * states stay on the items between visits.
     */
    private short[] optionsMenu = null;
    /**
     * Career hub list; `commitState` for state 7 resets and refills the same array on each entry
     * rather than allocating a new one.
     */
    private short[] hubMenu     = null;
    /**
     * Car list shared by the quick-race list (14), garage (19), dealer (17) and map states;
     * whichever builder ran last owns it, and its selection picks the car that stat bars, price
     * and image follow.
     */
    private short[] currentMenu = null;
    /**
     * Upgrade categories; the selected index is used as the category number by
     * `getRemainingCount`, `updateStatBars`, the price footer and the purchase popup, so item
     * order must match the cost and part tables.
     */
    private short[] upgradeMenu = null;

    // ---- Career map cursor and its neighbours -------------------------
    private static byte cursorTier;
    private static byte cursorEvent;
    /**
     * Neighbour nodes for the four arrow keys, filled by `computeNeighbors`; where no node lies in
     * a direction the pair equals the cursor itself, so that key leaves the cursor in place.
     */
    private static byte upTier;
    private static byte rightTier;
    private static byte downTier;
    private static byte leftTier;
    private static byte upEvent;
    private static byte rightEvent;
    private static byte downEvent;
    private static byte leftEvent;
    /**
     * Set only when the map is entered through state 23; makes the last-race nodes of the cursor
     * tier blink in `paint`.
     */
    private static boolean hintMode;
    /**
     * Set only when the map is entered through state 22; makes the plain (frame 1) nodes of the
     * cursor tier blink while the tier's offer text shows.
     */
    private static boolean hintLock;
    /**
     * Animated marker drawn over the selected map node; `commitState` starts animation 315 looping
     * on each map entry and `update` advances it in states 15 and 21.
     */
    private PopupMenu selector;

    // ---- Lifecycle ----------------------------------------------------
    private byte phase     = -1;
    /**
     * Current screen id, static and exposed through `getState`; 99 while resources load, -1 before
     * the first screen so `changeState` commits at once.
     */
    private static byte state     = -1;
    /**
     * Screen that the pending change will enter; several leave conditions in `update` test it to
     * decide which animation they must wait for.
     */
    private byte nextState = -1;
    /**
     * Screen left by the last `commitState`; used to choose enter animations and where the
     * main-menu cursor lands.
     */
    private static byte previousState = -1;
    /**
     * Milliseconds since the current phase began; reset by `changeState`, `commitState` and
     * `beginPhase`, and compared with 400 and 800 ms in the enter and leave timings and in
     * `drawBandFull`.
     */
    private int phaseTime;
    private int idleTicks;

    // ---- Popup --------------------------------------------------------
    private byte popupAction  = -1;
    /**
     * Only `showPopup` sets 0; `update` moves it to 1 when the opening rectangle lands and from 2
     * to -1 when the closing one does.
     */
    private byte popupStatus  = -1;           // 0=opening, 1=open, 2=closing, -1=closed
    private int popupTime;
    /**
     * Wrap width for popup text, the screen width less 20 pixels; the popup box is 12 pixels wider
     * than this.
     */
    private int contentWidth;
    /**
     * Popup box position and size, centred on screen by `showPopup` and used as the target of the
     * rectangle animation that draws the frame.
     */
    private int popupX;
    private int popupY;
    private int popupBoxW;
    private int popupBoxH;

    // ---- Loading progress ---------------------------------------------
    private int scanIndex;
    private int loadedCount;
    /**
     * Loading progress from 0 to 100 passed to `drawProgress`; 10 to 30 covers the image loads, 97
     * and 100 mark the sound step and the end.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * Delay before the next image load attempt; counted down by elapsed time in state 99.
     */
    private int waitTicks = 0;
    /**
     * Screen asked for by `start`; -1 means run the intro sequence from state 1 after loading.
     */
    private int requestedState;

    // ---- Layout geometry ----------------------------------------------
    private static int leftX;
    private static int rightX;
    private static int innerLeft;
    private static int innerRight;
    private static int centerX;
    private static int centerRightX;
    private static int pad;
    private static int bandH;
    private static int bandTop;
    private static int bottomY;
    private static int hubMenuY;
    private static int lowerY;
    private static int infoRuleY;
    private static int infoTop;
    private static int infoHeaderY;

    // ---- Menu bounds --------------------------------------------------
    private static int upgradeTop;
    private static int upgradeMidY;
    private static int upgradeBottomY;
    /**
     * Vertical bounds of the car list panel; `menuMid` is where list rows start and
     * `menuBottomAlt` limits how many rows `layoutList` lets show.
     */
    private static int menuTop;
    private static int menuMid;
    private static int menuBottom;
    private static int menuBottomAlt;
    /**
     * Top of the bottom bar that holds the speaker and offer text in the hub.
     */
    private static int barTop;
    /**
     * Width kept free for the speaker sprite (frame 281) plus 6 pixels each side; offer text wraps
     * in the space left of it.
     */
    private static int speakerWidth;
    /**
     * Map viewport rectangle; public so the hit targets recorded in `paint` can be checked against
     * it elsewhere.
     */
    public static int listLeft;
    public static int listTop;
    public static int listRight;
    public static int listBottom;
    /**
     * Resting position of the main menu, read from a point of frame 261 in the constructor.
     */
    private static int mainMenuX;
    private static int mainMenuY;

    // ---- Map scrolling ------------------------------------------------
    private static int scrollX;
    private static int scrollY;
    private static int scrollBaseX;
    private static int scrollBaseY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollLimit;
    private static int scrollProgress;

    // ---- Menu tween ---------------------------------------------------
    private static int tweenX;
    private static int tweenY;
    private static int tweenFromX;
    private static int tweenFromY;
    private static int tweenToX;
    private static int tweenToY;
    private static int tweenDuration;
    private static int tweenElapsed;

    // ---- Image / text caches ------------------------------------------
    private Image arrowIcon;
    private Image arrowSelectedIcon;
    /**
     * Text buffers taken from `GameCanvas.scratchDialog` in the constructor and handed back in
     * `destroy`; they hold formatted event info, price and money.
     */
    private Dialog rewardText = null;
    private Dialog goalText = null;
    private Dialog bestText = null;
    private Dialog distanceText = null;
    private Dialog priceText = null;
    private Dialog moneyText  = null;
    /**
     * Length of the price label prefix in `priceText`; `updatePriceText` truncates back to it
     * before appending a new price.
     */
    private int priceLabelLength;

    /**
     * Presenter sprite in the bottom bar: animation 285 plays once on entry, 281 then loops, and
     * 284 plays once to close an offer.
     */
    private PopupMenu speaker;
    /**
     * Offer text paging: current page, number of pages and wrapped lines per page; one page shows
     * lines `offerPage*offerPageLines` onward.
     */
    private int offerPage;
    private int offerPageCount;
    private int offerPageLines;
    /**
     * True once the dealer list has no cars left; it blocks list movement and the select soft key,
     * and only `startNewCareer` clears it.
     */
    private boolean dealerEmpty = false;
    /**
     * Written by `updateSoftKeys`; confirm keys in the map, dealer and upgrade states act only
     * when it is true.
     */
    private boolean selectable;
    /**
     * Frame id that `drawCarBackdrop` draws for the current car.
     */
    private int carIconId = -1;
    /**
     * Car whose image is loaded, -1 when none; lets `loadCarImage` skip reloading and `destroy`
     * unload the right image.
     */
    private int loadedCar = -1;

    /**
     * 14 by 14 grid of frame indices of sprite 317, drawn as 16-pixel tiles behind the career map
     * and scrolled with it.
     */
    private static final byte[][] tileMap = {
        { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
        { 5, 5, 5, 5, 5, 5, 0, 1, 1, 2, 5, 5, 5, 5 },
        { 5, 5, 5, 5, 5, 5, 7, 4, 16, 7, 2, 5, 5, 5 },
        { 5, 5, 1, 1, 11, 1, 3, 3, 10, 7, 7, 2, 5, 5 },
        { 5, 0, 9, 7, 17, 8, 9, 10, 4, 3, 0, 7, 2, 5 },
        { 0, 7, 11, 7, 7, 2, 7, 9, 14, 3, 4, 17, 8, 5 },
        { 6, 10, 4, 3, 3, 7, 2, 1, 0, 11, 9, 17, 4, 8 },
        { 12, 15, 16, 17, 17, 13, 16, 17, 3, 17, 3, 11, 4, 8 },
        { 5, 6, 7, 17, 0, 3, 1, 1, 4, 7, 13, 4, 7, 5 },
        { 5, 12, 13, 1, 9, 10, 11, 17, 2, 1, 1, 9, 8, 5 },
        { 5, 5, 5, 6, 15, 16, 3, 7, 13, 11, 17, 9, 8, 5 },
        { 5, 5, 5, 12, 13, 14, 6, 9, 1, 17, 3, 7, 14, 5 },
        { 5, 5, 5, 5, 5, 5, 12, 13, 13, 3, 13, 14, 5, 5 },
        { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }
    };
    /**
     * Set by `start` when launching the intro on a game that is neither unlocked nor started;
     * state 4 consumes it to mark the game unlocked, save, and route through state 5.
     */
    private boolean bonusPending;
    /**
     * Time of the first main-menu backdrop draw and of the current one; the main-menu arrows
     * appear only once 500 ms have passed between them.
     */
    private long blinkStart = 0L;
    private long nowMillis = 0L;

    /**
     * Background image shared by both backdrop painters, fetched on first use and kept.
     */
    private static Image bgImage;
    /**
     * Highest car index that may be picked at each unlock tier; it is indexed by
     * GameCanvas.firstOpenTier().
     */
    private static byte[] slotLimits = { 2, 4, 5, 6, 7 };
    /**
     * Ranges that map raw speed, acceleration and power onto the stat bars; set once in the
     * constructor from all cars.
     */
    private static int speedBarMin;
    private static int speedBarMax;
    private static int accelBarMin;
    private static int accelBarMax;
    private static int powerBarMin;
    private static int powerBarMax;
    /**
     * Divisor that turns an upgrade level in the fourth stat row into a bar fraction in
     * `updateStatBars`.
     */
    private static int fullBarLevel = 262144;

    /**
     * Offer state: -1 none; 0 hub intro text set by `start(25)` or `startNewCareer`; 1 to 3 map
     * offers set on entry through state 22; 4 once the last page is reached and the closing
     * animation plays.
     */
    private byte offerStatus  = -1;

    // ---- Stat bar values: current, upgraded, preview ------------------
    private int[][] statBars = new int[4][3];
    /** 2-element scratch buffer reused by all Gfx point queries */
    private static final int[] pointBuf = new int[2];

    // ======================================================================
    //  Construction
    // ======================================================================

    public CareerScreen(GameCanvas parent) {
        super(parent);
        // Popup text wraps 10 pixels in from each screen edge; `showPopup` adds 12 for the box
        // frame.
        contentWidth = (short) (parent.getWidth() - 20);
        GameCanvas app = this.app;
        int width = app.getWidth();
        // The menu tween starts a quarter of the way across; `commitState` replaces it with the
        // real start point.
        tweenX = width >> 2;
        for (int car = 0; car < app.getCarCount(); car++) {
            GameCanvas.measureText(app.getCarId(car), 1);
        }
        // These six buffers stay owned by the screen for its whole life and must be released in
        // `destroy`, not per frame.
        priceText = GameCanvas.scratchDialog();
        moneyText = GameCanvas.scratchDialog();
        rewardText = GameCanvas.scratchDialog();
        goalText = GameCanvas.scratchDialog();
        bestText = GameCanvas.scratchDialog();
        distanceText = GameCanvas.scratchDialog();

        // Stat bar ranges over all cars
        int carCount = app.getCarCount();
        short[][] upgradeNames;
        // One pass per car and per upgrade row gathers the minimum and maximum of each raw stat;
        // rows beyond the third fall to the default branch and add nothing.
        int statCount = (upgradeNames = GameCanvas.getUpgradePartIds()).length;
        int maxSpeed = 0;
        int maxAccel = 0;
        int maxPower = 0;
        int minSpeed = Integer.MAX_VALUE;
        int minAccel = Integer.MAX_VALUE;
        int minPower = Integer.MAX_VALUE;
        for (int car = 0; car < carCount; car++) {
            for (int stat = 0; stat < statCount; stat++) {
                switch (stat) {
                    case 0: {
                        // A car's top speed is taken as the speed of its last gear.
                        int speed = app.getGearSpeed(car, (byte) (app.getCarGearCount(car) - 1));
                        if (minSpeed > speed) {
                            minSpeed = speed;
                        }
                        if (maxSpeed < speed) {
                            maxSpeed = speed;
                        }
                        break;
                    }
                    case 1: {
                        // Acceleration is measured by the first gear ratio, so a larger value
                        // reads as a fuller bar.
                        int accel = app.getFirstGearRatio(car);
                        if (minAccel > accel) {
                            minAccel = accel;
                        }
                        if (maxAccel < accel) {
                            maxAccel = accel;
                        }
                        break;
                    }
                    case 2: {
                        int power = app.getCarPower(car);
                        if (minPower > power) {
                            minPower = power;
                        }
                        if (maxPower < power) {
                            maxPower = power;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Each bar runs from 75% of the lowest car value up to the highest value times the full
        // upgrade bonus. For example, speeds of 200 to 300 give speedBarMin = 200 - 50 = 150 and
        // speedBarMax = 300 × bonus.
        int speedBonus = GameCanvas.upgradeMultiplier(0, upgradeNames[0].length);
        // Subtracting a quarter leaves the weakest car with a visible stub rather than an empty
        // bar; for example, a minimum of 200 gives 200 - 50 = 150.
        speedBarMin = minSpeed - (minSpeed >> 2);
        speedBarMax = FixedMath.mul(maxSpeed, speedBonus);
        int accelBonus = GameCanvas.upgradeMultiplier(1, upgradeNames[1].length);
        accelBarMin = minAccel - (minAccel >> 2);
        accelBarMax = FixedMath.mul(maxAccel, accelBonus);
        int powerBonus = GameCanvas.upgradeMultiplier(2, upgradeNames[2].length);
        powerBarMin = minPower - (minPower >> 2);
        powerBarMax = FixedMath.mul(maxPower, powerBonus);
        // `priceText` gets a fixed label of strings 100 and 81 plus a space; its length is stored
        // so later prices replace only what follows it.
        priceText.setLength(0);
        GameCanvas.appendString(priceText, 100);
        GameCanvas.appendString(priceText, 81);
        GameCanvas.appendText(priceText, " ");
        priceLabelLength = priceText.length;
        int sw = app.getWidth();
        int sh = app.getHeight();
        // Screen margins are 8 pixels; the inner edges sit another 6 pixels in.
        leftX = 8;
        rightX = sw - 8;
        pad = 8;
        // Band height is two lines of font 3 plus 12 pixels of padding, and content starts 8 below
        // it; for example, a 12-pixel line gives `bandH` 36 and `bandTop` 44.
        bandTop = (bandH = 8 + (GameCanvas.lineHeight(3) << 1) + 4) + 8;
        // Shift binds looser than subtraction, so `centerX` is (sw - 8) / 2; a 240-pixel screen
        // gives `centerX` 116 and `centerRightX` 124.
        centerRightX = (centerX = sw - 8 >> 1) + 8;
        innerLeft = leftX + 6;
        innerRight = rightX - 6;
        // Bottom bar bounds sit 18 pixels above the screen bottom and the hub menu 85 pixels above
        // `lowerY`; a 320-pixel screen gives `bottomY` 302, `lowerY` 300 and `hubMenuY` 215.
        hubMenuY = (lowerY = (bottomY = sh - 14 - 4) - 2) - 60 - 25;
        // The upgrade panel is stacked upward from `lowerY`: a 30-pixel footer, then the slot
        // frame 276 height plus 10, then one font-3 line plus 4 for the title.
        upgradeTop = (upgradeMidY = (upgradeBottomY = lowerY - 30) - Gfx.frameHeight(276, 0) - 2 - 8) - GameCanvas.lineHeight(3) - 4;
        // The map info block stacks upward from the bottom: 45 pixels of rows, a rule 2 above, and
        // the header row above that by the icon frame 312 height plus 4.
        infoHeaderY = (infoRuleY = (infoTop = bottomY - 2 - 45) - 2) - Gfx.frameHeight(312, 0) - 2 - 2;
        // The map viewport fills the inner width between the band and the info header, with 8
        // pixels of space at top and bottom.
        listLeft = innerLeft;
        listRight = innerRight;
        listTop = bandTop + 8;
        listBottom = infoHeaderY - 8;
        // List panel bounds; with `bottomY` 302, `menuBottomAlt` is 280, `menuMid` 220, `menuTop`
        // 218 and `menuBottom` 282.
        menuBottom = bottomY - 20;
        menuTop = (menuMid = (menuBottomAlt = bottomY - 2 - 20) - 60) - 2;
        barTop = bottomY - 4 - Gfx.frameHeight(281, 0);
        speakerWidth = 6 + Gfx.frameWidth(281, 0) + 6;
        // `pointBuf` is shared by every point query, so the result is copied out before any other
        // call can overwrite it.
        Gfx.getFramePoint(pointBuf, 261, 0, 0);
        mainMenuX = pointBuf[0];
        mainMenuY = pointBuf[1];
        // Selection brackets stay hidden during loading; state 99 turns them back on when it
        // finishes.
        GameCanvas.setBracketsVisible(false);
        // The rectangle animation starts 1 pixel outside the whole screen, so the first
        // `animateRectTo` shrinks in from full screen.
        GameCanvas.startRectAnimation(-1, -1, parent.getWidth() + 1, parent.getHeight() + 1, -1, -1, parent.getWidth() + 1,
                parent.getHeight() + 1, 200);
        selector = new PopupMenu();
        arrowIcon = Sprites.get(117);
        arrowSelectedIcon = Sprites.get(118);
    }

    // ======================================================================
    //  Navigation / routing
    // ======================================================================

    public final void start(int target) {
        // Target 25 enters the hub directly, but with offer state 0 so `commitState` wraps the hub
        // intro text.
        if (target == 25) {
            target = 7;
            offerStatus = 0;
        }
        // The unlock bonus is armed only for a first launch of the intro sequence; state 4 checks
        // it after the text screen.
        if (target == -1 && !GameCanvas.isUnlocked() && !GameCanvas.isCareerStarted()) {
            bonusPending = true;
        }
        // Every start goes through loading state 99, which reaches `requestedState` only once
        // progress hits 100.
        loadProgress = 0;
        requestedState = target;
        speaker = Gfx.newPopupMenu();
        state = 99;
    }

    public static byte getState() {
        return state;
    }

    public final void pause() { }

    public final void resume() { }

    public final void destroy() {
        // Releases what this screen acquired: the loaded car image, resource group 2, the three
        // sound banks loaded in state 99 and the six text buffers from the constructor.
        GameCanvas parent = this.app;
        if (loadedCar != -1) {
            Gfx.unload(parent.getCarImageId(loadedCar));
        }
        GameCanvas.unloadResources(2L);
        SceneManager sound;
        (sound = this.app.getSceneManager()).stop();
        sound.unload(0);
        sound.unload(6);
        sound.unload(7);
        parent.requestCleanup(false);
        GameCanvas.releaseScratchDialog(priceText);
        GameCanvas.releaseScratchDialog(moneyText);
        GameCanvas.releaseScratchDialog(rewardText);
        GameCanvas.releaseScratchDialog(goalText);
        GameCanvas.releaseScratchDialog(bestText);
        GameCanvas.releaseScratchDialog(distanceText);
    }

    // ======================================================================
    //  Game loop
    // ======================================================================

    public final void update(int elapsed) {
        GameCanvas parent = this.app;

        // Cheat keys
        if (parent.isCheatOn(1) || parent.isCheatOn(0)) {
            if (parent.isCheatOn(1)) {
                GameCanvas.addMoney(1000000);
                refreshMoney();
                parent.clearCheat(1);
            }
            updateSoftKeys();
        }

        // While a popup is up, no screen logic runs; this block only moves the popup from opening
        // to open and from closing to closed as the rectangle animation ends.
        if (isPopupOpen()) {
            if (popupStatus == 0) {
                if (GameCanvas.isRectAnimationDone()) {
                    popupStatus = 1;
                }
            } else if (popupStatus == 2 && GameCanvas.isRectAnimationDone()) {
                popupStatus = -1;
                updateSoftKeys();
            }
        } else {
            // The usual shape per state: phase 0 waits for the enter animation or a time, then
            // `beginPhase`; phase 2 waits for the leave animation, then `commitState`.
            switch (state) {
                // First intro screen: once the rectangle settles it opens the sound popup. Phase 1
                // runs only after that popup closes, then collapses the rectangle and leaves for
                // state 2.
                case 1:
                    if (phase == 0) {
                        if (GameCanvas.isRectAnimationFinished()) {
                            beginPhase();
                            showPopup((byte) 0);
                        }
                    } else if (phase == 1) {
                        GameCanvas.animateRectTo(parent.getCenterX(), parent.getCenterY(), parent.getCenterX(), parent.getCenterY(), 200);
                        changeState((byte) 2);
                    } else if (phase == 2 && GameCanvas.isRectAnimationDone()) {
                        commitState();
                    }
                    break;
                case 2:
                    try {
                        // Splash screen: after the fade-in it shows image 210 for 3000 ms, fades
                        // grey, and unloads the image once the fade ends, since `commitState`
                        // loaded it on entry.
                        if (phase == 0) {
                            if (GameCanvas.isFadeDone()) {
                                System.out.println("corner brack");
                                beginPhase();
                            }
                        } else if (phase == 1) {
                            if (phaseTime >= 3000) {
                                System.out.println("STATE_TIME_EALOGO");
                                changeState((byte) 3);
                                GameCanvas.startFadeGrey();
                            }
                        } else if (phase == 2 && GameCanvas.isFadeDone()) {
                            Gfx.unload(210);
                            System.out.println("unloadImage EALOGO");
                            commitState();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // Second splash, same timing as state 2, for image 84.
                case 3:
                    if (phase == 0) {
                        if (GameCanvas.isFadeDone()) {
                            beginPhase();
                        }
                    } else if (phase == 1) {
                        if (phaseTime >= 3000) {
                            changeState((byte) 4);
                            GameCanvas.startFadeGrey();
                        }
                    } else if (phase == 2 && GameCanvas.isFadeDone()) {
                        Gfx.unload(84);
                        commitState();
                    }
                    break;
                // Text screen: after 3000 ms an armed bonus is spent here, so the unlock is saved
                // before state 5 offers its popup; otherwise it goes straight to the main menu.
                case 4:
                    if (phase == 0) {
                        if (GameCanvas.isFadeDone()) {
                            beginPhase();
                        }
                    } else if (phase == 1) {
                        if (phaseTime >= 3000) {
                            if (bonusPending) {
                                GameCanvas.setUnlocked();
                                parent.saveCareer();
                                bonusPending = false;
                                changeState((byte) 5);
                            } else {
                                changeState((byte) 6);
                            }
                            GameCanvas.startFadeGrey();
                        }
                    } else if (phase == 2 && GameCanvas.isFadeDone()) {
                        commitState();
                    }
                    break;
                // Bonus screen: shows popup 6; a yes in `handleKeys` starts a race, and after a no
                // phase 1 collapses the rectangle and moves to the main menu.
                case 5:
                    if (phase == 0) {
                        if (GameCanvas.isFadeDone()) {
                            showPopup((byte) 6);
                            beginPhase();
                        }
                    } else if (phase == 1) {
                        GameCanvas.animateRectTo(parent.getCenterX(), parent.getCenterY(), parent.getCenterX(), parent.getCenterY(), 200);
                        changeState((byte) 6);
                    } else if (phase == 2 && GameCanvas.isRectAnimationDone()) {
                        commitState();
                    }
                    break;
                case 6:
                    if (phase == 0) {
                        // animateMenu copies phaseTime into tweenElapsed, so the menu becomes
                        // interactive once the slide has run tweenDuration ms.
                        if (tweenElapsed > tweenDuration) {
                            highlightSelection(mainMenu);
                            beginPhase();
                        } else {
                            animateMenu();
                        }
                    } else if (phase == 2 && (nextState != 14 && nextState != 7 || GameCanvas.isFadeDone())) {
                        commitState();
                    }
                    break;
                case 7:
                    // After 800 ms the hub either opens the bottom bar for a pending offer or
                    // highlights the menu item. The offer is closed in phase 1 once the speaker's
                    // closing animation 284 ends.
                    if (phase == 0) {
                        if (phaseTime > 800) {
                            if (offerStatus != -1) {
                                GameCanvas.animateRectTo(leftX - 1, barTop - 1, rightX + 1, bottomY + 1, 400);
                            } else {
                                highlightSelection(hubMenu);
                            }
                            beginPhase();
                        } else {
                            animateMenu();
                        }
                    } else if (phase == 1) {
                        speaker.update(elapsed);
                        // Speaker animation 285 runs once, then loops as 281. Animation 284
                        // ending closes the offer text.
                        if (speaker.currentAnim == 285 && !speaker.active) {
                            speaker.play(281, true, true);
                        } else if (speaker.currentAnim == 284 && !speaker.active && offerStatus != -1) {
                            offerStatus = -1;
                            highlightSelection(hubMenu);
                            updateSoftKeys();
                        }
                    } else if (phase == 2) {
                        // Going back to the main menu waits for both the fade and the rectangle;
                        // any other exit waits a fixed 400 ms while the menu slides off.
                        if (GameCanvas.isFadeDone() && nextState == 6 && GameCanvas.isRectAnimationFinished() || phaseTime > 400 && nextState != 6) {
                            commitState();
                        } else {
                            animateMenu();
                        }
                    }
                    break;
                case 8:
                // Options and text pages do all their work in `handleKeys`; here they only wait
                // for the rectangle and commit on leave.
                case 10:
                case 11:
                    if (phase == 0) {
                        if (GameCanvas.isRectAnimationDone()) {
                            beginPhase();
                        }
                    } else if (phase == 2) {
                        commitState();
                    }
                    break;
                case 12: {
                    Hud store;
                    // The store is driven here through its own key bits: 0x20 and 0x40 step the
                    // page back or forward with wrap-around, 8 or 0x10 switch tab when tabs are
                    // shown, 2 backs out, 1 or 4 confirm. Sub-state 0 browses, 1 asks to open a
                    // link, 2 shows a message.
                    if ((store = parent.getMoreGamesStore()).active) {
                        switch (store.state) {
                            case 0:
                                if ((store.pressedKeys & 0x20) != 0 && store.pages.length > 0) {
                                    store.selected--;
                                    // Stepping back from page 0 wraps to the last page, so with 3
                                    // pages the order is 0, 2, 1, 0.
                                    if (store.selected < 0) {
                                        store.selected = store.pages.length - 1;
                                    }
                                    store.logo = store.pages[store.selected];
                                    store.select(store.selected);
                                } else if ((store.pressedKeys & 0x40) != 0 && store.pages.length > 0) {
                                    store.selected++;
                                    store.selected %= store.pages.length;
                                    store.logo = store.pages[store.selected];
                                    store.select(store.selected);
                                } else if (((store.pressedKeys & 8) != 0 || (store.pressedKeys & 0x10) != 0) && store.pages.length > 0
                                        && store.hasTabs && store.showTabs) {
                                    if (store.tab == 1) {
                                        store.tab = 0;
                                    } else {
                                        store.tab = 1;
                                    }
                                } else if ((store.pressedKeys & 2) != 0) {
                                    store.active = false;
                                } else if ((store.pressedKeys & 1) != 0 || (store.pressedKeys & 4) != 0) {
                                    if (store.tab == 0) {
                                        store.url = store.itemUrls[store.selected];
                                        store.leftLabel = store.labels[7];
                                        store.rightSoftkeyLabel = store.labels[8];
                                        store.state = 1;
                                    } else if (store.tab == 1) {
                                        // The second tab uses the alternate link only when the
                                        // store mode is not 1, and in mode 3 only when that link
                                        // is non-empty; otherwise it shows the message sub-state.
                                        if (store.storeMode != 1 && (store.storeMode != 3
                                                || store.altUrls[store.selected] != null && store.altUrls[store.selected].compareTo("") != 0)) {
                                            store.leftLabel = store.labels[7];
                                            store.rightSoftkeyLabel = store.labels[8];
                                            store.url = store.altUrls[store.selected];
                                            store.state = 1;
                                        } else {
                                            store.leftLabel = null;
                                            store.rightSoftkeyLabel = store.labels[6];
                                            store.state = 2;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if ((store.pressedKeys & 2) != 0) {
                                    store.leftLabel = store.labels[5];
                                    store.rightSoftkeyLabel = store.labels[6];
                                    store.state = 0;
                                } else if ((store.pressedKeys & 1) != 0) {
                                    String url = store.url;
                                    try {
                                        // `platformRequest` hands the link to the device, and
                                        // `notifyDestroyed` ends the MIDlet right after;
                                        // exceptions are ignored so the store stays open.
                                        store.midlet.platformRequest(url);
                                        store.midlet.notifyDestroyed();
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            case 2:
                                if ((store.pressedKeys & 2) != 0) {
                                    store.leftLabel = store.labels[5];
                                    store.rightSoftkeyLabel = store.labels[6];
                                    store.state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Keys are cleared every frame so each press acts once; once the store
                        // goes inactive the screen returns to the main menu.
                        store.pressedKeys = 0;
                    } else {
                        parent.setMoreGamesShown(false);
                        changeState((byte) 6);
                    }
                    break;
                }
                case 13:
                    // Quitting waits for the grey fade started by the quit confirmation.
                    if (!GameCanvas.isFadeRunning()) {
                        parent.quit();
                    }
                    break;
                case 14:
                // Car lists open their panel rectangle 800 ms after entry; leaving for the main
                // menu waits for the fade, other exits wait 400 ms.
                case 19:
                    if (phase == 0) {
                        if (phaseTime > 800) {
                            GameCanvas.animateRectTo(leftX - 1, menuTop - 1, rightX + 1, menuBottom + 1, 200);
                            beginPhase();
                        }
                    } else if (phase == 2 && (GameCanvas.isFadeDone() && nextState == 6 || phaseTime > 400 && nextState != 6)) {
                        commitState();
                    }
                    break;
                case 15:
                case 21:
                    // The map runs the selector and speaker animations in phase 1, swapping the
                    // speaker's one-shot intro for its loop and dropping the offer once the
                    // closing animation ends.
                    if (phase == 0) {
                        if (phaseTime > 800) {
                            GameCanvas.animateRectTo(leftX - 1, bandTop - 1, rightX + 1, bottomY + 1, 200);
                            beginPhase();
                        }
                    } else if (phase == 1) {
                        selector.update(elapsed);
                        speaker.update(elapsed);
                        if (speaker.currentAnim == 285 && !speaker.active) {
                            speaker.play(281, true, true);
                        } else if (speaker.currentAnim == 284 && !speaker.active && offerStatus != -1) {
                            offerStatus = -1;
                            updateSoftKeys();
                        }
                    } else if (phase == 2 && phaseTime > 400 && GameCanvas.isFadeDone()) {
                        commitState();
                    }
                    // Map scrolling runs every frame in any phase; for example, a base of 0, a
                    // target of 80 and 200 of 400 ms gone put `scrollX` at 40. The progress is
                    // held at the limit so it stops growing between moves.
                    scrollProgress += elapsed;
                    int st = FixedMath.fraction(0, scrollLimit, scrollProgress);
                    scrollX = scrollBaseX + FixedMath.mul(st, scrollTargetX - scrollBaseX);
                    scrollY = scrollBaseY + FixedMath.mul(st, scrollTargetY - scrollBaseY);
                    if (scrollProgress > scrollLimit) {
                        scrollProgress = scrollLimit;
                    }
                    break;
                case 17:
                    if (phase == 0) {
                        if (phaseTime > 800) {
                            GameCanvas.animateRectTo(leftX - 1, menuTop - 1, rightX + 1, menuBottom + 1, 200);
                            beginPhase();
                        }
                    } else if (phase == 2 && phaseTime > 400) {
                        commitState();
                    }
                    break;
                case 20:
                    if (phase == 0) {
                        if (phaseTime > 800) {
                            GameCanvas.animateRectTo(leftX - 1, upgradeTop - 1, rightX + 1, bottomY + 1, 200);
                            beginPhase();
                        }
                    } else if (phase == 2 && phaseTime > 400) {
                        commitState();
                    }
                    break;
                case 26:
                    // State 26 is entered through `startRace` with a fade to black; the game
                    // switches over once that fade stops.
                    if (!GameCanvas.isFadeRunning()) {
                        GameCanvas.switchToGame();
                    }
                    break;
                case 27:
                    // Reached from main-menu item 255; once the rectangle has collapsed it opens
                    // shop 0 with selection mode 0.
                    if (phase == 0) {
                        if (GameCanvas.isRectAnimationDone()) {
                            GameScene.setSelectionMode((byte) 0);
                            this.app.openShop(0);
                        }
                    } else if (phase == 2 && GameCanvas.isRectAnimationDone()) {
                        commitState();
                    }
                    break;
                case 99: {
                    Sprites resources = parent.getSprites();
                    // Step 1: count the images flagged for this screen (bit 2 in the second word
                    // of each preloadTable pair).
                    if (loadProgress <= 0) {
                        loadedCount = 0;
                        loadTotal = 0;
                        scanIndex = 0;
                        for (int i = 0; i < parent.preloadCount; i++) {
                            long flags = GameCanvas.preloadTable[(i << 1) + 1];
                            if ((flags & 2L) != 0L) {
                                loadTotal++;
                            }
                        }
                        loadProgress = 10;
                    } else if (loadProgress < 30) {
                        // Step 2 loads at most one image per frame. A load that is not done leaves
                        // `scanIndex` in place, so the same entry is tried again next frame;
                        // unflagged entries are skipped in the same loop.
                        if (waitTicks > 0) {
                            waitTicks -= elapsed;
                        } else {
                            int loaded = 0;
                            while (loaded < 1 && scanIndex < parent.preloadCount) {
                                int entry = scanIndex << 1;
                                int imgId = (int) GameCanvas.preloadTable[entry];
                                long flags = GameCanvas.preloadTable[entry + 1];
                                boolean pending = false;
                                if ((flags & 2L) != 0L) {
                                    if (Gfx.load(resources, imgId)) {
                                        loaded++;
                                        loadedCount++;
                                    } else {
                                        pending = true;
                                    }
                                }
                                if (!pending) {
                                    scanIndex++;
                                    waitTicks = 0;
                                } else {
                                    break;
                                }
                            }
                            // Images fill progress from 10 to 30; for example, 4 of 8 loaded gives
                            // 10 + 80 / 8 = 20.
                            loadProgress = 10 + 20 * loadedCount / loadTotal;
                        }
                    } else if (loadProgress < 97) {
                        loadProgress = 97;
                    } else if (loadProgress < 100) {
                        SceneManager sound;
                        (sound = parent.getSceneManager()).load(0);
                        sound.load(6);
                        sound.load(7);
                        loadProgress = 100;
                    }
                    // `state` is set to -1 in both branches so `changeState` commits at once
                    // instead of starting a leave phase; a request of -1 goes to intro state 1.
                    if (loadProgress >= 100) {
                        try {
                            if (requestedState == -1) {
                                state = (byte) requestedState;
                                changeState((byte) 1);
                            } else {
                                state = -1;
                                changeState((byte) requestedState);
                            }
                            GameCanvas.setBracketsVisible(true);
                            GameCanvas.setFadeSpeed(394758);
                            GameCanvas.startFadeIn();
                            parent.playMusic(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Timers advance after the state logic, so a phase begun this frame starts from 0 and
        // counts this frame's elapsed time on the next call.
        GameCanvas.updateRect(elapsed);
        phaseTime += elapsed;
        idleTicks += elapsed;
        popupTime += elapsed;
    }

    // ======================================================================
    //  Rendering
    // ======================================================================

    private void clearBackground(Graphics g) {
        GameCanvas parent = this.app;
        Gfx.setColor(g, 0);
        g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
    }

    public final void drawMenuBackdrop(Graphics g) {
        GameCanvas parent = this.app;
        int sw = parent.getWidth();
        parent.getHeight();
        // The backdrop keeps its own clock, so the main-menu arrows show only once 500 ms have
        // passed since its first draw.
        if (blinkStart == 0L) {
            blinkStart = System.currentTimeMillis();
        }
        nowMillis = System.currentTimeMillis();
        clearBackground(g);
        if (bgImage == null) {
            bgImage = Sprites.get(114);
        }
        g.drawImage(bgImage, 0, 0, 0);
        Gfx.drawFrame(g, 262, 0, 0, 0);
        // Frame 260 is drawn for the main menu and the options and text screens that overlay it.
        if (state == 6 || state == 8 || state == 10 || state == 11) {
            Gfx.drawFrame(g, 260, 0, 0, 58);
            if (state == 6) {
                // `yOffset` is 16 pixels per menu item beyond 7, so the lower arrow moves down as
                // the list grows; 9 items give 32.
                parent.yOffset = GameCanvas.getMenuSize(mainMenu) - 7 << 4;
                if (nowMillis - blinkStart > 500L) {
                    // The upper arrow is drawn untransformed and the lower one with
                    // `TRANS_ROT180`, both anchored by `BOTTOM|LEFT`.
                    if (parent.leftHeldTimer > 0) {
                        g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 0, 30, 94, 36);
                    } else {
                        g.drawRegion(arrowIcon, 0, 0, 30, 30, 0, 30, 94, 36);
                    }
                    if (parent.rightHeldTimer > 0) {
                        g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 3, 30, 239 + parent.yOffset, 36);
                    } else {
                        g.drawRegion(arrowIcon, 0, 0, 30, 30, 3, 30, 239 + parent.yOffset, 36);
                    }
                }
            }
        }
        // Frame 313 drifts right by one pixel per 10 ms, running from -sw to 3·sw and wrapping; on
        // a 240-pixel screen one pass takes 9600 ms.
        Gfx.drawFrame(g, 313, 0, phaseTime / 10 % (sw << 2) - sw, 0);
    }

    public final void paint(Graphics g) {
        GameCanvas parent = this.app;
        // While loading, only the progress bar is drawn.
        if (state == 99) {
            clearBackground(g);
            parent.drawProgress(g, loadProgress);
            return;
        }
        switch (state) {
            case 1:
                clearBackground(g);
                break;

            case 2:
                clearBackground(g);
                Gfx.drawFrame(g, 151, 0, parent.getCenterX(), parent.getCenterY());
                break;

            case 3:
                clearBackground(g);
                Gfx.drawFrame(g, 271, 0, 0, 0);
                break;

            case 4: {
                // The text is wrapped 10 pixels in from each side and centred vertically by its
                // line count times the line height.
                int textW = parent.getWidth() - 20;
                clearBackground(g);
                parent.wrapText(143, textW);
                int textH = GameCanvas.wrappedLineCount() * GameCanvas.lineHeight(1);
                int textY = parent.getHeight() - textH >> 1;
                GameCanvas.drawWrapped(1, parent.getCenterX(), textY, 17);
                break;
            }

            case 5:
                clearBackground(g);
                break;

            case 6:
                drawMenuBackdrop(g);
                // The menu is drawn as interactive only once the rectangle has settled, the screen
                // is in phase 1 and no popup is up.
                parent.drawMenu(g, tweenX, tweenY, mainMenu, GameCanvas.isRectAnimationDone() && phase == 1 && !isPopupOpen());
                break;

            case 7:
                drawCarBackdrop(g);
                drawBand(g, false, true);
                parent.drawMenu(g, tweenX, tweenY, hubMenu, GameCanvas.isRectAnimationDone() && phase == 1);
                if (parent.leftHeldTimer > 0) {
                    g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 0, 30, 211, 36);
                } else {
                    g.drawRegion(arrowIcon, 0, 0, 30, 30, 0, 30, 211, 36);
                }
                if (parent.rightHeldTimer > 0) {
                    g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 3, 30, 305, 36);
                } else {
                    g.drawRegion(arrowIcon, 0, 0, 30, 30, 3, 30, 305, 36);
                }
                drawBottomBar(g);
                break;

            case 8:
                drawMenuBackdrop(g);
                parent.drawMenu(g, tweenX, tweenY, mainMenu, false);
                parent.drawScanlines(g, true);
                if (phase == 1) {
                    // The options panel uses the same size formula as `openOptions`, so it matches
                    // the rectangle animated there; it is drawn over a dimmed main menu.
                    int boxW = GameCanvas.measureMenu(3, optionsMenu) + 16;
                    int boxH = GameCanvas.getMenuSize(optionsMenu) * GameCanvas.lineHeight(3) + 32 + GameCanvas.titleBarHeight();
                    int boxX = parent.getWidth() - boxW >> 1;
                    parent.drawPanel(g, 22, boxX, tweenY - GameCanvas.titleBarHeight() - 8, boxW, boxH);
                    parent.drawMenu(g, boxX + 8, tweenY, optionsMenu, true);
                    if (parent.leftHeldTimer > 0) {
                        g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 0, 105, 77, 36);
                    } else {
                        g.drawRegion(arrowIcon, 0, 0, 30, 30, 0, 105, 77, 36);
                    }
                    if (parent.rightHeldTimer > 0) {
                        g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 3, 105, 220, 36);
                    } else {
                        g.drawRegion(arrowIcon, 0, 0, 30, 30, 3, 105, 220, 36);
                    }
                }
                break;

            case 10:
            case 11:
                drawMenuBackdrop(g);
                parent.drawMenu(g, tweenX, tweenY, mainMenu, false);
                parent.drawScanlines(g, true);
                if (phase == 1) {
                    parent.drawPagedText(g);
                }
                break;

            case 14:
            case 19:
                drawCarBackdrop(g);
                drawCarListPanel(g);
                break;

            case 15:
            case 21: {
                drawCarBackdrop(g);
                byte tier = cursorTier;
                byte event = cursorEvent;
                int mapW = listRight - listLeft;
                // The money title is hidden on the quick-race map (state 15) and shown on the
                // career map.
                drawBand(g, false, state != 15);
                // The map body is drawn only once the panel rectangle has opened and the screen is
                // interactive.
                if (GameCanvas.isRectAnimationDone() && phase == 1) {
                    Gfx.setColor(g, 115);
                    g.fillRect(leftX, bandTop, rightX - leftX, bottomY - bandTop);
                    Gfx.setColor(g, 114);
                    g.fillRect(leftX, bandTop, rightX - leftX, 1);
                    g.fillRect(leftX, bottomY - 1, rightX - leftX, 1);
                    g.setColor(-16312286);
                    g.fillRect(listLeft, listTop, mapW, listBottom - listTop);
                    // The clip is narrowed to the viewport for tiles and nodes, then restored from
                    // the saved values.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    g.setClip(listLeft, listTop, mapW, listBottom - listTop);
                    int[] pt = pointBuf;
                    // The map origin is offset so the scroll point lands at the viewport centre;
                    // for example, `listLeft` 14, width 212 and `scrollX` 80 give `drawX` 14 - 80
                    // + 106 = 40.
                    int drawX = listLeft - scrollX + (mapW >> 1);
                    int drawY = listTop - scrollY + (listBottom - listTop >> 1);
                    for (int tr = 0; tr < tileMap.length; tr++) {
                        for (int tc = 0; tc < tileMap[0].length; tc++) {
                            Gfx.drawFrame(g, 317, tileMap[tr][tc], drawX + (tc << 4), drawY + (tr << 4));
                        }
                    }
                    // Gated tiers are drawn with the alternate frame `c + tierCount`, then open
                    // tiers, then the cursor tier last so it sits on top.
                    for (byte c = 0; c < parent.getTierCount(); c++) {
                        if (isTierGated(c) && c != cursorTier) {
                            Gfx.drawFrame(g, 314, c + parent.getTierCount(), drawX, drawY);
                        }
                    }
                    for (byte c = 0; c < parent.getTierCount(); c++) {
                        if (!isTierGated(c) && c != cursorTier) {
                            Gfx.drawFrame(g, 314, c, drawX, drawY);
                        }
                    }
                    byte gatedOffset = isTierGated(cursorTier) ? parent.getTierCount() : (byte) 0;
                    Gfx.drawFrame(g, 314, cursorTier + gatedOffset, drawX, drawY);
                    // Outside an offer the cursor tier is always bolded by four 1-pixel shifted
                    // copies; during an offer the copies blink, present for half of every 400 ms.
                    if (offerStatus == -1 || phaseTime % 400 > 200) {
                        Gfx.drawFrame(g, 314, cursorTier + gatedOffset, drawX + 1, drawY);
                        Gfx.drawFrame(g, 314, cursorTier + gatedOffset, drawX - 1, drawY);
                        Gfx.drawFrame(g, 314, cursorTier + gatedOffset, drawX, drawY + 1);
                        Gfx.drawFrame(g, 314, cursorTier + gatedOffset, drawX, drawY - 1);
                    }
                    // Node screen positions are recorded each paint as x, y, tier and race, so
                    // taps can be matched to nodes and passed to `onTap`.
                    parent.hitCount = 0;
                    for (byte c = 0; c < parent.getTierCount(); c++) {
                        for (int r = 0; r < parent.getRaceCount(c); r++) {
                            // Frame 1 is a plain race, 3 the tier's last race, each one higher
                            // once won, and 0 overrides them all for a locked race.
                            int nodeFrame = 1;
                            Gfx.getFramePoint(pt, 314, c, r);
                            if (r == parent.getRaceCount(c) - 1) {
                                nodeFrame = 3;
                            }
                            if (GameCanvas.isRaceDone(c, (byte) r)) {
                                nodeFrame++;
                            }
                            if (isCellLocked(c, (byte) r)) {
                                nodeFrame = 0;
                            }
                            // Remember node positions for hit testing
                            parent.hitTargets[parent.hitCount][0] = drawX + pt[0];
                            parent.hitTargets[parent.hitCount][1] = drawY + pt[1];
                            parent.hitTargets[parent.hitCount][2] = c;
                            parent.hitTargets[parent.hitCount][3] = r;
                            parent.hitCount++;
                            // A node is hidden during the off half of the blink only on the cursor
                            // tier. In hint mode that applies to last-race nodes, with the hint
                            // lock to plain nodes, and during an offer without either to every
                            // unlocked node.
                            if (offerStatus == -1 && !hintMode || nodeFrame == 0 || c != cursorTier || hintMode && nodeFrame != 3
                                    || hintLock && nodeFrame != 1 || phaseTime % 400 > 200) {
                                Gfx.drawFrame(g, 316, nodeFrame, drawX + pt[0], drawY + pt[1]);
                            }
                        }
                    }
                    // The selector sits on the cursor node and is hidden while an offer plays.
                    Gfx.getFramePoint(pt, 314, tier, event);
                    if (offerStatus == -1) {
                        selector.draw(g, drawX + pt[0], drawY + pt[1]);
                    }
                    g.setClip(clipX, clipY, clipW, clipH);
                    Gfx.setColor(g, 112);
                    // A 1-pixel border is drawn just outside the viewport after the clip is
                    // restored.
                    g.fillRect(listLeft, listTop - 1, mapW, 1);
                    g.fillRect(listLeft, listTop + listBottom - listTop, mapW, 1);
                    g.fillRect(listLeft - 1, listTop, 1, listBottom - listTop);
                    g.fillRect(listLeft + mapW, listTop, 1, listBottom - listTop);
                    int lineY = infoTop + 2;
                    Gfx.setColor(g, 114);
                    g.fillRect(leftX, infoRuleY, rightX - leftX, 1);
                    GameCanvas.drawStripes(g, leftX, infoTop, rightX - leftX, 15, 3, 117, 115);
                    byte raceType;
                    // The race type picks the icon frame `raceType + 2` and which info rows show;
                    // each row is 15 pixels below the last.
                    short raceTypeName = GameCanvas.getRaceTypeIcon(raceType = parent.getRaceType(tier, event));
                    int iconLeft = innerLeft;
                    int iconRight = innerRight;
                    int labelW = GameCanvas.measureText(18, 1);
                    int iconX = iconLeft;
                    int iconW = Gfx.frameWidth(312, 1);
                    Gfx.drawFrame(g, 312, 1, iconX, infoHeaderY);
                    Gfx.drawFrame(g, 312, raceType + 2, iconX, infoHeaderY);
                    parent.drawText(parent.getTierNameId(tier), 3, iconX + iconW + 2, infoHeaderY, 20);
                    parent.drawText(raceTypeName, 1, iconX + iconW + 2, infoHeaderY + GameCanvas.lineHeight(3), 20);
                    if (isCellLocked(cursorTier, cursorEvent)) {
                        Gfx.drawFrame(g, 318, 0, iconRight - Gfx.frameWidth(318, 0), infoHeaderY + 15);
                    }
                    // Distance shows for race types 0, 1, 2 and 6; the number is right-aligned
                    // short of the unit label so the label fits after it.
                    if (raceType == 0 || raceType == 2 || raceType == 1 || raceType == 6) {
                        parent.drawText(17, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(distanceText, 1, iconRight - labelW, lineY, 24);
                        parent.drawText(18, 1, iconRight, lineY, 24);
                        lineY += 15;
                    }
                    // The goal buffer holds money for type 4, a time for type 3 and a lap count
                    // for types 0 and 2, as filled by `formatEventInfo`.
                    if (raceType == 4) {
                        parent.drawText(242, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(goalText, 1, iconRight, lineY, 24);
                        lineY += 15;
                    }
                    if (raceType == 3) {
                        parent.drawText(244, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(goalText, 1, iconRight, lineY, 24);
                        lineY += 15;
                    }
                    if (raceType == 0 || raceType == 2) {
                        parent.drawText(34, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(goalText, 1, iconRight, lineY, 24);
                        lineY += 15;
                    }
                    // The best-result row uses label 77 for type 4 and 78 for all others, since
                    // `formatEventInfo` stores money or a time there.
                    if (raceType == 4) {
                        parent.drawText(77, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(bestText, 1, iconRight, lineY, 24);
                    } else {
                        parent.drawText(78, 1, iconLeft, lineY, 20);
                        GameCanvas.drawDialog(bestText, 1, iconRight, lineY, 24);
                    }
                    GameCanvas.drawDialog(rewardText, 1, iconRight, infoHeaderY, 24);
                }
                drawBottomBar(g);
                break;
            }

            case 17:
                drawCarBackdrop(g);
                drawCarListPanel(g);
                break;

            case 20:
                drawCarBackdrop(g);
                try {
                    short upgradeIdx = GameCanvas.getMenuSelection(upgradeMenu);
                    int slotW = Gfx.frameWidth(272, 0);
                    int slotH = Gfx.frameHeight(272, 0);
                    // Four categories outside first launch and five on it, matching the list
                    // length `buildUpgradeMenu` builds.
                    int categoryCount = 5;
                    if (!GameScene.isFirstLaunch()) {
                        categoryCount--;
                    }
                    byte car = GameCanvas.getCareerCar();
                    drawBand(g, true, true);
                    // The panel is also drawn while a popup is up, so the purchase or info popup
                    // sits over it.
                    if (GameCanvas.isRectAnimationDone() && phase == 1 || popupStatus != -1) {
                        Gfx.setColor(g, 115);
                        g.fillRect(leftX, upgradeTop, rightX - leftX, upgradeMidY - upgradeTop);
                        g.fillRect(leftX, lowerY, rightX - leftX, bottomY - lowerY);
                        Gfx.setColor(g, 114);
                        g.fillRect(leftX, upgradeTop, rightX - leftX, 1);
                        g.fillRect(leftX, bottomY - 1, rightX - leftX, 1);
                        Gfx.setColor(g, 110);
                        g.fillRect(leftX, upgradeMidY, rightX - leftX, upgradeBottomY - upgradeMidY);
                        GameCanvas.drawStripes(g, leftX, upgradeBottomY, rightX - leftX, 15, 2, 117, 115);
                        parent.drawText(GameCanvas.getSelectedItem(upgradeMenu), 3, innerLeft, upgradeTop + 2, 20);
                        // Left and right arrows are the same sprite drawn with `TRANS_ROT270` and
                        // `TRANS_ROT90`.
                        if (parent.upTimer > 0) {
                            g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 6, 1, 269, 36);
                        } else {
                            g.drawRegion(arrowIcon, 0, 0, 30, 30, 6, 1, 269, 36);
                        }
                        if (parent.downTimer > 0) {
                            g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 5, 209, 269, 36);
                        } else {
                            g.drawRegion(arrowIcon, 0, 0, 30, 30, 5, 209, 269, 36);
                        }
                        for (int u = 0; u < categoryCount; u++) {
                            // Slots are spaced one slot width plus 8 pixels apart, starting 26
                            // pixels in from the inner edge.
                            int slotX = innerLeft + u * (slotW + 8) + 26;
                            Gfx.drawFrame(g, 272, u == upgradeIdx ? 1 : 0, slotX, upgradeMidY + 2);
                            // On first launch the last slot shows the icon whose
                            // `IconTable.frameIds` entry is 8. Otherwise slots 0 and 1 show the
                            // icons for entries 2 and 3 with the icon for entry 113 centred over
                            // them.
                            if (GameScene.isFirstLaunch()) {
                                if (u == categoryCount - 1) {
                                    Image upgradeIcon = null;
                                    for (int imageSlot = 0; imageSlot < 177; imageSlot++) {
                                        if (IconTable.frameIds[imageSlot] == 8) {
                                            upgradeIcon = Gfx.getImage(imageSlot);
                                            break;
                                        }
                                    }
                                    g.drawImage(upgradeIcon, slotX + 1, upgradeMidY + 2 + 1, 0);
                                } else {
                                    Gfx.drawFrame(g, 272, u + 2, slotX, upgradeMidY + 2);
                                }
                            } else {
                                Gfx.drawFrame(g, 272, u + 2, slotX, upgradeMidY + 2);
                                if (u == 0 || u == 1) {
                                    int imageSlot = 0;
                                    Image categoryIcon = null;
                                    if (u == 0) {
                                        for (; imageSlot < 177; imageSlot++) {
                                            if (IconTable.frameIds[imageSlot] == 2) {
                                                categoryIcon = Gfx.getImage(imageSlot);
                                                break;
                                            }
                                        }
                                    }
                                    if (u == 1) {
                                        for (; imageSlot < 177; imageSlot++) {
                                            if (IconTable.frameIds[imageSlot] == 3) {
                                                categoryIcon = Gfx.getImage(imageSlot);
                                                break;
                                            }
                                        }
                                    }
                                    g.drawImage(categoryIcon, slotX + 1, upgradeMidY + 2 + 1, 0);
                                    Image lockIcon = null;
                                    for (int lockSlot = 0; lockSlot < 177; lockSlot++) {
                                        if (IconTable.frameIds[lockSlot] == 113) {
                                            lockIcon = Gfx.getImage(lockSlot);
                                            break;
                                        }
                                    }
                                    int frameW = Gfx.frameWidth(272, u + 2);
                                    int frameH = Gfx.frameHeight(272, u + 2);
                                    // The overlay is centred in the slot frame; the minus one
                                    // offsets its own size.
                                    int offsetX = lockIcon.getWidth() - 1;
                                    int offsetY = lockIcon.getHeight() - 1;
                                    g.drawImage(lockIcon, slotX + (frameW - offsetX >> 1), upgradeMidY + 2 + (frameH - offsetY >> 1), 0);
                                }
                            }
                            // One 3x3 pip per level sits 5 pixels apart under the slot; a car at
                            // level 2 of 4 lights pips 0 and 1.
                            int maxLevels = GameCanvas.getUpgradePartIds()[u].length;
                            byte level = GameCanvas.getUpgradeLevel(GameCanvas.getCareerCar(), u);
                            // For the fifth slot on first launch, ownedLevels collects the first
                            // three levels that GameScene marks unlocked. Unused entries stay
                            // above maxLevels.
                            int[] ownedLevels = {maxLevels + 1, maxLevels + 1, maxLevels + 1};
                            // The first three unlocked levels fill the three entries; for example,
                            // flags set at 1 and 3 give {1, 3, maxLevels+1}, so the third matches
                            // no pip.
                            if (GameScene.isFirstLaunch() && u == categoryCount - 1) {
                                for (int lv = 0; lv < maxLevels; lv++) {
                                    if (GameScene.unlocked[lv]) {
                                        for (int li = 0; li < ownedLevels.length; li++) {
                                            if (ownedLevels[li] > maxLevels) {
                                                ownedLevels[li] = lv;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            for (int lv = 0; lv < maxLevels; lv++) {
                                if (GameScene.isFirstLaunch()) {
                                    if (u != categoryCount - 1) {
                                        if (lv <= level - 1) {
                                            Gfx.setColor(g, 100);
                                        } else {
                                            Gfx.setColor(g, 112);
                                        }
                                    } else if (lv == ownedLevels[0] || lv == ownedLevels[1] || lv == ownedLevels[2]) {
                                        Gfx.setColor(g, 100);
                                    } else {
                                        Gfx.setColor(g, 112);
                                    }
                                } else if (lv <= level - 1) {
                                    Gfx.setColor(g, 100);
                                } else {
                                    Gfx.setColor(g, 112);
                                }
                                g.fillRect(slotX + 2 + lv * 5, upgradeMidY + 2 + slotH + 1, 3, 3);
                            }
                        }
                        // With levels left, the footer names the next part and its cost, the table
                        // price times the car's upgrade base; the first-launch shop slot shows
                        // text 255 instead, and text 246 shows once all levels are bought.
                        if (getRemainingCount() > 0) {
                            short upItem = GameCanvas.getMenuSelection(upgradeMenu);
                            if (GameScene.isFirstLaunch() && upItem == 4) {
                                parent.drawText(255, 1, innerLeft, upgradeBottomY + 1, 20);
                            } else {
                                int[][] prices = GameCanvas.getUpgradeCosts();
                                byte curLevel = GameCanvas.getUpgradeLevel(car, upgradeIdx);
                                int multiplier = parent.getCarUpgradeBase(car);
                                int cost = FixedMath.mul(prices[upgradeIdx][curLevel], multiplier);
                                parent.drawText(245, 1, innerLeft, upgradeBottomY + 1, 20);
                                parent.drawText(GameCanvas.getUpgradePartIds()[upgradeIdx][curLevel], 1, innerLeft, upgradeBottomY + 15 + 1, 20);
                                // The price buffer is borrowed and returned within the frame, so
                                // the fixed buffers stay untouched.
                                Dialog valueLabel = GameCanvas.scratchDialog();
                                parent.formatMoney(cost, valueLabel);
                                GameCanvas.drawDialog(valueLabel, 1, innerRight, upgradeBottomY + 15 + 1, 12);
                                GameCanvas.releaseScratchDialog(valueLabel);
                            }
                        } else {
                            parent.drawText(246, 1, innerLeft, upgradeBottomY + 1, 20);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                break;

            case 27:
                clearBackground(g);
                break;

            default:
                break;
        }
        // An open popup is drawn over the screen: the animated rectangle gives a 1-pixel border in
        // colour 112 around a fill in colour 110, with the wrapped text centred 6 pixels below the
        // computed box top.
        if (isPopupOpen() && popupStatus == 1) {
            int screenW = parent.getWidth();
            int leading = GameCanvas.getFontLeading(0);
            int lineH = GameCanvas.lineHeight(0);
            int boxH = GameCanvas.slotLineCount(1) * lineH - leading + 12;
            int boxTop = parent.getHeight() - boxH >> 1;
            parent.drawScanlines(g, true);
            int bx = GameCanvas.getRectX() + 1;
            int by = GameCanvas.getRectY() + 1;
            int bw = GameCanvas.getRectWidth() - 2;
            int bh = GameCanvas.getRectHeight() - 2;
            Gfx.setColor(g, 112);
            g.fillRect(bx, by, bw, bh);
            Gfx.setColor(g, 110);
            g.fillRect(bx + 1, by + 1, bw - 2, bh - 2);
            if (popupStatus == 1) {
                GameCanvas.drawSlot(1, 0, screenW >> 1, boxTop + 6, 17);
            }
        }
        // Brackets are hidden during enter and leave phases and while the popup rectangle is
        // opening or closing.
        if (!isTransitioning() && popupStatus != 0 && popupStatus != 2) {
            parent.drawBrackets(g);
        }
    }

    // ======================================================================
    //  Panel drawing helpers
    // ======================================================================

    private void drawBottomBar(Graphics g) {
        GameCanvas parent = this.app;
        int barX = leftX;
        // The hub uses the bar's own top, and the map puts the bar over the info header.
        int barY = state == 7 ? barTop : infoHeaderY;
        int barW = rightX - leftX;
        // The bar height always runs from barTop to bottomY, even when barY is infoHeaderY.
        int barH = bottomY - barTop;
        // Offer text starts right of the speaker frame with 2 pixels on each side.
        int contentPad = 2 + Gfx.frameWidth(281, 0) + 2;
        // The offer shows only in phase 1 after the rectangle has reached the bar.
        if (offerStatus != -1 && phase == 1 && GameCanvas.isRectAnimationDone()) {
            parent.drawPanel(g, -1, barX, barY, barW, barH);
            speaker.draw(g, barX + 2, barY + 2);
            // Shows one page of the offer text, starting at offerPage·offerPageLines.
            GameCanvas.drawWrappedRange(1, barX + contentPad, barY + 2, 20, offerPage * offerPageLines, offerPageLines);
        }
    }

    private boolean isSelectedCarAvailable(short[] menu) {
        // Car 7 is always open. Other cars above the limit for the first open tier are closed
        // unless cheat 0 is on; for example, at tier 1 the limit is 4, so car 5 is closed. A null
        // menu or an unknown car counts as open.
        GameCanvas parent = this.app;
        if (menu != null) {
            byte car = parent.indexOfCar(GameCanvas.getSelectedItem(menu));
            int tier = parent.firstOpenTier();
            if (car == 7) {
                return true;
            }
            if (car != -1 && car > slotLimits[tier] && !parent.isCheatOn(0)) {
                return false;
            }
        }
        return true;
    }

    private void drawCarListPanel(Graphics g) {
        GameCanvas parent = this.app;
        int sw = parent.getWidth();
        // The quick-race list has no money title; the other lists show it.
        if (state == 14) {
            drawBand(g, true, false);
        } else {
            drawBand(g, true, true);
        }
        if (GameCanvas.isRectAnimationDone() && phase == 1 || popupStatus != -1) {
            // The dealer reserves a 15-pixel row above the list for the price; `layoutList`
            // subtracts the same 15 so the visible rows still fit.
            int contentPad = state == 17 ? 15 : 0;
            Gfx.setColor(g, 115);
            g.fillRect(leftX, menuTop, rightX - leftX, menuBottom - menuTop);
            GameCanvas.drawStripes(g, leftX, menuMid, rightX - leftX, 15, 4, 115, 117);
            Gfx.setColor(g, 114);
            g.fillRect(leftX, menuTop, rightX - leftX, 1);
            g.fillRect(leftX, menuBottom - 1, rightX - leftX, 1);
            parent.drawCarList(g, innerLeft, menuMid + contentPad, menuBottom - menuTop - contentPad, currentMenu, sw - innerLeft - 8);
            // Scroll arrows appear only when the list has more than 9 entries.
            if (currentMenu.length > 9) {
                if (parent.leftHeldTimer > 0) {
                    g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 0, 105, 216, 36);
                } else {
                    g.drawRegion(arrowIcon, 0, 0, 30, 30, 0, 105, 216, 36);
                }
                if (parent.rightHeldTimer > 0) {
                    g.drawRegion(arrowSelectedIcon, 0, 0, 30, 30, 3, 105, 314, 36);
                } else {
                    g.drawRegion(arrowIcon, 0, 0, 30, 30, 3, 105, 314, 36);
                }
            }
            if (state == 17) {
                GameCanvas.drawDialog(priceText, 1, innerRight, menuMid, 24);
                Gfx.setColor(g, 114);
                g.fillRect(leftX, menuTop + contentPad, rightX - leftX, 1);
            }
        }
        // The locked overlay is drawn at the same spot as the car image in drawCarBackdrop.
        if (!isSelectedCarAvailable(currentMenu) && state != 14) {
            Gfx.drawFrame(g, 207, 0, 64, parent.getHeight() - 156);
        }
    }

    // ======================================================================
    //  Grid neighbour computation
    // ======================================================================

    private void computeNeighbors() {
        GameCanvas parent = this.app;
        // Each direction takes the nearest node inside a 90-degree wedge around that axis, so
        // diagonal moves resolve to whichever axis dominates.
        byte tierCount = parent.getTierCount();

        int[] pt;
        Gfx.getFramePoint(pt = pointBuf, 314, cursorTier, cursorEvent);
        int cursorPixelX = pt[0];
        int cursorPixelY = pt[1];

        upTier = cursorTier;
        rightTier = cursorTier;
        downTier = cursorTier;
        leftTier = cursorTier;
        upEvent = cursorEvent;
        rightEvent = cursorEvent;
        downEvent = cursorEvent;
        leftEvent = cursorEvent;

        int downDist = Integer.MAX_VALUE;
        int rightDist = Integer.MAX_VALUE;
        int leftDist = Integer.MAX_VALUE;
        int upDist = Integer.MAX_VALUE;

        // Nearest node inside each diagonal quadrant around the cursor
        for (byte tier = 0; tier < tierCount; tier++) {
            byte eventCount = parent.getRaceCount(tier);
            for (byte event = 0; event < eventCount; event++) {
                Gfx.getFramePoint(pt, 314, tier, event);
                int dx = pt[0] - cursorPixelX;
                int dy = pt[1] - cursorPixelY;
                int distSq = dx * dx + dy * dy;

                // The sum and difference pairs rotate the wedges by 45 degrees: down needs dy >
                // |dx|, right dx > |dy|, left -dx > |dy|, up -dy > |dx|; nodes exactly on a
                // diagonal fall in no wedge.
                int downU =  dx + dy;
                int downV = -dx + dy;
                int rightU =  dx - dy;
                int rightV =  dx + dy;
                int leftU = -dx - dy;
                int leftV = -dx + dy;
                int upU =  dx - dy;
                int upV = -dx - dy;

                // A zero distance skips the cursor node and any node drawn at the same point. For
                // example, from (0,0) a node at (10,3) passes the right test (7 and 13 both
                // positive) with a squared distance of 109.
                if (downU > 0 && downV > 0 && distSq < downDist && distSq > 0) {
                    downDist = distSq;
                    downTier = tier;
                    downEvent = event;
                }
                if (rightU > 0 && rightV > 0 && distSq < rightDist && distSq > 0) {
                    rightDist = distSq;
                    rightTier = tier;
                    rightEvent = event;
                }
                if (leftU > 0 && leftV > 0 && distSq < leftDist && distSq > 0) {
                    leftDist = distSq;
                    leftTier = tier;
                    leftEvent = event;
                }
                if (upU > 0 && upV > 0 && distSq < upDist && distSq > 0) {
                    upDist = distSq;
                    upTier = tier;
                    upEvent = event;
                }
            }
        }
    }

    private boolean isTierGated(byte tier) {
        // Tier 0 is never gated; any other tier is gated until the last race of the tier before it
        // is won.
        GameCanvas parent = this.app;
        int prevTier;
        if ((prevTier = tier - 1) < 0) {
            return false;
        }
        if (!GameCanvas.isRaceDone((byte) prevTier, (byte) (parent.getRaceCount((byte) prevTier) - 1))) {
            return true;
        }
        return false;
    }

    private boolean isCellLocked(byte tier, byte event) {
        GameCanvas parent = this.app;
        boolean locked = false;
        // On the quick-race map only the very first race and races already won are open; on the
        // career map a race is closed when its tier is locked, or when it is type 6 and its tier
        // is not complete.
        if (state == 15) {
            if (tier == 0 && event == 0) {
                locked = false;
            } else {
                locked = !GameCanvas.isRaceDone(tier, event);
            }
        } else if (parent.isTierLocked(tier) || parent.getRaceType(tier, event) == 6 && !parent.isTierComplete(tier)) {
            locked = true;
        }
        // Cheat 0 opens every race on either map.
        if (parent.isCheatOn(0)) {
            locked = false;
        }
        return locked;
    }

    // ======================================================================
    //  Money text
    // ======================================================================

    public final void refreshMoney() {
        app.formatMoney(GameCanvas.getCareerMoney(), moneyText);
    }

    // ======================================================================
    //  Title band and stat bars
    // ======================================================================

    private void drawBand(Graphics g, boolean hasHeader, boolean hasTitle) {
        drawBandFull(g, hasHeader, false, hasTitle, phase);
    }

    public final void drawBandFull(Graphics g, boolean hasHeader, boolean showArrows, boolean hasTitle, byte phase) {
        int sw = this.app.getWidth();
        // The band is centred in the padded top strip; `bandW` is the 0..1 reveal factor with
        // 65536 meaning fully shown.
        int barH = bandH - pad;
        int barY = pad + (barH >> 1);
        int bandW = 65536;
        int middleW = barH;
        int xLeft = centerX;
        int xRight = rightX;
        // Entering maps 400 to 800 ms of `phaseTime` onto the factor, so the band grows during the
        // second half of the 800 ms wait. Leaving maps the first 400 ms onto a shrinking factor.
        if (phase == 0) {
            bandW = FixedMath.fraction(400, 800, phaseTime);
        } else if (phase == 2) {
            bandW = 65536 - FixedMath.fraction(0, 400, phaseTime);
        }
        // The middle strip and money position collapse only on the way to or from the main menu;
        // between other screens only the stats and title slide.
        if (nextState == 6 && phase == 2 || phase == 0 && previousState == 6) {
            middleW = FixedMath.mul(barH, bandW);
            xLeft = FixedMath.mul(centerX, bandW);
            xRight = rightX + (centerRightX - FixedMath.mul(centerRightX, bandW));
        }
        // The stats slide in from off the right edge and the title from off the left; with
        // `centerX` 116 and `leftX` 8, a half factor puts `titleX` at -116 + 62 = -54.
        int statsX = rightX + (centerRightX - FixedMath.mul(centerRightX, bandW));
        int titleX = -centerX + FixedMath.mul(leftX + centerX, bandW);
        if (middleW > 0) {
            int bandOffY = middleW >> 1;
            Gfx.setColor(g, 110);
            g.fillRect(0, barY - bandOffY, sw, middleW);
            Gfx.setColor(g, 100);
            g.fillRect(xLeft, barY - bandOffY, 2, middleW);
            Gfx.setColor(g, 112);
            g.fillRect(0, barY - bandOffY, sw, 1);
            g.fillRect(0, barY + bandOffY, sw, 1);
        }
        GameCanvas.drawSlot(0, 3, titleX, pad + 2, 20);
        if (hasTitle) {
            Dialog money;
            // The money line is strings 94 and 81, a space, then the formatted balance,
            // right-aligned at `xRight`; the buffer is returned at once.
            GameCanvas.appendString(money = GameCanvas.scratchDialog(), 94);
            GameCanvas.appendString(money, 81);
            GameCanvas.appendText(money, " ");
            GameCanvas.appendDialog(money, moneyText);
            GameCanvas.drawDialog(money, 1, xRight, pad + 2 + 1, 24);
            GameCanvas.releaseScratchDialog(money);
        }
        if (hasHeader) {
            int statsY = bandTop;
            int labelX = statsX - 85;
            // Number of stat rows shown, which depends on launch mode and state. It always reads
            // the first rowCount rows of statBars.
            int rowCount = (byte) GameCanvas.getUpgradeIds().length - 1;
            if (GameScene.isFirstLaunch()) {
                if (state != 17 && state != 27 && state != 19 && state != 20 && state != 14) {
                    rowCount++;
                }
                if (state == 17) {
                    rowCount--;
                }
            } else {
                rowCount--;
                if (state != 17 && state != 27) {
                    rowCount++;
                }
            }
            for (byte stat = 0; stat < rowCount; stat++) {
                int rowY = statsY + GameCanvas.lineHeight(1) * stat;
                int labelId = 0;
                switch (stat) {
                    case 0:
                        labelId = 223;
                        break;
                    case 1:
                        labelId = 224;
                        break;
                    case 2:
                        labelId = 226;
                        break;
                    case 3:
                        labelId = 225;
                        break;
                    default:
                        break;
                }
                int current = statBars[stat][0];
                int upgraded = statBars[stat][1];
                int preview = statBars[stat][2];
                // Every row offsets its bar by the width of label 224, so the bars line up in one
                // column.
                int barX = labelX + GameCanvas.measureText(224, 1) + 8;
                int scale = 60 << 16;
                this.app.drawText(labelId, 1, labelX, rowY, 20);
                rowY++;
                Gfx.setColor(g, 110);
                g.fillRect(barX, rowY, 60, 4);
                Gfx.setColor(g, 102);
                // Bar widths are the fractions times 60 pixels. Preview, upgraded and current are
                // drawn in that order so each shorter bar overlays the longer one.
                int upgradedW = FixedMath.mul(upgraded, scale) >> 16;
                int previewW = FixedMath.mul(preview, scale) >> 16;
                // A real gain is widened to at least one pixel; for example, upgraded 0.50 gives
                // 30 pixels, and a preview of 0.51 also rounds to 30, so it is drawn at 31.
                if (preview > upgraded && previewW - upgradedW < 1) {
                    previewW = upgradedW + 1;
                }
                g.fillRect(barX, rowY, previewW, 4);
                Gfx.setColor(g, 84);
                g.fillRect(barX, rowY, upgradedW, 4);
                Gfx.setColor(g, 89);
                g.fillRect(barX, rowY, FixedMath.mul(current, scale) >> 16, 4);
                Gfx.setColor(g, 0);
                // A black outline and a 1-pixel frame in colour 112 surround the 60 by 4 bar.
                g.drawRect(barX - 1, rowY - 1, 61, 5);
                Gfx.setColor(g, 112);
                g.fillRect(barX - 1, rowY - 2, 62, 1);
                g.fillRect(barX - 2, rowY - 1, 1, 6);
                g.fillRect(barX + 60 + 1, rowY - 1, 1, 6);
                g.fillRect(barX - 1, rowY + 4 + 1, 62, 1);
            }
        }
    }

    // ======================================================================
    //  Panel frame
    // ======================================================================

    public final void drawCarBackdrop(Graphics g) {
        GameCanvas parent = this.app;
        parent.getWidth();
        parent.getHeight();
        // Shared backdrop of the hub, car lists, map and upgrade panel; the car frame is drawn at
        // the same place that `drawCarListPanel` puts its locked overlay.
        clearBackground(g);
        if (bgImage == null) {
            bgImage = Sprites.get(114);
        }
        g.drawImage(bgImage, 0, 0, 0);
        Gfx.drawFrame(g, 261, 0, 0, 0);
        // carIconId is set by loadCarImage; it stays -1 until a car has been loaded.
        Gfx.drawFrame(g, carIconId, 0, 64, this.app.getHeight() - 156);
    }

    // ======================================================================
    //  Input
    // ======================================================================

    private boolean isOfferActive() {
        // An offer takes the keys only in the hub and on the career map.
        if (offerStatus != -1 && state == 7 || offerStatus != -1 && state == 21) {
            return true;
        }
        return false;
    }

    /**
     * Input handler. The key bits and soft-key codes are matched against masks by
     * BaseScreen.keyMatches. The popup takes all input first; then any enter/leave phase drops
     * input, then an open offer.
     */
    public final void handleKeys(int keys, int soft) {
        GameCanvas parent = this.app;

        // Popup input
        if (isPopupOpen()) {
            // The popup answers only while fully open; the first key mask gives yes and the second
            // no, and other keys are swallowed.
            boolean answered = false;
            boolean result = false;
            if (popupStatus == 1) {
                if (BaseScreen.keyMatches(keys, soft, 4128, 128)) {
                    result = true;
                    answered = true;
                } else if (BaseScreen.keyMatches(keys, soft, 0, 260)) {
                    result = false;
                    answered = true;
                }
                if (answered) {
                    switch (popupAction) {
                        // Sound popup: the answer directly sets whether the scene manager's sound
                        // is on.
                        case 0:
                            parent.getSceneManager().setEnabled(result);
                            break;
                        case 1:
                            if (result) {
                                startNewCareer();
                            }
                            break;
                        // Reset popup: a yes resets and saves the career, and either answer
                        // animates back to the options panel.
                        case 2:
                            if (result) {
                                parent.resetCareer();
                                parent.saveCareer();
                            }
                            openOptions();
                            break;
                        // Retry popup: a yes restarts the same race as a career or quick race; a
                        // no returns to the hub or main menu to match.
                        case 3:
                            if (result) {
                                if (parent.isCareerRace()) {
                                    startRace(3, true);
                                } else {
                                    startRace(2, true);
                                }
                            } else if (parent.isCareerRace()) {
                                changeState((byte) 7);
                            } else {
                                changeState((byte) 6);
                            }
                            break;
                        // Upgrade popup: a yes buys the next level of the selected category for
                        // the career car, saves, and refreshes bars and money before the rectangle
                        // returns to the panel.
                        case 4:
                            if (result) {
                                byte car = GameCanvas.getCareerCar();
                                short category = GameCanvas.getMenuSelection(upgradeMenu);
                                parent.buyUpgrade(car, category, (byte) (GameCanvas.getUpgradeLevel(car, category) + 1));
                                parent.saveCareer();
                                updateStatBars(GameCanvas.getCareerCar());
                                refreshMoney();
                            }
                            GameCanvas.animateRectTo(leftX - 1, upgradeTop - 1, rightX + 1, bottomY + 1, 200);
                            break;
                        case 5:
                            if (result) {
                                GameCanvas.animateRectTo(-1, -1, parent.getWidth() + 1, parent.getHeight() + 1, 200);
                                startRace(0, false);
                                break;
                            }
                            openOptions();
                            break;
                        case 6:
                            if (result) {
                                GameCanvas.animateRectTo(-1, -1, parent.getWidth() + 1, parent.getHeight() + 1, 200);
                                startRace(0, false);
                            }
                            break;
                        // Info-only popup: no purchase, just the rectangle sent back to the panel
                        // of the state behind it.
                        case 7:
                            switch (state) {
                                case 17:
                                    GameCanvas.animateRectTo(leftX - 1, menuTop - 1, rightX + 1, menuBottom + 1, 200);
                                    break;
                                case 20:
                                    GameCanvas.animateRectTo(leftX - 1, upgradeTop - 1, rightX + 1, bottomY + 1, 200);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Quit popup: a yes fades grey and moves to state 13, which quits once the
                        // fade stops.
                        case 8:
                            if (result) {
                                highlightSelection(mainMenu);
                                GameCanvas.startFadeGrey();
                                changeState((byte) 13);
                                GameCanvas.animateRectTo(0, 0, parent.getWidth(), parent.getHeight(), 200);
                            }
                            break;
                        // Buy-car popup: after the purchase the dealer list shrinks, so the old
                        // cursor is clamped to the new last row; for example, cursor 2 in a list
                        // now 2 long becomes 1.
                        case 9:
                            if (result) {
                                byte car = parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu));
                                parent.buyCar(car);
                                GameCanvas.setCareerCar(car);
                                parent.setSelectedCar(car);
                                parent.saveCareer();
                                short cursor = GameCanvas.getMenuSelection(currentMenu);
                                refreshMoney();
                                buildDealerMenu();
                                if (GameCanvas.getMenuSize(currentMenu) - 1 >= cursor) {
                                    GameCanvas.setMenuSelection(currentMenu, cursor);
                                } else {
                                    GameCanvas.setMenuSelection(currentMenu, (short) (GameCanvas.getMenuSize(currentMenu) - 1));
                                }
                                layoutList(currentMenu);
                                loadCarImage(parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu)));
                                buildDealerMenu();
                            }
                            // Once every car is owned the dealer has nothing left, so the screen
                            // goes back to the hub.
                            if (GameCanvas.getOwnedCount() >= parent.getCarCount()) {
                                changeState((byte) 7);
                            } else {
                                GameCanvas.animateRectTo(leftX - 1, upgradeTop - 1, rightX + 1, bottomY + 1, 200);
                            }
                            GameCanvas.animateRectTo(leftX - 1, menuTop - 1, rightX + 1, menuBottom + 1, 200);
                            break;
                        default:
                            break;
                    }
                    // Every answer starts the closing animation; `update` sets the status to
                    // closed when it ends.
                    popupTime = 0;
                    popupStatus = 2;
                    // A no to most popups puts the highlight back on the main menu; the reset,
                    // race-offer, upgrade and buy-car popups return to their own panels instead.
                    if (!result && popupAction != 2 && popupAction != 5 && popupAction != 4 && popupAction != 9) {
                        highlightSelection(mainMenu);
                    }
                }
            }
            return;
        }

        // Keys are dropped during enter and leave phases so a screen cannot act on menus that are
        // still animating.
        if (isTransitioning()) {
            return;
        }

        if (isOfferActive()) {
            // Each confirm shows the next page; reaching the page count clamps to the last page
            // and plays the closing animation once, after which `update` clears the offer. With 3
            // pages, the third press closes it.
            if (BaseScreen.keyMatches(keys, soft, 4128, 8)) {
                offerPage++;
                if (offerPage >= offerPageCount && offerStatus != 4) {
                    offerPage = offerPageCount - 1;
                    speaker.play(284, true, false);
                    offerStatus = 4;
                }
            }
            return;
        }

        switch (state) {
            case 6:
            case 7:
            case 8: {
                // The main menu, hub and options share navigation; only the main menu and hub move
                // the highlight rectangle, since the options panel draws its own selection.
                short[] items = mainMenu;
                if (state == 6) {
                    items = mainMenu;
                } else if (state == 7) {
                    items = hubMenu;
                } else if (state == 8) {
                    items = optionsMenu;
                }
                if (BaseScreen.keyMatches(keys, soft, 8196, 0)) {
                    GameCanvas.menuPrevious(items);
                    if (state != 8) {
                        highlightSelection(items);
                        return;
                    }
                    break;
                }
                if (BaseScreen.keyMatches(keys, soft, 16640, 0)) {
                    GameCanvas.menuNext(items);
                    if (state != 8) {
                        highlightSelection(items);
                        return;
                    }
                    break;
                }
                if (BaseScreen.keyMatches(keys, soft, 4128, 16)) {
                    selectItem();
                    return;
                }
                // Back from the hub also collapses the highlight onto the hub row as the screen
                // leaves.
                if (BaseScreen.keyMatches(keys, soft, 0, 68)) {
                    cancelSelection();
                    if (state == 7) {
                        highlightMenu(items, leftX, hubMenuY);
                        return;
                    }
                }
                break;
            }
            case 10:
            case 11:
                // Text pages pass keys to the pager; the back key returns to the main menu.
                parent.handlePageKeys(keys);
                if (BaseScreen.keyMatches(keys, soft, 0, 4)) {
                    changeState((byte) 6);
                }
                break;

            case 14:
            case 19: {
                boolean handled = false;
                if (BaseScreen.keyMatches(keys, soft, 8196, 0)) {
                    GameCanvas.menuPrevious(currentMenu);
                    handled = true;
                } else if (BaseScreen.keyMatches(keys, soft, 16640, 0)) {
                    GameCanvas.menuNext(currentMenu);
                    handled = true;
                } else if (BaseScreen.keyMatches(keys, soft, 4128, 16)) {
                    selectItem();
                    GameCanvas.animateRectTo(parent.getCenterX(), menuBottom + menuTop >> 1, parent.getCenterX(), menuBottom + menuTop >> 1, 200);
                } else if (BaseScreen.keyMatches(keys, soft, 0, 68)) {
                    cancelSelection();
                    GameCanvas.animateRectTo(parent.getCenterX(), menuBottom + menuTop >> 1, parent.getCenterX(), menuBottom + menuTop >> 1, 200);
                }
                // Moving in a car list refreshes soft keys, stat bars and the car image for the
                // newly selected car.
                if (handled) {
                    updateSoftKeys();
                    byte car = parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu));
                    updateStatBars(car);
                    loadCarImage(car);
                }
                return;
            }
            case 15:
            case 21: {
                boolean moved = false;
                // Arrow keys jump to the neighbours prepared by `computeNeighbors`; after a move,
                // info, neighbours and the scroll tween are rebuilt around the new cursor.
                if (BaseScreen.keyMatches(keys, soft, 8196, 0)) {
                    cursorTier = upTier;
                    cursorEvent = upEvent;
                    moved = true;
                } else if (BaseScreen.keyMatches(keys, soft, 16640, 0)) {
                    cursorTier = downTier;
                    cursorEvent = downEvent;
                    moved = true;
                } else if (BaseScreen.keyMatches(keys, soft, 32784, 0)) {
                    cursorTier = leftTier;
                    cursorEvent = leftEvent;
                    moved = true;
                } else if (BaseScreen.keyMatches(keys, soft, 65600, 0)) {
                    cursorTier = rightTier;
                    cursorEvent = rightEvent;
                    moved = true;
                } else if (BaseScreen.keyMatches(keys, soft, 4128, 16) && selectable) {
                    selectItem();
                    GameCanvas.animateRectTo(parent.getCenterX(), bottomY + bandTop >> 1, parent.getCenterX(), bottomY + bandTop >> 1, 200);
                } else if (BaseScreen.keyMatches(keys, soft, 0, 68)) {
                    cancelSelection();
                    GameCanvas.animateRectTo(parent.getCenterX(), bottomY + bandTop >> 1, parent.getCenterX(), bottomY + bandTop >> 1, 200);
                }
                if (moved) {
                    formatEventInfo(cursorTier, cursorEvent);
                    computeNeighbors();
                    updateCursorTween();
                    updateSoftKeys();
                }
                return;
            }
            case 17: {
                boolean changed = false;
                if (BaseScreen.keyMatches(keys, soft, 8196, 0)) {
                    // An empty dealer list ignores movement, since it has no car to show.
                    if (!dealerEmpty) {
                        GameCanvas.menuPrevious(currentMenu);
                        changed = true;
                    }
                } else if (BaseScreen.keyMatches(keys, soft, 16640, 0)) {
                    if (!dealerEmpty) {
                        GameCanvas.menuNext(currentMenu);
                        changed = true;
                    }
                } else if (BaseScreen.keyMatches(keys, soft, 4128, 16) && selectable) {
                    selectItem();
                } else if (BaseScreen.keyMatches(keys, soft, 0, 68)) {
                    cancelSelection();
                    GameCanvas.animateRectTo(parent.getCenterX(), menuBottom + menuTop >> 1, parent.getCenterX(), menuBottom + menuTop >> 1, 200);
                }
                if (changed) {
                    byte car = parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu));
                    updateSoftKeys();
                    updatePriceText(car);
                    updateStatBars(car);
                    loadCarImage(car);
                }
                return;
            }
            case 20: {
                boolean interactive = false;
                // Left and right change the upgrade category; the preview bar follows the
                // selection through `updateStatBars`.
                if (BaseScreen.keyMatches(keys, soft, 32784, 0)) {
                    interactive = true;
                    GameCanvas.menuPrevious(upgradeMenu);
                } else if (BaseScreen.keyMatches(keys, soft, 65600, 0)) {
                    interactive = true;
                    GameCanvas.menuNext(upgradeMenu);
                } else if (BaseScreen.keyMatches(keys, soft, 4128, 16) && selectable) {
                    short selected = GameCanvas.getMenuSelection(upgradeMenu);
                    // On first launch the fifth category opens shop 4 instead of the purchase
                    // flow.
                    if (GameScene.isFirstLaunch() && selected == 4) {
                        GameScene.setSelectionMode((byte) 1);
                        this.app.openShop(4);
                    } else {
                        selectItem();
                    }
                } else if (BaseScreen.keyMatches(keys, soft, 0, 68)) {
                    // Back opens shop 1 once, outside first launch, when the panel was not reached
                    // from the hub; the pending flags stop this from repeating, so the next back
                    // returns to the hub.
                    if (!GameScene.isFirstLaunch() && previousState != 7 && !GameScene.pendingRefresh) {
                        GameScene.pendingRefresh = true;
                        GameScene.pendingSave = true;
                        this.app.saveSettings();
                        this.app.openShop(1);
                    } else {
                        cancelSelection();
                        GameCanvas.animateRectTo(parent.getCenterX(), upgradeTop + bottomY >> 1, parent.getCenterX(), upgradeTop + bottomY >> 1, 200);
                    }
                }
                if (interactive) {
                    updateStatBars(GameCanvas.getCareerCar());
                    updateSoftKeys();
                }
                return;
            }
            default:
                break;
        }
    }

    // ======================================================================
    //  Menu selection dispatch
    // ======================================================================

    private void selectItem() {
        GameCanvas parent = this.app;
        switch (state) {
            case 6: {
                short action = GameCanvas.getSelectedItem(mainMenu);
                // Main menu ids: 14 quit, 19 quick-race list, 20 continue career, 21 new career
                // (with a confirmation when one exists), 22 options, 24 and 25 text pages, 26
                // store, 255 state 27.
                switch (action) {
                    case 14:
                        showPopup((byte) 8);
                        return;
                    case 19:
                        parent.collapseRect(200);
                        GameCanvas.startFadeGrey();
                        changeState((byte) 14);
                        return;
                    case 20:
                        parent.collapseRect(200);
                        GameCanvas.startFadeGrey();
                        parent.setSelectedCar(GameCanvas.getCareerCar());
                        changeState((byte) 7);
                        return;
                    case 21:
                        if (GameCanvas.isCareerStarted()) {
                            showPopup((byte) 1);
                            return;
                        }
                        startNewCareer();
                        return;
                    case 22:
                        changeState((byte) 8);
                        return;
                    case 24:
                        changeState((byte) 11);
                        return;
                    case 25:
                        changeState((byte) 10);
                        return;
                    case 26:
                        changeState((byte) 12);
                        return;
                    case 255:
                        parent.collapseRect(200);
                        changeState((byte) 27);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 7: {
                short action = GameCanvas.getSelectedItem(hubMenu);
                // Hub ids: 27 garage, 28 upgrades, 29 career map, 102 dealer. Whatever is chosen,
                // the hub menu slides off to the left.
                switch (action) {
                    case 27:
                        changeState((byte) 19);
                        break;
                    case 28:
                        changeState((byte) 20);
                        break;
                    case 29:
                        changeState((byte) 21);
                        break;
                    case 102:
                        changeState((byte) 17);
                        break;
                    default:
                        break;
                }
                setTweenTarget(innerLeft - parent.getWidth(), hubMenuY);
                highlightMenu(hubMenu, innerLeft, hubMenuY);
                return;
            }
            case 8: {
                short action = GameCanvas.getSelectedItem(optionsMenu);
                short param = GameCanvas.getMenuSelection(optionsMenu);
                switch (action) {
                    case 61: {
                        SceneManager manager;
                        (manager = parent.getSceneManager()).setEnabled(!GameCanvas.isToggleOn(optionsMenu, param));
                        GameCanvas.setToggle(optionsMenu, param, manager.isEnabled());
                        parent.saveSettings();
                        return;
                    }
                    case 62:
                        GameCanvas.setVibrate(!GameCanvas.isToggleOn(optionsMenu, param));
                        // A 50 ms buzz confirms the vibration setting.
                        parent.vibrate(50);
                        GameCanvas.setToggle(optionsMenu, param, GameCanvas.isVibrate());
                        parent.saveSettings();
                        return;
                    case 63:
                        GameCanvas.setMusic(!GameCanvas.isToggleOn(optionsMenu, param));
                        GameCanvas.setToggle(optionsMenu, param, GameCanvas.isMusicOn());
                        parent.saveSettings();
                        return;
                    case 64:
                        showPopup((byte) 5);
                        return;
                    case 144:
                        showPopup((byte) 2);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                // Outside first launch a quick race mutes the scene; returning to the main menu
                // unmutes it and opens shop 1.
                if (!GameScene.isFirstLaunch()) {
                    GameScene.setMuted(true);
                }
                parent.setSelectedCar(parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu)));
                startRace(2, false);
                return;

            case 15:
                // The quick-race map starts a race for the selected car's tier through
                // `pickRaceForTier`; target 3 is the one that uses the cursor.
                startRace(2, false);
                return;

            case 17: {
                short[] menu = currentMenu;
                boolean canAfford;
                if (menu != null) {
                    int money = GameCanvas.getCareerMoney();
                    byte car;
                    // A car is affordable when the career money covers its price; an unknown car
                    // counts as affordable.
                    if ((car = parent.indexOfCar(GameCanvas.getSelectedItem(menu))) != -1 && money < parent.getCarPrice(car)) {
                        canAfford = false;
                    } else {
                        canAfford = true;
                    }
                } else {
                    canAfford = true;
                }
                if (canAfford) {
                    showPopup((byte) 9);
                    return;
                }
                // A car the player cannot afford sends them to shop 3 on first launch and to the
                // info popup otherwise.
                if (GameScene.isFirstLaunch()) {
                    GameScene.setSelectionMode((byte) 2);
                    this.app.openShop(3);
                    return;
                }
                showPopup((byte) 7);
                return;
            }

            case 19: {
                byte car = parent.indexOfCar(GameCanvas.getSelectedItem(currentMenu));
                parent.setSelectedCar(car);
                GameCanvas.setCareerCar(car);
                parent.saveCareer();
                changeState((byte) 7);
                return;
            }

            case 20: {
                short category = GameCanvas.getMenuSelection(upgradeMenu);
                byte car;
                byte level = GameCanvas.getUpgradeLevel(car = GameCanvas.getCareerCar(), category);
                // The price is the cost-table entry for this category at the current level times
                // the car's upgrade base, the same value the footer shows.
                int price = FixedMath.mul(GameCanvas.getUpgradeCosts()[category][level], parent.getCarUpgradeBase(car));
                System.out.println("career Money : " + GameCanvas.getCareerMoney() + " ; UPGRADE_PRICE : " + price + " --------------------");
                if (GameCanvas.getCareerMoney() < price) {
                    if (GameScene.isFirstLaunch()) {
                        GameScene.setSelectionMode((byte) 1);
                        this.app.openShop(3);
                        return;
                    }
                    // Without enough money, categories 0 and 1 go to shop 1 and the rest to the
                    // info popup. With enough, those two categories also go to shop 1, while the
                    // rest get the purchase popup.
                    if (category != 0 && category != 1) {
                        showPopup((byte) 7);
                        return;
                    }
                    GameScene.pendingSave = true;
                    this.app.openShop(1);
                    return;
                }
                if (GameScene.isFirstLaunch()) {
                    showPopup((byte) 4);
                    return;
                }
                if (category != 0 && category != 1) {
                    showPopup((byte) 4);
                    return;
                }
                GameScene.pendingSave = true;
                this.app.openShop(1);
                return;
            }
            case 21:
                if (GameScene.isFirstLaunch()) {
                    startRace(3, false);
                    return;
                }
                // Outside first launch, up to two distinct events are recorded through
                // `GameScene.addSlot`; a recorded event can always be raced. For example, a third
                // new event after two recorded opens shop 1 and requests exit.
                if (GameScene.getCounter() < 2) {
                    GameScene.incrementCounter();
                    GameScene.addSlot(cursorEvent);
                    this.app.saveSettings();
                    startRace(3, false);
                    return;
                }
                if (GameScene.hasSlot(cursorEvent)) {
                    startRace(3, false);
                    return;
                }
                this.app.openShop(1);
                GameScene.requestExit();
                break;
            default:
                break;
        }
    }

    private void cancelSelection() {
        GameCanvas parent = this.app;
        // Every back action plays sound 7 before routing to the parent screen; back from the main
        // menu asks to quit.
        this.app.getSceneManager().playSound(7);
        switch (state) {
            case 6:
                showPopup((byte) 8);
                return;
            case 7:
            case 14:
                GameCanvas.startFadeGrey();
                setTweenTarget(innerLeft - parent.getWidth(), hubMenuY);
                changeState((byte) 6);
                return;
            case 8:
                changeState((byte) 6);
                return;
            case 15:
                changeState((byte) 14);
                return;
            case 17:
            case 19:
                changeState((byte) 7);
                return;
            case 20:
                changeState((byte) 7);
                return;
            case 21:
                changeState((byte) 7);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the cursor directly to the tapped tier and event, then refreshes the info, neighbours,
     * scroll target and soft keys.
     */
    public final void onTap(int tier, int event) {
        cursorTier = (byte) tier;
        cursorEvent = (byte) event;
        formatEventInfo(cursorTier, cursorEvent);
        computeNeighbors();
        updateCursorTween();
        updateSoftKeys();
    }

    // ======================================================================
    //  Stat bar values
    // ======================================================================

    public final void updateStatBars(int car) {
        // Each row gets a current, an upgraded and a preview fraction of its bar range. The
        // upgraded value is left at zero in the quick-race list and state 27.
        GameCanvas parent = this.app;
        int[][] bars;
        int statCount = (bars = this.statBars).length;
        boolean showUpgraded = state != 14;
        if (state == 27) {
            showUpgraded = false;
        }
        boolean previewing = false;
        int selectedLevel = 0;
        // The selected category's level is clamped to the last valid index, so a fully upgraded
        // car previews its top level.
        if (upgradeMenu != null) {
            short category = GameCanvas.getMenuSelection(upgradeMenu);
            if ((selectedLevel = GameCanvas.getUpgradeLevel(car, category)) > GameCanvas.getUpgradePartIds()[category].length - 1) {
                selectedLevel = GameCanvas.getUpgradePartIds()[category].length - 1;
            }
        }
        for (int i = 0; i < statCount; i++) {
            int current = 0;
            int upgraded = 0;
            int preview = 0;
            int upgradeFactor = parent.upgradeFactorFor(i, car);
            int previewFactor = 0;
            // Only the row matching the selected category, and only on the upgrade panel, gets a
            // preview, using the multiplier for one level higher.
            if (state == 20 && GameCanvas.getMenuSelection(upgradeMenu) == i) {
                previewing = true;
                previewFactor = GameCanvas.upgradeMultiplier(i, selectedLevel + 1);
            }
            switch (i) {
                case 0: {
                    int topSpeed = parent.getGearSpeed(car, (byte) (parent.getCarGearCount(car) - 1));
                    // With a range of 150 to 450, a top speed of 300 gives a current value of 0.5,
                    // so the bar fills half its width.
                    current = FixedMath.fraction(speedBarMin, speedBarMax, topSpeed);
                    if (showUpgraded) {
                        upgraded = FixedMath.fraction(speedBarMin, speedBarMax, FixedMath.mul(topSpeed, upgradeFactor));
                    }
                    if (previewing) {
                        preview = FixedMath.fraction(speedBarMin, speedBarMax, FixedMath.mul(topSpeed, previewFactor));
                    }
                    break;
                }
                case 1: {
                    int actual = parent.getFirstGearRatio(car);
                    current = FixedMath.fraction(accelBarMin, accelBarMax, actual);
                    if (showUpgraded) {
                        upgraded = FixedMath.fraction(accelBarMin, accelBarMax, FixedMath.mul(actual, upgradeFactor));
                    }
                    if (previewing) {
                        preview = FixedMath.fraction(accelBarMin, accelBarMax, FixedMath.mul(actual, previewFactor));
                    }
                    break;
                }
                case 2: {
                    int actual = parent.getCarPower(car);
                    current = FixedMath.fraction(powerBarMin, powerBarMax, actual);
                    if (showUpgraded) {
                        upgraded = FixedMath.fraction(powerBarMin, powerBarMax, FixedMath.mul(actual, upgradeFactor));
                    }
                    if (previewing) {
                        preview = FixedMath.fraction(powerBarMin, powerBarMax, FixedMath.mul(actual, previewFactor));
                    }
                    break;
                }
                case 3: {
                    current = 0;
                    // The last row is driven by upgrade level rather than a raw stat: the
                    // quick-race list shows one level and state 27 none.
                    int target = state == 14 ? 65536 : GameCanvas.getUpgradeLevel(car, 3) << 16;
                    if (state == 27) {
                        target = 0;
                    }
                    upgraded = FixedMath.div(target, fullBarLevel);
                    if (previewing) {
                        preview = FixedMath.div(selectedLevel + 1 << 16, fullBarLevel);
                    }
                    break;
                }
                default:
                    break;
            }
            // The flag is cleared so only the matching row previews.
            previewing = false;
            bars[i][0] = current;
            bars[i][1] = upgraded;
            bars[i][2] = preview;
        }
        this.statBars = bars;
    }

    // ======================================================================
    //  Menu builders
    // ======================================================================

    public final void buildMainMenu() {
        GameCanvas parent = this.app;
        short[] items = GameCanvas.createMenu(10);
        boolean hasCareer;
        // Continue appears only with a started career that owns a car; new career shows on first
        // launch or without one. Quick race, options, the text pages and quit are always there.
        if (hasCareer = GameCanvas.isCareerStarted() && GameCanvas.getOwnedCount() > 0) {
            GameCanvas.addMenuItem(items, 20);
        }
        if (GameScene.isFirstLaunch() || !hasCareer) {
            GameCanvas.addMenuItem(items, 21);
        }
        GameCanvas.addMenuItem(items, 19);
        if (GameScene.isFirstLaunch()) {
            GameCanvas.addMenuItem(items, 255);
        }
        GameCanvas.addMenuItem(items, 22);
        GameCanvas.addMenuItem(items, 25);
        GameCanvas.addMenuItem(items, 24);
        Hud store;
        // Store pages load on demand here, since whether item 26 appears depends on the store
        // mode.
        if ((store = parent.getMoreGamesStore()).pages == null) {
            store.load();
        }
        if (store.storeMode != 0) {
            GameCanvas.addMenuItem(items, 26);
        }
        GameCanvas.addMenuItem(items, 14);
        mainMenu = items;
        short selectId = 0;
        // The cursor is placed only when the previous screen is not 14, 17, 19 or 18; there the
        // menu keeps its default selection.
        if (state != 14 && state != 17 && state != 19 && state != 18) {
            // Put the cursor on the entry that leads back to the previous screen
            switch (previousState) {
                case 7:
                    if (GameCanvas.getOwnedCount() < 1) {
                        selectId = 19;
                        break;
                    }
                    if (GameCanvas.getOwnedCount() > 0) {
                        selectId = 20;
                    }
                    break;
                case 8:
                    selectId = 22;
                    break;
                case 10:
                    selectId = 25;
                    break;
                case 11:
                    selectId = 24;
                    break;
                case 12:
                    selectId = 26;
                    break;
                case 14:
                    selectId = 19;
                    break;
                case 17:
                    // Keys 102, 27, 28 and 29 are hub entry ids. They are absent from the main
                    // menu, so selectMenuItem gets an id with no match for these states.
                    selectId = 102;
                    break;
                case 19:
                    selectId = 27;
                    break;
                case 20:
                    selectId = 28;
                    break;
                case 21:
                    selectId = 29;
                    break;
                default:
                    break;
            }
            // When heading for a map, the selection is replaced by `getTierNameId` of the current
            // menu selection.
            if (nextState == 15 || nextState == 21) {
                selectId = parent.getTierNameId(GameCanvas.getMenuSelection(mainMenu));
            }
            GameCanvas.selectMenuItem(mainMenu, selectId);
        }
    }

    public final void layoutTitle(int textId) {
        GameCanvas parent = this.app;
        int titleW;
        // Title width is capped at the space between the left margin and the centre. One more
        // pixel is taken off when `hasSpace` reports the text has a space.
        if ((titleW = GameCanvas.measureText(textId, 3)) > centerX - leftX) {
            titleW = centerX - leftX;
        }
        if (parent.hasSpace(textId)) {
            titleW--;
        }
        GameCanvas.wrapTextSlot(0, textId, 3, titleW);
    }

    private void buildGarageMenu() {
        GameCanvas parent = this.app;
        short cursorSlot = 0;
        byte ownedCount;
        short[] items;
        // The garage lists owned cars with the cursor on the selected one; with none owned it
        // lists car 0 alone.
        if ((ownedCount = GameCanvas.getOwnedCount()) > 0) {
            items = GameCanvas.createMenu(ownedCount);
            for (byte i = 0; i != ownedCount; i++) {
                byte ownedCar = GameCanvas.getOwnedCar(i);
                GameCanvas.addMenuItem(items, parent.getCarId(ownedCar));
                if (ownedCar == parent.getSelectedCar()) {
                    cursorSlot = i;
                }
            }
        } else {
            GameCanvas.addMenuItem(items = GameCanvas.createMenu(1), parent.getCarId(0));
        }
        GameCanvas.setMenuSelection(items, cursorSlot);
        layoutList(items);
        byte car = parent.indexOfCar(GameCanvas.getSelectedItem(items));
        currentMenu = items;
        updateStatBars(car);
        loadCarImage(car);
    }

    public final void highlightSelection(short[] items) {
        GameCanvas parent = this.app;
        // Menu rows are 16 pixels apart, and the rectangle frames the selected row with padding;
        // for example, `tweenY` 100 and row 2 give a frame from y 130 to 142.
        idleTicks = 0;
        if (items != null) {
            int cellW = GameCanvas.measureMenu(3, items);
            int cellY = tweenY + (GameCanvas.getMenuSelection(items) << 4);
            GameCanvas.animateRectTo(tweenX - 6 + 1, cellY - 2, tweenX + cellW + 6, cellY + 10, 200);
            return;
        }
        System.out.println("inside cornerHighlightMenuSelection else ...");
        GameCanvas.animateRectTo(parent.getCenterX(), parent.getCenterY(), parent.getCenterX(), parent.getCenterY(), 200);
    }

    private void highlightMenu(short[] items, int cx, int cy) {
        GameCanvas parent = this.app;
        idleTicks = 0;
        if (items != null) {
            // Unlike `highlightSelection`, this collapses the rectangle to the centre of the
            // selected row over 400 ms, so the brackets shrink onto it.
            int cellW = GameCanvas.measureMenu(3, items);
            int cellY = cy + (GameCanvas.getMenuSelection(items) << 4);
            GameCanvas.animateRectTo(cx + (cellW >> 1), cellY + 5, cx + (cellW >> 1), cellY + 5, 400);
            return;
        }
        GameCanvas.animateRectTo(parent.getCenterX(), parent.getCenterY(), parent.getCenterX(), parent.getCenterY(), 400);
    }

    // ======================================================================
    //  Cursor tween
    // ======================================================================

    private static void updateCursorTween() {
        int[] pt;
        // Restarts scrolling from wherever the view is now toward the cursor node, so a new move
        // mid-scroll continues smoothly over another 400 ms.
        Gfx.getFramePoint(pt = pointBuf, 314, cursorTier, cursorEvent);
        scrollBaseX = scrollX;
        scrollBaseY = scrollY;
        scrollTargetX = pt[0];
        scrollTargetY = pt[1];
        scrollLimit = 400;
        scrollProgress = 0;
    }

    // ======================================================================
    //  Generic tween
    // ======================================================================

    private static void setTween(int fromX, int fromY, int toX, int toY, int duration) {
        // Jumps the menu to the start point and slides it to the end point over the given time.
        tweenFromX = fromX;
        tweenFromY = fromY;
        tweenX = tweenFromX;
        tweenY = tweenFromY;
        tweenToX = toX;
        tweenToY = toY;
        tweenDuration = duration;
        tweenElapsed = 0;
    }

    private static void setTweenTarget(int toX, int toY) {
        // Starts a 400 ms slide from where the menu is now, for menus that leave the screen.
        tweenFromX = tweenX;
        tweenFromY = tweenY;
        tweenToX = toX;
        tweenToY = toY;
        tweenDuration = 400;
        tweenElapsed = 0;
    }

    /**
     * Interpolate the menu position by phaseTime. tweenElapsed then tells update() how far the
     * slide has run.
     */
    private void animateMenu() {
        int t = FixedMath.fraction(0, tweenDuration, phaseTime);
        tweenX = tweenFromX + FixedMath.mul(t, tweenToX - tweenFromX);
        tweenY = tweenFromY + FixedMath.mul(t, tweenToY - tweenFromY);
        tweenElapsed = phaseTime;
    }

    public static void resetTween(int x, int y) {
        // Puts the menu at rest at one point with no slide left to run.
        tweenFromX = x;
        tweenFromY = y;
        tweenToX = x;
        tweenToY = y;
        tweenX = x;
        tweenY = y;
    }

    // ======================================================================
    //  Car dealer list
    // ======================================================================

    private void buildDealerMenu() {
        // The dealer lists every car not owned except car 7. An empty list sets `dealerEmpty` and
        // skips price, image and bars, since there is no selection to show.
        GameCanvas parent = this.app;
        int count;
        short[] items = GameCanvas.createMenu(count = parent.getCarCount());
        for (byte i = 0; i != count; i++) {
            if (!GameCanvas.ownsCar(i) && i != 7) {
                GameCanvas.addMenuItem(items, parent.getCarId(i));
            }
        }
        currentMenu = items;
        layoutList(currentMenu);
        if (GameCanvas.getMenuSize(items) == 0) {
            dealerEmpty = true;
        } else {
            byte car = parent.indexOfCar(GameCanvas.getSelectedItem(items));
            updatePriceText(car);
            loadCarImage(car);
            updateStatBars(car);
        }
        updateSoftKeys();
    }

    /**
     * priceText is kept up to priceLabelLength (the label); the car price is appended after it.
     */
    private void updatePriceText(byte car) {
        Dialog price = GameCanvas.scratchDialog();
        app.formatMoney(app.getCarPrice(car), price);
        priceText.setLength(priceLabelLength);
        priceText.append(price);
        GameCanvas.releaseScratchDialog(price);
    }

    /**
     * Formats prize, distance, target and best result of event (tier, event) into the info text
     * buffers.
     */
    private void formatEventInfo(byte tier, byte event) {
        // The reward is formatted for every event; the other buffers are rewritten only for the
        // race types that display them.
        GameCanvas parent = this.app;
        byte raceId = parent.getRaceTrackIndex(tier, event);
        parent.formatMoney(parent.getRaceReward(tier, event), rewardText);
        byte raceType;
        if ((raceType = parent.getRaceType(tier, event)) == 0 || raceType == 2 || raceType == 1 || raceType == 6) {
            int trackLength = parent.getTrackLength(raceId);
            // Distance is the track length times 296 in fixed point, multiplied by the lap count
            // when the race has laps.
            int distance = FixedMath.mul(trackLength, 296);
            byte laps;
            if ((laps = parent.getRaceLaps(tier, event)) > 0) {
                distance *= laps;
            }
            parent.formatNumber(distance >> 16, false, distanceText);
            GameCanvas.appendString(distanceText, 82);
            // First decimal of the 16.16 fixed-point value
            parent.appendNumber(distanceText, (distance & 0xFFFF) / 6554);
            GameCanvas.appendText(distanceText, " ");
        }
        if (raceType == 4) {
            parent.formatMoney(parent.getRaceGoal(tier, event), goalText);
        }
        if (raceType == 3) {
            // The goal is stored in seconds and the formatter takes milliseconds.
            parent.formatTime(parent.getRaceGoal(tier, event) * 1000, 1, goalText);
        }
        if (raceType == 0 || raceType == 2) {
            byte laps;
            if ((laps = parent.getRaceLaps(tier, event)) > 0) {
                parent.formatNumber(laps, false, goalText);
            } else {
                goalText.setLength(0);
                GameCanvas.appendString(goalText, 79);
            }
        }
        int best;
        // No best result yet shows string 79; type 4 stores money and every other type a time.
        if ((best = GameCanvas.getBestTime(raceId)) <= 0) {
            GameCanvas.setString(bestText, 79);
            return;
        }
        if (raceType == 4) {
            parent.formatMoney(GameCanvas.getBestTime(raceId), bestText);
            return;
        }
        parent.formatTime(best, 1, bestText);
    }

    // ======================================================================
    //  Career upgrade view
    // ======================================================================

    public final void buildUpgradeMenu() {
        GameCanvas parent = this.app;
        // The old list is zeroed and dropped, so each call builds a fresh list from the id table.
        if (upgradeMenu != null) {
            for (int i = 0; i < upgradeMenu.length; i++) {
                upgradeMenu[i] = 0;
            }
        }
        upgradeMenu = null;
        if (upgradeMenu == null) {
            short[] allItems;
            int len = (allItems = GameCanvas.getUpgradeIds()).length;
            // Outside first launch the last category id is left out, matching the four slots drawn
            // in `paint`.
            if (!GameScene.isFirstLaunch()) {
                len--;
            }
            short[] filtered = GameCanvas.createMenu(len);
            for (int filterIdx = 0; filterIdx != len; filterIdx++) {
                GameCanvas.addMenuItem(filtered, allItems[filterIdx]);
            }
            upgradeMenu = filtered;
        }
        updateStatBars((byte) parent.getSelectedCar());
        updateSoftKeys();
        layoutTitle(95);
        GameCanvas.animateRectTo(parent.getCenterX(), upgradeTop + bottomY >> 1, parent.getCenterX(), upgradeTop + bottomY >> 1, 200);
    }

    // ======================================================================
    //  Menu helpers
    // ======================================================================

    private void layoutList(short[] items) {
        // Visible rows are the panel height less the dealer's price row, divided by the row
        // height; for example, 60 pixels at 15 per row shows 4, and a selection of 6 scrolls to 3
        // so it sits on the last row.
        int rowHeight = GameCanvas.lineHeight(1);
        GameCanvas.setMenuVisible(items, (menuBottomAlt - menuMid - (state == 17 ? 15 : 0)) / rowHeight);
        if (GameCanvas.getMenuSelection(items) >= GameCanvas.getMenuVisible(items)) {
            GameCanvas.setMenuScroll(items, (short) (GameCanvas.getMenuSelection(items) - (GameCanvas.getMenuVisible(items) - 1)));
        }
    }

    // ======================================================================
    //  State transitions
    // ======================================================================

    public final void changeState(byte target) {
        // Asking for the current state does nothing. From the start state or the store the change
        // commits at once; otherwise the leave phase begins and `update` commits it later.
        if (state == target) {
            return;
        }
        phaseTime = 0;
        nextState = target;
        if (state != -1 && state != 12) {
            phase = 2;
            return;
        }
        commitState();
    }

    private boolean isTransitioning() {
        if (phase != 0 && phase != 2) {
            return false;
        }
        return true;
    }

    private void openOptions() {
        GameCanvas parent = this.app;
        // The list is built once with three toggles taken from the live settings, then kept.
        if (optionsMenu == null) {
            short[] items;
            GameCanvas.addToggleItem(items = GameCanvas.createMenu(5), 61, true, parent.getSceneManager().isEnabled());
            GameCanvas.addToggleItem(items, 62, true, GameCanvas.isVibrate());
            GameCanvas.addToggleItem(items, 63, true, GameCanvas.isMusicOn());
            GameCanvas.addMenuItem(items, 64);
            GameCanvas.addMenuItem(items, 144);
            optionsMenu = items;
        }
        // The rectangle is sent to the same box `paint` draws for state 8, 1 pixel outside it.
        int boxW = GameCanvas.measureMenu(3, optionsMenu) + 16;
        int boxH = GameCanvas.getMenuSize(optionsMenu) * GameCanvas.lineHeight(3) + 32 + GameCanvas.titleBarHeight();
        int boxX = parent.getWidth() - boxW >> 1;
        int boxY = tweenY - GameCanvas.titleBarHeight() - 8;
        GameCanvas.animateRectTo(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, 200);
    }

    // ======================================================================
    //  Lifecycle commit
    // ======================================================================

    private void commitState() {
        GameCanvas parent = this.app;
        // `previousState` is taken before the switch, so entry code can tell where the player came
        // from.
        previousState = state;
        state = nextState;
        phase = 0;
        phaseTime = 0;
        idleTicks = 0;
        switch (state) {
            case 1:
                // The intro opens with the rectangle collapsing from the full screen to the
                // centre.
                GameCanvas.startRectAnimation(0, 0, parent.getWidth(), parent.getHeight(), parent.getCenterX(), parent.getCenterY(),
                        parent.getCenterX(), parent.getCenterY(), 400);
                break;
            case 2:
                System.out.println("fadein_2");
                GameCanvas.startFadeIn();
                Gfx.load(parent.getSprites(), 210);
                GameCanvas.animateRectTo(0, 0, parent.getWidth(), parent.getHeight(), 400);
                break;
            case 3:
                Gfx.load(parent.getSprites(), 84);
                GameCanvas.startFadeIn();
                System.out.println("fadein_3");
                break;
            case 4:
                GameCanvas.startFadeIn();
                System.out.println("fadein_4");
                break;
            case 5:
                GameCanvas.startFadeIn();
                System.out.println("fadein_9");
                break;
            case 6: {
                int menuX = mainMenuX;
                int menuY = mainMenuY;
                buildMainMenu();
                // After the intro screens, or coming back from the quick-race list or hub, the
                // menu slides up from the screen bottom over 1000 ms with a fade-in; from other
                // screens it appears at rest.
                if (previousState != 4 && previousState != 2 && previousState != 3 && previousState != 14 && previousState != 7) {
                    resetTween(menuX, menuY);
                } else {
                    GameCanvas.startFadeIn();
                    System.out.println("fadein_6");
                    setTween(menuX, parent.getHeight(), menuX, menuY, 1000);
                }
                highlightMenu(mainMenu, menuX, menuY);
                // A mute set when a quick race started is undone here, and shop 1 opens.
                if (!GameScene.isFirstLaunch() && GameScene.isMuted()) {
                    GameScene.setMuted(false);
                    this.app.openShop(1);
                }
                break;
            }
            case 7: {
                parent.setSelectedCar(GameCanvas.getCareerCar());
                short[] items;
                if (hubMenu == null) {
                    items = GameCanvas.createMenu(4);
                } else {
                    GameCanvas.resetMenu(items = hubMenu);
                }
                // Hub order: map, garage, dealer (only while cars remain to buy), upgrades.
                GameCanvas.addMenuItem(items, 29);
                GameCanvas.addMenuItem(items, 27);
                if (GameCanvas.getOwnedCount() != parent.getCarCount()) {
                    GameCanvas.addMenuItem(items, 102);
                }
                GameCanvas.addMenuItem(items, 28);
                hubMenu = items;
                byte car = (byte) parent.getSelectedCar();
                refreshMoney();
                loadCarImage(car);
                // The speaker plays its intro once, and `update` switches it to the loop when it
                // ends.
                speaker.play(285, true, false);
                setTween(innerLeft - parent.getWidth(), hubMenuY, innerLeft, hubMenuY, 400);
                if (previousState == 6) {
                    GameCanvas.startFadeIn();
                    System.out.println("fadein_7");
                }
                highlightMenu(hubMenu, innerLeft, hubMenuY);
                layoutTitle(96);
                int textWidth = innerRight - speakerWidth;
                // Only offer state 0 wraps text here, as the hub intro offer.
                switch (offerStatus) {
                    case 0:
                        parent.wrapText(229, textWidth);
                        break;
                    default:
                        break;
                }
                offerPage = 0;
                // offer paging: offerPageLines lines fit per page, and offerPageCount is the page
                // count rounded up. For example, 7 lines at 3 per page gives 3.
                offerPageLines = (bottomY - barTop - 2) / GameCanvas.lineHeight(1);
                offerPageCount = GameCanvas.wrappedLineCount() / offerPageLines;
                if (GameCanvas.wrappedLineCount() % offerPageLines != 0) {
                    offerPageCount++;
                }
                break;
            }
            case 8:
                openOptions();
                break;
            case 10:
                parent.initPagedText(25, 31, parent.getWidth() - 10, parent.getHeight() - 14 - 10);
                GameCanvas.animateRectTo(4, 4, parent.getWidth() - 5 + 1, parent.getHeight() - 14 - 5 + 1, 400);
                break;
            case 11:
                parent.initPagedText(24, 30, parent.getWidth() - 10, parent.getHeight() - 14 - 10);
                GameCanvas.animateRectTo(4, 4, parent.getWidth() - 5 + 1, parent.getHeight() - 14 - 5 + 1, 400);
                break;
            case 12: {
                parent.setMoreGamesShown(true);
                parent.updateLayout();
                Hud store;
                if ((store = parent.getMoreGamesStore()).pages == null) {
                    store.load();
                }
                // Store labels are loaded from resources on every entry, and two of them are
                // pre-wrapped to the store width less 10.
                for (int i = 0; i < store.labels.length; i++) {
                    store.labels[i] = ResourceUtil.getString(store.labelIds[i], null);
                }
                store.selected = 0;
                store.active = true;
                store.state = 0;
                store.select(0);
                ResourceUtil.setFont(store.fonts[0]);
                store.waitLines = ResourceUtil.wrapText(store.labels[0], null, store.width - 10, (short) 124);
                store.errorLines = ResourceUtil.wrapText(store.labels[4], null, store.width - 10, (short) 124);
                // The store skips the enter phase and becomes interactive at once.
                beginPhase();
                break;
            }
            case 14:
            case 19: {
                // Quick race lists only car 0 outside first launch. On first launch it lists cars
                // up to the slot limit of the first open tier, plus car 7 when the bonus is set.
                if (state == 14) {
                    int carCount;
                    short[] items = GameCanvas.createMenu(carCount = parent.getCarCount());
                    if (!GameScene.isFirstLaunch()) {
                        GameCanvas.addMenuItem(items, parent.getCarId(0));
                    } else {
                        for (byte i = 0; i != carCount; i++) {
                            if (i == 7 ? GameScene.isBonus() : i <= slotLimits[parent.firstOpenTier()]) {
                                GameCanvas.addMenuItem(items, parent.getCarId(i));
                            }
                        }
                    }
                    currentMenu = items;
                    layoutList(currentMenu);
                    byte car = parent.indexOfCar(GameCanvas.getSelectedItem(items));
                    updatePriceText(car);
                    loadCarImage(car);
                    updateStatBars(car);
                } else {
                    buildGarageMenu();
                }
                if (previousState == 6) {
                    GameCanvas.startFadeIn();
                    System.out.println("fadein_8");
                }
                GameCanvas.animateRectTo(parent.getCenterX(), menuTop + menuBottom >> 1, parent.getCenterX(), menuTop + menuBottom >> 1, 400);
                layoutTitle(99);
                break;
            }
            case 15:
            case 21:
            case 22:
            case 23: {
                buildGarageMenu();
                byte car = (byte) parent.getSelectedCar();
                updateStatBars(car);
                refreshMoney();
                loadCarImage(car);
                GameCanvas.animateRectTo(parent.getCenterX(), bandTop + bottomY >> 1, parent.getCenterX(), bandTop + bottomY >> 1, 400);
                // Move the cursor onto an open event that is not won yet
                byte tierCount = parent.getTierCount();
                for (byte tier = 0; tier < tierCount; tier++) {
                    byte eventCount = parent.getRaceCount(tier);
                    for (byte event = 0; event < eventCount; event++) {
                        if (!isCellLocked(tier, event) && !GameCanvas.isRaceDone(tier, event)) {
                            cursorTier = tier;
                            cursorEvent = event;
                            break;
                        }
                    }
                }
                // The quick-race map always starts at the first race.
                if (state == 15) {
                    cursorTier = 0;
                    cursorEvent = 0;
                }
                formatEventInfo(cursorTier, cursorEvent);
                computeNeighbors();
                updateCursorTween();
                layoutTitle(97);
                selector.play(315, true, true);
                hintMode = false;
                hintLock = false;
                // States 22 and 23 are entry variants of the career map: both switch to 21, one
                // setting hint mode and the other the hint lock with a tier-specific offer.
                if (state == 23) {
                    state = 21;
                    hintMode = true;
                }
                if (state == 22) {
                    hintLock = true;
                    speaker.play(285, true, false);
                    state = 21;
                    int textWidth = innerRight - speakerWidth;
                    // The offer text and status depend on the cursor tier: tier 3 gives status 1
                    // with text 219 once that tier is cleared and status 3 with text 222 before.
                    // Other tiers leave the offer unset.
                    switch (cursorTier) {
                        case 1:
                            offerStatus = 1;
                            parent.wrapText(220, textWidth);
                            break;
                        case 2:
                            offerStatus = 2;
                            parent.wrapText(221, textWidth);
                            break;
                        case 3:
                            if (parent.isTierCleared(3)) {
                                offerStatus = 1;
                                parent.wrapText(219, textWidth);
                                break;
                            }
                            offerStatus = 3;
                            parent.wrapText(222, textWidth);
                            break;
                        default:
                            break;
                    }
                    offerPage = 0;
                    offerPageLines = (bottomY - barTop - 2) / GameCanvas.lineHeight(1);
                    // Here the page count is always one more than the full pages of lines.
                    offerPageCount = GameCanvas.wrappedLineCount() / offerPageLines + 1;
                }
                break;
            }
            case 17:
                buildDealerMenu();
                GameCanvas.animateRectTo(parent.getCenterX(), menuTop + menuBottom >> 1, parent.getCenterX(), menuTop + menuBottom >> 1, 400);
                layoutTitle(101);
                break;
            case 20:
                loadCarImage((byte) parent.getSelectedCar());
                refreshMoney();
                buildUpgradeMenu();
                break;
            default:
                break;
        }
        // Soft keys are refreshed after every entry, since selectability depends on the new menus
        // and cursor.
        updateSoftKeys();
    }

    private void beginPhase() {
        // Phase 1 is the interactive phase; the timers restart so phase-1 timings count from here.
        phase = 1;
        phaseTime = 0;
        idleTicks = 0;
    }

    // ======================================================================
    //  Popup management
    // ======================================================================

    private boolean isPopupOpen() {
        if (popupStatus != -1) {
            return true;
        }
        return false;
    }

    private void showPopup(byte action) {
        GameCanvas parent = this.app;
        int maxW = contentWidth;
        int textId = 0;
        switch (action) {
            case 0:
                textId = 36;
                System.out.println("sound confirm");
                break;
            case 1:
                textId = 38;
                break;
            case 2:
                textId = 145;
                break;
            case 3:
                textId = 86;
                break;
            case 4:
                textId = 179;
                break;
            case 5:
                textId = 65;
                break;
            case 6:
                textId = 249;
                break;
            case 7:
                textId = 250;
                break;
            case 8:
                textId = 37;
                break;
            case 9:
                textId = 179;
                break;
            default:
                break;
        }
        // Text is wrapped first so the box height can come from the line count: 3 lines of 14
        // pixels with 2 of leading give 3·14 - 2 + 12 = 52.
        GameCanvas.wrapTextSlot(1, textId, 0, maxW);
        popupAction = action;
        int screenW = parent.getWidth();
        int leading = GameCanvas.getFontLeading(0);
        int lineH = GameCanvas.lineHeight(0);
        popupBoxW = contentWidth + 12;
        popupX = screenW - popupBoxW >> 1;
        popupBoxH = GameCanvas.slotLineCount(1) * lineH - leading + 12;
        popupY = parent.getHeight() - popupBoxH >> 1;
        // The box itself is the animated rectangle; `update` marks the popup open once it lands.
        GameCanvas.animateRectTo(popupX, popupY, popupX + popupBoxW, popupY + popupBoxH, 200);
        popupTime = 0;
        popupStatus = 0;
        updateSoftKeys();
    }

    private void updateSoftKeys() {
        int leftKey = 0;
        int rightKey = 0;
        selectable = false;
        // A popup gets yes and no soft keys, except the info popup, which has only the first; an
        // offer gets only the next-page key.
        if (isPopupOpen()) {
            leftKey = 128;
            rightKey = 256;
            if (popupAction == 7) {
                rightKey = 0;
            }
        } else if (isOfferActive()) {
            leftKey = 8;
        } else {
            switch (state) {
                case 6:
                    leftKey = 16;
                    rightKey = 64;
                    break;
                case 7:
                case 8:
                case 12:
                case 14:
                case 19:
                    leftKey = 16;
                    rightKey = 4;
                    selectable = true;
                    break;
                case 10:
                case 11:
                    rightKey = 4;
                    break;
                case 15:
                case 21:
                    leftKey = 16;
                    rightKey = 4;
                    selectable = true;
                    // A locked map node removes the select key and selectability, so confirm does
                    // nothing there.
                    if (isCellLocked(cursorTier, cursorEvent)) {
                        leftKey = 0;
                        selectable = false;
                    }
                    break;
                case 17:
                    rightKey = 4;
                    // The dealer offers select only for an available car in a non-empty list.
                    if (isSelectedCarAvailable(currentMenu) && !dealerEmpty) {
                        leftKey = 16;
                        selectable = true;
                    }
                    break;
                case 20:
                    // Select is offered on the upgrade panel only while the selected category has
                    // levels left.
                    if (getRemainingCount() > 0) {
                        leftKey = 16;
                        rightKey = 4;
                        selectable = true;
                        break;
                    }
                    rightKey = 4;
                    selectable = false;
                    break;
                default:
                    break;
            }
        }
        // The right code is passed first and the left second.
        GameCanvas.setSoftkeyCodes(rightKey, leftKey);
    }

    /**
     * Loads the image of the given car, or, when car is -1, of the car whose name matches
     * the menu selection. The previous car image is unloaded first. Nothing happens when the car
     * is already loaded.
     */
    public final void loadCarImage(int car) {
        GameCanvas parent = this.app;
        int index = 0;
        // Car -1 is resolved by matching car ids against the list selection; with no match the
        // index stays 0.
        if (car == -1) {
            for (car = 0; car < parent.getCarCount(); car++) {
                if (parent.getCarId(car) == GameCanvas.getSelectedItem(currentMenu)) {
                    index = car;
                    break;
                }
            }
        } else {
            index = car;
        }
        if (index != loadedCar) {
            if (loadedCar != -1) {
                Gfx.unload(parent.getCarImageId(loadedCar));
            }
            // Retry loading a few times
            for (int i = 0; i < 8 && !Gfx.load(parent.getSprites(), parent.getCarImageId(index)); i++) {
            }
            // The frame id and loaded index are updated whether or not the load finished within
            // the retries.
            carIconId = parent.getCarIconId(index);
            loadedCar = index;
        }
    }

    // ======================================================================
    //  Race start
    // ======================================================================

    private void startRace(int target, boolean retry) {
        GameCanvas parent = this.app;
        int tier = 0;
        int race = 0;
        byte raceId = -1;
        // A retry reruns the current career race; otherwise target 0 is the first race of the tier
        // before the last with car 0, target 2 a race picked for the selected car's tier, and
        // target 3 the map cursor.
        if (retry) {
            tier = parent.getTier();
            race = parent.getRace();
            raceId = parent.getRaceTrackIndex(tier, race);
        } else {
            switch (target) {
                case 0:
                    tier = parent.getLastTier() - 1;
                    race = 0;
                    raceId = parent.getRaceTrackIndex(tier, 0);
                    parent.setSelectedCar(0);
                    break;
                case 2:
                    tier = parent.getTierForCar(parent.getSelectedCar());
                    race = parent.pickRaceForTier(tier);
                    raceId = parent.getRaceTrackIndex(tier, race);
                    break;
                case 3:
                    tier = cursorTier;
                    race = cursorEvent;
                    raceId = parent.getRaceTrackIndex(tier, race);
                    break;
                default:
                    break;
            }
        }
        byte laps = parent.getRaceLaps(tier, race);
        parent.setupRace(target, tier, race);
        parent.setLapCount(laps);
        parent.setTrackIndex(raceId);
        // The switch to state 26 fades to black through the leave phase, or commits at once from
        // the start state; if already there nothing is queued.
        if (state != 26) {
            nextState = 26;
            if (state != -1) {
                GameCanvas.startFadeBlack();
                phase = 2;
                return;
            }
            commitState();
        }
    }

    private void startNewCareer() {
        GameCanvas parent = this.app;
        // A new career resets progress, gives car 0 as the owned and selected car, and saves
        // before going to the hub.
        parent.resetCareer();
        GameCanvas.setCareerStarted();
        parent.purchaseCar((byte) 0, false);
        GameCanvas.setCareerCar((byte) 0);
        parent.setSelectedCar(0);
        parent.saveCareer();
        dealerEmpty = false;
        GameCanvas.startFadeGrey();
        changeState((byte) 7);
        // Setting the offer after `changeState` still reaches the hub's entry code, since the
        // commit runs in a later `update`.
        offerStatus = 0;
    }

    private int getRemainingCount() {
        // Levels left to buy in the selected category; for example, 4 parts at level 1 leave 3.
        byte car = GameCanvas.getCareerCar();
        short category = GameCanvas.getMenuSelection(upgradeMenu);
        byte used = GameCanvas.getUpgradeLevel(car, category);
        return GameCanvas.getUpgradePartIds()[category].length - used;
    }
}
