/*
 * Runs one level of a timed match-three board: an 8x8 grid of 28-pixel cells filled from a fixed
 * pool of 100 SlideAnimator gems that are reused round-robin. setState runs the entry work of each
 * state, and tick runs the gem timers and the clock and polls for the condition that leaves the
 * current state. handleKey moves a cursor and routes picks through selectCell. The board array
 * mirrors each visible gem's slot by cell and must be refreshed by syncBoard before findMatches or
 * findHint read it. Tip popups queued by queueTip are shown one per tick, and while a popup is
 * open the board logic is frozen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Config extends BaseScreen {
    /**
     * Set in the constructor when the screen is wider than tall; it picks both the grid offsets
     * and which time-bar layout paint draws.
     */
    private boolean landscape = false;
    private static final int GRID_SIZE = 8;
    private static final int TOTAL_CELLS = 64;
    private static final int GEM_POOL_SIZE = 100;
    private boolean randomTypes;
    private boolean skipSoftKeyUpdate;
    /**
     * A pool entry is in use while visible; free entries are found by scanning forward from
     * nextGem.
     */
    private SlideAnimator[] gems = new SlideAnimator[GEM_POOL_SIZE];
    /**
     * Next pool slot to try when a gem is needed; always wrapped back to 0 on reaching
     * GEM_POOL_SIZE.
     */
    private int nextGem = 0;
    private static final int MAX_MATCH_GROUPS = 22;
    /**
     * findMatches writes its n-th run of three or more into matchGroups[n], and the vectors are
     * cleared at the start of every call, so their content is always that of the latest call.
     */
    private Vector[] matchGroups = new Vector[MAX_MATCH_GROUPS];
    /**
     * Holds the two gems of the first swap findHint found that makes a match, or nothing when the
     * board has no move; the IDLE tick sends an empty hint to STATE_NO_MOVES.
     */
    private Vector hintPair = new Vector(4);
    /**
     * Allocated on first refill; per-type counts of how many new gems of each normal type the
     * current refill may still drop.
     */
    private int[] typeBudget;
    /**
     * Slot value per cell: values below 6 are matchable types, 6 and above are special pieces that
     * act when picked, and refillBoard uses -1 for a cell it has emptied.
     */
    private final int[] board = new int[TOTAL_CELLS];
    /**
     * A cell counts as cleared once its entry is nonzero; tick ends the level when no entry is 0,
     * and tick turns 1 into 2 when a removed gem there disappears.
     */
    public int[] cellStates;
    /**
     * Milliseconds accumulated in STATE_SHUFFLING; each full 20 ms pays for one random pair
     * swap.
     */
    private int shuffleTimer;
    /**
     * Board states; setState runs each state's entry work, and the switch near the end of tick
     * decides when to leave it.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_REFILL = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_GEM_SELECTED = 3;
    private static final int STATE_SWAPPING = 4;
    private static final int STATE_SWAP_REVERSE = 5;
    private static final int STATE_MATCH_FOUND = 6;
    private static final int STATE_NO_MOVES = 7;
    private static final int STATE_TIMEOUT = 8;
    private static final int STATE_RETRY_PROMPT = 9;
    private static final int STATE_TUTORIAL = 10;
    private static final int STATE_LEVEL_COMPLETE = 11;
    private static final int STATE_FINISHING = 12;
    private static final int STATE_SPECIAL_USED = 13;
    private static final int STATE_SHUFFLING = 14;
    private static final int STATE_WIN = 15;
    /**
     * Gem modes; tick hides a GEM_REMOVED gem after REMOVE_ANIM_MS, and isSettled waits for every
     * visible gem to be back in GEM_NORMAL.
     */
    private static final int GEM_NORMAL = 0;
    private static final int GEM_DEALING = 1;
    private static final int GEM_FALLING = 2;
    private static final int GEM_SPAWNING = 3;
    private static final int GEM_REMOVED = 4;
    private static final int TIME_WARNING_MS = 20000;
    private static final int HINT_DELAY_MS = 15000;
    private static final int REMOVE_ANIM_MS = 600;
    private static final int BLINK_INTERVAL_MS = 800;
    /**
     * Number of normal types drawn from; forced to 4 when randomTypes is set, where it only shapes
     * the refill budget.
     */
    private int typeCount;
    private int maxTime;
    /**
     * In milliseconds; while timeLeft is below it the gauge drains, and at level completion it
     * chooses result 1 (below) or 2 (at or above).
     */
    private int timeThreshold;
    private int timeLeft = 0;
    /**
     * Milliseconds since the last setState; drives timed transitions, blinking and the delayed
     * hint arrow.
     */
    private int stateTicks = 0;
    private int state = 0;
    /**
     * Reported by getResult; 0 until the level completes or after the retry prompt's quit path
     * resets it.
     */
    private int result = 0;
    private int level = 0;
    /**
     * Returned from every tick; handleKey sets it to 101 or 102 when a closing popup is confirmed.
     */
    private int pendingAction;
    /**
     * Counts down every tick; setting it to 1901 makes the grid blink while it stays positive.
     */
    private int hintTimer = 0;
    private int chainCount = 0;
    private SlideAnimator selectedGem = null;
    private SlideAnimator swapGem = null;
    /**
     * While set, the player is walked through one move: only firstGem may be picked, then only
     * secondGem, and the clock does not run; the next entry into STATE_IDLE clears it and sets
     * tutorialDone.
     */
    private boolean guidedMove = false;
    /**
     * Static, so once the guided move has been done it is not offered again in later instances.
     */
    public static boolean tutorialDone = false;
    private SlideAnimator firstGem = null;
    private SlideAnimator secondGem = null;
    /**
     * Set when the first special piece is spawned; like the guided move it limits picking to
     * firstGem until a special piece is used.
     */
    private boolean highlightGem = false;
    /**
     * The clock starts only after the first free selection sets this.
     */
    private boolean playerMoved = false;
    /**
     * params[1] must be an int[] whose element 5 is the level number, read here and in setState
     * and tick.
     */
    private Object[] params;
    private int cursor;
    /**
     * One per match group longer than three; refillBoard turns each into a special piece on one of
     * that refill's candidate cells.
     */
    private int pendingSpawns;
    private Vector spawnPositions = new Vector(10);
    /**
     * Gauge level in milliseconds, clamped to 0..gaugeMax; paint shows it by drawing
     * animations[20] at time gaugeMax - gauge.
     */
    private int gauge;
    private int gaugeMax;
    /**
     * Loaded into animations in this order, so each animations[k] index used in paint and the
     * constructor refers to the k-th id here.
     */
    private static final int[] ANIMATION_IDS = { 852096, 852097, 852098, 852099, 852100, 852101, 852106, 852109, 852102,
            852103, 852104, 852108, 852110, 852114, 852111, 852113, 852112, 852116, 852115, 852107, 917543, 852105,
            917534 };
    public final Animator[] animations;
    private boolean compactLayout;
    /**
     * Static pixel origin of the grid so that the static cellX and cellY can place cells.
     */
    public static int OFFSET_X;
    private static int OFFSET_Y;
    public static boolean levelCompleteShown;
    /**
     * Counts consecutive swaps that made no match; reset by a successful one.
     */
    private static int failedSwaps = 0;
    private static final int TIP_COUNT = 15;
    /**
     * Popup text per tip index 0..14, paired with TIP_ICON_IDS at the same index, where -1 means
     * no icon.
     */
    private static final int[] TIP_TEXT_IDS = { 237, 238, 239, 240, 241, 242, 249, 250, 252, 253, 254, 255, 256, 257, 258 };
    private static final int[] TIP_ICON_IDS = { -1, -1, -1, -1, -1, -1, -1, -1, -1, 852114, 852111, 852113,
            852112, 852116, 852115 };
    /**
     * Static, and initLevel clears only entry 0, so every other tip popup appears at most once
     * across instances.
     */
    public static boolean[] tipShown = new boolean[TIP_COUNT];
    /**
     * FIFO of tip indexes waiting to be shown; tick opens one popup per tick from its head.
     */
    private static Vector tipQueue = new Vector(TIP_COUNT);
    /**
     * While non-null, tick only updates it and returns; it is dropped once its state reaches 0.
     */
    private StatusBanner popup;

    /**
     * Switches state, restarts stateTicks and runs the entry work of the new state; afterwards it
     * refreshes the soft keys through updateSoftKeys unless skipSoftKeyUpdate was set, which suppresses
     * exactly one refresh.
     */
    private final void setState(int newState) {
        int oldState = state;
        state = newState;
        stateTicks = 0;
        switch (state) {
        case STATE_INIT: {
            // Every pool gem is cleared so the new board uses gems 0..63 and nextGem ends at 64.
            for (int n = 0; n < GEM_POOL_SIZE; n++) {
                gems[n].reset();
            }
            nextGem = 0;
            for (int cell = 0; cell < TOTAL_CELLS; cell++) {
                SlideAnimator gem = gems[nextGem];
                gem.reset();
                gem.visible = true;
                gem.index = cell;
                // With randomTypes, Math.max folds results 0 and 1 into 2, so types are 2..5 and 2
                // comes up more often; e.g. a roll giving 1 yields type 2.
                gem.slot = randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                        : MathUtil.nextRandom() % typeCount;
                gem.mode = GEM_NORMAL;
                nextGem += 1;
                if (nextGem == GEM_POOL_SIZE) {
                    nextGem = 0;
                }
            }
            // Re-roll until the board has no ready matches but at least one possible move
            while (true) {
                syncBoard();
                // Only gems in ready runs are re-rolled, then the loop checks again, so it runs
                // until the board has no run of three.
                if (findMatches(board, matchGroups) != 0) {
                    for (int n = 0; n < MAX_MATCH_GROUPS; n++) {
                        Vector<?> group;
                        if ((group = matchGroups[n]).size() > 0) {
                            for (int k = 0; k < group.size(); k += 1) {
                                SlideAnimator gem = (SlideAnimator) group.elementAt(k);
                                gem.slot = randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                                        : MathUtil.nextRandom() % typeCount;
                            }
                        }
                    }
                    continue;
                }
                syncBoard();
                // findHint reuses matchGroups for its trial swaps, so after success matchGroups
                // holds the run made by the hinted swap.
                findHint(board, hintPair);
                if (hintPair.size() != 0) {
                    for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
                        SlideAnimator gem;
                        if ((gem = gems[n]).visible) {
                            // Starts the drop-in animation: each gem keeps its cell as target
                            // while its index becomes its row minus 8, a negative value above the
                            // grid; e.g. cell 19 is row 2, so index -6.
                            gem.target = gem.index;
                            gem.mode = GEM_DEALING;
                            gem.index = gem.target / GRID_SIZE - GRID_SIZE;
                            gem.timer = 0;
                        }
                    }
                    break;
                }
                // No possible move: the whole board is rolled again.
                for (int n = 0; n < TOTAL_CELLS; n++) {
                    gems[n].slot = randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                            : MathUtil.nextRandom() % typeCount;
                }
            }
            break;
        }
        case STATE_REFILL: {
            refillBoard();
            break;
        }
        case STATE_IDLE: {
            // queueTip queues each of these only the first time, so the popups appear on the
            // first idle only.
            queueTip(0);
            queueTip(1);
            // Reaching idle again after the guided move means it was completed, so the
            // walk-through is marked done.
            if (guidedMove) {
                guidedMove = false;
                tutorialDone = true;
                if (queueTip(5)) {
                    hintTimer = 1901;
                }
            }
            // Relies on hintPair holding two gems here; they become the pair the player is walked
            // through.
            if (!tutorialDone) {
                queueTip(3);
                guidedMove = true;
                firstGem = (SlideAnimator) hintPair.elementAt(0);
                secondGem = (SlideAnimator) hintPair.elementAt(1);
                // If firstGem's cell lies in a run that the latest findMatches call recorded, the
                // two gems are exchanged, so the gem to pick first is the one outside that run.
                search: for (int group = 0; group < matchGroups.length; group += 1) {
                    for (int k = 0; k < matchGroups[group].size(); k += 1) {
                        if (firstGem.index == ((SlideAnimator) matchGroups[group].elementAt(k)).index) {
                            SlideAnimator swap = secondGem;
                            secondGem = firstGem;
                            firstGem = swap;
                            break search;
                        }
                    }
                }
            }
            chainCount = 0;
            // The hint is recomputed only after a refill changed the board; entries from other
            // states keep the previous hint.
            if (oldState == STATE_REFILL) {
                syncBoard();
                findHint(board, hintPair);
            }
            // Each special piece on the board queues the tip with index slot + 9; e.g. a board
            // value of 8 gives slot 2 and tip 11, so values 6..11 map to tips 9..14.
            for (int cell = 0; cell < board.length; cell += 1) {
                int slot;
                if ((slot = board[cell] - 6) >= 0) {
                    queueTip(slot + 9);
                }
            }
            break;
        }
        case STATE_SWAPPING:
        case STATE_SWAP_REVERSE: {
            // Each gem gets the direction code of its own cell as seen from the other gem; because
            // tick commits landed gems to their targets, the same call in STATE_SWAP_REVERSE moves
            // them back.
            int direction = directionBetween(swapGem, selectedGem);
            int reverse = directionBetween(selectedGem, swapGem);
            selectedGem.startMove(direction);
            swapGem.startMove(reverse);
            break;
        }
        case STATE_MATCH_FOUND: {
            // Every gem not yet removed in each run is finished; the mode check skips a gem
            // already removed by a crossing row and column run.
            spawnPositions.removeAllElements();
            for (int n = 0; n < MAX_MATCH_GROUPS; n += 1) {
                boolean spawned = false;
                Vector<?> group = matchGroups[n];
                SlideAnimator gem;
                if (group.size() > 0) {
                    for (int k = 0; k < group.size(); k += 1) {
                        if ((gem = (SlideAnimator) group.elementAt(k)).mode != GEM_REMOVED) {
                            // A run longer than three outside the guided move earns one special
                            // piece and offers all of its cells as places for it; e.g. a run of
                            // five adds one spawn and five candidate cells.
                            if (group.size() > 3 && !guidedMove) {
                                if (!spawned) {
                                    pendingSpawns += 1;
                                    spawned = true;
                                }
                                spawnPositions.addElement(new Integer(gem.index));
                            }
                            gem.finish(true);
                        }
                    }
                }
            }
            chainCount += 1;
            break;
        }
        case STATE_RETRY_PROMPT: {
            showPopup(53, -1);
            break;
        }
        case STATE_TUTORIAL: {
            showPopup(248, -1);
            break;
        }
        case STATE_LEVEL_COMPLETE: {
            levelCompleteShown = true;
            // The popup is 80% of the screen wide and 60% of it high.
            int popupWidth = (GameScreen.getScreenWidth() << 3) / 10;
            int popupHeight = GameScreen.getScreenHeight() * 6 / 10;
            int lev;
            // Levels below 5 and levels 5 and above use different text ids and different
            // Building.spriteIds offsets; e.g. level 2 reads ids[6] and level 7 reads ids[5].
            if ((lev = ((int[]) params[1])[5]) < 5) {
                popup = new StatusBanner(popupWidth, popupHeight, 2, -1, 244, 245, 246,
                        Building.spriteIds[lev + 3 + 1].intValue(), 0, false);
            } else {
                popup = new StatusBanner(popupWidth, popupHeight, 2, -1, -2, 245, 247,
                        Building.spriteIds[lev + 3 + 1 - 6].intValue(), 0, false);
            }
            popup.setAlign(1);
            popup.resetText();
            if (timeLeft < timeThreshold) {
                result = 1;
            } else {
                result = 2;
            }
            break;
        }
        case STATE_SHUFFLING: {
            shuffleTimer = 0;
            break;
        }
        default:
            break;
        }
        if (!skipSoftKeyUpdate) {
            updateSoftKeys();
        } else {
            skipSoftKeyUpdate = false;
        }
    }

    /**
     * Column is cell % 8 at 28 pixels each; e.g. cell 19 is column 3, so OFFSET_X + 84.
     */
    public static final int cellX(int cell) {
        return OFFSET_X + cell % GRID_SIZE * 28;
    }

    /**
     * Row is cell / 8; e.g. cell 19 is row 2, so OFFSET_Y + 56.
     */
    public static final int cellY(int cell) {
        return OFFSET_Y + cell / GRID_SIZE * 28;
    }

    public final int getResult() {
        return result;
    }

    /**
     * Writes each visible gem's slot into its cell; cells without a visible gem keep their
     * previous value, and removed gems still count until they turn invisible.
     */
    private final void syncBoard() {
        for (int n = 0; n < GEM_POOL_SIZE; n++) {
            SlideAnimator gem;
            if ((gem = gems[n]).visible) {
                board[gem.index] = gem.slot;
            }
        }
    }

    /**
     * True only when no visible gem is moving, spawning or being removed, so states that wait on
     * it also wait out the removal animation.
     */
    private final boolean isSettled() {
        for (int n = 0; n < GEM_POOL_SIZE; n++) {
            SlideAnimator gem;
            if ((gem = gems[n]).visible && gem.mode != GEM_NORMAL) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when second is one column right of first in the same row, 1 when one column left,
     * 2 when one row below, 3 when one row above, and 4 when not adjacent or either gem is hidden;
     * comparing rows keeps cells 7 and 8 from counting as neighbours.
     */
    private static final int directionBetween(SlideAnimator first, SlideAnimator second) {
        if (first.visible && second.visible) {
            int firstCol = first.index % GRID_SIZE;
            int secondCol = second.index % GRID_SIZE;
            int firstRow = first.index / GRID_SIZE;
            int secondRow = second.index / GRID_SIZE;
            if (firstRow == secondRow && firstCol == secondCol + 1) {
                return 1;
            }
            if (firstRow == secondRow && firstCol == secondCol - 1) {
                return 0;
            }
            if (firstCol == secondCol && firstRow == secondRow + 1) {
                return 3;
            }
            if (firstCol == secondCol && firstRow == secondRow - 1) {
                return 2;
            }
            return 4;
        }
        return 4;
    }

    /**
     * Linear scan for the first visible gem at the cell that is not being removed, so a new gem
     * placed on a removed gem's cell is the one found; returns null for an empty cell.
     */
    private final SlideAnimator cellAt(int cell) {
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            SlideAnimator gem;
            if ((gem = gems[n]).visible && gem.mode != GEM_REMOVED && gem.index == cell) {
                return gem;
            }
        }
        return null;
    }

    public Config(final Object[] params) {
        this.params = params;
        MathUtil.hintSprite = AnimationCache.getAnimation(917507);
        AnimationCache.getAnimation(917504);
        this.animations = new Animator[ANIMATION_IDS.length];
        for (int n = 0; n < this.animations.length; n += 1) {
            this.animations[n] = AnimationCache.getAnimation(ANIMATION_IDS[n]);
        }

        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();
        compactLayout = false;
        if (screenWidth > screenHeight) {
            landscape = true;
        } else {
            landscape = false;
        }
        if (landscape) {
            // The shift binds after the subtractions, so the whole free width is halved; landscape
            // leaves room on the right for the frame of animations[22].
            OFFSET_X = screenWidth - 224 - animations[22].getFrameWidth() >> 1;
            // Centres the grid vertically above a font-height strip, falling back to 2 when the
            // screen is too short.
            if ((OFFSET_Y = screenHeight - 224 - GameScreen.getFontHeight() >> 1) < 0) {
                OFFSET_Y = 2;
            }
        } else {
            // In portrait the grid is centred horizontally, e.g. a width of 240 gives (240 - 224)
            // >> 1 = 8, and sits below the height of animations[7].
            OFFSET_X = screenWidth - 224 >> 1;
            OFFSET_Y = animations[7].getFrameHeight() + (screenHeight - 224 - GameScreen.getFontHeight() >> 1);
            if (screenWidth >= 176 && OFFSET_Y + 224 > screenHeight - GameScreen.getFontHeight()) {
                OFFSET_Y -= GameScreen.getFontHeight() / 3;
            }
        }
        // Short screens at least 176 wide switch to the compact layout, putting the grid's bottom
        // one pixel above the font strip; the time bar then fills the space above the grid.
        if (screenWidth >= 176 && 252 >= screenHeight) {
            OFFSET_Y = screenHeight - 224 - GameScreen.getFontHeight() - 1;
            compactLayout = true;
        }
        this.animations[6].select(0, 1, false);
        this.animations[19].select(0, 1, false);
        this.animations[20].select(0, 1, false);
        this.gaugeMax = this.animations[20].getTotalDuration();
        // initLevel must come first because STATE_INIT resets the pool gems that initLevel
        // creates; skipSoftKeyUpdate makes that first setState skip updateSoftKeys.
        initLevel();
        skipSoftKeyUpdate = true;
        this.setState(STATE_INIT);
    }

    private void initLevel() {
        pendingAction = 0;

        level = ((int[]) params[1])[5];
        cursor = 0;
        // The table holds seconds; e.g. a value of 90 gives 90000 ms.
        maxTime = GameConstants.BONUS_TABLE[level][0] * 1000;
        timeThreshold = GameConstants.SPEED_TABLE[level] * 1000;
        typeCount = GameConstants.BONUS_TABLE[level][1];
        // A type count of 0 in the table selects random types, with 4 used only to spread the
        // refill budget.
        if (typeCount == 0) {
            typeCount = 4;
            randomTypes = true;
        } else {
            randomTypes = false;
        }
        guidedMove = false;
        highlightGem = false;
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            gems[n] = new SlideAnimator();
            gems[n].layout = this;
        }
        for (int n = 0; n < MAX_MATCH_GROUPS; n += 1) {
            matchGroups[n] = new Vector(5);
        }
        // Only the first tip is made to show again; the others stay marked from earlier levels.
        tipShown[0] = false;
        tipQueue.removeAllElements();
        timeLeft = maxTime;
        gauge = gaugeMax;
        result = 0;
        failedSwaps = 0;
        playerMoved = false;
        hintTimer = 0;
        pendingSpawns = 0;
        // Fresh array, so every cell starts uncleared.
        cellStates = new int[TOTAL_CELLS];
    }

    /**
     * Advances the screen by delta milliseconds and returns pendingAction; an open popup or a
     * newly opened tip popup consumes the whole tick, so board logic waits until it closes.
     */
    public final int tick(final int delta) {
        super.tick(delta);
        if (popup != null) {
            if (popup != null) {
                popup.advance(delta);
                if (popup.getState() == 0) {
                    popup = null;
                }
            }
            return pendingAction;
        }
        updateSoftKeys();
        if (tipQueue.size() > 0) {
            int tip = (Integer) tipQueue.elementAt(0);
            tipQueue.removeElementAt(0);
            showPopup(TIP_TEXT_IDS[tip], TIP_ICON_IDS[tip]);
            return pendingAction;
        } else {
            hintTimer -= delta;

            // The clock runs only in active play states, never during the guided move, and only
            // after the player's first free selection.
            if (state != STATE_INIT && state != STATE_TUTORIAL && state != STATE_LEVEL_COMPLETE
                    && state != STATE_RETRY_PROMPT && state != STATE_WIN && !guidedMove && playerMoved) {

                timeLeft -= delta;
                // On level 0, once 15 s have passed, tip 7 is queued once and the grid blinks.
                if (((int[]) params[1])[5] == 0 && timeLeft < maxTime - HINT_DELAY_MS && queueTip(7)) {
                    hintTimer = 1901;
                }
                if (timeLeft < TIME_WARNING_MS && queueTip(6)) {
                    hintTimer = 1901;
                }
                // The gauge drains while time is below the threshold and refills otherwise,
                // clamped to 0..gaugeMax.
                if (timeLeft < timeThreshold) {
                    gauge = Math.max(gauge - delta, 0);
                } else {
                    gauge = Math.min(gauge + delta, gaugeMax);
                }
            }
            stateTicks += delta;

            boolean boardFull;

            // boardFull becomes true only when all 64 cells are nonzero in cellStates.
            int cell = 0;
            while (true) {
                if (cell >= TOTAL_CELLS) {
                    boardFull = true;
                    break;
                }
                if (cellStates[cell] == 0) {
                    boardFull = false;
                    break;
                }
                ++cell;
            }

            // The end is taken only from STATE_IDLE or STATE_GEM_SELECTED; other states finish
            // their animation first. STATE_TIMEOUT then moves on in the same tick, to level
            // complete when the board is full and to the finishing animation otherwise.
            if (timeLeft <= 0 || boardFull) {
                timeLeft = Math.max(timeLeft, 0);
                if (state == STATE_IDLE || state == STATE_GEM_SELECTED) {
                    setState(STATE_TIMEOUT);
                }
                if (state == STATE_TIMEOUT) {
                    if (boardFull) {
                        setState(STATE_LEVEL_COMPLETE);
                    } else {
                        stopGems();
                        setState(STATE_FINISHING);
                    }
                }
            }
            for (int n = 0; n < GEM_POOL_SIZE; n++) {
                SlideAnimator gem;
                if (!(gem = gems[n]).visible) {
                    continue;
                }
                gem.timer += delta;

                // A negative value means not selected; otherwise it counts milliseconds since
                // selection.
                if (gem.selected >= 0) {
                    gem.selected += delta;
                }

                switch (gem.mode) {
                case GEM_REMOVED:
                    // After REMOVE_ANIM_MS a removed gem is hidden, freeing its pool slot, and a
                    // cell marked 1 becomes 2.
                    if (gem.timer >= REMOVE_ANIM_MS) {
                        if (gem.layout.cellStates[gem.index] == 1) {
                            gem.layout.cellStates[gem.index] = 2;
                        }
                        gem.visible = false;
                    }
                    break;
                default:
                    break;
                }

                // SlideAnimator.draw sets finished when a move ends; this is where a moved gem takes
                // its target cell and returns to GEM_NORMAL, which isSettled waits for.
                if (gem.finished) {
                    gem.finished = false;
                    gem.timer = 0;
                    gem.mode = GEM_NORMAL;
                    gem.index = gem.target;
                    gem.selected = -1;
                }
            }

            switch (state) {
            case STATE_INIT:
                if (isSettled()) {
                    setState(STATE_IDLE);
                }
                break;
            case STATE_REFILL:
                // A settled refill is checked again, so new runs cascade back into
                // STATE_MATCH_FOUND.
                if (isSettled()) {
                    syncBoard();
                    if (findMatches(board, matchGroups) != 0) {
                        this.setState(STATE_MATCH_FOUND);
                    } else {
                        this.setState(STATE_IDLE);
                    }
                }
                break;
            case STATE_IDLE:
                // No possible move stops the gems, and after 700 ms STATE_NO_MOVES rebuilds the
                // board through STATE_INIT.
                if (hintPair.size() == 0) {
                    stopGems();
                    setState(STATE_NO_MOVES);
                }
                break;
            case STATE_SWAPPING:
                if (isSettled()) {
                    syncBoard();
                    // A swap that makes no run is played back in reverse through
                    // STATE_SWAP_REVERSE.
                    if (findMatches(board, matchGroups) != 0) {
                        failedSwaps = 0;
                        selectedGem = null;
                        swapGem = null;
                        setState(STATE_MATCH_FOUND);
                    } else {
                        failedSwaps += 1;
                        setState(STATE_SWAP_REVERSE);
                    }
                }
                break;
            case STATE_SWAP_REVERSE:
                if (isSettled()) {
                    selectedGem = null;
                    swapGem = null;
                    setState(STATE_IDLE);
                }
                break;
            case STATE_MATCH_FOUND:
            // Both go straight to a refill on the next tick; refillBoard treats still-visible
            // removed gems as empty cells.
            case STATE_SPECIAL_USED:
                setState(STATE_REFILL);
                break;
            case STATE_NO_MOVES:
                if (stateTicks >= 700) {
                    setState(STATE_INIT);
                }
                break;
            case STATE_FINISHING:
                if (stateTicks >= 2100) {
                    System.out.println("Match3.update");
                    this.setState(STATE_RETRY_PROMPT);
                }
                break;
            case STATE_SHUFFLING:
                shuffleTimer += delta;
                // Swap two random gems every 20 ms
                while (shuffleTimer > 20) {
                    int first, second;
                    do {
                        first = MathUtil.nextRandom() % gems.length;
                    } while (!gems[first].visible);
                    do {
                        second = MathUtil.nextRandom() % gems.length;
                    } while (!gems[second].visible || second == first);
                    final SlideAnimator gemA = gems[first];
                    final SlideAnimator gemB = gems[second];
                    int swap = gemA.slot;
                    gemA.slot = gemB.slot;
                    gemB.slot = swap;
                    swap = board[gemA.index];
                    board[gemA.index] = board[gemB.index];
                    board[gemB.index] = swap;
                    shuffleTimer -= 20;
                }
                // After 1 s the first cell whose board value is 11 is removed; since board was
                // shuffled along with the slots, that is whichever gem now carries slot 11.
                if (stateTicks >= 1000) {
                    for (int n = 0; n < board.length; n++) {
                        if (board[n] == 11) {
                            cellAt(n).finish(true);
                            break;
                        }
                    }
                    setState(STATE_SPECIAL_USED);
                }
                break;
            default:
                break;
            }
            return pendingAction;
        }
    }

    /**
     * Clears the displayed items and sets them again for the current state and whether a popup is
     * open; setState calls it on each change and tick on every tick.
     */
    public final void updateSoftKeys() {
        GameScreen.clearDisplayedItem();
        if (popup != null) {
            if (state == STATE_RETRY_PROMPT) {
                System.out.println("Match3.updateSoftKeys");
                GameScreen.setDisplayedItem(2, 0);
                GameScreen.setDisplayedItem(7, 0);
            } else {
                GameScreen.setDisplayedItem(1, 0);
            }
        } else {
            if (state == STATE_TUTORIAL || state == STATE_LEVEL_COMPLETE || state == STATE_WIN) {
                GameScreen.setDisplayedItem(1, 0);
            }
            GameScreen.setDisplayedItem(9, 0);
        }
    }

    public final void paint(final Graphics g) {

        // Tiles animations[12] over the saved screen size as background.
        for (int x = 0; x < DCPizza.savedWidth; x += this.animations[12].getFrameWidth()) {
            for (int y = 0; y < DCPizza.savedHeight; y += this.animations[12].getFrameHeight()) {
                this.animations[12].paintAt(g, x, y);
            }
        }
        for (int cell = 0; cell < TOTAL_CELLS; cell++) {
            // The hint blink lights cells during the first 300 ms of each 800 ms of hintTimer;
            // e.g. 1700 % 800 = 100, so lit.
            boolean hintLit = hintTimer > 0 && hintTimer % BLINK_INTERVAL_MS < 300;
            boolean guideLit = false;
            if (guidedMove || highlightGem) {
                if (state == STATE_IDLE) {
                    // Given the enclosing checks this reduces to firstGem's cell blinking for 700
                    // ms of each second.
                    guideLit = !(!guidedMove && !highlightGem) && state == STATE_IDLE && firstGem.index == cell
                            && stateTicks % 1000 < 700;
                } else if (state == STATE_GEM_SELECTED) {
                    // While the guided second pick is awaited, cells of runs left in matchGroups
                    // blink instead.
                    search: for (int group = 0; group < matchGroups.length; group += 1) {
                        for (int k = 0; k < matchGroups[group].size(); k += 1) {
                            if (cell == ((SlideAnimator) matchGroups[group].elementAt(k)).index) {
                                guideLit = stateTicks % 1000 < 700;
                                break search;
                            }
                        }
                    }
                }
            }
            // Cells marked 2, or lit by either blink, use animations[9] instead of animations[8].
            this.animations[(cellStates[cell] == 2 || hintLit || guideLit) ? 9 : 8].paintAt(g, cellX(cell), cellY(cell));
        }

        int time = Math.max(timeLeft, 0);
        if (compactLayout) {
            // Compact bar spans three quarters of the screen width, centred, with its right end
            // fixed so it shrinks toward the right as time runs out.
            int barWidth = GameScreen.getScreenWidth() * 3;
            barWidth /= 4;
            int barX = (GameScreen.getScreenWidth() - barWidth) / 2;
            int color;
            int barHeight = OFFSET_Y - 4;
            int halfWidth = barWidth;
            // Filled width is proportional to time left; the threshold position is computed while
            // halfWidth still holds the full width, before the next comparison halves it.
            int fill = halfWidth * time / maxTime;
            int mark = halfWidth * timeThreshold / maxTime;
            // At or above half the width the colour blends between the first two colours by the
            // share above half; below half it blends between the last two. E.g. width 180, fill
            // 135: half 90, weight 255 * 45 / 90 = 127.
            if (fill >= (halfWidth >>= 1)) {
                color = MathUtil.blendColor(16776960, 65280, 255 * (fill - halfWidth) / halfWidth);
            } else {
                color = MathUtil.blendColor(16711680, 16776960, fill * 255 / halfWidth);
            }
            g.setColor(color);
            g.fillRect(barX + (barWidth - fill), 2, fill, barHeight);
            g.setColor(0);
            g.drawRect(barX + (barWidth - fill), 2, fill, barHeight);
            animations[20].paintAfterAdvance(g, barX + (barWidth - mark), 2 + (barHeight >> 1), gaugeMax - gauge);
        } else if (landscape) {
            int color;
            Rect area = animations[22].getShape(0);
            int areaX = area.x;
            int areaY = area.y;
            int areaWidth = area.width;
            int areaHeight = area.height;
            // In landscape the bar is vertical inside animations[22]'s frame rectangle and fills
            // upward from the bottom.
            int fill = areaHeight * time / maxTime;
            int mark = areaHeight * timeThreshold / maxTime;
            if (fill >= areaHeight >> 1) {
                color = MathUtil.blendColor(16776960, 65280, 255 * (fill - (areaHeight >> 1)) / (areaHeight >> 1));
            } else {
                color = MathUtil.blendColor(16711680, 16776960, fill * 255 / (areaHeight >> 1));
            }
            animations[22].paintAfterAdvance(g, GameScreen.getScreenWidth() - animations[22].getFrameWidth()
                    + animations[22].getOffsetX(), 0, state == STATE_FINISHING ? stateTicks : 0);
            g.setColor(color);
            g.fillRect(areaX + GameScreen.getScreenWidth() - animations[22].getFrameWidth()
                    + animations[22].getOffsetX(), areaY + (areaHeight - fill), areaWidth, fill);
            animations[20].paintAfterAdvance(g, areaX + (areaWidth >> 1) + GameScreen.getScreenWidth()
                    - animations[22].getFrameWidth() + animations[22].getOffsetX(), areaY + (areaHeight - mark),
                    gaugeMax - gauge);
        } else {
            int color;
            Rect area = animations[7].getShape(0);
            int areaX = area.x;
            int areaY = area.y;
            int areaWidth = area.width;
            int areaHeight = area.height;
            // In portrait the bar is horizontal inside animations[7]'s frame rectangle,
            // right-aligned like the compact bar.
            int fill = areaWidth * time / maxTime;
            int mark = areaWidth * timeThreshold / maxTime;
            if (fill >= areaWidth >> 1) {
                color = MathUtil.blendColor(16776960, 65280, 255 * (fill - (areaWidth >> 1)) / (areaWidth >> 1));
            } else {
                color = MathUtil.blendColor(16711680, 16776960, fill * 255 / (areaWidth >> 1));
            }
            animations[7].paintAfterAdvance(g, 0, 0, state == STATE_FINISHING ? stateTicks : 0);
            g.setColor(color);
            g.fillRect(areaX + (areaWidth - fill), areaY, fill, areaHeight);
            animations[20].paintAfterAdvance(g, areaX + (areaWidth - mark), areaY + (areaHeight >> 1), gaugeMax - gauge);
        }

        if (selectedGem != null) {
            selectedGem.drawSelection(g);
        }

        if (swapGem != null) {
            swapGem.drawSelection(g);
        }

        SlideAnimator gem;
        // Removed gems are drawn before live ones so gems falling into their cells paint on top.
        for (int n = 0; n < GEM_POOL_SIZE; n++) {
            gem = gems[n];

            if (gem.mode == GEM_REMOVED) {
                gem.draw(g);
            }
        }

        for (int n = 0; n < GEM_POOL_SIZE; n++) {
            gem = gems[n];

            if (gem.mode != GEM_REMOVED) {
                gem.draw(g);
            }
        }

        // The cursor frame switches from animations[10] to animations[21] when the gem under it is
        // selected.
        SlideAnimator cursorGem = cellAt(cursor);
        int frame = 10;
        if (cursorGem != null && cursorGem.selected >= 0) {
            frame = 21;
        }
        animations[frame].paintAt(g, cellX(cursor), cellY(cursor));

        int cell;
        // A guided move points at firstGem while idle and at secondGem once selected; otherwise
        // the hint arrow appears after 20 s idle, 14 pixels being half a cell.
        if ((guidedMove || highlightGem) && (state == STATE_IDLE || state == STATE_GEM_SELECTED)) {
            cell = state == STATE_IDLE ? firstGem.index : secondGem.index;
            MathUtil.drawHint(g, cellX(cell) + 14, cellY(cell), stateTicks);
        } else if (state == STATE_IDLE && stateTicks >= 20000) {
            SlideAnimator hintGem = (SlideAnimator) hintPair.elementAt(0);
            MathUtil.drawHint(g, cellX(hintGem.index) + 14, cellY(hintGem.index), stateTicks);
        }
        if (popup != null) {
            // Popup progress scaled by 64/200 sets the background fade.
            DCPizza.fadeAlpha = (popup.getProgress() << 6) / 200;
            DCPizza.drawFade(g);

            popup.paint(g);
        }
    }

    /**
     * Runs on entry to STATE_REFILL: places pending special pieces, then lets every column fall
     * and drops new gems from above, keeping board in step with the gems' targets.
     */
    private final void refillBoard() {
        syncBoard();
        // Cells of removed gems are marked empty with -1
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            SlideAnimator gem;
            if ((gem = gems[n]).visible && gem.mode == GEM_REMOVED) {
                board[gem.index] = -1;
            }
        }
        // Each special piece takes a random candidate cell, which is then removed from the list,
        // so two pieces never share a cell.
        while (pendingSpawns > 0) {
            int pick = MathUtil.nextRandom() % spawnPositions.size();
            final int cell = (Integer) spawnPositions.elementAt(pick);
            // Skips in-use pool slots; the loop relies on at least one gem being hidden.
            while (gems[nextGem].visible) {
                nextGem += 1;
                if (nextGem == GEM_POOL_SIZE) {
                    nextGem = 0;
                }
            }
            final SlideAnimator piece = gems[nextGem];
            piece.reset();
            piece.visible = true;
            piece.index = cell;
            piece.target = cell;
            final int[] weights = GameConstants.WEIGHT_TABLE[level];
            int totalWeight = 0;
            // Weighted pick from the level's weights; e.g. weights {3,1,2} sum to 6 and a roll of
            // 4 passes cumulative 3 and 4, stops at 6, giving i = 2 and slot 8.
            for (int k = 0; k < weights.length; k += 1) {
                totalWeight += weights[k];
            }
            final int roll = MathUtil.nextRandom() % totalWeight;
            int sum = 0;
            int i = 0;
            while (i < weights.length && (sum += weights[i]) <= roll) {
                ++i;
            }
            // The piece sits in the cell in GEM_NORMAL with its slot on the board, so the fall
            // step below treats it as a gem.
            piece.slot = i + 6;
            piece.mode = GEM_NORMAL;
            board[piece.index] = piece.slot;
            nextGem += 1;
            if (nextGem == GEM_POOL_SIZE) {
                nextGem = 0;
            }
            spawnPositions.removeElementAt(pick);
            pendingSpawns -= 1;
            // The first special piece ever spawned becomes a forced pick for the player.
            if (queueTip(8)) {
                highlightGem = true;
                firstGem = piece;
            }
        }
        if (typeBudget == null) {
            typeBudget = new int[6];
        }
        int emptyCount = 0;
        for (int j = 0; j < board.length; ++j)
            if (board[j] == -1)
                ++emptyCount;
        // Empty cells are split evenly over the types and the remainder goes one each to distinct
        // random types; e.g. 14 empties over 4 types gives 3 each, then two types get 4.
        final int share = emptyCount / typeCount;
        for (int type = 0; type < typeCount; type += 1) {
            typeBudget[type] = share;
        }
        for (int k = 0; k < emptyCount - typeCount * share; k += 1) {
            int type;
            do {
                type = MathUtil.nextRandom() % typeCount;
            } while (typeBudget[type] != share);
            typeBudget[type] = typeBudget[type] + 1;
        }
        for (int col = 0; col < GRID_SIZE; ++col) {
            int missing = 0;
            // Walking each column bottom-up, an empty cell takes the nearest gem above it, which
            // then falls; empty cells with nothing above are counted as missing.
            for (int row = GRID_SIZE - 1; row >= 0; --row) {
                int cell = row * GRID_SIZE + col;
                if (board[cell] == -1) {
                    boolean moved = false;
                    for (int aboveRow = row - 1; aboveRow >= 0; --aboveRow) {
                        int aboveCell = aboveRow * GRID_SIZE + col;
                        if (board[aboveCell] != -1) {
                            SlideAnimator mover = cellAt(aboveCell);
                            mover.target = cell;
                            mover.mode = GEM_FALLING;
                            mover.timer = 0;
                            board[cell] = mover.slot;
                            board[aboveCell] = -1;
                            moved = true;
                            break;
                        }
                    }
                    if (!moved) {
                        ++missing;
                    }
                }
            }
            // Missing cells are filled by new gems starting above the grid at index -1, -2 and so
            // on, each aimed at the lowest still-empty cell. E.g. only rows 0 and 1 empty: the
            // first new gem targets row 1, the second row 0.
            for (int k = 0; k < missing; k += 1) {
                while (gems[nextGem].visible) {
                    nextGem += 1;
                    if (nextGem == GEM_POOL_SIZE) {
                        nextGem = 0;
                    }
                }
                final SlideAnimator newGem = gems[nextGem];
                newGem.reset();
                newGem.visible = true;
                newGem.index = -(k + 1);
                int type;
                do {
                    type = MathUtil.nextRandom() % typeCount;
                } while (typeBudget[type] <= 0);
                --typeBudget[type];
                // Random-type levels still use up the budget but replace the type with 2..5.
                if (randomTypes) {
                    type = Math.max(2, MathUtil.nextRandom() % 6);
                }
                newGem.slot = type;
                newGem.mode = GEM_SPAWNING;
                for (int row = GRID_SIZE - 1; row >= 0; --row) {
                    int cell = row * GRID_SIZE + col;
                    if (board[cell] == -1) {
                        newGem.target = cell;
                        board[cell] = newGem.slot;
                        break;
                    }
                }
                nextGem += 1;
                if (nextGem == GEM_POOL_SIZE) {
                    nextGem = 0;
                }
            }
        }
    }

    /**
     * Counts runs of three or more equal values, rows first then columns, in the given array;
     * values of 6 or more never extend a run. When groups is not null each run is stored in
     * groups[count]; with null only the count is returned.
     */
    private final int findMatches(final int[] cells, final Vector[] groups) {
        int count = 0;
        int runLength;
        if (groups != null) {
            for (int n = 0; n < groups.length; n += 1) {
                groups[n].removeAllElements();
            }
        }
        for (int row = 0; row < GRID_SIZE; ++row) {
            runLength = 0;
            int runValue = -1;
            int runStart = row * GRID_SIZE;
            for (int col = 0; col < GRID_SIZE; ++col) {
                int cell = row * GRID_SIZE + col;
                if (cells[cell] == runValue && cells[cell] < 6) {
                    ++runLength;
                } else {
                    // A run is closed when the value changes; the check after the inner loop
                    // closes a run that reaches the row's end. E.g. a row starting 2,2,2,4 records
                    // cells 0..2 when column 3 is read.
                    if (runLength >= 3) {
                        if (groups != null) {
                            recordMatch(runStart, runLength, true, groups, count);
                        }
                        ++count;
                    }
                    runLength = 1;
                    runValue = cells[cell];
                    runStart = cell;
                }
            }
            if (runLength >= 3) {
                if (groups != null) {
                    recordMatch(runStart, runLength, true, groups, count);
                }
                ++count;
            }
        }

        for (int col = 0; col < GRID_SIZE; ++col) {
            runLength = 0;
            int runValue = -1;
            int runStart = col;
            for (int row = 0; row < GRID_SIZE; ++row) {
                int cell = row * GRID_SIZE + col;
                if (cells[cell] == runValue && cells[cell] < 6) {
                    ++runLength;
                } else {
                    if (runLength >= 3) {
                        if (groups != null) {
                            recordMatch(runStart, runLength, false, groups, count);
                        }
                        ++count;
                    }
                    runLength = 1;
                    runValue = cells[cell];
                    runStart = cell;
                }
            }
            if (runLength < 3) {
                continue;
            } else {
                if (groups != null) {
                    recordMatch(runStart, runLength, false, groups, count);
                }
                ++count;
            }
        }

        return count;
    }

    /**
     * Searches for a move by trying each neighbour swap in place on cells, calling findMatches
     * and swapping back, so cells ends unchanged. All horizontal pairs are tried before
     * vertical ones; the first hit stores the gems at both cells in pair and stops, and no hit
     * leaves pair empty. matchGroups is overwritten along the way.
     */
    private final void findHint(final int[] cells, final Vector pair) {
        pair.removeAllElements();
        for (int i = 0; i < GRID_SIZE; i += 1) {
            for (int j = 0; j < GRID_SIZE - 1; ++j) {
                final int first = i * GRID_SIZE + j;
                final int second = i * GRID_SIZE + j + 1;
                if (cells[first] == cells[second]) {
                    continue;
                }
                final int swap = cells[first];
                cells[first] = cells[second];
                cells[second] = swap;
                final boolean matches = findMatches(cells, matchGroups) > 0;
                final int swapBack = cells[first];
                cells[first] = cells[second];
                cells[second] = swapBack;
                if (!matches) {
                    continue;
                } else {
                    pair.addElement(cellAt(first));
                    pair.addElement(cellAt(second));
                    return;
                }
            }
        }
        for (int i = 0; i < GRID_SIZE; i += 1) {
            for (int j = 0; j < GRID_SIZE - 1; ++j) {
                final int first = j * GRID_SIZE + i;
                final int second = (j + 1) * GRID_SIZE + i;
                final int swap = cells[first];
                cells[first] = cells[second];
                cells[second] = swap;
                final boolean matches = findMatches(cells, matchGroups) > 0;
                final int swapBack = cells[first];
                cells[first] = cells[second];
                cells[second] = swapBack;
                if (matches) {
                    pair.addElement(cellAt(first));
                    pair.addElement(cellAt(second));
                    return;
                }
            }
        }
    }

    /**
     * Appends the gems of a run to groups[group], stepping 1 cell for a row run or 8 cells for a
     * column run from the start cell.
     */
    private final void recordMatch(final int start, final int length, final boolean horizontal, final Vector[] groups,
            final int group) {
        if (horizontal) {
            for (int i = 0; i < length; i += 1) {
                groups[group].addElement(cellAt(start + i));
            }
        } else {
            for (int i = 0; i < length; i += 1) {
                groups[group].addElement(cellAt(start + i * GRID_SIZE));
            }
        }
    }

    /**
     * Ends every live gem's motion with finish(false); removal animations are left running.
     */
    private final void stopGems() {
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            SlideAnimator gem;
            if ((gem = gems[n]).visible && gem.mode != GEM_REMOVED) {
                gem.finish(false);
            }
        }
    }

    /**
     * Handles one key event; type is the event kind, and only kind 0 goes through the cursor keys.
     * Returns false only after a cursor move that did not select anything.
     */
    public final synchronized boolean handleKey(int keyCode, final int type) {
        super.handleKey(keyCode, type);
        boolean consumed = true;
        final int key = GameScreen.mapKeyCode(keyCode);
        // confirm means a kind-0 event whose mapped code is 53, which is also the code that picks
        // the cell under the cursor.
        boolean confirm = type == 0 && key == 53;
        if (state == STATE_RETRY_PROMPT && confirm) {
            // Rewriting keyCode to 2 makes the confirm branch below take the 102 path for the
            // retry popup.
            keyCode = 2;
        } else {
            boolean handled;
            if (popup != null) {
                // With a popup open, a kind-3 event with keyCode == 1 closes it, other kind-3
                // events fall through, and all other events go to the popup.
                if (type == 3) {
                    if (keyCode == 1) {
                        popup.finish();
                        handled = true;
                    } else {
                        handled = false;
                    }
                } else {
                    popup.onKey(keyCode, type);
                    handled = true;
                }
            } else {
                handled = false;
            }
            if (handled) {
                // Confirming a popup moves the game on: tutorial to level complete, and level
                // complete or the last level's win to action 101.
                if (confirm || (type == 3 && keyCode == 1)) {
                    if (state == STATE_TUTORIAL) {
                        setState(STATE_LEVEL_COMPLETE);
                    } else if (state == STATE_LEVEL_COMPLETE) {
                        popup.resetProgress();
                        pendingAction = 101;
                        levelCompleteShown = false;
                    } else if (state == STATE_WIN && level == GameConstants.MAX_LEVEL - 1) {
                        popup.resetProgress();
                        pendingAction = 101;
                    }
                }
                return true;
            }
        }
        if (type == 3) {
            // In the retry prompt kind-3 keys 2 and 7 confirm; key 1 confirms in every state.
            if (state == STATE_RETRY_PROMPT && (keyCode == 2 || keyCode == 7)) {
                confirm = true;
            }
            confirm |= keyCode == 1;
        }
        if (type == 0 && state != STATE_TUTORIAL && state != STATE_RETRY_PROMPT) {
            int col = cursor % GRID_SIZE;
            int row = cursor / GRID_SIZE;
            boolean moved = true;
            switch (key) {
            // Mapped code 52 moves left, 54 right, 50 up and 56 down.
            case 52: {
                col -= 1;
                break;
            }
            case 54: {
                col += 1;
                break;
            }
            case 50: {
                row -= 1;
                break;
            }
            case 56: {
                row += 1;
                break;
            }
            case 53: {
                // After selecting, control runs into default, so moved is false and the cursor
                // code below is skipped.
                selectCell(cursor);
            }
            default: {
                moved = false;
                break;
            }
            }
            if (moved) {
                // Moves off the grid are swallowed without changing the cursor.
                if (col < 0 || col >= GRID_SIZE || row < 0 || row >= GRID_SIZE) {
                    return true;
                }
                cursor = col + row * GRID_SIZE;
                // With a gem selected, moving the cursor picks the neighbour and so attempts a
                // swap.
                if (state == STATE_GEM_SELECTED) {
                    selectCell(cursor);
                } else {
                    consumed = false;
                }
            }
        }
        if (confirm) {
            if (popup != null) {
                popup.finish();
                if (state == STATE_RETRY_PROMPT) {
                    popup.resetProgress();
                    // keyCode is 2 here either from that soft key or from the rewrite above; any
                    // other confirm quits with result 0.
                    if (keyCode == 2) {
                        pendingAction = 102;
                    } else {
                        result = 0;
                        pendingAction = 101;
                    }
                }
            }
        } else if (DCPizza.secretUnlocked && type == 0 && GameScreen.mapKeyCode(keyCode) == 57) {
            // Marking every cell as 2 makes the next tick see a full board and complete the level.
            for (int cell = 0; cell < cellStates.length; ++cell) {
                cellStates[cell] = 2;
            }
        }
        return consumed;
    }

    /**
     * Acts on the gem at the cell according to the state: in STATE_IDLE it selects a normal gem or
     * fires a special piece, in STATE_GEM_SELECTED it swaps with a neighbour or cancels. Cells
     * without a visible gem do nothing.
     */
    private void selectCell(int cell) {
        if (cell < 0 || cell >= TOTAL_CELLS) {
            return;
        }

        cursor = cell;

        if (state == STATE_IDLE) {

            for (int i = 0; i < GEM_POOL_SIZE; i++) {
                SlideAnimator gem;
                if (!(gem = gems[i]).visible || gem.index != cell) {
                    continue;
                }

                // During a guided move or a forced special pick only firstGem's cell is accepted.
                if (guidedMove || highlightGem) {
                    if (gem.index != firstGem.index) {
                        return;
                    }
                    if (guidedMove) {
                        queueTip(4);
                    }
                } else {
                    playerMoved = true;
                }

                // Normal types wait for a second pick; types 6 and above act at once and move to
                // STATE_SPECIAL_USED so a refill follows.
                if (gem.slot < 6) {
                    gem.selected = 0;
                    selectedGem = gem;
                    setState(STATE_GEM_SELECTED);
                } else {
                    switch (gem.slot) {
                    // The picked piece lies in its own row, column or 3x3 block, so it is removed
                    // along with the cells it clears.
                    case 6: {
                        int targetRow = gem.index / GRID_SIZE;
                        for (int col = 0; col < GRID_SIZE; col++) {
                            activateCell(col, targetRow);
                        }

                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    case 7: {
                        int targetCol = gem.index % GRID_SIZE;
                        for (int row = 0; row < GRID_SIZE; row++) {
                            activateCell(targetCol, row);
                        }

                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    case 8: {
                        int centerCol = gem.index % GRID_SIZE;
                        int centerRow = gem.index / GRID_SIZE;
                        for (int col = centerCol - 1; col <= centerCol + 1; col++) {
                            activateCell(col, centerRow - 1);
                            activateCell(col, centerRow);
                            activateCell(col, centerRow + 1);
                        }

                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    case 9: {
                        // Counts uncleared cells other than its own, picks the r-th of them and
                        // removes that gem too; e.g. 5 such cells and r % 5 = 2 removes the third.
                        int uncleared = 0;
                        for (int n = 0; n < cellStates.length; n++) {
                            if (cellStates[n] == 0 && n != gem.index) {
                                uncleared += 1;
                            }
                        }

                        if (uncleared > 0) {
                            final int pick = MathUtil.nextRandom() % uncleared;
                            int seen = 0;

                            for (int n = 0; n < cellStates.length; n++) {
                                if (cellStates[n] == 0 && n != gem.index) {
                                    if (seen == pick) {
                                        cellAt(n).finish(true);
                                        break;
                                    }
                                    seen += 1;
                                }
                            }
                        }

                        gem.finish(true);
                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    case 10: {
                        // Adds 20 s, capped at maxTime.
                        timeLeft = Math.min(timeLeft + 20000, maxTime);
                        gem.finish(true);
                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    case 11: {
                        // Starts the 1 s shuffle, which removes the slot-11 piece when it ends.
                        setState(STATE_SHUFFLING);
                        break;
                    }
                    default: {
                        setState(STATE_SPECIAL_USED);
                        break;
                    }
                    }

                    if (highlightGem) {
                        highlightGem = false;
                    }
                }
                return;
            }
        } else if (state == STATE_GEM_SELECTED) {

            for (int i = 0; i < GEM_POOL_SIZE; i++) {
                SlideAnimator gem;
                if (!(gem = gems[i]).visible || gem.index != cell) {
                    continue;
                }

                if (guidedMove && gem.index != secondGem.index) {
                    return;
                }

                // Direction 4, including picking the selected gem again, cancels the selection and
                // returns to idle.
                int direction = directionBetween(selectedGem, gem);
                if (direction != 4) {
                    swapGem = gem;
                    swapGem.selected = 0;
                    setState(STATE_SWAPPING);
                } else {
                    selectedGem.selected = -1;
                    selectedGem = null;
                    setState(STATE_IDLE);
                }
            }
            return;
        }
    }

    /**
     * Coordinates outside 0..7 are ignored, so a 3x3 block at an edge clears only its cells on the
     * grid.
     */
    private void activateCell(final int col, final int row) {
        if (col >= 0 && col < GRID_SIZE && row >= 0 && row < GRID_SIZE) {
            cellAt(col + row * GRID_SIZE).finish(true);
            return;
        }
    }

    /**
     * Returns true only the first time each tip index is seen, and queues it for tick to show.
     */
    private static final boolean queueTip(final int tip) {
        if (!tipShown[tip]) {
            tipShown[tip] = true;
            tipQueue.addElement(new Integer(tip));
            return true;
        }
        return false;
    }

    private void showPopup(final int textId, final int iconId) {
        // The popup is 70% of the screen wide and half of it high, with its top at one twelfth of
        // the height.
        int width = GameScreen.getScreenWidth() * 7 / 10;
        int height = GameScreen.getScreenHeight() >> 1;
        int top = GameScreen.getScreenHeight() / 12;
        popup = new StatusBanner(width, height, top, textId, iconId);
        popup.resetText();
    }
}
