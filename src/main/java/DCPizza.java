/*
 * Drives a MIDP game. update first runs six startup loading steps, one per frame, and then walks a
 * navigation graph of menu, list and condition nodes read from a binary resource. Before switching
 * to a node, it loads that node's assets in time-sliced steps. The graph lives in one Object array
 * holding per-node tables and an int counter block. A second array holds game data shared by the
 * level, map, cooking, trial, link and score screens. update, render and onKeyEvent all dispatch
 * on the current node id, while handleEvent turns menu, key and screen events into a target node
 * that the next update enters, pushing or popping a history stack. Node switches can be wrapped in
 * 250 ms fades, and progress bars cover startup and loading. Settings and high scores are kept as
 * records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks update, render, onKeyEvent and onStateChange receive no graph until startup has
 * finished, so each of them checks started or state before touching any slot.
 */
public class DCPizza extends MainMidlet {
    /**
     * Active navigation graph. Slots: [0] graph bytes, [1] group per node, [2] saved selection per
     * menu node, [3] built Menu per menu node, [4] key/event pairs per menu node, [5] list cells,
     * [6] condition cells, [7] event-to-node targets, [8] record offsets, [9] and [10] cells of
     * the current list and condition node, [11] history stack, [12] menu nodes still to build,
     * [13] counters, [14] game data, [15] flags, [16] current Menu.
     */
    private Object[] state;
    /**
     * Set when startup ends; at the start of each later frame, update copies it into state
     * whenever the two differ.
     */
    private Object[] pendingState;
    /**
     * Built by startup step 3. After loading, initState, pendingState and state all refer to this
     * same array, so changeLanguage can edit initState and the change takes effect in the running
     * graph.
     */
    private Object[] initState;
    /**
     * Becomes true on the frame after the last startup step; from then on, update runs navigation
     * instead of loading steps.
     */
    private boolean loaded;
    /**
     * True while the startup steps run. render draws the startup bar while it is set, and
     * onKeyEvent and onStateChange ignore input.
     */
    private boolean started;
    /**
     * Index of the next startup step. It runs from 0 up to stepCount, and one step runs per frame.
     */
    private int stepIndex;
    private int stepCount;
    /**
     * Starts at 0, so render keeps drawing a bar at 50 percent after startup until the first node
     * load reports real progress. Once a frame finds no load busy, update sets it to -1, and it
     * stays -1 from then on.
     */
    private int progress;
    /**
     * Guards loadResources. changeLanguage clears it so the registry is reloaded with texts in the
     * new language.
     */
    private boolean resourcesLoaded;
    /**
     * Font descriptors are 10-slot arrays filled by Menu.loadFont; these three are built in
     * startup step 1 and handed to Menu and initGameData.
     */
    private Object[] normalFont;
    private Object[] selectedFont;
    private Object[] focusedFont;
    /**
     * Mapped key codes, set in the static block, that must be typed in this order on node 0 to set
     * secretUnlocked.
     */
    private static int[] secretKeys;
    /**
     * Once set, finished levels no longer insert their total into the high-score table.
     */
    public static boolean secretUnlocked;
    public static String hintText;
    /**
     * Created empty by initGameData with room for 10 elements.
     */
    public static Vector messages;
    /**
     * Screen size captured just before a level screen object is created in load step 24.
     */
    public static int savedHeight;
    public static int savedWidth;
    /**
     * Alias of the focused font descriptor; drawLoadingScreen writes its caption with it.
     */
    public static Object[] yellowFont;
    public static Object[] whiteFont;
    /**
     * frameTime holds the time of the current level tick and lastFrameTime the time of the last
     * tick that ran; resetTimer also stamps lastFrameTime.
     */
    private static long frameTime;
    private static long lastFrameTime;
    /**
     * Titles from getScoreTables, refreshed whenever buildChoiceMenu runs; row i column 0 titles
     * table i.
     */
    private static String[][] scoreTables;
    /**
     * Indexed as [table][rank][value]. Ranks 0 to 4 are stored and saved; rank 5 only receives the
     * entry pushed off the bottom by an insertion.
     */
    private static int[][][] highScores;
    /**
     * Slots: [0] table count, [1] values per entry, [2] selected table, [3] shown choice page (0
     * table list, 1 score page, -7 leave), [4] rank of the last inserted score (1 to 5) or -1.
     */
    private static int[] scoreInfo;
    /**
     * True from the moment a node load is found to have steps until every step and queued sprite
     * is done; while set, input is ignored and render draws the loading screen.
     */
    private static boolean busy;
    /**
     * Start time of a group 2 load. It is stamped only while it is 0, and any load of another
     * group sets it back to 0.
     */
    private static long busyStart;
    /**
     * fadeColor and fadeAlpha describe the overlay drawFade paints. drawFade sets fadeAlpha back
     * to 0, so it must be set again on every frame that should fade.
     */
    private static int fadeColor = 0;
    public static int fadeAlpha = 0;
    /**
     * One 32 by 32 tile of ARGB pixels, allocated in startup step 3 and tiled over the screen by
     * drawFade.
     */
    private static int[] fadeBuffer;

    /**
     * Called once per frame with the elapsed milliseconds. During startup it runs one loading step
     * per call. Afterwards it counts down a running fade, performs or continues a pending node
     * switch, or updates the current screen and menu and passes their results to handleEvent.
     */
    public final void update(int deltaTime) {
        if (!this.loaded) {
            // The first call only arms the counters and returns, so render shows the startup bar
            // at 0 before any heavy step runs.
            if (!this.started) {
                this.stepCount = 6;
                this.stepIndex = 0;
                this.started = true;
                return;
            }
            // Running one step per frame lets the bar be redrawn between steps. With 6 steps,
            // render shows 0, 8, 16, 25, 33 and 41 percent as stepIndex goes from 0 to 5, and 50
            // once it reaches 6.
            if (this.stepIndex < this.stepCount) {
                switch (this.stepIndex) {
                    case 0:
                        // Step 0 loads colour palettes and seeds the random generator that
                        // drawLoadingScreen later uses to pick tips.
                        Animator.loadPalettes();
                        MathUtil.seedRandom();
                        break;
                    case 1:
                        // Step 1: an IOException leaves any descriptor not yet assigned as null,
                        // and loading goes on with the next step.
                        try {
                            // MIDP font arguments: face 32 is monospace, style 0 plain and 1 bold,
                            // size 8 small and 0 medium.
                            Font plainFont = Font.getFont(32, 0, 8);
                            Font boldFont = Font.getFont(32, 1, 8);
                            Font mediumBoldFont = Font.getFont(32, 1, 0);
                            Image normalImage = GameScreen.loadImage(262150);
                            Image selectedImage = GameScreen.loadImage(262148);
                            Image focusedImage = GameScreen.loadImage(262146);
                            Object[] normal = new Object[10];
                            // Each descriptor gets an image, the matching data stream, a system
                            // font and two int arguments that differ per descriptor.
                            Menu.loadFont(normal, normalImage, GameScreen.openDataStream(262151), plainFont, 13612104, -1);
                            this.normalFont = normal;
                            Object[] selected = new Object[10];
                            Menu.loadFont(selected, selectedImage, GameScreen.openDataStream(262149), boldFont, 16777215, 0);
                            this.selectedFont = selected;
                            Object[] focused = new Object[10];
                            Menu.loadFont(focused, focusedImage, GameScreen.openDataStream(262147), mediumBoldFont, 16776960, 0);
                            this.focusedFont = focused;
                            // The focused descriptor is passed in both the first and the third
                            // position, and the normal one in the middle.
                            Menu.setFonts(this.focusedFont, this.normalFont, this.focusedFont);
                        } catch (IOException ignored) {
                        }
                        break;
                    case 2:
                        // Step 2 gives Menu two three-frame arrow animations and two two-frame
                        // animations for disabled items.
                        Menu.setArrowSprites(
                                new Animator(Animator.loadSprites(new int[]{917504, 917506, 917505}, false), true),
                                new Animator(Animator.loadSprites(new int[]{917507, 917509, 917508}, false), true));
                        Menu.setDisabledSprites(
                                new Animator(Animator.loadSprites(new int[]{917510, 917511}, false), true),
                                new Animator(Animator.loadSprites(new int[]{917512, 917513}, false), true));
                        break;
                    // Step 3 parses the navigation graph; the comment below names only some of the
                    // slots described at the state field.
                    case 3: {
                        // Navigation graph: [0] raw data, [1] node groups, [7] event targets, [8] node offsets,
                        // [13] counters, [14] game data, [15] flags
                        Object[] built = new Object[17];
                        // initGameData may call changeLanguage when a settings record exists.
                        // Since loaded is still false, that only switches the language and loads
                        // the resource registry, so step 4 finds resourcesLoaded already set.
                        Object[] gameData = new Object[18];
                        initGameData(gameData, this, this.focusedFont, this.normalFont, this.selectedFont);
                        // Counters start with no current node ([0] -1), no target ([1] -1, filled
                        // from the file below), no fade-out ([12] -1) and no fade-in ([13] 0).
                        built[13] = new int[14];
                        built[15] = new boolean[4];
                        ((int[]) built[13])[0] = -1;
                        ((int[]) built[13])[1] = -1;
                        ((int[]) built[13])[12] = -1;
                        ((int[]) built[13])[13] = 0;
                        ((boolean[]) built[15])[3] = false;
                        built[14] = gameData;
                        // Graph layout: byte 0 gives the number of event targets, byte 1 is
                        // skipped, then one big-endian short per target. After one more skipped
                        // byte come the menu, list and condition counts, one group byte per node,
                        // one big-endian record offset per node, and finally the start node.
                        byte[] graphBytes = GameScreen.loadResource(65536);
                        built[0] = graphBytes;
                        int targetCount = graphBytes[0] & 0xff;
                        int pos = 2;
                        built[7] = new short[targetCount];
                        for (int i = 0; i < targetCount; i++) {
                            ((short[]) built[7])[i] = (short) ((graphBytes[pos++] & 0xff) << 8 | graphBytes[pos++] & 0xff);
                        }
                        // Skips the byte that sits between the target table and the node counts.
                        pos++;
                        // [3] repeats the menu count because list nodes are numbered right after
                        // the menus, and [5] is the first condition node.
                        int menuCount = graphBytes[pos++] & 0xff;
                        ((int[]) built[13])[2] = menuCount;
                        ((int[]) built[13])[3] = ((int[]) built[13])[2];
                        int listCount = graphBytes[pos++] & 0xff;
                        ((int[]) built[13])[4] = listCount;
                        ((int[]) built[13])[5] = ((int[]) built[13])[3] + ((int[]) built[13])[4];
                        int conditionCount = graphBytes[pos++] & 0xff;
                        // Nodes are numbered menus first, then lists, then conditions. For
                        // example, 3 menus, 2 lists and 4 conditions give menus 0 to 2, lists 3
                        // and 4, conditions 5 to 8, and [5] equal to 5.
                        int nodeCount = ((int[]) built[13])[2] + ((int[]) built[13])[4] + conditionCount;
                        built[1] = new byte[nodeCount];
                        for (int i = 0; i < nodeCount; i++) {
                            ((byte[]) built[1])[i] = graphBytes[pos++];
                        }
                        built[8] = new short[nodeCount];
                        for (int i = 0; i < nodeCount; i++) {
                            ((short[]) built[8])[i] = (short) ((graphBytes[pos++] & 0xff) << 8 | graphBytes[pos++] & 0xff);
                        }
                        ((int[]) built[13])[1] = graphBytes[pos] & 0xff;
                        // Per-menu tables are allocated empty: built menus, key links and saved
                        // selections are filled only when a menu's group is loaded or the menu is
                        // shown.
                        built[3] = new Menu[((int[]) built[13])[2]];
                        built[4] = new short[((int[]) built[13])[2]][];
                        built[5] = new short[((int[]) built[13])[4]][];
                        built[6] = new short[conditionCount][];
                        built[2] = new byte[((int[]) built[13])[2]];
                        // List and condition nodes are parsed once here, and menus are built later
                        // per group by the load steps; node counts up to the menu count stay menu
                        // nodes.
                        int node = ((int[]) built[13])[2];
                        for (int i = 0; i < ((int[]) built[13])[4]; i++, node++) {
                            loadListNode(built, node);
                        }
                        for (int i = 0; i < conditionCount; i++, node++) {
                            loadConditionNode(built, node);
                        }
                        // The history can hold one entry per node, which is enough because
                        // entering a node already on the stack cuts the stack back to it.
                        built[11] = new short[((int[]) built[13])[2] + conditionCount + ((int[]) built[13])[4]];
                        ((int[]) built[13])[6] = 0;
                        ((boolean[]) built[15])[1] = false;
                        // Allocated here because drawFade fills this tile on every frame that has
                        // a positive fadeAlpha.
                        fadeBuffer = new int[1024];
                        this.initState = built;
                        break;
                    }
                    case 4:
                        this.loadResources();
                        break;
                    case 5:
                        // Step 5 loads sprites queued by the earlier steps; the queue length is
                        // read again on each iteration.
                        for (int i = 0; i < Animator.getPendingCount(); i++) {
                            Animator.loadNextPending();
                        }
                        break;
                    default:
                        break;
                }
                this.stepIndex++;
                return;
            }
            // The step after the last one ends startup: the graph becomes the pending state and
            // the frame timer restarts.
            this.loaded = true;
            this.started = false;
            this.pendingState = this.initState;
            resetTimer();
            return;
        }
        if (this.pendingState != this.state) {
            this.state = this.pendingState;
        }
        if (this.state != null) {
            Object[] gameState = this.state;
            // While a node load is busy, skipUpdate is set on every frame.
            if (busy) {
                skipUpdate = true;
            }

            // [12] counts the fade-out down to 0 and [13] counts the fade-in down. While either is
            // running, no switch or screen update happens. In [12], -1 means no fade-out was
            // started and 0 means one has just ended.
            if (((int[]) gameState[13])[12] > 0) {
                ((int[]) gameState[13])[12] -= deltaTime;
                ((int[]) gameState[13])[12] = Math.max(((int[]) gameState[13])[12], 0);
            } else if (((int[]) gameState[13])[13] > 0) {
                ((int[]) gameState[13])[13] -= deltaTime;
                ((int[]) gameState[13])[13] = Math.max(((int[]) gameState[13])[13], 0);
            } else if (((int[]) gameState[13])[1] != -1) {
                // The switch starts at once if the fade-out has just ended, a load is running, or
                // the current node is not one of the listed nodes. Otherwise [12] becomes 250, and
                // the switch waits until that fade-out has counted down.
                int fadeScreen;
                // these screens fade out before the switch
                if (((int[]) gameState[13])[12] != -1 || busy
                        || (fadeScreen = ((int[]) gameState[13])[0]) != 29 && fadeScreen != 30 && fadeScreen != 24
                        && fadeScreen != 40 && fadeScreen != 39 && fadeScreen != 38 && fadeScreen != 17) {
                    // Loops so that condition nodes resolve within one frame: entering a condition
                    // calls handleEvent, which may set a new target, and the loop runs again. It
                    // exits through break when a load must span frames or no target is left.
                    while (true) {
                        if (((int[]) gameState[13])[1] != -1) {
                            // Not loading yet: release what the old node used and count the steps
                            // the target needs.
                            if (!busy) {
                                // A group of -1 marks a node that shares nothing. Moving between
                                // nodes of one group keeps the group's cache pages and built
                                // menus.
                                byte fromGroup = ((int[]) gameState[13])[0] != -1
                                        ? ((byte[]) gameState[1])[((int[]) gameState[13])[0]]
                                        : (byte) -1;
                                byte toGroup = ((byte[]) gameState[1])[((int[]) gameState[13])[1]];
                                if (((int[]) gameState[13])[0] != -1) {
                                    if (fromGroup != -1) {
                                        // Leaving one group for a different one, except going from
                                        // group 0 to group 1, unloads that group's cache and
                                        // disposes every built menu of the group.
                                        if (fromGroup != toGroup && !isPairMatch(fromGroup, toGroup)) {
                                            Object[] leaveData = (Object[]) gameState[14];
                                            switch (fromGroup) {
                                                case 0:
                                                    AnimationCache.unloadGroup(1);
                                                    break;
                                                case 2:
                                                    AnimationCache.unloadGroup(2);
                                                    break;
                                                // Group 5 also owns the sprite in gameData[3] and
                                                // the image in gameData[14], which that group's
                                                // first two load steps create again.
                                                case 5:
                                                    ((Animator) leaveData[3]).release();
                                                    leaveData[3] = null;
                                                    leaveData[14] = null;
                                                    AnimationCache.unloadGroup(0);
                                                    break;
                                                case 6:
                                                    AnimationCache.unloadGroup(3);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Walks every node from last to first; isSlotValid
                                            // limits disposal to menu nodes, since only they have
                                            // built menus.
                                            int slot = ((byte[]) gameState[1]).length;
                                            while (--slot >= 0) {
                                                if (((byte[]) gameState[1])[slot] == fromGroup && isSlotValid(gameState, slot)) {
                                                    clearSlot(gameState, slot);
                                                }
                                            }
                                        }
                                    } else if (isSlotValid(gameState, ((int[]) gameState[13])[0])) {
                                        clearSlot(gameState, ((int[]) gameState[13])[0]);
                                    }
                                    // Cache group 4 is loaded by node 30's screen steps, so it is
                                    // kept only when going from 40 to 30.
                                    if (((int[]) gameState[13])[0] == 40 && ((int[]) gameState[13])[1] != 30) {
                                        AnimationCache.unloadGroup(4);
                                    }
                                    // Clears the current menu and the list and condition cells so
                                    // nothing of the old node stays current while loading.
                                    gameState[16] = null;
                                    gameState[9] = null;
                                    gameState[10] = null;
                                    GameScreen.clearDisplayedItem();
                                }
                                ((int[]) gameState[13])[9] = 0;
                                // Group assets load only when entering a different group. Coming
                                // from group 1 into group 0 loads nothing, matching the kept
                                // assets when leaving 0 for 1.
                                if (toGroup != -1 && toGroup != fromGroup) {
                                    if (!isPairMatch(toGroup, fromGroup)) {
                                        Object[] groupData = (Object[]) gameState[14];
                                        int groupSteps;
                                        switch (toGroup) {
                                            case 0:
                                                // Group 0 needs one step per page of cache group 1
                                                // plus one step for Menu.initEffects. Group 5 needs
                                                // the pages of cache group 0 plus two steps for its
                                                // own sprite and image.
                                                groupSteps = AnimationCache.pageCount(1) + 1;
                                                break;
                                            case 2:
                                                // Cache group 2 pages are counted only after
                                                // tallyEntries has received the level code and stars
                                                // stored by the map screen.
                                                AnimationCache.tallyEntries(((int[]) ((Object[]) groupData[1])[1])[5],
                                                        ((int[]) ((Object[]) groupData[1])[1])[6]);
                                                groupSteps = AnimationCache.pageCount(2);
                                                break;
                                            case 5:
                                                groupSteps = AnimationCache.pageCount(0) + 2;
                                                break;
                                            case 6:
                                                groupSteps = AnimationCache.pageCount(3);
                                                break;
                                            default:
                                                groupSteps = 0;
                                                break;
                                        }
                                        ((int[]) gameState[13])[9] = groupSteps;
                                    }
                                    // Makes two passes over the nodes: the first counts the
                                    // unbuilt menus of the target group, and the second fills an
                                    // array of exactly that size with their node ids. Each listed
                                    // node becomes one load step.
                                    int pendingCount = 0;
                                    for (int i = 0; i < ((byte[]) gameState[1]).length; i++) {
                                        if (((byte[]) gameState[1])[i] == toGroup && isSlotValid(gameState, i)
                                                && ((Menu[]) gameState[3])[i] == null) {
                                            pendingCount++;
                                        }
                                    }
                                    gameState[12] = new short[pendingCount];
                                    int pending = 0;
                                    for (int i = 0; i < ((byte[]) gameState[1]).length; i++) {
                                        if (((byte[]) gameState[1])[i] == toGroup && isSlotValid(gameState, i)
                                                && ((Menu[]) gameState[3])[i] == null) {
                                            ((short[]) gameState[12])[pending++] = (short) i;
                                        }
                                    }
                                } else {
                                    // Inside the same group, only the target itself is queued, and
                                    // only if it is a menu node without a built menu.
                                    int target = ((int[]) gameState[13])[1];
                                    if (isSlotValid(gameState, target) && ((Menu[]) gameState[3])[target] == null) {
                                        gameState[12] = new short[]{(short) target};
                                    } else {
                                        gameState[12] = new short[0];
                                    }
                                }
                                Object[] stepData = (Object[]) gameState[14];
                                int screenSteps;
                                // Per-node extra steps. Entering 29 adds 2, run as
                                // MapScreen.loadStage(0) and loadStage(1); entering 30 adds the
                                // page count of cache group 4 only while the cooking stage index
                                // is 1.
                                switch (((int[]) gameState[13])[1]) {
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 23:
                                    case 24:
                                    case 25:
                                        screenSteps = 1;
                                        break;
                                    case 29:
                                        screenSteps = 2;
                                        break;
                                    case 30:
                                        screenSteps = ((Cooking) stepData[16]).getStageIndex() == 1 ? AnimationCache.pageCount(4) : 0;
                                        break;
                                    default:
                                        screenSteps = 0;
                                        break;
                                }
                                ((int[]) gameState[13])[10] = screenSteps;
                                ((int[]) gameState[13])[7] = ((int[]) gameState[13])[9] + ((int[]) gameState[13])[10]
                                        + ((short[]) gameState[12]).length;
                                ((int[]) gameState[13])[11] = 0;
                                // Example: 4 group pages, 2 screen steps and 3 menus give [7] = 9,
                                // with steps 0 to 3 loading pages, 4 and 5 running screen steps,
                                // and 6 to 8 building menus. With 9 > 0, music stops, [8] restarts
                                // and busy ends this frame. With 0 steps the code falls through
                                // and enters the target in the same frame.
                                if (((int[]) gameState[13])[7] > 0) {
                                    applyMusicOption((Object[]) gameState[14], true);
                                    ((int[]) gameState[13])[8] = 0;
                                    busy = true;
                                    // A load of group 2 stays on screen for at least 3000 ms
                                    // counted from busyStart.
                                    if (((byte[]) gameState[1])[((int[]) gameState[13])[1]] == 2) {
                                        if (busyStart == 0L) {
                                            busyStart = System.currentTimeMillis();
                                        }
                                    } else {
                                        busyStart = 0L;
                                    }
                                    ((boolean[]) gameState[15])[2] = false;
                                    // Clears the item GameScreen shows so the loading screen has
                                    // the screen to itself.
                                    GameScreen.clearDisplayedItem();
                                    break;
                                }
                            } else {
                                // Keeps loading while steps remain, or while a group 2 load has
                                // been shown for less than 3 s. With busyStart at 0 the elapsed
                                // time is the whole clock value, so other groups never wait.
                                if (((int[]) gameState[13])[8] < ((int[]) gameState[13])[7]
                                        || System.currentTimeMillis() - busyStart < 3000L) {
                                    // The 50 ms slice is checked after each step, so at least one
                                    // step runs per frame, and a single slow step can run past 50
                                    // ms.
                                    long stepStart = System.currentTimeMillis();
                                    if (((int[]) gameState[13])[8] < ((int[]) gameState[13])[7]) {
                                        int stepTime;
                                        // load in slices of at most 50 ms per frame
                                        do {
                                            // In the sprite phase each step loads one queued
                                            // sprite. Otherwise [8] first walks the group pages,
                                            // then the screen steps, then the queued menus.
                                            if (((boolean[]) gameState[15])[2]) {
                                                Animator.loadNextPending();
                                            } else if (((int[]) gameState[13])[8] < ((int[]) gameState[13])[9]) {
                                                int page = ((int[]) gameState[13])[8];
                                                byte group = ((byte[]) gameState[1])[((int[]) gameState[13])[1]];
                                                Object[] pageData = (Object[]) gameState[14];
                                                switch (group) {
                                                    case 0:
                                                        if (page < AnimationCache.pageCount(1)) {
                                                            AnimationCache.loadPage(1, page, 0);
                                                            break;
                                                        }
                                                        // Group 0's final step, after all its cache pages.
                                                        Menu.initEffects();
                                                        break;
                                                    case 2:
                                                        // Cache group 2 pages are loaded for the encoded
                                                        // level code, which includes the +1000 of bonus
                                                        // levels.
                                                        AnimationCache.loadPage(2, page, getLevelCode((Object[]) pageData[1]));
                                                        break;
                                                    case 5:
                                                        // Group 5: step 0 creates the sprite, step 1 loads
                                                        // the image unless it is already held, and step 2 on
                                                        // loads cache page step-2.
                                                        if (page == 0) {
                                                            pageData[3] = new Animator(Animator.loadSprite(852167), false);
                                                            break;
                                                        }
                                                        if (page == 1) {
                                                            if (pageData[14] == null) {
                                                                pageData[14] = GameScreen.loadImage(131072);
                                                            }
                                                            break;
                                                        }
                                                        AnimationCache.loadPage(0, page - 2, 0);
                                                        break;
                                                    case 6:
                                                        AnimationCache.loadPage(3, page, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else if (((int[]) gameState[13])[8]
                                                    < ((int[]) gameState[13])[10] + ((int[]) gameState[13])[9]) {
                                                // Screen steps are numbered from 0 after the group
                                                // pages, so loadStage and loadPage receive 0, 1, and
                                                // so on.
                                                int step = ((int[]) gameState[13])[8] - ((int[]) gameState[13])[9];
                                                Object[] screenLoadData = (Object[]) gameState[14];
                                                switch (((int[]) gameState[13])[1]) {
                                                    case 18:
                                                        // Node 18 resets the choice flags with option 0 and
                                                        // then builds the score menus.
                                                        chooseOption((Object[]) screenLoadData[2], 0);
                                                        buildChoiceMenu((Object[]) screenLoadData[2]);
                                                        break;
                                                    case 20: {
                                                        ((boolean[]) screenLoadData[17])[2] = true;
                                                        saveSettings(screenLoadData);
                                                        // Link data is a count byte followed by four ints
                                                        // per link, stored transposed as
                                                        // linkData[field][link]. A read error leaves the
                                                        // remaining values 0.
                                                        byte[] linkBytes = GameScreen.loadResource(589825);
                                                        ByteArrayInputStream stream = new ByteArrayInputStream(linkBytes);
                                                        DataInputStream input = new DataInputStream(stream);
                                                        try {
                                                            byte linkCount = input.readByte();
                                                            MenuLayout.linkData = new int[4][linkCount];
                                                            for (int i = 0; i < linkCount; i++) {
                                                                for (int j = 0; j < 4; j++) {
                                                                    MenuLayout.linkData[j][i] = input.readInt();
                                                                }
                                                            }
                                                            input.close();
                                                            stream.close();
                                                        } catch (IOException ignored) {
                                                        }
                                                        GameScreen.registerItem(34, 65545, null, 0);
                                                        String linkList;
                                                        String[] links;
                                                        // getText(5) holds entries separated by !.!, and
                                                        // this first loop only counts them. A trailing
                                                        // separator adds no entry and empty text gives 0, so
                                                        // a!.!b counts 2 and a!.! counts 1.
                                                        if ((linkList = GameScreen.getText(5)) != null) {
                                                            int count = 0;
                                                            int end;
                                                            for (int start = 0; start < linkList.length(); start = end
                                                                    + "!.!".length()) {
                                                                count++;
                                                                if ((end = linkList.indexOf("!.!", start)) == -1) {
                                                                    break;
                                                                }
                                                            }
                                                            String[] parsed = new String[count];
                                                            int start = 0;
                                                            String language = GameScreen.readString(65546);
                                                            for (int i = 0; i < count; i++) {
                                                                int linkEnd;
                                                                // The last entry runs to the end of the text.
                                                                if ((linkEnd = linkList.indexOf("!.!", start)) == -1) {
                                                                    linkEnd = linkList.length();
                                                                }
                                                                // An empty entry becomes nolink. In nolink!.!!.!x
                                                                // the middle entry is empty, so the result is
                                                                // nolink, nolink, x with the query parameters
                                                                // appended.
                                                                if (start < linkEnd) {
                                                                    String link = linkList.substring(start, linkEnd);
                                                                    // none becomes null and nolink stays as the marker
                                                                    // string. Other entries get any missing aid, clk,
                                                                    // car and lng parameters appended; the lng check has
                                                                    // no equals sign, so any entry containing those
                                                                    // letters gets no language added.
                                                                    if ("none".equals(link)) {
                                                                        parsed[i] = null;
                                                                    } else if (!"nolink".equals(link)) {
                                                                        if (link.indexOf("aid=") == -1) {
                                                                            link = link + "&aid=APP_ID";
                                                                        }
                                                                        if (link.indexOf("clk=") == -1) {
                                                                            link = link + "&clk=0";
                                                                        }
                                                                        if (link.indexOf("car=") == -1) {
                                                                            link = link + "&car=" + GameScreen.getText(2);
                                                                        }
                                                                        if (link.indexOf("lng") == -1) {
                                                                            link = link + "&lng=" + language;
                                                                        }
                                                                        parsed[i] = link;
                                                                    } else {
                                                                        parsed[i] = "nolink";
                                                                    }
                                                                } else {
                                                                    parsed[i] = "nolink";
                                                                }
                                                                String override;
                                                                // A non-empty application property whose name is the
                                                                // fixed prefix plus the entry index replaces the
                                                                // parsed entry. If its trimmed value is none or
                                                                // equals text 25, the entry becomes null.
                                                                if ((override = GameScreen.getAppProperty("DCHOC-GMG-" + i)) != null
                                                                        && !override.equals("")) {
                                                                    String trimmed;
                                                                    if ((trimmed = override.trim()).equals("none")
                                                                            || trimmed.equals(GameScreen.getText(25))) {
                                                                        trimmed = null;
                                                                    }
                                                                    parsed[i] = trimmed;
                                                                }
                                                                start = linkEnd + "!.!".length();
                                                            }
                                                            links = parsed;
                                                        } else {
                                                            // Without link text, MenuLayout gets a single entry
                                                            // of none.
                                                            links = new String[]{"none"};
                                                        }
                                                        // Passes the four link-data rows in the order 1, 3,
                                                        // 0, 2, together with the links, the registered item
                                                        // id 34 and 5.
                                                        MenuLayout.setup(MenuLayout.linkData[1], MenuLayout.linkData[3],
                                                                MenuLayout.linkData[0], MenuLayout.linkData[2], links, 34, 5);
                                                        break;
                                                    }
                                                    case 21:
                                                        ((Trial) screenLoadData[11]).open();
                                                        break;
                                                    case 23:
                                                        ((Trial) screenLoadData[11]).onCommand(4);
                                                        ((Trial) screenLoadData[11]).open();
                                                        break;
                                                    case 24:
                                                        // [17][7] is set by event 9, which resumes the
                                                        // existing level screen instead of creating a new
                                                        // one.
                                                        if (!((boolean[]) screenLoadData[17])[7]) {
                                                            Object[] screenData = (Object[]) screenLoadData[1];
                                                            savedHeight = GameScreen.getScreenHeight();
                                                            savedWidth = GameScreen.getScreenWidth();
                                                            // Level data slot [1][7] selects the screen: 0
                                                            // creates a PizzaScreen, anything else a Config.
                                                            // isBonusLevel later tests for Config.
                                                            if (((int[]) screenData[1])[7] == 0) {
                                                                screenData[0] = new PizzaScreen(screenData);
                                                                break;
                                                            }
                                                            screenData[0] = new Config(screenData);
                                                        }
                                                        break;
                                                    case 25:
                                                        buildChoiceMenu((Object[]) screenLoadData[2]);
                                                        break;
                                                    case 29:
                                                        ((MapScreen) screenLoadData[4]).loadStage(step);
                                                        break;
                                                    case 30:
                                                        AnimationCache.loadPage(4, step, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                // Menu steps are numbered after the group pages and
                                                // screen steps.
                                                int index = ((int[]) gameState[13])[8] - ((int[]) gameState[13])[9]
                                                        - ((int[]) gameState[13])[10];
                                                short menuNode = ((short[]) gameState[12])[index];
                                                Object[] menuData = (Object[]) gameState[14];
                                                boolean shown;
                                                // Language menus: node 8 is skipped once a language
                                                // is stored in [6][3], and both are skipped when
                                                // only one language exists. A skipped node still
                                                // uses up its step and leaves its slot null.
                                                if (menuNode == 8 || menuNode == 9) {
                                                    if (menuNode == 8 && ((int[]) menuData[6])[3] != -1) {
                                                        shown = false;
                                                    } else if (GameScreen.getLanguages().length == 1) {
                                                        shown = false;
                                                    } else {
                                                        shown = true;
                                                    }
                                                } else {
                                                    shown = true;
                                                }
                                                if (shown) {
                                                    // Menu record: item count, kind, flags, header
                                                    // style, a 4-byte header text id, one 5-byte image
                                                    // reference (a 4-byte id and a type byte), header
                                                    // alignment, then the left key and target, the right
                                                    // key and target, and finally one record per item.
                                                    byte[] entryData = (byte[]) gameState[0];
                                                    int entryPtr = ((short[]) gameState[8])[menuNode];
                                                    byte itemCount = entryData[entryPtr++];
                                                    Vector keyLinks = new Vector();
                                                    Image[][] images = new Image[1][];
                                                    Animator[] sprites = new Animator[1];
                                                    byte menuKind = entryData[entryPtr++];
                                                    byte menuFlags = entryData[entryPtr++];
                                                    Menu menu = new Menu();
                                                    // Phase 0 is called before init, and phase 1 after
                                                    // all items are set.
                                                    buildMenu((Object[]) gameState[14], menuNode, menu, 0);
                                                    initMenu((Object[]) gameState[14], menuNode, menu, menuKind, itemCount, menuFlags);
                                                    byte headerStyle = entryData[entryPtr++];
                                                    menu.setStyle(headerStyle);
                                                    int headerIndex = (entryData[entryPtr++] & 0xff) << 24
                                                            | (entryData[entryPtr++] & 0xff) << 16
                                                            | (entryData[entryPtr++] & 0xff) << 8 | entryData[entryPtr++] & 0xff;
                                                    String label = getLabel((Object[]) gameState[14], menuNode, headerIndex, -1);
                                                    // readImages returns the position just after the
                                                    // references it read.
                                                    int pos = readImages(entryData, entryPtr, 1, images, sprites);
                                                    Image headerImage = images[0] == null ? null : images[0][0];
                                                    Animator headerAnimator = sprites[0];
                                                    byte headerAlign = entryData[pos++];
                                                    // A header is set only if there is a non-empty
                                                    // label, a sprite or an image.
                                                    if (label != null && label.length() != 0 || headerAnimator != null
                                                            || headerImage != null) {
                                                        if (headerAnimator != null) {
                                                            menu.setHeader(headerAnimator == null ? label : null, headerAnimator,
                                                                    headerAlign);
                                                        } else {
                                                            menu.setHeader(headerImage == null ? label : null, headerImage,
                                                                    headerAlign);
                                                        }
                                                    }
                                                    byte leftKey = entryData[pos++];
                                                    int leftTarget;
                                                    // A target of 255 means the soft key has no link.
                                                    // Otherwise the key and its event are stored as a
                                                    // pair for the key handling in update.
                                                    if ((leftTarget = entryData[pos++] & 0xff) != 255) {
                                                        keyLinks.addElement(new Integer(leftKey));
                                                        keyLinks.addElement(new Integer(leftTarget));
                                                    }
                                                    // The left soft key is registered in position 0 and
                                                    // the right one in position 1.
                                                    menu.setKeyCode(leftKey, 0);
                                                    byte rightKey = entryData[pos++];
                                                    int rightTarget;
                                                    if ((rightTarget = entryData[pos++] & 0xff) != 255) {
                                                        keyLinks.addElement(new Integer(rightKey));
                                                        keyLinks.addElement(new Integer(rightTarget));
                                                    }
                                                    menu.setKeyCode(rightKey, 1);
                                                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                                                        byte itemType;
                                                        // Item types: 0 is a plain item, 1 a choice with
                                                        // option labels and images, and 4 an item set with
                                                        // kind 1 and code -1. Types 2 and 3 are read only to
                                                        // move pos past their bytes, and no item is added
                                                        // for them.
                                                        switch (itemType = entryData[pos++]) {
                                                            case 0: {
                                                                int itemTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                String itemLabel = getLabel((Object[]) gameState[14], menuNode,
                                                                        itemTextId, itemIndex);
                                                                pos = readImages(entryData, pos, 3, images, sprites);
                                                                Image[] itemImages = images[0];
                                                                Animator itemSprite = sprites[0];
                                                                int menuItemFlags;
                                                                // A flags byte of 255 is passed on as -1.
                                                                if ((menuItemFlags = entryData[pos++] & 0xff) == 255) {
                                                                    menuItemFlags = -1;
                                                                }
                                                                setMenuItem((Object[]) gameState[14], menuNode, menu, itemIndex,
                                                                        itemType, itemLabel, itemSprite, itemImages, menuItemFlags);
                                                                break;
                                                            }
                                                            case 1: {
                                                                int itemTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                String itemLabel = getLabel((Object[]) gameState[14], menuNode,
                                                                        itemTextId, itemIndex);
                                                                int optionPos = readImages(entryData, pos, 4, images, sprites);
                                                                Image[] itemImages = images[0];
                                                                Animator itemSprite = sprites[0];
                                                                byte optionCount;
                                                                // The option count is a signed byte, followed by a
                                                                // 4-byte text id per option and then one image
                                                                // reference per option.
                                                                String[] optionLabels = new String[optionCount = entryData[optionPos++]];
                                                                for (int optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                                                                    int optionTextId = (entryData[optionPos++] & 0xff) << 24
                                                                            | (entryData[optionPos++] & 0xff) << 16
                                                                            | (entryData[optionPos++] & 0xff) << 8
                                                                            | entryData[optionPos++] & 0xff;
                                                                    optionLabels[optionIndex] = getLabel((Object[]) gameState[14],
                                                                            menuNode, optionTextId, itemIndex);
                                                                }
                                                                pos = readImages(entryData, optionPos, optionCount, images, sprites);
                                                                Image[] optionImages = images[0];
                                                                Animator optionAnimator = sprites[0];
                                                                int menuItemFlags;
                                                                if ((menuItemFlags = entryData[pos++] & 0xff) == 255) {
                                                                    menuItemFlags = -1;
                                                                }
                                                                if (isVisible((Object[]) gameState[14], menuNode, itemIndex)) {
                                                                    // Sprites take priority: if either the item or its
                                                                    // options have an animation, the sprite variant is
                                                                    // used.
                                                                    if (itemSprite == null && optionAnimator == null) {
                                                                        menu.setChoiceItem(itemIndex, itemLabel, itemImages,
                                                                                optionLabels, optionImages, menuItemFlags);
                                                                        break;
                                                                    }
                                                                    menu.setChoiceItemSprites(itemIndex, itemLabel, itemSprite,
                                                                            optionLabels, optionAnimator, menuItemFlags);
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                int itemTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                getLabel((Object[]) gameState[14], menuNode, itemTextId, itemIndex);
                                                                pos = readImages(entryData, pos, 4, images, sprites);
                                                                pos++;
                                                                pos++;
                                                                pos++;
                                                                isVisible((Object[]) gameState[14], menuNode, itemIndex);
                                                                break;
                                                            }
                                                            case 3: {
                                                                pos++;
                                                                int firstTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                getLabel((Object[]) gameState[14], menuNode, firstTextId, itemIndex);
                                                                int secondTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                getLabel((Object[]) gameState[14], menuNode, secondTextId, itemIndex);
                                                                pos = readImages(entryData, pos, 3, images, sprites);
                                                                pos++;
                                                                pos++;
                                                                break;
                                                            }
                                                            case 4: {
                                                                int itemTextId = (entryData[pos++] & 0xff) << 24
                                                                        | (entryData[pos++] & 0xff) << 16
                                                                        | (entryData[pos++] & 0xff) << 8 | entryData[pos++] & 0xff;
                                                                String itemLabel = getLabel((Object[]) gameState[14], menuNode,
                                                                        itemTextId, itemIndex);
                                                                pos = readImages(entryData, pos, 1, images, sprites);
                                                                Image[] itemImages = images[0];
                                                                Animator itemSprite = sprites[0];
                                                                setMenuItem((Object[]) gameState[14], menuNode, menu, itemIndex, 1,
                                                                        itemLabel, itemSprite, itemImages, -1);
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // Phase 1 gives menus 7 and 8 the gameData[13] font
                                                    // and records the language menus in gameData[9] and
                                                    // gameData[10].
                                                    buildMenu((Object[]) gameState[14], menuNode, menu, 1);
                                                    int menuWidth = GameScreen.getScreenWidth();
                                                    int menuHeight = GameScreen.getScreenHeight();
                                                    int menuX = 0;
                                                    int menuY = 0;
                                                    // Menus with background style 4 or 5 are sized to
                                                    // their preferred size and centred in the screen
                                                    // minus one font height; other menus cover the whole
                                                    // screen. Example: a 240x320 screen with a 16 px
                                                    // font and a preferred size of 180x200 gives x 30
                                                    // and y 52.
                                                    if (isOpaqueMenu(menu)) {
                                                        int maxWidth = GameScreen.getScreenWidth();
                                                        int maxHeight = GameScreen.getScreenHeight() - GameScreen.getFontHeight();
                                                        menuWidth = menu.getPreferredWidth(maxWidth);
                                                        menuHeight = menu.getPreferredHeight(menuWidth, maxHeight);
                                                        menuX = maxWidth - menuWidth >> 1;
                                                        menuY = maxHeight - menuHeight >> 1;
                                                    }
                                                    menu.setPosition(menuX, menuY, menuWidth, menuHeight);
                                                    menu.setSelectedIndex(0);
                                                    ((Menu[]) gameState[3])[menuNode] = menu;
                                                    // Pairs are flattened as key, event, key, event.
                                                    if (keyLinks.size() > 0) {
                                                        short[] links = new short[keyLinks.size()];
                                                        for (int i = 0; i < keyLinks.size(); i++) {
                                                            links[i] = (short) ((Integer) keyLinks.elementAt(i)).intValue();
                                                        }
                                                        ((short[][]) gameState[4])[menuNode] = links;
                                                    }
                                                }
                                            }
                                            ((int[]) gameState[13])[8] = ((int[]) gameState[13])[8] + 1;
                                            stepTime = (int) (System.currentTimeMillis() - stepStart);
                                        } while (((int[]) gameState[13])[8] < ((int[]) gameState[13])[7] && stepTime < 50);
                                    }
                                    // Ends the frame, and the next frame continues the load where
                                    // [8] stopped.
                                    break;
                                }
                                // When the regular steps are done, sprites queued during them get
                                // a phase of their own: [7] becomes the queue length, [8]
                                // restarts, and render shows the bar as full.
                                if (!((boolean[]) gameState[15])[2]) {
                                    ((int[]) gameState[13])[7] = Animator.getPendingCount();
                                    if (((int[]) gameState[13])[7] > 0) {
                                        ((int[]) gameState[13])[8] = 0;
                                        ((boolean[]) gameState[15])[2] = true;
                                        break;
                                    }
                                }
                                applyMusicOption((Object[]) gameState[14], false);
                                // The load is finished: busy clears and the frame timer restarts
                                // before the target is entered below.
                                busy = false;
                                resetTimer();
                            }
                            // Entering the target: the old node is kept for the enter actions, and
                            // [1] is cleared so the loop ends unless a condition node sets a new
                            // target.
                            int previousScreen = ((int[]) gameState[13])[0];
                            ((int[]) gameState[13])[0] = ((int[]) gameState[13])[1];
                            ((int[]) gameState[13])[1] = -1;
                            // If the new node is already on the history stack, the stack is cut
                            // back to it, so reaching an earlier node by any route pops everything
                            // above it. Example: history 0, 4, 10 at depth 3, entering 4 sets
                            // depth to 1.
                            int depth = ((int[]) gameState[13])[6];
                            while (--depth >= 0) {
                                if (((short[]) gameState[11])[depth] == ((int[]) gameState[13])[0]) {
                                    ((int[]) gameState[13])[6] = depth;
                                    break;
                                }
                            }
                            int nextScreen = ((int[]) gameState[13])[0];
                            // These nodes ask for a fade-in, which starts when the loop ends.
                            if (nextScreen == 29 || nextScreen == 30 || nextScreen == 24 || nextScreen == 40
                                    || nextScreen == 39 || nextScreen == 38) {
                                ((boolean[]) gameState[15])[3] = true;
                            }
                            Menu.resetFocus();
                            // The node's range decides its kind: below the menu count it is a
                            // menu, then come the lists, then the conditions.
                            if (nextScreen < ((int[]) gameState[13])[2]) {
                                gameState[16] = ((Menu[]) gameState[3])[nextScreen];
                                // [15][0] is true after a forward event, so moving forward opens
                                // at item 0 and going back restores the stored selection.
                                if (((boolean[]) gameState[15])[0]) {
                                    ((Menu) gameState[16]).setSelectedIndex(0);
                                } else {
                                    ((Menu) gameState[16]).setSelectedIndex(((byte[]) gameState[2])[((int[]) gameState[13])[0]] & 0xff);
                                }
                                // Phase 2 refreshes toggle frames and rebuilds menus 13 and 14
                                // before the menu is reset.
                                buildMenu((Object[]) gameState[14], nextScreen, (Menu) gameState[16], 2);
                                ((Menu) gameState[16]).reset();
                                buildMenu((Object[]) gameState[14], nextScreen, (Menu) gameState[16], 3);
                                ((boolean[]) gameState[15])[1] = isSelectable(nextScreen);
                            } else if (nextScreen < ((int[]) gameState[13])[2] + ((int[]) gameState[13])[4]) {
                                // List and condition cells are parsed at startup; the null checks
                                // parse them again only if a slot is empty.
                                if (((short[][]) gameState[5])[nextScreen - ((int[]) gameState[13])[3]] == null) {
                                    loadListNode(gameState, nextScreen);
                                }
                                gameState[9] = ((short[][]) gameState[5])[nextScreen - ((int[]) gameState[13])[3]];
                                ((boolean[]) gameState[15])[1] = isSelectable(nextScreen);
                            } else {
                                if (((short[][]) gameState[6])[nextScreen - ((int[]) gameState[13])[5]] == null) {
                                    loadConditionNode(gameState, nextScreen);
                                }
                                gameState[10] = ((short[][]) gameState[6])[nextScreen - ((int[]) gameState[13])[5]];
                                ((boolean[]) gameState[15])[1] = false;
                            }
                            Object[] enterData = (Object[]) gameState[14];
                            int enteredScreen = ((int[]) gameState[13])[0];
                            Menu enteredMenu = (Menu) gameState[16];
                            // Enter actions. Node 0 clears the level-active flag and saves
                            // settings when coming from 4 or 20. Node 10 sends command 6 and
                            // clears the flag. Node 17 gives its timer 5000 ms. Node 24 sets the
                            // flag and sends command 7.
                            switch (enteredScreen) {
                                case 0:
                                    ((boolean[]) enterData[17])[5] = false;
                                    if (previousScreen != 4 && previousScreen != 20) {
                                        break;
                                    }
                                    saveSettings(enterData);
                                    break;
                                case 10:
                                    GameScreen.getGameState().onCommand(6);
                                    ((boolean[]) enterData[17])[5] = false;
                                    break;
                                case 17:
                                    ((int[]) enterData[6])[0] = 5000;
                                    break;
                                case 24:
                                    ((boolean[]) enterData[17])[5] = true;
                                    GameScreen.getGameState().onCommand(7);
                                    break;
                                default:
                                    break;
                            }
                            // [17][1] is set when the link screen closes after an address was
                            // opened; it skips the music change for one entry.
                            if (((boolean[]) enterData[17])[1]) {
                                ((boolean[]) enterData[17])[1] = false;
                            } else {
                                // A node whose music id matches [6][2] keeps the current track
                                // playing, and -1 stops music. Stopping music on a load sets
                                // [6][2] to -1, so the track starts again after loading.
                                int music = -1;
                                switch (enteredScreen) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 13:
                                    case 14:
                                    case 17:
                                    case 18:
                                        music = 327680;
                                        break;
                                    case 24:
                                        // A level screen plays one track for PizzaScreen, another
                                        // for a Config, and none when the screen is missing.
                                        if (((Object[]) enterData[1])[0] instanceof PizzaScreen) {
                                            music = 393216;
                                            break;
                                        }
                                        if (isBonusLevel((Object[]) enterData[1])) {
                                            music = 393217;
                                        }
                                        break;
                                    case 29:
                                        music = 327682;
                                        break;
                                    case 30:
                                        music = 327681;
                                        break;
                                    default:
                                        music = -1;
                                        break;
                                }
                                if (music == -1) {
                                    GameScreen.stopMusic();
                                } else if (music != ((int[]) enterData[6])[2]) {
                                    GameScreen.playMusic(music, -1);
                                }
                                ((int[]) enterData[6])[2] = music;
                            }
                            // gameData[7] is the menu that events 10, 12, 16 and 18 read toggle
                            // frames from, and [6][1] is the last entered node, which
                            // drawLoadingScreen checks.
                            enterData[7] = enteredMenu;
                            ((int[]) enterData[6])[1] = enteredScreen;
                            // Condition node: the case decides the outcome, handleEvent sends
                            // cells[0] when it is true and cells[1] when it is false, and the loop
                            // then processes any new target.
                            if (gameState[10] != null) {
                                Object[] conditionData = (Object[]) gameState[14];
                                boolean handled;
                                switch (((int[]) gameState[13])[0]) {
                                    case 31:
                                        // Node 31 is true while no language is stored.
                                        handled = ((int[]) conditionData[6])[3] == -1;
                                        break;
                                    case 32:
                                        handled = ((Trial) conditionData[11]).onCommand(2);
                                        break;
                                    case 33:
                                        handled = true;
                                        break;
                                    case 34:
                                        // chooseOption with 2 resets the choice flags and returns
                                        // false, so node 34 takes its second cell.
                                        handled = chooseOption((Object[]) conditionData[2], 2);
                                        break;
                                    case 35:
                                        handled = ((Trial) conditionData[11]).onCommand(3);
                                        break;
                                    case 36:
                                        handled = ((Trial) conditionData[11]).onCommand(5);
                                        break;
                                    case 37:
                                        // Node 37 is true while an achievement is waiting in the
                                        // tracker.
                                        handled = AchievementTracker.getInstance().pollPending() != -1;
                                        break;
                                    case 38: {
                                        Object[] screenData = (Object[]) conditionData[1];
                                        boolean finished;
                                        // Node 38 is true only when the level screen reports
                                        // success and cooking accepts the encoded level code.
                                        if (screenData[0] != null) {
                                            if (screenData[0] instanceof PizzaScreen) {
                                                finished = ((PizzaScreen) screenData[0]).isLevelPassed();
                                            } else if (screenData[0] instanceof Config && ((Config) screenData[0]).getResult() == 1) {
                                                finished = true;
                                            } else {
                                                finished = false;
                                            }
                                        } else {
                                            finished = false;
                                        }
                                        handled = finished
                                                ? ((Cooking) conditionData[16]).enter(getLevelCode((Object[]) conditionData[1]))
                                                : false;
                                        break;
                                    }
                                    case 39:
                                        // Node 39 is true only the first time, when cooking starts
                                        // its intro with -1.
                                        if (!Cooking.introSeen) {
                                            Cooking.introSeen = true;
                                            ((Cooking) conditionData[16]).enter(-1);
                                            handled = true;
                                            break;
                                        }
                                        handled = false;
                                        break;
                                    case 40:
                                        handled = ((Cooking) conditionData[16]).advance();
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                                if (handled) {
                                    handleEvent(gameState, ((short[]) gameState[10])[0]);
                                    continue;
                                }
                                handleEvent(gameState, ((short[]) gameState[10])[1]);
                            }
                            continue;
                        }
                        // No target is left: on node 24 any pending cache pages load now, then the
                        // timer restarts and the loop ends.
                        if (((int[]) gameState[13])[0] == 24) {
                            AnimationCache.loadPendingPages();
                        }
                        resetTimer();
                        break;
                    }
                    ((int[]) gameState[13])[12] = -1;
                    // Also reached when a load has just started: the fade-out is marked idle, and
                    // if the entered node asked for one, a 250 ms fade-in begins.
                    if (((boolean[]) gameState[15])[3]) {
                        ((int[]) gameState[13])[13] = 250;
                        ((boolean[]) gameState[15])[3] = false;
                    } else {
                        ((int[]) gameState[13])[13] = -1;
                    }
                } else {
                    ((int[]) gameState[13])[12] = 250;
                }
            } else {
                // No switch is pending. The screen's update result is an event (-1 none, -2 follow
                // the list, -3 back, 0 or more a graph event), handled before the menu updates.
                handleEvent(gameState, updateScreen((Object[]) gameState[14], ((int[]) gameState[13])[0], deltaTime));
                if (gameState[16] != null) {
                    // The selection is stored every frame, so a menu returned to by a back event
                    // reopens on the same item.
                    int[] result = ((Menu) gameState[16]).update(deltaTime);
                    ((byte[]) gameState[2])[((int[]) gameState[13])[0]] = (byte) ((Menu) gameState[16]).getSelectedIndex();
                    if (result != null) {
                        // A result starting with 1 carries an item event; one starting with 0
                        // carries a key code.
                        if (result[0] == 1) {
                            handleEvent(gameState, result[1]);
                        } else if (result[0] == 0) {
                            boolean linked = false;
                            short[] keyLinks;
                            // Each pair is (key, event), and every matching pair fires. If none
                            // matches, a key whose action is 2 sends a back event.
                            if ((keyLinks = ((short[][]) gameState[4])[((int[]) gameState[13])[0]]) != null) {
                                int i = 0;
                                while (i < keyLinks.length) {
                                    short key = keyLinks[i++];
                                    short target = keyLinks[i++];
                                    if (key == result[1]) {
                                        handleEvent(gameState, target);
                                        linked = true;
                                    }
                                }
                            }
                            if (!linked) {
                                if (GameScreen.getKeyAction(result[1]) == 2) {
                                    handleEvent(gameState, -3);
                                }
                            }
                        }
                    }
                }
            }

            // Once -1, progress is never computed again.
            if (progress != -1) {
                Object[] current = this.state;
                // Example: 3 of 12 steps done gives 25, which render draws as 62 percent.
                progress = busy ? ((int[]) current[13])[8] * 100 / ((int[]) current[13])[7] : -1;
            }
        }
    }

    /**
     * Registers each entry of the resource registry with GameScreen. Format: a count byte, then
     * for each entry an id byte, a 4-byte text id, a 4-byte image id (-1 for none) and a type
     * byte, 10 bytes in all. The count is signed, so values above 127 register nothing.
     */
    private void loadResources() {
        if (resourcesLoaded) {
            return;
        }

        byte[] registry = GameScreen.loadResource(5570567);
        int offset = 0;
        byte entryCount = registry[offset++];

        while (entryCount > 0) {
            byte id = registry[offset++];
            Image image = null;

            int textId = ((registry[offset++] & 0xFF) << 24) |
                    ((registry[offset++] & 0xFF) << 16) |
                    ((registry[offset++] & 0xFF) << 8) |
                    (registry[offset++] & 0xFF);

            int imageId = ((registry[offset++] & 0xFF) << 24) |
                    ((registry[offset++] & 0xFF) << 16) |
                    ((registry[offset++] & 0xFF) << 8) |
                    (registry[offset++] & 0xFF);

            int type = registry[offset++];

            if (imageId != -1) {
                // Animator.loadImage is tried first, and GameScreen.loadImage only when it returns
                // null.
                image = Animator.loadImage(imageId);

                if (image == null) {
                    image = GameScreen.loadImage(imageId);
                }
            }

            GameScreen.registerItem(id, textId, image, type);

            entryCount--;
        }

        resourcesLoaded = true;
    }

    /**
     * Draws one of: the startup bar, the bar for the first node load, the loading screen, or the
     * current node's screen with its menu, secret popup and fade on top.
     */
    public final void render(Graphics graphics) {
        if (this.started) {
            // Startup fills the first half of the bar; for example, step 3 of 6 shows 25 percent.
            drawProgressBar(graphics, this.stepIndex * 50 / this.stepCount);
            return;
        }
        if (this.state != null) {
            // The first node load fills the second half, from 50 to 100 percent.
            if (this.progress != -1) {
                drawProgressBar(graphics, 50 + this.progress / 2);
                return;
            }
            Object[] gameState = this.state;
            if (busy) {
                int progressPercentage = 0;
                // During the sprite phase progressPercentage is still 0, so the bar is drawn at
                // 100.
                if (((boolean[]) gameState[15])[2]) {
                    drawLoadingScreen((Object[]) gameState[14], graphics,
                            100 + progressPercentage / ((int[]) gameState[13])[7],
                            ((byte[]) gameState[1])[((int[]) gameState[13])[1]]);
                    return;
                }
                progressPercentage = ((int[]) gameState[13])[8] * 100 / ((int[]) gameState[13])[7];
                // Loads targeting nodes 37, 38 and 39 always show an empty bar.
                if (((int[]) gameState[13])[1] == 38 || ((int[]) gameState[13])[1] == 39 || ((int[]) gameState[13])[1] == 37) {
                    progressPercentage = 0;
                }
                drawLoadingScreen((Object[]) gameState[14], graphics, progressPercentage,
                        ((byte[]) gameState[1])[((int[]) gameState[13])[1]]);
                return;
            }
            Object[] interfaceState = (Object[]) gameState[14];
            // Screen painting depends on the current node; menu-only nodes paint nothing here.
            switch (((int[]) gameState[13])[0]) {
                case 16:
                    // Node 16 shows the gameData[3] sprite centred on a filled screen, and node 17
                    // the gameData[14] image, with anchor 3 meaning horizontal and vertical
                    // centre.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                    ((Animator) interfaceState[3]).paintAt(graphics, GameScreen.getScreenWidth() >> 1,
                            GameScreen.getScreenHeight() >> 1);
                    break;
                case 17:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                    graphics.drawImage((Image) interfaceState[14], GameScreen.getScreenWidth() >> 1,
                            GameScreen.getScreenHeight() >> 1, 3);
                    break;
                case 18:
                case 25: {
                    Object[] choiceState = (Object[]) interfaceState[2];
                    if (choiceState[2] != null) {
                        ((Menu) choiceState[2]).paint(graphics, 0, 0);
                    }
                    break;
                }
                case 20:
                    // currentIndex -1 shows the error page and -2 the info page. Otherwise the
                    // link page is drawn, with side arrows when there is more than one link.
                    if (MenuLayout.currentIndex < 0) {
                        if (MenuLayout.currentIndex == -1) {
                            MenuLayout.errorPage.paint(graphics, 0, 0);
                        }

                        if (MenuLayout.currentIndex == -2) {
                            MenuLayout.infoPage.paint(graphics, 0, 0);
                        }
                        break;
                    }
                    if (MenuLayout.currentPage != null) {
                        int offsetX = 0;
                        if (MenuLayout.linkCount > 1) {
                            // Room is left on the left for the arrow when arrows are drawn.
                            offsetX = MenuLayout.rightIcon.getWidth() + 5;
                        }

                        MenuLayout.currentPage.paint(graphics, offsetX, 0);
                        if (MenuLayout.currentIndex > -1 && MenuLayout.linkCount > 1) {
                            // bounce steps from 0 to 4 every 120 ms of bounceTime and pushes the
                            // arrows outward; anchors 6 and 10 are vertical centre with left and
                            // right. Example: a bounceTime of 500 gives 4.
                            int bounce = MenuLayout.bounceTime / 120 % 5;
                            graphics.drawImage(MenuLayout.leftIcon, 5 - bounce, GameScreen.getScreenHeight() / 2, 6);
                            graphics.drawImage(MenuLayout.rightIcon, GameScreen.getScreenWidth() - 5 + bounce,
                                    GameScreen.getScreenHeight() / 2, 10);
                        }
                    }
                    break;
                case 21:
                case 22:
                case 23:
                case 26:
                case 27: {
                    Trial trial = (Trial) interfaceState[11];
                    // Trial nodes paint only while the trial is enabled and has a screen.
                    if (trial.enabled && trial.currentScreen != null) {
                        trial.currentScreen.paint(graphics, 0, 0);
                    }
                    break;
                }
                case 24: {
                    Object[] screenData = (Object[]) interfaceState[1];
                    if (screenData[0] != null) {
                        ((BaseScreen) screenData[0]).paint(graphics);
                    }
                    break;
                }
                case 29:
                    ((MapScreen) interfaceState[4]).drawMap(graphics);
                    break;
                case 30:
                    ((Cooking) interfaceState[16]).paint(graphics);
                    break;
                default:
                    break;
            }

            // The menu layer fills the whole screen first, with one colour for style 4 and 5 menus
            // and another for the rest, so a node with a menu hides the screen painting above.
            if (gameState[16] != null && ((int[]) gameState[13])[0] != -1) {
                Object[] overlayState = (Object[]) gameState[14];
                int menuIndex = ((int[]) gameState[13])[0];
                Menu menu = (Menu) gameState[16];
                if (isOpaqueMenu(menu)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                } else {
                    graphics.setColor(5050889);
                    graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                }
                menu.paint(graphics);
                // The secret popup in gameData[8] is drawn only over node 0.
                if (menuIndex == 0 && overlayState[8] != null) {
                    ((Menu) overlayState[8]).paint(graphics);
                }
            }

            // fadeAlpha comes from the running timer. Fade-out at 100 ms left gives 255*150/250 =
            // 153, and fade-in at 100 gives 102. A finished fade-out at 0 draws fully opaque until
            // the switch.
            if (((int[]) gameState[13])[12] >= 0 || ((int[]) gameState[13])[13] > 0) {
                fadeColor = 197379;
                if (((int[]) gameState[13])[12] >= 0) {
                    fadeAlpha = 255 * (250 - ((int[]) gameState[13])[12]) / 250;
                } else {
                    fadeAlpha = 255 * ((int[]) gameState[13])[13] / 250;
                }
            }

            // drawFade does nothing at alpha 0 and resets alpha after drawing.
            drawFade(graphics);
        }
    }

    /**
     * Keys are ignored during loads, startup and fades. Otherwise the current menu gets the key
     * first, and then the current node may handle it too.
     */
    public final void onKeyEvent(int keyCode, int eventType) {
        if (busy) {
            return;
        }

        if (started) {
            return;
        }

        if (state != null) {
            Object[] gameState = state;
            if (!busy) {
                if (((int[]) gameState[13])[12] >= 0 || ((int[]) gameState[13])[13] > 0) {
                    return;
                }

                if (gameState[16] != null) {
                    ((Menu) gameState[16]).handleKey(keyCode, eventType);
                }

                if (gameState[14] != null) {
                    Object[] gameData = (Object[]) gameState[14];
                    int menuState = ((int[]) gameState[13])[0];
                    int mappedKey = GameScreen.mapKeyCode(keyCode);
                    // Confirm is a mapped key of 53 with event type 0, or an event type 3 whose
                    // key action is 0.
                    boolean isConfirm = eventType == 0 && mappedKey == 53
                            || eventType == 3 && GameScreen.getKeyAction(keyCode) == 0;

                    switch (menuState) {
                        case 0:
                            // The sequence is tracked only on event type 0 and only when text 16
                            // exists; gameData[5] and the counter [6][4] form a ring buffer of the
                            // last five keys.
                            if (eventType == 0 && GameScreen.getText(16) != null) {
                                if (gameData[5] == null) {
                                    gameData[5] = new int[secretKeys.length];
                                }

                                // ring buffer of the last keys, compared against the secret key sequence
                                ((int[]) gameData[5])[((int[]) gameData[6])[4] % secretKeys.length] = mappedKey;

                                // The index (count + 1 + i) mod 5 walks from the oldest key to the
                                // newest. On the fifth press the count is 4, so the key lands at
                                // index 4 and indices 0 to 4 are compared with secretKeys 0 to 4.
                                boolean mismatch = false;
                                for (int i = 0; i < secretKeys.length && !mismatch; i++) {
                                    if (((int[]) gameData[5])[(((int[]) gameData[6])[4] + i + 1) % secretKeys.length] != secretKeys[i]) {
                                        mismatch = true;
                                    }
                                }

                                if (!mismatch) {
                                    secretUnlocked = true;

                                    // The popup is three quarters of the width and of the height
                                    // minus one font height, centred. On 240x320 with a 16 px font
                                    // it is 180x224 at (30, 48).
                                    int width = GameScreen.getScreenWidth() - (GameScreen.getScreenWidth() >> 2);
                                    int height = GameScreen.getScreenHeight() - (GameScreen.getScreenHeight() >> 2)
                                            - GameScreen.getFontHeight();
                                    int x = GameScreen.getScreenWidth() - width >> 1;
                                    int y = GameScreen.getScreenHeight() - height >> 1;
                                    ((int[]) gameData[6])[5] = 2000;

                                    // updateScreen counts the 2000 ms in [6][5] down and then
                                    // disposes this popup.
                                    gameData[8] = new Menu();
                                    ((Menu) gameData[8]).init(1, 1, 3);
                                    ((Menu) gameData[8]).setItem(0, 1, GameScreen.readString(17), null, -1);
                                    ((Menu) gameData[8]).setKeyCode(1, 0);
                                    ((Menu) gameData[8]).setStyle(4);
                                    ((Menu) gameData[8]).setPosition(x, y, width, height);
                                }

                                ((int[]) gameData[6])[4] = ((int[]) gameData[6])[4] + 1;
                            }
                            break;
                        case 8:
                            // On the language menu, either of two mapped keys shows the second
                            // column of the selected language row as status text.
                            if (eventType == 0 && (mappedKey == 50 || mappedKey == 56)) {
                                int selected = ((Menu) gameData[9]).getSelectedIndex();
                                GameScreen.setStatusText(GameScreen.getLanguages()[selected][1]);
                                return;
                            }
                            break;
                        case 16:
                        case 17:
                            // Confirm sets the splash timer to 0; updateScreen moves on once the
                            // timer drops below 0 after the next tick.
                            if (isConfirm) {
                                ((int[]) gameData[6])[0] = 0;
                                return;
                            }
                            break;
                        case 18:
                        case 25: {
                            Object[] choiceState = (Object[]) gameData[2];
                            // Choice nodes hand keys to the shown score menu and stop here.
                            if (choiceState[2] != null) {
                                ((Menu) choiceState[2]).handleKey(keyCode, eventType);
                            }
                            return;
                        }
                        case 19:
                            return;
                        case 20:
                            if (MenuLayout.currentPage != null) {
                                if (MenuLayout.entries != null) {
                                    // Only event type 0 gives a layout key. One key moves the
                                    // selection back, wrapping to the last entry, and the other
                                    // moves it forward, wrapping to 0; the page also gets the raw
                                    // key.
                                    int layoutKey = 0;
                                    if (eventType == 0) {
                                        layoutKey = GameScreen.mapKeyCode(keyCode);
                                    }
                                    if (MenuLayout.currentIndex >= 0) {
                                        if (layoutKey == 52) {
                                            if (--MenuLayout.selection < 0) {
                                                MenuLayout.selection = MenuLayout.entries.length - 1;
                                            }
                                        } else if (layoutKey == 54 && ++MenuLayout.selection > MenuLayout.entries.length - 1) {
                                            MenuLayout.selection = 0;
                                        }
                                    }
                                }
                                MenuLayout.currentPage.handleKey(keyCode, eventType);
                            }
                            return;
                        case 21:
                        case 22:
                        case 23:
                        case 26:
                        case 27: {
                            // Trial nodes pass keys on only while the trial is enabled, not
                            // finished and has a screen.
                            Trial trial = (Trial) gameData[11];
                            if (trial.enabled && !trial.finished) {
                                if (trial.currentScreen != null) {
                                    trial.currentScreen.handleKey(keyCode, eventType);
                                }
                                return;
                            }
                            return;
                        }
                        case 24: {
                            Object[] screenData = (Object[]) gameData[1];
                            // Event type 2 is not passed to the level screen. Event type 3 also
                            // queues the raw key code in [1][0], which tickLevelScreen consumes.
                            if (eventType != 2) {
                                if (screenData[0] != null && ((BaseScreen) screenData[0]).handleKey(keyCode, eventType)) {
                                    ((BaseScreen) screenData[0]).updateSoftKeys();
                                }
                                if (eventType == 3) {
                                    ((int[]) screenData[1])[0] = keyCode;
                                }
                            }
                            return;
                        }
                        case 29:
                            ((MapScreen) gameData[4]).handleKey(keyCode, eventType);
                            return;
                        case 30:
                            ((Cooking) gameData[16]).onKey(keyCode, eventType);
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by the platform layer with a state key. Key 1 makes the level screen raise event 5
     * and forces the music to restart; key 5 makes the next screen update return event 0.
     */
    public final void onStateChange(int key) {
        if (started) {
            return;
        }

        if (state != null) {
            if (key == 1) {
                Object[] gameData = (Object[]) state[14];
                ((boolean[]) gameData[17])[0] = true;
                ((int[]) gameData[6])[2] = -1;
            } else if (key == 5) {
                ((boolean[]) ((Object[]) state[14])[17])[6] = true;
            }
        }

        resetTimer();
    }

    /**
     * Returns a single table titled by text 50. loadHighScores sizes the tables from this length,
     * so scoreInfo[0] is 1 and buildChoiceMenu builds no table list.
     */
    public final String[][] getScoreTables() {
        String[][] tables = new String[1][];
        tables[0] = new String[]{GameScreen.readString(50)};
        return tables;
    }

    /**
     * Formats the score as a plain decimal number.
     */
    public final String formatScore(int score) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        return buffer.append(score).toString();
    }

    /**
     * Switches the text language and reloads the resource registry. Once loaded, it also disposes
     * every built menu so their labels are rebuilt.
     */
    private void changeLanguage(int language) {
        if (this.loaded) {
            Object[] gameState = this.initState;

            int slot = ((int[]) gameState[13])[2];
            while (--slot >= 0) {
                clearSlot(gameState, slot);
            }

            // Outside node 24, the current node is queued again as target and current becomes -1.
            // The next update then re-enters it, rebuilding its menu without unloading any group.
            if (((int[]) gameState[13])[0] != 24) {
                if (((int[]) gameState[13])[1] == -1) {
                    ((int[]) gameState[13])[1] = ((int[]) gameState[13])[0];
                }

                ((int[]) gameState[13])[0] = -1;

                busy = false;
            }
        }

        GameScreen.setLanguage(language);
        this.resourcesLoaded = false;
        loadResources();
    }

    /**
     * The bar is half the screen width (88 per 176 px) and screen height*8/208 high, but at least
     * 5, centred, with a 2 px margin around the fill. On 240x320 it is 120x12 at (60, 154), and 50
     * percent fills 58 px.
     */
    private static void drawProgressBar(Graphics graphics, int percent) {
        int baseWidth = 88;
        int baseHeight = 208;
        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();

        // Set fill color for background
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Calculate progress bar dimensions
        int barWidth = baseWidth * screenWidth / 176;
        int barHeight = (screenHeight << 3) / baseHeight;
        if (barHeight < 5) {
            barHeight = 5;
        }

        int barX = (screenWidth - barWidth) >> 1;
        int barY = (screenHeight - barHeight) >> 1;

        // Calculate fill width based on percent
        int fillWidth = (percent * (barWidth - 4)) / 100;

        // Draw border
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);

        // Draw fill
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }

    /**
     * Fills the game-data array. Slots: [0] loading banner, [1] level data, [2] choice state, [3]
     * splash sprite, [4] MapScreen, [5] key ring buffer, [6] ints, [7] entered menu, [8] secret
     * popup, [9] and [10] language menus, [11] Trial, [12] loading caption, [13] small font, [14]
     * splash image, [15] this game, [16] Cooking, [17] flags.
     */
    private static void initGameData(Object[] gameData, DCPizza game, Object[] focusedFont, Object[] normalFont, Object[] selectedFont) {
        // [6]: [0] splash timer, [1] last entered node, [2] playing music id, [3] language (-1 for
        // none), [4] key counter, [5] popup timer. [17]: [0] state-1 pending, [1] skip music once,
        // [2] links visited, [3] links exist, [4] trial flag, [5] level active, [6] state-5
        // pending, [7] resume level.
        gameData[6] = new int[6];
        gameData[17] = new boolean[8];
        ((int[]) gameData[6])[0] = 3000;
        ((int[]) gameData[6])[2] = -1;
        ((int[]) gameData[6])[3] = -1;
        ((boolean[]) gameData[17])[2] = false;
        ((boolean[]) gameData[17])[4] = false;
        gameData[15] = game;

        // Level data: [0] the level screen, [1] ints ([0] queued key, [1] mode, [2] pending mode,
        // [3] section, [4] offset, [5] level code, [6] stars, [7] bonus mode), and [2] a finish
        // flag. The pending mode starts at 0, so the first level tick applies mode 0.
        Object[] uiData = new Object[3];
        uiData[1] = new int[8];
        uiData[2] = new boolean[1];
        ((int[]) uiData[1])[0] = -1;
        messages = new Vector(10);
        gameData[1] = uiData;

        // A descriptor built from a small plain system font alone, with no image or stream; events
        // 21 and 22 set the slot back to null.
        try {
            Object[] fontData = new Object[10];
            Menu.loadFont(fontData, null, null, Font.getFont(32, 0, 8), 0, -1);
            gameData[13] = fontData;
        } catch (IOException ignored) {
        }

        yellowFont = focusedFont;
        whiteFont = selectedFont;

        gameData[16] = new Cooking();
        ((boolean[]) gameData[17])[3] = GameScreen.getText(5) != null;
        gameData[2] = GameScreen.getSaveData();
        // [17][4] starts as whether the trial is enabled; later trial updates overwrite it with
        // whether their result is 4.
        gameData[11] = GameScreen.getGameState();
        ((boolean[]) gameData[17])[4] = (((Trial) gameData[11]).enabled ? 4 : 2) == 4;
        ((Trial) gameData[11]).onCommand(2);

        byte[] recordData;
        if ((recordData = GameScreen.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(recordData);
                new DataInputStream(stream).read();
            } catch (IOException ignored) {
            }
        }

        ((int[]) gameData[6])[2] = -1;
        // Text 7 keeps the platform's current language, and a single language is stored as 0;
        // otherwise [6][3] stays -1 and node 31 leads to language selection.
        if (GameScreen.getText(7) != null) {
            ((int[]) gameData[6])[3] = GameScreen.getLanguageIndex();
        } else if (GameScreen.getLanguages().length == 1) {
            ((int[]) gameData[6])[3] = 0;
        }

        byte[] settings;
        // Settings record: byte 0 is the language, byte 2 vibration and byte 3 the links-visited
        // flag. changeLanguage runs here before loaded is set.
        if ((settings = GameScreen.loadRecord("settings")) != null) {
            ((int[]) gameData[6])[3] = settings[0];
            ((DCPizza) gameData[15]).changeLanguage(((int[]) gameData[6])[3]);
            GameScreen.setVibrationEnabled(settings[2] == 1);
            ((boolean[]) gameData[17])[2] = settings[3] == 1;
        }

        loadTexts(gameData);
        gameData[4] = new MapScreen();
        ((boolean[]) gameData[17])[7] = false;
        // Creates the achievement popup, unlocked and locked sprites once during setup.
        AchievementTracker.getInstance();
        AchievementTracker.createPopupSprite();
        AchievementTracker.getInstance();
        AchievementTracker.createUnlockedSprite();
        AchievementTracker.getInstance();
        AchievementTracker.createLockedSprite();
    }

    /**
     * Reads the loading caption into slot 12 and the hint text; both are read again after a
     * language change.
     */
    private static void loadTexts(Object[] data) {
        data[12] = GameScreen.readString(57);
        hintText = GameScreen.readString(243);
    }

    /**
     * Advances the current node's screen and returns an event for handleEvent: -1 for nothing, -2
     * to follow the list node, -3 for back, or a graph event id.
     */
    private static int updateScreen(Object[] data, int id, int elapsedTime) {
        // skipUpdate is set on every node except while a level is active.
        if (!((boolean[]) data[17])[5]) {
            skipUpdate = true;
        }

        // The state-5 flag is consumed here and turned into event 0 once.
        if (((boolean[]) data[17])[6]) {
            ((boolean[]) data[17])[6] = false;
            return 0;
        }

        // The state-1 flag is always cleared, but it gives event 5 only on node 24.
        if (((boolean[]) data[17])[0]) {
            ((boolean[]) data[17])[0] = false;
            if (id == 24) {
                return 5;
            }
        }

        switch (id) {
            case 16:
            case 17: {
                int[] timers = (int[]) data[6];

                // Splash nodes move on once their timer drops below 0; for example, 3000 ms at 40
                // ms per frame ends on the 76th update.
                timers[0] -= elapsedTime;
                if (((int[]) data[6])[0] < 0) {
                    return -2;
                }
                break;
            }
            case 18:
                // Node 18 goes back when the choice screen is done, while nodes 25 and 28 follow
                // their list node.
                if (updateChoice((Object[]) data[2], elapsedTime) != 0) {
                    return -3;
                }
                break;
            case 20: {
                // Link node: selected 0 keeps the node, 1 means an address was opened, and 2 means
                // the pages were closed. With no links it leaves at once.
                skipUpdate = true;
                int closeMode = 0;

                int selected;
                MenuLayout.bounceTime += elapsedTime;
                if (MenuLayout.links.length == 0) {
                    selected = 2;
                } else {
                    Menu menu = null;
                    // selection 0 or more picks a link page, -1 the error page and -2 the info
                    // page.
                    if (MenuLayout.selection >= 0) {
                        menu = MenuLayout.entries[MenuLayout.selection];
                    } else if (MenuLayout.selection == -1) {
                        menu = MenuLayout.errorPage;
                    } else if (MenuLayout.selection == -2) {
                        menu = MenuLayout.infoPage;
                    }

                    // When selection points at a page other than the shown one, that page becomes
                    // current and is reset; updates happen only once they match.
                    if (MenuLayout.currentPage != null && MenuLayout.currentPage == menu) {
                        int[] actionBuffer;
                        if ((actionBuffer = MenuLayout.currentPage.update(elapsedTime)) != null) {
                            // On the info page any action returns to the link it came from, and on
                            // the error page any action closes.
                            if (MenuLayout.currentIndex < 0) {
                                if (MenuLayout.currentIndex == -2) {
                                    MenuLayout.selection = MenuLayout.returnIndex;
                                } else {
                                    closeMode = 2;
                                }
                            } else if (actionBuffer[1] == MenuLayout.openKey) {
                                // A nolink entry opens the info page, remembering the current
                                // index. Otherwise the address goes to the platform, and a failure
                                // shows the error page.
                                if ((MenuLayout.pendingUrl = MenuLayout.links[MenuLayout.currentIndex]).equals("nolink")) {
                                    MenuLayout.returnIndex = MenuLayout.currentIndex;
                                    MenuLayout.selection = -2;
                                } else {
                                    boolean opened = MainMidlet.platformOpen(MenuLayout.pendingUrl);

                                    if (opened) {
                                        closeMode = 1;
                                    } else {
                                        MenuLayout.selection = -1;
                                    }
                                }
                            } else {
                                closeMode = 2;
                            }
                        }
                    } else {
                        MenuLayout.currentIndex = MenuLayout.selection;
                        MenuLayout.currentPage = menu;
                        menu.reset();
                    }

                    // Closing resets the indexes and releases every page and icon, so entering
                    // node 20 again runs its load step anew.
                    if (closeMode != 0) {
                        MenuLayout.currentIndex = 0;
                        MenuLayout.selection = 0;
                        GameScreen.clearDisplayedItem();
                        MenuLayout.currentPage = null;
                        MenuLayout.entries = null;
                        MenuLayout.errorPage = null;
                        MenuLayout.infoPage = null;
                        MenuLayout.leftIcon = null;
                        MenuLayout.rightIcon = null;
                    }

                    selected = closeMode;
                }

                // Closing after opening an address sets [17][1], so the music is left alone on the
                // next entry.
                if (selected != 0) {
                    if (selected == 1) {
                        ((boolean[]) data[17])[1] = true;
                    }

                    return -3;
                }
                break;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                int result;
                // A trial result other than 0 ends the trial node: node 23 goes back, and the
                // others follow their list node.
                if ((result = ((Trial) data[11]).update(elapsedTime)) != 0) {
                    ((boolean[]) data[17])[4] = result == 4;

                    if (id == 23) {
                        return -3;
                    }

                    return -2;
                }
                break;
            }
            case 24: {
                ((boolean[]) data[17])[7] = false;

                int result;
                // Level result 1 gives event 5, 101 means the run is finished (event 7), 102 gives
                // event 8 and 4 gives event 4. Each of these first reports achievement counters.
                if ((result = tickLevelScreen((Object[]) data[1], elapsedTime)) == 1) {
                    reportStats(data);
                    return 5;
                }
                if (result == 101) {
                    Object[] screenData = (Object[]) data[1];
                    ((MapScreen) data[4]).recordResult(screenData[0] != null ? ((BaseScreen) screenData[0]).getResult() : 0);

                    reportStats(data);

                    // Unless the secret is unlocked, the map's total score enters the first table;
                    // scoreInfo[2] is reset to that table, and [4] receives the rank or -1.
                    if (!secretUnlocked) {
                        int score = ((MapScreen) data[4]).getTotalScore();
                        int[] entry = {score};
                        scoreInfo[2] = 0;
                        int rank = 6;
                        int[] newEntry = new int[1];
                        for (int i = 0; i < entry.length; i++) {
                            newEntry[i] = entry[i];
                        }
                        int position;
                        // insert into the sorted top-five table of the first score list
                        if (newEntry[0] > highScores[0][4][0]) {
                            // Example: for 90, 70, 50, 30, 10 and a new 60, entries 10, 30 and 50
                            // shift down and rank goes from 6 to 3. The score then lands at index
                            // 2, giving 90, 70, 60, 50, 30, and 10 drops into slot 5, which is not
                            // saved.
                            for (int i = 4; i >= 0; i--) {
                                if (newEntry[0] > highScores[0][i][0]) {
                                    highScores[0][i + 1] = highScores[0][i];
                                    rank--;
                                    if (i == 0) {
                                        highScores[0][i] = newEntry;
                                        break;
                                    }
                                }
                                if (newEntry[0] <= highScores[0][i][0]) {
                                    highScores[0][i + 1] = newEntry;
                                    break;
                                }
                            }
                            saveHighScores();
                            position = rank;
                        } else {
                            position = -1;
                        }
                        scoreInfo[4] = position;
                    }

                    return 7;
                }
                if (result == 102) {
                    reportStats(data);

                    return 8;
                }
                if (result == 4) {
                    reportStats(data);

                    return 4;
                }
                // Time adds to the bonus total only while a Config screen runs, and to the play
                // total on every tick that ends no level.
                if (isBonusLevel((Object[]) data[1])) {
                    ((MapScreen) data[4]).setBonusTime(((MapScreen) data[4]).getBonusTime() + elapsedTime);
                }

                ((MapScreen) data[4]).setPlayTime(((MapScreen) data[4]).getPlayTime() + elapsedTime);
                break;
            }
            case 25:
            case 28:
                if (updateChoice((Object[]) data[2], elapsedTime) != 0) {
                    return -2;
                }
                break;
            case 29: {
                // Map node: its event is returned after the selected level is copied into the
                // level data.
                int event = ((MapScreen) data[4]).update(elapsedTime);

                int levelCode;
                // Codes of 1000 and above mark bonus levels: 1003 stores code 3 with mode 1, and
                // getLevelCode turns that back into 1003.
                if ((levelCode = ((MapScreen) data[4]).getLevelCode()) >= 1000) {
                    levelCode -= 1000;
                    ((int[]) ((Object[]) data[1])[1])[7] = 1;
                } else {
                    ((int[]) ((Object[]) data[1])[1])[7] = 0;
                }

                int stars = ((MapScreen) data[4]).getCurrentBest();
                ((int[]) ((Object[]) data[1])[1])[5] = levelCode;
                ((int[]) ((Object[]) data[1])[1])[6] = stars;
                ((boolean[]) data[17])[5] = false;
                return event;
            }
            case 30:
                return ((Cooking) data[16]).update(elapsedTime);
            default:
                break;
        }

        // The secret popup's timer only runs on updates that reach this point, and it disposes the
        // popup when it reaches 0 or below.
        if (((int[]) data[6])[5] > 0) {
            ((int[]) data[6])[5] -= elapsedTime;
            if (((int[]) data[6])[5] <= 0) {
                if (data[8] != null) {
                    ((Menu) data[8]).dispose();
                    data[8] = null;
                }
            }
        }

        return -1;
    }

    /**
     * Passes map totals to the achievement tracker; play and bonus times are in milliseconds and
     * are reported in whole seconds.
     */
    private static void reportStats(Object[] data) {
        AchievementTracker.getInstance().raiseCounter(19, ((MapScreen) data[4]).countGoldLevels());
        AchievementTracker.getInstance().raiseCounter(20, ((MapScreen) data[4]).getPlayTime() / 1000);
        AchievementTracker.getInstance().raiseCounter(21, ((MapScreen) data[4]).getBonusTime() / 1000);

        if (((MapScreen) data[4]).isUnlockable()) {
            AchievementTracker.getInstance().raiseCounter(25, 1);
        }

        if (((MapScreen) data[4]).isFullyUnlocked()) {
            AchievementTracker.getInstance().raiseCounter(26, 1);
        }

        if (((MapScreen) data[4]).isPlayable()) {
            AchievementTracker.getInstance().raiseCounter(27, 1);
        }
    }

    /**
     * Resolves a label text id, with exceptions: on node 3, item 0 uses text 16 while the trial
     * flag is set; on node 0, item 0 uses the trial's link text, item 10 has no label and item 3
     * uses text 37.
     */
    private static String getLabel(Object[] data, int node, int id, int index) {
        if (node == 3) {
            if (index == 0) {
                if (((boolean[]) data[17])[4]) {
                    id = 16;
                }
            }
        } else if (node == 0) {
            if (index == 0) {
                return ((Trial) data[11]).getLinkText();
            }

            if (index == 10) {
                return null;
            }

            if (index == 3) {
                return GameScreen.readString(37);
            }
        }

        return GameScreen.readString(id);
    }

    /**
     * Hooks around menu building. Phases 0 and 3 do nothing. Phase 1 runs after the items are set,
     * and phase 2 each time the menu node is entered.
     */
    private static void buildMenu(Object[] data, int menuIndex, Menu menu, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (menuIndex) {
                    case 7:
                        menu.setItemFonts(null, (Object[]) data[13], (Object[]) data[13]);
                        break;
                    case 8:
                        data[9] = menu;
                        menu.setItemFonts(null, (Object[]) data[13], (Object[]) data[13]);
                        break;
                    case 9:
                        data[10] = menu;
                        break;
                    default:
                        break;
                }
            } else if (phase == 2) {
                // Toggle items show frame 0 when the music state is 0 and frame 1 otherwise;
                // vibration frames work the same way.
                int musicState = GameScreen.getMusicState();
                int musicFrame;
                if (musicState == 0) {
                    musicFrame = 0;
                } else {
                    musicFrame = 1;
                }

                switch (menuIndex) {
                    case 4:
                        menu.setItemFrame(0, musicFrame);
                        menu.setItemFrame(2, GameScreen.isVibrationEnabled() ? 1 : 0);
                        break;
                    case 10:
                        menu.setItemFrame(1, musicFrame);
                        menu.setItemFrame(3, GameScreen.isVibrationEnabled() ? 1 : 0);
                        break;
                    case 13:
                        // Menu 13 is rebuilt on each entry to show the last achievement popped by
                        // the tracker, or only its header when there is none.
                        int achievementId = AchievementTracker.getInstance().getLastPopped();

                        menu.init(1, 10, 3);
                        menu.setHeader(GameScreen.readString(59), null, 1);

                        if (achievementId != -1) {
                            menu.setItem(0, 1, (achievementId + 1) + ". "
                                            + GameScreen.readString(GameConstants.ACHIEVEMENT_TABLE[achievementId][2]),
                                    null, -1);

                            AchievementTracker.getInstance();
                            menu.setItemSprites(1, 1, null, AchievementTracker.createPopupSprite(), 0);

                            String[] count = new String[3];

                            // Progress placeholders are the counter capped at the goal, then the
                            // goal twice. With a goal of 10 and a counter of 14 all three are
                            // "10".
                            count[0] = "" + Math.min(
                                    GameConstants.ACHIEVEMENT_TABLE[achievementId][1],
                                    AchievementTracker.getInstance().getCounterValue(
                                            GameConstants.ACHIEVEMENT_TABLE[achievementId][0]));
                            count[1] = "" + GameConstants.ACHIEVEMENT_TABLE[achievementId][1];
                            count[2] = "" + GameConstants.ACHIEVEMENT_TABLE[achievementId][1];

                            menu.setItem(2, 1, GameScreen.replacePlaceholders(
                                    GameScreen.readString(GameConstants.ACHIEVEMENT_TABLE[achievementId][3]),
                                    count), null, -1);
                        }

                        menu.setKeyCode(1, 0);
                        menu.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
                        break;
                    case 14:
                        buildAchievementsMenu(menu);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only for the pair (0, 1). It keeps group 0's assets when moving to group 1 and skips
     * loading them when coming back.
     */
    private static boolean isPairMatch(int left, int right) {
        return left == 0 && right == 1;
    }

    /**
     * Acts only when true: music stops and [6][2] becomes -1, so entering any node with music
     * starts it again.
     */
    private static void applyMusicOption(Object[] data, boolean enabled) {
        if (enabled) {
            GameScreen.stopMusic();
            ((int[]) data[6])[2] = -1;
        }
    }

    /**
     * Music state 3 turns sound on and 0 turns it off.
     */
    private static void applySoundOption(boolean enabled) {
        int state;
        if (enabled) {
            state = 3;
        } else {
            state = 0;
        }

        GameScreen.setMusicState(state);
    }

    /**
     * Writes 4 bytes: the language, 0, vibration on as 1, and the links-visited flag; initGameData
     * reads back bytes 0, 2 and 3.
     */
    private static void saveSettings(Object[] data) {
        byte[] settings = new byte[4];

        settings[0] = (byte) ((int[]) data[6])[3];
        settings[2] = (byte) (GameScreen.isVibrationEnabled() ? 1 : 0);
        settings[3] = (byte) (((boolean[]) data[17])[2] ? 1 : 0);
        GameScreen.writeRecord("settings", settings);
    }

    /**
     * Background styles 4 and 5 decide both centred sizing at build time and the fill colour at
     * render time.
     */
    private static boolean isOpaqueMenu(Menu menu) {
        return menu.getBackgroundStyle() == 4 || menu.getBackgroundStyle() == 5;
    }

    /**
     * Decides whether a menu item is set, item by item; anything not listed is visible. On node 0,
     * item 1 shows only while links exist and were not visited, and item 5 only once they were.
     */
    private static boolean isVisible(Object[] data, int node, int index) {
        switch (node) {
            default:
                break;
            case 0:
                if (index == 6) {
                    return false;
                }

                if (index == 5) {
                    if (((boolean[]) data[17])[3] && ((boolean[]) data[17])[2]) {
                        return true;
                    }

                    return false;
                }

                if (index != 7) {
                    if (index == 1) {
                        if (!((boolean[]) data[17])[3] || ((boolean[]) data[17])[2]) {
                            return false;
                        }

                        return true;
                    }

                    if (index == 3) {
                        return true;
                    }

                    if (index == 0) {
                        if (((Trial) data[11]).getLinkText() != null) {
                            return true;
                        }

                        return false;
                    }

                    if (index != 10) {
                        break;
                    }

                    return false;
                }
                break;
            // On node 4, item 1 is hidden and item 3 shows only with more than one language; on
            // node 10, item 2 is hidden.
            case 4:
                if (index == 0) {
                    return true;
                }

                if (index == 1) {
                    return false;
                }

                if (index == 2) {
                    return true;
                }

                if (index == 3) {
                    if (GameScreen.getLanguages().length > 1) {
                        return true;
                    }

                    return false;
                }

                break;
            case 10:
                if (index == 1) {
                    return true;
                }

                if (index == 2) {
                    return false;
                }

                if (index == 3) {
                    return true;
                }

                break;
        }

        return true;
    }

    /**
     * Language menus 8 and 9 ignore the file's item count and list one item per language, sending
     * event 23 or 19. Any other node uses the file values, and node 0 is also highlighted.
     */
    private static void initMenu(Object[] data, int node, Menu menu, int kind, int itemCount, int flags) {
        switch (node) {
            default:
                menu.init(kind, itemCount, flags);
                if (node == 0) {
                    menu.highlight();
                }

                break;
            case 8:
            case 9:
                String[][] languages = GameScreen.getLanguages();
                int event = node == 8 ? 23 : 19;
                menu.init(kind, languages.length, flags);

                for (int i = 0; i < languages.length; i++) {
                    menu.setItem(i, 0, languages[i][0], null, event);
                }
        }
    }

    /**
     * Invisible items are skipped entirely; a sprite, when present, is used instead of the images.
     */
    private static void setMenuItem(Object[] data, int node, Menu menu, int index, int kind,
                                    String text, Animator sprite, Image[] images, int code) {
        if (isVisible(data, node, index)) {
            if (sprite != null) {
                menu.setItemSprites(index, kind, text, sprite, code);
            } else {
                menu.setItem(index, kind, text, images, code);
            }
        }
    }

    /**
     * Nodes 7, 8, 16 and 17 are never pushed onto the history, so a back event from the next node
     * skips them.
     */
    private static boolean isSelectable(int node) {
        switch (node) {
            case 7:
            case 8:
            case 16:
            case 17:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the load screen. Groups 2 and 6 use the menu background, others a fill of colour 0.
     * The bar sits at 90 percent of the free height, half the width and at least 10 px high. On
     * 240x320 it is 120x10 at (60, 279), and 50 percent fills 58 px.
     */
    private static void drawLoadingScreen(Object[] data, Graphics graphics, int percent, int group) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        if (group != 6 && group != 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        } else {
            Menu.paintBackground(graphics);
        }

        int barWidth = width >> 1;
        int barHeight = Math.max(height >> 6, 10);
        int barX = width - barWidth >> 1;
        int barY = (height - barHeight) * 9 / 10;
        int fillWidth = (barWidth - 4) * percent / 100;

        // The tip banner appears only for group 2, when the last entered node is not 10 and bonus
        // mode is off. For any other group the banner is dropped, so the next group 2 load picks a
        // new tip.
        if (((int[]) data[6])[1] != 10 && ((int[]) ((Object[]) data[1])[1])[7] != 1) {
            if (group == 2) {
                if (data[0] == null) {
                    int bannerWidth = GameScreen.getScreenWidth() * 7 / 10 + 8;
                    int bannerHeight = GameScreen.getScreenHeight() * 5 / 10 + 11;
                    int bannerTop = barY - bannerHeight >> 1;
                    // LOADING_TIPS holds pairs of text id and level. Starting from a random pair,
                    // the search steps forward with wrap-around until it finds a tip whose level
                    // is not above the map's level code.
                    int tip;
                    // pick a random tip from those shown up to the current level
                    for (tip = MathUtil.nextRandom() % GameConstants.LOADING_TIPS.length / 2;
                         GameConstants.LOADING_TIPS[(tip << 1) + 1] > ((MapScreen) data[4]).getLevelCode();
                         tip = (tip + 1) % (GameConstants.LOADING_TIPS.length / 2)) {
                    }

                    data[0] = new StatusBanner(bannerWidth, bannerHeight, bannerTop, GameConstants.LOADING_TIPS[tip << 1]);
                    ((StatusBanner) data[0]).setState(2);
                }

                ((StatusBanner) data[0]).paint(graphics);
            } else {
                data[0] = null;
            }
        }

        String[] lines;
        // One wrapped line sits 5 px above the bar. More lines start higher by one font height
        // plus 1 per extra line; for example, three lines with a 12 px font start 26 px higher.
        // Anchor 33 is horizontal centre plus bottom.
        if ((lines = Menu.wrapText((String) data[12], yellowFont, width)).length == 1) {
            Menu.drawString(yellowFont, graphics, lines[0], width >> 1, barY - 5, 33);
        } else {
            int lineY = barY - 5 - (lines.length - 1) * (Menu.getFontHeight(yellowFont) + 1);
            for (int i = 0; i < lines.length; i++) {
                Menu.drawString(yellowFont, graphics, lines[i], width >> 1, lineY, 33);
                lineY += 1 + Menu.getFontHeight(yellowFont);
            }
        }

        graphics.setColor(16777215);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
        // Two nested outlines frame a fill that leaves 2 px of margin inside.
        MathUtil.drawGradientBar(graphics, barX + 2, barY + 2, fillWidth, barHeight - 4, 16776960, 2);
    }

    /**
     * Builds one entry per row of ACHIEVEMENT_TABLE, whose columns are used as counter id, goal,
     * title text and description text. Each entry opens a submenu with the title, a blank line, an
     * unlocked or locked sprite and the progress text.
     */
    private static void buildAchievementsMenu(Menu menu) {
        AchievementTracker.getInstance();
        Animator unlockedSprite = AchievementTracker.createUnlockedSprite();

        AchievementTracker.getInstance();
        Animator lockedSprite = AchievementTracker.createLockedSprite();

        int itemCount = GameConstants.ACHIEVEMENT_TABLE.length;
        menu.init(3, itemCount, 3);

        String title = GameScreen.readString(58);
        menu.setHeader(title, null, 1);

        for (int i = 0; i < itemCount; i++) {
            Menu submenu = new Menu();
            submenu.init(1, 6, 3);

            String achievementTitle = (i + 1) + ". " + GameScreen.readString(GameConstants.ACHIEVEMENT_TABLE[i][2]);
            submenu.setItem(0, 1, achievementTitle, null, -1);

            submenu.setItem(1, 1, "", null, 0);

            if (AchievementTracker.getInstance().isUnlocked(i)) {
                submenu.setItemSprites(2, 1, null, unlockedSprite, 0);
            } else {
                submenu.setItemSprites(2, 1, null, lockedSprite, 0);
            }

            String[] count = new String[3];
            count[0] = "" + Math.min(GameConstants.ACHIEVEMENT_TABLE[i][1],
                    AchievementTracker.getInstance().getCounterValue(GameConstants.ACHIEVEMENT_TABLE[i][0]));
            count[1] = "" + GameConstants.ACHIEVEMENT_TABLE[i][1];
            count[2] = "" + GameConstants.ACHIEVEMENT_TABLE[i][1];

            submenu.setItem(3, 1, GameScreen.replacePlaceholders(
                    GameScreen.readString(GameConstants.ACHIEVEMENT_TABLE[i][3]), count), null, -1);

            // Key 5 is the submenu's second soft key, and the submenu is 80 percent of the width
            // and half the height.
            submenu.setKeyCode(5, 1);
            submenu.setLayoutSize(GameScreen.getScreenWidth() * 80 / 100, GameScreen.getScreenHeight() / 2);

            menu.setSubMenu(i, submenu);
        }

        menu.setSelectedIndex(0);
        menu.setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Restarts the MainMidlet timer and the level frame clock together, so the first level tick
     * after a switch or load counts from now.
     */
    private static void resetTimer() {
        MainMidlet.instance.initTimer();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Advances the level screen and returns its result, or 0. A pending mode change, a finish
     * request and a queued key are handled before any tick. Ticks need more than 25 ms since the
     * last one and receive at most 200 ms.
     */
    private static int tickLevelScreen(Object[] data, int deltaTime) {
        // A pending mode becomes the current mode, clears the queued key and finishes the menu;
        // this call then returns without ticking.
        if (((int[]) data[1])[2] != -1) {
            ((int[]) data[1])[1] = ((int[]) data[1])[2];
            ((int[]) data[1])[2] = -1;

            stopMenu(data);
            finishMenu(data);

            return 0;
        }

        if (((boolean[]) data[2])[0]) {
            finishMenu(data);
            ((boolean[]) data[2])[0] = false;
        }

        // A queued key is cleared, and the value 9 returns 1, which updateScreen turns into event
        // 5.
        if (((int[]) data[1])[0] != -1) {
            int next = ((int[]) data[1])[0];
            stopMenu(data);
            if (next == 9) {
                return 1;
            }
        }

        long currentTime = System.currentTimeMillis();
        frameTime = currentTime;
        int duration = (int) (currentTime - lastFrameTime);
        // lastFrameTime moves only when a tick runs, so short frames add up. At 10 ms per frame,
        // two frames sleep and the third ticks with a delta of 30.
        int delta = Math.min(duration, 200);

        if (delta <= 25) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            return 0;
        }

        lastFrameTime = frameTime;

        if (data[0] != null) {
            return ((BaseScreen) data[0]).tick(delta);
        }

        return 0;
    }

    /**
     * Clears the queued key and lets the level screen refresh its soft keys.
     */
    private static void stopMenu(Object[] data) {
        ((int[]) data[1])[0] = -1;

        if (data[0] != null) {
            ((BaseScreen) data[0]).updateSoftKeys();
        }
    }

    /**
     * Mode 0 also resets the level screen; every other mode only clears the displayed item.
     */
    private static void finishMenu(Object[] data) {
        GameScreen.clearDisplayedItem();

        switch (((int[]) data[1])[1]) {
            case 0:
                if (data[0] != null) {
                    ((BaseScreen) data[0]).reset();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Encodes the level as its code, plus 1000 in bonus mode, which is the reverse of the split
     * done on node 29.
     */
    private static int getLevelCode(Object[] data) {
        if (((int[]) data[1])[7] == 0) {
            return ((int[]) data[1])[5];
        }

        return ((int[]) data[1])[5] + 1000;
    }

    /**
     * A level counts as a bonus level when its screen is a Config.
     */
    private static boolean isBonusLevel(Object[] data) {
        if (data[0] == null) {
            return false;
        }

        return data[0] instanceof Config;
    }

    /**
     * Sizes the tables from getScoreTables with one value per entry and loads the hs record as
     * tables x 5 ranks x values ints. A missing record leaves zeros, and a read error keeps what
     * was read so far.
     */
    public static void loadHighScores(Object[] choiceState) {
        choiceState[3] = new boolean[1];
        scoreInfo = new int[5];
        String[][] pageTitles = MainMidlet.instance.getScoreTables();
        scoreInfo[0] = pageTitles.length;
        scoreInfo[1] = 1;
        highScores = new int[scoreInfo[0]][6][scoreInfo[1]];
        try {
            byte[] recordData;
            if ((recordData = GameScreen.loadRecord("hs")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(recordData);
                DataInputStream input = new DataInputStream(stream);
                for (int i = 0; i < scoreInfo[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < scoreInfo[1]; k++) {
                            highScores[i][j][k] = input.readInt();
                        }
                    }
                }
                input.close();
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Option 1 sets the choice flag. Page 0 (the table list) is used only with several tables and
     * the flag clear, page 1 otherwise. Returns false for 1 and 2 and true for any other index.
     */
    private static boolean chooseOption(Object[] choiceState, int index) {
        ((boolean[]) choiceState[3])[0] = index == 1;
        if (scoreInfo[0] != 1 && !((boolean[]) choiceState[3])[0]) {
            scoreInfo[3] = 0;
        } else {
            scoreInfo[3] = 1;
        }
        return index != 2 && index != 1;
    }

    /**
     * Returns 1 once the user leaves the score screen, and 0 otherwise. A change of page swaps in
     * and resets that page's menu, and only later calls update the shown menu.
     */
    private static int updateChoice(Object[] choiceState, int elapsedTime) {
        skipUpdate = true;
        int result = 0;
        if (choiceState[0] == null) {
            buildChoiceMenu(choiceState);
        }
        if (choiceState[2] != ((Menu[]) choiceState[0])[scoreInfo[3]]) {
            choiceState[2] = ((Menu[]) choiceState[0])[scoreInfo[3]];
            if (scoreInfo[3] == 1) {
                // Leaving the score page goes back to the table list (0) only with several tables
                // and the flag clear; otherwise it goes to -7, which ends the choice.
                if (!((boolean[]) choiceState[3])[0] && scoreInfo[0] > 1) {
                    ((int[]) choiceState[1])[1] = 0;
                } else {
                    ((int[]) choiceState[1])[1] = -7;
                }
                ((Menu) choiceState[2]).setHeader(scoreTables[scoreInfo[2]][0], null, 1);
                String scoreText = "";
                // Ranks 1 to 5 are joined by the two characters backslash and n, and the last line
                // gets no separator.
                for (int rank = 1; rank <= 5; rank++) {
                    scoreText = scoreText + getScoreLine(scoreInfo[2], rank);
                    if (rank < 5) {
                        scoreText = scoreText + "\\n";
                    }
                }
                ((Menu) choiceState[2]).setItem(0, 1, scoreText, null, -1);
                ((Menu) choiceState[2]).setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            }
            ((Menu) choiceState[2]).reset();
        } else {
            int[] action;
            // Key 5 follows the current page's back target, and -7 releases the menus and reports
            // done. Choosing an item on the table list selects that table and opens the score
            // page.
            if ((action = ((Menu) choiceState[2]).update(elapsedTime)) != null) {
                result = 0;
                if (action[0] == 0) {
                    if (action[1] == 5) {
                        scoreInfo[3] = ((int[]) choiceState[1])[scoreInfo[3]];
                        if (scoreInfo[3] == -7) {
                            result = 1;
                            choiceState[2] = null;
                            choiceState[0] = null;
                        }
                    }
                } else if (action[0] == 1 && scoreInfo[3] == 0) {
                    scoreInfo[2] = action[1];
                    scoreInfo[3] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Builds "rank. score " for the selected table; the table argument is not read, and
     * scoreInfo[2] picks the table.
     */
    private static String getScoreLine(int table, int rank) {
        String line = rank + ". ";
        for (int i = 0; i < 1; i++) {
            line = line + MainMidlet.instance.formatScore(highScores[scoreInfo[2]][rank - 1][0]);
            if (rank != 0) {
                line = line + " ";
            }
        }
        return line;
    }

    /**
     * Writes ranks 0 to 4 of each table in the same order loadHighScores reads them; any failure
     * is swallowed.
     */
    private static void saveHighScores() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            for (int i = 0; i < scoreInfo[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < scoreInfo[1]; k++) {
                        dataStream.writeInt(highScores[i][j][k]);
                    }
                }
            }

            GameScreen.saveRecord("hs", byteStream.toByteArray());

            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Menu 0 is the table list, built only with several tables, and its back target is -7. Menu 1
     * is the single-item score page, filled by updateChoice.
     */
    private static void buildChoiceMenu(Object[] choiceState) {
        scoreTables = MainMidlet.instance.getScoreTables();
        choiceState[0] = new Menu[2];
        choiceState[1] = new int[2];
        if (scoreInfo[0] != 1) {
            ((Menu[]) choiceState[0])[0] = new Menu();
            ((int[]) choiceState[1])[0] = -7;
            ((Menu[]) choiceState[0])[0].init(0, scoreInfo[0], 0);
            ((Menu[]) choiceState[0])[0].setHeader(GameScreen.readString(37), null, 1);
            for (int i = 0; i < scoreInfo[0]; i++) {
                ((Menu[]) choiceState[0])[0].setItem(i, 0, scoreTables[i][0], null, i);
            }
            ((Menu[]) choiceState[0])[0].setKeyCode(0, 0);
            ((Menu[]) choiceState[0])[0].setKeyCode(5, 1);
            ((Menu[]) choiceState[0])[0].setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
        ((Menu[]) choiceState[0])[1] = new Menu();
        ((Menu[]) choiceState[0])[1].init(1, 1, 0);
        ((Menu[]) choiceState[0])[1].setKeyCode(5, 1);
    }

    /**
     * Paints the fade colour over the screen by tiling the 32x32 buffer, with alpha processing
     * turned on. Edge tiles are clipped to the screen.
     */
    public static void drawFade(Graphics graphics) {
        if (fadeAlpha > 0) {
            fadeAlpha = Math.min(255, fadeAlpha);

            // Alpha above 255 was clamped first, so the shift fills the top byte of the ARGB
            // value.
            int argb = fadeAlpha << 24 | fadeColor;

            for (int i = 0; i < fadeBuffer.length; i++) {
                fadeBuffer[i] = argb;
            }

            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();

            for (int x = 0; x < screenWidth; x += 32) {
                for (int y = 0; y < screenHeight; y += 32) {
                    graphics.drawRGB(fadeBuffer, 0, 32, x, y, Math.min(32, screenWidth - x), Math.min(32, screenHeight - y), true);
                }
            }

            fadeAlpha = 0;
        }
    }

    /**
     * True for every slot below the menu count, which are the menu nodes.
     */
    private static boolean isSlotValid(Object[] gameState, int slot) {
        if (slot < ((int[]) gameState[13])[2]) {
            return true;
        }
        return false;
    }

    /**
     * Reads count image references of 5 bytes each (a 4-byte id, then a type) and returns the new
     * position. If any id is not -1, types 2 and 3 make all ids one animation; otherwise type 0
     * loads through GameScreen, type 1 through Animator, and other types give null.
     */
    private static int readImages(byte[] data, int pos, int count, Image[][] images, Animator[] sprites) {
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean hasValidId = false;
        boolean hasSprite = false;

        for (int i = 0; i < count; i++) {
            ids[i] = (data[pos++] & 0xFF) << 24;
            ids[i] |= (data[pos++] & 0xFF) << 16;
            ids[i] |= (data[pos++] & 0xFF) << 8;
            ids[i] |= data[pos++] & 0xFF;

            hasValidId |= (ids[i] != -1);

            types[i] = data[pos++];
            hasSprite |= (types[i] == 2 || types[i] == 3);
        }

        if (hasValidId) {
            if (hasSprite) {
                sprites[0] = new Animator(Animator.loadSprites(ids, false), true);
            } else {
                images[0] = new Image[count];

                for (int i = 0; i < count; i++) {
                    Image image = null;
                    if (types[i] == 0) {
                        image = GameScreen.loadImage(ids[i]);
                    } else if (types[i] == 1) {
                        image = Animator.loadImage(ids[i]);
                    }
                    images[0][i] = image;
                }
            }
        }

        return pos;
    }

    /**
     * Reads a list node's cell count and one byte per cell from its record, turning 255 into -1.
     * Since [3] equals [2], the offset index is the node number itself.
     */
    private static void loadListNode(Object[] data, int entryIndex) {
        byte[] entries = (byte[]) data[0];
        int headerOffset = ((short[]) data[8])[((int[]) data[13])[2] + (entryIndex - ((int[]) data[13])[3])];

        int numCells;
        short[] cells = new short[numCells = entries[headerOffset++] & 0xFF];

        for (int i = 0; i < numCells; i++) {
            cells[i] = (short) (entries[headerOffset++] & 0xFF);
            if (cells[i] == 255) {
                cells[i] = -1;
            }
        }

        ((short[][]) data[5])[entryIndex - ((int[]) data[13])[3]] = cells;
    }

    /**
     * Reads a condition node's two event bytes: the first for a true outcome and the second for
     * false, with 255 meaning -1.
     */
    private static void loadConditionNode(Object[] data, int entryIndex) {
        byte[] entries = (byte[]) data[0];
        int headerOffset = ((short[]) data[8])[((int[]) data[13])[2]
                + ((int[]) data[13])[4]
                + (entryIndex - ((int[]) data[13])[5])];

        short[] cells = new short[2];
        cells[0] = (short) (entries[headerOffset++] & 0xFF);
        cells[1] = (short) (entries[headerOffset] & 0xFF);
        if (cells[0] == 255) {
            cells[0] = -1;
        }
        if (cells[1] == 255) {
            cells[1] = -1;
        }

        ((short[][]) data[6])[entryIndex - ((int[]) data[13])[5]] = cells;
    }

    /**
     * Turns an event into a target node and side effects: -1 does nothing, -2 follows the current
     * list node's first cell, -3 goes back through the history, and 0 or more look up the target
     * in the event table and then run that event's action.
     */
    private static void handleEvent(Object[] gameState, int event) {
        short previous = -1;
        // previous is the top of the history stack, or -1 when it is empty.
        if (((int[]) gameState[13])[6] > 0) {
            previous = ((short[]) gameState[11])[((int[]) gameState[13])[6] - 1];
        }
        if (event != -1) {
            // A list node without cells ignores -2.
            if (event == -2) {
                if (gameState[9] != null && ((short[]) gameState[9]).length > 0) {
                    handleEvent(gameState, ((short[]) gameState[9])[0]);
                    return;
                }
            } else {
                // Back targets the top of the stack. With an empty history the target is -1, so no
                // switch happens and the depth stays 0.
                if (event == -3) {
                    ((boolean[]) gameState[15])[0] = false;
                    ((int[]) gameState[13])[1] = previous;
                    ((int[]) gameState[13])[6] = Math.max(((int[]) gameState[13])[6] - 1, 0);
                    return;
                }
                if (event >= 0) {
                    short target;
                    // A target of -1 skips navigation, but the event's action below still runs.
                    if ((target = ((short[]) gameState[7])[event]) != -1) {
                        ((boolean[]) gameState[15])[0] = true;
                        ((int[]) gameState[13])[1] = target;
                        if (isSlotValid(gameState, ((int[]) gameState[13])[0])) {
                            ((byte[]) gameState[2])[((int[]) gameState[13])[0]] = (byte) ((Menu) gameState[16]).getSelectedIndex();
                        }
                        // Going forward to the node on top of the stack counts as going back: it
                        // is popped rather than pushed.
                        if (previous == target) {
                            ((boolean[]) gameState[15])[0] = false;
                            ((int[]) gameState[13])[6] = ((int[]) gameState[13])[6] - 1;
                        } else if (((boolean[]) gameState[15])[1]) {
                            // remember the current screen for the back navigation
                            short[] history = (short[]) gameState[11];
                            int depth = ((int[]) gameState[13])[6];
                            ((int[]) gameState[13])[6] = depth + 1;
                            history[depth] = (short) ((int[]) gameState[13])[0];
                        }
                    }

                    Object[] gameData = (Object[]) gameState[14];
                    switch (event) {
                        case 1:
                            return;
                        case 2:
                            MainMidlet.instance.exiting = true;
                            return;
                        case 3:
                        case 8:
                        case 13: {
                            int offset = 0;
                            int section;
                            // Sections 1 to 6 come from the level index. With 10 levels per world,
                            // level 23 gives section 3, while level 64 gives section 6 with an
                            // offset of 1.
                            if (((MapScreen) gameData[4]).getCurrentLevel() < 6 * GameConstants.LEVELS_PER_WORLD) {
                                section = 1 + ((MapScreen) gameData[4]).getCurrentLevel() / GameConstants.LEVELS_PER_WORLD;
                            } else {
                                section = 6;
                                offset = (((MapScreen) gameData[4]).getCurrentLevel() - 5 * GameConstants.LEVELS_PER_WORLD) / GameConstants.LEVELS_PER_WORLD;
                            }
                            Object[] screenData = (Object[]) gameData[1];
                            ((boolean[]) screenData[2])[0] = true;
                            ((int[]) screenData[1])[3] = section;
                            ((int[]) screenData[1])[4] = offset;
                            ((int[]) screenData[1])[2] = 0;
                            break;
                        }
                        case 9: {
                            ((boolean[]) gameData[17])[7] = true;
                            Object[] screenData = (Object[]) gameData[1];
                            // Event 9 resumes the level: the existing screen is kept, any queued
                            // key is dropped and the timer restarts.
                            stopMenu(screenData);
                            ((boolean[]) screenData[2])[0] = true;
                            resetTimer();
                            return;
                        }
                        case 10:
                        case 16: {
                            // Toggle events read the menu entered last: 16 reads item 0 and 10
                            // reads item 1, matching the music frames set for menus 4 and 10.
                            int item = event == 16 ? 0 : 1;
                            applySoundOption(((Menu) gameData[7]).getItemFrame(item) != 0);
                            GameScreen.playMusic(327683, 1);
                            return;
                        }
                        case 11:
                        case 17:
                            return;
                        case 12:
                        case 18: {
                            // Event 18 reads item 2 and event 12 item 3, matching the vibration
                            // frames set for menus 4 and 10.
                            int item = event == 18 ? 2 : 3;
                            GameScreen.setVibrationEnabled(((Menu) gameData[7]).getItemFrame(item) != 0);
                            GameScreen.vibrate();
                            saveSettings(gameData);
                            return;
                        }
                        case 14:
                            return;
                        case 19: {
                            // Event 19 reads the language from menu 9. Choosing the language
                            // already in use changes nothing.
                            int language = ((Menu) gameData[10]).getSelectedIndex();
                            ((int[]) gameData[6])[3] = language;
                            if (((int[]) gameData[6])[3] != GameScreen.getLanguageIndex()) {
                                ((DCPizza) gameData[15]).changeLanguage(((int[]) gameData[6])[3]);
                                saveSettings(gameData);
                                ((MapScreen) gameData[4]).loadTexts();
                                loadTexts(gameData);
                                return;
                            }
                            break;
                        }
                        case 20: {
                            ((MapScreen) gameData[4]).resetState();
                            AchievementTracker.getInstance().reset();
                            // Event 20 resets the map and the achievements, zeroes the stored
                            // ranks and saves both.
                            for (int i = 0; i < scoreInfo[0]; i++) {
                                for (int j = 0; j < 5; j++) {
                                    for (int k = 0; k < scoreInfo[1]; k++) {
                                        highScores[i][j][k] = 0;
                                    }
                                }
                            }
                            saveHighScores();
                            ((MapScreen) gameData[4]).saveGame();
                            return;
                        }
                        case 21:
                            applySoundOption(true);
                            gameData[13] = null;
                            return;
                        case 22:
                            applySoundOption(false);
                            gameData[13] = null;
                            return;
                        case 23: {
                            // Event 23 applies the language chosen in menu 8, reloads texts and
                            // settings, and drops the menu reference.
                            int language = ((Menu) gameData[9]).getSelectedIndex();
                            ((int[]) gameData[6])[3] = language;
                            ((DCPizza) gameData[15]).changeLanguage(((int[]) gameData[6])[3]);
                            ((MapScreen) gameData[4]).loadTexts();
                            loadTexts(gameData);
                            saveSettings(gameData);
                            gameData[9] = null;
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Disposes a built menu and empties its slot, so the next load of its group builds it again.
     */
    private static void clearSlot(Object[] gameState, int slot) {
        if (((Menu[]) gameState[3])[slot] != null) {
            ((Menu[]) gameState[3])[slot].dispose();
            ((Menu[]) gameState[3])[slot] = null;
        }
    }

    static {
        // The five mapped key codes that node 0 compares, oldest first, against the last five keys
        // pressed.
        int[] codes = new int[5];
        codes[0] = 55;
        codes[1] = 52;
        codes[2] = 57;
        codes[3] = 57;
        codes[4] = 50;
        secretKeys = codes;
        secretUnlocked = false;
    }
}
