/*
 * Runs one level of a timed match-three board: an 8x8 grid of 28-pixel cells filled from a fixed
 * pool of 100 Gem objects that are reused round-robin. setState runs the entry work of each state,
 * and tick runs the gem timers and the clock and polls for the condition that leaves the current
 * state. handleKey moves a cursor and routes picks through selectCell. The board array mirrors
 * each visible gem's slot by cell and must be refreshed by syncBoard before findMatches or
 * findHint read it. Hint popups queued by unlockBonus are shown one per tick, and while a popup is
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
     * Milliseconds accumulated in STATE_BLOCK_PICKED; each full 20 ms pays for one random pair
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
    private static final int STATE_CHALLENGE = 9;
    private static final int STATE_TUTORIAL = 10;
    private static final int STATE_LEVEL_COMPLETE = 11;
    private static final int STATE_FINISHING = 12;
    private static final int STATE_COIN_PICKED = 13;
    private static final int STATE_BLOCK_PICKED = 14;
    private static final int STATE_WIN = 15;
    /**
     * Gem modes; tick hides a GEM_REMOVED gem after REMOVE_ANIM_MS, and isSettled waits for every
     * visible gem to be back in GEM_NORMAL.
     */
    private static final int GEM_NORMAL = 0;
    private static final int GEM_SWAP_POSITION = 1;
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
     * Reported by getResult; 0 until the level completes or after the challenge quit path resets
     * it.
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
    private boolean isSwapping = false;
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
    private static final int[] ICON_IDS = { 852096, 852097, 852098, 852099, 852100, 852101, 852106, 852109, 852102,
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
    private static final int BONUS_COUNT = 15;
    /**
     * Popup content per bonus index 0..14, paired with EFFECT_EXTRA_IDS at the same index, where
     * -1 means no extra id.
     */
    private static final int[] EFFECT_IDS = { 237, 238, 239, 240, 241, 242, 249, 250, 252, 253, 254, 255, 256, 257, 258 };
    private static final int[] EFFECT_EXTRA_IDS = { -1, -1, -1, -1, -1, -1, -1, -1, -1, 852114, 852111, 852113,
            852112, 852116, 852115 };
    /**
     * Static, and initLevel clears only entry 0, so every other bonus popup appears at most once
     * across instances.
     */
    public static boolean[] bonusShown = new boolean[BONUS_COUNT];
    /**
     * FIFO of bonus indexes waiting to be shown; tick opens one popup per tick from its head.
     */
    private static Vector bonusQueue = new Vector(BONUS_COUNT);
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
            Config screen = this;
            for (int col = 0; col < TOTAL_CELLS; col++) {
                SlideAnimator f = screen.gems[screen.nextGem];
                f.reset();
                f.visible = true;
                f.index = col;
                // With randomTypes, Math.max folds results 0 and 1 into 2, so types are 2..5 and 2
                // comes up more often; e.g. a roll giving 1 yields type 2.
                int i = screen.randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                        : MathUtil.nextRandom() % screen.typeCount;
                f.slot = i;
                f.mode = GEM_NORMAL;
                screen.nextGem += 1;
                if (screen.nextGem == GEM_POOL_SIZE) {
                    screen.nextGem = 0;
                }
            }
            // Re-roll until the board has no ready matches but at least one possible move
            while (true) {
                screen.syncBoard();
                int t = screen.findMatches(screen.board, screen.matchGroups);
                // Only gems in ready runs are re-rolled, then the loop checks again, so it runs
                // until the board has no run of three.
                if (t != 0) {
                    for (int r = 0; r < MAX_MATCH_GROUPS; r++) {
                        Vector<?> v;
                        if ((v = screen.matchGroups[r]).size() > 0) {
                            for (int v2 = 0; v2 < v.size(); v2 += 1) {
                                SlideAnimator gem = (SlideAnimator) v.elementAt(v2);
                                int i2 = screen.randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                                        : MathUtil.nextRandom() % screen.typeCount;
                                gem.slot = i2;
                            }
                        }
                    }
                    continue;
                }
                screen.syncBoard();
                // findHint reuses matchGroups for its trial swaps, so after success matchGroups
                // holds the run made by the hinted swap.
                screen.findHint(screen.board, screen.hintPair);
                if (screen.hintPair.size() != 0) {
                    Config layout = this;
                    for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
                        SlideAnimator gem2;
                        if ((gem2 = layout.gems[n]).visible) {
                            // Starts the drop-in animation: each gem keeps its cell as target
                            // while its index becomes its row minus 8, a negative value above the
                            // grid; e.g. cell 19 is row 2, so index -6.
                            gem2.target = gem2.index;
                            gem2.mode = GEM_SWAP_POSITION;
                            gem2.index = gem2.target / GRID_SIZE - GRID_SIZE;
                            gem2.timer = 0;
                        }
                    }
                    break;
                }
                // No possible move: the whole board is rolled again.
                for (int n = 0; n < TOTAL_CELLS; n++) {
                    screen.gems[n].slot = screen.randomTypes ? Math.max(2, MathUtil.nextRandom() % 6)
                            : MathUtil.nextRandom() % screen.typeCount;
                }
            }
            break;
        }
        case STATE_REFILL: {
            refillBoard();
            break;
        }
        case STATE_IDLE: {
            // unlockBonus queues each of these only the first time, so the popups appear on the
            // first idle only.
            unlockBonus(0);
            unlockBonus(1);
            // Reaching idle again after the guided move means it was completed, so the
            // walk-through is marked done.
            if (isSwapping) {
                isSwapping = false;
                tutorialDone = true;
                if (unlockBonus(5)) {
                    hintTimer = 1901;
                }
            }
            // Relies on hintPair holding two gems here; they become the pair the player is walked
            // through.
            if (!tutorialDone) {
                unlockBonus(3);
                isSwapping = true;
                firstGem = (SlideAnimator) hintPair.elementAt(0);
                secondGem = (SlideAnimator) hintPair.elementAt(1);
                // If firstGem's cell lies in a run that the latest findMatches call recorded, the
                // two gems are exchanged, so the gem to pick first is the one outside that run.
                search: for (int group = 0; group < matchGroups.length; group += 1) {
                    for (int i3 = 0; i3 < matchGroups[group].size(); i3 += 1) {
                        if (firstGem.index == ((SlideAnimator) matchGroups[group].elementAt(i3)).index) {
                            SlideAnimator uptmp = secondGem;
                            secondGem = firstGem;
                            firstGem = uptmp;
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
            // Each special piece on the board queues the bonus with index slot + 3; e.g. a board
            // value of 8 gives slot 2 and bonus 11, so values 6..11 map to bonuses 9..14.
            for (int col = 0; col < board.length; col += 1) {
                int slot;
                if ((slot = board[col] - 6) >= 0) {
                    unlockBonus(slot + 9);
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
                    for (int a2 = 0; a2 < group.size(); a2 += 1) {
                        if ((gem = (SlideAnimator) group.elementAt(a2)).mode != GEM_REMOVED) {
                            // A run longer than three outside the guided move earns one special
                            // piece and offers all of its cells as places for it; e.g. a run of
                            // five adds one spawn and five candidate cells.
                            if (group.size() > 3 && !isSwapping) {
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
        case STATE_CHALLENGE: {
            showMenu(53, -1);
            break;
        }
        case STATE_TUTORIAL: {
            showMenu(248, -1);
            break;
        }
        case STATE_LEVEL_COMPLETE: {
            levelCompleteShown = true;
            Config levelCompleteMenu = this;
            // Popup sits at 80% of the screen width and 60% of its height.
            int popupX = (GameScreen.getScreenWidth() << 3) / 10;
            int popupY = GameScreen.getScreenHeight() * 6 / 10;
            int lev;
            // Levels below 5 and levels 5 and above use different text ids and different
            // Building.spriteIds offsets; e.g. level 2 reads ids[6] and level 7 reads ids[5].
            if ((lev = ((int[]) levelCompleteMenu.params[1])[5]) < 5) {
                levelCompleteMenu.popup = new StatusBanner(popupX, popupY, 2, -1, 244, 245, 246,
                        Building.spriteIds[lev + 3 + 1].intValue(), 0, false);
            } else {
                levelCompleteMenu.popup = new StatusBanner(popupX, popupY, 2, -1, -2, 245, 247,
                        Building.spriteIds[lev + 3 + 1 - 6].intValue(), 0, false);
            }
            levelCompleteMenu.popup.setAlign(1);
            levelCompleteMenu.popup.resetText();
            if (timeLeft < timeThreshold) {
                result = 1;
            } else {
                result = 2;
            }
            break;
        }
        case STATE_BLOCK_PICKED: {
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
            SlideAnimator f2;
            if ((f2 = gems[n]).visible) {
                board[f2.index] = f2.slot;
            }
        }
    }

    /**
     * True only when no visible gem is moving, spawning or being removed, so states that wait on
     * it also wait out the removal animation.
     */
    private final boolean isSettled() {
        for (int n = 0; n < GEM_POOL_SIZE; n++) {
            SlideAnimator f2;
            if ((f2 = gems[n]).visible && f2.mode != GEM_NORMAL) {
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
            int n = first.index % GRID_SIZE;
            int n2 = second.index % GRID_SIZE;
            int n3 = first.index / GRID_SIZE;
            int n4 = second.index / GRID_SIZE;
            if (n3 == n4 && n == n2 + 1) {
                return 1;
            }
            if (n3 == n4 && n == n2 - 1) {
                return 0;
            }
            if (n == n2 && n3 == n4 + 1) {
                return 3;
            }
            if (n == n2 && n3 == n4 - 1) {
                return 2;
            }
            return 4;
        }
        return 4;
    }

    /**
     * Linear scan for the first visible gem at cell n that is not being removed, so a new gem
     * placed on a removed gem's cell is the one found; returns null for an empty cell.
     */
    private final SlideAnimator cellAt(int n) {
        for (int n2 = 0; n2 < GEM_POOL_SIZE; n2 += 1) {
            SlideAnimator f2;
            if ((f2 = gems[n2]).visible && f2.mode != GEM_REMOVED && f2.index == n) {
                return f2;
            }
        }
        return null;
    }

    public Config(final Object[] params) {
        this.params = params;
        MathUtil.hintSprite = AnimationCache.getAnimation(917507);
        AnimationCache.getAnimation(917504);
        this.animations = new Animator[ICON_IDS.length];
        for (int n = 0; n < this.animations.length; n += 1) {
            this.animations[n] = AnimationCache.getAnimation(ICON_IDS[n]);
        }
        Config screen = this;

        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();
        screen.compactLayout = false;
        if (screenWidth > screenHeight) {
            screen.landscape = true;
        } else {
            screen.landscape = false;
        }
        if (screen.landscape) {
            // The shift binds after the subtractions, so the whole free width is halved; landscape
            // leaves room on the right for the frame of animations[22].
            OFFSET_X = screenWidth - 224 - screen.animations[22].getFrameWidth() >> 1;
            // Centres the grid vertically above a font-height strip, falling back to 2 when the
            // screen is too short.
            if ((OFFSET_Y = screenHeight - 224 - GameScreen.getFontHeight() >> 1) < 0) {
                OFFSET_Y = 2;
            }
        } else {
            // In portrait the grid is centred horizontally, e.g. a width of 240 gives (240 - 224)
            // >> 1 = 8, and sits below the height of animations[7].
            OFFSET_X = screenWidth - 224 >> 1;
            OFFSET_Y = screen.animations[7].getFrameHeight() + (screenHeight - 224 - GameScreen.getFontHeight() >> 1);
            if (screenWidth >= 176 && OFFSET_Y + 224 > screenHeight - GameScreen.getFontHeight()) {
                OFFSET_Y -= GameScreen.getFontHeight() / 3;
            }
        }
        // Short screens at least 176 wide switch to the compact layout, putting the grid's bottom
        // one pixel above the font strip; the time bar then fills the space above the grid.
        if (screenWidth >= 176 && 252 >= screenHeight) {
            OFFSET_Y = screenHeight - 224 - GameScreen.getFontHeight() - 1;
            screen.compactLayout = true;
        }
        this.animations[6].select(0, 1, false);
        this.animations[19].select(0, 1, false);
        this.animations[20].select(0, 1, false);
        this.gaugeMax = this.animations[20].getHeight();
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
        isSwapping = false;
        highlightGem = false;
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            gems[n] = new SlideAnimator();
            gems[n].layout = this;
        }
        for (int n2 = 0; n2 < MAX_MATCH_GROUPS; n2 += 1) {
            matchGroups[n2] = new Vector(5);
        }
        // Only the first bonus is made to show again; the others stay marked from earlier levels.
        bonusShown[0] = false;
        bonusQueue.removeAllElements();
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
     * newly opened bonus popup consumes the whole tick, so board logic waits until it closes.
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
        if (bonusQueue.size() > 0) {
            int n2 = (Integer) bonusQueue.elementAt(0);
            bonusQueue.removeElementAt(0);
            showMenu(EFFECT_IDS[n2], EFFECT_EXTRA_IDS[n2]);
            return pendingAction;
        } else {
            hintTimer -= delta;

            // The clock runs only in active play states, never during the guided move, and only
            // after the player's first free selection.
            if (state != STATE_INIT && state != STATE_TUTORIAL && state != STATE_LEVEL_COMPLETE
                    && state != STATE_CHALLENGE && state != STATE_WIN && !isSwapping && playerMoved) {

                timeLeft -= delta;
                // On level 0, once 15 s have passed, bonus 7 is queued once and the grid blinks.
                if (((int[]) params[1])[5] == 0 && timeLeft < maxTime - HINT_DELAY_MS && unlockBonus(7)) {
                    hintTimer = 1901;
                }
                if (timeLeft < TIME_WARNING_MS && unlockBonus(6)) {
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
            int n4 = 0;
            while (true) {
                if (n4 >= TOTAL_CELLS) {
                    boardFull = true;
                    break;
                }
                if (cellStates[n4] == 0) {
                    boardFull = false;
                    break;
                }
                ++n4;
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
            for (int kind = 0; kind < GEM_POOL_SIZE; kind++) {
                SlideAnimator gem;
                if (!(gem = gems[kind]).visible) {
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

                // The Gem sets finished when its move ends; this is where a moved gem takes its
                // target cell and returns to GEM_NORMAL, which isSettled waits for.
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
            case STATE_COIN_PICKED:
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
                    this.setState(STATE_CHALLENGE);
                }
                break;
            case STATE_BLOCK_PICKED:
                shuffleTimer += delta;
                // Swap two random gems every 20 ms
                while (shuffleTimer > 20) {
                    int first, second;
                    Config screen = this;
                    do {
                        first = MathUtil.nextRandom() % screen.gems.length;
                    } while (!screen.gems[first].visible);
                    do {
                        second = MathUtil.nextRandom() % screen.gems.length;
                    } while (!screen.gems[second].visible || second == first);
                    final SlideAnimator gem2 = screen.gems[first];
                    final SlideAnimator gem3 = screen.gems[second];
                    int n11 = gem2.slot;
                    gem2.slot = gem3.slot;
                    gem3.slot = n11;
                    n11 = screen.board[gem2.index];
                    screen.board[gem2.index] = screen.board[gem3.index];
                    screen.board[gem3.index] = n11;
                    shuffleTimer -= 20;
                }
                // After 1 s the first cell whose board value is 11 is removed; since board was
                // shuffled along with the slots, that is whichever gem now carries slot 11.
                if (stateTicks >= 1000) {
                    for (int k2 = 0; k2 < board.length; k2++) {
                        if (board[k2] == 11) {
                            cellAt(k2).finish(true);
                            break;
                        }
                    }
                    setState(STATE_COIN_PICKED);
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
            if (state == STATE_CHALLENGE) {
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
        for (int col = 0; col < TOTAL_CELLS; col++) {
            // The hint blink lights cells during the first 300 ms of each 800 ms of hintTimer;
            // e.g. 1700 % 800 = 100, so lit.
            boolean bl = hintTimer > 0 && hintTimer % BLINK_INTERVAL_MS < 300;
            boolean bl2 = false;
            if (isSwapping || highlightGem) {
                if (state == STATE_IDLE) {
                    // Given the enclosing checks this reduces to firstGem's cell blinking for 700
                    // ms of each second.
                    bl2 = !(!isSwapping && !highlightGem) && state == STATE_IDLE && firstGem.index == col
                            && stateTicks % 1000 < 700;
                } else if (state == STATE_GEM_SELECTED) {
                    // While the guided second pick is awaited, cells of runs left in matchGroups
                    // blink instead.
                    search: for (int i3 = 0; i3 < matchGroups.length; i3 += 1) {
                        for (int i2 = 0; i2 < matchGroups[i3].size(); i2 += 1) {
                            if (col == ((SlideAnimator) matchGroups[i3].elementAt(i2)).index) {
                                bl2 = stateTicks % 1000 < 700;
                                break search;
                            }
                        }
                    }
                }
            }
            // Cells marked 2, or lit by either blink, use animations[9] instead of animations[8].
            this.animations[(cellStates[col] == 2 || bl || bl2) ? 9 : 8].paintAt(g, cellX(col), cellY(col));
        }

        Config config = this;
        int n = Math.max(config.timeLeft, 0);
        if (config.compactLayout) {
            // Compact bar spans three quarters of the screen width, centred, with its right end
            // fixed so it shrinks toward the right as time runs out.
            int n2 = GameScreen.getScreenWidth() * 3;
            n2 /= 4;
            int n3 = (GameScreen.getScreenWidth() - n2) / 2;
            int n4;
            int n5 = OFFSET_Y - 4;
            int n6 = n2;
            // Filled width is proportional to time left; the threshold position is computed from
            // the full width before n6 is halved in the next comparison.
            int n7 = n6 * n / config.maxTime;
            int n9 = n6 * config.timeThreshold / config.maxTime;
            // At or above half the width the colour blends between the first two colours by the
            // share above half; below half it blends between the last two. E.g. width 180, fill
            // 135: half 90, weight 255 * 45 / 90 = 127.
            if (n7 >= (n6 >>= 1)) {
                n4 = MathUtil.blendColor(16776960, 65280, 255 * (n7 - n6) / n6);
            } else {
                n4 = MathUtil.blendColor(16711680, 16776960, n7 * 255 / n6);
            }
            g.setColor(n4);
            g.fillRect(n3 + (n2 - n7), 2, n7, n5);
            g.setColor(0);
            g.drawRect(n3 + (n2 - n7), 2, n7, n5);
            config.animations[20].paintAfterAdvance(g, n3 + (n2 - n9), 2 + (n5 >> 1), config.gaugeMax - config.gauge);
        } else if (config.landscape) {
            int n2;
            Rect k2 = config.animations[22].getShape(0);
            int n3 = k2.x;
            int n4 = k2.y;
            int n5 = k2.width;
            int n9 = k2.height;
            // In landscape the bar is vertical inside animations[22]'s frame rectangle and fills
            // upward from the bottom.
            int n7 = n9 * n / config.maxTime;
            int n6 = n9 * config.timeThreshold / config.maxTime;
            if (n7 >= n9 >> 1) {
                n2 = MathUtil.blendColor(16776960, 65280, 255 * (n7 - (n9 >> 1)) / (n9 >> 1));
            } else {
                n2 = MathUtil.blendColor(16711680, 16776960, n7 * 255 / (n9 >> 1));
            }
            config.animations[22].paintAfterAdvance(g, GameScreen.getScreenWidth() - config.animations[22].getFrameWidth()
                    + config.animations[22].getOffsetX(), 0, config.state == STATE_FINISHING ? config.stateTicks : 0);
            g.setColor(n2);
            g.fillRect(n3 + GameScreen.getScreenWidth() - config.animations[22].getFrameWidth()
                    + config.animations[22].getOffsetX(), n4 + (n9 - n7), n5, n7);
            config.animations[20].paintAfterAdvance(g, n3 + (n5 >> 1) + GameScreen.getScreenWidth()
                    - config.animations[22].getFrameWidth() + config.animations[22].getOffsetX(), n4 + (n9 - n6),
                    config.gaugeMax - config.gauge);
        } else {
            int n2;
            Rect k2 = config.animations[7].getShape(0);
            int n3 = k2.x;
            int n4 = k2.y;
            int n5 = k2.width;
            int n9 = k2.height;
            int n7 = n5;
            // In portrait the bar is horizontal inside animations[7]'s frame rectangle,
            // right-aligned like the compact bar.
            int n6 = n5 * n / config.maxTime;
            int n8 = n5 * config.timeThreshold / config.maxTime;
            if (n6 >= n7 >> 1) {
                n2 = MathUtil.blendColor(16776960, 65280, 255 * (n6 - (n7 >> 1)) / (n7 >> 1));
            } else {
                n2 = MathUtil.blendColor(16711680, 16776960, n6 * 255 / (n7 >> 1));
            }
            config.animations[7].paintAfterAdvance(g, 0, 0, config.state == STATE_FINISHING ? config.stateTicks : 0);
            g.setColor(n2);
            g.fillRect(n3 + (n7 - n6), n4, n6, n9);
            config.animations[20].paintAfterAdvance(g, n3 + (n7 - n8), n4 + (n9 >> 1), config.gaugeMax - config.gauge);
        }
        Config config2 = this;

        if (config2.selectedGem != null) {
            config2.selectedGem.drawSelection(g);
        }

        if (config2.swapGem != null) {
            config2.swapGem.drawSelection(g);
        }

        SlideAnimator gem;
        // Removed gems are drawn before live ones so gems falling into their cells paint on top.
        for (int a5 = 0; a5 < GEM_POOL_SIZE; a5++) {
            gem = config2.gems[a5];

            if (gem.mode == GEM_REMOVED) {
                gem.draw(g);
            }
        }

        for (int a5 = 0; a5 < GEM_POOL_SIZE; a5++) {
            gem = config2.gems[a5];

            if (gem.mode != GEM_REMOVED) {
                gem.draw(g);
            }
        }

        // The cursor frame switches from animations[10] to animations[21] when the gem under it is
        // selected.
        SlideAnimator f = cellAt(cursor);
        int n2 = 10;
        if (f != null && f.selected >= 0) {
            n2 = 21;
        }
        animations[n2].paintAt(g, cellX(cursor), cellY(cursor));
        Graphics graphics = g;

        int col;
        // A guided move points at firstGem while idle and at secondGem once selected; otherwise
        // the hint arrow appears after 20 s idle, 14 pixels being half a cell.
        if ((isSwapping || highlightGem) && (state == STATE_IDLE || state == STATE_GEM_SELECTED)) {
            col = state == STATE_IDLE ? firstGem.index : secondGem.index;
            MathUtil.drawHint(graphics, cellX(col) + 14, cellY(col), stateTicks);
        } else if (state == STATE_IDLE && stateTicks >= 20000) {
            SlideAnimator gem2 = (SlideAnimator) hintPair.elementAt(0);
            MathUtil.drawHint(graphics, cellX(gem2.index) + 14, cellY(gem2.index), stateTicks);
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
            SlideAnimator f;
            if ((f = gems[n]).visible && f.mode == GEM_REMOVED) {
                board[f.index] = -1;
            }
        }
        // Each special piece takes a random candidate cell, which is then removed from the list,
        // so two pieces never share a cell.
        while (pendingSpawns > 0) {
            int n2 = MathUtil.nextRandom() % spawnPositions.size();
            final int intValue = (Integer) spawnPositions.elementAt(n2);
            // Skips in-use pool slots; the loop relies on at least one gem being hidden.
            while (gems[nextGem].visible) {
                nextGem += 1;
                if (nextGem == GEM_POOL_SIZE) {
                    nextGem = 0;
                }
            }
            final SlideAnimator f2 = gems[nextGem];
            f2.reset();
            f2.visible = true;
            f2.index = intValue;
            f2.target = intValue;
            final int[] array = GameConstants.WEIGHT_TABLE[level];
            int n3 = 0;
            // Weighted pick from the level's weights; e.g. weights {3,1,2} sum to 6 and a roll of
            // 4 passes cumulative 3 and 4, stops at 6, giving i = 2 and slot 8.
            for (int n5 = 0; n5 < array.length; n5 += 1) {
                n3 += array[n5];
            }
            final int n6 = MathUtil.nextRandom() % n3;
            int n7 = 0;
            int i = 0;
            while (i < array.length && (n7 += array[i]) <= n6) {
                ++i;
            }
            // The piece sits in the cell in GEM_NORMAL with its slot on the board, so the fall
            // step below treats it as a gem.
            f2.slot = i + 6;
            f2.mode = GEM_NORMAL;
            board[f2.index] = f2.slot;
            nextGem += 1;
            if (nextGem == GEM_POOL_SIZE) {
                nextGem = 0;
            }
            spawnPositions.removeElementAt(n2);
            pendingSpawns -= 1;
            // The first special piece ever spawned becomes a forced pick for the player.
            if (unlockBonus(8)) {
                highlightGem = true;
                firstGem = f2;
            }
        }
        if (typeBudget == null) {
            typeBudget = new int[6];
        }
        int n9 = 0;
        for (int j = 0; j < board.length; ++j)
            if (board[j] == -1)
                ++n9;
        // Empty cells are split evenly over the types and the remainder goes one each to distinct
        // random types; e.g. 14 empties over 4 types gives 3 each, then two types get 4.
        final int n10 = n9 / typeCount;
        for (int i2 = 0; i2 < typeCount; i2 += 1) {
            typeBudget[i2] = n10;
        }
        for (int i2 = 0; i2 < n9 - typeCount * n10; i2 += 1) {
            int n11;
            do {
                n11 = MathUtil.nextRandom() % typeCount;
            } while (typeBudget[n11] != n10);
            typeBudget[n11] = typeBudget[n11] + 1;
        }
        for (int j = 0; j < GRID_SIZE; ++j) {
            int missing = 0;
            // Walking each column bottom-up, an empty cell takes the nearest gem above it, which
            // then falls; empty cells with nothing above are counted as missing.
            for (int row = GRID_SIZE - 1; row >= 0; --row) {
                int cellIndex = row * GRID_SIZE + j;
                if (board[cellIndex] == -1) {
                    boolean moved = false;
                    for (int gridY = row - 1; gridY >= 0; --gridY) {
                        int tempIndex = gridY * GRID_SIZE + j;
                        if (board[tempIndex] != -1) {
                            SlideAnimator mover = cellAt(tempIndex);
                            mover.target = cellIndex;
                            mover.mode = GEM_FALLING;
                            mover.timer = 0;
                            board[cellIndex] = mover.slot;
                            board[tempIndex] = -1;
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
            for (int i5 = 0; i5 < missing; i5 += 1) {
                while (gems[nextGem].visible) {
                    nextGem += 1;
                    if (nextGem == GEM_POOL_SIZE) {
                        nextGem = 0;
                    }
                }
                final SlideAnimator f4 = gems[nextGem];
                f4.reset();
                f4.visible = true;
                f4.index = -(i5 + 1);
                int n14;
                do {
                    n14 = MathUtil.nextRandom() % typeCount;
                } while (typeBudget[n14] <= 0);
                --typeBudget[n14];
                // Random-type levels still use up the budget but replace the type with 2..5.
                if (randomTypes) {
                    n14 = Math.max(2, MathUtil.nextRandom() % 6);
                }
                f4.slot = n14;
                f4.mode = GEM_SPAWNING;
                for (int i6 = GRID_SIZE - 1; i6 >= 0; --i6) {
                    int k3 = i6 * GRID_SIZE + j;
                    if (board[k3] == -1) {
                        f4.target = k3;
                        board[k3] = f4.slot;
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
     * values of 6 or more never extend a run. With a non-null exp each run is stored in
     * exp[count]; with null only the count is returned.
     */
    private final int findMatches(final int[] reference, final Vector[] exp) {
        int n2 = 0;
        int i;
        if (exp != null) {
            for (int n4 = 0; n4 < exp.length; n4 += 1) {
                exp[n4].removeAllElements();
            }
        }
        for (int n5 = 0; n5 < GRID_SIZE; ++n5) {
            i = 0;
            int n6 = -1;
            int n7 = n5 * GRID_SIZE;
            for (int n8 = 0; n8 < GRID_SIZE; ++n8) {
                int rc = n5 * GRID_SIZE + n8;
                if (reference[rc] == n6 && reference[rc] < 6) {
                    ++i;
                } else {
                    // A run is closed when the value changes; the check after the inner loop
                    // closes a run that reaches the row's end. E.g. a row starting 2,2,2,4 records
                    // cells 0..2 when column 3 is read.
                    if (i >= 3) {
                        if (exp != null) {
                            recordMatch(n7, i, true, exp, n2);
                        }
                        ++n2;
                    }
                    i = 1;
                    n6 = reference[rc];
                    n7 = rc;
                }
            }
            if (i >= 3) {
                if (exp != null) {
                    recordMatch(n7, i, true, exp, n2);
                }
                ++n2;
            }
        }

        for (int i2 = 0; i2 < GRID_SIZE; ++i2) {
            i = 0;
            int k2 = -1;
            int j2 = i2;
            for (int i3 = 0; i3 < GRID_SIZE; ++i3) {
                int m = i3 * GRID_SIZE + i2;
                if (reference[m] == k2 && reference[m] < 6) {
                    ++i;
                } else {
                    if (i >= 3) {
                        if (exp != null) {
                            recordMatch(j2, i, false, exp, n2);
                        }
                        ++n2;
                    }
                    i = 1;
                    k2 = reference[m];
                    j2 = m;
                }
            }
            if (i < 3) {
                continue;
            } else {
                if (exp != null) {
                    recordMatch(j2, i, false, exp, n2);
                }
                ++n2;
            }
        }

        return n2;
    }

    /**
     * Searches for a move by trying each neighbour swap in place on reference, calling findMatches
     * and swapping back, so reference ends unchanged. All horizontal pairs are tried before
     * vertical ones; the first hit stores the gems at both cells and stops, and no hit leaves
     * vector empty. matchGroups is overwritten along the way.
     */
    private final void findHint(final int[] reference, final Vector vector) {
        vector.removeAllElements();
        for (int i = 0; i < GRID_SIZE; i += 1) {
            for (int j = 0; j < GRID_SIZE - 1; ++j) {
                final int k = i * GRID_SIZE + j;
                final int l = i * GRID_SIZE + j + 1;
                if (reference[k] == reference[l]) {
                    continue;
                }
                final int n7 = reference[k];
                reference[k] = reference[l];
                reference[l] = n7;
                final boolean b = findMatches(reference, matchGroups) > 0;
                final int n8 = reference[k];
                reference[k] = reference[l];
                reference[l] = n8;
                if (!b) {
                    continue;
                } else {
                    vector.addElement(cellAt(k));
                    vector.addElement(cellAt(l));
                    return;
                }
            }
        }
        for (int i = 0; i < GRID_SIZE; i += 1) {
            for (int j = 0; j < GRID_SIZE - 1; ++j) {
                final int k = j * GRID_SIZE + i;
                final int l = (j + 1) * GRID_SIZE + i;
                final int n7 = reference[k];
                reference[k] = reference[l];
                reference[l] = n7;
                final boolean b = findMatches(reference, matchGroups) > 0;
                final int n8 = reference[k];
                reference[k] = reference[l];
                reference[l] = n8;
                if (b) {
                    vector.addElement(cellAt(k));
                    vector.addElement(cellAt(l));
                    return;
                }
            }
        }
    }

    /**
     * Appends the gems of a run to array[n3], stepping 1 cell for a row run or 8 cells for a
     * column run from start cell n.
     */
    private final void recordMatch(final int n, final int n2, final boolean b, final Vector[] array, final int n3) {
        if (b) {
            for (int i = 0; i < n2; i += 1) {
                final SlideAnimator gem = cellAt(n + i);
                array[n3].addElement(gem);
            }
        } else {
            for (int i = 0; i < n2; i += 1) {
                final SlideAnimator gem = cellAt(n + i * GRID_SIZE);
                array[n3].addElement(gem);
            }
        }
    }

    /**
     * Ends every live gem's motion with finish(false); removal animations are left running.
     */
    private final void stopGems() {
        for (int n = 0; n < GEM_POOL_SIZE; n += 1) {
            SlideAnimator f2;
            if ((f2 = gems[n]).visible && f2.mode != GEM_REMOVED) {
                f2.finish(false);
            }
        }
    }

    /**
     * Handles one key event; n3 is the event kind, and only kind 0 goes through the cursor keys.
     * Returns false only after a cursor move that did not select anything.
     */
    public final synchronized boolean handleKey(int n, final int n3) {
        super.handleKey(n, n3);
        boolean a = true;
        final int mapKeyCode = GameScreen.mapKeyCode(n);
        // confirm means a kind-0 event whose mapped code is 53, which is also the code that picks
        // the cell under the cursor.
        boolean confirm = n3 == 0 && mapKeyCode == 53;
        if (state == STATE_CHALLENGE && confirm) {
            // Rewriting n to 2 makes the confirm branch below take the 102 path for the challenge
            // popup.
            n = 2;
        } else {
            Config screen = this;
            boolean handled;
            if (screen.popup != null) {
                // With a popup open, a kind-3 event with n == 1 closes it, other kind-3 events
                // fall through, and all other events go to the popup.
                if (n3 == 3) {
                    if (n == 1) {
                        screen.popup.finish();
                        handled = true;
                    } else {
                        handled = false;
                    }
                } else {
                    screen.popup.onKey(n, n3);
                    handled = true;
                }
            } else {
                handled = false;
            }
            if (handled) {
                // Confirming a popup moves the game on: tutorial to level complete, and level
                // complete or the last level's win to action 101.
                if (confirm || (n3 == 3 && n == 1)) {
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
        if (n3 == 3) {
            // In the challenge state kind-3 keys 2 and 7 confirm; key 1 confirms in every state.
            if (state == STATE_CHALLENGE && (n == 2 || n == 7)) {
                confirm = true;
            }
            confirm |= n == 1;
        }
        if (n3 == 0 && state != STATE_TUTORIAL && state != STATE_CHALLENGE) {
            int col = cursor % GRID_SIZE;
            int row = cursor / GRID_SIZE;
            boolean moved = true;
            switch (mapKeyCode) {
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
                if (col < 0 || col >= 8 || row < 0 || row >= 8) {
                    return true;
                }
                cursor = col + row * GRID_SIZE;
                // With a gem selected, moving the cursor picks the neighbour and so attempts a
                // swap.
                if (state == STATE_GEM_SELECTED) {
                    selectCell(cursor);
                } else {
                    a = false;
                }
            }
        }
        if (confirm) {
            if (popup != null) {
                popup.finish();
                if (state == STATE_CHALLENGE) {
                    popup.resetProgress();
                    // n is 2 here either from that soft key or from the rewrite above; any other
                    // confirm quits with result 0.
                    if (n == 2) {
                        pendingAction = 102;
                    } else {
                        result = 0;
                        pendingAction = 101;
                    }
                }
            }
        } else if (DCPizza.secretUnlocked && n3 == 0 && GameScreen.mapKeyCode(n) == 57) {
            // Marking every cell as 2 makes the next tick see a full board and complete the level.
            for (int n5 = 0; n5 < cellStates.length; ++n5) {
                cellStates[n5] = 2;
            }
        }
        return a;
    }

    /**
     * Acts on the gem at cell a according to the state: in STATE_IDLE it selects a normal gem or
     * fires a special piece, in STATE_GEM_SELECTED it swaps with a neighbour or cancels. Cells
     * without a visible gem do nothing.
     */
    private void selectCell(int a) {
        if (a < 0 || a >= 64) {
            return;
        }

        cursor = a;

        if (state == STATE_IDLE) {

            for (int i = 0; i < GEM_POOL_SIZE; i++) {
                SlideAnimator gem;
                if (!(gem = gems[i]).visible || gem.index != a) {
                    continue;
                }

                // During a guided move or a forced special pick only firstGem's cell is accepted.
                if (isSwapping || highlightGem) {
                    if (gem.index != firstGem.index) {
                        return;
                    }
                    if (isSwapping) {
                        unlockBonus(4);
                    }
                } else {
                    playerMoved = true;
                }

                // Normal types wait for a second pick; types 6 and above act at once and move to
                // STATE_COIN_PICKED so a refill follows.
                if (gem.slot < 6) {
                    gem.selected = 0;
                    selectedGem = gem;
                    setState(STATE_GEM_SELECTED);
                } else {
                    Config cfg = this;
                    switch (gem.slot) {
                    // The picked piece lies in its own row, column or 3x3 block, so it is removed
                    // along with the cells it clears.
                    case 6: {
                        int targetRow = gem.index / GRID_SIZE;
                        for (int i2 = 0; i2 < GRID_SIZE; i2++) {
                            cfg.activateCell(i2, targetRow);
                        }

                        cfg.setState(STATE_COIN_PICKED);
                        break;
                    }
                    case 7: {
                        int targetCol = gem.index % GRID_SIZE;
                        for (int i2 = 0; i2 < GRID_SIZE; i2++) {
                            cfg.activateCell(targetCol, i2);
                        }

                        cfg.setState(STATE_COIN_PICKED);
                        break;
                    }
                    case 8: {
                        int centerCol = gem.index % GRID_SIZE;
                        int centerRow = gem.index / GRID_SIZE;
                        for (int i2 = centerCol - 1; i2 <= centerCol + 1; i2++) {
                            cfg.activateCell(i2, centerRow - 1);
                            cfg.activateCell(i2, centerRow);
                            cfg.activateCell(i2, centerRow + 1);
                        }

                        cfg.setState(STATE_COIN_PICKED);
                        break;
                    }
                    case 9: {
                        // Counts uncleared cells other than its own, picks the r-th of them and
                        // removes that gem too; e.g. 5 such cells and r % 5 = 2 removes the third.
                        int n3 = 0;
                        for (int i2 = 0; i2 < cfg.cellStates.length; i2++) {
                            if (cfg.cellStates[i2] == 0 && i2 != gem.index) {
                                n3 += 1;
                            }
                        }

                        if (n3 > 0) {
                            final int n5 = MathUtil.nextRandom() % n3;
                            int n6 = 0;

                            for (int i2 = 0; i2 < cfg.cellStates.length; i2++) {
                                if (cfg.cellStates[i2] == 0 && i2 != gem.index) {
                                    if (n6 == n5) {
                                        final SlideAnimator gem2 = cfg.cellAt(i2);
                                        gem2.finish(true);
                                        break;
                                    }
                                    n6 += 1;
                                }
                            }
                        }

                        gem.finish(true);
                        cfg.setState(STATE_COIN_PICKED);
                        break;
                    }
                    case 10: {
                        // Adds 20 s, capped at maxTime.
                        cfg.timeLeft = Math.min(cfg.timeLeft + 20000, cfg.maxTime);
                        gem.finish(true);
                        cfg.setState(STATE_COIN_PICKED);
                        break;
                    }
                    case 11: {
                        // Starts the 1 s shuffle, which removes the slot-11 piece when it ends.
                        cfg.setState(STATE_BLOCK_PICKED);
                        break;
                    }
                    default: {
                        cfg.setState(STATE_COIN_PICKED);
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
                if (!(gem = gems[i]).visible || gem.index != a) {
                    continue;
                }

                if (isSwapping && gem.index != secondGem.index) {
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
    private void activateCell(final int n, final int n2) {
        if (n >= 0 && n < 8 && n2 >= 0 && n2 < 8) {
            cellAt(n + n2 * 8).finish(true);
            return;
        }
    }

    /**
     * Returns true only the first time each bonus index is seen, and queues it for tick to show.
     */
    private static final boolean unlockBonus(final int n) {
        if (!bonusShown[n]) {
            bonusShown[n] = true;
            bonusQueue.addElement(new Integer(n));
            return true;
        }
        return false;
    }

    private void showMenu(final int id, final int n) {
        // Popup is placed at 70% of the width and half the height, with a size parameter of one
        // twelfth of the height.
        int getScreenWidth = GameScreen.getScreenWidth() * 7 / 10;
        int getScreenHeight = GameScreen.getScreenHeight() >> 1;
        int n4 = GameScreen.getScreenHeight() / 12;
        popup = new StatusBanner(getScreenWidth, getScreenHeight, n4, id, n);
        popup.resetText();
    }
}
