/*
 * Keeps the level-select map for the game's worlds. It loads and saves each level's best result
 * (-1 locked, 0 opened but unscored, above 0 a score) and the current world and level. It draws
 * each world as a calendar grid with a zigzag path of level nodes, slides between worlds, plays a
 * node-opening and star animation sequence after a result, and runs a weather particle effect. The
 * constructor restores saved state. loadStage(0) and loadStage(1) create the sprites that drawMap
 * and update use, so both must run first. After that, update(delta), handleKey and drawMap run
 * each frame, and recordResult feeds game results back in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapScreen {
    // ---------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------

    private static final int VISIBLE_LEVEL_NODES       = GameConstants.LEVELS_PER_WORLD;

    // ---------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------

    private Animator[] worldIcons;
    /**
     * Layout source as well as an image: shape 0 is the map area, 1 the calendar box, 2 and 3
     * position the arrows and the calendar top, and 5 the title.
     */
    private Animator mapBackground;
    private Animator playerSprite;
    private Animator introCursor;
    private Animator arrowSprite;
    private Animator openNodeSprite;
    private Animator lockedNodeSprite;
    private Animator bonusNodeSprite;
    private Animator lockedBonusSprite;
    private Animator silverStar;
    private Animator goldStar;
    private Animator tileSprite;
    private Animator digitSprite;
    private Animator footerTile;
    private Animator pathSpriteA;
    private Animator pathSpriteB;
    private Animator pathEndSprite;
    private Animator badgeSprite;
    /**
     * Level whose node or star is animating; only meaningful while highlightType is not -1.
     */
    private int highlightLevel;
    /**
     * -1 means no highlight, 0 a node opening, 1 a silver star, 2 a gold star; any value but -1
     * blocks most input and makes isIdle false.
     */
    private int highlightType;
    /**
     * True while introCursor plays on the current node; once it finishes, playerSprite and
     * arrowSprite are drawn instead.
     */
    private boolean introMode;
    /**
     * Half of how far the background is taller than the screen, so the map is drawn vertically
     * centred.
     */
    private int scrollOffset;
    private KeyController prevArrow;
    private KeyController nextArrow;
    private Board effectPlayer;
    /**
     * -1 makes the next update pick a new weather for the current season; otherwise a value from
     * WEATHER_CHOICES, where value minus 3 indexes spawnIntervals.
     */
    private int weatherType;
    private int currentWorld;
    private int currentLevel;
    private String[] worldNames;
    /**
     * One entry per level: -1 locked, 0 opened with no result, otherwise the best result; bonus
     * levels (reward type 1000 or more) store 1 for silver and 2 for gold.
     */
    private int[] levelBests;
    /**
     * Command for the caller; update returns it once and resets it to -1.
     */
    private int pendingCommand;
    private boolean needsRedraw;
    /**
     * Static, so the value that key 51 cycles is shared by all instances; queued world moves use
     * it as their scroll duration.
     */
    private static int fastScrollTime = 50;
    /**
     * A world slide lasts 700 ms by default; scrollEaseTime is how long the scroll bar takes to
     * grow at the start and shrink at the end.
     */
    private int scrollDuration = 700;
    private int scrollEaseTime = 150;
    /**
     * slideY and slideHeight are the top and height of the moving band during a slide, recomputed
     * in update from scrollTime.
     */
    private int slideHeight;
    private int slideY;
    /**
     * -1 when no slide runs; otherwise the milliseconds since the slide began.
     */
    private int scrollTime;
    private Animator scrollBarSprite;
    /**
     * Set by scrollBack (moving to a lower world) and cleared by scrollForward; it picks the slide
     * direction and tells drawMap that the world being left is currentWorld + 1.
     */
    private boolean scrollingDown;
    /**
     * Set when the newly opened level is the first of the next world, so its opening highlight
     * waits until the slide there ends.
     */
    private boolean awaitingUnlock;
    /**
     * World moves queued during a slide: positive for forward, negative for back; one is used each
     * time a slide ends.
     */
    private int pendingMoves;
    private String playText;
    private String replayText;
    private StatusBanner messageBox;
    /**
     * Lets update reset the message box text only once, the first time the box reports state 2.
     */
    private boolean messagePending;
    /**
     * playTime and bonusTime are only stored, saved and handed back through the accessors below.
     */
    private int playTime;
    private int bonusTime;
    private int mapPaddingTop;
    /**
     * Screen positions of the nodes in the world last drawn, filled by drawLevelMap and read back
     * there to place the path segments.
     */
    private int[] nodeX;
    private int[] nodeY;
    /**
     * How many day numbers are drawn on each world's calendar, indexed by world; index 1 allows
     * 29.
     */
    private static final int[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Milliseconds toward the next weather spawn; the remainder below one spawn interval carries
     * into the next update.
     */
    private int carryTime;
    /**
     * One row per season from getSeason; a random entry is picked, and -1 means no weather. Row 1
     * holds only -1, so those worlds never get weather.
     */
    private static final int[][] WEATHER_CHOICES = {{-1, 5, 6}, {-1}, {-1, 3, 4}, {-1, 7, 8}};

    // ---------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------

    MapScreen() {
        // Allocated before resetState, which fills every entry with -1.
        levelBests = new int[GameConstants.MAX_LEVEL];
        pendingCommand = -1;
        resetState();
        nodeX = new int[VISIBLE_LEVEL_NODES];
        nodeY = new int[VISIBLE_LEVEL_NODES];
        // Twelve names, one per world index 0 to 11, matching the world bounds checked in
        // navigation.
        worldNames = new String[12];
        loadTexts();
        // Starts with no slide running, so isIdle is true unless a highlight is set.
        scrollTime = -1;
        introMode = true;
        // Runs after resetState, so a missing record leaves every value at its reset default.
        loadSave();
        awaitingUnlock = false;
        highlightType = -1;
        messagePending = false;
    }

    // ---------------------------------------------------------------------------
    // Text loading
    // ---------------------------------------------------------------------------

    /**
     * Loads all world name strings and the play/replay hint texts
     */
    public final void loadTexts() {
        // The twelve names use consecutive string ids, in world order.
        worldNames[0] = GameScreen.readString(114);
        worldNames[1] = GameScreen.readString(115);
        worldNames[2] = GameScreen.readString(116);
        worldNames[3] = GameScreen.readString(117);
        worldNames[4] = GameScreen.readString(118);
        worldNames[5] = GameScreen.readString(119);
        worldNames[6] = GameScreen.readString(120);
        worldNames[7] = GameScreen.readString(121);
        worldNames[8] = GameScreen.readString(122);
        worldNames[9] = GameScreen.readString(123);
        worldNames[10] = GameScreen.readString(124);
        worldNames[11] = GameScreen.readString(125);
        // The footer sizes itself by playText when the current level's best is 0, and by
        // replayText otherwise.
        playText = GameScreen.readString(21);
        replayText = GameScreen.readString(44);
    }

    // ---------------------------------------------------------------------------
    // State management
    // ---------------------------------------------------------------------------

    /**
     * Resets all persistent state (level, world, best results, saved flags)
     */
    public final void resetState() {
        currentLevel = 0;
        currentWorld = 0;
        // Flags held in other classes are cleared here because they are stored in the same record
        // as the map state.
        Cooking.introSeen = false;
        for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
            levelBests[i] = -1;
        }
        for (int i = 0; i < Config.tipShown.length; i++) {
            Config.tipShown[i] = false;
        }
        Config.tutorialDone = false;
    }

    /**
     * Loads the map save state from the "Choco" record store
     */
    private void loadSave() {
        byte[] buf;
        // With no record, nothing is read and the defaults from resetState stay.
        if ((buf = GameScreen.loadRecord("Choco")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
                for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
                    // The read order must match saveGame field for field: bests, level, world, the
                    // achievement block, then the flags and times.
                    levelBests[i] = in.readInt();
                }
                // Stored as single bytes by writeByte, so readByte returns them as signed values.
                currentLevel = in.readByte();
                currentWorld = in.readByte();
                // The achievement state sits in the middle of the stream, so its length must match
                // what writeState writes or every later field shifts.
                AchievementTracker.getInstance().readState(in);
                Cooking.introSeen = in.readBoolean();
                for (int i = 0; i < Config.tipShown.length; i++) {
                    Config.tipShown[i] = in.readBoolean();
                }
                Config.tutorialDone = in.readBoolean();
                playTime = in.readInt();
                bonusTime = in.readInt();
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Serializes all persistent map state to the "Choco" record store
     * Mirrors the field order in loadSave() exactly
     */
    public final void saveGame() {
        // While secret mode is on, nothing is written, so levels opened by key 57 are never
        // persisted.
        if (DCPizza.secretUnlocked) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
                out.writeInt(levelBests[i]);
            }
            out.writeByte(currentLevel);
            out.writeByte(currentWorld);
            AchievementTracker.getInstance().writeState(out);
            out.writeBoolean(Cooking.introSeen);
            for (int i = 0; i < Config.tipShown.length; i++) {
                out.writeBoolean(Config.tipShown[i]);
            }
            out.writeBoolean(Config.tutorialDone);
            out.writeInt(playTime);
            out.writeInt(bonusTime);
            out.close();
        } catch (IOException ignored) {
        }
        // Runs even after an IOException and then stores whatever bytes were written before the
        // failure.
        GameScreen.writeRecord("Choco", baos.toByteArray());
    }

    // ---------------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------------

    /**
     * Draws the level map for a given world, optionally clipped to a vertical slice
     * @param g      graphics context
     * @param top    clip top in screen pixels, or -1 for full screen
     * @param bottom clip bottom in screen pixels
     * @param a      unused flag
     * @param b      unused flag
     * @param c      unused flag
     * @param d      unused flag
     * @param world  world index to render
     */
    private void drawLevelMap(Graphics g, int top, int bottom, boolean a, boolean b, boolean c, boolean d, int world) {
        // The level map is drawn for any world index, so drawMap can paint the world being left
        // during a slide while currentWorld already names the target.
        int screenW = GameScreen.getScreenWidth();
        int screenH = GameScreen.getScreenHeight();
        // top of -1 leaves the current clip; any other value clips drawing to rows top up to
        // bottom.
        if (top != -1) {
            g.setClip(0, top, screenW, bottom - top);
        }
        Menu.paintBackground(g);
        // Background and world icon share one anchor, the screen centre moved up by scrollOffset.
        mapBackground.paintAt(g, screenW >> 1, (screenH >> 1) - scrollOffset);
        worldIcons[world].paintAt(g, screenW >> 1, (screenH >> 1) - scrollOffset);
        Rect r;
        // Title position is shape 5's offset from the screen centre, with the text drawn 6 pixels
        // above it.
        int titleX = screenW / 2 + (r = mapBackground.getShape(5)).x;
        int titleY = screenH / 2 + r.y;
        Menu.drawString(DCPizza.whiteFont, g, worldNames[world], titleX, titleY - 6, 20);
        // Back arrow is paused on world 0.
        prevArrow.setPaused(!(currentWorld != 0));
        prevArrow.paint(g);
        // Forward arrow is paused on world 11 or while the next world's first level is locked; the
        // world check short-circuits, so world 11 never reads past the end of levelBests.
        nextArrow.setPaused(!(currentWorld != 11 && levelBests[(currentWorld + 1) * GameConstants.LEVELS_PER_WORLD] != -1));
        nextArrow.paint(g);
        int levelBase = GameConstants.LEVELS_PER_WORLD * world;
        // Taking one pixel off each frame size makes neighbouring tiles overlap by one pixel, so
        // they share a border.
        int cellW = tileSprite.getFrameWidth() - 1;
        int cellH = tileSprite.getFrameHeight() - 1;
        Rect calBg = mapBackground.getShape(1);
        Rect calOff = mapBackground.getShape(2);
        // Centres seven columns inside the calendar box; the top comes from shape 2, shifted by
        // scrollOffset.
        int calX = screenW / 2 + calBg.x + (calBg.width - cellW * 7) / 2;
        int calY = screenH / 2 - scrollOffset + calOff.y;
        // 35 tiles give 5 rows of 7 columns.
        for (int i = 0; i < 35; i++) {
            tileSprite.paintAt(g, calX + i % 7 * cellW, calY + i / 7 * cellH);
        }
        // Day i + 1 goes to column i % 7 and row i / 7; day 31 (i = 30) lands in row 4, column 2.
        for (int i = 0; i < 31 && i < DAYS_IN_MONTH[world]; i++) {
            int num = i + 1;
            int numX = calX + 3 + i % 7 * cellW;
            int numY = calY + 3 + i / 7 * cellH;
            // Two-digit days draw the tens digit first and then shift right by one digit width for
            // the units; day 17 paints frame 1, then frame 7.
            if (num > 9) {
                digitSprite.resetToFrame(num / 10);
                digitSprite.paintAt(g, numX, numY);
                numX += digitSprite.getShape(0).width;
            }
            digitSprite.resetToFrame(num % 10);
            digitSprite.paintAt(g, numX, numY);
        }
        r = mapBackground.getShape(1);
        // Nodes start at the left edge of the calendar box, half a path-end sprite plus 2 pixels
        // in.
        int curX = screenW / 2 + r.x + pathEndSprite.getFrameWidth() / 2 + 2;
        // Odd worlds start the zigzag above the calendar's middle line, even worlds below it.
        boolean zigzagLeft = (world & 1) == 1;
        int curY;
        if (zigzagLeft) {
            // cellH * 5 >> 1 is the middle of the five rows; with cellH 20 and a node 30 high, the
            // start is calY + 50 - 12 = calY + 38.
            curY = calY + (cellH * 5 >> 1) - openNodeSprite.getFrameHeight() * 40 / 100;
        } else {
            curY = calY + (cellH * 5 >> 1) + openNodeSprite.getFrameHeight() * 40 / 100;
        }
        int highlightX = 0;
        int highlightY = 0;
        // Steps come from shapes of lockedNodeSprite: shape 0 gives the x step and the y for one
        // direction, shape 1 the y for the other.
        Rect step0 = lockedNodeSprite.getShape(0);
        int stepDX = step0.x;
        int stepDYUp = step0.y;
        int stepDYDown = lockedNodeSprite.getShape(1).y;
        // REWARD_TABLE holds two ints per level, so length >> 1 is the number of levels that have
        // entries.
        for (int lvl = levelBase; lvl < levelBase + VISIBLE_LEVEL_NODES && lvl < GameConstants.REWARD_TABLE.length >> 1; lvl++) {
            int idx = lvl - levelBase;
            int dotX = curX + stepDX * idx;
            int dotY = curY;
            if (currentLevel == lvl) {
                highlightX = dotX;
                highlightY = dotY;
            }
            nodeX[idx] = dotX;
            nodeY[idx] = dotY;
            // Parsed as zigzagLeft ^ ((idx & 1) == 0): in an even world, even nodes take stepDYUp
            // and odd nodes stepDYDown; odd worlds swap the two.
            if (zigzagLeft ^ (idx & 1) == 0) {
                curY += stepDYUp;
            } else {
                curY += stepDYDown;
            }
            // The odd slot of a level's table pair is its type; 1000 or more marks a bonus level.
            int type = GameConstants.REWARD_TABLE[(lvl << 1) + 1];
            // The highlighted node gets its settled base sprite plus an animating overlay on top:
            // the node sprite for type 0, or a star for types 1 and 2.
            if (highlightType != -1 && lvl == highlightLevel) {
                Animator nodeAnim = openNodeSprite;
                if (GameConstants.REWARD_TABLE[2 * highlightLevel + 1] >= 1000) {
                    nodeAnim = bonusNodeSprite;
                }
                if (highlightType == 2) {
                    nodeAnim = goldStar;
                } else if (highlightType == 1) {
                    nodeAnim = silverStar;
                }
                if (nodeAnim != null) {
                    if (type >= 1000) {
                        bonusNodeSprite.paintAtFrame(g, dotX, dotY, openNodeSprite.getFrameCount() - 1);
                    } else {
                        openNodeSprite.paintAtFrame(g, dotX, dotY, openNodeSprite.getFrameCount() - 1);
                    }
                    nodeAnim.paintAt(g, dotX, dotY);
                }
            } else {
                // Other nodes show the last frame of their sprite, the settled look, chosen by
                // bonus or normal and by locked or open.
                Animator nodeAnim = null;
                if (type >= 1000) {
                    if (levelBests[lvl] == -1) {
                        nodeAnim = lockedBonusSprite;
                    } else {
                        nodeAnim = bonusNodeSprite;
                    }
                } else if (levelBests[lvl] == -1) {
                    nodeAnim = lockedNodeSprite;
                } else {
                    nodeAnim = openNodeSprite;
                }
                if (nodeAnim != null) {
                    nodeAnim.paintAtFrame(g, dotX, dotY, nodeAnim.getFrameCount() - 1);
                }
                // Bonus levels get gold for a best of 2 and silver for 1; normal levels compare
                // the best against EXPERT_TABLE (gold) before SCORE_TABLE (silver) for their type.
                if (type >= 1000) {
                    if (levelBests[lvl] == 2) {
                        goldStar.paintAtFrame(g, dotX, dotY, goldStar.getFrameCount() - 1);
                    } else if (levelBests[lvl] == 1) {
                        silverStar.paintAtFrame(g, dotX, dotY, silverStar.getFrameCount() - 1);
                    }
                } else if (levelBests[lvl] >= GameConstants.EXPERT_TABLE[type]) {
                    goldStar.paintAtFrame(g, dotX, dotY, goldStar.getFrameCount() - 1);
                } else if (levelBests[lvl] >= GameConstants.SCORE_TABLE[type]) {
                    silverStar.paintAtFrame(g, dotX, dotY, silverStar.getFrameCount() - 1);
                }
            }
        }
        // Path pieces are drawn after all nodes, at the node positions just stored, so each piece
        // starts from its node.
        for (int i = 0; i < nodeX.length; i++) {
            int tileX = nodeX[i];
            int tileY = nodeY[i];
            // Only the last node gets an outgoing end piece, and none in world 11: frame 2 while
            // the next world's first level is locked, frame 1 once it is open.
            if (i == VISIBLE_LEVEL_NODES - 1) {
                if (world != 11) {
                    int frame = levelBests[GameConstants.LEVELS_PER_WORLD * world + i + 1] == -1 ? 2 : 1;
                    pathEndSprite.paintAtFrame(g, tileX, tileY, frame);
                }
            } else {
                // The first node of any world after world 0 gets the incoming end piece, frame 0.
                if (i == 0 && world != 0) {
                    pathEndSprite.paintAtFrame(g, tileX, tileY, 0);
                }
                // A segment uses frame 1 while the level it leads to is locked, frame 0 once it is
                // open; A and B follow the same alternation as the node steps, so each slants the
                // right way.
                int frame = levelBests[GameConstants.LEVELS_PER_WORLD * world + i + 1] == -1 ? 1 : 0;
                if (zigzagLeft ^ (i & 1) == 0) {
                    pathSpriteA.paintAtFrame(g, tileX, tileY, frame);
                } else {
                    pathSpriteB.paintAtFrame(g, tileX, tileY, frame);
                }
            }
        }
        // The marker on the current level is drawn only with no slide and no highlight running.
        if (isIdle()) {
            if (introMode) {
                introCursor.paintAt(g, highlightX, highlightY);
            } else {
                playerSprite.paintAt(g, highlightX, highlightY);
                // On level 0 the arrow frame is 1 if level 1 is open and 0 if not; elsewhere it is
                // 3 if the next level is open and 2 otherwise, including on the last level.
                if (arrowSprite != null && currentLevel == 0) {
                    if (levelBests[1] >= 0) {
                        arrowSprite.resetToFrame(1);
                    } else {
                        arrowSprite.resetToFrame(0);
                    }
                } else if (arrowSprite != null && currentLevel < GameConstants.MAX_LEVEL - 1 && levelBests[currentLevel + 1] >= 0) {
                    arrowSprite.resetToFrame(3);
                } else if (arrowSprite != null) {
                    arrowSprite.resetToFrame(2);
                }
                if (arrowSprite != null) {
                    arrowSprite.paintAt(g, highlightX, highlightY);
                }
                // The best-result badge is shown only for normal levels with a best above 0.
                if (GameConstants.REWARD_TABLE[2 * currentLevel + 1] < 1000 && levelBests[currentLevel] > 0) {
                    Rect charFrame = playerSprite.getShape(0);
                    int bY = highlightY + charFrame.y;
                    // Shift binds looser than +, so this halves badge + 3 + text width; with badge
                    // 10 and text 14 the half is 13, so bX = hx - 8, and the text starts at bX + 8
                    // = hx, centring the whole group on hx.
                    int bX = highlightX - (badgeSprite.getFrameWidth() + 3 + Menu.measureString(DCPizza.whiteFont, "" + levelBests[currentLevel]) >> 1) + (badgeSprite.getFrameWidth() >> 1);
                    badgeSprite.paintAt(g, bX, bY);
                    int tX = bX + (3 + (badgeSprite.getFrameWidth() >> 1));
                    int tY = bY - Menu.getFontHeight(DCPizza.whiteFont) / 2;
                    Menu.drawString(DCPizza.whiteFont, g, "" + levelBests[currentLevel], tX, tY, 20);
                }
            }
        }
        // The full-screen clip is restored because callers go on drawing after this method.
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Main map draw: renders the current/scrolling map into the frame buffer,
     * overlays the message box, the footer strip and the effects
     */
    public final void drawMap(Graphics g) {
        int sw = GameScreen.getScreenWidth();
        int sh = GameScreen.getScreenHeight();
        // During a slide the full map shows the world being left, which is one above or below the
        // target that currentWorld already holds.
        if (needsRedraw) {
            int world = currentWorld;
            if (scrollTime >= 0) {
                if (scrollingDown) {
                    world++;
                } else {
                    world--;
                }
            }
            drawLevelMap(g, -1, -1, true, true, true, true, world);
        }
        int paddingTop = mapBackground.getShape(0).y;
        // The band is drawn only once its edge has moved below the map top. Clearing needsRedraw
        // here stops the full-map draw on the next frames; update sets it again when the slide
        // ends.
        if (scrollTime > 0 && slideY >= paddingTop + mapPaddingTop) {
            needsRedraw = false;
            // The band shows the world being left, with its background moved so shape 0's top sits
            // at slideY.
            g.setClip(sw / 2 - mapBackground.getOffsetX(), slideY, sw, slideHeight);
            mapBackground.paintAt(g, sw >> 1, slideY - paddingTop);
            int world = currentWorld;
            if (scrollingDown) {
                world++;
            }
            worldIcons[world].paintAt(g, sw >> 1, slideY - paddingTop);
            if (scrollingDown) {
                // The target world fills the strip the band has uncovered: above the band when
                // going back, below it when going forward.
                drawLevelMap(g, paddingTop + mapPaddingTop, slideY, true, true, true, true, currentWorld);
            } else {
                drawLevelMap(g, slideY - paddingTop + slideHeight - mapPaddingTop, sh, true, true, true, true, currentWorld);
            }
            g.setClip(0, 0, sw, sh);
            // The bar grows over the first scrollEaseTime ms and shrinks over the last. With 5
            // frames, ease 150 and duration 700, t = 75 gives frame 2, t = 600 gives 4 and t = 625
            // gives 4 - 75 * 4 / 150 = 2.
            int barFrame = scrollBarSprite.getFrameCount() - 1;
            if (scrollTime < scrollEaseTime) {
                barFrame = scrollTime * (scrollBarSprite.getFrameCount() - 1) / scrollEaseTime;
            } else if (scrollTime - (scrollDuration - scrollEaseTime) >= 0) {
                barFrame = scrollBarSprite.getFrameCount() - 1 - (scrollTime - (scrollDuration - scrollEaseTime)) * (scrollBarSprite.getFrameCount() - 1) / scrollEaseTime;
            }
            scrollBarSprite.resetToFrame(barFrame);
            int y = slideY - paddingTop + slideHeight - mapPaddingTop;
            // Bar copies are tiled across the background width along the band's lower edge.
            for (int x = 0; x * scrollBarSprite.getFrameWidth() < mapBackground.getFrameWidth(); x++) {
                scrollBarSprite.paintAt(g, sw / 2 - mapBackground.getOffsetX() + x * scrollBarSprite.getFrameWidth(), y);
            }
        }
        g.setColor(255, 255, 255);
        if (messageBox != null) {
            // The fade scales with the box's progress: a progress of 200 gives 128 and 100 gives
            // 64.
            DCPizza.fadeAlpha = (messageBox.getProgress() << 7) / 200;
            DCPizza.drawFade(g);
            messageBox.paint(g);
        }
        // The footer appears only with no highlight and no message box. Tiles step by half their
        // width until they cover 1.5 times the text width, then the end cap (frame 1) is added;
        // with text 60 and tile 20, tiles sit at 0 to 80 and the cap at 90.
        if (highlightType == -1 && messageBox == null) {
            int textW;
            if (levelBests[currentLevel] == 0) {
                textW = Menu.measureString(DCPizza.yellowFont, playText);
            } else {
                textW = Menu.measureString(DCPizza.yellowFont, replayText);
            }
            int x = 0;
            footerTile.resetToFrame(0);
            while (x < textW * 3 / 2) {
                footerTile.paintAt(g, x, sh - footerTile.getFrameHeight());
                x += footerTile.getFrameWidth() / 2;
            }
            footerTile.resetToFrame(1);
            footerTile.paintAt(g, x, sh - footerTile.getFrameHeight());
        }
        // Weather effects are clipped to the map area, the same rectangle given to
        // effectPlayer.setOrigin in loadStage.
        if (needsRedraw) {
            Rect mapArea = mapBackground.getShape(0);
            int clipX = sw / 2 + mapArea.x;
            int clipY = sh / 2 + mapArea.y;
            g.setClip(clipX, clipY, mapArea.width, mapArea.height);
            effectPlayer.paint(g);
            g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
    }

    // ---------------------------------------------------------------------------
    // Update
    // ---------------------------------------------------------------------------

    /**
     * Advances all animations (arrow buttons, map scroll, cursor, level pulse)
     * and returns a command index if a menu action was requested
     * @param delta elapsed milliseconds
     * @return command code, or -1 if no command
     */
    public final int update(int delta) {
        Board.setCamera(null);
        // An open message box is modal: only it advances, and the method returns -1 without
        // handling arrows, slides or commands. State 0 removes the box.
        if (messageBox != null) {
            messageBox.advance(delta);
            if (messageBox.getState() == 0) {
                messageBox = null;
            } else if (messageBox.getState() == 2 && messagePending) {
                messageBox.resetText();
                messagePending = false;
            }
            return -1;
        }
        // Either arrow's result starts a slide, or queues a move if one is already running.
        if (prevArrow.pollResult(delta) != null) {
            scrollBack();
        }
        if (nextArrow.pollResult(delta) != null) {
            scrollForward();
        }
        // slideY moves linearly across totalScroll in scrollDuration ms; with totalScroll 200 and
        // 700 ms, at t = 350 it is 100 pixels along. slideHeight shrinks or grows by the same
        // fraction of the map height.
        if (scrollTime >= 0) {
            scrollTime += delta;
            Rect mapArea = mapBackground.getShape(0);
            int mapTop = mapArea.y + mapPaddingTop;
            int totalH = mapArea.height;
            Rect altArea = mapBackground.getShape(1);
            int altBottom = altArea.y + mapPaddingTop + altArea.height;
            int totalScroll = altBottom - mapTop;
            if (scrollingDown) {
                slideY = mapTop + scrollTime * totalScroll / scrollDuration;
                slideHeight = totalH - scrollTime * totalH / scrollDuration;
            } else {
                slideY = altBottom - scrollTime * totalScroll / scrollDuration;
                slideHeight = scrollTime * totalH / scrollDuration;
            }
            // At the end the slide is reset to idle with default timings. A queued move then
            // starts at once with the short timings, using up one queued step.
            if (scrollTime >= scrollDuration) {
                scrollTime = -1;
                needsRedraw = true;
                scrollDuration = 700;
                scrollEaseTime = 150;
                if (pendingMoves != 0) {
                    scrollDuration = fastScrollTime;
                    scrollEaseTime = 10;
                    if (pendingMoves > 0) {
                        pendingMoves--;
                        scrollForward();
                    } else {
                        pendingMoves++;
                        scrollBack();
                    }
                } else {
                    // Clearing weatherType makes the weather be picked again for the new world's
                    // season, and a deferred opening highlight starts now.
                    weatherType = -1;
                    if (awaitingUnlock) {
                        awaitingUnlock = false;
                        startHighlight(currentLevel, 0);
                    }
                }
            }
        }
        if (isIdle()) {
            // introMode is cleared one update after the cursor reports finished, because the check
            // runs before that update's advance.
            if (introMode) {
                if (introCursor.isFinished()) {
                    introMode = false;
                }
                introCursor.advance(delta);
            } else {
                playerSprite.advance(delta);
                if (arrowSprite != null) {
                    arrowSprite.advance(delta);
                }
            }
        }
        // These four sprites advance every update so highlight animations run and isFinished turns
        // true.
        openNodeSprite.advance(delta);
        bonusNodeSprite.advance(delta);
        silverStar.advance(delta);
        goldStar.advance(delta);
        switch (highlightType) {
            case 1:
                // When the silver star finishes, the gold star follows if gold is also reached
                // (the same test countGoldLevels uses); otherwise the level advances.
                if (silverStar.isFinished()) {
                    int type = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
                    if ((type < 1000 && levelBests[currentLevel] >= GameConstants.EXPERT_TABLE[type])
                            || (type >= 1000 && levelBests[currentLevel] >= 2)) {
                        startHighlight(currentLevel, 2);
                    } else {
                        advanceLevel();
                        // highlightType is cleared only if advanceLevel did not start a new
                        // highlight, such as the next node opening.
                        if (highlightType == 1) {
                            highlightType = -1;
                        }
                    }
                }
                break;
            case 2:
                if (goldStar.isFinished()) {
                    advanceLevel();
                    if (highlightType == 2) {
                        highlightType = -1;
                    }
                }
                break;
            case 0:
                // The opening animation is timed on the bonus or normal node sprite of the
                // highlighted level; when it ends, the intro cursor plays again.
                Animator nodeSprite = openNodeSprite;
                if (GameConstants.REWARD_TABLE[2 * highlightLevel + 1] >= 1000) {
                    nodeSprite = bonusNodeSprite;
                }
                if (nodeSprite.isFinished()) {
                    highlightType = -1;
                    introMode = true;
                }
                break;
        }
        if (messageBox == null) {
            // Item 13 is always shown; item 32 or 37 is added by the same best-equals-0 test the
            // footer uses.
            GameScreen.clearDisplayedItem();
            GameScreen.setDisplayedItem(13, 0);
            if (highlightType == -1) {
                if (levelBests[currentLevel] == 0) {
                    GameScreen.setDisplayedItem(32, 0);
                } else {
                    GameScreen.setDisplayedItem(37, 0);
                }
            }
        }
        int result = pendingCommand;
        pendingCommand = -1;
        // Milliseconds between spawns for weather types 3 to 8, indexed by type minus 3.
        final int[] spawnIntervals = {50, 50, 40, 10, 300, 40};
        int interval;
        if (weatherType == -1) {
            effectPlayer.clear();
            int season = getSeason(currentWorld);
            // Picks a random entry of the season's row; a -1 pick means no weather.
            int sel = MathUtil.nextRandom() % WEATHER_CHOICES[season].length;
            weatherType = WEATHER_CHOICES[season][sel];
            if (weatherType != -1) {
                interval = spawnIntervals[weatherType - 3];
                int elapsed = 0;
                // Pre-run the effect for two seconds so it starts already populated
                for (int carry = 0; elapsed < 2000; carry += 50, elapsed += 50) {
                    // carry grows by 50 each step, and one spawn happens each time it passes the
                    // interval; with interval 40, the second step spawns once and carry drops to
                    // 10.
                    for (; carry > interval; carry -= interval) {
                        effectPlayer.spawn(weatherType);
                    }
                    effectPlayer.update(50);
                }
            }
        }
        // The effect advances every update, and spawns happen at one per interval from the carried
        // time.
        carryTime += delta;
        effectPlayer.update(delta);
        if (weatherType != -1) {
            interval = spawnIntervals[weatherType - 3];
            while (carryTime > interval) {
                carryTime -= interval;
                effectPlayer.spawn(weatherType);
            }
        }
        return result;
    }

    /**
     * Scrolls the map one world backward
     */
    private void scrollBack() {
        // While a slide runs, it is shortened to end fastScrollTime ms from now if that is under
        // 700 ms, and the move is queued; at t = 200 with 50 ms, the duration becomes 250 and the
        // ease time grows by 210.
        if (scrollTime != -1) {
            if (scrollTime + fastScrollTime < 700) {
                scrollDuration = scrollTime + fastScrollTime;
                scrollEaseTime += scrollTime + 10;
            }
            pendingMoves--;
        } else {
            // When idle, moving back from world w selects the first level of w - 1 and starts a
            // slide from time 0.
            if (currentWorld != 0) {
                currentWorld--;
                currentLevel = currentWorld * GameConstants.LEVELS_PER_WORLD;
                scrollTime = 0;
                scrollingDown = true;
            }
        }
    }

    /**
     * Scrolls the map one world forward
     */
    private void scrollForward() {
        if (scrollTime != -1) {
            if (scrollTime + fastScrollTime < 700) {
                scrollDuration = scrollTime + fastScrollTime;
                scrollEaseTime += scrollTime + 10;
            }
            pendingMoves++;
        } else {
            // No move past world 11. This method does not check that the target world is unlocked;
            // the arrow pause and handleKey do that.
            if (currentWorld != 11) {
                currentWorld++;
                currentLevel = currentWorld * GameConstants.LEVELS_PER_WORLD;
                scrollTime = 0;
                scrollingDown = false;
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------------

    /**
     * Handles a key event.
     * Left/right navigate between levels and across world boundaries;
     * key code 57 unlocks all levels when the secret mode is on
     */
    public final void handleKey(int keyCode, int keyType) {
        // While a message box is open, every key goes to it, and key type 3 with code 1 finishes
        // it.
        if (messageBox != null) {
            messageBox.onKey(keyCode, keyType);
            if (keyType == 3 && keyCode == 1) {
                messageBox.finish();
            }
            return;
        }
        // Fire is detected before the highlight and slide checks so it can be dropped during a
        // slide.
        boolean firing = keyType == 0 && GameScreen.mapKeyCode(keyCode) == 53;
        // Command 4 is set even while a highlight runs, because it comes before the highlight
        // check.
        if (keyType == 3 && keyCode == 13) {
            pendingCommand = 4;
        }
        // A running highlight blocks every key handled below.
        if (highlightType != -1) {
            return;
        }
        if (keyType == 3 && (keyCode == 32 || keyCode == 37)) {
            pendingCommand = 3;
        }
        if (scrollTime >= 0 && firing) {
            return;
        }
        // Arrows receive every event type; only type 0 events reach the navigation below.
        prevArrow.onKey(keyCode, keyType);
        nextArrow.onKey(keyCode, keyType);
        if (keyType != 0) {
            return;
        }
        int code = GameScreen.mapKeyCode(keyCode);
        switch (code) {
            // Cycles the queued-slide speed in 50 ms steps: from 950 it wraps to 0.
            case 51:
                fastScrollTime += 50;
                fastScrollTime %= 1000;
                break;
            case 52: // MAP_KEY_LEFT
                // From the first level of a world, left slides back; scrollBack selects the first
                // level of the previous world, and adding LEVELS_PER_WORLD - 1 moves to its last
                // level.
                if (currentLevel % GameConstants.LEVELS_PER_WORLD == 0) {
                    if (currentWorld != 0) {
                        scrollBack();
                        currentLevel += GameConstants.LEVELS_PER_WORLD - 1;
                    }
                } else {
                    currentLevel--;
                }
                needsRedraw = true;
                break;
            case 53: // MAP_KEY_FIRE
                // Fire asks to play only when the level is not locked.
                if (levelBests[currentLevel] != -1) {
                    pendingCommand = 3;
                }
                break;
            case 54: // MAP_KEY_RIGHT
                // From the last level of a world, right slides forward only if the next world's
                // first level is open; the world 11 check short-circuits, so levelBests is never
                // read past its end.
                if (currentLevel % GameConstants.LEVELS_PER_WORLD == GameConstants.LEVELS_PER_WORLD - 1) {
                    if (currentWorld != 11 && levelBests[currentLevel + 1] != -1) {
                        scrollForward();
                    }
                } else if (levelBests[currentLevel + 1] != -1) {
                    currentLevel++;
                }
                needsRedraw = true;
                break;
            case 57: // MAP_KEY_SECRET
                // Opens every locked level with a best of 0. saveGame writes nothing while this
                // mode is on.
                if (DCPizza.secretUnlocked) {
                    for (int i = 0; i < levelBests.length; i++) {
                        if (levelBests[i] == -1) {
                            levelBests[i] = 0;
                        }
                    }
                    needsRedraw = true;
                    break;
                }
                break;
        }
    }

    // ---------------------------------------------------------------------------
    // Stage loading
    // ---------------------------------------------------------------------------

    /**
     * Loads map resources for a given stage:
     * @param stage 0 = scroll/effect setup
     *              1 = full resource load (world icons, node sprites, star sprites)
     */
    public final void loadStage(int stage) {
        if (stage == 0) {
            int sw = GameScreen.getScreenWidth();
            int sh = GameScreen.getScreenHeight();
            mapBackground = AnimationCache.getAnimation(852126);
            // A background taller than the screen is centred: 400 high on a 320 screen gives an
            // offset of 40.
            if (mapBackground.getFrameHeight() > sh) {
                scrollOffset = (mapBackground.getFrameHeight() - sh) / 2;
            } else {
                scrollOffset = 0;
            }
            mapPaddingTop = mapBackground.getOffsetY();
            // The back arrow sits at half of shape 2's y below the centre, the forward arrow at
            // shape 3's y.
            int arrowY = sh / 2 - scrollOffset + mapBackground.getShape(2).y / 2;
            prevArrow = new KeyController(sw >> 1, arrowY, 2, 852123, 852124, 852125);
            int arrowY2 = sh / 2 - scrollOffset + mapBackground.getShape(3).y;
            nextArrow = new KeyController(sw >> 1, arrowY2, 3, 852120, 852121, 852122);
            scrollBarSprite = AnimationCache.getAnimation(852146);
            pendingMoves = 0;
            effectPlayer = new Board(2, 80, 0);
            Rect mapArea = mapBackground.getShape(0);
            // The effect area has the map area's size, which drawMap also uses as its clip.
            effectPlayer.setOrigin(0, 0, mapArea.width, mapArea.height);
            // Makes the first update pick the weather.
            weatherType = -1;
        }
        if (stage == 1) {
            worldIcons = new Animator[12];
            worldIcons[0] = AnimationCache.getAnimation(852134);
            worldIcons[1] = AnimationCache.getAnimation(852135);
            worldIcons[2] = AnimationCache.getAnimation(852136);
            worldIcons[3] = AnimationCache.getAnimation(852137);
            worldIcons[4] = AnimationCache.getAnimation(852138);
            worldIcons[5] = AnimationCache.getAnimation(852139);
            worldIcons[6] = AnimationCache.getAnimation(852140);
            worldIcons[7] = AnimationCache.getAnimation(852141);
            worldIcons[8] = AnimationCache.getAnimation(852142);
            worldIcons[9] = AnimationCache.getAnimation(852143);
            worldIcons[10] = AnimationCache.getAnimation(852144);
            worldIcons[11] = AnimationCache.getAnimation(852145);
            playerSprite = AnimationCache.getAnimation(852127);
            arrowSprite = AnimationCache.getAnimation(852128);
            introCursor = AnimationCache.getAnimation(852129);
            // Same select call that startHighlight makes on the node and star sprites.
            introCursor.select(0, 1, true);
            tileSprite = AnimationCache.getAnimation(852147);
            digitSprite = AnimationCache.getAnimation(852118);
            openNodeSprite = AnimationCache.getAnimation(852132);
            lockedNodeSprite = AnimationCache.getAnimation(852133);
            bonusNodeSprite = AnimationCache.getAnimation(852149);
            lockedBonusSprite = AnimationCache.getAnimation(852150);
            silverStar = AnimationCache.getAnimation(852130);
            goldStar = AnimationCache.getAnimation(852131);
            openNodeSprite.select(0, 1, true);
            silverStar.select(0, 1, true);
            goldStar.select(0, 1, true);
            footerTile = AnimationCache.getAnimation(852148);
            pathSpriteA = AnimationCache.getAnimation(852152);
            pathSpriteB = AnimationCache.getAnimation(852153);
            pathEndSprite = AnimationCache.getAnimation(852151);
            badgeSprite = AnimationCache.getAnimation(852117);
            // On the first visit (level 0 still locked) the first node opens with a highlight and
            // message 174. It is saved at once, so this happens only once.
            if (currentLevel == 0 && levelBests[0] == -1) {
                startHighlight(0, 0);
                showMessage(174);
                levelBests[0] = 0;
                saveGame();
            }
            // The next drawMap paints the full map.
            needsRedraw = true;
        }
    }

    // ---------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------

    /**
     * Returns the reward table type for the current level
     */
    public final int getLevelCode() {
        // The odd slot of the level's pair in REWARD_TABLE; values of 1000 or more mark bonus
        // levels.
        return GameConstants.REWARD_TABLE[2 * currentLevel + 1];
    }

    public final int getCurrentLevel() {
        return currentLevel;
    }

    public final int getCurrentBest() {
        return levelBests[currentLevel];
    }

    /**
     * Records a result for the current level, starting the star animation
     * when a threshold is newly reached, and keeps the best result
     */
    public final void recordResult(int result) {
        // A result of 0 changes nothing and does not advance. A result of -1 skips the star checks
        // and cannot raise the best, but it still advances when no highlight runs.
        if (result == 0) {
            return;
        }
        if (result != -1) {
            int type = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
            // Silver is tested before gold, so a first result past both thresholds starts the
            // silver star; update then chains to gold when silver finishes.
            if (type >= 1000) {
                if (levelBests[currentLevel] < 1 && result >= 1) {
                    startHighlight(currentLevel, 1);
                } else if (levelBests[currentLevel] < 2 && result >= 2) {
                    startHighlight(currentLevel, 2);
                }
            } else if (levelBests[currentLevel] < GameConstants.SCORE_TABLE[type] && result >= GameConstants.SCORE_TABLE[type]) {
                startHighlight(currentLevel, 1);
            } else if (levelBests[currentLevel] < GameConstants.EXPERT_TABLE[type] && result >= GameConstants.EXPERT_TABLE[type]) {
                startHighlight(currentLevel, 2);
            }
        }
        // Only a better result replaces the stored best.
        if (result > levelBests[currentLevel]) {
            levelBests[currentLevel] = result;
        }
        // With a star highlight running, advancing waits until update sees the star finish.
        if (highlightType == -1) {
            advanceLevel();
        }
    }

    /**
     * Opens and moves to the next level after winning; shows the end message at the last level
     */
    private void advanceLevel() {
        boolean opened = false;
        // On the last level the end message appears instead of opening a level.
        if (currentLevel >= levelBests.length - 1) {
            showMessage(160);
            highlightType = -1;
        } else if (levelBests[currentLevel + 1] == -1) {
            opened = true;
            levelBests[currentLevel + 1] = 0;
            // A next level that starts a new world defers its opening highlight until the slide to
            // that world ends.
            if ((currentLevel + 1) % GameConstants.LEVELS_PER_WORLD == 0) {
                awaitingUnlock = true;
            } else {
                startHighlight(currentLevel + 1, 0);
            }
        }
        if (opened) {
            // currentLevel is one short of the last level here, because that case returned the end
            // message above.
            if (currentLevel != GameConstants.MAX_LEVEL - 1) {
                currentLevel++;
                // Crossing into the next world: scroll there, which resets the level to its first one
                if (currentLevel % GameConstants.LEVELS_PER_WORLD == 0) {
                    currentLevel -= GameConstants.LEVELS_PER_WORLD;
                    scrollForward();
                }
            }
        }
        // Saves after every call, whether or not a level was opened.
        saveGame();
    }

    /**
     * Restarts all four animated sprites, so isFinished in update tracks this highlight from its
     * start.
     */
    private void startHighlight(int level, int type) {
        highlightLevel = level;
        highlightType = type;
        openNodeSprite.select(0, 1, true);
        bonusNodeSprite.select(0, 1, true);
        silverStar.select(0, 1, true);
        goldStar.select(0, 1, true);
    }

    private boolean isIdle() {
        // Idle means no slide running (scrollTime -1) and no highlight running.
        if (scrollTime < 0 && highlightType == -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the season (row of WEATHER_CHOICES) of a month: 3 for December, January and February,
     * otherwise 0 to 2
     */
    public static int getSeason(int world) {
        // Worlds 0, 1 and 11 map to row 3; worlds 2 to 4 to row 0, 5 to 7 to row 1 and 8 to 10 to
        // row 2 (for example, world 5 gives (5 - 2) / 3 = 1).
        if (world < 2 || world >= 11) return 3;
        return (world - 2) / 3;
    }

    /**
     * Returns the sum of the best results of all played levels
     */
    public final int getTotalScore() {
        int total = 0;
        for (int i = 0; i < levelBests.length; i++) {
            // Locked (-1) and unscored (0) levels add nothing; bonus levels add 1 or 2.
            if (levelBests[i] > 0) {
                total += levelBests[i];
            }
        }
        return total;
    }

    private void showMessage(int messageId) {
        // The box covers 70% of the screen's width and height and is centred vertically; the flag
        // lets update reset its text once.
        int w = GameScreen.getScreenWidth() * 7 / 10;
        int h = GameScreen.getScreenHeight() * 7 / 10;
        int y = GameScreen.getScreenHeight() / 2 - h / 2;
        messageBox = new StatusBanner(w, h, 1, y, messageId, 0);
        messagePending = true;
    }

    /**
     * Returns the number of levels whose best result reaches the gold threshold
     */
    public final int countGoldLevels() {
        int count = 0;
        for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
            int type;
            // && binds tighter than ||: a normal level counts if its best reaches EXPERT_TABLE for
            // its type, a bonus level if its best is 2.
            if ((type = GameConstants.REWARD_TABLE[(i << 1) + 1]) < 1000 && levelBests[i] >= GameConstants.EXPERT_TABLE[type] || type >= 1000 && levelBests[i] >= 2) {
                count++;
            }
        }
        return count;
    }

    public final void setPlayTime(int v) {
        playTime = v;
    }

    public final void setBonusTime(int v) {
        bonusTime = v;
    }

    public final int getPlayTime() {
        return playTime;
    }

    public final int getBonusTime() {
        return bonusTime;
    }

    /**
     * Returns false for bonus levels or when a later event table entry
     * has a value of 10000 or more
     */
    public final boolean isUnlockable() {
        int curType = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
        if (curType >= 1000) return false;
        // EVENT_TABLE is read in rows of 3; the first value is compared with the current level's
        // type and the second with 10000.
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] > curType && GameConstants.EVENT_TABLE[i + 1] >= 10000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the event table entries up to the current level's type
     * open every station 0..10 (stations 9 and 10 always count as open)
     */
    public final boolean isFullyUnlocked() {
        int curType = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
        if (curType >= 1000) return false;
        // Stations whose entries come at or before the current type and have a second value under
        // 10000 are marked open, with the second value used as the station index; 9 and 10 start
        // open.
        boolean[] stationOpen = new boolean[11];
        for (int i = 0; i < stationOpen.length; i++) {
            stationOpen[i] = false;
        }
        stationOpen[10] = true;
        stationOpen[9] = true;
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] <= curType && GameConstants.EVENT_TABLE[i + 1] < 10000) {
                stationOpen[GameConstants.EVENT_TABLE[i + 1]] = true;
            }
        }
        for (int i = 0; i < stationOpen.length; i++) {
            if (!stationOpen[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for bonus levels or when a later event table entry
     * has a value below 10000
     */
    public final boolean isPlayable() {
        int curType = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
        if (curType >= 1000) return false;
        // The mirror of isUnlockable: any later entry with a second value under 10000 makes this
        // false.
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] > curType && GameConstants.EVENT_TABLE[i + 1] < 10000) {
                return false;
            }
        }
        return true;
    }
}
