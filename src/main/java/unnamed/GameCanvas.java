/*
 * Runs the game from one MIDP Canvas singleton that init creates and getInstance returns. The
 * constructor loads data tables for tracks, layouts, cars, objects, upgrades and tiers from the
 * sprite pack, reads saved settings and career from record stores, and then loads fonts and string
 * packs. Pointer and key callbacks mostly push press or release masks into keyQueue. startGameLoop
 * schedules a Ticker on a Timer every 15 ms, and tick folds the queued masks into heldKeys,
 * performs any switch queued by queueScreen, steps the fade and passes keys and time to the
 * current BaseScreen. paint draws either the HUD store page or the scene with fade bands and
 * brackets, while static helpers share a 15-slot Dialog pool, wrapped-text buffers and menus kept
 * in short arrays.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends Canvas and implements the interfaces whose static tables the loaders index, such as
 * IdTable.ids for car records, CodeTable.ids for tiers, SizeTable.trackNameIds for tracks and
 * Input.ids for objects. Only one instance exists, built by init through the private constructor.
 */
public final class GameCanvas extends Canvas implements Lifecycle, Input, StringTable, IconTable, TrackResources, ByteTable, IdTable, CodeTable, SizeTable
{
    /**
     * Records which HUD bottom corner was tapped last. A bottom-left tap turns 0 into 1 and a
     * bottom-right tap turns 1 back into 0. paint draws the two store arrows only while this is 0
     * and storeLinksPresent is set.
     */
    private int arrowSide = 0;
    private MonkeyApp app;
    private boolean active;
    private BaseScreen currentScene;
    private boolean paused;
    /**
     * Number of valid rows in hitTargets. In CareerScreen state 21, pointerPressed scans only the
     * rows below this count.
     */
    public int hitCount = 0;
    /**
     * Tap targets of four ints each: the x and y of the centre, then the two values passed to
     * onTap. A tap matches when it lies within 8 pixels of the centre on both axes. There is room
     * for 100 rows.
     */
    public int[][] hitTargets = new int[100][4];
    /**
     * Added to both y bounds of the lower tap region in CareerScreen state 6, in pointerPressed
     * and in pointerReleased.
     */
    public int yOffset = 0;
    /**
     * These are the four press timers. A tap sets one of them to 5, and paint counts each down by
     * one per frame, so the matching arrow or button shows its pressed image for five paints.
     * Drawing code only tests whether a timer is above 0.
     */
    public int leftHeldTimer = 0;
    public int rightHeldTimer = 0;
    public int upTimer = 0;
    public int downTimer = 0;
    /**
     * Arrow images for the HUD store arrows and the page arrows: normalArrow when idle,
     * pressedArrow while the matching timer runs. One image serves both directions, because the
     * second arrow is drawn with transform 3, the 180-degree rotation.
     */
    public Image normalArrow;
    public Image pressedArrow;
    private Image softkeyLeftImage;
    private Image pauseImage;
    private Image softkeyRightImage;
    /**
     * HUD for the store page. tick builds it when screen 0 starts and drops it when screen 1
     * starts. paint and pointerPressed use it while moreGamesShown is set, and updateLayout uses
     * it without a check, so it must be non-null by then.
     */
    private Hud moreGamesStore = null;
    /**
     * When set, paint draws only the HUD and pointerPressed sends taps to it instead of to the key
     * queue.
     */
    private boolean moreGamesShown = false;
    private Sprites sprites = null;
    private SceneManager sceneManager;
    private Random random;
    /**
     * Scratch output for Gfx.getFramePoint in drawProgressAt. Only its first two slots are read
     * there.
     */
    private static int[] frameRect = new int[16];
    /**
     * Set by requestCleanup(false). tick runs collectGarbage at the end of the tick and clears it
     * again.
     */
    private boolean cleanupPending;
    /**
     * Set once by init. getInstance returns null before that.
     */
    private static GameCanvas instance = null;
    /**
     * Static so that startGameLoop can cancel the previous Timer before it schedules a new one. As
     * a result, at most one Ticker runs at a time.
     */
    private static Timer gameTimer = null;
    /**
     * Set by queueRepaint and cleared at the end of every paint, in both the HUD path and the
     * scene path.
     */
    private static boolean repaintQueued = false;
    private boolean storeLinksPresent = false;
    /**
     * Bit mask of the keys the current scene sees as held. tick builds it from keyQueue, and
     * clearKeys, clearKeyMask and several callbacks remove bits from it.
     */
    private static int heldKeys;
    /**
     * Softkey actions for the scene, passed to handleKeys beside heldKeys. Bit 4 comes from key
     * bit 0x80000. The two softkey bits contribute whatever codes setSoftkeyCodes last stored.
     */
    private static int softkeyCode;
    /**
     * Holds eight pending input events. A positive entry is a pressed key mask, a negative entry
     * is the negated mask of a released key, and tick ignores 0. The callbacks drop events once
     * the queue is full, and tick empties it every tick.
     */
    private static int[] keyQueue;
    /**
     * Number of filled keyQueue entries. The callbacks append at this index, and tick and onResume
     * reset it to 0.
     */
    private static int pendingKeyCount;
    /**
     * Codes for the right and left softkeys. tick ORs them into softkeyCode when bits 0x40000 and
     * 0x20000 are pressed. softkeyIcon turns them into the icon that drawSoftkeys shows, and into
     * the tap regions that pointerPressed enables.
     */
    public static int rightSoftkeyCode;
    public static int leftSoftkeyCode;
    private Image pageArrow;
    private Image pageArrowPressed;
    /**
     * Seven font slots. The constructor fills slots 0 to 5 from the language folder, and every
     * text helper selects a font by its index here.
     */
    private static Object[] fontTable;
    /**
     * A 2600-byte buffer for readResource. It exists only inside the constructor and is set to
     * null once the fonts and string packs are read.
     */
    private static byte[] readBuffer;
    /**
     * Target passed to ResourceUtil when dialogFor looks up a table string or an indexed string.
     */
    private static final Dialog defaultDialog = new Dialog();
    /**
     * A pool of fifteen Dialogs of capacity 50, handed out by scratchDialog and addressed by
     * dialogFor as ids 0x1000 to 0x100E. dialogUsed marks the taken slots. dialogPoolHead holds a
     * free slot, or -1 when all fifteen are taken.
     */
    private static final Dialog[] dialogPool = new Dialog[15];
    private static final boolean[] dialogUsed = new boolean[15];
    private static int dialogPoolHead;
    /**
     * A twelve-character buffer for appendNumber. It has room for a minus sign and the ten digits
     * of any int.
     */
    private static Dialog numberBuffer;
    /**
     * Line table for the shared wrapped text. Slot 0 holds the line count that wrapText returns,
     * and drawing starts at table position 1.
     */
    private static short[] wrappedLines;
    /**
     * The text last wrapped by wrapText, which drawWrapped and drawWrappedRange draw together with
     * wrappedLines.
     */
    private static Dialog wrappedDialog;
    /**
     * Four independent wrapped texts, each with its own line table of ten shorts. wrapTextSlot
     * fills slot idx and drawSlot draws it.
     */
    private static short[][] slotLines;
    private static Dialog[] slotDialogs;
    /**
     * State of two marquee scrollers, all arrays indexed alike: text id, text width, time
     * accumulated, pixel offset and an optional Dialog. drawPopup uses scroller 1 for its title,
     * and updateScrollers advances both scrollers.
     */
    private static int[] scrollTextIds = new int[2];
    private static int[] scrollWidths = new int[2];
    private static long[] scrollTimes = new long[2];
    private static int[] scrollOffsets = new int[2];
    private static Dialog[] scrollDialogs = new Dialog[2];
    /**
     * Scratch rectangle that paint fills in each frame before it draws the fade bands.
     */
    private static FadeRect fadeRect = new FadeRect();
    /**
     * Fade state. fadeColor moves between 0 and 0xFFFFFF by fadeDirection times fadeSpeed per
     * step. paint draws bands only while fadeColor is below 0xFFFFFF and sizes them from its low
     * byte. fadeDone latches once the end value is reached, and the startFade methods clear it.
     */
    private static boolean fadeActive;
    private static int fadeColor;
    private static int fadeDirection;
    private static int fadeSpeed;
    private static boolean fadeDone;
    /**
     * Screen switch requested by queueScreen; -1 means none is pending. tick reads both values,
     * performs the switch and resets both to -1.
     */
    private static int pendingScreen;
    private static int pendingScreenArg;
    /**
     * The GameScene reused by openShop, created on first use.
     */
    private GameScene shopScene;
    /**
     * Four cheat switches, all cleared by resetCareer. isCheatOn and clearCheat index them
     * directly.
     */
    private boolean[] cheatFlags;
    /**
     * Number of (id, mask) pairs in preloadTable before the -1 terminator, counted once in the
     * constructor.
     */
    public final short preloadCount;
    /**
     * Pairs of a resource id and a group mask, ending with a -1 id. unloadResources frees every
     * entry whose mask shares a bit with its key, so one resource can belong to several groups.
     */
    public static final long[] preloadTable;
    /**
     * These flags are persisted in the settings record by saveSettings and loadSettings.
     * resetSettings gives their defaults.
     */
    private static boolean soundFlag;
    private static boolean vibrateFlag;
    private static boolean musicFlag;
    /**
     * Persisted in the career record. resetCareer clears it and setUnlocked sets it.
     */
    private static boolean unlockFlag;
    /**
     * Four car indexes chosen by shuffleRivalCars. nextRivalCar hands them out in turn.
     */
    private static int[] rivalCars;
    /**
     * Next position in rivalCars. It is wrapped to the array length before each read.
     */
    private int rivalCursor = 0;
    public static final short[] recordLabelIdsType0;
    public static final short[] recordLabelIdsType1;
    public static final short[] recordLabelIdsType2;
    public static final short[] recordLabelIdsType3;
    public static final short[] recordLabelIdsType4;
    public static final short[] recordLabelIdsType5;
    public static final short[] recordLabelIdsType6;
    /**
     * Upgrade tables loaded from resource 212, with one row per upgrade part. upgradeCosts and
     * upgradeMultipliers are indexed [part][level - 1].
     */
    private static short[] upgradeIds;
    private static short[][] upgradePartIds;
    private static int[][] upgradeCosts;
    private static int[][] upgradeMultipliers;
    private static byte extraSetting;
    /**
     * Career fields. saveCareer writes them in this order, and loadCareer reads them in the same
     * order: careerStarted, unlockFlag, careerCar, ownedCars, careerMoney, tiersOpen,
     * upgradeLevels, racesDone, then the three best-record arrays track by track.
     */
    private static boolean careerStarted;
    private static byte careerCar;
    private static int careerMoney;
    /**
     * Completion flags per tier and race. resetCareer sizes each row by raceCounts.
     */
    private static boolean[][] racesDone;
    /**
     * Owned car indexes, packed at the front, with -1 in the free slots. unownedCars keeps the
     * remaining indexes packed the same way. Both arrays have one slot per car.
     */
    private static byte[] ownedCars;
    private static byte ownedCount;
    private static byte[] unownedCars;
    /**
     * Upgrade level per car and part, five parts per car. A level of 0 means not upgraded.
     */
    private static byte[][] upgradeLevels;
    /**
     * Per-track records. bestTimes keeps the lowest time, and 0 or less means none. bestValues
     * holds one value that both submitLowValue and submitHighValue compare against. bestScores
     * keeps the highest score.
     */
    private static int[] bestTimes;
    private static int[] bestValues;
    private static int[] bestScores;
    /**
     * One flag per tier except the last, so tierCount - 1 entries. resetCareer sets all of them
     * true and closeTier clears one.
     */
    private boolean[] tiersOpen;
    /**
     * Lap count for the race about to run. setLapCount truncates it to a byte.
     */
    private byte lapCount;
    /**
     * Track used by the four submit methods, getTrackType and getTrackNameId.
     */
    private int trackIndex;
    /**
     * Track tables from resource 253, with trackCount entries in each.
     */
    private byte trackCount;
    private byte[] trackTypes;
    private short[] trackNameIds;
    private byte[] trackLevels;
    private int[] trackLengths;
    /**
     * Race mode chosen by setupRace: 3 means a career race, with upgrades applied, and 0 is the
     * intro race.
     */
    private int raceMode;
    /**
     * Tier and race picked by setupRace. The getCurrent accessors read the race tables at this
     * position.
     */
    private byte currentTier;
    private byte currentRace;
    /**
     * Stats of the selected car for the current race, worked out by setupRace from the car tables
     * and, in career races, from its upgrade levels.
     */
    private int currentPower;
    private int currentGrip;
    private int currentMass;
    private int currentDrag;
    private int[] currentGearRatios;
    private int[] currentGearSpeeds;
    private int[] currentGearOffsets;
    private int boostFactor;
    /**
     * Animated bracket rectangle. updateRect moves the rect edges from the from-values to the
     * to-values over rectDuration, and paint draws their corners while bracketsVisible is set.
     */
    private static boolean bracketsVisible;
    private static int rectLeft;
    private static int rectTop;
    private static int rectRight;
    private static int rectBottom;
    private static int fromLeft;
    private static int fromTop;
    private static int fromRight;
    private static int fromBottom;
    private static int toLeft;
    private static int toTop;
    private static int toRight;
    private static int toBottom;
    private static int rectDuration;
    private static int rectElapsed;
    /**
     * Paged text box: the box and text-area geometry, the lines per page, and the two-digit page
     * number and total that drawPagedText shows.
     */
    private int pageTitle;
    private int currentPage;
    private int pageCount;
    private int linesPerPage;
    private int pageBoxX;
    private int pageBoxY;
    private int pageBoxWidth;
    private int pageBoxHeight;
    private int pageTextX;
    private int pageTextY;
    private int pageTextWidth;
    private int pageTextHeight;
    private Dialog pageNumber = null;
    private Dialog pageTotal = null;
    /**
     * Popup text state. popupWidth, popupHeight, popupTargetWidth, popupTargetHeight and
     * popupLineGap are stored shifted left by 16, and their getters shift them back. popupFont and
     * the page fields are plain values.
     */
    private int popupTitle;
    private int popupPage;
    private int popupPageCount;
    private int popupLinesPerPage;
    private Dialog popupPageNumber = null;
    private Dialog popupPageTotal = null;
    private int popupWidth;
    private int popupHeight;
    private int popupLineGap;
    private int popupFont;
    private int popupTargetWidth;
    private int popupTargetHeight;
    /**
     * Layouts from resource 208: four ints per layout, plus item rows of four ints each.
     */
    private int[][] layouts;
    private int[][][] layoutItems;
    /**
     * Car tables from resource 9, with one entry per car in file order. indexOfCar maps a car id
     * to this index.
     */
    private short[] carNameIds;
    private short[] carIds;
    private short[] carModelIds;
    private int[] carOffsetX;
    private int[] carOffsetY;
    private short[] carImageIds;
    private short[] carIconIds;
    private short[] carLogoIds;
    private short[] carBadgeIds;
    private short[][] carPartIds;
    private short[][] carPartNameIds;
    private short[] carSoundIds;
    private short[] carEngineIds;
    private int[] carPrices;
    private int[] carUpgradeBase;
    private int[] carFlags;
    /**
     * Bounds are scaled when loaded. carWidths and carLengths are the right minus the left and the
     * bottom minus the top of those scaled bounds.
     */
    private int[][] carBounds;
    private int[] carWidths;
    private int[] carLengths;
    private int[] carPower;
    private int[] carGrip;
    private int[] carMass;
    private int[] carDrag;
    private byte[] carGearCounts;
    private int[][] carGearRatios;
    private int[][] carGearSpeeds;
    private int[][] carGearOffsets;
    /**
     * Object tables from resource 130.
     */
    private short[] objectIds;
    private short[] objectTypes;
    private short[] objectValues;
    private int[] objectRewards;
    /**
     * Car used by setupRace, getGearCount and getBodyUpgrade.
     */
    private int selectedCar;
    /**
     * Tier tables from resource 83. The per-race arrays are indexed [tier][race] and sized by
     * raceCounts. raceScripts adds [primary 0 to 4][line][portrait, text].
     */
    private byte tierCount;
    private short[] tierNameIds;
    private int[] tierFlags;
    private byte[] raceCounts;
    private byte[][] raceTypes;
    private byte[][] raceTrackIndexes;
    private byte[][] raceLaps;
    private int[][] raceRewards;
    private short[][] raceTrackIds;
    private int[][] raceTimes;
    private int[][] raceGoals;
    private int[][] raceBonuses;
    private byte[][] raceOpponentCounts;
    private byte[][] raceDifficulties;
    private int[][][] raceOpponents;
    private short[][][][][] raceScripts;
    /**
     * Body position of the last popup drawn by drawPopup. drawPopupText reads these values for its
     * text and footer.
     */
    private int popupX = 0;
    private int popupTextY = 0;
    private int popupBottom = 0;

    static {
        int[][] keySequences = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 54, 54, 54, 51, 57, 35, 35},
                {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
        // resource id / preload group mask pairs, terminated by -1
        preloadTable = new long[]{114L, 2L, 128L, 2L, 122L, 2L, 223L, 2L, 222L, 2L, 215L, 1L, 198L, 2L, 213L, 1L, 214L, 1L,
                123L, 2L, 220L, 2L, 221L, 2L, 112L, 1L, 0L, 1L, 209L, 2L, 8L, 2L, 113L, 2L, 2L, 2L, 3L, 2L, 211L, 64L,
                200L, 132L, 207L, 260L, 205L, 516L, 206L, 1028L, 201L, 136L, 204L, 264L, 202L, 520L, 203L, 1032L, 62L,
                17179869184L, 63L, 17179869184L, 64L, 17179869184L, 65L, 17179869184L, 66L, 17179869184L, 67L,
                17179869184L, 68L, 17179869184L, 69L, 17179869184L, 32L, 4294967296L, 33L, 4294967296L, 34L,
                4294967296L, 35L, 4294967296L, 36L, 4294967296L, 37L, 4294967296L, 38L, 4294967296L, 39L, 4294967296L,
                15L, 12582912L, 16L, 8388608L, 70L, 50331648L, 71L, 33554432L, 51L, 805306368L, 52L, 536870912L, 56L,
                3221225472L, 57L, 2147483648L, 75L, 196608L, 76L, 131072L, 10L, 3145728L, 11L, 2097152L, 41L,
                201326592L, 42L, 134217728L, 46L, 786432L, 47L, 524288L, 28L, 34359738368L, 29L, 34359738368L, 24L,
                137438953472L, 25L, 137438953472L, 20L, 549755813888L, 21L, 549755813888L, 61L, 8589934592L, 30L,
                68719476736L, 31L, 68719476736L, 26L, 274877906944L, 27L, 274877906944L, 22L, 1099511627776L, 23L,
                1099511627776L, 147L, 32768L, 148L, 32768L, 149L, 32768L, 150L, 32768L, 151L, 32768L, 152L, 32768L,
                153L, 32768L, 154L, 32768L, 131L, 32768L, 132L, 32768L, 133L, 32768L, 134L, 32768L, 135L, 32768L, 136L,
                32768L, 137L, 32768L, 138L, 32768L, 139L, 32768L, 140L, 32768L, 141L, 32768L, 142L, 32768L, 143L,
                32768L, 144L, 32768L, 145L, 32768L, 146L, 32768L, 162L, 32768L, 163L, 32768L, 164L, 32768L, 165L,
                32768L, 166L, 32768L, 167L, 32768L, 168L, 32768L, 169L, 32768L, 170L, 32768L, 171L, 32768L, 172L,
                32768L, 173L, 32768L, 174L, 32768L, 175L, 32768L, 176L, 32768L, 177L, 32768L, 155L, 32768L, 156L,
                32768L, 157L, 32768L, 158L, 32768L, 159L, 32768L, 160L, 32768L, 161L, 32768L, 178L, 32768L, 179L,
                32768L, 180L, 32768L, 181L, 32768L, 182L, 32768L, 183L, 32768L, 184L, 32768L, 185L, 32768L, 194L,
                32768L, 195L, 32768L, 196L, 32768L, 186L, 128L, 187L, 128L, 188L, 512L, 189L, 512L, 190L, 1024L, 191L,
                1024L, 192L, 256L, 193L, 256L, 17L, 4194304L, 18L, 4194304L, 72L, 16777216L, 73L, 16777216L, 53L,
                268435456L, 54L, 268435456L, 58L, 1073741824L, 59L, 1073741824L, 77L, 65536L, 78L, 65536L, 12L,
                1048576L, 13L, 1048576L, 43L, 67108864L, 44L, 67108864L, 48L, 262144L, 49L, 262144L, 129L, 64L, 93L,
                64L, 219L, 2048L, 216L, 4096L, 217L, 8192L, 218L, 16384L, 95L, 64L, 94L, 64L, 98L, 64L, 199L, 64L, 82L,
                64L, 197L, 64L, 40L, 64L, 97L, 64L, 7L, 64L, 224L, 64L, 81L, 4294967296L, 85L, 144L, 86L, 160L, 91L,
                272L, 92L, 288L, 87L, 528L, 88L, 544L, 89L, 1040L, 90L, 1056L, -1L};
        recordLabelIdsType0 = new short[]{74, 75};
        recordLabelIdsType1 = new short[]{73, 74, 75};
        recordLabelIdsType2 = new short[]{73, 74, 75};
        short[] spareIds = {76, 75};
        recordLabelIdsType3 = new short[]{77, 75};
        recordLabelIdsType4 = new short[]{78, 75};
        recordLabelIdsType5 = new short[]{78, 75};
        recordLabelIdsType6 = new short[]{78, 75};
    }

    /**
     * Fixed at 320 whatever the display reports. All vertical layout here, getCenterY and the tap
     * regions therefore assume a 320-pixel-high screen, and paint blacks out the 40-pixel strip
     * from y 320 down.
     */
    public final int getHeight() {
        return 320;
    }

    public final Hud getMoreGamesStore() {
        return moreGamesStore;
    }

    /**
     * Loading sprites 124..126 before raising moreGamesShown means paint never reaches the HUD
     * path while they are missing. Hiding the store frees them again.
     */
    public final void setMoreGamesShown(boolean shown) {
        if (shown) {
            Gfx.load(sprites, 124);
            Gfx.load(sprites, 126);
            Gfx.load(sprites, 125);
        } else {
            Gfx.unload(124);
            Gfx.unload(125);
            Gfx.unload(126);
        }
        moreGamesShown = shown;
    }

    public final Sprites getSprites() {
        return sprites;
    }

    public final SceneManager getSceneManager() {
        return sceneManager;
    }

    /**
     * Half the Canvas width. getCenterY is always 160 because getHeight is fixed.
     */
    public final int getCenterX() {
        return getWidth() >> 1;
    }

    public final int getCenterY() {
        return getHeight() >> 1;
    }

    /**
     * Must run before getInstance is used; until then getInstance returns null.
     */
    public static void init(MonkeyApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * The loaders below run in a fixed order. loadCars and loadTiers must precede resetCareer,
     * which reads carIds, carPrices, tierCount and raceCounts. loadTracks must precede it
     * too, because it sets trackCount. resetCareer must precede loadCareer so that the arrays
     * loadCareer fills already exist.
     */
    private GameCanvas(MonkeyApp app) {
        // ResourceUtil receives the MIDlet first, before the header, fonts and string packs below
        // are loaded through it.
        ResourceUtil.init(app);
        this.app = app;
        active = false;
        bracketsVisible = false;
        keyQueue = new int[8];
        pendingKeyCount = 0;
        cleanupPending = false;
        // sprites must exist before the SceneManager, which is built on it, and before the
        // loaders, which open their resources through it.
        sprites = new Sprites();
        sceneManager = new SceneManager(sprites);
        random = new Random();

        short counter;
        // preloadTable holds (id, mask) pairs ended by a -1 id. counter counts pairs, not longs, so
        // preloadCount is half the array length minus the terminator.
        for (counter = 0; preloadTable[counter << 1] != -1L; counter++) {
        }
        preloadCount = counter;

        // The Gfx image, frame and palette tables are set up on the sprite pack here, before any
        // Gfx.load call in preloadResources.
        Gfx.initImages(sprites);
        Gfx.initFrames(sprites);
        Gfx.initPalette(sprites);

        loadTracks();
        loadLayouts();
        loadCars();
        loadObjects();
        loadUpgrades();
        loadTiers();
        loadSettings();
        resetCareer();
        loadCareer();
        initTextBuffers();

        // readResource reads into this buffer, so it is allocated before the header and font files
        // are read and kept only until the string packs are loaded.
        readBuffer = new byte[2600];
        // The header is loaded before selectLanguage and getLanguageDir, which supply the folder
        // that every font file comes from.
        ResourceUtil.loadHeader(readResource("/hdr"));
        ResourceUtil.selectLanguage(0);

        // fontTable points at this same array, so every text helper sees the slots filled below.
        // Slot 6 is left empty.
        Object[] fonts = new Object[7];
        Image[] fontImages = new Image[7];
        fontTable = fonts;
        String langDir = "/" + ResourceUtil.getLanguageDir(0);

        // An IOException ends the image loading at the failing file. That slot and the ones after
        // it stay null when they are passed to loadFont.
        try {
            fontImages[0] = Image.createImage(langDir + "font_small_orange.png");
            fontImages[1] = Image.createImage(langDir + "font_small_white.png");
            fontImages[2] = Image.createImage(langDir + "font_title_white.png");
            fontImages[3] = Image.createImage(langDir + "font_title_orange.png");
            fontImages[4] = Image.createImage(langDir + "font_numbers.png");
            fontImages[5] = Image.createImage(langDir + "font_tacho.png");
        } catch (IOException e) {
        }

        // The orange and white small fonts share one metrics file, and so do the two title fonts.
        // Each loadFont call pairs one image with its metrics.
        byte[] rffSmall = readResource(langDir + "font_small.rff");
        fonts[0] = ResourceUtil.loadFont(fontImages[0], rffSmall);
        fonts[1] = ResourceUtil.loadFont(fontImages[1], rffSmall);

        byte[] rffTitle = readResource(langDir + "font_title.rff");
        fonts[2] = ResourceUtil.loadFont(fontImages[2], rffTitle);
        fonts[3] = ResourceUtil.loadFont(fontImages[3], rffTitle);

        byte[] rffNumbers = readResource(langDir + "font_numbers.rff");
        fonts[4] = ResourceUtil.loadFont(fontImages[4], rffNumbers);

        byte[] rffTacho = readResource(langDir + "font_tacho.rff");
        fonts[5] = ResourceUtil.loadFont(fontImages[5], rffTacho);

        // The language strings and packs 1 and 2 are loaded after the fonts. Then the read buffer
        // is dropped and memory is collected.
        ResourceUtil.loadLanguage(0);
        ResourceUtil.loadStringPack(1);
        ResourceUtil.loadStringPack(2);
        readBuffer = null;
        collectGarbage();

        // The pool must exist before any scratchDialog call, for example from formatTime or
        // drawPagedText.
        initDialogPool();
        // Loads every preloadTable entry whose mask has bit 1 set. The Sprites.get calls below
        // depend on those entries being resident.
        preloadResources(1L);

        // Softkey, pause, arrow and page-arrow images, fetched only after preloadResources has
        // made the bit-1 entries resident.
        pauseImage = Sprites.get(121);
        softkeyLeftImage = Sprites.get(120);
        softkeyRightImage = Sprites.get(119);
        normalArrow = Sprites.get(117);
        pressedArrow = Sprites.get(118);
        pageArrow = Sprites.get(115);
        pageArrowPressed = Sprites.get(116);
        pageArrow = Sprites.get(115);
        pageArrowPressed = Sprites.get(116);
        normalArrow = Sprites.get(117);
        pressedArrow = Sprites.get(118);
    }

    /**
     * Synchronized with paint. It only queues screen 0, and tick builds that screen on the next
     * tick, so until then paint keeps drawing the current state.
     */
    public final synchronized void queueStartScreen() {
        queueScreen(0, -1);
        new OverlayScene(this);
        collectGarbage();
        paused = false;
    }

    /**
     * Copies the current size into the HUD, and calls relayout only when the HUD is active and the
     * size changed. For example, a width change from 240 to 320 while active triggers relayout,
     * but an unchanged size does not.
     */
    public final void updateLayout() {
        Hud hud = moreGamesStore;
        int widthValue = getWidth();
        int heightValue = getHeight();
        boolean changed = widthValue != hud.width || heightValue != hud.height;
        hud.width = widthValue;
        hud.height = heightValue;
        if (hud.active && changed) {
            hud.relayout();
        }
    }

    /**
     * Shutdown runs in this order: clear active so paint stops drawing the scene, destroy the
     * scene, write both records, collect memory, and then reset sceneManager.
     */
    public final void onDestroy() {
        active = false;
        if (currentScene != null) {
            currentScene.destroy();
        }
        saveSettings();
        saveCareer();
        requestCleanup(true);
        sceneManager.reset();
    }

    /**
     * Leaves the game the way the MIDlet's destroyApp does: saves, frees, then ends the MIDlet.
     */
    public final void quit() {
        app.destroyApp(true);
    }

    /**
     * Restarts the loop only if the canvas was paused, through onResume and a fresh Timer. A show
     * with no pause before it changes only SceneManager.hidden.
     */
    public final void showNotify() {
        SceneManager.hidden = false;
        if (paused) {
            onResume();
            startGameLoop();
        }
    }

    /**
     * Marks the SceneManager as hidden and pauses the scene and sceneManager. The Timer keeps
     * running, and showNotify replaces it later.
     */
    public final void hideNotify() {
        SceneManager.hidden = true;
        onPause();
    }

    /**
     * Cancels any earlier Timer first, so only one Ticker runs. The new one starts at once and
     * repeats every 15 ms.
     */
    public final void startGameLoop() {
        active = true;
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
            collectGarbage();
        }
        gameTimer = new Timer();
        gameTimer.schedule(new Ticker(this), 0L, 15L);
    }

    /**
     * One frame: apply the queued input, perform a queued screen switch, step the fade, let the
     * scene handle keys and update, clear the released keys, then run deferred cleanup and update
     * sceneManager.
     */
    public final void tick(int elapsed) {
        int[] keyList = keyQueue;
        int counter;

        // Release entries, which are negative, are handled first. Releasing any of the three
        // softkey bits zeroes softkeyCode.
        for (counter = pendingKeyCount - 1; counter >= 0; counter--) {
            if (keyList[counter] < 0) {
                heldKeys &= -keyList[counter] ^ 0xFFFFFFFF;
                heldKeys = 0;
                if (-keyList[counter] == 0x20000
                        || -keyList[counter] == 0x40000
                        || -keyList[counter] == 0x80000) {
                    softkeyCode = 0;
                }
            }
        }

        // Bits 0x80000, 0x40000 and 0x20000 also feed softkeyCode: the first as bit 4, the other
        // two as whatever rightSoftkeyCode and leftSoftkeyCode currently hold.
        for (counter = pendingKeyCount - 1; counter >= 0; counter--) {
            if (keyList[counter] > 0) {
                heldKeys |= keyList[counter];
                if (keyList[counter] == 0x80000) {
                    softkeyCode |= 4;
                } else if (keyList[counter] == 0x40000) {
                    softkeyCode |= rightSoftkeyCode;
                } else if (keyList[counter] == 0x20000) {
                    softkeyCode |= leftSoftkeyCode;
                }
            }
        }

        // Gathers the bits of every release entry into negMask and zeroes each entry. All entries
        // are zero after the first pass of the outer loop, so only that pass adds bits.
        int negMask = 0;
        for (int i = 1; i <= 0x12; i++) {
            for (int j = 0; j < pendingKeyCount; j++) {
                if (keyList[j] < 0) {
                    negMask |= -keyList[j];
                } else if (negMask == (1 << i) && keyList[j] > 0) {
                    negMask &= keyList[j] ^ 0xFFFFFFFF;
                }
                keyList[j] = 0;
            }
        }
        // The queue is empty from here on, and new callbacks start again at index 0.
        pendingKeyCount = 0;

        // The released bits are cleared from heldKeys only after the scene has handled this
        // tick. A tap shorter than one tick is therefore still seen once.
        int releasedMask = negMask;
        // Scene and fade time is capped at 130 ms per tick, so a 400 ms stall advances them by
        // only 130. sceneManager, further down, still gets the full elapsed time.
        int tickRate = elapsed;

        if (tickRate > 130) {
            tickRate = 130;
        }

        // A switch queued by queueScreen. pendingScreen holds the screen number and
        // pendingScreenArg holds its argument; both are reset to -1 after the switch.
        if (pendingScreen != -1) {
            int screen = pendingScreen;
            int arg = pendingScreenArg;

            // The old scene is destroyed and memory is collected before the new scene is built, so
            // the two scenes are not held at the same time.
            if (currentScene != null) {
                currentScene.destroy();
                currentScene = null;
                requestCleanup(true);
            }

            // Every switch starts with fadeColor at 0xFFFFFF and the fade stopped, so paint draws
            // no fade bands until a startFade call.
            fadeColor = 0xFFFFFF;
            fadeDirection = -1;
            fadeActive = false;

            switch (screen) {
            // Screen 0 is a CareerScreen plus a new store HUD built from data resource 127.
            case 0: {
                currentScene = new CareerScreen(this);
                Hud hud = new Hud(getWidth(), getHeight());
                Object[] fonts = fontTable;
                // HUD font slots 0, 2 and 3 use the small orange font, and slots 1 and 4 use the
                // small white font.
                Object[] hudFonts = new Object[5];
                hudFonts[0] = fonts[0];
                hudFonts[1] = fonts[1];
                hudFonts[2] = fonts[0];
                hudFonts[3] = fonts[0];
                hudFonts[4] = fonts[1];
                hud.fonts = hudFonts;
                // Layout of resource 127: a byte that is skipped, the menu count n, n names each
                // preceded by its length byte, then three tables of n shorts one after another
                // (label, title and text ids), and then one short per HUD label.
                byte[] menus = sprites.getData(127);
                int sp = 1;
                int n = menus[sp++];
                hud.menuNames = new String[n];
                hud.menuLabelIds = new short[n];
                hud.menuTitleIds = new short[n];
                hud.menuTextIds = new short[n];
                for (int i = 0; i < n; i++) {
                    int l = menus[sp++];
                    hud.menuNames[i] = new String(menus, sp, l);
                    sp += l;
                }
                // The title and text tables start 2n and 4n bytes after the label table. For
                // example, with n = 3 the labels are at sp to sp+5, the titles start at sp+6 and
                // the texts at sp+12.
                int titleOffset = n << 1;
                int textOffset = n << 2;
                for (int i = 0; i < n; i++) {
                    hud.menuLabelIds[i] = ResourceUtil.readShort(menus, sp);
                    hud.menuTitleIds[i] = ResourceUtil.readShort(menus, sp + titleOffset);
                    hud.menuTextIds[i] = ResourceUtil.readShort(menus, sp + textOffset);
                    sp += 2;
                }
                // The loop moved sp over the 2n label bytes, and adding 4n more passes the title
                // and text tables. With n = 3 that puts sp 6 + 12 = 18 bytes past the start of the
                // label table.
                sp += textOffset;
                for (int i = 0; i < hud.labels.length; i++) {
                    hud.labelIds[i] = ResourceUtil.readShort(menus, sp);
                    sp += 2;
                }
                moreGamesStore = hud;
                collectGarbage();
                break;
            }
            case 1:
                // Screen 1: the HUD is dropped and memory is collected before the OverlayScene is
                // built.
                moreGamesStore = null;
                collectGarbage();
                currentScene = new OverlayScene(this);
                break;
            default:
                break;
            }

            // The new scene starts with the queued argument. Clearing keys afterwards stops the
            // key that caused the switch from reaching it.
            currentScene.start(arg);
            heldKeys = 0;
            clearKeys();
            repaint();
            pendingScreen = -1;
            pendingScreenArg = -1;
        }

        if (currentScene != null) {
            if (fadeActive) {
                // Each fade step adds fadeDirection times fadeSpeed times tickRate / 8. A tickRate
                // of 15 gives one step, the 130 cap gives 16, and a tick under 8 ms gives none.
                // The value is clamped to 0 or 0xFFFFFF, and the fade stops there.
                fadeColor += fadeDirection * fadeSpeed * (tickRate >> 3);
                if (fadeDirection > 0 && fadeColor >= 0xFFFFFF) {
                    fadeColor = 0xFFFFFF;
                    fadeActive = false;
                } else if (fadeDirection < 0 && fadeColor <= 0) {
                    fadeColor = 0;
                    fadeActive = false;
                }
            }
            if (currentScene != null) {
                // Keys are handled before update, while heldKeys still holds the bits released
                // this tick.
                currentScene.handleKeys(heldKeys, softkeyCode);
                currentScene.update(tickRate);
            }
        }

        clearKeyMask(releasedMask);

        if (cleanupPending) {
            collectGarbage();
            cleanupPending = false;
        }

        // sceneManager gets the uncapped elapsed time, floored at 0.
        if (sceneManager != null) {
            sceneManager.update(elapsed > 0 ? elapsed : 0);
        }
    }

    /**
     * A harder stop than onPause. sceneManager is shut down rather than paused, and active is
     * cleared, so paint stops drawing the scene until startGameLoop sets active again.
     */
    public final void pause() {
        sceneManager.shutdown();
        active = false;
        paused = true;
    }

    /**
     * Drops held keys and pauses the scene and sceneManager. paused tells showNotify that it must
     * resume.
     */
    public final void onPause() {
        clearKeys();
        heldKeys = 0;
        if (currentScene != null) {
            currentScene.pause();
        }
        if (sceneManager != null) {
            sceneManager.pause();
        }
        paused = true;
    }

    /**
     * Resumes sceneManager before the scene, then discards held keys and any queued events, so
     * taps made while paused never reach tick.
     */
    public final void onResume() {
        if (sceneManager != null) {
            sceneManager.resume();
        }
        if (currentScene != null) {
            currentScene.resume();
        }
        clearKeys();
        heldKeys = 0;
        pendingKeyCount = 0;
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Synchronized with queueStartScreen. The four press timers count down once per paint, so a value of
     * 5 keeps an arrow drawn pressed for five frames.
     */
    public final synchronized void paint(Graphics g) {
        if (leftHeldTimer > 0) leftHeldTimer--;
        if (rightHeldTimer > 0) rightHeldTimer--;
        if (upTimer > 0) upTimer--;
        if (downTimer > 0) downTimer--;
        // The HUD path draws only the HUD and returns early. The scene, fade, brackets and bottom
        // strip below are not drawn while moreGamesShown is set.
        if (moreGamesShown) {
            Hud hud = moreGamesStore;
            g.setClip(0, 0, hud.width, hud.height);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, hud.width, hud.height);
            ResourceUtil.setGraphics(g);
            switch (hud.state) {
            case 0:
                // blinkCounter runs from 6 down to 0 and back to 6, one step per paint.
                hud.blinkCounter--;
                if (hud.blinkCounter < 0) {
                    hud.blinkCounter = 6;
                }

                if (hud.showTitleBar) {
                    g.setColor(0x4D8F);
                    ResourceUtil.setFont(hud.fonts[4]);
                    g.fillRect(0, 0, hud.width, hud.titleBarHeight);
                    ResourceUtil.drawString(hud.labels[9], hud.width >> 1, 1, 17);
                }

                if (hud.logo != null) {
                    g.drawImage(hud.logo, hud.width >> 1, hud.logoY, 17);
                    if (hud.pages.length > 1) {
                        // The arrow x is a quarter of the space beside the logo, pulled 4 pixels
                        // outward. A width of 240 and a logo of 160 give 80 >> 2 = 20, so the
                        // arrows sit at 16 and 224.
                        hud.drawLeftArrow(g, (hud.width - hud.logo.getWidth() >> 2) - 4, hud.arrowY);
                        hud.drawRightArrow(g, hud.width - (hud.width - hud.logo.getWidth() >> 2) + 4, hud.arrowY);
                    }
                    ResourceUtil.setFont(hud.fonts[0]);
                    ResourceUtil.drawWrapped(hud.bodyText, hud.bodyLines, 1, hud.bodyLines[0], hud.width >> 1, hud.bodyY, 17);
                } else {
                    ResourceUtil.setFont(hud.fonts[0]);
                    ResourceUtil.drawString(hud.titleText, hud.width >> 1, hud.logoY, 17);
                    ResourceUtil.drawWrapped(hud.bodyText, hud.bodyLines, 1, hud.bodyLines[0], hud.width >> 1, hud.bodyY, 17);
                    if (hud.pages.length > 1) {
                        hud.drawLeftArrow(g, 1, hud.arrowY);
                        hud.drawRightArrow(g, hud.width - 1, hud.arrowY);
                    }
                }

                if (hud.leftSoftkeyVisible) {
                    hud.drawSoftkey(g, hud.leftSoftkeyX, hud.softkeyY, hud.labels[10], hud.selectedSoftkey == 0);
                }
                if (hud.rightSoftkeyVisible) {
                    hud.drawSoftkey(g, hud.rightSoftkeyX, hud.softkeyY, hud.rightSoftkeyLabel, hud.selectedSoftkey == 1);
                }
                break;
            case 1:
                ResourceUtil.setFont(hud.fonts[0]);
                // Error and wait messages are placed at y = (height - messageHeight) >> 1.
                ResourceUtil.drawWrapped(hud.labels[4], hud.errorLines, 1, hud.errorLines[0], hud.width >> 1, hud.height - hud.messageHeight >> 1, 3);
                break;
            case 2:
                ResourceUtil.setFont(hud.fonts[0]);
                ResourceUtil.drawWrapped(hud.labels[0], hud.waitLines, 1, hud.waitLines[0], hud.width >> 1, hud.height - hud.messageHeight >> 1, 3);
                break;
            default:
                break;
            }

            if (hud.showFooter) {
                ResourceUtil.setFont(hud.fonts[3]);
                if (hud.footerLeft != null) {
                    // Footer strings are drawn at hud.height plus the font ascent minus 2, at the
                    // left and right edges.
                    ResourceUtil.drawString(hud.footerLeft, 2, hud.height + ResourceUtil.ascent() - 2, 0x24);
                }
                if (hud.footerRight != null) {
                    ResourceUtil.drawString(hud.footerRight, hud.width - 2, hud.height + ResourceUtil.ascent() - 2, 0x28);
                }
            }

            // Store arrows are 30x30 regions drawn with a bottom-left anchor at x 105 and y 241
            // and 305. The lower one uses transform 3, the 180-degree rotation, of the same image.
            if (arrowSide == 0 && storeLinksPresent) {
                if (leftHeldTimer > 0) {
                    g.drawRegion(pressedArrow, 0, 0, 30, 30, 0, 105, 241, 0x24);
                } else {
                    g.drawRegion(normalArrow, 0, 0, 30, 30, 0, 105, 241, 0x24);
                }
                if (rightHeldTimer > 0) {
                    g.drawRegion(pressedArrow, 0, 0, 30, 30, 3, 105, 305, 0x24);
                } else {
                    g.drawRegion(normalArrow, 0, 0, 30, 30, 3, 105, 305, 0x24);
                }
            }
            repaintQueued = false;
            return;
        }

        // Scene path. The scene paints only while active, and the fade bands, the brackets and the
        // blacked-out strip below y 320 are drawn on top of it.
        ResourceUtil.setGraphics(g);
        if (currentScene != null && active) {
            currentScene.paint(g);
        }
        // For the fade bands, the rect height is 378 (320 + 58) and cover is (low byte * 378) >>
        // 9. A low byte of 0xFF gives a cover of 188 and bands of 1 pixel. A low byte of 0 gives
        // bands of 189 that meet in the middle and hide the whole screen.
        if (fadeColor < 0xFFFFFF) {
            FadeRect rect = fadeRect;
            rect.width = getWidth();
            rect.height = getHeight() + 58;
            fadeRect.color = fadeColor;
            // black bands closing in from top and bottom
            int cover = (rect.color & 0xFF) * rect.height >> 9;
            int band = (rect.height >> 1) - cover;
            g.setColor(0);
            g.fillRect(0, 0, rect.width, band);
            g.fillRect(0, rect.height - band, rect.width, band);
        }
        if (!fadeDone
                && ((fadeDirection > 0 && fadeColor >= 0xFFFFFF)
                        || (fadeDirection < 0 && fadeColor <= 0))) {
            fadeDone = true;
        }
        if (bracketsVisible) {
            drawBrackets(g);
        }

        // The strip from y 320 to 360 lies outside getHeight. It is cleared to black, and the clip
        // stays set to it afterwards.
        g.setClip(0, 320, 240, 40);
        g.setColor(0);
        g.fillRect(0, 320, 240, 40);
        repaintQueued = false;
    }

    /**
     * Enables the store arrows only when both the MG_CATURI_ and MG_BUYURI_ application properties
     * exist for the given suffix. The flag is cleared first, so a missing property turns the
     * arrows off.
     */
    public final void updateStoreArrows(String s) {
        storeLinksPresent = false;
        System.out.println("cat = "
                + app.getAppProperty("MG_CATURI_" + s)
                + " : buy = "
                + app.getAppProperty("MG_BUYURI_" + s));
        if (app.getAppProperty("MG_CATURI_" + s) != null
                && app.getAppProperty("MG_BUYURI_" + s) != null) {
            System.out.println("show arrows");
            storeLinksPresent = true;
        }
    }

    /**
     * Maps a tap to one key mask for the current screen and state. Each matching region overwrites
     * pendingMask, so the last match in source order wins. The mask is queued as a press, and
     * pointerReleased queues the matching release. Some regions call the scene directly instead of
     * queueing.
     */
    public final void pointerPressed(int px, int py) {
        System.out.println("--------->>>>>>>>>>>" + "pointer x = " + px
                + " : ----------->>>>>>>>>>y = " + py + " state : "
                + GameScene.getState());

        int wi = getWidth();
        int ht = getHeight();
        heldKeys = 0;
        clearKeys();
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
        }

        // On the store page, taps become key codes, which are then mapped to Hud bits and ORed
        // straight into hud.pressedKeys when the HUD is active; nothing is queued. For example, a
        // tap at (30, 100) gives code 52, digit 4, and Hud bit 32.
        if (moreGamesShown) {
            int pendingMask = 0;
            if (px >= 0 && px <= 40 && py >= ht - 30 && py <= ht) {
                pendingMask = -6;
                if (arrowSide == 0) {
                    System.out.println("left");
                    arrowSide = 1;
                }
            }
            if (px <= wi && px >= wi - 40 && py >= ht - 30 && py <= ht) {
                pendingMask = -7;
                if (arrowSide == 1) {
                    System.out.println("right");
                    arrowSide = 0;
                }
            }

            if (px > 26 && px < 50 && py > 95 && py < 114) {
                pendingMask = 52;
            }
            if (px > 191 && px < 215 && py > 95 && py < 114) {
                pendingMask = 54;
            }

            // The two arrow buttons send the digits 2 and 8, which become Hud bits 8 and 16, and
            // each marks its arrow as pressed for five paints.
            if (px > 104 && px < 136 && py > 219 && py < 242) {
                pendingMask = 50;
                leftHeldTimer = 5;
            }
            if (px > 104 && px < 136 && py > 273 && py < 296) {
                pendingMask = 56;
                rightHeldTimer = 5;
            }

            Hud hud = moreGamesStore;
            int key = pendingMask;
            if (hud.active) {
                int mappedKey;
                switch (key) {
                case -1:
                    mappedKey = 8;
                    break;
                case -2:
                    mappedKey = 16;
                    break;
                case -3:
                    mappedKey = 32;
                    break;
                case -4:
                    mappedKey = 64;
                    break;
                case -5:
                    mappedKey = 4;
                    break;
                case -6:
                    mappedKey = 1;
                    break;
                case -7:
                    mappedKey = 2;
                    break;
                default:
                    // Digit codes 48 to 57 are reduced to 0 to 9. Any other code gives -1 and so
                    // no bit.
                    byte actionId = key >= 48 && key <= 57 ? (byte) (key - 48) : (byte) -1;
                    switch (actionId) {
                    case 5:
                        mappedKey = 4;
                        break;
                    case 2:
                        mappedKey = 8;
                        break;
                    case 8:
                        mappedKey = 16;
                        break;
                    case 4:
                        mappedKey = 32;
                        break;
                    case 6:
                        mappedKey = 64;
                        break;
                    default:
                        mappedKey = 0;
                        break;
                    }
                    break;
                }
                hud.pressedKeys = (byte) (hud.pressedKeys | mappedKey);
            }
            return;
        }

        int pendingMask = 0;
        // Career screen regions, chosen by CareerScreen.getState().
        if (currentScene instanceof CareerScreen) {
            if (CareerScreen.getState() == 6) {
                if (px > 20 && px < 90 && py > 74 && py < 95) {
                    pendingMask = 8192;
                    leftHeldTimer = 5;
                }
                if (px > 20 && px < 90 && py > 209 + yOffset && py < 230 + yOffset) {
                    pendingMask = 16384;
                    rightHeldTimer = 5;
                }
            }
            if (CareerScreen.getState() == 8) {
                if (px > 104 && px < 136 && py > 60 && py < 81) {
                    pendingMask = 8192;
                    leftHeldTimer = 5;
                }
                if (px > 104 && px < 136 && py > 190 && py < 211) {
                    pendingMask = 16384;
                    rightHeldTimer = 5;
                }
            }
            if (CareerScreen.getState() == 11 && py > 279 && py < 299) {
                if (px > 88 && px < 121) {
                    pendingMask = 16;
                    upTimer = 5;
                }
                if (px > 150 && px < 174) {
                    pendingMask = 64;
                    downTimer = 5;
                }
            }
            if (CareerScreen.getState() == 10 && py > 279 && py < 299) {
                if (px > 88 && px < 121) {
                    pendingMask = 16;
                    upTimer = 5;
                }
                if (px > 150 && px < 174) {
                    pendingMask = 64;
                    downTimer = 5;
                }
            }
            if (CareerScreen.getState() == 21 && CareerScreen.listLeft <= px && CareerScreen.listTop <= py
                    && CareerScreen.listRight >= px && CareerScreen.listBottom >= py) {
                // For a tap target, |dx| and |dy| must both be 8 or less. For example, a target at
                // (100, 50) matches a tap at (108, 42) but not one at (109, 50). The first match
                // calls onTap at once, and nothing is queued for it.
                for (int k = 0; k < hitCount; k++) {
                    if (px - hitTargets[k][0] < 9
                            && hitTargets[k][0] - px < 9
                            && py - hitTargets[k][1] < 9
                            && hitTargets[k][1] - py < 9) {
                        currentScene.onTap(hitTargets[k][2], hitTargets[k][3]);
                        break;
                    }
                }
            }
            if (CareerScreen.getState() == 14 || CareerScreen.getState() == 17
                    || CareerScreen.getState() == 19) {
                if (px > 104 && px < 136 && py > 196 && py < 219) {
                    pendingMask = 8192;
                    leftHeldTimer = 5;
                }
                if (px > 104 && px < 136 && py > 283 && py < 304) {
                    pendingMask = 16384;
                    rightHeldTimer = 5;
                }
            }
            if (CareerScreen.getState() == 20) {
                if (px > 9 && px < 32 && py > 237 && py < 269) {
                    pendingMask = 32768;
                    upTimer = 5;
                }
                if (px > 208 && px < 231 && py > 237 && py < 269) {
                    pendingMask = 65536;
                    downTimer = 5;
                }
            }
            if (CareerScreen.getState() == 7) {
                if (px > 29 && px < 61 && py > 189 && py < 212) {
                    pendingMask = 8192;
                    leftHeldTimer = 5;
                }
                if (px > 29 && px < 61 && py > 274 && py < 297) {
                    pendingMask = 16384;
                    rightHeldTimer = 5;
                }
            }
        }
        if (currentScene instanceof GameScene && GameScene.getState() == 0) {
            if (px > 28 && px < 65 && py > 89 && py < 116) {
                pendingMask = 8192;
                leftHeldTimer = 5;
            }
            if (px > 28 && px < 65 && py > 150 && py < 175) {
                pendingMask = 16384;
                rightHeldTimer = 5;
            }
        }
        // Slot picker. Each 50-pixel band starting at startY, startY+70 and startY+140 selects a
        // slot directly. pendingMask is then reset, so earlier matches are discarded and only a
        // bottom-left tap queues 131072.
        if (currentScene instanceof GameScene && GameScene.getSubState() == 3) {
            GameScene popup = (GameScene) currentScene;
            if (py > GameScene.startY && py < GameScene.startY + 50) {
                popup.selectSlot(0);
            }
            if (py > GameScene.startY + 70 && py < GameScene.startY + 120) {
                popup.selectSlot(1);
            }
            if (py > GameScene.startY + 140 && py < GameScene.startY + 190) {
                popup.selectSlot(2);
            }
            pendingMask = 0;
            if (px < 50 && py > ht - 30) {
                pendingMask = 131072;
            }
        }
        // Overlay scene regions, chosen by dialog state and by state.
        if (currentScene instanceof OverlayScene) {
            if (OverlayScene.getDialogState() == 3 && py > 257 && py < 281) {
                if (px > 88 && px < 111) {
                    pendingMask = 16;
                    upTimer = 5;
                }
                if (px > 150 && px < 174) {
                    pendingMask = 64;
                    downTimer = 5;
                }
            }
            if (OverlayScene.getDialogState() == 2 && py > 257 && py < 281) {
                if (px > 151 && px < 171) {
                    pendingMask = 16;
                    upTimer = 5;
                }
                if (px > 200 && px < 220) {
                    pendingMask = 64;
                    downTimer = 5;
                }
            }
            if (OverlayScene.getState() == 1) {
                if (px > 104 && px < 136 && py > 96 && py < 119) {
                    pendingMask = 4;
                    leftHeldTimer = 5;
                }
                if (px > 104 && px < 136 && py > 202 && py < 225) {
                    pendingMask = 256;
                    rightHeldTimer = 5;
                }
            }
            if (OverlayScene.getState() == 4) {
                if (px > 104 && px < 136 && py > 106 && py < 129) {
                    pendingMask = 4;
                    leftHeldTimer = 5;
                }
                if (px > 104 && px < 136 && py > 192 && py < 215) {
                    pendingMask = 256;
                    rightHeldTimer = 5;
                }
            }
            // The in-race tap regions apply only when rightSoftkeyCode maps to icon 4, which is the
            // same icon drawSoftkeys shows as the pause image.
            int action = softkeyIcon(rightSoftkeyCode);
            if (OverlayScene.getState() == 0 && action == 4) {
                if (px > 0 && px < 40 && py > 240 && py < 270) {
                    pendingMask = 16384;
                    OverlayScene.downButtonTimer = 5;
                }
                if (px < 50 && py > 0 && py < 45) {
                    pendingMask = 131072;
                }
                if (px > 200 && px < 240 && py > 0 && py < 30) {
                    System.out.println("GAME Pause");
                    pendingMask = 262144;
                }
                if (px > 200 && px < 240 && py > 240 && py < 270) {
                    pendingMask = 32;
                    OverlayScene.fireButtonTimer = 5;
                }
                if (px > 100 && px < 140 && py > 280 && py < 320) {
                    pendingMask = 8192;
                }
                if (py > 280 && py < 320) {
                    if (px > 0 && px < 40) {
                        pendingMask = 16;
                        OverlayScene.leftButtonTimer = 5;
                    }
                    if (px > 200 && px < 240) {
                        pendingMask = 64;
                        OverlayScene.rightButtonTimer = 5;
                    }
                }
            }
        }

        // The bottom-left corner sends 131072, bit 0x20000, the left softkey bit. The exception is
        // when OverlayScene reports mode 6 and state 0, although a GameScene still gets the bit in
        // that case.
        if (px >= 0 && px <= 40 && py >= ht - 30 && py <= ht) {
            if (OverlayScene.getMode() != 6 || OverlayScene.getState() != 0) {
                pendingMask = 131072;
            }
            if (currentScene instanceof GameScene) {
                pendingMask = 131072;
            }
        }
        int icon;
        // The bottom-right corner sends 262144, bit 0x40000, only when the right softkey has an
        // icon other than the pause icon 4. The pause icon has its own region at the top right,
        // handled above.
        if (px <= wi && px >= wi - 40 && py >= ht - 30 && py <= ht
                && (icon = softkeyIcon(rightSoftkeyCode)) != -1 && icon != 4) {
            pendingMask = 262144;
        }

        // A zero mask is not queued, and a full queue drops the tap.
        if (pendingMask != 0 && pendingKeyCount < keyQueue.length) {
            keyQueue[pendingKeyCount++] = pendingMask;
        }
    }

    /**
     * Release counterpart of pointerPressed. Most regions repeat, and the resulting mask is queued
     * negated so that tick treats it as a release. A zero mask is still queued, and tick ignores
     * it.
     */
    public final void pointerReleased(int px, int py) {
        int pendingMask = 0;
        int wi = getWidth();
        int ht = getHeight();

        // Clearing heldKeys here ends any key the press set, before tick has processed the release
        // entry.
        heldKeys = 0;
        clearKeys();
        try {
            Thread.sleep(5L);
            Thread.yield();
        } catch (Exception e) {
        }

        if (currentScene instanceof CareerScreen) {
            if (CareerScreen.getState() == 6) {
                if (px > 20 && px < 90 && py > 74 && py < 95) {
                    pendingMask = 8192;
                }
                if (px > 20 && px < 90 && py > 209 + yOffset && py < 230 + yOffset) {
                    pendingMask = 16384;
                }
            }
            if (CareerScreen.getState() == 8) {
                if (px > 104 && px < 136 && py > 60 && py < 81) {
                    pendingMask = 8192;
                }
                if (px > 104 && px < 136 && py > 190 && py < 211) {
                    pendingMask = 16384;
                }
            }
            if (CareerScreen.getState() == 11 && py > 279 && py < 299) {
                if (px > 88 && px < 111) {
                    pendingMask = 16;
                }
                if (px > 150 && px < 174) {
                    pendingMask = 64;
                }
            }
            if (CareerScreen.getState() == 14 || CareerScreen.getState() == 17
                    || CareerScreen.getState() == 19) {
                if (px > 104 && px < 136 && py > 196 && py < 219) {
                    pendingMask = 8192;
                }
                if (px > 104 && px < 136 && py > 283 && py < 304) {
                    pendingMask = 16384;
                }
            }
            if (CareerScreen.getState() == 20) {
                if (px > 9 && px < 32 && py > 237 && py < 269) {
                    pendingMask = 32768;
                }
                if (px > 208 && px < 231 && py > 237 && py < 269) {
                    pendingMask = 65536;
                }
            }
            if (CareerScreen.getState() == 7) {
                if (px > 29 && px < 61 && py > 189 && py < 212) {
                    pendingMask = 8192;
                }
                if (px > 29 && px < 61 && py > 274 && py < 297) {
                    pendingMask = 16384;
                }
            }
        }

        if (currentScene instanceof GameScene && GameScene.getState() == 0) {
            if (px > 104 && px < 136 && py > 96 && py < 119) {
                pendingMask = 8192;
            }
            if (px > 104 && px < 136 && py > 203 && py < 226) {
                pendingMask = 16384;
                rightHeldTimer = 5;
            }
        }
        if (currentScene instanceof GameScene && GameScene.getSubState() == 3) {
            GameScene popup = (GameScene) currentScene;
            if (py > GameScene.startY && py < GameScene.startY + 50) {
                popup.selectSlot(0);
            }
            if (py > GameScene.startY + 70 && py < GameScene.startY + 120) {
                popup.selectSlot(1);
            }
            if (py > GameScene.startY + 140 && py < GameScene.startY + 190) {
                popup.selectSlot(2);
            }
            pendingMask = 0;
            if (px < 50 && py > ht - 30) {
                pendingMask = 131072;
            }
        }

        if (currentScene instanceof OverlayScene) {
            int action = softkeyIcon(rightSoftkeyCode);

            if (OverlayScene.getState() == 0 && action == 4) {
                if (px > 0 && px < 40 && py > 240 && py < 270) {
                    pendingMask = 16384;
                }
                if (px > 200 && px < 240 && py > 0 && py < 30) {
                    System.out.println("GAME Pause");
                    pendingMask = 262144;
                }
                if (px > 200 && px < 240 && py > 240 && py < 270) {
                    pendingMask = 32;
                }
                if (px > 100 && px < 140 && py > 280 && py < 320) {
                    pendingMask = 8192;
                }
                if (py > 280 && py < 320) {
                    if (px > 0 && px < 40) {
                        pendingMask = 16;
                    }
                    if (px > 200 && px < 240) {
                        pendingMask = 64;
                    }
                }
            }
            if (OverlayScene.getState() == 1) {
                if (px > 104 && px < 136 && py > 96 && py < 119) {
                    pendingMask = 4;
                }
                if (px > 104 && px < 136 && py > 202 && py < 225) {
                    pendingMask = 256;
                }
            }

            if (OverlayScene.getState() == 4) {
                if (px > 104 && px < 136 && py > 106 && py < 129) {
                    pendingMask = 4;
                }
                if (px > 104 && px < 136 && py > 192 && py < 215) {
                    pendingMask = 256;
                }
            }

            if (OverlayScene.getDialogState() == 3 && py > 257 && py < 281) {
                if (px > 88 && px < 112) {
                    pendingMask = 16;
                }
                if (px > 150 && px < 174) {
                    pendingMask = 64;
                }
            }
        }

        if (px >= 0 && px <= 40 && py >= ht - 30 && py <= ht
                && (OverlayScene.getMode() != 6 || OverlayScene.getState() != 0)) {
            pendingMask = 131072;
        }
        int icon;
        if (px <= wi && px >= wi - 40 && py >= ht - 30 && py <= ht
                && (icon = softkeyIcon(rightSoftkeyCode)) != -1 && icon != 4) {
            pendingMask = 262144;
        }

        if (pendingKeyCount < keyQueue.length) {
            keyQueue[pendingKeyCount++] = -pendingMask;
        }
    }

    /**
     * Hardware key presses are only logged and nothing is queued, so hardware keys reach the game
     * through keyReleased alone.
     */
    public final void keyPressed(int key) {
        System.out.println("Inside appKeyPressed " + key);
        if (key == 100) {
            System.out.println("calling log.show!");
            return;
        }
    }

    /**
     * Maps a released key to a mask and queues it negated. Digit keys 0 to 9 give bits 1 to 512,
     * star gives 2048 and pound 1024. Codes -6, -7 and -8 give the softkey bits 0x20000, 0x40000
     * and 0x80000, and other keys go through getGameAction.
     */
    public final void keyReleased(int key) {
        int mask = 0;

        if (key == -11) {
            return;
        }

        switch (key) {
        case 48:
            mask = 1;
            break;
        case 49:
            mask = 2;
            break;
        case 50:
            mask = 4;
            break;
        case 51:
            mask = 8;
            break;
        case 52:
            mask = 16;
            break;
        case 53:
            mask = 32;
            break;
        case 54:
            mask = 64;
            break;
        case 55:
            mask = 128;
            break;
        case 56:
            mask = 256;
            break;
        case 57:
            mask = 512;
            break;
        case 42:
            mask = 2048;
            break;
        case 35:
            mask = 1024;
            break;
        case -11:
        case -8:
            mask = 524288;
            break;
        case -6:
            mask = 131072;
            break;
        case -7:
            mask = 262144;
            break;
        default:
            // Canvas game actions map as follows: UP to 8192, DOWN to 16384, LEFT to 32768, RIGHT
            // to 65536 and FIRE to 4096.
            switch (getGameAction(key)) {
            case 1:
                mask = 8192;
                break;
            case 6:
                mask = 16384;
                break;
            case 2:
                mask = 32768;
                break;
            case 5:
                mask = 65536;
                break;
            case 8:
                mask = 4096;
                break;
            default:
                break;
            }
            break;
        }

        if (mask != 0 && pendingKeyCount < keyQueue.length) {
            keyQueue[pendingKeyCount++] = -mask;
        }
    }

    /**
     * mask ^ 0xFFFFFFFF is the complement, so only the bits in mask are cleared. For example,
     * heldKeys 0x2010 with mask 0x10 leaves 0x2000.
     */
    public static void clearKeyMask(int mask) {
        heldKeys &= mask ^ 0xFFFFFFFF;
    }

    /**
     * Also drops bit 0x80000, the only softkey bit with a fixed softkeyCode value.
     */
    public static void clearKeys() {
        softkeyCode = 0;
        clearKeyMask(524288);
    }

    /**
     * Stores the codes for the right and left softkeys. Later presses of bits 0x40000 and 0x20000
     * are translated through them in tick.
     */
    public static void setSoftkeyCodes(int rightCode, int leftCode) {
        if (rightCode != rightSoftkeyCode) {
            rightSoftkeyCode = rightCode;
        }
        if (leftCode != leftSoftkeyCode) {
            leftSoftkeyCode = leftCode;
        }
    }

    /**
     * Returns the icon for a softkey code, or -1 for codes that show no icon. Icon 4 is the pause
     * icon that drawSoftkeys draws, and it is also the value that enables the in-race tap regions.
     */
    private static int softkeyIcon(int bitMask) {
        switch (bitMask) {
        case 1:
            return 4;
        case 2:
            return 2;
        case 4:
            return 3;
        case 8:
            return 0;
        case 16:
            return 0;
        case 64:
            return 3;
        case 128:
            return 0;
        case 256:
            return 1;
        case 512:
            return 0;
        case 1024:
            return 3;
        default:
            return -1;
        }
    }

    /**
     * Reads a whole resource into readBuffer, then copies exactly the bytes read into a new array.
     * Returns null when the resource is missing or when reading throws an IOException. It works
     * only while readBuffer is allocated.
     */
    private byte[] readResource(String path) {
        byte[] resource = null;
        InputStream s = null;
        try {
            s = getClass().getResourceAsStream(path);
            if (s != null) {
                int totalRead = 0;
                int chunk = 0;
                byte[] buf = readBuffer;
                int remaining = buf.length;
                chunk = s.read(buf);
                // read returns -1 at the end of the stream and 0 once the buffer has no room left,
                // and either result ends the loop.
                while (chunk > 0) {
                    totalRead += chunk;
                    remaining -= chunk;
                    chunk = s.read(buf, totalRead, remaining);
                }
                resource = new byte[totalRead];
                System.arraycopy(buf, 0, resource, 0, totalRead);
                s.close();
            }
        } catch (IOException e) {
        }
        return resource;
    }

    public final void drawText(int textId, int fontId, int x, int y, int align) {
        // Negative ids draw nothing.
        if (textId >= 0) {
            Dialog d = dialogFor(textId);
            ResourceUtil.setFont(fontTable[fontId]);
            drawDialog(d, fontId, x, y, align);
        }
    }

    public static void drawDialog(Dialog d, int fontId, int x, int y, int align) {
        if (d != null) {
            int paintY = y;
            ResourceUtil.setFont(fontTable[fontId]);
            // Bit 2 asks for vertical centring. y moves by half the font height minus the ascent,
            // and the bit is cleared before drawing. For example, a height of 12 and an ascent of
            // 10 give 6 - 10 = -4, so y moves down by 4.
            if ((align & 2) != 0) {
                paintY -= (ResourceUtil.height() >> 1)
                        - ResourceUtil.ascent();
                align &= -3;
            }
            ResourceUtil.drawString(d, x, paintY, align);
        }
    }

    public static int lineHeight(int fontId) {
        ResourceUtil.setFont(fontTable[fontId]);
        return ResourceUtil.lineHeight();
    }

    public static int fontHeight(int fontId) {
        ResourceUtil.setFont(fontTable[fontId]);
        return ResourceUtil.height();
    }

    public static int fontAscent(int fontId) {
        ResourceUtil.setFont(fontTable[fontId]);
        return ResourceUtil.ascent();
    }

    /**
     * The gap between two lines: line height minus font height, as setupPopup works it out.
     */
    public static int getFontLeading(int fontId) {
        ResourceUtil.setFont(fontTable[fontId]);
        return ResourceUtil.lineHeight() - ResourceUtil.height();
    }

    /**
     * There are three id ranges. Ids of 1 and below come from the indexed strings of the current
     * language, and 0x1000 and up are pool slots, so 0x1003 is dialogPool[3]. Everything in
     * between is a string table lookup.
     */
    public static Dialog dialogFor(int id) {
        if (id <= 1) {
            return ResourceUtil.getIndexedString(ResourceUtil.currentLanguage(), id, defaultDialog);
        }
        if (id >= 0x1000) {
            return dialogPool[id - 0x1000];
        }
        return ResourceUtil.getString(id, defaultDialog);
    }

    public static int measureText(int id, int fontId) {
        ResourceUtil.setFont(fontTable[fontId]);
        return ResourceUtil.widthOf(dialogFor(id));
    }

    /**
     * True when the text contains a space character.
     */
    public final boolean hasSpace(int textId) {
        Dialog d = dialogFor(textId);
        for (int i = 0; i < d.length; i++) {
            if (d.charAt(i) == ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Width of d in font 1.
     */
    public static int measureDialog(Dialog d) {
        ResourceUtil.setFont(fontTable[1]);
        return ResourceUtil.widthOf(d);
    }

    /**
     * Writes value in decimal into out, skipping leading zeros by walking the divisors down from
     * 10^9. With separators on, dialog 0xF1 follows the digit at 10^9, 10^6 and 10^3, so 1234567
     * becomes 1, separator, 234, separator, 567. Zero gives a single 0, and negatives get a
     * leading minus.
     */
    public final void formatNumber(int value, boolean separators, Dialog out) {
        Dialog separator = dialogFor(0xF1);
        int written = 0;
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        if (value == 0) {
            out.setChar(0, '0');
            written = 1;
        } else {
            int divisor = 1000000000;
            boolean digitPrinted = false;
            while (divisor > 0) {
                int digit = value / divisor;
                if (digit != 0 || digitPrinted) {
                    // The minus sign goes at index 0, ahead of the first digit.
                    if (negative && !digitPrinted) {
                        out.setChar(written++, '-');
                    }
                    digitPrinted = true;
                    out.setChar(written, (char) (digit + '0'));
                    written++;
                    if (separators && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        out.setLength(written);
                        out.append(separator);
                        written = out.length;
                    }
                }
                value -= digit * divisor;
                divisor /= 10;
            }
        }
        out.setLength(written);
    }

    /**
     * Builds [-][hh:]mm:ss.d with a one-digit tenth. For example, 3725400 ms is 3725 s, 62 min and
     * 1 h, giving hours 01, minutes 02, seconds 05 and tenth 4, so 01:02:05.4. Hours appear only
     * when above 0. It takes one pool Dialog and releases it at the end.
     */
    public final void formatTime(int timeMillis, int precision, Dialog out) {
        boolean neg = false;
        if (timeMillis < 0) {
            timeMillis = -timeMillis;
            neg = true;
        }
        int seconds = timeMillis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int ms = timeMillis % 1000;
        int s = seconds % 60;
        int m = minutes % 60;
        int dec = ms / 100;
        Dialog scratch = scratchDialog();
        out.setLength(0);
        if (neg) {
            out.setChar(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, scratch);
            // Single digits are padded with a leading 0.
            if (scratch.length == 1) {
                out.setChar(out.length, '0');
                out.setLength(out.length + 1);
            }
            out.append(scratch);
            out.setChar(out.length, ':');
            out.setLength(out.length + 1);
        }
        formatNumber(m, false, scratch);
        if (scratch.length == 1) {
            out.setChar(out.length, '0');
            out.setLength(out.length + 1);
        }
        out.append(scratch);
        out.setChar(out.length, ':');
        out.setLength(out.length + 1);
        formatNumber(s, false, scratch);
        if (scratch.length == 1) {
            out.setChar(out.length, '0');
            out.setLength(out.length + 1);
        }
        out.append(scratch);
        formatNumber(dec, false, scratch);
        out.setChar(out.length, '.');
        out.setLength(out.length + 1);
        short len = scratch.length;
        if (len < 1) {
            int d;
            for (d = 0; d + len < 1; d++) {
                out.setChar(out.length + d, '0');
            }
            out.setLength(out.length + d);
        }
        out.append(scratch);
        releaseScratchDialog(scratch);
    }

    /**
     * Formats the amount with separators, fills the digits into template 240, and puts any minus
     * sign in front of the whole result rather than inside the template. For example, for -1500
     * the text 1,500 goes into the template, and then - is prefixed.
     */
    public final void formatMoney(int amount, Dialog out) {
        formatNumber(amount, true, out);

        boolean negative = amount < 0;
        // Shifts every character left by one, which drops the minus sign that formatNumber wrote
        // at index 0.
        if (negative) {
            short end = out.length;
            for (int index = 0; index < end - 1; index++) {
                out.setChar(index, out.charAt(index + 1));
            }
            out.setLength(end - 1);
        }

        Dialog template = dialogFor(240);
        Dialog formatted = template.format(new Dialog[] {
                out
        });

        out.setLength(0);
        if (negative) {
            out.setChar(0, '-');
            out.setLength(1);
        }

        out.append(formatted);
    }

    /**
     * Returns the id of the slot that scratchDialog would hand out next, in dialogFor's 0x1000
     * range. When the pool is full the head is -1, and this returns 0xFFF.
     */
    public static int dialogCount() {
        return dialogPoolHead + 0x1000;
    }

    /**
     * Frees a pool slot by its 0x1000-based id. The slot becomes the head only if the pool was
     * full; otherwise the current head stays.
     */
    public static final void releaseDialog(int id) {
        int slot = id - 0x1000;
        if (slot < 15) {
            dialogUsed[slot] = false;
            if (dialogPoolHead == -1) {
                dialogPoolHead = slot;
            }
        }
    }

    private static final void initDialogPool() {
        Dialog[] localPool = dialogPool;
        for (int i = 0; i < 15; i++) {
            localPool[i] = new Dialog(50);
        }
        numberBuffer = new Dialog(12);
        dialogPoolHead = 0;
    }

    /**
     * Hands out the head slot emptied and marks it used, then finds the next free slot by stepping
     * forward and wrapping at 15. For example, head 14 with slot 0 free makes 0 the new head.
     * Returns null when every slot is taken. Callers give the Dialog back with
     * releaseScratchDialog.
     */
    public static final Dialog scratchDialog() {
        Dialog[] localPool = dialogPool;
        boolean[] usage = dialogUsed;
        Dialog fetched = null;

        int head = dialogPoolHead;
        if (head != -1) {
            Dialog entry = localPool[head];
            entry.setLength(0);
            usage[head] = true;

            boolean found = false;
            int cursor = head;

            for (int tries = 0; tries < 15; tries++) {
                cursor = (cursor + 1) % 15;
                if (!usage[cursor]) {
                    found = true;
                    break;
                }
            }

            dialogPoolHead = found ? cursor : -1;
            fetched = entry;
        }
        return fetched;
    }

    /**
     * Finds d in the pool by identity. A Dialog from anywhere else is ignored.
     */
    public static final void releaseScratchDialog(Dialog d) {
        boolean[] usage = dialogUsed;
        Dialog[] localPool = dialogPool;

        int match;
        for (match = 0; match < 15 && d != localPool[match]; match++) {
        }

        if (match < 15) {
            usage[match] = false;
            if (dialogPoolHead == -1) {
                dialogPoolHead = match;
            }
        }
    }

    public static void setString(Dialog d, int value) {
        d.setLength(0);
        appendString(d, value);
    }

    public static void setDialog(Dialog d, Dialog source) {
        d.setLength(0);
        d.append(source);
    }

    public static void setText(Dialog d, String text) {
        d.setLength(0);
        appendText(d, text);
    }

    public static void appendString(Dialog d, int value) {
        d.append(dialogFor(value));
    }

    public static void appendDialog(Dialog d, Dialog source) {
        d.append(source);
    }

    /**
     * Writes each character past the current length, then sets the length once, to the old length
     * plus the text length.
     */
    public static void appendText(Dialog d, String text) {
        int index = 0;
        int len = text.length();
        int start = d.length;

        while (index != len) {
            d.setChar(start + index, text.charAt(index));
            index++;
        }

        d.setLength(start + len);
    }

    /**
     * Goes through numberBuffer, so the formatted digits are appended without taking a pool slot.
     */
    public final void appendNumber(Dialog target, int value) {
        Dialog scratch = numberBuffer;
        formatNumber(value, false, scratch);
        target.append(scratch);
    }

    /**
     * Starts the shared table and each of the four slot tables with a line count of 0.
     */
    private static void initTextBuffers() {
        wrappedLines = new short[0xFF];
        wrappedLines[0] = 0;

        slotLines = new short[4][10];
        int outer = 0;
        for (; outer < 4; outer++) {
            slotLines[outer][0] = 0;
        }

        slotDialogs = new Dialog[4];
    }

    /**
     * Wraps into the shared wrappedDialog and line table that drawWrapped and drawWrappedRange read
     * later. Text 30 gets the MIDlet-Version property filled into its template.
     */
    public final int wrapText(int stringId, int width) {
        int result = 0;
        if (stringId > 0) {
            // Wrapping always measures with font 1, whatever font is later used to draw.
            ResourceUtil.setFont(fontTable[1]);
            wrappedDialog = dialogFor(stringId).copy();
            if (stringId == 30) {
                String version = app.getAppProperty("MIDlet-Version");
                wrappedDialog = wrappedDialog.format(new Dialog[] {
                        new Dialog(version)
                });
            }
            ResourceUtil.wrapText(wrappedDialog, wrappedLines, width, (short) 124);
            result = wrappedLines[0];
        }
        return result;
    }

    public static int wrappedLineCount() {
        return wrappedLines[0];
    }

    public static void drawWrapped(int fontId, int x, int y, int anchor) {
        ResourceUtil.setFont(fontTable[fontId]);
        ResourceUtil.drawWrapped(wrappedDialog, wrappedLines, 1, wrappedLines[0], x, y, anchor);
    }

    public static void drawWrappedRange(int fontId, int x, int y, int anchor, int firstLine, int maxLines) {
        ResourceUtil.setFont(fontTable[1]);
        int visible = Math.min(wrappedLines[0] - firstLine, maxLines);

        // Bit 2 asks for vertical centring of the whole block. y moves up by half the block
        // height, and the anchor gets bit 16 in place of bit 2.
        if ((anchor & 2) != 0) {
            y -= visible * ResourceUtil.lineHeight() >> 1;
            anchor = anchor ^ 2 | 16;
        }

        ResourceUtil.drawWrapped(wrappedDialog, wrappedLines, firstLine + 1, visible, x, y, anchor);
    }

    /**
     * Wraps text into slot idx (0 to 3) with the given font and returns its line count. A
     * non-positive id leaves the slot as it was and returns 0.
     */
    public static int wrapTextSlot(int idx, int stringId, int fontId, int width) {
        ResourceUtil.setFont(fontTable[fontId]);
        int result = 0;
        if (stringId > 0) {
            slotDialogs[idx] = dialogFor(stringId).copy();
            ResourceUtil.wrapText(slotDialogs[idx], slotLines[idx], width, (short) 124);
            result = slotLines[idx][0];
        }
        return result;
    }

    public static int slotLineCount(int idx) {
        return slotLines[idx][0];
    }

    public static void drawSlot(int idx, int fontId, int x, int y, int anchor) {
        ResourceUtil.setFont(fontTable[fontId]);
        ResourceUtil.drawWrapped(slotDialogs[idx], slotLines[idx], 1, slotLines[idx][0], x, y, anchor);
    }

    /**
     * After a 1500 ms pause, the offset grows by 20 pixels per 1024 ms. When it reaches the text
     * width plus a 20-pixel gap it wraps. A width of 100 gives a span of 120, reached after 6144
     * ms of scrolling, and the time is rolled back by that same amount.
     */
    public static void updateScrollers(long delta) {
        for (int idx = 0; idx < scrollTextIds.length; idx++) {
            if (scrollTextIds[idx] != -1 || scrollDialogs[idx] != null) {
                scrollTimes[idx] += delta;
                if (scrollTimes[idx] > 1500) {
                    long excess = scrollTimes[idx] - 1500;
                    scrollOffsets[idx] = (int) ((excess * 20) >> 10);
                    int span = scrollWidths[idx] + 20;
                    if (scrollOffsets[idx] >= span) {
                        scrollOffsets[idx] -= span;
                        scrollTimes[idx] -= (span << 10) / 20;
                    }
                }
            }
        }
    }

    /**
     * Fades toward black starting from 0xFFFFFF. At that starting low byte of 0xFF, paint's bands
     * begin at one pixel each.
     */
    public static void startFadeBlack() {
        fadeColor = 0xFFFFFF;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Like startFadeBlack but starting from 0xAAAAAA. The low byte 170 gives a cover of 125, so
     * the bands are 64 pixels from the first frame.
     */
    public static void startFadeGrey() {
        fadeColor = 0xAAAAAA;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Fades up from 0, where the bands cover the whole 378-pixel height, toward 0xFFFFFF, where
     * paint stops drawing them.
     */
    public static void startFadeIn() {
        fadeColor = 0;
        fadeDirection = 1;
        fadeActive = true;
        fadeDone = false;
        System.out.println("startFadeIn()");
    }

    public static boolean isFadeDone() {
        return fadeDone;
    }

    public static boolean isFadeRunning() {
        return fadeActive && !fadeDone;
    }

    public static void setFadeSpeed(int speed) {
        fadeSpeed = speed;
    }

    /**
     * Blacks out every second row across 378 rows, which is the height plus the 58 extra rows that
     * the fade also covers.
     */
    public final void drawScanlines(Graphics g, boolean pattern) {
        int height = getHeight() + 58;
        g.setColor(0);
        int width = getWidth();
        for (int idx = 0; idx < height; idx += 2) {
            g.fillRect(0, idx, width, 1);
        }
    }

    /**
     * Requests a collection, then yields and sleeps for 10 ms.
     */
    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * With now set, memory is collected at once. Otherwise the collection waits for the end of the
     * next tick.
     */
    public final void requestCleanup(boolean now) {
        if (now) {
            collectGarbage();
            cleanupPending = false;
        } else {
            cleanupPending = true;
        }
    }

    /**
     * Screen 1 is the OverlayScene screen in tick.
     */
    public static void switchToGame() {
        queueScreen(1, -1);
    }

    /**
     * Queues a screen switch: the screen in pendingScreen and its argument in pendingScreenArg.
     * tick performs it.
     */
    public static void queueScreen(int screen, int argument) {
        pendingScreen = screen;
        pendingScreenArg = argument;
    }

    /**
     * A single GameScene is reused, and it remembers the scene to return to. closeShop needs
     * openShop to have run once.
     */
    public final void openShop(int option) {
        if (shopScene == null) {
            shopScene = new GameScene(this);
        }
        shopScene.setPreviousScene(currentScene);
        shopScene.start(option);
        System.out.println("mtxpreloadscreen");
        currentScene = shopScene;
    }

    public final void closeShop() {
        currentScene = shopScene.getPreviousScene();
        // As after a switch in tick: the key that closed the shop does not reach the scene below.
        clearKeys();
    }

    /**
     * Inclusive at both ends, so randomRange(0, 99) draws nextInt(100). max must not be below min,
     * because nextInt rejects a bound below 1.
     */
    public final int randomRange(int min, int max) {
        return min + random.nextInt(max + 1 - min);
    }

    public final int randomPercent() {
        return randomRange(0, 99);
    }

    /**
     * Does nothing when vibration is off, and a failing vibrate call is ignored.
     */
    public final void vibrate(int duration) {
        if (vibrateFlag) {
            try {
                Display.getDisplay(app).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    public static boolean isVibrate() {
        return vibrateFlag;
    }

    public static void setVibrate(boolean toggle) {
        vibrateFlag = toggle;
    }

    public final boolean isCheatOn(int index) {
        return cheatFlags[index];
    }

    public final void clearCheat(int index) {
        cheatFlags[index] = false;
    }

    /**
     * Height of frame 269, the softkey bar that the popup layout keeps clear of.
     */
    public static int softkeyBarHeight() {
        return Gfx.frameHeight(269, 0);
    }

    /**
     * A negative entry in StringTable.soundIds means the sound is skipped.
     */
    public final void playSound(int idx) {
        if (StringTable.soundIds[idx] >= 0) {
            sceneManager.playSound(idx);
        }
    }

    public final void playMusic(int idx) {
        try {
            if (StringTable.soundIds[idx] >= 0) {
                sceneManager.playMusic(idx);
                System.out.println("startMusic_1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopMusic() {
        sceneManager.stop();
    }

    /**
     * Loads the entries one at a time. Each load is retried every 16 ms, with a collection in
     * between, until Gfx.load reports it ready, so this method blocks until every selected entry
     * is loaded.
     */
    private void preloadResources(long key) {
        Sprites pack = sprites;
        for (int index = 0; preloadTable[index << 1] != -1L; index++) {
            if ((preloadTable[(index << 1) + 1] & 1L) != 0L) {
                int assetId = (int) preloadTable[index << 1];
                for (boolean ready = Gfx.load(pack, assetId); !ready; ready = Gfx.load(pack, assetId)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        collectGarbage();
    }

    /**
     * Frees every entry whose mask shares a bit with key. For example, key 32768 frees the whole
     * group tagged 32768 in preloadTable, and memory is collected at the end.
     */
    public static void unloadResources(long key) {
        int index = 0;
        while (preloadTable[index << 1] != -1L) {
            if ((preloadTable[(index << 1) + 1] & key) != 0L) {
                Gfx.unload((int) preloadTable[index << 1]);
            }
            index++;
        }
        collectGarbage();
    }

    public static final void clearFlags(boolean[] values, boolean fill) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = false;
        }
    }

    private static void clearBytes(byte[] values, int fill) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = 0;
        }
    }

    public static final void clearInts(int[] values, int fill) {
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = 0;
        }
    }

    /**
     * Returns the index of the first byte equal to value, or -1 if none is.
     */
    public static final int indexOf(int value, byte[] values) {
        int found = -1;
        for (int idx = 0; found == -1 && idx < values.length; idx++) {
            if (values[idx] == value) {
                found = idx;
            }
        }
        return found;
    }

    /**
     * A null input stays null. Otherwise a fresh array is returned, so setupRace can scale the
     * copy without changing the car table.
     */
    private static int[] copyOf(int[] values) {
        int[] clone = null;
        if (values != null) {
            clone = new int[values.length];
            System.arraycopy(values, 0, clone, 0, values.length);
        }
        return clone;
    }

    public static void setUnlocked() {
        unlockFlag = true;
    }

    public static boolean isUnlocked() {
        return unlockFlag;
    }

    /**
     * Defaults used when no valid settings record exists: sound off, vibration and music on.
     */
    private static void resetSettings() {
        soundFlag = false;
        vibrateFlag = true;
        musicFlag = true;
        extraSetting = 0;
    }

    /**
     * Allocates the career arrays on the first call and clears them. Their sizes come from carIds,
     * trackCount, tierCount and raceCounts, so the loaders must have run first. The starting money
     * is the first car's price plus 2000.
     */
    public final void resetCareer() {
        int counter = 0;
        int carCount = carIds.length;

        if (cheatFlags == null) {
            cheatFlags = new boolean[4];
        }
        for (counter = 0; counter < 4; counter++) {
            cheatFlags[counter] = false;
        }

        careerStarted = false;
        careerCar = 0;

        System.out.println("7 . s_rmsCareerMoney : " + careerMoney);
        careerMoney = carPrices[0] + 2000;

        if (bestTimes == null) {
            bestTimes = new int[trackCount];
        }
        clearInts(bestTimes, 0);

        if (bestValues == null) {
            bestValues = new int[trackCount];
        }
        clearInts(bestValues, 0);

        if (bestScores == null) {
            bestScores = new int[trackCount];
        }
        clearInts(bestScores, 0);

        if (racesDone == null) {
            racesDone = new boolean[tierCount][];
        }
        for (counter = 0; counter < racesDone.length; counter++) {
            if (racesDone[counter] == null) {
                racesDone[counter] = new boolean[raceCounts[counter]];
            }
            clearFlags(racesDone[counter], false);
        }

        if (ownedCars == null) {
            ownedCars = new byte[carCount];
        }
        if (unownedCars == null) {
            unownedCars = new byte[carCount];
        }

        if (GameScene.isBonus()) {
            for (counter = 0; counter < carCount; counter++) {
                // Only entries that already hold 7 survive, so this relies on ownedCars having
                // been set before.
                if (ownedCars[counter] != 7) {
                    ownedCars[counter] = -1;
                }
                unownedCars[counter] = (byte) counter;
            }
        } else {
            // With GameScene.isBonus() false, no car is owned and every car index is listed as
            // unowned, in order.
            for (counter = 0; counter < carCount; counter++) {
                // -1 marks an empty owned slot, and unownedCars starts as the full list of unowned
                // car indexes.
                ownedCars[counter] = -1;
                unownedCars[counter] = (byte) counter;
            }
        }

        // With GameScene.isBonus() set, ownedCount starts at 1.
        if (GameScene.isBonus()) {
            ownedCount = 1;
        } else {
            ownedCount = 0;
        }

        if (upgradeLevels == null) {
            upgradeLevels = new byte[carCount][5];
        }
        for (counter = 0; counter < carCount; counter++) {
            clearBytes(upgradeLevels[counter], 0);
        }

        // tiersOpen has one entry fewer than tierCount, and every entry starts open.
        byte rows = (byte) (tierCount - 1);
        if (tiersOpen == null) {
            tiersOpen = new boolean[rows];
        }
        for (counter = 0; counter < rows; counter++) {
            tiersOpen[counter] = true;
        }

        unlockFlag = false;
    }

    /**
     * Reads record 1 of the settings store, which must begin with version 0x10 and list its fields
     * in saveSettings' order. A wrong version resets the settings and rewrites the record. A
     * missing store only resets the defaults. Any other exception keeps the fields read so far.
     */
    private void loadSettings() {
        int i = 0;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int magic = 0;

        try {
            store = RecordStore.openRecordStore("nfsmw2set", false);
            byte[] buf = store.getRecord(1);
            bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);
            magic = dis.readInt();
            if (magic == 0x10) {
                soundFlag = dis.readBoolean();
                vibrateFlag = dis.readBoolean();
                musicFlag = dis.readBoolean();
                extraSetting = dis.readByte();

                GameScene.setFirstLaunch(dis.readBoolean());
                GameScene.setCounter(dis.readInt());
                GameScene.setBonus(dis.readBoolean());

                for (i = 0; i < GameScene.unlocked.length; i++) {
                    GameScene.unlocked[i] = dis.readBoolean();
                    GameScene.checked[i] = GameScene.unlocked[i];
                }

                GameScene.setMuted(dis.readBoolean());

                for (i = 0; i < GameScene.slotCount(); i++) {
                    GameScene.setSlot(i, dis.readByte());
                }

                GameScene.setBusy(dis.readBoolean());
                GameScene.pendingRefresh = dis.readBoolean();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }

        // Each close runs on its own, so a null stream left by an early failure does not stop the
        // store from being closed.
        try {
            dis.close();
        } catch (Exception e) {
        }
        try {
            bais.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The field order must match saveCareer. Owned cars are counted on top of the count
     * resetCareer left, and the cars owned are taken out of the unowned list.
     */
    private void loadCareer() {
        int i = 0;
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        int magic = 0;

        try {
            store = RecordStore.openRecordStore("nfsmw2dat", false);
            byte[] buf = store.getRecord(1);
            bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);
            magic = dis.readInt();
            if (magic == 0x10) {
                careerStarted = dis.readBoolean();
                unlockFlag = dis.readBoolean();
                careerCar = dis.readByte();
                // Each byte other than -1 is an owned car index. It is counted and taken out of
                // unownedCars.
                int carCount = carIds.length;
                for (i = 0; i < carCount; i++) {
                    ownedCars[i] = dis.readByte();
                    if (ownedCars[i] != -1) {
                        ownedCount++;
                        removeByte(unownedCars, ownedCars[i]);
                    }
                }
                // With GameScene.isBonus() set, resetCareer already set the count to 1, so it is
                // brought back down by one. Two saved cars therefore give 1 + 2 - 1 = 2.
                if (GameScene.isBonus()) {
                    ownedCount--;
                }
                careerMoney = dis.readInt();
                System.out.println("1 . s_rmsCareerMoney : " + careerMoney);
                byte rows = (byte) (tierCount - 1);
                for (i = 0; i < rows; i++) {
                    tiersOpen[i] = dis.readBoolean();
                }
                for (i = 0; i < carCount; i++) {
                    for (int l = 0; l < 5; l++) {
                        upgradeLevels[i][l] = dis.readByte();
                    }
                }
                for (i = 0; i < racesDone.length; i++) {
                    for (int l = 0; l < raceCounts[i]; l++) {
                        racesDone[i][l] = dis.readBoolean();
                    }
                }
                for (i = 0; i < trackCount; i++) {
                    bestTimes[i] = dis.readInt();
                    bestValues[i] = dis.readInt();
                    bestScores[i] = dis.readInt();
                }
            } else {
                // A wrong version resets the career and writes a fresh record. A missing store
                // only resets.
                resetCareer();
                saveCareer();
            }
        } catch (RecordStoreNotFoundException e) {
            resetCareer();
        } catch (Exception e) {
        }

        try {
            dis.close();
        } catch (Exception e) {
        }
        try {
            bais.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the settings record: version 0x10 first, then the fields in the order loadSettings
     * reads them. Record 1 is added when the store is empty and replaced otherwise. Returns false
     * if any write or close throws.
     */
    public final boolean saveSettings() {
        int i = 0;
        RecordStore store = null;
        boolean error = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = null;
        dos = new DataOutputStream(baos);

        try {
            dos.writeInt(0x10);
            dos.writeBoolean(soundFlag);
            dos.writeBoolean(vibrateFlag);
            dos.writeBoolean(musicFlag);
            dos.writeByte(extraSetting);
            dos.writeBoolean(GameScene.isFirstLaunch());
            dos.writeInt(GameScene.getCounter());
            dos.writeBoolean(GameScene.isBonus());
            for (i = 0; i < GameScene.unlocked.length; i++) {
                dos.writeBoolean(GameScene.unlocked[i]);
            }
            dos.writeBoolean(GameScene.isMuted());

            for (i = 0; i < GameScene.slotCount(); i++) {
                dos.writeByte(GameScene.getSlot(i));
            }

            dos.writeBoolean(GameScene.isBusy());
            dos.writeBoolean(GameScene.pendingRefresh);
            byte[] buf = baos.toByteArray();
            store = RecordStore.openRecordStore("nfsmw2set", true);

            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception e) {
            error = true;
        }
        try {
            dos.close();
        } catch (Exception e) {
            error = true;
        }
        try {
            baos.close();
        } catch (Exception e) {
            error = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                error = true;
            }
        }
        if (!error) {
            return true;
        }
        return false;
    }

    /**
     * Writes the career record in loadCareer's order. Record 1 is added or replaced in the same
     * way, and the result is false if anything throws.
     */
    public final boolean saveCareer() {
        int i = 0;
        RecordStore store = null;
        boolean error = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = null;
        dos = new DataOutputStream(baos);

        try {
            int carCount = carIds.length;
            dos.writeInt(0x10);
            dos.writeBoolean(careerStarted);
            dos.writeBoolean(unlockFlag);
            dos.writeByte(careerCar);
            for (i = 0; i < carCount; i++) {
                dos.writeByte(ownedCars[i]);
            }
            System.out.println("2 . s_rmsCareerMoney : " + careerMoney);
            dos.writeInt(careerMoney);
            byte rows = (byte) (tierCount - 1);
            for (i = 0; i < rows; i++) {
                dos.writeBoolean(tiersOpen[i]);
            }
            for (i = 0; i < carCount; i++) {
                for (int l = 0; l < 5; l++) {
                    dos.writeByte(upgradeLevels[i][l]);
                }
            }
            for (i = 0; i < racesDone.length; i++) {
                for (int l = 0; l < raceCounts[i]; l++) {
                    dos.writeBoolean(racesDone[i][l]);
                }
            }
            for (i = 0; i < trackCount; i++) {
                dos.writeInt(bestTimes[i]);
                dos.writeInt(bestValues[i]);
                dos.writeInt(bestScores[i]);
            }
            byte[] buf = baos.toByteArray();
            store = RecordStore.openRecordStore("nfsmw2dat", true);

            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception e) {
            error = true;
        }
        try {
            dos.close();
        } catch (Exception e) {
            error = true;
        }
        try {
            baos.close();
        } catch (Exception e) {
            error = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                error = true;
            }
        }
        if (!error) {
            return true;
        }
        return false;
    }

    /**
     * Reads resource 212 twice: first for the count, then from the start again for the rows. Each
     * row has three text-table indexes, a part count, and then for each part a text index, a cost
     * int and a multiplier int. On an exception the static tables keep their previous values.
     */
    private void loadUpgrades() {
        int i = 0;
        try {
            InputStream is = sprites.open(212);
            DataInputStream dis = new DataInputStream(is);
            int len = dis.readByte();
            dis.close();
            System.gc();
            short[] ids = new short[len];
            short[] x = new short[len];
            short[] y = new short[len];
            short[][] partIds = new short[len][];
            int[][] costs = new int[len][];
            int[][] multipliers = new int[len][];
            is = sprites.open(212);
            dis = new DataInputStream(is);
            len = dis.readByte();
            for (i = 0; i < len; i++) {
                ids[i] = ByteTable.tunerTextIds[dis.readByte()];
                x[i] = ByteTable.tunerTextIds[dis.readByte()];
                y[i] = ByteTable.tunerTextIds[dis.readByte()];
                int sub = dis.readByte();
                partIds[i] = new short[sub];
                costs[i] = new int[sub];
                multipliers[i] = new int[sub];
                for (int j = 0; j < sub; j++) {
                    partIds[i][j] = ByteTable.tunerTextIds[dis.readByte()];
                    costs[i][j] = dis.readInt();
                    multipliers[i][j] = dis.readInt();
                }
            }
            upgradeIds = ids;
            upgradePartIds = partIds;
            upgradeCosts = costs;
            upgradeMultipliers = multipliers;
        } catch (Exception exception) {
        }
    }

    public static short[] getUpgradeIds() {
        return upgradeIds;
    }

    public static short[][] getUpgradePartIds() {
        return upgradePartIds;
    }

    public static int[][] getUpgradeCosts() {
        return upgradeCosts;
    }

    public static byte getUpgradeLevel(int car, int part) {
        return upgradeLevels[car][part];
    }

    /**
     * Cost is cost[part][level - 1] times the car's base through FixedMath.mul, so level must be at
     * least 1. Money is not checked here.
     */
    public final void buyUpgrade(int car, int part, byte level) {
        System.out.println("8 . s_rmsCareerMoney : " + careerMoney);
        careerMoney -= FixedMath.mul(upgradeCosts[part][level - 1], carUpgradeBase[car]);
        upgradeLevels[car][part] = level;
        System.out.println("9 . s_rmsCareerMoney : " + careerMoney);
    }

    public static boolean isMusicOn() {
        return musicFlag;
    }

    public static void setMusic(boolean flag) {
        musicFlag = flag;
    }

    public static boolean isCareerStarted() {
        return careerStarted;
    }

    public static void setCareerStarted() {
        careerStarted = true;
    }

    public static byte getCareerCar() {
        return careerCar;
    }

    public static void setCareerCar(byte car) {
        careerCar = car;
    }

    public static int getCareerMoney() {
        return careerMoney;
    }

    public static int getBestTime(int i) {
        return bestTimes[i];
    }

    public static int getBestValue(int i) {
        return bestValues[i];
    }

    public static int getBestScore(int i) {
        return bestScores[i];
    }

    /**
     * The lower time wins. A stored time of 0 or less counts as no record.
     */
    public final void submitTime(int time) {
        int current = bestTimes[trackIndex];
        if (current <= 0 || time < current) {
            bestTimes[trackIndex] = time;
        }
    }

    /**
     * The lower value wins, and 0 counts as no record.
     */
    public final void submitLowValue(int value) {
        int current = bestValues[trackIndex];
        if (current == 0 || value < current) {
            bestValues[trackIndex] = value;
        }
    }

    /**
     * The higher value wins, on the same bestValues slot that submitLowValue uses.
     */
    public final void submitHighValue(int value) {
        int current = bestValues[trackIndex];
        if (current == 0 || value > current) {
            bestValues[trackIndex] = value;
        }
    }

    /**
     * The higher score wins, and 0 counts as no record.
     */
    public final void submitScore(int score) {
        int current = bestScores[trackIndex];
        if (current == 0 || score > current) {
            bestScores[trackIndex] = score;
        }
    }

    public final void buyCar(byte index) {
        purchaseCar(index, true);
    }

    /**
     * Deducts the price with no balance check, puts the car into the first free owned slot, and
     * removes it from unownedCars.
     */
    public final void purchaseCar(byte index, boolean log) {
        if (log) {
            System.out.println("10 . s_rmsCareerMoney : " + careerMoney);
        }
        careerMoney -= carPrices[index];
        System.out.println("11 . s_rmsCareerMoney : " + careerMoney);
        appendByte(ownedCars, index);
        removeByte(unownedCars, index);
        ownedCount++;
    }

    /**
     * Free slots hold -1, which no car index equals.
     */
    public static boolean ownsCar(byte index) {
        for (int i = 0; i < ownedCars.length; i++) {
            if (ownedCars[i] == index) {
                return true;
            }
        }
        return false;
    }

    public static byte getOwnedCount() {
        return ownedCount;
    }

    public static byte getOwnedCar(byte index) {
        return ownedCars[index];
    }

    /**
     * Writes value into the first slot that holds -1.
     */
    private static void appendByte(byte[] dst, byte value) {
        int index = 0;
        while (dst[index] != -1 && index < dst.length) {
            index++;
        }
        dst[index] = value;
    }

    /**
     * Removes the last occurrence of value and shifts the rest left, ending with -1. For example,
     * [0, 1, 2, 3] minus 1 gives [0, 2, 3, -1]. A value that is not present leaves the array
     * unchanged.
     */
    private void removeByte(byte[] dst, byte value) {
        int length = carIds.length;
        int pos = -1;
        for (int i = 0; i < length; i++) {
            if (dst[i] == value) {
                pos = i;
            }
        }
        if (pos >= 0) {
            for (int i = pos; i < ownedCars.length - 1; i++) {
                dst[i] = dst[i + 1];
            }
            dst[length - 1] = -1;
        }
    }

    public static boolean isRaceDone(int tier, int race) {
        return racesDone[tier][race];
    }

    public static void setRaceDone(int tier, int race) {
        racesDone[tier][race] = true;
    }

    public final void setLapCount(int laps) {
        lapCount = (byte) laps;
    }

    public final byte getLapCount() {
        return lapCount;
    }

    /**
     * Adds delta and caps the balance at 99,999,999. No lower bound is applied.
     */
    public static void addMoney(int delta) {
        System.out.println("3 . s_rmsCareerMoney : " + careerMoney);
        careerMoney += delta;
        System.out.println("4 . s_rmsCareerMoney : " + careerMoney);
        if (careerMoney > 99999999) {
            careerMoney = 99999999;
        }
    }

    /**
     * Reads resource 253 twice: the count first, then records made of a type byte, a
     * SizeTable.trackNameIds index, a level byte and a length int. Only IOException is caught.
     */
    private void loadTracks() {
        try {
            InputStream is = sprites.open(253);
            DataInputStream dis = new DataInputStream(is);
            trackCount = dis.readByte();
            dis.close();
            System.gc();

            byte[] types = new byte[trackCount];
            short[] nameIds = new short[trackCount];
            byte[] levels = new byte[trackCount];
            int[] lengths = new int[trackCount];

            is = sprites.open(253);
            dis = new DataInputStream(is);
            dis.readByte();

            for (int i = 0; i < trackCount; i++) {
                types[i] = dis.readByte();
                nameIds[i] = SizeTable.trackNameIds[dis.readShort()];
                levels[i] = dis.readByte();
                lengths[i] = dis.readInt();
            }

            trackTypes = types;
            trackNameIds = nameIds;
            trackLevels = levels;
            trackLengths = lengths;
        } catch (IOException exception) {
        }
    }

    public final void setTrackIndex(int index) {
        trackIndex = index;
    }

    public final int getTrackIndex() {
        return trackIndex;
    }

    public final byte getTrackType() {
        return trackTypes[trackIndex];
    }

    public final short getTrackNameId() {
        return trackNameIds[trackIndex];
    }

    public final byte getTrackLevel(int index) {
        return trackLevels[index];
    }

    public final int getTrackLength(int index) {
        return trackLengths[index];
    }

    /**
     * Draws data as a vertical menu with 16 pixels per row. Items equal to 255 draw the first
     * image whose IconTable.frameIds entry is 209 instead of text. When highlight is set, the
     * selected row gets a highlight bar and font 3, and the other rows use font 1. Icon items
     * shift 8 pixels right, and toggle items get text 66 or 67 right-aligned at the menu width.
     */
    public final void drawMenu(Graphics g, int x, int y, short[] data, boolean highlight) {
        short selected = getSelectedItem(data);
        short selectedIdx = data[5];
        int highlightWidth = measureMenu(3, data) + 2;

        for (int i = 0; i < data[0]; i++) {
            int drawY = y + (i << 4);
            int boxTop = drawY - 1;
            int offset = 0;

            Image icon = null;
            for (int iconId = 0; iconId < 177; iconId++) {
                if (IconTable.frameIds[iconId] == 209) {
                    icon = Gfx.getImage(iconId);
                    break;
                }
            }

            if (hasIcon(data, i)) {
                offset = 8;
            }

            if (data[i + 8] == 255) {
                g.setColor(0x5C00F0);
            }

            if (i == selectedIdx && highlight) {
                int bandY = boxTop + 1;
                drawHighlight(g, x - 6 + 2, boxTop, highlightWidth + 6 - 2);
                if (data[i + 8] != 255) {
                    drawText(selected, 3, offset + x + 2, bandY - 1, 20);
                } else {
                    g.drawImage(icon, x + offset, drawY, 20);
                }
            } else if (data[i + 8] != 255) {
                drawText(data[i + 8], 1, x + offset, drawY, 20);
            } else {
                g.drawImage(icon, x + offset, drawY, 20);
            }

            if (hasIcon(data, i)) {
                Gfx.drawFrame(g, 318, 0, x, drawY - 1);
            }

            if (isToggleItem(data, i)) {
                int badgeX = x + measureMenu(3, data);
                drawText(isToggleOn(data, i) ? 66 : 67, 3, badgeX, drawY - 1, 24);
            }
        }
    }

    /**
     * Shows data[7] rows, starting from scroll position data[6]. data[7] becomes height / 16
     * capped at the item count, so a height of 100 gives 6 rows. Each item is a car id, labelled
     * with the car name, a space, and the item's own string.
     */
    public final void drawCarList(Graphics g, int x, int y, int height, short[] data, int highlightWidth) {
        short selected = getSelectedItem(data);
        data[7] = (short) (height / 16);
        if (data[7] > data[0]) {
            data[7] = data[0];
        }

        Dialog d = scratchDialog();
        for (int i = 0; i < data[7]; i++) {
            int baseIndex = i + data[6];
            short car = indexOfCar(data[baseIndex + 8]);
            setString(d, carNameIds[car]);
            appendText(d, " ");
            appendString(d, data[baseIndex + 8]);
            int drawY = y + (i << 4);
            int boxTop = drawY - 1;

            if (selected != data[baseIndex + 8]) {
                drawDialog(d, 1, x, drawY, 20);
            } else {
                int borderY = boxTop + 1;
                drawHighlight(g, x - 2 - 2, boxTop, highlightWidth);
                drawDialog(d, 3, x + 2, borderY - 1, 20);
            }

            if (isToggleItem(data, baseIndex)) {
                // The badge x is 1/2 + 1/4 + 1/16 of the width: 120 + 60 + 15 = 195 on a 240-wide
                // screen.
                int badgeX = (getWidth() >> 1) + (getWidth() >> 2) + (getWidth() >> 4);
                drawText(isToggleOn(data, baseIndex) ? 66 : 67, 3, badgeX, drawY, 24);
            }
        }

        releaseScratchDialog(d);
    }

    /**
     * Draws a 3-pixel cap in colour 100, then a w-wide bar in colour 108, both 10 pixels high.
     */
    public final void drawHighlight(Graphics g, int x, int y, int w) {
        int boxTop = y;
        int left = x;
        Graphics gfx = g;

        Gfx.setColor(g, 100);
        gfx.fillRect(left, boxTop, 3, 10);
        Gfx.setColor(gfx, 108);
        gfx.fillRect(left + 3, boxTop, w, 10);
    }

    /**
     * Restarts the animation with elapsed set to 0. updateRect then moves each edge from its start
     * to its end over duration ms.
     */
    public static void startRectAnimation(int startLeft, int startTop, int startRight, int startBottom,
            int endLeft, int endTop, int endRight, int endBottom, int duration) {
        fromLeft = startLeft;
        fromTop = startTop;
        fromRight = startRight;
        fromBottom = startBottom;
        toLeft = endLeft;
        toTop = endTop;
        toRight = endRight;
        toBottom = endBottom;
        rectDuration = duration;
        rectElapsed = 0;
    }

    /**
     * Done once elapsed reaches duration. isRectAnimationFinished turns true 200 ms later, where
     * updateRect stops counting.
     */
    public static boolean isRectAnimationDone() {
        return rectElapsed >= rectDuration;
    }

    public static boolean isRectAnimationFinished() {
        return rectElapsed >= rectDuration + 200;
    }

    public static int getRectX() {
        return rectLeft;
    }

    public static int getRectY() {
        return rectTop;
    }

    public static int getRectWidth() {
        return rectRight - rectLeft;
    }

    public static int getRectHeight() {
        return rectBottom - rectTop;
    }

    public static void animateRectTo(int left, int top, int right, int bottom, int duration) {
        startRectAnimation(rectLeft, rectTop, rectRight, rectBottom, left, top, right, bottom, duration);
    }

    /**
     * Shrinks the rect to its centre in 200 ms, so edges at 20 and 220 close on 120.
     */
    public final void collapseRect(int step) {
        int midX = rectLeft + rectRight >> 1;
        int midY = rectTop + rectBottom >> 1;
        startRectAnimation(rectLeft, rectTop, rectRight, rectBottom, midX, midY, midX, midY, 200);
    }

    /**
     * Position comes from FixedMath.fraction of elapsed over duration, applied to each edge's delta
     * with FixedMath.mul.
     */
    public static void updateRect(int delta) {
        rectElapsed += delta;
        int n = FixedMath.fraction(0, rectDuration, rectElapsed);
        rectLeft = fromLeft + FixedMath.mul(n, toLeft - fromLeft);
        rectTop = fromTop + FixedMath.mul(n, toTop - fromTop);
        rectRight = fromRight + FixedMath.mul(n, toRight - fromRight);
        rectBottom = fromBottom + FixedMath.mul(n, toBottom - fromBottom);
        // Elapsed stops at duration + 200, so isRectAnimationFinished stays true and the value
        // grows no further.
        if (rectElapsed > rectDuration + 200) {
            rectElapsed = rectDuration + 200;
        }
    }

    public static void drawBrackets(Graphics g) {
        drawCorners(g, rectLeft, rectTop, rectRight, rectBottom);
        System.out.println("brackets_1");
    }

    public static void setBracketsVisible(boolean flag) {
        bracketsVisible = flag;
    }

    /**
     * Draws L-shaped marks of a 5-pixel and a 4-pixel line at each of the four corners, in colour
     * 81.
     */
    public static void drawCorners(Graphics g, int x1, int y1, int x2, int y2) {
        Gfx.setColor(g, 81);
        g.fillRect(x1 - 1, y1 - 1, 5, 1);
        g.fillRect(x1 - 1, y1, 1, 4);
        g.fillRect(x2 - 4, y1 - 1, 5, 1);
        g.fillRect(x2, y1, 1, 4);
        g.fillRect(x1 - 1, y2, 5, 1);
        g.fillRect(x1 - 1, y2 - 4, 1, 4);
        g.fillRect(x2 - 4, y2, 5, 1);
        g.fillRect(x2, y2 - 4, 1, 4);
    }

    /**
     * The line height of font 3 plus 4.
     */
    public static int titleBarHeight() {
        return lineHeight(3) + 4;
    }

    /**
     * Wraps textId into the text area under a title bar and splits it into pages. pageCount is the
     * line count divided by linesPerPage, rounded up, so 23 lines at 8 per page give (23 + 7) / 8
     * = 3.
     */
    public final void initPagedText(int titleId, int textId, int width, int height) {
        pageTitle = titleId;
        pageBoxX = 5;
        pageBoxY = 5;
        pageBoxWidth = width;
        pageBoxHeight = height;
        pageTextX = 7;
        pageTextY = pageBoxY + (lineHeight(3) + 4) + 2;
        pageTextWidth = width - 4;
        pageTextHeight = height - (lineHeight(3) + 4) - 4;
        wrapText(textId, pageTextWidth);

        // CareerScreen state 11 keeps one line fewer per page.
        if (CareerScreen.getState() == 11) {
            linesPerPage = pageTextHeight / lineHeight(1) - 1 - 1;
        } else {
            linesPerPage = pageTextHeight / lineHeight(1) - 1;
        }

        currentPage = 0;
        pageCount = (wrappedLines[0] + linesPerPage - 1) / linesPerPage;

        // Two-character Dialogs for the page number and the page total.
        if (pageNumber == null || pageTotal == null) {
            pageNumber = new Dialog(2);
            pageTotal = new Dialog(2);
        }

        formatNumber(currentPage + 1, false, pageNumber);
        formatNumber(pageCount, false, pageTotal);
    }

    public final void handlePageKeys(int keys) {
        // 0x8010 combines bit 16 and bit 0x8000, and 0x10040 combines bit 64 and bit 0x10000. The
        // same bits are cleared from heldKeys so that one press turns one page.
        if ((keys & 0x8010) != 0 && currentPage > 0) {
            clearKeyMask(32784);
            currentPage--;
            formatNumber(currentPage + 1, false, pageNumber);
            return;
        }
        if ((keys & 0x10040) != 0 && currentPage < pageCount - 1) {
            clearKeyMask(65600);
            currentPage++;
            formatNumber(currentPage + 1, false, pageNumber);
        }
    }

    /**
     * Draws rows bands of 15 pixels, alternating colorA and colorB and starting with colorA.
     */
    public static void drawStripes(Graphics g, int x, int y, int width, int height, int rows, int colorA, int colorB) {
        boolean flip = true;

        for (int row = 0; row < rows; row++) {
            Gfx.setColor(g, flip ? colorA : colorB);
            g.fillRect(x, y, width, 15);
            flip = !flip;
            y += 15;
        }
    }

    /**
     * Fills the panel in colour 98 with a colour 96 border. With a title, it adds a divider at the
     * title bar height minus 1 and centres the title at the top.
     */
    public final void drawPanel(Graphics g, int titleId, int x, int y, int w, int h) {
        int cx = x + (w >> 1);

        Gfx.setColor(g, 98);
        g.fillRect(x, y, w, h);
        Gfx.setColor(g, 96);
        g.drawRect(x, y, w - 1, h - 1);

        if (titleId != -1) {
            g.fillRect(x, y + (lineHeight(3) + 4) - 1, w - 1, 1);
            drawText(titleId, 3, cx, y + 2, 17);
        }
    }

    /**
     * The footer height is the larger of the text depth below font 2's ascent and the page-arrow
     * frame height. The up arrow is hidden on the first page and the down arrow on the last. The
     * counter shows the page number, text 84, and the total.
     */
    public final void drawPagedText(Graphics g) {
        int footerHeight = Math.max(lineHeight(2) - fontAscent(2), Gfx.frameHeight(321, 0));
        int arrowWidth = Gfx.frameWidth(321, 0);
        int right = pageTextX + pageTextWidth - 2 - arrowWidth;
        int counterX = right - 3 - 10;
        int labelX = counterX - 12 - 3 - 2 - arrowWidth - 3;
        int footerY = pageTextY + pageTextHeight - footerHeight;

        drawPanel(g, pageTitle, pageBoxX, pageBoxY, pageBoxWidth, pageBoxHeight);
        drawWrappedRange(1, pageTextX, pageTextY, 20, currentPage * linesPerPage, linesPerPage);
        drawText(83, 2, labelX - 40, footerY - 4, 24);

        // The up arrow is drawn at (90, 299) with transform 3, rotated 180 degrees, and the down
        // arrow at (151, 299) unrotated. Both are 20x20 with a bottom-left anchor.
        if (currentPage != 0) {
            if (upTimer > 0) {
                g.drawRegion(pageArrowPressed, 0, 0, 20, 20, 3, 90, 299, 0x24);
            } else {
                g.drawRegion(pageArrow, 0, 0, 20, 20, 3, 90, 299, 0x24);
            }
        }

        Dialog pageCounter = scratchDialog();
        pageCounter.append(pageNumber);
        appendString(pageCounter, 84);
        pageCounter.append(pageTotal);
        drawDialog(pageCounter, 2, counterX - 30, footerY - 4, 17);
        releaseScratchDialog(pageCounter);

        if (currentPage != pageCount - 1) {
            if (downTimer > 0) {
                g.drawRegion(pageArrowPressed, 0, 0, 20, 20, 0, 151, 299, 0x24);
                return;
            }
            g.drawRegion(pageArrow, 0, 0, 20, 20, 0, 151, 299, 0x24);
        }
    }

    /**
     * Lays out a popup of text wrapped at width - 20 and splits it into pages.
     */
    public final void initPopupText(int titleId, int textId) {
        popupTitle = titleId;
        wrapText(textId, getWidth() - 20);

        int footerHeight = Math.max(lineHeight(2) - fontAscent(2), Gfx.frameHeight(321, 0));
        int lineH = lineHeight(1);
        int available = getHeight() - Gfx.frameHeight(269, 0);
        int lineH2 = lineHeight(1);
        int textH = available - (lineHeight(3) + 2 + (lineH2 >> 1) + (lineH2 >> 2)) - footerHeight - lineH;
        // rows counts whole lines, minus one more when textH leaves a remainder. For example, 130
        // pixels at 12 per line gives 10, which is then reduced to 9.
        int rows = textH / lineH;
        if (textH % lineH != 0) {
            rows--;
        }
        // For example, rows 10 gives 8 lines per page, so 17 lines make (17 + 7) / 8 = 3 pages.
        popupPage = 0;
        // drawPopupText shows two lines fewer than rows on a page.
        popupPageCount = (wrappedLines[0] + rows - 3) / (rows - 2);
        popupLinesPerPage = rows;

        if (popupPageNumber == null || popupPageTotal == null) {
            popupPageNumber = new Dialog(2);
            popupPageTotal = new Dialog(2);
        }

        formatNumber(popupPage + 1, false, popupPageNumber);
        formatNumber(popupPageCount, false, popupPageTotal);
        setupPopup(true, getWidth() - 10 + 2 + 1, popupLinesPerPage + 1, 1);
    }

    /**
     * Goes back a page on the 0x8010 bits and forward on the 0x10040 bits, within 0 to
     * popupPageCount - 1. The bits used are cleared, so one press turns one page. Returns the page
     * after the change.
     */
    public final int handlePopupKeys(int keys) {
        if ((keys & 0x8010) != 0 && popupPage > 0) {
            clearKeyMask(32784);
            popupPage--;
        } else if ((keys & 0x10040) != 0 && popupPage < popupPageCount - 1) {
            clearKeyMask(65600);
            popupPage++;
        }
        formatNumber(popupPage + 1, false, popupPageNumber);
        return popupPage;
    }

    /**
     * Works out the popup height for lineCount lines, dropping a line until it fits above the
     * softkey bar, and stores the width and height shifted left by 16. For example, with title
     * font height 12, line height 14, font height 12 and a 30-pixel bar: 20 lines give 304, which
     * is over the 290 limit; 19 give 290, still too tall; 18 give 276.
     */
    public final void setupPopup(boolean init, int width, int lineCount, int startIdx) {
        int fontH = fontHeight(1);
        int lineH = lineHeight(1);
        int adj = lineH - fontH;
        int y = getHeight();
        // drop lines until the box fits above the softkey bar
        while (y >= getHeight() - Gfx.frameHeight(269, 0)) {
            y = fontHeight(3) + 4 + 1 + 4 + (lineCount * lineH - adj) + 4 + 1;
            if (y >= getHeight() - Gfx.frameHeight(269, 0)) {
                lineCount--;
            }
        }
        popupTargetWidth = width << 16;
        popupTargetHeight = y << 16;
        popupFont = 1;
        popupWidth = popupTargetWidth;
        popupHeight = popupTargetHeight;
        popupLineGap = lineHeight(popupFont) << 16;
    }

    public final int getPopupTargetHeight() {
        return popupTargetHeight >> 16;
    }

    public final int getPopupTargetWidth() {
        return popupTargetWidth >> 16;
    }

    public final int getPopupFont() {
        return popupFont;
    }

    public final int getPopupWidth() {
        return popupWidth >> 16;
    }

    /**
     * Draws the popup box centred on (cx, cy) at the current popupWidth and popupHeight. It draws
     * corner marks two pixels outside, a colour 115 background, a colour 114 title bar when
     * titleId is not -1, and colour 117 line stripes. Then it records where the body starts for
     * drawPopupText.
     */
    public final void drawPopup(Graphics g, int titleId, int cx, int cy, int anchor) {
        int w = popupWidth >> 16;
        int h = popupHeight >> 16;
        int hw = w >> 1;
        int hh = h >> 1;
        int x = cx - hw;
        int y = cy - hh;
        int bx = x - 1 - 1;
        int by = y - 1 - 1;
        int ox = x + w + 1 + 1;
        int oy = y + h + 1 + 1;

        Gfx.setColor(g, 81);
        g.fillRect(bx, by, 6, 1);
        g.fillRect(bx, by, 1, 6);
        g.fillRect(ox - 6, by, 6, 1);
        g.fillRect(ox - 1, by, 1, 6);
        g.fillRect(bx, oy - 1, 6, 1);
        g.fillRect(bx, oy - 6, 1, 6);
        g.fillRect(ox - 6, oy - 1, 6, 1);
        g.fillRect(ox - 1, oy - 6, 1, 6);

        Gfx.setColor(g, 115);
        g.fillRect(x, y, w, h);

        int titleX = cx - hw;
        int titleY = cy - hh;
        int titleW = w;
        int titleH = 0;
        if (titleId != -1) {
            titleH = fontHeight(3) + 4;
        }

        int midX = titleX + (titleW >> 1);
        int midY = titleY + titleH - 2;
        int lineH = lineHeight(popupFont);
        int topLine = titleY;
        int bodyTop = titleY + titleH;

        if (titleId != -1) {
            Gfx.setColor(g, 114);
            g.fillRect(titleX, titleY, titleW, titleH);

            // A title wider than the box minus 6 scrolls with scroller 1. A new title resets the
            // scroller's time and offset.
            int maxWidth = w - 6;
            if (1 < scrollTextIds.length) {
                if (scrollTextIds[1] != titleId) {
                    scrollTimes[1] = 0L;
                    scrollTextIds[1] = titleId;
                    scrollDialogs[1] = null;
                    if (scrollTextIds[1] != -1) {
                        scrollWidths[1] = measureText(titleId, 3);
                        scrollOffsets[1] = 0;
                    }
                }

                if (scrollWidths[1] <= maxWidth) {
                    drawText(titleId, 3, midX, midY, 65);
                } else {
                    // title too wide: scroll it inside the title bar
                    int scissorX = g.getClipX();
                    int scissorY = g.getClipY();
                    int scissorW = g.getClipWidth();
                    int scissorH = g.getClipHeight();
                    g.setClip(midX - (maxWidth >> 1), scissorY, maxWidth, scissorH);

                    drawText(scrollTextIds[1], 3, midX - scrollOffsets[1], midY, 65);
                    // The second copy trails by the text width plus 20, the same span at which
                    // updateScrollers wraps, so the title loops without a jump.
                    drawText(scrollTextIds[1], 3, midX - scrollOffsets[1] + scrollWidths[1] + 20, midY, 65);

                    g.setClip(scissorX, scissorY, scissorW, scissorH);
                }
            }
        }

        Gfx.setColor(g, 113);
        g.fillRect(titleX, topLine, titleW, 1);
        g.fillRect(titleX, bodyTop, titleW, 1);

        int scissorX = g.getClipX();
        int scissorY = g.getClipY();
        int scissorW = g.getClipWidth();
        int scissorH = g.getClipHeight();
        g.setClip(titleX, titleY + titleH, w, h - titleH);

        // Stripes start below the title after a margin of 1 + 4 pixels, and repeat every line
        // height plus the line gap, clipped to the body.
        int bodyY = titleY + titleH + 1 + 4 + fontHeight(popupFont) - lineH + 1;
        Gfx.setColor(g, 117);
        for (; bodyY < titleY + h; bodyY = bodyY + lineH + (popupLineGap >> 16)) {
            g.fillRect(titleX, bodyY, titleW, lineH);
        }

        g.setClip(scissorX, scissorY, scissorW, scissorH);

        Gfx.setColor(g, 0);
        g.fillRect(titleX, y + h - 1, titleW, 1);

        popupX = titleX;
        popupTextY = titleY + titleH + 1 + 4;
        popupBottom = y + h - 4;
    }

    /**
     * Centred 16 pixels above the middle of the screen, so cy = 160 - 16 = 144. Each page shows
     * popupLinesPerPage - 2 lines.
     */
    public final void drawPopupText(Graphics g) {
        int cx = getWidth() >> 1;
        int cy = (getHeight() >> 1) - 6 - 10;
        drawPopup(g, popupTitle, cx, cy, 3);

        int rowH = popupLinesPerPage - 2;
        int left = popupX + 5;
        int top = popupTextY;
        int bottom = popupBottom;
        int span = popupWidth >> 16;
        int arrowWidth = Gfx.frameWidth(321, 0);
        int counterX = left + span - arrowWidth - 10 - 10 - 2;
        int labelX = counterX - arrowWidth - 10 - 2 - arrowWidth - 2;

        drawWrappedRange(1, left, top, 20, popupPage * rowH, rowH);

        Gfx.setColor(g, 0);
        drawText(83, 2, labelX - 40, bottom + 22 - 28, 72);

        if (popupPage != 0) {
            if (upTimer > 0) {
                g.drawRegion(pageArrowPressed, 0, 0, 20, 20, 3, 151, 279, 36);
            } else {
                g.drawRegion(pageArrow, 0, 0, 20, 20, 3, 151, 279, 36);
            }
        }

        Dialog pageCounter = scratchDialog();
        pageCounter.append(popupPageNumber);
        appendString(pageCounter, 84);
        pageCounter.append(popupPageTotal);
        drawDialog(pageCounter, 2, counterX - 30, bottom + 22 - 28, 65);
        releaseScratchDialog(pageCounter);

        if (popupPage != popupPageCount - 1) {
            if (downTimer > 0) {
                g.drawRegion(pageArrowPressed, 0, 0, 20, 20, 0, 200, 279, 36);
                return;
            }
            g.drawRegion(pageArrow, 0, 0, 20, 20, 0, 200, 279, 36);
        }
    }

    /**
     * Converts a top-left position into the centre point that drawPopup takes.
     */
    public final void drawPopupAt(Graphics g, int titleId, int x, int y) {
        drawPopup(g, titleId, x + (popupWidth >> 16 >> 1), y + (popupHeight >> 16 >> 1), 3);
    }

    /**
     * Both softkey icons are looked up from the softkey codes.
     */
    public final void drawSoftkeys(Graphics g) {
        int leftIcon = softkeyIcon(leftSoftkeyCode);
        int rightIcon = softkeyIcon(rightSoftkeyCode);
        getWidth();
        int h = getHeight();

        if (leftIcon != -1) {
            // Draws the left icon at 30x30 in the bottom-left corner, the area that the
            // bottom-left tap region covers.
            g.drawRegion(softkeyLeftImage, 0, 0, 30, 30, 0, 0, h, 0x24);
        }

        // When the left code is 0x800 and the scene is the overlay, this also draws sprite 1 and
        // text 290 at the HUD position.
        if (leftSoftkeyCode == 0x800 && currentScene instanceof OverlayScene) {
            OverlayScene game = (OverlayScene) currentScene;
            g.drawImage(Sprites.get(1), 0, game.getHudY() + 29, 20);
            drawText(290, 3, 4, game.getHudY() + 33, 20);
        }

        if (rightIcon != -1) {
            if (rightIcon == 4) {
                // The pause icon 4 goes near the top right, with its bottom edge at y 17. Any
                // other right icon sits in the bottom-right corner.
                g.drawRegion(pauseImage, 0, 0, 30, 30, 0, 210, h - 303, 0x24);
                return;
            }
            g.drawRegion(softkeyRightImage, 0, 0, 30, 30, 0, 210, h, 0x24);
        }
    }

    public final void drawProgress(Graphics g, int percent) {
        drawProgressAt(g, percent, 0);
    }

    /**
     * Clears the screen to black and draws frame 308 centred. Frame points 0, 1 and 2 place the
     * label and the two corners of the bar. The fill width is fillW * percent / 100, so 200 pixels
     * at 45 percent gives 90.
     */
    public final void drawProgressAt(Graphics g, int percent, int offsetY) {
        int w = getWidth();
        int h = getHeight();
        int cx = w >> 1;
        int cy = (h >> 1) + offsetY;
        int[] r = frameRect;

        Gfx.setColor(g, 0);
        g.fillRect(0, 0, w, h);
        Gfx.drawFrame(g, 308, 0, cx, cy);
        Gfx.getFramePoint(r, 308, 0, 0);
        drawText(39, 0, cx + r[0], cy + r[1], 17);
        Gfx.getFramePoint(r, 308, 0, 1);

        int fillX = cx + r[0];
        int fillY = cy + r[1];
        Gfx.getFramePoint(r, 308, 0, 2);
        int fillW = cx + r[0] - fillX;
        int fillH = cy + r[1] - fillY;

        int progress = fillW * percent / 100;

        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(fillX, fillY, fillW + 1, fillH + 1);

        // Tiles frame 309 every width - 2 pixels inside the clip, starting one tile to the left of
        // fillX.
        int stroke = Gfx.frameWidth(309, 0) - 2;
        Gfx.drawFrame(g, 309, 0, fillX - stroke, fillY);
        for (int x = 0; x < progress; x += stroke) {
            Gfx.drawFrame(g, 309, 0, fillX + x, fillY);
        }

        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Makes a single pass over resource 208: a count byte, then for each layout four ints, an item
     * count byte, and items of three ints and one byte.
     */
    private void loadLayouts() {
        try {
            InputStream is = sprites.open(208);
            DataInputStream dis = new DataInputStream(is);
            byte len = dis.readByte();
            int[][] rows = new int[len][4];
            int[][][] items = new int[len][][];
            for (byte i = 0; i < len; i++) {
                rows[i][0] = dis.readInt();
                rows[i][1] = dis.readInt();
                rows[i][2] = dis.readInt();
                rows[i][3] = dis.readInt();

                byte innerLen = dis.readByte();
                items[i] = new int[innerLen][4];
                for (byte j = 0; j < innerLen; j++) {
                    items[i][j][0] = dis.readInt();
                    items[i][j][1] = dis.readInt();
                    items[i][j][2] = dis.readInt();
                    items[i][j][3] = dis.readByte();
                }
            }
            dis.close();
            layouts = rows;
            layoutItems = items;
        } catch (IOException exception) {
        }
    }

    public final int[] getLayout(int index) {
        return layouts[index];
    }

    public final int[][] getLayoutItems(int index) {
        return layoutItems[index];
    }

    /**
     * Reads resource 9 twice: first the car count, then each record. Id fields are unsigned bytes
     * that index IdTable.ids, and each car has nine part ids and nine part name ids. Any exception
     * leaves the car fields at their previous values, and resetCareer reads carIds right after.
     */
    private void loadCars() {
        try {
            InputStream is = sprites.open(9);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readUnsignedByte();
            dis.close();
            System.gc();

            short[] nameIds = new short[count];
            short[] ids = new short[count];
            short[] modelIds = new short[count];
            int[] offsetsX = new int[count];
            int[] offsetsY = new int[count];
            short[] imageIds = new short[count];
            short[] iconIds = new short[count];
            short[] logoIds = new short[count];
            short[] badgeIds = new short[count];
            short[][] partIds = new short[count][];
            short[][] partNameIds = new short[count][];
            short[] soundIds = new short[count];
            short[] engineIds = new short[count];
            int[] prices = new int[count];
            int[] upgradeBase = new int[count];
            int[] flags = new int[count];
            int[][] bounds = new int[count][];
            int[] lengths = new int[count];
            int[] widths = new int[count];
            int[] power = new int[count];
            int[] grip = new int[count];
            int[] mass = new int[count];
            int[] drag = new int[count];
            byte[] gearCounts = new byte[count];
            int[][] ratios = new int[count][];
            int[][] offsets = new int[count][];
            int[][] speeds = new int[count][];

            is = sprites.open(9);
            DataInputStream records = new DataInputStream(is);
            count = records.readUnsignedByte();

            for (int i = 0; i < count; i++) {
                nameIds[i] = IdTable.ids[records.readUnsignedByte()];
                ids[i] = IdTable.ids[records.readUnsignedByte()];
                modelIds[i] = IdTable.ids[records.readUnsignedByte()];
                offsetsX[i] = records.readInt();
                offsetsY[i] = records.readInt();
                imageIds[i] = IdTable.ids[records.readUnsignedByte()];
                iconIds[i] = IdTable.ids[records.readUnsignedByte()];
                logoIds[i] = IdTable.ids[records.readUnsignedByte()];
                badgeIds[i] = IdTable.ids[records.readUnsignedByte()];

                short[] partRow = new short[9];
                for (int j = 0; j < 9; j++) {
                    partRow[j] = IdTable.ids[records.readUnsignedByte()];
                }
                partIds[i] = partRow;

                short[] partNameRow = new short[9];
                for (int j = 0; j < 9; j++) {
                    partNameRow[j] = IdTable.ids[records.readUnsignedByte()];
                }
                partNameIds[i] = partNameRow;

                soundIds[i] = IdTable.ids[records.readUnsignedByte()];
                engineIds[i] = IdTable.ids[records.readUnsignedByte()];
                prices[i] = records.readInt();
                upgradeBase[i] = records.readInt();
                flags[i] = records.readInt();

                int[] rect = new int[4];
                for (int j = 0; j < 4; j++) {
                    // Each bound passes through FixedMath.mul with 78643, and length and width are
                    // taken from the result.
                    rect[j] = FixedMath.mul(records.readInt(), 78643);
                }
                bounds[i] = rect;
                lengths[i] = rect[3] - rect[1];
                widths[i] = rect[2] - rect[0];

                power[i] = records.readInt();
                grip[i] = records.readInt();
                mass[i] = records.readInt();
                drag[i] = records.readInt();

                byte gearCount = records.readByte();
                gearCounts[i] = gearCount;
                ratios[i] = new int[gearCount];
                offsets[i] = new int[gearCount];
                speeds[i] = new int[gearCount];
                for (int j = 0; j < gearCount; j++) {
                    ratios[i][j] = records.readInt();
                    speeds[i][j] = records.readInt();
                    // Gear 0's offset is 0, and every later offset comes from the previous gear's
                    // speed through FixedMath.mul with 54591.
                    if (j == 0) {
                        offsets[i][j] = 0;
                    } else {
                        offsets[i][j] = FixedMath.mul(speeds[i][j - 1], 54591);
                    }
                }
            }
            records.close();

            carNameIds = nameIds;
            carIds = ids;
            carModelIds = modelIds;
            carOffsetX = offsetsX;
            carOffsetY = offsetsY;
            carImageIds = imageIds;
            carIconIds = iconIds;
            carLogoIds = logoIds;
            carBadgeIds = badgeIds;
            carPartIds = partIds;
            carPartNameIds = partNameIds;
            carSoundIds = soundIds;
            carEngineIds = engineIds;
            carPrices = prices;
            carUpgradeBase = upgradeBase;
            carFlags = flags;
            carBounds = bounds;
            carLengths = lengths;
            carWidths = widths;
            carPower = power;
            carGrip = grip;
            carMass = mass;
            carDrag = drag;
            carGearCounts = gearCounts;
            carGearRatios = ratios;
            carGearOffsets = offsets;
            carGearSpeeds = speeds;
        } catch (Exception exception) {
        }
    }

    public final int getCarCount() {
        return carIds.length;
    }

    public final short getCarId(int index) {
        return carIds[index];
    }

    public final short getCarModelId(int index) {
        return carModelIds[index];
    }

    /**
     * Chooses the primary or the secondary race type with a 50-50 draw and returns the first race
     * of that type in the tier. If there is none, the other type is tried, and -1 is returned when
     * neither exists. For tier 1 the types are 2 and 4, and tiers above 3 search for type 0 twice.
     */
    public final int pickRaceForTier(int tier) {
        int primary;
        int secondary;

        switch (tier) {
        case 0:
        case 2:
            primary = 1;
            secondary = 1;
            break;
        case 1:
            primary = 2;
            secondary = 4;
            break;
        case 3:
            primary = 1;
            secondary = 2;
            break;
        default:
            primary = 0;
            secondary = 0;
            break;
        }

        boolean usePrimary = randomRange(0, 99) < 50;
        byte[] phases = raceTypes[tier];
        for (int pair = 2; pair > 0; pair--) {
            int chosen;
            if (usePrimary) {
                chosen = primary;
            } else {
                chosen = secondary;
            }
            for (int i = 0; i < phases.length; i++) {
                if (phases[i] == chosen) {
                    return i;
                }
            }
            usePrimary = !usePrimary;
        }
        return -1;
    }

    /**
     * Quick races take the tier of the car: two cars to a tier, so the eight player cars give the
     * tiers 0 to 3 that pickRaceForTier knows.
     */
    public final int getTierForCar(int car) {
        return car >> 1;
    }

    /**
     * Returns the index of the car with this id, or -1.
     */
    public final byte indexOfCar(short id) {
        int length = carIds.length;
        for (byte i = 0; i != length; i++) {
            if (carIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final int getCarPrice(int index) {
        return carPrices[index];
    }

    public final int getCarUpgradeBase(int index) {
        return carUpgradeBase[index];
    }

    /**
     * Counts the cars that have flag bit 1.
     */
    public final int countStarterCars() {
        int count = 0;
        for (int i = 0; i < carFlags.length; i++) {
            if (hasCarFlag(i, 1)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasCarFlag(int index, int mask) {
        return (carFlags[index] & mask) != 0;
    }

    /**
     * The cursor wraps before the read, so after four calls it returns to rivalCars[0].
     */
    public final int nextRivalCar() {
        rivalCursor %= rivalCars.length;
        return rivalCars[rivalCursor++];
    }

    public static int[] getRivalCars() {
        return rivalCars;
    }

    /**
     * Collects the cars with flag bit 8, mixes them with 128 random swaps, and keeps the first
     * four. The list must hold at least four cars.
     */
    public final void shuffleRivalCars() {
        rivalCars = new int[4];

        int length = carIds.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (hasCarFlag(i, 8)) {
                count++;
            }
        }

        int[] list = new int[count];
        int out = 0;
        for (int i = 0; i < length; i++) {
            if (hasCarFlag(i, 8)) {
                list[out] = i;
                out++;
            }
        }

        for (int i = 0; i < 128; i++) {
            int first = randomRange(0, list.length - 1);
            int second = randomRange(0, list.length - 1);
            if (first != second) {
                int temp = list[first];
                list[first] = list[second];
                list[second] = temp;
            }
        }

        for (int i = 0; i < rivalCars.length; i++) {
            rivalCars[i] = list[i];
        }
    }

    public final short getCarImageId(int index) {
        return carImageIds[index];
    }

    public final short getCarIconId(int index) {
        return carIconIds[index];
    }

    /**
     * Each listed value has two ids, chosen by flag. Values 8 and 9, and any value not listed,
     * give -1.
     */
    public static short getPartIcon(int value, boolean flag) {
        switch (value) {
        case 8:
        case 9:
            return -1;
        case 10:
            if (flag) {
                return 211;
            }
            return 212;
        case 11:
            if (flag) {
                return 242;
            }
            return 241;
        case 13:
            if (flag) {
                return 246;
            }
            return 245;
        case 14:
            if (flag) {
                return 214;
            }
            return 213;
        case 15:
            if (flag) {
                return 240;
            }
            return 239;
        case 16:
            if (flag) {
                return 248;
            }
            return 247;
        case 17:
            if (flag) {
                return 244;
            }
            return 243;
        case 18:
            if (flag) {
                return 258;
            }
            return 257;
        default:
            return -1;
        }
    }

    public final short getCarLogoId(int index) {
        return carLogoIds[index];
    }

    public final short getCarBadgeId(int index) {
        return carBadgeIds[index];
    }

    public final short[] getCarPartIds(int index) {
        return carPartIds[index];
    }

    /**
     * The offset is returned shifted left by 16, as a long.
     */
    public final long getCarOffsetX(int index) {
        return (long) carOffsetX[index] << 16;
    }

    public final long getCarOffsetY(int index) {
        return (long) carOffsetY[index] << 16;
    }

    public final short[] getCarPartNameIds(int index) {
        return carPartNameIds[index];
    }

    public final short getCarSoundId(int index) {
        return carSoundIds[index];
    }

    public final short getCarEngineId(int index) {
        return carEngineIds[index];
    }

    public final int[] getCarBounds(int index) {
        return carBounds[index];
    }

    public final int getCarWidth(int index) {
        return carWidths[index];
    }

    public final int getCarLength(int index) {
        return carLengths[index];
    }

    public final int getCarPower(int index) {
        return carPower[index];
    }

    public final byte getGearCount() {
        return carGearCounts[selectedCar];
    }

    public final byte getCarGearCount(int index) {
        return carGearCounts[index];
    }

    public final int getFirstGearRatio(int index) {
        return carGearRatios[index][0];
    }

    public final int[] getGearRatios(int index) {
        return carGearRatios[index];
    }

    public final int[] getGearOffsets(int index) {
        return carGearOffsets[index];
    }

    public final int[] getGearSpeeds(int index) {
        return carGearSpeeds[index];
    }

    public final int getGearSpeed(int car, byte gear) {
        return carGearSpeeds[car][gear];
    }

    /**
     * The stream is opened twice: first for the count, then for the records. objectIds is
     * filled but has no getter.
     */
    private void loadObjects() {
        try {
            InputStream is = sprites.open(130);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            dis.close();
            System.gc();

            objectIds = new short[count];
            objectTypes = new short[count];
            objectValues = new short[count];
            objectRewards = new int[count];

            is = sprites.open(130);
            dis = new DataInputStream(is);
            byte entries = dis.readByte();
            for (int i = 0; i < entries; i++) {
                // The ids come from Input.ids, indexed by a short.
                objectIds[i] = Input.ids[dis.readShort()];
                objectTypes[i] = dis.readByte();
                objectValues[i] = dis.readShort();
                objectRewards[i] = dis.readInt();
            }
        } catch (Exception exception) {
        }
    }

    public final int getObjectType(int index) {
        return objectTypes[index];
    }

    public final int getObjectValue(int index) {
        return objectValues[index];
    }

    public final int getObjectReward(int index) {
        return objectRewards[index];
    }

    public final int getSelectedCar() {
        return selectedCar;
    }

    public final void setSelectedCar(int index) {
        selectedCar = index;
    }

    /**
     * The stream is opened twice. Per race it reads fixed fields, then dialogue script pairs keyed by a
     * primary index below 5, then opponent ids. One short per race is read and discarded.
     */
    private void loadTiers() {
        try {
            InputStream is = sprites.open(83);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            tierCount = count;
            dis.close();
            System.gc();

            tierNameIds = new short[count];
            tierFlags = new int[count];
            raceCounts = new byte[count];
            raceTypes = new byte[count][];
            raceTrackIndexes = new byte[count][];
            raceLaps = new byte[count][];
            raceRewards = new int[count][];
            raceTrackIds = new short[count][];
            raceTimes = new int[count][];
            raceGoals = new int[count][];
            raceBonuses = new int[count][];
            raceOpponentCounts = new byte[count][];
            raceDifficulties = new byte[count][];
            raceOpponents = new int[count][][];
            raceScripts = new short[count][][][][];

            is = sprites.open(83);
            dis = new DataInputStream(is);
            dis.readByte();
            for (int i = 0; i < count; i++) {
                tierNameIds[i] = CodeTable.ids[dis.readByte()];
                tierFlags[i] = dis.readInt();
                byte len = dis.readByte();
                raceCounts[i] = len;
                raceTypes[i] = new byte[len];
                raceTrackIndexes[i] = new byte[len];
                raceLaps[i] = new byte[len];
                raceRewards[i] = new int[len];
                raceTrackIds[i] = new short[len];
                raceTimes[i] = new int[len];
                raceGoals[i] = new int[len];
                raceBonuses[i] = new int[len];
                raceOpponentCounts[i] = new byte[len];
                raceDifficulties[i] = new byte[len];
                raceOpponents[i] = new int[len][];
                raceScripts[i] = new short[len][][][];

                for (int j = 0; j < len; j++) {
                    raceTypes[i][j] = dis.readByte();
                    // The track index comes from CodeTable.ids and is narrowed to a byte.
                    raceTrackIndexes[i][j] = (byte) CodeTable.ids[dis.readByte()];
                    raceLaps[i][j] = dis.readByte();
                    raceRewards[i][j] = dis.readInt();
                    dis.readShort();
                    raceTrackIds[i][j] = dis.readShort();
                    raceTimes[i][j] = dis.readInt();
                    raceGoals[i][j] = dis.readInt();
                    raceBonuses[i][j] = dis.readInt();
                    raceOpponentCounts[i][j] = dis.readByte();
                    raceDifficulties[i][j] = dis.readByte();
                    raceScripts[i][j] = new short[5][][];

                    // In the script entries, primary selects one of five slots and secondary is
                    // the line count. Each line holds a portrait id and a text id, and slots that
                    // are never named stay null.
                    byte entries = dis.readByte();
                    for (int k = 0; k < entries; k++) {
                        byte primary = dis.readByte();
                        byte secondary = dis.readByte();
                        raceScripts[i][j][primary] = new short[secondary][];
                        for (int l = 0; l < secondary; l++) {
                            raceScripts[i][j][primary][l] = new short[2];
                            raceScripts[i][j][primary][l][0] = CodeTable.portraitIds[dis.readByte()];
                            raceScripts[i][j][primary][l][1] = CodeTable.lineTextIds[dis.readByte()];
                        }
                    }

                    byte opponents = dis.readByte();
                    raceOpponents[i][j] = new int[opponents];
                    for (int l = 0; l < opponents; l++) {
                        raceOpponents[i][j][l] = CodeTable.opponentIds[dis.readByte()];
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    public final byte getTierCount() {
        return tierCount;
    }

    public final byte getLastTier() {
        return (byte) (tierCount - 1);
    }

    public final short getTierNameId(int index) {
        return tierNameIds[index];
    }

    public final byte getRaceCount(int index) {
        return raceCounts[index];
    }

    public final byte getRaceType(int tier, int race) {
        return raceTypes[tier][race];
    }

    /**
     * Race types 0 to 6 map to their own ids, and any other type maps to 2.
     */
    public static short getRaceTypeIcon(int value) {
        switch (value) {
        case 0:
            return 169;
        case 1:
            return 170;
        case 2:
            return 176;
        case 3:
            return 171;
        case 4:
            return 172;
        case 5:
            return 174;
        case 6:
            return 173;
        default:
            return 2;
        }
    }

    public final byte getRaceTrackIndex(int tier, int race) {
        return raceTrackIndexes[tier][race];
    }

    public final byte getRaceLaps(int tier, int race) {
        return raceLaps[tier][race];
    }

    /**
     * Races already won pay from the base after FixedMath.mul with 16384, others from the full
     * base. Both are then halved.
     */
    public final int getRaceReward(int tier, int race) {
        int base;
        if (racesDone[tier][race]) {
            base = FixedMath.mul(raceRewards[tier][race], 16384);
        } else {
            base = raceRewards[tier][race];
        }
        return base / 2;
    }

    public final short getRaceTrackId(int tier, int race) {
        return raceTrackIds[tier][race];
    }

    public final int getRaceGoal(int tier, int race) {
        return raceGoals[tier][race];
    }

    public final byte getCurrentRaceType() {
        return getRaceType(currentTier, currentRace);
    }

    public final short getCurrentTrackId() {
        return raceTrackIds[currentTier][currentRace];
    }

    public final int getCurrentRaceTime() {
        return raceTimes[currentTier][currentRace];
    }

    public final int getCurrentRaceGoal() {
        return raceGoals[currentTier][currentRace];
    }

    public final int getCurrentRaceBonus() {
        return raceBonuses[currentTier][currentRace];
    }

    public final int getCurrentOpponentCount() {
        return raceOpponentCounts[currentTier][currentRace];
    }

    public final int getCurrentDifficulty() {
        return raceDifficulties[currentTier][currentRace];
    }

    public final int[] getCurrentOpponents() {
        return raceOpponents[currentTier][currentRace];
    }

    public final short[][][] getCurrentScripts() {
        return raceScripts[currentTier][currentRace];
    }

    public final int getCurrentTierFlags() {
        return tierFlags[currentTier];
    }

    /**
     * Loads the selected car's stats for a race. The ratio and speed arrays are copied so that
     * career upgrades can scale them, while the offsets stay shared with the car table. Career
     * races scale power by part 2, ratios by part 1 and speeds by part 0, and set boost from part
     * 3. Other modes keep the base stats and use the part 3 multiplier for level 1.
     */
    public final void setupRace(int mode, int row, int col) {
        raceMode = mode;
        currentTier = (byte) row;
        currentRace = (byte) col;
        currentPower = carPower[selectedCar];
        currentGrip = carGrip[selectedCar];
        currentMass = carMass[selectedCar];
        currentDrag = carDrag[selectedCar];
        currentGearRatios = copyOf(carGearRatios[selectedCar]);
        currentGearOffsets = carGearOffsets[selectedCar];
        currentGearSpeeds = copyOf(carGearSpeeds[selectedCar]);
        boostFactor = 0x10000;

        if (isCareerRace()) {
            currentPower = FixedMath.mul(currentPower, upgradeFactor(2));
            int ratioFactor = upgradeFactor(1);
            int speedFactor = upgradeFactor(0);
            byte columns = getGearCount();
            for (int i = 0; i < columns; i++) {
                currentGearRatios[i] = FixedMath.mul(currentGearRatios[i], ratioFactor);
                currentGearSpeeds[i] = FixedMath.mul(currentGearSpeeds[i], speedFactor);
            }
            boostFactor = upgradeFactor(3);
            return;
        }
        boostFactor = upgradeMultiplier(3, 1);
    }

    public final int getPower() {
        return currentPower;
    }

    public final int getGrip() {
        return currentGrip;
    }

    public final int getMass() {
        return currentMass;
    }

    public final int getDrag() {
        return currentDrag;
    }

    public final int getBodyUpgrade() {
        return upgradeLevels[selectedCar][3];
    }

    public final int getBoostFactor() {
        return boostFactor;
    }

    public final int[] getCurrentGearRatios() {
        return currentGearRatios;
    }

    public final int[] getCurrentGearOffsets() {
        return currentGearOffsets;
    }

    public final int[] getCurrentGearSpeeds() {
        return currentGearSpeeds;
    }

    private int upgradeFactor(int part) {
        return upgradeFactorFor(part, selectedCar);
    }

    public final int upgradeFactorFor(int part, int car) {
        return upgradeMultiplier(part, upgradeLevels[car][part]);
    }

    /**
     * Level 0 gives 0x10000, the value at which setupRace starts boostFactor. Level n reads
     * multiplier n - 1.
     */
    public static int upgradeMultiplier(int part, int level) {
        if (level > 0) {
            return upgradeMultipliers[part][level - 1];
        }
        return 0x10000;
    }

    public final boolean isCareerRace() {
        return raceMode == 3;
    }

    public final boolean isIntroRace() {
        return raceMode == 0;
    }

    public final byte getTier() {
        return currentTier;
    }

    public final byte getRace() {
        return currentRace;
    }

    /**
     * These four methods pass their arguments on to the matching Clock call.
     */
    public static void segmentInit(Clock seg, int value, int mask) {
        seg.rotate(value, 0, mask, 0);
    }

    public static void segmentReset(Clock seg, int value, int mask) {
        seg.translate(value, 0, mask);
    }

    public static void segmentConfigure(Clock seg, int value, int mask, int offset) {
        seg.scale(value, mask, offset);
    }

    public static void segmentSetValues(Clock seg, int[] pool) {
        seg.transform(pool);
    }

    // menu layout: [0] item count, [2] toggle mask, [3] toggle state, [4] icon mask,
    // [5] selection, [6] scroll, [7] visible rows, items from [8]
    public static short[] createMenu(int size) {
        // Eight header slots come before the items.
        return new short[size + 8];
    }

    /**
     * Clears the count, selection, scroll, visible rows, and the toggle and icon masks. The toggle
     * states in data[3] are left as they are.
     */
    public static void resetMenu(short[] data) {
        data[1] = -1;
        data[0] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        data[2] = 0;
        data[4] = 0;
    }

    public static void addMenuItem(short[] data, int value) {
        addToggleItem(data, value, false, false);
    }

    /**
     * Appends the item at index data[0] and sets or clears the toggle bit for that index. The
     * masks are shorts, so only the first 16 items can carry toggle or icon bits.
     */
    public static void addToggleItem(short[] data, int value, boolean toggle, boolean on) {
        short index = data[0];
        data[index + 8] = (short) value;
        if (toggle) {
            data[2] |= 1 << index;
            setToggle(data, index, on);
        } else {
            data[2] &= 0xFFFF ^ (1 << index);
        }
        data[0]++;
    }

    public static short getMenuSize(short[] data) {
        return data[0];
    }

    public static short getMenuVisible(short[] data) {
        return data[7];
    }

    /**
     * Returns the widest item text in font 3. When any item is a toggle, it adds the wider of the
     * on and off labels 66 and 67, plus 5 pixels.
     */
    public static int measureMenu(int fontId, short[] data) {
        int onWidth = measureText(66, 3);
        int offWidth = measureText(67, 3);
        int maxExtra = onWidth > offWidth ? onWidth : offWidth;
        maxExtra += 5;

        int maxWidth = 0;
        for (int i = data[0] - 1; i >= 0; i--) {
            int entryWidth = measureText(data[i + 8], 3);
            if (entryWidth > maxWidth) {
                maxWidth = entryWidth;
            }
        }

        if (data[2] != 0) {
            maxWidth += maxExtra;
        }

        return maxWidth;
    }

    public static short getMenuSelection(short[] data) {
        return data[5];
    }

    public static short getSelectedItem(short[] data) {
        return data[data[5] + 8];
    }

    public static void setMenuSelection(short[] data, short value) {
        data[5] = value;
    }

    public static void setMenuVisible(short[] data, int value) {
        data[7] = (short) value;
    }

    public static void setMenuScroll(short[] data, short value) {
        data[6] = value;
    }

    /**
     * Selects the last item equal to value, or the first item when none matches.
     */
    public static void selectMenuItem(short[] data, short value) {
        int selected = 0;
        for (int i = data[0] - 1; i >= 0; i--) {
            if (data[i + 8] == value) {
                selected = i;
                break;
            }
        }
        data[5] = (short) selected;
    }

    /**
     * Moves forward with wrap-around and keeps the selection inside the visible window. For
     * example, with 10 items, 4 visible and scroll 0, moving from 3 to 4 sets scroll to 1, and
     * wrapping from 9 to 0 sets scroll to 0.
     */
    public static void menuNext(short[] data) {
        short moveOffset = 0;
        data[5] = (short) ((data[5] + 1) % data[0]);
        if (data[5] >= data[6] + data[7]) {
            moveOffset = (short) (data[5] - data[7] + 1);
            data[6] = moveOffset;
        }
        if (data[5] < data[6]) {
            data[6] = data[5];
        }
    }

    /**
     * Moves back with wrap-around. From 0, with 10 items and 4 visible, the selection becomes 9
     * and the scroll 6.
     */
    public static void menuPrevious(short[] data) {
        short moveOffset = 0;
        data[5] = (short) ((data[5] + data[0] - 1) % data[0]);
        if (data[5] < data[6]) {
            data[6] = data[5];
        }
        if (data[5] >= data[6] + data[7]) {
            moveOffset = (short) (data[5] - data[7] + 1);
            data[6] = moveOffset;
        }
    }

    private static boolean isToggleItem(short[] data, int index) {
        return (data[2] & (1 << index)) != 0;
    }

    /**
     * Clearing uses XOR only when the bit is set, so the bit ends up cleared either way.
     */
    public static void setToggle(short[] data, int index, boolean value) {
        if (value) {
            data[3] |= 1 << index;
        } else if (isToggleOn(data, index)) {
            data[3] = (short) (data[3] ^ (1 << index));
        }
    }

    private static boolean hasIcon(short[] data, int index) {
        return (data[4] & (1 << index)) != 0;
    }

    public static boolean isToggleOn(short[] data, int index) {
        return (data[3] & (1 << index)) != 0;
    }

    public final int getPopupX() {
        return popupX;
    }

    public final int getPopupTextY() {
        return popupTextY;
    }

    /**
     * Returns tiersOpen.length when no tier is open.
     */
    public final int firstOpenTier() {
        int result = tiersOpen.length;
        for (int i = 0; i < tiersOpen.length; i++) {
            if (tiersOpen[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    public final void closeTier(int index) {
        tiersOpen[index] = false;
    }

    /**
     * Races of type 6 are not required; every other race of the tier must be done.
     */
    public final boolean isTierComplete(int index) {
        for (int i = 0; i < raceCounts[index]; i++) {
            if (raceTypes[index][i] != 6 && !racesDone[index][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tier 0 is never locked. Any other tier stays locked until the first type-6 race of the tier
     * before it is done, and if that tier has no such race, race 0 decides.
     */
    public final boolean isTierLocked(int index) {
        if (index <= 0) {
            return false;
        }

        int prev = index - 1;
        int slot = 0;
        for (int i = 0; i < raceCounts[prev]; i++) {
            if (raceTypes[prev][i] == 6) {
                slot = i;
                break;
            }
        }

        return !racesDone[prev][slot];
    }

    /**
     * Uses the same test as isTierComplete, reading the types through getRaceType.
     */
    public final boolean isTierCleared(int index) {
        byte count = raceCounts[index];
        for (byte i = 0; i < count; i++) {
            if (getRaceType(index, i) != 6 && !racesDone[index][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subtracts amount with no balance check.
     */
    public static void spendMoney(int amount) {
        careerMoney -= amount;
    }

    /**
     * Package-level accessors for the Ticker and other classes in this package.
     */
    static boolean isActive(GameCanvas canvas) {
        return canvas.active;
    }

    static MonkeyApp getApp(GameCanvas canvas) {
        return canvas.app;
    }

    static boolean isPausedFlag(GameCanvas canvas) {
        return canvas.paused;
    }

    static boolean isRepaintQueued() {
        return repaintQueued;
    }

    /**
     * Marks a repaint as queued and always returns true. paint clears the flag.
     */
    static boolean queueRepaint() {
        repaintQueued = true;
        return true;
    }
}
