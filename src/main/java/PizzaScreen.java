/*
 * Runs one level of a serving game: a carrier walks between stations, four customer tables and a
 * visiting guest, holding up to two items, while a timer runs and cash builds toward per-level
 * goal values. tick drives each frame: effects, modal banners and panels, scripts, then stations,
 * carrier, customers and spawns, then the cash roll and goal banner; paint draws the scrolled
 * board, actors and HUD. Choices arrive from the Clock selector as ids queued in DCPizza.messages;
 * startPendingMove turns one into a waypoint path and updateCarrier acts on arrival. Positions are
 * fixed point with 8 fractional bits.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * tick returns result: 0 while playing, 101 once a passed level's results are confirmed or
 * skipped, 102 when the failed panel is confirmed, and 4 when key 13 arrives as event type 3 on
 * any banner, which also zeroes cash.
 */
public final class PizzaScreen extends BaseScreen {
    /**
     * Board image: its frame size bounds scrolling, and its numbered shapes give the spots used by
     * the camera, the carrier, hints and popups.
     */
    private Animator boardSprite;
    /**
     * Non-null only when the screen is taller than the board; toScreenY and verticalOffset test it
     * to decide whether to centre the board vertically.
     */
    private Animator upperSprite;
    private Animator bonusOverlay;
    private Animator backgroundSprite;
    private Animator overlaySprite;
    private Animator flashSprite;
    public static Animator markerSprite;
    /**
     * Indexed as 12 when moving, plus 3 times facing, plus items held, so 0 to 11 are standing
     * poses and 12 to 23 walking poses; see carrierFrame.
     */
    private Animator[] carrierPoses;
    /**
     * Direction index 0 to 3 chosen in carrierFrame from the walking angle; it returns to 2 after
     * 3000 ms standing still.
     */
    private int facing;
    private int stillTime;
    /**
     * Boxed id of the board animation, used as the lookup key for shapeX and shapeY when a target
     * is the home spot or a customer table.
     */
    private static Integer BOARD_ID = new Integer(786512);
    private static final int[] carrierPoseIds = {786518, 786519, 786520, 786521, 786522, 786523, 786524, 786525, 786526,
            786527, 786528, 786529, 786530, 786531, 786532, 786533, 786534, 786535, 786536, 786537, 786538, 786539,
            786540, 786541};
    /**
     * Scroll offsets in fixed point (pixels times 256), set by updateCamera; scrollX stays between
     * the view width minus the board width and 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * 1 while the carrier walks to a target taken from the message queue, 0 otherwise;
     * startPendingMove starts no new walk while it is 1, and arrival or a closed panel sets it
     * back to 0.
     */
    private int carrierPhase;
    /**
     * Only 0 and 3 are assigned; 3 means the level has ended and the results panel in statusBanner
     * is showing.
     */
    private int gameState;
    /**
     * Row of GameConstants.EVENT_TABLE whose station is being revealed by script opcodes 1 and 3,
     * or -1 when none.
     */
    private int newStationRow;
    /**
     * Shared millisecond timer whose meaning depends on context: hint pulses while waitAction is
     * set, reveal phases and script waits, and the results count-up; -1 makes a reveal wait for
     * the camera, and Integer.MAX_VALUE marks a skipped results panel.
     */
    private int stateTimer;
    /**
     * Modal message or results banner; while it is non-null tick advances only it and the results
     * timer, so play is paused.
     */
    private StatusBanner statusBanner;
    /**
     * One-shot order handed to the next customer spawned, chosen in createStations to show a newly
     * unlocked station; cleared once used.
     */
    private Building firstOrder;
    /**
     * gameArgs[1] is an int array read at indexes 3, 4, 5 and 6; index 5 is the level number used
     * throughout, and level 0 has no timer, no banners and starts script 0.
     */
    private Object[] gameArgs;
    /**
     * Slots 0 to 3 are table customers created here; slot 4 is the visitor owned by the GameScene
     * at stationList[4], so loops bounded by 4 skip it.
     */
    private Unit[] customers;
    /**
     * Helper unit sent after a customer that ran away; null when none, and cleared when it reaches
     * state 0.
     */
    private Unit chaser;
    /**
     * Runaways still allowed this attempt, reset from runawayCount, which loadLevel reads from the
     * level data.
     */
    private int runawaysLeft;
    private int runawayCount;
    /**
     * Waypoints as x,y pairs in fixed point, ended by -1; seven entries fit the longest route of
     * two corners, the target and the terminator.
     */
    private int[] path;
    /**
     * Index of the next x value in path to walk to once the current leg ends.
     */
    private int pathIndex;
    /**
     * Milliseconds into the pickup animation, or -1 when none plays; while it plays
     * startPendingMove starts no walk.
     */
    private int pickupTime;
    /**
     * Shelf obstacle rectangle in fixed point from shape 3 of the shelf sprite; startPendingMove
     * routes around it and paint uses shelfTop to order the carrier against station layer 1.
     */
    private int shelfTop;
    private int shelfBottom;
    private int shelfLeft;
    private int shelfRight;
    /**
     * The two items the carrier can hold; isPlaced tells whether a hand holds anything.
     */
    private Building firstHand;
    private Building secondHand;
    /**
     * Walking speed in fixed-point pixels per second before scaling by board width; each
     * updateCarrier call recomputes it from frenzy and energy.
     */
    private int carrierSpeed;
    private int cameraSpeed;
    /**
     * Stamina from 0 to 100; startMotion drains one point per ENERGY_DISTANCE walked once station
     * 0 has a level, and below 50, outside frenzy, the carrier walks at 80 instead of 132.
     */
    private int energy;
    /**
     * Walked distance not yet turned into energy loss; startMotion leaves it below
     * ENERGY_DISTANCE.
     */
    private int distanceAccum;
    private static final int ENERGY_DISTANCE;
    /**
     * Static state shared by every instance: remaining time in ms, banked cash and the patience
     * part of payments, all reset in resetLevel.
     */
    private static int timeLeft;
    private static int cash;
    private static int tips;
    /**
     * playboard holds popups and sparks drawn above the stations and HUD ribbon; ambientBoard
     * holds weather particles drawn just above the background.
     */
    private Board playboard;
    private Board ambientBoard;
    /**
     * Weather kind from weatherChoices, or -1; tick maps kinds 3 to 8 to a particle interval, and
     * kind 6 also runs lightning.
     */
    private int weatherType;
    /**
     * Spawn-row thresholds, sorted ascending, at which each entry of events may start at the scene
     * station; null when the level has no events.
     */
    private int[] eventTimes;
    private int nextEvent;
    /**
     * Customer types in row-major rows of spawnColumns cells; -1 ends a row early, and adding 1000
     * marks a boosted customer.
     */
    private int[] spawnData;
    private int spawnColumns;
    private int spawnRows;
    /**
     * Per-row gate before the row starts: positive values are ms since the last spawn, 0 is no
     * wait, -1 waits until no table customer is present and -2 until none is waiting.
     */
    private int[] rowDelays;
    private int levelDuration;
    /**
     * Event codes from the level data: below 100 a visitor of that customer type, 100 to 149 a
     * QuizPanel with index code minus 100, and 150 a Cooking sequence; updateStations consumes
     * them in order.
     */
    private int[] events;
    /**
     * Value returned by tick; nonzero codes come from the results panel and banner key handling.
     */
    private int result;
    /**
     * Counts ms after time runs out and nobody is waiting, or -1 before that; at 10000 a reminder
     * message shows and at 20000 the level ends.
     */
    private int idleEndTimer;
    /**
     * Selector over station selector ids, 11 for the home spot and 12 to 15 for the tables; its
     * choices become walks.
     */
    private Clock clock;
    /**
     * Selector id of the walk in progress; on arrival updateCarrier dispatches on it.
     */
    private int targetId;
    private int thrownDishes;
    /**
     * Reveal phase 0 to 7 for opcode 3: 1 fades the old station out, 2 to 6 run the curtain in
     * paint, 7 fades the station in; 0 skips the curtain for a station already built.
     */
    private int unlockPhase;
    private int flickerIndex;
    /**
     * Ms of boosted frenzy left, or -1 when off; while on, the carrier walks at 175, leaves a
     * trail and sparks, and stations get setFrenzy(true).
     */
    private int bonusFrenzyLeft;
    private int sparkTimer;
    private Animator timerSprite;
    private Animator ribbonSprite;
    public Animator smallDigits;
    private Animator cashDigits;
    private Animator goalCheck;
    private Animator cashIcon;
    private Animator currencySprite;
    /**
     * Cash value the bar width was last measured for; paint re-measures whenever it differs from
     * cash.
     */
    private int shownCash;
    private int cashBarWidth;
    /**
     * Amount currently rolling into cash on the HUD; further amounts collect in queuedCash until
     * updateCash banks the roll.
     */
    private int pendingCash;
    private int queuedCash;
    /**
     * Ms into the current digit roll; the roll is banked after 200 ms.
     */
    private int cashRollTime;
    /**
     * Two overlays alternated each time playboard.update returns 2; flashTime shows one for 100
     * ms.
     */
    private Animator[] cashFlash;
    private int flashFrame;
    private int flashTime;
    /**
     * Timer slide: positive values grow to 500 while the timer slides in and stay there, negative
     * values count up from -500 to 0 while it slides out, and 0 hides it.
     */
    private int timerSlide;
    /**
     * Wait before a goal banner opens, copied from Board.defaultDuration when the class loads.
     */
    private static final int INTRO_DELAY;
    private Animator bannerTop;
    private Animator bannerBottom;
    private Animator bannerFill;
    private Animator goalIcon;
    private Animator goalIconOut;
    private Animator expertIcon;
    private Animator expertIconOut;
    private Animator timeUpSprite;
    /**
     * Banner step: -1 idle, 0 waiting, 1 opening, 2 icon in, 3 text scrolling, 4 icon out, 5
     * closing, 6 a final 500 ms slide for goal banners.
     */
    private int bannerState;
    private int bannerTime;
    private String goalText;
    private String expertText;
    private String hurryText;
    private String timeUpText;
    /**
     * 0 goal reached, 1 level start, 2 time up; chooses the text and whether the icon and the icon
     * steps are used.
     */
    private int bannerType;
    private String goalLabel;
    private String cashLabel;
    private String earnedLabel;
    private String tipsLabel;
    private String totalLabel;
    private String recordLabel;
    /**
     * Running script row in GameConstants.SCRIPT_TABLE, or -1; rows are opcode and argument pairs,
     * and scriptPos indexes the opcode, -1 before the first step.
     */
    private int scriptId;
    private int scriptPos;
    /**
     * True while handleKey fast-forwards a script; runScript then only moves scriptPos and
     * executes nothing.
     */
    private boolean skipping;
    /**
     * Action the running script is waiting for, or -1; checkWait blocks other gated actions while
     * it is set, and paint points at the expected target.
     */
    private int waitAction;
    /**
     * Script to start when waitAction is met; nextScriptDefault supplies it when the opcode
     * argument is -1.
     */
    private int waitScript;
    private int nextScriptDefault;
    private boolean started;
    /**
     * EVENT_TABLE row of a customer introduced exactly at this level; tick shows its banner once,
     * then sets -1.
     */
    private int introEvent;
    /**
     * Message id for script opcode 12, taken from GameConstants.LEVEL_MESSAGES, or -1.
     */
    private int levelMessage;
    /**
     * Code of a finished special scene event not yet played out; while set, endLevel starts script
     * 8 instead of ending.
     */
    private int pendingEvent;
    private Animator gaugeFrame;
    private Animator counterHint;
    private Animator binHint;
    private Animator shadowSprite;
    private Animator lowEnergyIcon;
    private Animator alertSprite;
    private Animator bestCapLeft;
    private Animator bestFill;
    private Animator bestCapRight;
    private Animator plainCapLeft;
    private Animator plainFill;
    private Animator plainCapRight;
    private Animator resultLine;
    private Animator resultDivider;
    private Animator[] pickupSprites;
    /**
     * Open selection panel or quiz; it receives all keys, tick applies its outcome, and no new
     * walk starts while it is open.
     */
    private BasePanel eventOwner;
    /**
     * Cooking sequence started by event 150 or opcode 15; while set, isBusy is true, keys go to it
     * and it draws last.
     */
    private Cooking ticker;
    /**
     * Table slot awaiting the drink-or-order choice of panel kind 11.
     */
    private int pendingCustomer;
    /**
     * Up to four past carrier positions, newest first, recorded every 75 ms; -1 pairs stand for no
     * ghost outside frenzy.
     */
    private Vector trailHistory;
    private int trailUpdateTimer;
    /**
     * Static flag set true when stationList[7] or stationList[6] already had a ready item as its
     * panel opened, false when it did not.
     */
    public static boolean stationReady;
    /**
     * Streak counters for menus, deliveries and payments; each action raises its own counter and
     * zeroes the other two, and the counter multiplies the reward.
     */
    private static int menuCombo;
    private static int serveCombo;
    private static int payCombo;
    // motion arrays: [0],[1] start, [2],[3] target, [4],[5] current, [6] elapsed, [7] duration
    private final int[] carrierMotion;
    /**
     * Camera motion with the carrierMotion layout; updateCamera centres the view on its current
     * point.
     */
    private final int[] cameraMotion;
    /**
     * Last selector id seen; when clock.getSelected differs, updateSelection retargets the camera.
     */
    private int selectedId;
    /**
     * Eleven stations by index: 2 is a Carousel, 4 a GameScene, 5 an ItemSlot, the rest
     * ActionScreen.
     */
    private IdTables[] stationList;
    /**
     * Spawn cursor: spawnRow and spawnColumn index spawnData, rowTime counts ms since the last
     * spawn, spawnDelay is the random gap before the next customer, rowDelay gates the current row
     * and rowCount is the number of rows.
     */
    private int spawnRow;
    private int spawnColumn;
    private int rowTime;
    private int spawnDelay;
    private int rowDelay;
    private int rowCount;
    /**
     * Leftover ms carried between weather particle spawns.
     */
    private int weatherTime;
    /**
     * Ms until the next lightning or flash, or -9999 while its animation plays; flashTimer -8888
     * means flashes are off for this screen.
     */
    private int lightningTimer;
    private int flashTimer;
    /**
     * Per customer type, how many ITEM_ORDER entries this level has unlocked; passed to Unit.init.
     */
    private int[] typeTiers;

    static {
        // 12800 fixed-point units is 50 pixels of walking per energy point.
        ENERGY_DISTANCE = 12800;
        INTRO_DELAY = Board.defaultDuration;
        stationReady = false;
        menuCombo = 0;
        serveCombo = 0;
        payCombo = 0;
    }

    /**
     * Converts a fixed-point y to pixels, moving it up by half the amount the screen height
     * exceeds the board height when upperSprite exists; a 320 px screen and a 280 px board give 20
     * px.
     */
    private int toScreenY(int value) {
        if (upperSprite == null) {
            return value >> 8;
        }
        return (value >> 8) - (GameScreen.getScreenHeight() - boardSprite.getFrameHeight() >> 1);
    }

    /**
     * The same half-gap in pixels that toScreenY subtracts, handed to the boards and added to
     * sprite shapes in updateScript.
     */
    private int verticalOffset() {
        if (upperSprite == null) {
            return 0;
        }
        return GameScreen.getScreenHeight() - boardSprite.getFrameHeight() >> 1;
    }

    /**
     * Construction order matters: loadLevel fills the spawn and event data, createStations must
     * precede customers[4], which reads the scene's visitor, and resetLevel runs last because it
     * reads nearly every field set here.
     */
    public PizzaScreen(Object[] gameArgs) {
        // 132 and 500 pixels per second in fixed point; startMotion scales them by the board width
        // over 427.
        carrierSpeed = 132 << 8;
        cameraSpeed = 500 << 8;
        trailHistory = new Vector(5);
        carrierMotion = new int[8];
        cameraMotion = new int[8];
        this.gameArgs = gameArgs;
        Menu.wrapText(GameScreen.readString(53), DCPizza.yellowFont, GameScreen.getScreenWidth() - 10);
        GameScreen.readString(54);
        // Reads this level's spawn grid, row delays, events, duration and runaway count.
        loadLevel(((int[]) this.gameArgs[1])[5]);
        boardSprite = AnimationCache.getAnimation(786512);
        if (GameScreen.getScreenHeight() > boardSprite.getFrameHeight()) {
            upperSprite = AnimationCache.getAnimation(917550);
            bonusOverlay = AnimationCache.getAnimation(917549);
        }
        carrierPoses = new Animator[24];
        for (int i = 0; i < 24; i++) {
            carrierPoses[i] = AnimationCache.getAnimation(carrierPoseIds[i]);
        }
        backgroundSprite = AnimationCache.getAnimation(786513);
        overlaySprite = AnimationCache.getAnimation(786517);
        // First lightning comes 7000 ms plus a random term under 6000 from now; only weather 6
        // counts it down.
        lightningTimer = 7000 + MathUtil.nextRandom() % 6000;
        markerSprite = AnimationCache.getAnimation(786510);
        flashSprite = AnimationCache.getAnimation(786515);
        // Flashes run when the random draw is a multiple of three; otherwise -8888 keeps them off
        // for this screen.
        flashTimer = MathUtil.nextRandom() % 3 == 0 ? 7500 + MathUtil.nextRandom() % 5000 : -8888;
        createStations();
        countTypeTiers();
        timerSprite = AnimationCache.getAnimation(786546);
        goalCheck = AnimationCache.getAnimation(786547);
        smallDigits = AnimationCache.getAnimation(786548);
        cashDigits = AnimationCache.getAnimation(786549);
        ribbonSprite = AnimationCache.getAnimation(786550);
        cashIcon = AnimationCache.getAnimation(786551);
        currencySprite = AnimationCache.getAnimation(917535);
        cashFlash = new Animator[2];
        cashFlash[0] = AnimationCache.getAnimation(786554);
        cashFlash[1] = AnimationCache.getAnimation(786555);
        bannerTop = AnimationCache.getAnimation(786557);
        bannerBottom = AnimationCache.getAnimation(786559);
        bannerFill = AnimationCache.getAnimation(786558);
        goalIcon = AnimationCache.getAnimation(786560);
        goalIconOut = AnimationCache.getAnimation(786561);
        expertIcon = AnimationCache.getAnimation(786562);
        expertIconOut = AnimationCache.getAnimation(786563);
        timeUpSprite = AnimationCache.getAnimation(786552);
        goalText = GameScreen.readString(162);
        expertText = GameScreen.readString(163);
        hurryText = GameScreen.readString(171);
        timeUpText = GameScreen.readString(172);
        customers = new Unit[5];
        // Table units are created with their slot index; the visitor is the scene's own object, so
        // both update the same unit.
        for (int i = 0; i < 4; i++) {
            customers[i] = new Unit(i);
        }
        customers[4] = ((GameScene) stationList[4]).visitor;
        path = new int[7];
        firstHand = new Building();
        secondHand = new Building();
        Animator shelfSprite;
        // When the shelf sprite exists, shape 3 gives the obstacle in pixels, stored as fixed
        // point; otherwise the bounds stay 0.
        if ((shelfSprite = AnimationCache.getAnimation(852013)) != null) {
            Rect shelf = shelfSprite.getShape(3);
            shelfTop = shelf.y << 8;
            shelfBottom = shelfTop + (shelf.height << 8);
            shelfLeft = shelf.x << 8;
            shelfRight = shelfLeft + (shelf.width << 8);
        }
        Board.setCamera(this);
        playboard = new Board(0, 20, verticalOffset());
        ambientBoard = new Board(0, 80, verticalOffset());
        // Weather choices per season, -1 meaning none. Level 0 has no weather, level 1 always gets
        // 7, and later levels pick one entry for the season of level / 3.
        int[][] weatherChoices = {{-1, 5, 6}, {-1, 5}, {-1, 3, 4, 6}, {-1, 7, 8}};
        int weather;
        if (((int[]) this.gameArgs[1])[5] == 0) {
            weather = -1;
        } else if (((int[]) this.gameArgs[1])[5] == 1) {
            weather = 7;
        } else {
            int season = MapScreen.getSeason(((int[]) this.gameArgs[1])[5] / 3);
            int choice = MathUtil.nextRandom() % weatherChoices[season].length;
            weather = weatherChoices[season][choice];
        }
        weatherType = weather;
        MathUtil.hintSprite = AnimationCache.getAnimation(917507);
        AnimationCache.getAnimation(917504);
        gaugeFrame = AnimationCache.getAnimation(786436);
        counterHint = AnimationCache.getAnimation(852014);
        binHint = AnimationCache.getAnimation(852024);
        shadowSprite = AnimationCache.getAnimation(786542);
        pickupSprites = new Animator[3];
        pickupSprites[0] = AnimationCache.getAnimation(786543);
        pickupSprites[1] = AnimationCache.getAnimation(786544);
        pickupSprites[2] = AnimationCache.getAnimation(786545);
        lowEnergyIcon = AnimationCache.getAnimation(786503);
        alertSprite = AnimationCache.getAnimation(786511);
        bestCapLeft = AnimationCache.getAnimation(851981);
        bestFill = AnimationCache.getAnimation(851980);
        bestCapRight = AnimationCache.getAnimation(851982);
        plainCapLeft = AnimationCache.getAnimation(851984);
        plainFill = AnimationCache.getAnimation(851983);
        plainCapRight = AnimationCache.getAnimation(851985);
        resultLine = AnimationCache.getAnimation(786564);
        resultDivider = AnimationCache.getAnimation(786565);
        resetLevel();
    }

    /**
     * Puts every per-attempt field back to its start value, so a level can restart without
     * rebuilding sprites and stations; it needs stationList, spawnData and events, which the
     * constructor fills first.
     */
    private void resetLevel() {
        gameState = 0;
        shownCash = -1;
        pendingCash = 0;
        cashRollTime = 0;
        flashTime = -1;
        bonusFrenzyLeft = -1;
        pickupTime = -1;
        flickerIndex = 0;
        timerSlide = 0;
        idleEndTimer = -1;
        pendingEvent = -1;
        tips = 0;
        // Building.setLevel takes gameArgs[1][4], a different entry from the level number at index
        // 5.
        Building.setLevel(((int[]) gameArgs[1])[4]);
        bannerState = -1;
        runawaysLeft = runawayCount;
        started = false;
        scriptId = -1;
        skipping = false;
        waitAction = -1;
        stillTime = 0;
        facing = 2;
        firstHand.reset();
        secondHand.reset();
        DCPizza.messages.removeAllElements();
        // Places the carrier on the home spot with a zero-length motion, so the first stepMotion
        // reports it as arrived.
        Integer carrierKey = carrierKey(11);
        int carrierShape = carrierShape(11);
        carrierMotion[4] = shapeX(carrierKey, carrierShape);
        carrierMotion[5] = shapeY(carrierKey, carrierShape);
        startMotion(carrierMotion, carrierMotion[4], carrierMotion[5], carrierSpeed);
        carrierPhase = 0;
        clock = new Clock();
        // Tables and home are always selectable; stations only once unlocked.
        for (int i = 0; i < 4; i++) {
            clock.setEnabled(i + 12, true);
        }
        for (int i = 0; i < stationList.length; i++) {
            clock.setEnabled(stationList[i].getSelectorId(), stationList[i].isUnlocked());
        }
        clock.setEnabled(11, true);
        // One selector pass with no elapsed time sets selection and active flags before they are
        // read below.
        updateSelector(0);
        // A station unlocked at this level gets its reveal script before the camera is placed.
        if (newStationRow != -1) {
            startScript(1);
        }
        // The camera is snapped, not slid: startMotion from its own point yields a zero-length
        // move, and updateCamera applies it at once.
        selectedId = clock.getSelected();
        Integer cameraKey = cameraKey(selectedId);
        int cameraShape = cameraShape(selectedId);
        cameraMotion[4] = shapeX(cameraKey, cameraShape);
        cameraMotion[5] = shapeY(cameraKey, cameraShape);
        startMotion(cameraMotion, cameraMotion[4], cameraMotion[5], cameraSpeed);
        updateCamera();
        refreshStations();
        resetCombos();
        playboard.clear();
        ambientBoard.clear();
        pathIndex = 0;
        path[0] = -1;
        eventOwner = null;
        energy = 100;
        distanceAccum = 0;
        cash = 0;
        timeLeft = levelDuration;
        rowTime = 0;
        spawnRow = 0;
        // Every row has spawnColumns cells, so this equals spawnRows.
        rowCount = spawnData.length / spawnColumns;
        spawnColumn = 0;
        // -2 makes the first row wait until no customer is waiting.
        rowDelay = -2;
        // Level 0 spawns at once; other levels allow 3000 ms before the first customer.
        if (((int[]) gameArgs[1])[5] == 0) {
            spawnDelay = 0;
        } else {
            spawnDelay = 3000;
        }
        // Each event gets a random spawn-row threshold from 1 to rowCount / 4 (for 12 rows, 1 to
        // 3), sorted so they fire in order; rowCount must be at least 4 here for the modulus to be
        // nonzero.
        if (events.length > 0) {
            eventTimes = new int[events.length];
            for (int i = 0; i < eventTimes.length; i++) {
                eventTimes[i] = MathUtil.nextRandom() % (rowCount / 4) + 1;
            }
            MathUtil.sortAscending(eventTimes);
            nextEvent = 0;
        } else {
            eventTimes = null;
        }
        for (int i = 0; i < stationList.length; i++) {
            stationList[i].reset();
        }
        result = 0;
        // Level 0 starts script 0, which prepares reveals for event rows 0 and 1.
        if (((int[]) gameArgs[1])[5] == 0) {
            startScript(0);
        }
        levelMessage = -1;
        // LEVEL_MESSAGES holds level and message pairs; a match stores the message and starts
        // script 7.
        for (int i = 0; i < GameConstants.LEVEL_MESSAGES.length; i += 2) {
            if (GameConstants.LEVEL_MESSAGES[i] == ((int[]) gameArgs[1])[5]) {
                levelMessage = GameConstants.LEVEL_MESSAGES[i + 1];
                startScript(7);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The whole saved area is filled first so parts the board does not cover get a solid
        // colour.
        graphics.setClip(0, 0, DCPizza.savedWidth, DCPizza.savedHeight);
        graphics.setColor(5050889);
        graphics.fillRect(0, 0, DCPizza.savedWidth, DCPizza.savedHeight);
        // Background, ambient weather, board, optional upper layers and overlay all share the
        // board's scroll position.
        backgroundSprite.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
        ambientBoard.paint(graphics);
        boardSprite.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
        if (upperSprite != null) {
            upperSprite.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
            bonusOverlay.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
        }
        overlaySprite.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
        // The home marker shows only while the selector rests on id 11 and no script runs.
        if (clock.isVisible() && clock.getSelected() == 11 && scriptId == -1) {
            Rect spot = boardSprite.getShape(11);
            markerSprite.paintAt(graphics, (scrollX >> 8) + spot.x, toScreenY(scrollY) + spot.y);
        }
        if (flashTimer == -9999) {
            flashSprite.paintAt(graphics, scrollX >> 8, toScreenY(scrollY));
        }
        drawStationLayer(graphics, 0);
        // Depth sort against the shelf: a carrier at or above shelfTop is drawn behind station
        // layer 1, one below it in front.
        if (carrierMotion[5] <= shelfTop) {
            drawCarrier(graphics);
            drawStationLayer(graphics, 1);
        } else {
            drawStationLayer(graphics, 1);
            drawCarrier(graphics);
        }
        drawStationLayer(graphics, 2);
        // reveal of a newly unlocked station
        if (newStationRow != -1 && unlockPhase != 0) {
            // Each phase resets the curtain to frame 0 and clips it to the station's lane; the
            // position comes from shape 0 of the station gauge, or for station 1 a fixed icon
            // chosen by its level.
            boolean reveal = false;
            Animator curtain = AnimationCache.getAnimation(852074);
            IdTables station;
            Animator icon = (station = stationList[newStationId()]).getGauge();
            if (newStationId() == 1) {
                if (station.getLevel() > 3) {
                    icon = AnimationCache.getAnimation(852045);
                } else {
                    icon = AnimationCache.getAnimation(852042);
                }
            }
            Rect iconShape = icon.getShape(0);
            int x = iconShape.x + (scrollX >> 8);
            int y = iconShape.y + toScreenY(scrollY);
            int alpha = 255;
            switch (unlockPhase) {
                case 2:
                    curtain.resetToFrame(0);
                    clipToLane(graphics, y, -1);
                    // Phase 2 fades the curtain in over 1000 ms, so at stateTimer 500 alpha is
                    // 127; phase 6 fades it out the same way.
                    alpha = stateTimer * 255 / 1000;
                    reveal = true;
                    break;
                case 3:
                    curtain.resetToFrame(0);
                    clipToLane(graphics, y, -1);
                    reveal = true;
                    break;
                case 4:
                    curtain.resetToFrame(0);
                    // Phase 4 grows the clip with stateTimer; phases 5 and 6 hold the grown
                    // height.
                    clipToLane(graphics, y, stateTimer);
                    reveal = true;
                    break;
                case 5:
                    curtain.resetToFrame(0);
                    clipToLane(graphics, y, 1000);
                    reveal = true;
                    break;
                case 6:
                    curtain.resetToFrame(0);
                    clipToLane(graphics, y, 1000);
                    alpha = 255 - stateTimer * 255 / 1000;
                    reveal = true;
                    break;
                default:
                    break;
            }
            if (reveal) {
                curtain.paintWithAlpha(graphics, x, y, alpha);
                // The clip is reset before the second sprite, so only the curtain is limited to
                // the lane.
                graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                AnimationCache.getAnimation(852073).paintWithAlpha(graphics, x, y, alpha);
            } else {
                graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
        }
        GameScene scene;
        boolean visitorOnTop;
        // Layer 3 goes above the customers while the scene is in state 3 or later and its visitor
        // is not in state 3.
        if ((scene = (GameScene) stationList[4]).getState() >= 3) {
            visitorOnTop = scene.visitor.state != 3;
        } else {
            visitorOnTop = false;
        }
        if (!visitorOnTop) {
            drawStationLayer(graphics, 3);
        }
        for (int i = 0; i < customers.length; i++) {
            customers[i].draw(graphics, scrollX >> 8, toScreenY(scrollY), boardSprite);
        }
        if (chaser != null) {
            // The chaser is drawn one body width left of the board position its table gives.
            chaser.draw(graphics, (scrollX >> 8) - chaser.bodySprite.getFrameWidth(), toScreenY(scrollY),
                    boardSprite);
        }
        if (visitorOnTop) {
            drawStationLayer(graphics, 3);
        }
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        // The cash bar is drawn with an empty clip only to measure its width, redone whenever cash
        // changed since the last measure.
        if (cash != shownCash) {
            shownCash = cash;
            graphics.setClip(0, 0, 0, 0);
            int barEnd;
            if ((barEnd = drawCashBar(graphics)) != -1) {
                cashBarWidth = barEnd;
            }
            graphics.setClip(0, 0, width, height);
        }
        // During the time-up banner the width is re-measured every frame, because drawCashBar's
        // result then depends on banner state.
        if (bannerType == 2) {
            graphics.setClip(0, 0, 0, 0);
            int barEnd;
            if ((barEnd = drawCashBar(graphics)) != -1) {
                cashBarWidth = barEnd;
            }
            graphics.setClip(0, 0, width, height);
        }
        // The ribbon background spans the measured width and is drawn before the visible cash bar.
        drawRibbon(graphics, 0, 0, cashBarWidth, false, true);
        drawCashBar(graphics);
        if (((int[]) gameArgs[1])[5] != 0 && timerSlide != 0) {
            // The timer frame follows the elapsed fraction: 120000 ms duration, 30000 left and 9
            // frames give 90000 * 8 / 120000 = 6; at zero the last frame is forced.
            int frame = (levelDuration - timeLeft) * (timerSprite.getFrameCount() - 1) / levelDuration;
            if (timeLeft <= 0) {
                frame = timerSprite.getFrameCount() - 1;
            }
            timerSprite.resetToFrame(frame);
            int hiddenX = width + timerSprite.getFrameWidth();
            // timerSlide 500 puts x at the screen width and 0 puts it one frame width further
            // right, so the sprite slides linearly between them.
            int x = hiddenX - Math.abs(timerSlide) * timerSprite.getFrameWidth() / 500;
            timerSprite.paintAt(graphics, x, 0);
        }
        playboard.paint(graphics);
        if (bannerState >= 0) {
            if (bannerState != 0) {
                // State 6 slides timeUpSprite from right of the cash bar to x 0 over 500 ms,
                // clipped to the bar width.
                if (bannerState == 6 && bannerTime < 500) {
                    int start = cashBarWidth + timeUpSprite.getFrameWidth();
                    int x = start - bannerTime * start / 500;
                    graphics.setClip(0, 0, cashBarWidth, height);
                    timeUpSprite.paintAt(graphics, x, 0);
                    graphics.setClip(0, 0, width, height);
                } else {
                    int fontHeight = Menu.getFontHeight(DCPizza.yellowFont);
                    // Full band height is the fill plus top and bottom pieces; states 1 and 5
                    // scale it over 300 ms, so at 150 ms the band is half height.
                    int bandHeight = bannerFill.getFrameHeight() + (bannerTop.getFrameHeight() << 1);
                    if (bannerState == 1) {
                        bandHeight = bannerTime * bandHeight / 300;
                    } else if (bannerState == 5) {
                        bandHeight -= bannerTime * bandHeight / 300;
                    }
                    int fillHeight = Math.max(0, bandHeight - (bannerTop.getFrameHeight() << 1));
                    // The band centre sits above the bottom piece by half the fill and one font
                    // height.
                    int centerY = height - bannerBottom.getFrameHeight() - bannerFill.getFrameHeight() / 2
                            - GameScreen.getFontHeight();
                    int step = bannerTop.getFrameWidth();
                    if (fillHeight != 0) {
                        graphics.setClip(0, centerY - fillHeight / 2, width, fillHeight);
                        for (int x = 0; x < width; x += bannerFill.getFrameWidth()) {
                            bannerFill.paintAt(graphics, x, centerY);
                        }
                    }
                    graphics.setClip(0, centerY - (bandHeight >> 1), width, bandHeight);
                    for (int x = 0; x < width; x += step) {
                        bannerTop.paintAt(graphics, x, centerY - fillHeight / 2);
                        bannerBottom.paintAt(graphics, x, centerY + fillHeight / 2);
                    }
                    graphics.setClip(0, 0, width, height);
                    // In states 2 to 4 goal banners draw their icon, using the expert look once
                    // cash reaches EXPERT_TABLE; text is drawn only in state 3.
                    if (bannerState != 1 && bannerState != 5) {
                        int iconX = width / 6;
                        Animator icon;
                        if (bannerState == 4) {
                            if (cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]) {
                                icon = goalIconOut;
                            } else {
                                icon = expertIconOut;
                            }
                        } else if (cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]) {
                            icon = goalIcon;
                        } else {
                            icon = expertIcon;
                        }
                        String text = null;
                        switch (bannerType) {
                            case 0:
                                if (cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]) {
                                    text = goalText;
                                    break;
                                }
                                text = expertText;
                                break;
                            case 1:
                                text = hurryText;
                                break;
                            case 2:
                                text = timeUpText;
                                break;
                            default:
                                break;
                        }
                        // Text scrolls in from the right edge over 2500 ms, travelling the screen
                        // width plus its own width; goal banners clip left of the icon and travel
                        // that much less.
                        if (bannerState == 3) {
                            int distance;
                            if (bannerType == 0) {
                                graphics.setClip(iconX, 0, width, height);
                                distance = width - iconX + Menu.measureString(DCPizza.yellowFont, text);
                            } else {
                                distance = width + Menu.measureString(DCPizza.yellowFont, text);
                            }
                            int offset = bannerTime * distance / 2500;
                            Menu.drawString(DCPizza.yellowFont, graphics, text, width - offset,
                                    centerY - (fontHeight >> 1), 20);
                            graphics.setClip(0, 0, width, height);
                        }
                        if (bannerType == 0) {
                            icon.paintAt(graphics, iconX, centerY);
                        }
                    }
                }
            }
        }
        // Dims the scene behind a status banner or an open quiz: progress 200 gives fadeAlpha 128
        // and progress 100 gives 64.
        if (statusBanner != null || eventOwner != null && eventOwner instanceof QuizPanel) {
            if (statusBanner != null) {
                DCPizza.fadeAlpha = (statusBanner.getProgress() << 7) / 200;
            } else {
                DCPizza.fadeAlpha = (eventOwner.getProgress() << 7) / 200;
            }
            DCPizza.drawFade(graphics);
        }
        if (eventOwner != null) {
            eventOwner.paint(graphics);
        }
        // pointer hints for the tutorial action being waited for
        if (waitAction != -1) {
            // Actions 7 and 21 point at a table customer in state 1, 9 at one in state 3 and 10 at
            // one in state 4; the first present match is used, table 0 when none matches.
            if (waitAction == 7 || waitAction == 21 || waitAction == 9 || waitAction == 10) {
                int wantedState = 1;
                if (waitAction == 9) {
                    wantedState = 3;
                } else if (waitAction == 10) {
                    wantedState = 4;
                }
                int slot = 0;
                for (int i = 0; i < 4; i++) {
                    if (customers[i].isPresent() && customers[i].state == wantedState) {
                        slot = i;
                        break;
                    }
                }
                // Table hint spots are board shapes 9 to 12; the hint x is kept at least at the
                // gauge frame's x offset.
                Rect spot = boardSprite.getShape(slot + 9);
                int spotX = (scrollX >> 8) + spot.x;
                int hintX = Math.max(gaugeFrame.getOffsetX(), spotX);
                int hintY = toScreenY(scrollY) + spot.y;
                MathUtil.drawHint(graphics, hintX, hintY - gaugeFrame.getFrameHeight() / 2, stateTimer);
            } else if (waitAction != 11 && waitAction != 8) {
                if (waitAction == 18) {
                    MathUtil.drawHint(graphics, (scrollX >> 8) - binHint.getOffsetX() + binHint.getFrameWidth() / 2,
                            toScreenY(scrollY) - binHint.getOffsetY(), stateTimer);
                }
            } else {
                MathUtil.drawHint(graphics, (scrollX >> 8) - counterHint.getOffsetX() + counterHint.getFrameWidth() / 2,
                        toScreenY(scrollY) - counterHint.getOffsetY(), stateTimer);
            }
        }
        if (statusBanner != null) {
            statusBanner.paint(graphics);
        }
        if (gameState == 3) {
            GameScreen.getScreenWidth();
            // Failed panel: the clip grows with banner progress, and the goal and the cash reached
            // appear once the banner is open.
            if (!isLevelPassed()) {
                int screenWidth = GameScreen.getScreenWidth();
                int screenHeight = GameScreen.getScreenHeight();
                Object[] fonts = DCPizza.yellowFont;
                int bannerWidth = statusBanner.getBarWidth();
                int x = (screenWidth >> 1) - (bannerWidth >> 1);
                int y = statusBanner.getY();
                graphics.setClip(0, y, screenWidth,
                        statusBanner.getProgress() * ((ribbonSprite.getFrameHeight() << 1) + 2) / 200);
                drawRibbon(graphics, x, y, bannerWidth, false, false);
                int goalY = y + (ribbonSprite.getFrameHeight() >> 1);
                if (statusBanner.isOpen()) {
                    drawScoreLine(graphics, goalLabel, GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]], x, goalY,
                            bannerWidth, fonts, cashDigits);
                }
                int ribbonY = goalY + ((ribbonSprite.getFrameHeight() >> 1) + 2);
                drawRibbon(graphics, x, ribbonY, bannerWidth, true, true);
                int cashY = ribbonY + (ribbonSprite.getFrameHeight() >> 1);
                if (statusBanner.isOpen()) {
                    drawScoreLine(graphics, cashLabel, cash, x, cashY, bannerWidth, fonts, cashDigits);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else if (statusBanner == null || statusBanner.isOpen()) {
                // Passed panel counts up in 500 ms steps of stateTimer: earnings first, tips from
                // 500, the total from 1000, and the verdict strip with the record line from 1500.
                if (statusBanner != null) {
                    int screenWidth = GameScreen.getScreenWidth();
                    GameScreen.getScreenHeight();
                    int time = stateTimer;
                    int outerWidth = statusBanner.getTotalWidth();
                    int outerX = (screenWidth >> 1) - (outerWidth >> 1);
                    int top = statusBanner.getY();
                    Object[] fonts;
                    int fontHeight = Menu.getFontHeight(fonts = DCPizza.yellowFont);
                    Animator capLeft;
                    Animator fill;
                    Animator capRight;
                    String verdict;
                    if (cash >= GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]) {
                        capLeft = bestCapLeft;
                        fill = bestFill;
                        capRight = bestCapRight;
                        verdict = expertText;
                    } else {
                        capLeft = plainCapLeft;
                        fill = plainFill;
                        capRight = plainCapRight;
                        verdict = goalText;
                    }
                    // The banner is resized every frame to five and a half font heights plus the
                    // verdict strip height.
                    statusBanner.setBarHeight(top + (fontHeight << 2) + fontHeight * 3 / 2 + capLeft.getFrameHeight()
                            - statusBanner.getY());
                    int y = top + fontHeight;
                    int contentX = statusBanner.getContentLeft();
                    drawTiled(graphics, resultLine, contentX, y - fontHeight / 2, statusBanner.getContentWidth());
                    // Earnings count from 0 to cash over 500 ms and are shown less tips; with cash
                    // 400 and tips 40, at 250 ms it shows 160, and while the result is negative
                    // drawDigits draws nothing.
                    int earned = Math.min(cash, time * cash / 500);
                    drawScoreLine(graphics, earnedLabel, earned - tips, contentX, y, statusBanner.getContentWidth(),
                            fonts, smallDigits);
                    y += fontHeight;
                    if (time >= 500) {
                        int tipsTime = time - 500;
                        drawTiled(graphics, resultLine, contentX, y - fontHeight / 2, statusBanner.getContentWidth());
                        Math.min(cash, tipsTime * cash / 500);
                        drawScoreLine(graphics, tipsLabel, tips, contentX, y, statusBanner.getContentWidth(), fonts,
                                smallDigits);
                        y += fontHeight;
                        if (tipsTime >= 500) {
                            int totalTime = tipsTime - 500;
                            // A full-width divider separates tips from the total.
                            drawTiled(graphics, resultDivider, outerX, y - fontHeight / 2, outerWidth);
                            y += resultDivider.getFrameHeight();
                            // The total counts from 0 to cash over the next 500 ms.
                            int total = Math.min(cash, totalTime * cash / 500);
                            drawScoreLine(graphics, totalLabel, total, contentX, y, statusBanner.getContentWidth(),
                                    fonts, smallDigits);
                            y += fontHeight;
                            drawTiled(graphics, resultLine, contentX, y - fontHeight / 2,
                                    statusBanner.getContentWidth());
                            // From 1500 ms the strip is tiled across the outer width with caps,
                            // using the expert look and text when cash reached EXPERT_TABLE.
                            if (totalTime >= 500) {
                                int left = statusBanner.getBarLeft();
                                graphics.setClip(left, 0, outerWidth, GameScreen.getScreenHeight());
                                for (int x = left; x < left + outerWidth; x += fill.getFrameWidth()) {
                                    fill.paintAt(graphics, x, y);
                                }
                                graphics.setClip(0, 0, screenWidth, GameScreen.getScreenHeight());
                                capLeft.paintAt(graphics, left, y);
                                capRight.paintAt(graphics, left + outerWidth, y);
                                // Text too wide for the content width scrolls with stateTimer;
                                // otherwise it is centred.
                                if (Menu.measureString(fonts, verdict) >= statusBanner.getContentWidth()) {
                                    Menu.drawScrolling(fonts, graphics, verdict,
                                            left + capLeft.getFrameWidth() + capLeft.getOffsetX(),
                                            y + (capLeft.getFrameHeight() + fontHeight >> 1) + 2, 36,
                                            statusBanner.getContentWidth(), stateTimer);
                                } else {
                                    Menu.drawString(fonts, graphics, verdict, screenWidth >> 1,
                                            y + capLeft.getFrameHeight() / 2 - (fontHeight >> 1) + 2, 17);
                                }
                                int recordY = y + capLeft.getFrameHeight();
                                // The record line appears only when cash exceeds gameArgs[1][6].
                                if (cash > ((int[]) gameArgs[1])[6]) {
                                    if (Menu.measureString(fonts, recordLabel) >= statusBanner.getContentWidth()) {
                                        Menu.drawScrolling(fonts, graphics, recordLabel,
                                                left + capLeft.getFrameWidth() + capLeft.getOffsetX(),
                                                recordY + (fontHeight >> 1), 36, statusBanner.getContentWidth(),
                                                stateTimer);
                                    } else {
                                        Menu.drawString(fonts, graphics, recordLabel, screenWidth >> 1,
                                                recordY + (fontHeight >> 1), 17);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The cooking sequence draws over everything else.
        if (ticker != null) {
            ticker.paint(graphics);
        }
    }

    /**
     * Pose index: 0 when at the motion target, 12 when moving, plus 3 times facing plus items
     * held; moving with facing 1 and two items gives 12 + 3 + 2 = 17.
     */
    private int carrierFrame() {
        int frame = 12;
        if (carrierMotion[4] == carrierMotion[2] && carrierMotion[5] == carrierMotion[3]) {
            frame = 0;
            // Movement resets stillTime, so a standing carrier turns to facing 2 after 3000 ms
            // without moving.
            if (stillTime >= 3000) {
                facing = 2;
            }
        } else {
            stillTime = 0;
            int dx = carrierMotion[2] - carrierMotion[4];
            int angle;
            // The arctan result is split into four sectors 16384 wide centred on 16384, 32768,
            // 49152 and 0, giving facing 2, 3, 0 and 1; boundary values go to the first test that
            // matches.
            if ((angle = MathUtil.arctan(carrierMotion[3] - carrierMotion[5], dx)) >= 8192 && angle <= 24576) {
                facing = 2;
            } else if (angle >= 24576 && angle <= 40960) {
                facing = 3;
            } else if (angle >= 40960 && angle <= 57344) {
                facing = 0;
            } else if (angle >= 57344 || angle <= 8192) {
                facing = 1;
            }
        }
        return frame + facing * 3 + heldCount();
    }

    private int heldCount() {
        int count = 0;
        if (firstHand.isPlaced()) {
            count++;
        }
        if (secondHand.isPlaced()) {
            count++;
        }
        return count;
    }

    private void drawCarrier(Graphics graphics) {
        int frameIndex = carrierFrame();
        Animator frame = carrierPoses[frameIndex];
        // World positions add the fixed-point scroll before shifting to pixels.
        int x = carrierMotion[4] + scrollX >> 8;
        int y = toScreenY(carrierMotion[5] + scrollY);
        // Trail entries from index 1 are drawn as fading ghosts with alpha 204, 153 and 102 for
        // indexes 1 to 3; -1 entries and those at the current position are skipped.
        for (int i = 1; i < trailHistory.size(); i++) {
            int trailX = ((int[]) trailHistory.elementAt(i))[0];
            int trailY = ((int[]) trailHistory.elementAt(i))[1];
            if (trailX != -1 && trailY != -1 && (trailX != carrierMotion[4] || trailY != carrierMotion[5])) {
                int ghostX = trailX + scrollX >> 8;
                int ghostY = toScreenY(trailY + scrollY);
                int alpha = 255 * (5 - i) / 5;
                // Ghosts use the empty-handed pose of the same set and facing, frameIndex rounded
                // down to a multiple of 3.
                carrierPoses[frameIndex / 3 * 3].paintWithAlpha(graphics, ghostX, ghostY, alpha);
            }
        }
        shadowSprite.paintAt(graphics, x, y);
        // During a pickup the pose is replaced by the pickup animation for the held count,
        // restarted and advanced to pickupTime.
        if (pickupTime >= 0) {
            (frame = pickupSprites[heldCount()]).select(0, 1, false);
            frame.advance(pickupTime);
        }
        frame.paintAt(graphics, x, y);
        // Below 60 energy a gauge with a white fill and the animated low-energy icon float above
        // the carrier.
        if (energy < 60) {
            int iconY = y - 3 * carrierPoses[0].getFrameHeight() / 3;
            int iconX = x + 3 * carrierPoses[0].getFrameWidth() / 2;
            gaugeFrame.paintAt(graphics, iconX, iconY);
            graphics.setColor(255, 255, 255);
            Rect gauge = gaugeFrame.getShape(0);
            graphics.fillRect(iconX + gauge.x, iconY + gauge.y, gauge.width, gauge.height);
            lowEnergyIcon.paintAfterAdvance(graphics, iconX, iconY, stateTimer);
        }
        int runner;
        // An alert shows while a runaway exists and that customer is still in state 4.
        if ((runner = exitingCustomer()) != -1 && customers[runner].state == 4) {
            int iconY = y - 3 * carrierPoses[0].getFrameHeight() / 3;
            int iconX = x + 3 * carrierPoses[0].getFrameWidth() / 2;
            alertSprite.paintAt(graphics, iconX, iconY);
        }
        // Held items sit at the pose's shapes: two items use shapes 0 and 1, a single item uses
        // shape 0 whichever hand holds it.
        if (!firstHand.isPlaced() && !secondHand.isPlaced()) {
            return;
        }
        if (firstHand.isPlaced() && secondHand.isPlaced()) {
            Rect first = frame.getShape(0);
            firstHand.drawFull(graphics, x + first.x, y + first.y);
            Rect second = frame.getShape(1);
            secondHand.drawFull(graphics, x + second.x, y + second.y);
            return;
        }
        if (firstHand.isPlaced()) {
            Rect first = frame.getShape(0);
            firstHand.drawFull(graphics, x + first.x, y + first.y);
            return;
        }
        if (secondHand.isPlaced()) {
            Rect first = frame.getShape(0);
            secondHand.drawFull(graphics, x + first.x, y + first.y);
        }
    }

    /**
     * Tiles a sprite across width pixels from x, stepping by shape 0's width, or the frame width
     * when that shape is missing or not positive, clipped to the span; the clip is reset to the
     * full screen afterwards.
     */
    public static void drawTiled(Graphics graphics, Animator tile, int x, int y, int width) {
        Rect shape = tile.getShape(0);
        int step = 0;
        if (shape != null) {
            step = shape.width;
        }
        if (step <= 0) {
            step = tile.getFrameWidth();
        }
        graphics.setClip(x, 0, width, GameScreen.getScreenHeight());
        for (int tileX = x; tileX < x + width; tileX += step) {
            tile.paintAt(graphics, tileX, y);
        }
        graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Draws a label at the left of a row and the value right-aligned at x + width, with the
     * currency sprite at a fixed spot five digit widths left of the right edge.
     */
    private void drawScoreLine(Graphics graphics, String label, int value, int x, int y, int width, Object[] fonts,
            Animator digits) {
        Menu.drawString(fonts, graphics, label, x + 5, y + (Menu.getFontHeight(fonts) >> 1), 36);
        drawNumber(graphics, digits, value, x + width, y + (digits.getFrameHeight() >> 1), 8);
        currencySprite.paintAt(graphics, x + width - digits.getFrameWidth() * 5 - currencySprite.getFrameWidth() / 2, y);
    }

    /**
     * Counts decimal digits of value, 1 for 0 and 3 for 345, and draws it without rolling,
     * returning what drawDigits returns for the anchor.
     */
    public static int drawNumber(Graphics graphics, Animator digits, int value, int x, int y, int anchor) {
        int magnitude = 1;
        int count = 1;
        while (magnitude * 10 <= value) {
            magnitude *= 10;
            count++;
        }
        return drawDigits(graphics, digits, value, -1, count, x, y, 0, anchor);
    }

    // draws value digit by digit; digits that differ from nextValue roll by the given offset
    private static int drawDigits(Graphics graphics, Animator digits, int value, int nextValue, int count, int x,
            int y, int roll, int anchor) {
        // Negative values draw nothing and return x unchanged.
        if (value < 0) {
            return x;
        }
        digits.resetToFrame(0);
        int digitWidth;
        int totalWidth = (digitWidth = digits.getFrameWidth()) * count;
        int left = -1;
        // Anchor bit 1 centres the digits on x, bit 8 right-aligns them and makes the left edge
        // the return value; otherwise the return is the x after the last digit.
        if ((anchor & 1) != 0) {
            x -= totalWidth >> 1;
        } else if ((anchor & 8) != 0) {
            left = x -= totalWidth;
        }
        int digitHeight = digits.getFrameHeight();
        int magnitude = 1;
        // A non-negative count fixes the digit count, so 7 with count 3 draws 007; -1 derives it
        // from value.
        if (count >= 0) {
            while (--count > 0) {
                magnitude *= 10;
            }
        } else {
            for (; magnitude * 10 <= value; magnitude *= 10) {}
        }
        // Digits draw into a band digitHeight tall ending at y, so rolled digits shifted above or
        // below it are cut off.
        graphics.setClip(0, y - digitHeight, DCPizza.savedWidth, digitHeight);
        boolean rolling = false;
        // Once one digit differs from nextValue's digit, it and every later digit roll: from 120
        // to 125 only the units roll, from 199 to 205 all three do.
        for (; magnitude != 0; magnitude /= 10) {
            int digit = value / magnitude;
            int nextDigit = nextValue / magnitude;
            if (nextValue == -1) {
                digits.resetToFrame(digit);
                digits.paintAt(graphics, x, y);
            } else {
                int offset = 0;
                if (digit != nextDigit) {
                    rolling = true;
                }
                if (rolling) {
                    offset = roll;
                }
                digits.resetToFrame(digit);
                digits.paintAt(graphics, x, y - offset);
                if (rolling) {
                    digits.resetToFrame(nextDigit % 10);
                    digits.paintAt(graphics, x, y + digitHeight - roll);
                }
            }
            x += digitWidth;
            value -= digit * magnitude;
            nextValue -= nextDigit * magnitude;
        }
        graphics.setClip(0, 0, DCPizza.savedWidth, DCPizza.savedHeight);
        if (left == -1) {
            return x;
        }
        return left;
    }

    /**
     * Soft keys follow the topmost layer: none under the cooking sequence, items 23 and 13 on a
     * failed results panel, item 1 on any other banner, the panel's own keys, else 9, plus 14
     * during a script outside level 0.
     */
    public final void updateSoftKeys() {
        if (ticker != null) {
            return;
        }
        GameScreen.clearDisplayedItem();
        if (statusBanner != null) {
            if (gameState == 3 && !isLevelPassed()) {
                GameScreen.setDisplayedItem(23, 0);
                GameScreen.setDisplayedItem(13, 0);
                return;
            }
            GameScreen.setDisplayedItem(1, 0);
            return;
        }
        if (eventOwner != null) {
            eventOwner.showSoftKeys();
            return;
        }
        if (scriptId != -1 && statusBanner == null && ((int[]) gameArgs[1])[5] != 0) {
            GameScreen.setDisplayedItem(14, 0);
        }
        GameScreen.setDisplayedItem(9, 0);
    }

    /**
     * Starts the next queued walk only when no panel is open, the carrier is idle and no pickup
     * plays; the first id is removed from DCPizza.messages and the rest wait.
     */
    private void startPendingMove() {
        if (eventOwner == null && carrierPhase != 1) {
            if (pickupTime >= 0) {
                return;
            }
            if (!DCPizza.messages.isEmpty()) {
                targetId = ((Integer) DCPizza.messages.elementAt(0)).intValue();
                DCPizza.messages.removeElementAt(0);
                Integer key;
                int shape;
                // Tables 12 to 15 map to board shapes 5 to 8; other ids use their station's
                // carrier shape.
                if (targetId >= 12 && targetId <= 15) {
                    key = BOARD_ID;
                    shape = 5 + targetId - 12;
                } else {
                    key = carrierKey(targetId);
                    shape = carrierShape(targetId);
                }
                int targetX = shapeX(key, shape);
                int targetY = shapeY(key, shape);
                int startX = carrierMotion[4];
                int startY = carrierMotion[5];
                // Counts how many shelf edges the straight line crosses; each test ignores touches
                // at line or edge ends.
                boolean crossesLeft = crossesVertical(startX, startY, targetX, targetY, shelfLeft, shelfTop, shelfBottom);
                boolean crossesRight = crossesVertical(startX, startY, targetX, targetY, shelfRight, shelfTop,
                        shelfBottom);
                boolean crossesTop = crossesHorizontal(startX, startY, targetX, targetY, shelfLeft, shelfRight, shelfTop);
                boolean crossesBottom = crossesHorizontal(startX, startY, targetX, targetY, shelfLeft, shelfRight,
                        shelfBottom);
                int crossings = (crossesLeft ? 1 : 0) + (crossesRight ? 1 : 0) + (crossesTop ? 1 : 0)
                        + (crossesBottom ? 1 : 0);
                int count = 0;
                // route around the obstacle through its corners
                if (stationList[5].isUnlocked() && crossings == 2) {
                    // Two adjacent edges add their shared corner; two opposite edges add both
                    // corners on the side whose three-leg length is shorter, ties going to the top
                    // or left. With the shelf station locked or a crossing count other than 2, the
                    // walk is straight.
                    if (crossesLeft && crossesTop) {
                        path[count++] = shelfLeft;
                        path[count++] = shelfTop;
                    } else if (crossesLeft && crossesBottom) {
                        path[count++] = shelfLeft;
                        path[count++] = shelfBottom;
                    } else if (crossesRight && crossesTop) {
                        path[count++] = shelfRight;
                        path[count++] = shelfTop;
                    } else if (crossesRight && crossesBottom) {
                        path[count++] = shelfRight;
                        path[count++] = shelfBottom;
                    } else if (crossesLeft && crossesRight) {
                        // Starting left of the shelf, the route reaches the left edge first and
                        // then the right edge, and the reverse from the right.
                        int firstX = startX <= shelfLeft ? shelfLeft : shelfRight;
                        int secondX = startX <= shelfLeft ? shelfRight : shelfLeft;
                        int edgeY = MathUtil.approxDistance(startX, firstX, startY, shelfTop)
                                + MathUtil.approxDistance(firstX, secondX, shelfTop, shelfTop)
                                + MathUtil.approxDistance(secondX, targetX, shelfTop, targetY)
                                <= MathUtil.approxDistance(startX, firstX, startY, shelfBottom)
                                + MathUtil.approxDistance(firstX, secondX, shelfBottom, shelfBottom)
                                + MathUtil.approxDistance(secondX, targetX, shelfBottom, targetY)
                                ? shelfTop : shelfBottom;
                        path[count++] = firstX;
                        path[count++] = edgeY;
                        path[count++] = secondX;
                        path[count++] = edgeY;
                    } else if (crossesTop && crossesBottom) {
                        int firstY = startY <= shelfTop ? shelfTop : shelfBottom;
                        int secondY = startY <= shelfTop ? shelfBottom : shelfTop;
                        int edgeX = MathUtil.approxDistance(startX, shelfLeft, startY, firstY)
                                + MathUtil.approxDistance(shelfLeft, shelfLeft, firstY, secondY)
                                + MathUtil.approxDistance(shelfLeft, targetX, secondY, targetY)
                                <= MathUtil.approxDistance(startX, shelfRight, startY, firstY)
                                + MathUtil.approxDistance(shelfRight, shelfRight, firstY, secondY)
                                + MathUtil.approxDistance(shelfRight, targetX, secondY, targetY)
                                ? shelfLeft : shelfRight;
                        path[count++] = edgeX;
                        path[count++] = firstY;
                        path[count++] = edgeX;
                        path[count++] = secondY;
                    }
                } else {
                    new StringBuffer().append("Warning: Wrong number of intersections ").append(crossings).toString();
                }
                // The target closes the list and -1 ends it; pathIndex is 2 because the first pair
                // starts walking now.
                path[count++] = targetX;
                path[count++] = targetY;
                path[count] = -1;
                pathIndex = 2;
                startMotion(carrierMotion, path[0], path[1], carrierSpeed);
                carrierPhase = 1;
            }
            return;
        }
    }

    /**
     * Centres the view on the camera point and clamps so the board covers the view: with a 240 px
     * view and 427 px board, a target at 100 px gives 20, clamped to 0, and one at 400 px gives
     * -280, clamped to -187 (pixels shown for clarity).
     */
    private void updateCamera() {
        scrollY = 0;
        int viewWidth = DCPizza.savedWidth << 8;
        int boardWidth = boardSprite.getFrameWidth() << 8;
        scrollX = (viewWidth >> 1) - cameraMotion[4];
        scrollX = Math.max(Math.min(0, scrollX), viewWidth - boardWidth);
        int viewHeight = DCPizza.savedHeight << 8;
        int boardHeight = boardSprite.getFrameHeight() << 8;
        scrollY = (viewHeight >> 1) - cameraMotion[5];
        scrollY = Math.max(Math.min(0, scrollY), viewHeight - boardHeight);
    }

    /**
     * Frame order: results timer, modal banner, hint timer, weather and flash, cooking,
     * script-only update, intro and start banners, selector, time, the simulation when nothing
     * blocks it, panel outcome, cash and goal banner, camera and soft keys.
     */
    public final int tick(int time) {
        super.tick(time);
        if (gameState == 3) {
            // Integer.MAX_VALUE marks a skipped results panel and is not advanced, so it cannot
            // wrap; on a passed level it sets result 101.
            if (stateTimer != Integer.MAX_VALUE) {
                stateTimer += time;
            }
            if (isLevelPassed()) {
                bestCapLeft.advance(time);
                bestFill.advance(time);
                bestCapRight.advance(time);
                if (stateTimer == Integer.MAX_VALUE) {
                    result = 101;
                }
            }
        }
        // A banner pauses everything below; when it finishes, a script waiting on it takes its
        // next step.
        if (statusBanner != null) {
            statusBanner.advance(time);
            if (statusBanner.getState() == 0) {
                statusBanner = null;
                runScript(1);
            }
            updateSoftKeys();
            updateCash(time);
            return result;
        }
        // stateTimer drives the hint pulse while an action is awaited.
        if (waitAction != -1) {
            stateTimer += time;
        }
        weatherTime += time;
        ambientBoard.update(time);
        weather: {
            int interval;
            // Weather kinds map to ms per particle; the loop catches up, so with interval 10 a 35
            // ms frame spawns 3 particles and carries 5 ms.
            switch (weatherType) {
                case 3:
                case 4:
                    interval = 50;
                    break;
                case 5:
                    interval = 40;
                    break;
                case 6:
                    interval = 10;
                    break;
                case 7:
                    interval = 300;
                    break;
                case 8:
                    interval = 40;
                    break;
                default:
                    break weather;
            }
            while (weatherTime > interval) {
                weatherTime -= interval;
                ambientBoard.spawn(weatherType);
            }
            // Lightning counts down, then plays the background animation once under the -9999
            // sentinel and schedules the next strike.
            if (weatherType == 6) {
                if (lightningTimer == -9999) {
                    backgroundSprite.advance(time);
                    if (backgroundSprite.isFinished()) {
                        backgroundSprite.select(0, 1, true);
                        lightningTimer = 7000 + MathUtil.nextRandom() % 6000;
                    }
                } else {
                    lightningTimer -= time;
                    if (lightningTimer < 0) {
                        backgroundSprite.select(0, 1, true);
                        lightningTimer = -9999;
                    }
                }
            }
        }
        // The flash cycle works the same way, except that -8888 keeps it off.
        if (flashTimer != -8888) {
            if (flashTimer == -9999) {
                flashSprite.advance(time);
                if (flashSprite.isFinished()) {
                    flashTimer = 7500 + MathUtil.nextRandom() % 5000;
                }
            } else {
                flashTimer -= time;
                if (flashTimer < 0) {
                    flashSprite.select(0, 1, true);
                    flashTimer = -9999;
                }
            }
        }
        // When the cooking sequence reports -2 it is dropped, the scene moves to state 4, and a
        // running script continues with no pending event.
        if (ticker != null && ticker.update(time) == -2) {
            ticker = null;
            ((GameScene) stationList[4]).setState(4);
            if (scriptId != -1) {
                runScript(1);
                pendingEvent = -1;
            }
        }
        // While a script runs, stations, carrier, customers and camera update, but spawns, the
        // timer and panel outcomes wait, and tick returns early.
        if (scriptId != -1) {
            updateCarrier(time);
            updateSelection(time);
            updateStations(time);
            updateCustomers(time);
            updateScript(time);
            playboard.update(time);
            updateCamera();
            updateSoftKeys();
            return result;
        }
        // A customer introduced at this level gets a banner sized from its CUSTOMER_STATS row
        // first; otherwise the first free tick swaps backgrounds, slides in the timer and opens
        // the start banner.
        if (introEvent != -1) {
            int width = (GameScreen.getScreenWidth() << 3) / 10;
            int height = GameScreen.getScreenHeight() * 50 / 100;
            int[] stats = GameConstants.CUSTOMER_STATS[GameConstants.EVENT_TABLE[3 * introEvent + 1] - 10000];
            statusBanner = new StatusBanner(width, height, 2, -1, 220, stats[7],
                    GameConstants.EVENT_TABLE[3 * introEvent + 2], stats[8], 0, true);
            statusBanner.setAlign(0);
            statusBanner.resetText();
            introEvent = -1;
        } else if (!started) {
            backgroundSprite = AnimationCache.getAnimation(786514);
            overlaySprite = AnimationCache.getAnimation(786516);
            started = true;
            timerSlide = 1;
            showBanner(1);
        }
        // The selector is not updated while a panel is open.
        if (eventOwner == null) {
            updateSelector(time);
        }
        markerSprite.advance(time);
        // Once time is up the level ends when no customer is present, the board is empty or a
        // frenzy runs, and no banner shows.
        if (timeLeft <= 0) {
            timeLeft = 0;
            if (!anyCustomer(true) && (playboard.isEmpty() || bonusFrenzyLeft != -1) && bannerState == -1) {
                endLevel();
            }
        } else if (((int[]) gameArgs[1])[5] != 0 && ticker == null && !isBusy() && (timeLeft -= time) <= 0) {
            backgroundSprite = AnimationCache.getAnimation(786513);
            overlaySprite = AnimationCache.getAnimation(786517);
            timerSlide = -500;
            showBanner(2);
        }
        // A return of 2 from playboard.update toggles the cash flash overlay and restarts its 100
        // ms.
        if (playboard.update(time) == 2) {
            flashFrame = (flashFrame + 1) % 2;
            flashTime = 0;
        }
        // Quizzes and cooking freeze stations, carrier, customers and spawns.
        if (!isBusy()) {
            updateStations(time);
            startPendingMove();
            updateCarrier(time);
            updateCustomers(time);
            updateSpawns(time);
            updateSelection(time);
        }
        int outcome;
        // A panel outcome of -1 means still open; 9999 closes it without applying a choice; any
        // other value is applied by panel kind.
        if (eventOwner != null && (outcome = eventOwner.tick(time)) != -1) {
            if (outcome != 9999) {
                switch (eventOwner.kind) {
                    // Kind 0 starts the chosen item at stationList[7], takes back the ready item
                    // it held, and puts that into the hand that gave the chosen type, firstHand
                    // checked first; kind 1 does the same with stationList[6].
                    case 0: {
                        Building chosen = ((PairGroup) eventOwner).getSelected();
                        ActionScreen station = (ActionScreen) stationList[7];
                        Building previous = null;
                        if (station.getState() == 4) {
                            previous = station.take();
                        }
                        station.startWith(chosen);
                        AchievementTracker.getInstance().increment(16);
                        if (firstHand.canBake() && firstHand.getType() == chosen.getType()) {
                            firstHand.reset();
                            if (previous != null) {
                                firstHand.copyFrom(previous);
                            }
                            break;
                        }
                        if (secondHand.canBake() && secondHand.getType() == chosen.getType()) {
                            secondHand.reset();
                            if (previous != null) {
                                secondHand.copyFrom(previous);
                            }
                        }
                        break;
                    }
                    case 1: {
                        Building chosen = ((EventNudge) eventOwner).getSelected();
                        ActionScreen station = (ActionScreen) stationList[6];
                        Building previous = null;
                        if (station.getState() == 4) {
                            previous = station.take();
                        }
                        station.startWith(chosen);
                        AchievementTracker.getInstance().increment(15);
                        if (firstHand.canSlice() && firstHand.getType() == chosen.getType()) {
                            firstHand.reset();
                            if (previous != null) {
                                firstHand.copyFrom(previous);
                            }
                            break;
                        }
                        if (secondHand.canSlice() && secondHand.getType() == chosen.getType()) {
                            secondHand.reset();
                            if (previous != null) {
                                secondHand.copyFrom(previous);
                            }
                        }
                        break;
                    }
                    // Kind 2 is the quiz: outcome 0 pays the QUIZ_TABLE reward for the current
                    // event and sends coins toward the cash icon.
                    case 2: {
                        GameScene scene;
                        (scene = (GameScene) stationList[4]).setState(4);
                        if (outcome == 0) {
                            int quiz = events[nextEvent - 1] - 100;
                            int reward = GameConstants.QUIZ_TABLE[quiz][2];
                            AchievementTracker.getInstance().checkBonus(quiz + 28);
                            addCash(reward);
                            scene.visitor.addPopup(playboard, reward, 1);
                            scene.visitor.sendToCounter(playboard, 10, cashIcon.getOffsetX() + 3,
                                    cashIcon.getOffsetY() + 4 - cashIcon.getFrameHeight() / 2);
                        }
                        break;
                    }
                    // Kind 4 starts carousel item 3 plus the panel's state.
                    case 4: {
                        Carousel carousel = (Carousel) stationList[2];
                        carousel.startItem(3 + eventOwner.getState());
                        break;
                    }
                    // Kinds 6, 9 and 10 start the chosen type at stations 1, 9 and 10 and may
                    // satisfy awaited action 11.
                    case 6:
                    case 9:
                    case 10: {
                        int stationIndex;
                        switch (eventOwner.kind) {
                            case 9:
                                stationIndex = 9;
                                break;
                            case 10:
                                stationIndex = 10;
                                break;
                            default:
                                stationIndex = 1;
                                break;
                        }
                        int type = ((SelectionPanel) eventOwner).getSelected().getType();
                        ((ActionScreen) stationList[stationIndex]).startItem(type);
                        checkWait(11);
                        break;
                    }
                    // Kind 7 discards whichever hand matches the chosen item; kind 8 swaps it with
                    // the shelf.
                    case 7: {
                        Building chosen;
                        if ((chosen = ((SelectionPanel) eventOwner).getSelected()).isSameItem(firstHand)) {
                            throwAwayDish();
                            firstHand.reset();
                            break;
                        }
                        if (chosen.isSameItem(secondHand)) {
                            throwAwayDish();
                            secondHand.reset();
                        }
                        break;
                    }
                    case 8: {
                        ItemSlot slot = (ItemSlot) stationList[5];
                        Building chosen;
                        if ((chosen = ((SelectionPanel) eventOwner).getSelected()).isSameItem(firstHand)) {
                            swapWithSlot(firstHand, slot);
                            break;
                        }
                        if (chosen.isSameItem(secondHand)) {
                            swapWithSlot(secondHand, slot);
                        }
                        break;
                    }
                    // Kind 11 settles a table customer's choice: a drink refreshes patience,
                    // anything else is delivered as the order.
                    case 11: {
                        if (((SelectionPanel) eventOwner).getSelected().isDrink()) {
                            refreshCustomer(pendingCustomer);
                            break;
                        }
                        deliverOrder(pendingCustomer);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Clearing both lets the next queued walk start.
            eventOwner = null;
            carrierPhase = 0;
        }
        updateCash(time);
        // Banner state machine timed by bannerTime: 0 waits INTRO_DELAY, 1 opens over 300 ms, 2
        // and 4 wait for icon animations on goal banners, 3 scrolls text for 2500 ms, 5 closes
        // over 300 ms, and goal banners end with 500 ms of state 6; ending resets shownCash so the
        // bar is re-measured.
        if (bannerState >= 0) {
            bannerTime += time;
            switch (bannerState) {
                case 0:
                    if (bannerTime >= INTRO_DELAY) {
                        bannerTime = 0;
                        bannerState++;
                    }
                    break;
                case 1:
                    if (bannerTime >= 300) {
                        goalIcon.select(0, 1, true);
                        expertIcon.select(0, 1, true);
                        if (bannerType == 0) {
                            bannerState++;
                            break;
                        }
                        bannerTime = 0;
                        bannerState = 3;
                    }
                    break;
                case 2:
                    goalIcon.advance(time);
                    expertIcon.advance(time);
                    // The goal icon's end counts while cash is under EXPERT_TABLE; the expert
                    // icon's end counts in any case.
                    if (cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]] && goalIcon.isFinished()
                            || expertIcon.isFinished()) {
                        bannerTime = 0;
                        bannerState++;
                    }
                    break;
                case 3:
                    if (bannerTime >= 2500) {
                        bannerTime = 0;
                        goalIconOut.select(0, 1, true);
                        expertIconOut.select(0, 1, true);
                        if (bannerType == 0) {
                            bannerState++;
                            break;
                        }
                        bannerTime = 0;
                        bannerState = 5;
                    }
                    break;
                case 4:
                    goalIconOut.advance(time);
                    expertIconOut.advance(time);
                    if (cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]] && goalIconOut.isFinished()
                            || expertIconOut.isFinished()) {
                        bannerTime = 0;
                        bannerState++;
                    }
                    break;
                case 5:
                    if (bannerTime >= 300) {
                        bannerTime = 0;
                        if (bannerType == 0) {
                            bannerState++;
                            break;
                        }
                        shownCash = 0;
                        bannerState = -1;
                    }
                    break;
                case 6:
                    if (bannerTime >= 500) {
                        shownCash = 0;
                        bannerState = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        updateCamera();
        updateSoftKeys();
        return result;
    }

    /**
     * Per table: update the unit, mark it armed in state 3 when a held item matches its order,
     * maybe start a runaway, and charge the penalty for an angry exit; then the chaser, then the
     * idle end check after time runs out.
     */
    private void updateCustomers(int time) {
        for (int i = 0; i < customers.length; i++) {
            customers[i].update(time, playboard);
            Unit customer = customers[i];
            customer.armed = false;
            if (customer.state == 3) {
                if (firstHand.isPlaced() && firstHand.isSameItem(customer.order)) {
                    customer.armed = true;
                }
                if (secondHand.isPlaced() && secondHand.isSameItem(customer.order)) {
                    customer.armed = true;
                }
            }
            // At most one runaway at a time: a customer in state 4 can run only on the tick its
            // stateTime passes 6000 ms, with chance set by rowsLeft * 3 / 2 against runawaysLeft;
            // with 4 rows left and 1 allowed, residues 0 and 1 of 6 pass.
            if (runawaysLeft > 0 && exitingCustomer() == -1) {
                Unit candidate = customers[i];
                int rowsLeft = rowCount - spawnRow;
                boolean ranAway;
                if (!candidate.isVisitor() && !candidate.exiting && candidate.fadeTime <= 0 && candidate.state == 4
                        && candidate.stateTime > 6000 && candidate.stateTime - time <= 6000
                        && MathUtil.nextRandom() % Math.max(1, rowsLeft * 3 / 2) <= runawaysLeft) {
                    GameScreen.vibrate();
                    candidate.exiting = true;
                    candidate.bodySprite = AnimationCache.getAnimation(851998);
                    candidate.fadeTime = 1;
                    candidate.barTime = 0;
                    ranAway = true;
                } else {
                    ranAway = false;
                }
                if (ranAway) {
                    runawaysLeft--;
                }
            }
            Unit leaving;
            boolean leftAngry = (leaving = customers[i]).leftAngry;
            leaving.leftAngry = false;
            if (leftAngry) {
                // The penalty from CUSTOMER_STATS column 6 is cut so cash stops at 0: with cash 30
                // and penalty 50, cash becomes 0 and the popup shows 30.
                int penalty = GameConstants.CUSTOMER_STATS[customers[i].type][6];
                if ((cash -= penalty) < 0) {
                    penalty += cash;
                    cash = 0;
                }
                if (penalty > 0) {
                    Unit unhappy = customers[i];
                    int boardX = scrollX >> 8;
                    toScreenY(scrollY);
                    Rect spot = AnimationCache.getAnimation(786512).getShape(9 + unhappy.table);
                    playboard.spawn(9, Math.max(-boardX + unhappy.barSprite.getOffsetX(), spot.x), spot.y,
                            -penalty);
                }
            }
        }
        if (chaser != null) {
            int previousState = chaser.state;
            chaser.update(time, playboard);
            // A chaser going from state 6 to 1 earns 100 cash.
            if (previousState == 6 && chaser.state == 1) {
                addCash(100);
                chaser.addPopup(playboard, 100, 1);
            }
            // In state 7 the chaser locks and finishes the runner once; if the runner stops
            // exiting first, the chaser is put into state 7 anyway.
            if (chaser.state == 7) {
                Unit runner;
                if ((runner = customers[chaser.table]).exiting && !runner.locked) {
                    runner.locked = true;
                    runner.finish();
                }
            } else if (!customers[chaser.table].exiting) {
                chaser.setState(7);
            }
            if (chaser.state == 0) {
                chaser = null;
            }
        }
        // After time is up the idle timer starts when nobody is waiting; at 10 seconds a reminder
        // shows if still nobody waits, and at 20 seconds the level ends.
        if (timeLeft <= 0 && bannerState == -1 && eventOwner == null && ticker == null) {
            if (idleEndTimer >= 0) {
                if (idleEndTimer < 10000 && idleEndTimer + time >= 10000 && !anyWaitingCustomer(true)) {
                    showMessage(173);
                } else if (idleEndTimer < 20000 && idleEndTimer + time >= 20000) {
                    endLevel();
                }
                idleEndTimer += time;
                return;
            }
            if (!anyWaitingCustomer(true)) {
                idleEndTimer = 0;
            }
        }
    }

    /**
     * Advances the pose, pickup and frenzy timers, records the trail, sets speed and station
     * frenzy, then steps the walk; reaching the last waypoint either advances a script waiting on
     * opcode 16 or performs the action of targetId.
     */
    private void updateCarrier(int time) {
        carrierPoses[carrierFrame()].advance(time);
        if (pickupTime >= 0) {
            pickupTime += time;
            if (pickupTime >= pickupSprites[0].getTotalDuration()) {
                pickupTime = -1;
            }
        }
        if (bonusFrenzyLeft >= 0) {
            bonusFrenzyLeft -= time;
            sparkTimer += time;
            // Every 200 ms of frenzy a spark spawns at the carrier's middle height with one of
            // eight variants.
            if (sparkTimer >= 200) {
                sparkTimer = 0;
                int sparkY = (carrierMotion[5] >> 8) - carrierPoses[0].getFrameHeight() / 2;
                int variant = MathUtil.nextRandom() % 8;
                playboard.spawn(15, carrierMotion[4] >> 8, sparkY, variant);
            }
            if (bonusFrenzyLeft < 0) {
                bonusFrenzyLeft = -1;
            }
        }
        stillTime += time;
        trailUpdateTimer += time;
        // Every 75 ms a position enters at the head of the trail, a -1 pair outside frenzy, and
        // the list is cut to four.
        if (trailUpdateTimer >= 75) {
            trailUpdateTimer -= 75;
            if (bonusFrenzyLeft >= 0) {
                trailHistory.insertElementAt(new int[]{carrierMotion[4], carrierMotion[5]}, 0);
            } else {
                trailHistory.insertElementAt(new int[]{-1, -1}, 0);
            }
        }
        if (trailHistory.size() > 4) {
            trailHistory.removeElementAt(4);
        }
        // Speed is set here but used only by the next startMotion, so the current leg keeps its
        // duration.
        int speed = bonusFrenzyLeft >= 0 ? 175 : energy >= 50 ? 132 : 80;
        for (int i = 0; i < stationList.length; i++) {
            if (stationList[i].isUnlocked()) {
                stationList[i].setFrenzy(bonusFrenzyLeft >= 0);
            }
        }
        carrierSpeed = speed << 8;
        if (stepMotion(carrierMotion, time)) {
            // path[pathIndex] of -1 means the target is reached; otherwise the next pair starts
            // the next leg.
            if (path[pathIndex] == -1) {
                if (scriptId != -1 && GameConstants.SCRIPT_TABLE[scriptId][scriptPos] == 16) {
                    runScript(1);
                } else if (eventOwner == null && carrierPhase == 1) {
                    carrierPhase = 0;
                    if (targetId >= 12 && targetId <= 15) {
                        serveCustomer(targetId - 12);
                    } else {
                        switch (targetId) {
                            // Station 0: idle starts an item of type 10; ready takes the item,
                            // plays the pickup animation and refills energy to 100.
                            case 0: {
                                ActionScreen station;
                                switch ((station = (ActionScreen) stationList[0]).getState()) {
                                    case 0:
                                        station.startWith(new Building(10, -1, -1));
                                        break;
                                    case 4:
                                        station.take();
                                        pickupTime = 0;
                                        AchievementTracker.getInstance().increment(14);
                                        energy = 100;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 1:
                            case 9:
                            case 10: {
                                // Stations 1, 9 and 10 are blocked unless awaited action 8 or 11
                                // allows them; idle opens a three-choice panel of types 2, 0 and 1
                                // starting on the middle one, ready moves the item into a free
                                // hand.
                                int selected = targetId;
                                if (!checkWait(8) && waitAction != 11) {
                                    stationList[1].showLocked();
                                    break;
                                }
                                int stationIndex;
                                int panelKind;
                                switch (selected) {
                                    case 9:
                                        stationIndex = 9;
                                        panelKind = 9;
                                        break;
                                    case 10:
                                        stationIndex = 10;
                                        panelKind = 10;
                                        break;
                                    default:
                                        stationIndex = 1;
                                        panelKind = 6;
                                        break;
                                }
                                ActionScreen station;
                                if ((station = (ActionScreen) stationList[stationIndex]).getState() == 0) {
                                    Building[] choices = {new Building(2, -1, -1), new Building(0, -1, -1),
                                            new Building(1, -1, -1)};
                                    eventOwner = new SelectionPanel(panelKind);
                                    ((SelectionPanel) eventOwner).setItems(choices);
                                    SelectionPanel.selectedIndex = 1;
                                    break;
                                }
                                if (station.getState() == 4 && (!firstHand.isPlaced() || !secondHand.isPlaced())) {
                                    Building free = firstHand.isPlaced() ? secondHand : firstHand;
                                    Building item;
                                    if ((item = station.take()) != null && item.isPlaced()) {
                                        free.copyFrom(item);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // The carousel ignores arrivals while busy (state 1); ready moves
                                // its item to a free hand, otherwise a Grid panel opens with the
                                // tables and, unless in state 3, the visitor.
                                Carousel carousel;
                                if ((carousel = (Carousel) stationList[2]).getState() != 1) {
                                    if (carousel.getState() == 4) {
                                        if (firstHand.isPlaced() && secondHand.isPlaced()) {
                                            break;
                                        }
                                        Building free = firstHand.isPlaced() ? secondHand : firstHand;
                                        Building item;
                                        if ((item = carousel.take()) != null && item.isPlaced()) {
                                            free.copyFrom(item);
                                        }
                                        break;
                                    }
                                    Unit visitor = null;
                                    GameScene scene;
                                    if ((scene = (GameScene) stationList[4]) != null) {
                                        if ((visitor = scene.visitor).state == 3) {
                                            visitor = null;
                                        }
                                    }
                                    eventOwner = new Grid(((int[]) gameArgs[1])[3], customers, visitor);
                                }
                                break;
                            }
                            case 3: {
                                // Awaited action 18 gates the bin; level 0 discards the first held
                                // item whose type is not 0, other levels ask which of two
                                // different items to discard or discard the first held one.
                                if (!checkWait(18)) {
                                    stationList[8].showLocked();
                                    break;
                                }
                                if (((int[]) gameArgs[1])[5] == 0) {
                                    if (firstHand.isPlaced() && firstHand.getType() != 0) {
                                        throwAwayDish();
                                        firstHand.reset();
                                        break;
                                    }
                                    if (secondHand.isPlaced() && secondHand.getType() != 0) {
                                        throwAwayDish();
                                        secondHand.reset();
                                    }
                                    break;
                                }
                                if (firstHand.isPlaced() && secondHand.isPlaced()
                                        && !firstHand.isSameItem(secondHand)) {
                                    eventOwner = new SelectionPanel(7);
                                    ((SelectionPanel) eventOwner).setItems(new Building[]{firstHand, secondHand});
                                    break;
                                }
                                if (firstHand.isPlaced()) {
                                    throwAwayDish();
                                    firstHand.reset();
                                    break;
                                }
                                if (secondHand.isPlaced()) {
                                    throwAwayDish();
                                    secondHand.reset();
                                }
                                break;
                            }
                            case 4: {
                                ActionScreen station;
                                // If stationList[7] is ready, full hands open the bake panel and
                                // otherwise its item goes to a free hand; when it is not busy the
                                // panel opens if a held item canBake. stationReady records which
                                // case applied.
                                if ((station = (ActionScreen) stationList[7]).getState() == 4) {
                                    stationReady = true;
                                    if (firstHand.isPlaced() && secondHand.isPlaced()) {
                                        openBakePanel();
                                        break;
                                    }
                                    Building free = firstHand.isPlaced() ? secondHand : firstHand;
                                    Building item;
                                    if ((item = station.take()) != null && item.isPlaced()) {
                                        free.copyFrom(item);
                                    }
                                    break;
                                }
                                if (station.getState() != 1) {
                                    stationReady = false;
                                    openBakePanel();
                                }
                                break;
                            }
                            // stationList[6] follows the same rules with the slice panel and
                            // canSlice.
                            case 5: {
                                ActionScreen station;
                                if ((station = (ActionScreen) stationList[6]).getState() == 4) {
                                    stationReady = true;
                                    if (firstHand.isPlaced() && secondHand.isPlaced()) {
                                        openSlicePanel();
                                        break;
                                    }
                                    Building free = firstHand.isPlaced() ? secondHand : firstHand;
                                    Building item;
                                    if ((item = station.take()) != null && item.isPlaced()) {
                                        free.copyFrom(item);
                                    }
                                    break;
                                }
                                if (station.getState() != 1) {
                                    stationReady = false;
                                    openSlicePanel();
                                }
                                break;
                            }
                            // stationList[3] works like station 0 with type 9, but its ready item
                            // goes into a free hand.
                            case 6: {
                                ActionScreen station;
                                switch ((station = (ActionScreen) stationList[3]).getState()) {
                                    case 0:
                                        station.startWith(new Building(9, -1, -1));
                                        break;
                                    case 4:
                                        if (firstHand.isPlaced() && secondHand.isPlaced()) {
                                            break;
                                        }
                                        (firstHand.isPlaced() ? secondHand : firstHand).copyFrom(station.take());
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Scene state 1 is collected; state 2 starts the current event, a
                            // cooking sequence with fast-forward for 150 and a quiz otherwise;
                            // state 3 serves the visitor as slot 4.
                            case 7: {
                                GameScene scene;
                                switch ((scene = (GameScene) stationList[4]).getState()) {
                                    case 1:
                                        scene.take();
                                        break;
                                    case 2:
                                        if (events[nextEvent - 1] == 150) {
                                            scene.take();
                                            ticker = new Cooking();
                                            ticker.enter(events[nextEvent - 1]);
                                            if (events[nextEvent - 1] == 150) {
                                                ticker.enableFastForward();
                                            }
                                            break;
                                        }
                                        scene.take();
                                        eventOwner = new QuizPanel(events[nextEvent - 1] - 100);
                                        break;
                                    case 3:
                                        serveCustomer(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // A stored shelf item moves to the first free hand; otherwise two
                            // different held items open a choice panel, and a single held item is
                            // stored.
                            case 8: {
                                ItemSlot slot;
                                if ((slot = (ItemSlot) stationList[5]).item.isPlaced()) {
                                    if (!firstHand.isPlaced()) {
                                        firstHand.copyFrom(slot.item);
                                        slot.reset();
                                        break;
                                    }
                                    if (!secondHand.isPlaced()) {
                                        secondHand.copyFrom(slot.item);
                                        slot.reset();
                                    }
                                    break;
                                }
                                if (firstHand.isPlaced() && secondHand.isPlaced()
                                        && !firstHand.isSameItem(secondHand)) {
                                    eventOwner = new SelectionPanel(8);
                                    ((SelectionPanel) eventOwner).setItems(new Building[]{firstHand, secondHand});
                                    break;
                                }
                                if (firstHand.isPlaced()) {
                                    swapWithSlot(slot.item.isPlaced() ? secondHand : firstHand, slot);
                                    break;
                                }
                                if (secondHand.isPlaced()) {
                                    swapWithSlot(slot.item.isPlaced() ? firstHand : secondHand, slot);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                startMotion(carrierMotion, path[pathIndex], path[pathIndex + 1], carrierSpeed);
                pathIndex += 2;
            }
        }
        if (exitingCustomer() != -1) {
            alertSprite.advance(time);
        }
    }

    /**
     * Plays the bin animation and counts the discard; callers reset the hand.
     */
    private void throwAwayDish() {
        stationList[8].playAnimation();
        thrownDishes++;
        AchievementTracker.getInstance().increment(17);
    }

    /**
     * Adds 50 patience for a drink with upgrade level 0 and 100 otherwise, taking the drink from
     * firstHand when it holds one, else secondHand, and empties that hand.
     */
    private void refreshCustomer(int slot) {
        AchievementTracker.getInstance().increment(13);
        Building drink = firstHand.isDrink() ? firstHand : secondHand;
        customers[slot].addPatience(drink.getUpgradeLevel() == 0 ? 50 : 100);
        drink.reset();
    }

    /**
     * Holding a drink at a waiting table customer (state 1 or 3) refreshes them, or first asks
     * when both hands are full and one holds the order; after a refresh the state switch below
     * still runs, so one visit can also hand a menu or deliver.
     */
    private void serveCustomer(int slot) {
        Unit customer = customers[slot];
        if ((firstHand.isDrink() || secondHand.isDrink()) && !customer.isVisitor()) {
            if (customer.state == 1 || customer.state == 3) {
                if (firstHand.isPlaced() && secondHand.isPlaced()
                        && (firstHand.isSameItem(customer.order) || secondHand.isSameItem(customer.order))) {
                    pendingCustomer = slot;
                    eventOwner = new SelectionPanel(11);
                    ((SelectionPanel) eventOwner).setItems(new Building[]{firstHand, secondHand});
                    return;
                }
                refreshCustomer(slot);
            }
        }
        switch (customer.state) {
            case 0:
                return;
            // State 1 takes the menu: 25 patience, state 2, and a bonus of twice the menu streak,
            // so the third menu in a row pays 6.
            case 1: {
                new StringBuffer().append("giveMenu(): Illegal customer state (").append(customer.state).append(")")
                        .toString();
                customer.addPatience(25);
                customer.setState(2);
                checkWait(7);
                checkWait(21);
                menuCombo++;
                AchievementTracker.getInstance().raiseCounter(18, menuCombo);
                int bonus = menuCombo << 1;
                addCash(bonus);
                customer.addPopup(playboard, menuCombo, 0);
                customer.addPopup(playboard, bonus, 1);
                customer.sendToCounter(playboard, 1, cashIcon.getOffsetX() + 3,
                        cashIcon.getOffsetY() + 4 - cashIcon.getFrameHeight() / 2);
                serveCombo = 0;
                payCombo = 0;
                return;
            }
            case 3:
                if (deliverOrder(slot)) {
                    return;
                }
                break;
            case 4: {
                // State 4 pays streak times (base + share), share being patience * (base + order
                // value) * 50 / 100 / max patience; base 10, value 20 and patience 50 of 100 give
                // 10 + 7, so a second payment in a row pays 34. The unmultiplied share is added to
                // tips.
                if (!checkWait(10)) {
                    customer.effectTime = 1;
                    return;
                }
                payCombo++;
                AchievementTracker.getInstance().raiseCounter(18, payCombo);
                int base = GameConstants.CUSTOMER_STATS[customer.type][3];
                int payment = payCombo * (base + customer.patience * (base + customer.order.getValue()) * 50 / 100
                        / customer.getMaxPatience());
                int tipBase = GameConstants.CUSTOMER_STATS[customer.type][3];
                tips = tips + customer.patience * (tipBase + customer.order.getValue()) * 50 / 100 / customer.getMaxPatience();
                addCash(payment);
                customer.addPopup(playboard, payCombo, 0);
                customer.addPopup(playboard, payment, 1);
                AchievementTracker.getInstance().increment(0);
                int achievement = -1;
                // Each customer type maps to its own achievement counter; type 6 and types above 7
                // have none.
                switch (customer.type) {
                    case 0:
                        achievement = 6;
                        break;
                    case 1:
                        achievement = 5;
                        break;
                    case 2:
                        achievement = 3;
                        break;
                    case 3:
                        achievement = 4;
                        break;
                    case 4:
                        achievement = 2;
                        break;
                    case 5:
                        achievement = 8;
                        break;
                    case 7:
                        achievement = 7;
                        break;
                    default:
                        break;
                }
                if (achievement != -1) {
                    AchievementTracker.getInstance().increment(achievement);
                }
                // stateTime survives the switch to state 7.
                int elapsed = customer.stateTime;
                customer.setState(7);
                customer.stateTime = elapsed;
                customer.sendToCounter(playboard, payCombo << 1, cashIcon.getOffsetX() + 3,
                        cashIcon.getOffsetY() + 4 - cashIcon.getFrameHeight() / 2);
                serveCombo = 0;
                menuCombo = 0;
                int runner;
                // Paying at the table of the current runaway sends a chaser after them.
                if ((runner = exitingCustomer()) != -1 && runner == customer.table) {
                    chaser = new Unit(0);
                    chaser.init(8, null, runner, typeTiers[7]);
                    AchievementTracker.getInstance().increment(24);
                }
                // A boosted customer starts a 25000 ms frenzy and refills energy, once.
                if (customer.boosted) {
                    bonusFrenzyLeft = 25000;
                    sparkTimer = 0;
                    energy = 100;
                    customer.boosted = false;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns true after delivering the customer's order from the first matching hand, firstHand
     * checked first; false when the slot is empty, no hand matches, or another action is awaited,
     * the last case also setting effectTime.
     */
    private boolean deliverOrder(int slot) {
        Unit customer;
        if (!(customer = customers[slot]).isPresent()) {
            return false;
        }
        Building wanted = customer.order;
        Building held;
        if (firstHand.isSameItem(wanted)) {
            held = firstHand;
        } else {
            if (!secondHand.isSameItem(wanted)) {
                return false;
            }
            held = secondHand;
        }
        if (!checkWait(9)) {
            customer.effectTime = 1;
            return false;
        }
        // Reward is the raised delivery streak times the item value: a second delivery in a row of
        // a value 15 item pays 30.
        int payment = ++serveCombo * held.getValue();
        addCash(payment);
        customer.addPopup(playboard, serveCombo, 0);
        customer.addPopup(playboard, payment, 1);
        customer.sendToCounter(playboard, 1, cashIcon.getOffsetX() + 3,
                cashIcon.getOffsetY() + 4 - cashIcon.getFrameHeight() / 2);
        // Visitors go to state 8 and are marked pending; types whose CUSTOMER_STATS column 4 is 1
        // stay to pay in state 4, others go to state 5.
        if (customer.isVisitor()) {
            customer.setState(8);
            customer.pending = true;
        } else if (GameConstants.CUSTOMER_STATS[customer.type][4] == 1) {
            customer.setState(4);
            customer.waitTime = 0;
        } else {
            customer.setState(5);
        }
        held.reset();
        menuCombo = 0;
        payCombo = 0;
        return true;
    }

    public static void resetCombos() {
        menuCombo = 0;
        serveCombo = 0;
        payCombo = 0;
    }

    /**
     * Highlights the selected table customer unless in state 7 or 10, or the visitor for id 7; on
     * a selection change retargets the camera, and camera arrival lets a script waiting on opcode
     * 2, 3 or 4 proceed.
     */
    private void updateSelection(int time) {
        for (int i = 0; i < customers.length; i++) {
            customers[i].setSelected(false);
            if (i == selectedId - 12) {
                if (customers[i].state != 7 && customers[i].state != 10) {
                    customers[i].setSelected(true);
                }
            }
        }
        if (selectedId == 7) {
            customers[4].setSelected(true);
        }
        refreshStations();
        if (clock.getSelected() != selectedId) {
            selectedId = clock.getSelected();
            boolean isCustomer = selectedId >= 12 && selectedId <= 15;
            int customerIndex = selectedId - 12;
            Integer key;
            int shape;
            // Tables aim at board shapes 0 to 3, lifted by the customer's height; other ids use
            // their station's camera spot.
            if (isCustomer) {
                key = BOARD_ID;
                shape = customerIndex;
            } else {
                key = cameraKey(selectedId);
                shape = cameraShape(selectedId);
            }
            startMotion(cameraMotion, shapeX(key, shape),
                    shapeY(key, shape) - ((isCustomer ? customers[customerIndex].getHeight() : 0) << 8), cameraSpeed);
        }
        // For opcode 3, arrival only starts the reveal timer; updateScript then runs the reveal.
        if (stepMotion(cameraMotion, time)) {
            if (scriptId != -1 && scriptPos != -1) {
                if (GameConstants.SCRIPT_TABLE[scriptId][scriptPos] == 3 && stateTimer == -1) {
                    stateTimer = 0;
                    return;
                }
                if (GameConstants.SCRIPT_TABLE[scriptId][scriptPos] == 2
                        || GameConstants.SCRIPT_TABLE[scriptId][scriptPos] == 4) {
                    runScript(1);
                }
            }
        }
    }

    /**
     * Marks the selected station, passing mode 1 when its selector slot is active and 2 otherwise.
     */
    private void refreshStations() {
        for (int i = 0; i < stationList.length; i++) {
            int mode = clock.findSlot(stationList[i].getSelectorId()).isActive() ? 1 : 2;
            stationList[i].setSelected(selectedId == stationList[i].getSelectorId(), mode);
        }
    }

    /**
     * Both read a shape of the animation with this key and return its position in fixed point.
     */
    private static int shapeX(Integer key, int shape) {
        return AnimationCache.getAnimationById(key).getShape(shape).x << 8;
    }

    private static int shapeY(Integer key, int shape) {
        return AnimationCache.getAnimationById(key).getShape(shape).y << 8;
    }

    /**
     * Reports banked cash; an amount still rolling is not included.
     */
    public final int getResult() {
        return cash;
    }

    /**
     * Moves current toward target linearly by elapsed over duration on each axis, clamped so it
     * never passes; once elapsed reaches duration it snaps to the target and returns true, which
     * also handles a zero duration before any division.
     */
    private static final boolean stepMotion(int[] motion, int time) {
        motion[6] += time;
        if (motion[6] >= motion[7]) {
            motion[4] = motion[2];
            motion[5] = motion[3];
            return true;
        }
        for (int axis = 0; axis < 2; axis++) {
            int start = axis == 0 ? 0 : 1;
            int target = axis == 0 ? 2 : 3;
            int current = axis == 0 ? 4 : 5;
            if (motion[start] < motion[target]) {
                motion[current] = motion[start] + (motion[target] - motion[start]) * motion[6] / motion[7];
                motion[current] = Math.min(motion[current], motion[target]);
            } else if (motion[start] > motion[target]) {
                motion[current] = motion[start] - (motion[start] - motion[target]) * motion[6] / motion[7];
                motion[current] = Math.max(motion[current], motion[target]);
            }
        }
        return false;
    }

    /**
     * Starts a straight move from the current point lasting distance * 1000 / scaled speed ms; at
     * the base carrier speed and a 427 px board, 100 px (25600) takes 25600000 / 33792 = 757 ms.
     */
    private final void startMotion(int[] motion, int targetX, int targetY, int speed) {
        int distance = MathUtil.approxDistance(motion[4], targetX, motion[5], targetY);
        int scaledSpeed = speed * boardSprite.getFrameWidth() / 427;
        // Carrier moves cost energy once station 0 has a level: distance accumulates, each full
        // 12800 removes one point and the rest carries over, so 30000 accumulated costs 2 and
        // leaves 4400.
        if (motion == carrierMotion && stationList[0].getLevel() > 0 && energy <= 100) {
            distanceAccum += distance;
            int used = distanceAccum / ENERGY_DISTANCE;
            energy = Math.max(0, energy - used);
            distanceAccum -= used * ENERGY_DISTANCE;
        }
        motion[6] = 0;
        // A zero distance puts start and target on the current point with zero duration, so the
        // next step reports arrival.
        if (distance == 0) {
            motion[7] = 0;
            motion[0] = motion[2] = motion[4];
            motion[1] = motion[3] = motion[5];
            return;
        }
        motion[7] = distance * 1000 / scaledSpeed;
        motion[0] = motion[4];
        motion[1] = motion[5];
        motion[2] = targetX;
        motion[3] = targetY;
    }

    /**
     * Moves the selector and slides the camera to that id's camera spot.
     */
    private final void focusOn(int id) {
        clock.cycleTo(id);
        Integer key = cameraKey(id);
        int shape = cameraShape(id);
        startMotion(cameraMotion, shapeX(key, shape), shapeY(key, shape), cameraSpeed);
    }

    /**
     * Home (11) uses the board, shape 2 for the camera and 5 for the carrier; stations use their
     * own animation with their shape offset plus 1 for the camera and plus 0 for the carrier.
     */
    private Integer cameraKey(int id) {
        if (id == 11) {
            return BOARD_ID;
        }
        return stationList[StationMap.stationOf(id)].getAnimKey();
    }

    private int cameraShape(int id) {
        if (id == 11) {
            return 2;
        }
        return 1 + stationList[StationMap.stationOf(id)].getShapeOffset();
    }

    private Integer carrierKey(int id) {
        if (id == 11) {
            return BOARD_ID;
        }
        return stationList[StationMap.stationOf(id)].getAnimKey();
    }

    private int carrierShape(int id) {
        if (id == 11) {
            return 5;
        }
        return 0 + stationList[StationMap.stationOf(id)].getShapeOffset();
    }

    /**
     * True when the segment strictly crosses the vertical line x = lineX and meets it strictly
     * between yA and yB; from (0,0) to (10,10) with lineX 5 and bounds 2 and 8, y is 5 and the
     * test passes.
     */
    private static boolean crossesVertical(int x1, int y1, int x2, int y2, int lineX, int yA, int yB) {
        int min = Math.min(x1, x2);
        int max;
        if ((max = Math.max(x1, x2)) > lineX && min < lineX && min != max) {
            int y;
            if ((y = y1 + (y2 - y1) * (lineX - x1) / (x2 - x1)) > Math.min(yA, yB) && y < Math.max(yA, yB)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The same test for a horizontal line; touching an end or an edge's end counts as no crossing.
     */
    private static boolean crossesHorizontal(int x1, int y1, int x2, int y2, int xA, int xB, int lineY) {
        int min = Math.min(y1, y2);
        int max;
        if ((max = Math.max(y1, y2)) > lineY && min < lineY && min != max) {
            int x;
            if ((x = x1 + (x2 - x1) * (lineY - y1) / (y2 - y1)) > Math.min(xA, xB) && x < Math.max(xA, xB)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * One selector pass: a choice is queued only when the queue is empty and it is not the home
     * spot; table slots follow customer state, and each station slot is marked active when
     * visiting it would do something.
     */
    private void updateSelector(int time) {
        if (clock == null) {
            return;
        }
        int chosen;
        if ((chosen = clock.update(time)) != -1 && DCPizza.messages.size() == 0 && chosen != 11) {
            DCPizza.messages.addElement(new Integer(chosen));
        }
        // State 0 disables a table and state 1 enables it; other states keep the last setting.
        for (int i = 0; i < 4; i++) {
            switch (customers[i].state) {
                case 0:
                    clock.setEnabled(i + 12, false);
                    break;
                case 1:
                    clock.setEnabled(i + 12, true);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i <= 8; i++) {
            StationMap slot = clock.findSlot(i);
            // Slot 7 is handled even when disabled because its enabled flag is recomputed here;
            // other disabled slots are skipped.
            if (i == 7 || slot.isEnabled()) {
                switch (i) {
                    case 0: {
                        ActionScreen station = (ActionScreen) stationList[0];
                        clock.setActive(i, station.getState() == 4);
                        break;
                    }
                    // These cases leave the switch for the shared rule below: active unless the
                    // station is busy (state 1).
                    case 1:
                    case 2:
                    case 6:
                    case 9:
                    case 10:
                        break;
                    // The bin is active while anything is held.
                    case 3:
                        clock.setActive(i, firstHand.isPlaced() || secondHand.isPlaced());
                        continue;
                    // Slot 4 is active when a held item canBake or stationList[7] is ready, and
                    // not while that station is busy.
                    case 4: {
                        ActionScreen oven = (ActionScreen) stationList[7];
                        boolean firstBakeable = firstHand.canBake();
                        boolean secondBakeable = secondHand.canBake();
                        boolean ready = oven.getState() == 4;
                        boolean busy = oven.getState() == 1;
                        clock.setActive(i, (firstBakeable || secondBakeable || ready) && !busy);
                        continue;
                    }
                    case 5: {
                        ActionScreen cutter = (ActionScreen) stationList[6];
                        boolean ready = cutter.getState() == 4;
                        boolean busy = cutter.getState() == 1;
                        boolean firstSliceable = firstHand.canSlice();
                        boolean secondSliceable = secondHand.canSlice();
                        clock.setActive(i, (firstSliceable || secondSliceable || ready) && !busy);
                        continue;
                    }
                    // The scene slot is enabled in states other than 0 and 4, and in state 3 only
                    // while the visitor is in state 3 or 4.
                    case 7: {
                        int sceneState = stationList[4].getState();
                        int visitorState = customers[4].state;
                        clock.setEnabled(7, sceneState != 0 && sceneState != 4
                                && (sceneState != 3 || visitorState == 4 || visitorState == 3));
                        continue;
                    }
                    // The shelf is active when something is held or stored.
                    case 8: {
                        ItemSlot itemSlot = (ItemSlot) stationList[5];
                        clock.setActive(i, firstHand.isPlaced() || secondHand.isPlaced() || itemSlot.item.isPlaced());
                        continue;
                    }
                    default:
                        continue;
                }
                ActionScreen station = (ActionScreen) stationList[StationMap.stationOf(i)];
                clock.setActive(i, station.getState() != 1);
            }
        }
        // navigate(2) runs while the selector sits on home and a customer is present; navigate(-1)
        // runs on every pass.
        if (clock.isVisible() && clock.getSelected() == 11 && anyCustomer(true)) {
            clock.navigate(2);
        }
        clock.navigate(-1);
    }

    /**
     * Keys go to the topmost layer only: an open panel, a banner, the cooking sequence, the ended
     * level, then script skipping, and finally the selector when no script runs.
     */
    public final synchronized boolean handleKey(int key, int type) {
        super.handleKey(key, type);
        if (eventOwner != null) {
            eventOwner.handleKey(key, type);
            return false;
        }
        boolean bannerHandled;
        if (statusBanner != null) {
            // Confirm is a press (type 0) whose mapped code is 53; on the results panel it returns
            // 101 when passed and 102 when failed, as do keys 1 and 23 as type 3.
            boolean confirm = type == 0 && GameScreen.mapKeyCode(key) == 53;
            if (gameState == 3) {
                statusBanner.onKey(key, type);
                if (isLevelPassed()) {
                    if (key == 1 && type == 3 || confirm) {
                        result = 101;
                    }
                } else if (key == 23 && type == 3 || confirm) {
                    result = 102;
                }
            } else {
                statusBanner.onKey(key, type);
                if (confirm || type == 3 && key == 1) {
                    statusBanner.finish();
                }
            }
            // Key 13 as type 3 on any banner zeroes cash and returns 4.
            if (key == 13 && type == 3) {
                cash = 0;
                result = 4;
            }
            bannerHandled = true;
        } else {
            bannerHandled = false;
        }
        if (bannerHandled) {
            return true;
        }
        boolean passOn = true;
        if (ticker != null) {
            ticker.onKey(key, type);
            return true;
        }
        if (gameState == 3) {
            // After 1000 ms a passed results panel can be skipped with confirm; tick then returns
            // 101.
            if (isLevelPassed() && stateTimer >= 1000 && type == 0 && GameScreen.mapKeyCode(key) == 53) {
                stateTimer = Integer.MAX_VALUE;
            }
            return true;
        }
        // Key 14, or confirm during a script, when no action is awaited, fast-forwards: outside
        // level 0 each remaining step runs with timers at their limit until no script is left,
        // then the camera returns home.
        if ((type == 3 && key == 14 || scriptId != -1 && type == 0 && GameScreen.mapKeyCode(key) == 53)
                && waitAction == -1) {
            if (((int[]) gameArgs[1])[5] != 0) {
                skipping = true;
                while (scriptId != -1) {
                    stateTimer = 0;
                    updateScript(Integer.MAX_VALUE);
                    runScript(1);
                    stateTimer = 0;
                    updateScript(Integer.MAX_VALUE);
                }
                skipping = false;
                focusOn(11);
            }
            return true;
        }
        // With no script the selector gets the key and handleKey returns false.
        if (scriptId == -1) {
            clock.onKeyEvent(key, type);
            passOn = false;
        }
        // With DCPizza.secretUnlocked, mapped code 55 starts a frenzy and 57 sets cash to
        // EXPERT_TABLE and ends the level.
        if (type == 0) {
            switch (GameScreen.mapKeyCode(key)) {
                case 55:
                    if (DCPizza.secretUnlocked) {
                        bonusFrenzyLeft = 25000;
                        sparkTimer = 0;
                    }
                    break;
                case 57:
                    if (DCPizza.secretUnlocked) {
                        stateTimer = 0;
                        cash = GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]];
                        endLevel();
                    }
                    break;
                default:
                    break;
            }
        }
        return passOn;
    }

    /**
     * Ends at most once: ignored after gameState 3 or under a banner; a pending special event
     * defers it to script 8; otherwise the passed or failed results banner opens and stateTimer
     * restarts for the count-up.
     */
    private void endLevel() {
        if (gameState != 3 && statusBanner == null) {
            if (pendingEvent != -1) {
                if (scriptId == -1 && ticker == null) {
                    startScript(8);
                }
                return;
            }
            eventOwner = null;
            gameState = 3;
            if (isLevelPassed()) {
                // Passing level 36 or later counts toward achievement 9.
                if (((int[]) gameArgs[1])[5] >= 36) {
                    AchievementTracker.getInstance().increment(9);
                }
                stateTimer = 0;
                earnedLabel = GameScreen.readString(166);
                tipsLabel = GameScreen.readString(167);
                totalLabel = GameScreen.readString(168);
                recordLabel = GameScreen.readString(169);
                GameScreen.readString(170);
                int width = GameScreen.getScreenWidth() * 7 / 10;
                int height = GameScreen.getScreenHeight() / 4;
                statusBanner = new StatusBanner(width, height, 4, height, 170, -1, -1, -1, 0, false);
            } else {
                goalLabel = GameScreen.readString(164);
                cashLabel = GameScreen.readString(165);
                int width = GameScreen.getScreenWidth() * 7 / 10;
                int height = GameScreen.getScreenHeight() / 4;
                int top = GameScreen.getScreenHeight() / 5;
                statusBanner = new StatusBanner(width, height, 3, top, -1, -1, 161, -1, 0, true);
            }
            gameState = 3;
            stateTimer = 0;
        }
    }

    /**
     * Builds the eleven stations, then applies EVENT_TABLE triples of level, target and text: each
     * row at or below this level upgrades its station once, so a station's level counts those
     * rows, and targets of 10000 or more introduce a customer at exactly that level.
     */
    private void createStations() {
        stationList = new IdTables[11];
        for (int i = 0; i < 11; i++) {
            switch (i) {
                case 2:
                    stationList[i] = new Carousel();
                    stationList[i].configure(((int[]) gameArgs[1])[3]);
                    break;
                case 4:
                    stationList[i] = new GameScene();
                    break;
                case 5:
                    stationList[i] = new ItemSlot();
                    break;
                default:
                    stationList[i] = new ActionScreen();
                    break;
            }
            stationList[i].init(i);
        }
        int level = ((int[]) gameArgs[1])[5];
        firstOrder = null;
        newStationRow = -1;
        introEvent = -1;
        for (int i = 0; i < GameConstants.EVENT_TABLE.length / 3; i++) {
            if (level >= GameConstants.EVENT_TABLE[i * 3]) {
                if (GameConstants.EVENT_TABLE[i * 3 + 1] < 10000) {
                    stationList[GameConstants.EVENT_TABLE[i * 3 + 1]].upgrade();
                    // A station upgraded at exactly this level, above 0, is revealed when
                    // gameArgs[1][6] is 0; the last such row wins.
                    if (level > 0 && level == GameConstants.EVENT_TABLE[i * 3]) {
                        if (((int[]) gameArgs[1])[6] == 0) {
                            newStationRow = i;
                        }
                    }
                } else if (level == GameConstants.EVENT_TABLE[i * 3]) {
                    introEvent = i;
                }
            }
        }
        // A first order shows off the new station for targets 2, 6 and 7.
        if (newStationRow != -1) {
            int station;
            if ((station = GameConstants.EVENT_TABLE[3 * newStationRow + 1]) == 2) {
                firstOrder = new Building(3, -1, -1);
            } else if (station == 6) {
                firstOrder = new Building(3, -1, 1);
            } else if (station == 7) {
                firstOrder = new Building(0, 1, -1);
            }
        }
        // Stations 9 and 10 copy station 1's level once it passes 1 and 3 respectively.
        int drinkLevel;
        if ((drinkLevel = stationList[1].getLevel()) > 1) {
            stationList[9].copyLevel(drinkLevel);
        }
        if (drinkLevel > 3) {
            stationList[10].copyLevel(drinkLevel);
        }
        // Sprites load after every level is set.
        for (int i = 0; i < 11; i++) {
            stationList[i].loadSprites();
        }
    }

    private int newStationId() {
        return GameConstants.EVENT_TABLE[3 * newStationRow + 1];
    }

    /**
     * Draws the stations whose IdTables.drawLayers entry equals layer, passing whether no panel is
     * open.
     */
    private void drawStationLayer(Graphics graphics, int layer) {
        for (int i = 0; i < stationList.length; i++) {
            if (IdTables.drawLayers[i] == layer) {
                boolean active = eventOwner == null;
                stationList[i].paint(graphics, scrollX >> 8, toScreenY(scrollY), active);
            }
        }
    }

    /**
     * Clips to a band rising from half a curtain height below y: floors - 1 thirds of the curtain
     * at progress -1, growing by that much again at progress 1000; a 90 px curtain with 3 floors
     * gives 60 px, and 90 px at progress 500.
     */
    private void clipToLane(Graphics graphics, int y, int progress) {
        Animator curtain = AnimationCache.getAnimation(852074);
        IdTables station = stationList[newStationId()];
        int bottom = y + curtain.getFrameHeight() / 2;
        int step = curtain.getFrameHeight() / 3;
        int height;
        if (progress == -1) {
            height = step * (station.getFloors() - 1);
        } else {
            height = step * (station.getFloors() - 1) + step * (station.getFloors() - 1) * progress / 1000;
        }
        graphics.setClip(0, bottom - height, GameScreen.getScreenWidth(), height);
    }

    /**
     * Updates every station; for the scene station it starts the next event once spawnRow reaches
     * its threshold while the scene is idle and time remains, and records a finished special event
     * in pendingEvent.
     */
    private void updateStations(int time) {
        for (int i = 0; i < stationList.length; i++) {
            stationList[i].update(time);
            if (i == 4 && eventTimes != null) {
                if (nextEvent < eventTimes.length && eventTimes[nextEvent] <= spawnRow
                        && stationList[i].getState() == 0 && timeLeft > 0) {
                    int event;
                    // Codes 100 to 150 open the scene empty and 150 also marks it special; codes
                    // above 150 only advance; lower codes send a visitor of that type with a
                    // random order.
                    if ((event = events[nextEvent]) >= 100) {
                        if (event <= 150) {
                            ((GameScene) stationList[i]).start(null, 0);
                        }
                        if (event == 150) {
                            GameScene scene = (GameScene) stationList[i];
                            scene.special = true;
                        }
                        nextEvent++;
                    } else {
                        ((GameScene) stationList[i]).start(Building.createRandom(event, ((int[]) gameArgs[1])[3],
                                isStationUnlocked(2), isStationUnlocked(6), isStationUnlocked(7)), event);
                        nextEvent++;
                    }
                } else {
                    GameScene scene;
                    boolean specialFinished;
                    if ((scene = (GameScene) stationList[i]).finished) {
                        scene.finished = false;
                        if (scene.special) {
                            scene.special = false;
                            specialFinished = true;
                        } else {
                            specialFinished = false;
                        }
                    } else {
                        specialFinished = false;
                    }
                    if (specialFinished) {
                        pendingEvent = events[nextEvent - 1];
                    }
                }
            }
        }
    }

    private boolean isStationUnlocked(int index) {
        return stationList[index].isUnlocked();
    }

    /**
     * Opens the bake panel only when a held item canBake; tick applies the choice to
     * stationList[7].
     */
    private void openBakePanel() {
        if (firstHand.canBake() || secondHand.canBake()) {
            eventOwner = new PairGroup(firstHand, secondHand);
        }
    }

    /**
     * Opens the slice panel only when a held item canSlice; tick applies the choice to
     * stationList[6].
     */
    private void openSlicePanel() {
        if (firstHand.canSlice() || secondHand.canSlice()) {
            eventOwner = new EventNudge(firstHand, secondHand);
        }
    }

    /**
     * Swaps the held item with the stored one through a temporary Building, or stores it and
     * empties the hand when the shelf is empty.
     */
    private static boolean swapWithSlot(Building held, ItemSlot slot) {
        if (slot.item.isPlaced()) {
            Building swap;
            (swap = new Building()).copyFrom(slot.item);
            slot.item.copyFrom(held);
            held.copyFrom(swap);
        } else {
            if (!slot.item.isPlaced()) {
                slot.item.copyFrom(held);
                held.reset();
            }
        }
        return true;
    }

    /**
     * Opens a message banner 70% of the screen wide and 45% tall near the top; tick pauses until
     * it closes and then advances the script.
     */
    private void showMessage(int textId) {
        int width = GameScreen.getScreenWidth() * 7 / 10;
        int height = GameScreen.getScreenHeight() * 45 / 100;
        int top = GameScreen.getScreenHeight() / 12;
        statusBanner = new StatusBanner(width, height, 0, top, textId, 1);
        statusBanner.resetText();
    }

    /**
     * Interprets SCRIPT_TABLE opcode and argument pairs; step 1 moves one pair on, step 0 runs the
     * current one. Opcodes that break run the next pair at once; those that return wait for a
     * banner, the camera, a timer, the carrier or an awaited action. Passing the end restores
     * gauges and clears scriptId.
     */
    private void runScript(int step) {
        if (scriptId == -1) {
            return;
        }
        if (scriptPos == -1) {
            scriptPos = 0;
        }
        if (step == 1) {
            scriptPos += 2;
        }
        if (scriptPos >= GameConstants.SCRIPT_TABLE[scriptId].length) {
            IdTables.showGauges(true);
            scriptId = -1;
            return;
        }
        // While skipping, only the position moves and no opcode runs.
        if (skipping) {
            return;
        }
        switch (GameConstants.SCRIPT_TABLE[scriptId][scriptPos]) {
            case 0:
                showMessage(GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1]);
                newStationRow = -1;
                return;
            case 1:
                showMessage(GameConstants.EVENT_TABLE[3 * newStationRow + 2]);
                newStationRow = -1;
                return;
            case 2:
                focusOn(stationList[GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1]].getSelectorId());
                return;
            // Opcode 3 reveals a station, taking its argument as the event row when none is set;
            // stateTimer -1 waits for the camera.
            case 3: {
                if (newStationRow == -1) {
                    newStationRow = GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1];
                }
                stateTimer = -1;
                IdTables station = stationList[GameConstants.EVENT_TABLE[3 * newStationRow + 1]];
                focusOn(station.getSelectorId());
                if (!station.isBuilt()) {
                    return;
                }
                return;
            }
            case 4:
                focusOn(11);
                return;
            // Opcode 5 waits the argument's ms in updateScript.
            case 5:
                stateTimer = 0;
                return;
            // Opcode 6 releases the next spawn row at once.
            case 6:
                rowTime = rowDelay;
                spawnDelay = 0;
                updateSpawns(0);
                break;
            // Waiting opcodes store themselves as waitAction with a follow-up script and carry on.
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 18:
            case 21:
                waitAction = GameConstants.SCRIPT_TABLE[scriptId][scriptPos];
                waitScript = GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1];
                if (waitScript == -1) {
                    waitScript = nextScriptDefault;
                }
                runScript(1);
                return;
            case 12:
                showMessage(levelMessage);
                return;
            case 13:
                return;
            case 14:
                ((GameScene) stationList[4]).start(null, 0);
                break;
            case 15: {
                ((GameScene) stationList[4]).take();
                ticker = new Cooking();
                ticker.enter(pendingEvent);
                return;
            }
            case 16:
                DCPizza.messages.removeAllElements();
                DCPizza.messages.insertElementAt(new Integer(GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1]), 0);
                startPendingMove();
                return;
            // Opcodes 17, 19 and 20 form a conditional: if station 1's ready item is not the
            // argument type, skip to the 19 pair; reaching 19 skips to 20.
            case 17:
                if (((ActionScreen) stationList[1]).readyItem.getType() != GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1]) {
                    while (GameConstants.SCRIPT_TABLE[scriptId][scriptPos] != 19) {
                        scriptPos += 2;
                    }
                }
                runScript(1);
                return;
            case 19:
                while (GameConstants.SCRIPT_TABLE[scriptId][scriptPos] != 20) {
                    scriptPos += 2;
                }
                runScript(1);
                return;
            case 20:
                break;
            // Opcode 22 sets the follow-up script for waiting opcodes whose argument is -1.
            case 22:
                nextScriptDefault = GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1];
                break;
            default:
                return;
        }
        runScript(1);
    }

    /**
     * Starts a script from its first pair, preparing the reveal for script 1, and for script 0
     * preparing event rows 0 and 1 before clearing newStationRow.
     */
    private void startScript(int id) {
        scriptId = id;
        scriptPos = -1;
        if (id == 1) {
            prepareReveal();
        } else if (id == 0) {
            newStationRow = 0;
            prepareReveal();
            newStationRow = 1;
            prepareReveal();
            newStationRow = -1;
        }
        runScript(0);
    }

    /**
     * Hides gauges and sets the reveal start: a built station fades in from alpha 0 in phase 0, an
     * unbuilt one starts opaque in phase 1 for the curtain; the fetched animations are requested
     * so AnimationCache holds them.
     */
    private void prepareReveal() {
        IdTables.showGauges(false);
        int stationIndex;
        if ((stationIndex = GameConstants.EVENT_TABLE[3 * newStationRow + 1]) == 6) {
            AnimationCache.getAnimation(852037);
        } else if (stationIndex == 7) {
            AnimationCache.getAnimation(852036);
        }
        if (stationList[stationIndex].isBuilt()) {
            stationList[stationIndex].setAlpha(0);
            unlockPhase = 0;
            return;
        }
        stationList[stationIndex].setAlpha(255);
        unlockPhase = 1;
        AnimationCache.getAnimation(852074);
        AnimationCache.getAnimation(852073);
    }

    /**
     * Advances timed opcodes: 5 waits for its argument, 3 runs the reveal phases once the camera
     * has set stateTimer to 0.
     */
    private void updateScript(int time) {
        if (scriptId != -1 && scriptPos != -1) {
            switch (GameConstants.SCRIPT_TABLE[scriptId][scriptPos]) {
                case 3: {
                    if (stateTimer >= 0) {
                        stateTimer += time;
                        int alpha;
                        // Phase 1 fades from 255 toward 1 over 1000 ms, phases 2 to 6 keep alpha 1
                        // while the curtain shows, and phases 0 and 7 fade in from 0.
                        if (unlockPhase != 0 && unlockPhase != 7) {
                            if (unlockPhase == 1) {
                                alpha = Math.max(1, 255 - stateTimer * 255 / 1000);
                            } else {
                                alpha = 1;
                            }
                        } else {
                            alpha = stateTimer * 255 / 1000;
                        }
                        int stationIndex = GameConstants.EVENT_TABLE[3 * newStationRow + 1];
                        IdTables station;
                        (station = stationList[stationIndex]).setAlpha(alpha);
                        // sparkles along a random edge of the station
                        if ((System.currentTimeMillis() & 8L) == 8L) {
                            Rect area;
                            int left = (area = station.sprite.getShape(0)).x;
                            int top = area.y + verticalOffset();
                            int width = area.width;
                            int height = area.height;
                            int[] edgeX = {left, left + width - width / 8, left, left};
                            int[] edgeWidth = {width, width / 8, width, width / 8};
                            int[] edgeY = {top, top, top + height - height / 8, top};
                            int[] edgeHeight = {height / 8, height, height / 8, height};
                            flickerIndex = (flickerIndex + 1) % 4;
                            int x = edgeX[flickerIndex] + MathUtil.nextRandom() % edgeWidth[flickerIndex];
                            int y = edgeY[flickerIndex] + MathUtil.nextRandom() % edgeHeight[flickerIndex];
                            playboard.spawn(14, x, y, 0);
                        }
                        boolean done = false;
                        // A time of Integer.MAX_VALUE comes from skipping and jumps straight to
                        // phase 7.
                        if (time == Integer.MAX_VALUE) {
                            newStationRow = -1;
                            unlockPhase = 7;
                        }
                        // Phases 3 and 5 last 500 ms, phases 1, 2, 4 and 6 last 1000, and phases 0
                        // and 7 finish the reveal after 1000.
                        switch (unlockPhase) {
                            case 0:
                            case 7:
                                if (stateTimer >= 1000) {
                                    done = true;
                                }
                                break;
                            case 3:
                            case 5:
                                if (stateTimer >= 500) {
                                    stateTimer = 0;
                                    unlockPhase++;
                                }
                                break;
                            default:
                                if (stateTimer >= 1000) {
                                    stateTimer = 0;
                                    unlockPhase++;
                                }
                                break;
                        }
                        if (done) {
                            runScript(1);
                            station.setAlpha(255);
                            if (stationIndex == 6) {
                                AnimationCache.getAnimation(852037);
                            } else if (stationIndex == 7) {
                                AnimationCache.getAnimation(852036);
                            }
                            AnimationCache.getAnimation(852074);
                            AnimationCache.getAnimation(852073);
                        }
                    }
                    return;
                }
                case 5:
                    stateTimer += time;
                    if (stateTimer >= GameConstants.SCRIPT_TABLE[scriptId][scriptPos + 1]) {
                        runScript(1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Returns true when nothing is awaited, or when action is the awaited one, which starts the
     * follow-up script and clears the wait; any other action returns false so the caller blocks
     * it.
     */
    private boolean checkWait(int action) {
        if (waitAction == -1) {
            return true;
        }
        if (waitAction == action) {
            startScript(waitScript);
            waitAction = -1;
            return true;
        }
        return false;
    }

    /**
     * Spawns customers from spawnData row by row: a row starts when its rowDelay gate opens,
     * customers follow after random gaps into free table slots, and after the last row the level
     * ends once customers are gone, no banner runs and the board is empty.
     */
    private void updateSpawns(int time) {
        rowTime += time;
        if (spawnColumn == 0) {
            if (rowDelay == -1) {
                if (anyCustomer(false)) {
                    return;
                }
            } else if (rowDelay == -2) {
                if (anyWaitingCustomer(false)) {
                    return;
                }
            } else if (rowTime < rowDelay) {
                return;
            }
        }
        if (spawnColumn == 0 && spawnRow == rowCount) {
            if (anyCustomer(true)) {
                return;
            }
            if (bannerState >= 0) {
                return;
            }
            if (playboard.isEmpty()) {
                endLevel();
            }
            return;
        }
        spawnDelay -= time;
        if (spawnDelay > 0) {
            return;
        }
        if (timeLeft <= 0) {
            return;
        }
        // Slots are tried from a random start plus one, wrapping, skipping occupied and exiting
        // ones; with no free slot nothing spawns this tick.
        int slot = MathUtil.nextRandom() % 4;
        for (int tries = 0; tries < 4; tries++) {
            slot = (slot + 1) % 4;
            if (!customers[slot].isPresent()) {
                if (!customers[slot].exiting) {
                    int type;
                    // Values of 1000 or more are boosted customers of type value minus 1000.
                    if ((type = spawnData[spawnRow * spawnColumns + spawnColumn]) >= 1000) {
                        customers[slot].boosted = true;
                        type -= 1000;
                    }
                    Building order;
                    if (firstOrder != null) {
                        order = firstOrder;
                        firstOrder = null;
                    } else {
                        order = Building.createRandom(type, ((int[]) gameArgs[1])[3], isStationUnlocked(2),
                                isStationUnlocked(6), isStationUnlocked(7));
                    }
                    customers[slot].init(type, order, slot, typeTiers[type]);
                    if (((int[]) gameArgs[1])[5] == 0) {
                        customers[slot].frozen = true;
                    }
                    spawnColumn++;
                    spawnDelay = MathUtil.nextRandom() % 3500;
                    // A row ends at its last column or at a -1 cell; the next row's gate comes
                    // from rowDelays, 0 past its end.
                    if (spawnColumn >= spawnColumns || spawnData[spawnRow * spawnColumns + spawnColumn] == -1) {
                        spawnColumn = 0;
                        spawnRow++;
                        try {
                            rowDelay = spawnRow >= rowDelays.length ? 0 : rowDelays[spawnRow];
                        } catch (Exception e) {
                            System.out.println("ddddddddd");
                        }
                    }
                    rowTime = 0;
                    return;
                }
            }
        }
    }

    /**
     * Draws the cash icon, the cash rolling while an amount is pending, a separator and the score
     * goal, or, once that is reached and no banner runs, the expert goal with a check; returns the
     * right edge, or -1 while a goal banner blinks the digits off for 400 of every 800 ms.
     */
    private int drawCashBar(Graphics graphics) {
        int x = cashIcon.getOffsetX() + 3;
        int y = cashIcon.getOffsetY() + 4;
        cashIcon.paintAt(graphics, x, y);
        if (flashTime >= 0) {
            cashFlash[flashFrame].paintAt(graphics, x, y);
        }
        if ((bannerState != -1 && bannerType == 0) && Math.abs(System.currentTimeMillis()) % 800L >= 400L) {
            return -1;
        }
        int digitsX = x + cashIcon.getFrameWidth();
        int end;
        if (pendingCash > 0) {
            int digitHeight = cashDigits.getFrameHeight();
            // The roll moves a full digit height over 200 ms, matching the banking time in
            // updateCash.
            int roll = cashRollTime * digitHeight / 200;
            end = drawDigits(graphics, cashDigits, cash, cash + pendingCash, -1, digitsX, y, roll, 0);
        } else {
            end = drawDigits(graphics, cashDigits, cash, -1, -1, digitsX, y, 0, 0);
        }
        // At or above the expert goal with no banner, only the cash is shown.
        if (cash >= GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]] && bannerState == -1) {
            return end;
        }
        smallDigits.resetToFrame(10);
        smallDigits.paintAt(graphics, end, y);
        int goalX = end + (smallDigits.getFrameWidth() + 1);
        int barEnd;
        if (cash >= GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]]
                && (cash >= GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]] || bannerState == -1)) {
            int checkX = drawNumber(graphics, smallDigits, GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]], goalX, y,
                    0) + goalCheck.getFrameWidth() / 2;
            goalCheck.paintAt(graphics, checkX, y);
            barEnd = checkX + goalCheck.getFrameWidth() / 2;
        } else {
            barEnd = drawNumber(graphics, smallDigits, GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]], goalX, y, 0);
        }
        return barEnd;
    }

    /**
     * Draws a ribbon from x across width: optional left cap (frame 2), tiled middle (frame 0),
     * then one last piece that is the right cap (frame 1) when rightCap is set.
     */
    private void drawRibbon(Graphics graphics, int x, int y, int width, boolean leftCap, boolean rightCap) {
        int pos = x;
        if (leftCap) {
            ribbonSprite.resetToFrame(2);
            ribbonSprite.paintAt(graphics, pos, y);
            pos += ribbonSprite.getFrameWidth();
        }
        ribbonSprite.resetToFrame(0);
        for (; pos < x + width; pos += ribbonSprite.getFrameWidth()) {
            ribbonSprite.paintAt(graphics, pos, y);
        }
        if (rightCap) {
            ribbonSprite.resetToFrame(1);
        }
        ribbonSprite.paintAt(graphics, pos, y);
    }

    /**
     * After 200 ms the rolling amount is banked, a goal banner opens if it crosses SCORE_TABLE or
     * EXPERT_TABLE, and the queued sum becomes the next roll; adding 10, then 5 and 3, rolls 10
     * and then 8.
     */
    private void updateCash(int time) {
        if (flashTime >= 0) {
            flashTime += time;
            if (flashTime >= 100) {
                flashTime = -1;
            }
        }
        if (pendingCash > 0) {
            cashRollTime += time;
            if (cashRollTime > 200) {
                if (cash < GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]]
                        && cash + pendingCash >= GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]]
                        || cash < GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]
                        && cash + pendingCash >= GameConstants.EXPERT_TABLE[((int[]) gameArgs[1])[5]]) {
                    showBanner(0);
                }
                cash += pendingCash;
                if (queuedCash > 0) {
                    pendingCash = queuedCash;
                    queuedCash = 0;
                } else {
                    pendingCash = 0;
                }
                cashRollTime = 0;
            }
        }
        // The slide-in grows to 500 and stays there; the slide-out counts up to 0.
        if (timerSlide > 0) {
            timerSlide = Math.min(timerSlide + time, 500);
            return;
        }
        if (timerSlide < 0) {
            timerSlide += time;
            if (timerSlide > 0) {
                timerSlide = 0;
            }
        }
    }

    /**
     * Starts a roll when none is pending, else queues the amount; 0 added while idle starts
     * nothing.
     */
    private void addCash(int amount) {
        if (pendingCash == 0) {
            pendingCash = amount;
            return;
        }
        queuedCash += amount;
    }

    /**
     * Level 0 shows no banners; goal banners start at step 0 to wait INTRO_DELAY, others open at
     * once.
     */
    private void showBanner(int type) {
        if (((int[]) gameArgs[1])[5] == 0) {
            return;
        }
        if (type == 0) {
            bannerState = 0;
        } else {
            bannerState = 1;
        }
        bannerTime = 0;
        bannerType = type;
    }

    /**
     * Passing means cash at or above SCORE_TABLE for this level; an amount still rolling is not
     * counted.
     */
    public final boolean isLevelPassed() {
        if (cash >= GameConstants.SCORE_TABLE[((int[]) gameArgs[1])[5]]) {
            return true;
        }
        return false;
    }

    /**
     * anyCustomer checks presence and anyWaitingCustomer also ignores customers in state 4; true
     * includes the visitor slot.
     */
    private boolean anyCustomer(boolean includeVisitor) {
        for (int i = 0; i < 4 + (includeVisitor ? 1 : 0); i++) {
            if (customers[i].isPresent()) {
                return true;
            }
        }
        return false;
    }

    private boolean anyWaitingCustomer(boolean includeVisitor) {
        for (int i = 0; i < 4 + (includeVisitor ? 1 : 0); i++) {
            if (customers[i].isPresent() && customers[i].state != 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scroll in pixels; getScrollY includes the vertical centring offset.
     */
    public final int getScrollX() {
        return scrollX >> 8;
    }

    public final int getScrollY() {
        return toScreenY(scrollY);
    }

    /**
     * First table slot whose customer is running away, or -1.
     */
    private int exitingCustomer() {
        for (int i = 0; i < 4; i++) {
            if (customers[i].exiting) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads one level from data stream 65537: after one ignored byte it skips level × 4 bytes,
     * reads that entry and skips forward that many bytes, then reads the spawn grid, counts,
     * duration, item overrides, runaways and a command list; on IOException the fields keep what
     * was read.
     */
    private void loadLevel(int level) {
        try {
            DataInputStream stream;
            (stream = GameScreen.openDataStream(65537)).read();
            stream.skip(level << 2);
            stream.skip(stream.readInt());
            spawnColumns = stream.readByte();
            spawnRows = stream.readByte();
            spawnData = new int[spawnColumns * spawnRows];
            for (int i = 0; i < spawnColumns * spawnRows; i++) {
                // Stored bytes are one more than the value, so 0 becomes the -1 row terminator.
                spawnData[i] = stream.readByte() - 1;
            }
            int delayCommands = stream.read();
            rowDelays = new int[spawnRows];
            for (int i = 0; i < spawnRows; i++) {
                // -99 marks rows the commands leave unset.
                rowDelays[i] = -99;
            }
            int eventCount = stream.read();
            int commandCount = delayCommands + eventCount;
            events = new int[eventCount];
            int totalCommands = commandCount + stream.read();
            stream.read();
            stream.read();
            stream.read();
            // Duration is a 16-bit count of seconds: bytes 1 and 44 give 300 s, stored as 300000
            // ms.
            levelDuration = ((stream.read() << 8) + stream.read()) * 1000;
            int overrideCount;
            int[][] overrides = new int[overrideCount = stream.read()][3];
            for (int i = 0; i < overrideCount; i++) {
                overrides[i][0] = stream.read();
                overrides[i][1] = stream.read();
                overrides[i][2] = stream.read();
            }
            Building.overrides = overrides;
            runawayCount = stream.read();
            int eventIndex = 0;
            for (int i = 0; i < totalCommands; i++) {
                int command = stream.read();
                // Command 1 sets a row delay from a signed short, seconds when positive and kept
                // as is otherwise; 2 appends an event code; 3 marks a grid cell boosted by adding
                // 1000.
                switch (command) {
                    case 1: {
                        stream.read();
                        int row = stream.read();
                        rowDelays[row] = stream.readShort();
                        if (rowDelays[row] > 0) {
                            rowDelays[row] *= 1000;
                        }
                        break;
                    }
                    case 2:
                        events[eventIndex] = stream.read();
                        eventIndex++;
                        break;
                    case 3: {
                        int column = stream.read();
                        int row = stream.read();
                        spawnData[column + row * spawnColumns] += 1000;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Unset rows inherit the last set delay, -1 before any.
            int last = -1;
            for (int i = 0; i < spawnRows; i++) {
                if (rowDelays[i] == -99) {
                    rowDelays[i] = last;
                } else {
                    last = rowDelays[i];
                }
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Counts, per customer type, the ITEM_ORDER level and type pairs unlocked at this level.
     */
    private void countTypeTiers() {
        typeTiers = new int[9];
        for (int i = 0; i < GameConstants.ITEM_ORDER.length; i += 2) {
            if (((int[]) gameArgs[1])[5] >= GameConstants.ITEM_ORDER[i]) {
                typeTiers[GameConstants.ITEM_ORDER[i + 1]]++;
            }
        }
    }

    /**
     * True while a quiz panel (kind 2) or the cooking sequence is open; tick then freezes the
     * simulation and the timer.
     */
    private boolean isBusy() {
        if (eventOwner != null && eventOwner.kind == 2 || ticker != null) {
            return true;
        }
        return false;
    }
}
