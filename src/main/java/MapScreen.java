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

    private Animator[] levelIcons;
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
    private int highlightLevel;
    private int highlightType;
    private boolean introMode;
    private int scrollOffset;
    private KeyController leftArrow;
    private KeyController rightArrow;
    private Board effectPlayer;
    private int eventState;
    private int currentWorld;
    private int currentLevel;
    private String[] levelNames;
    private int[] levelStars;
    private int pendingCommand;
    private boolean needsRedraw;
    private static int animDelay = 50;
    private int gridInterval = 700;
    private int gridIntervalEnd = 150;
    private int gridOffset;
    private int ghostHeight;
    private int progressHeight;
    private Animator scrollBarSprite;
    private boolean scrollingDown;
    private boolean awaitingUnlock;
    private int pendingMoves;
    private String startText;
    private String finishText;
    private StatusBanner messageBox;
    private boolean messagePending;
    private int savedScore;
    private int savedLives;
    private int mapPaddingTop;
    private int[] nodeX;
    private int[] nodeY;
    private static final int[] DAYS_IN_MONTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private int carryTime;
    private static final int[][] SEASONAL_CURSOR_SETS = {{-1, 5, 6}, {-1}, {-1, 3, 4}, {-1, 7, 8}};

    // ---------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------

    MapScreen() {
        levelStars = new int[GameConstants.MAX_LEVEL];
        pendingCommand = -1;
        resetState();
        nodeX = new int[VISIBLE_LEVEL_NODES];
        nodeY = new int[VISIBLE_LEVEL_NODES];
        levelNames = new String[12];
        loadTexts();
        progressHeight = -1;
        introMode = true;
        loadSave();
        awaitingUnlock = false;
        highlightType = -1;
        messagePending = false;
    }

    // ---------------------------------------------------------------------------
    // Text loading
    // ---------------------------------------------------------------------------

    /**
     * Loads all world name strings and the start/finish hint texts
     */
    public final void loadTexts() {
        levelNames[0] = GameScreen.readString(114);
        levelNames[1] = GameScreen.readString(115);
        levelNames[2] = GameScreen.readString(116);
        levelNames[3] = GameScreen.readString(117);
        levelNames[4] = GameScreen.readString(118);
        levelNames[5] = GameScreen.readString(119);
        levelNames[6] = GameScreen.readString(120);
        levelNames[7] = GameScreen.readString(121);
        levelNames[8] = GameScreen.readString(122);
        levelNames[9] = GameScreen.readString(123);
        levelNames[10] = GameScreen.readString(124);
        levelNames[11] = GameScreen.readString(125);
        startText = GameScreen.readString(21);
        finishText = GameScreen.readString(44);
    }

    // ---------------------------------------------------------------------------
    // State management
    // ---------------------------------------------------------------------------

    /**
     * Resets all persistent state (level, world, star counts, saved flags)
     */
    public final void resetState() {
        currentLevel = 0;
        currentWorld = 0;
        Cooking.firstRun = false;
        for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
            levelStars[i] = -1;
        }
        for (int i = 0; i < Config.bonusShown.length; i++) {
            Config.bonusShown[i] = false;
        }
        Config.tutorialDone = false;
    }

    /**
     * Loads the map save state from the "Choco" record store
     */
    private void loadSave() {
        byte[] buf;
        if ((buf = GameScreen.loadRecord("Choco")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
                for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
                    levelStars[i] = in.readInt();
                }
                currentLevel = in.readByte();
                currentWorld = in.readByte();
                AchievementTracker.getInstance().readState(in);
                Cooking.firstRun = in.readBoolean();
                for (int i = 0; i < Config.bonusShown.length; i++) {
                    Config.bonusShown[i] = in.readBoolean();
                }
                Config.tutorialDone = in.readBoolean();
                savedScore = in.readInt();
                savedLives = in.readInt();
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
        if (DCPizza.secretUnlocked) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
                out.writeInt(levelStars[i]);
            }
            out.writeByte(currentLevel);
            out.writeByte(currentWorld);
            AchievementTracker.getInstance().writeState(out);
            out.writeBoolean(Cooking.firstRun);
            for (int i = 0; i < Config.bonusShown.length; i++) {
                out.writeBoolean(Config.bonusShown[i]);
            }
            out.writeBoolean(Config.tutorialDone);
            out.writeInt(savedScore);
            out.writeInt(savedLives);
            out.close();
        } catch (IOException ignored) {
        }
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
        int screenW = GameScreen.getScreenWidth();
        int screenH = GameScreen.getScreenHeight();
        if (top != -1) {
            g.setClip(0, top, screenW, bottom - top);
        }
        Menu.paintBackground(g);
        mapBackground.paintAt(g, screenW >> 1, (screenH >> 1) - scrollOffset);
        levelIcons[world].paintAt(g, screenW >> 1, (screenH >> 1) - scrollOffset);
        Rect r;
        int titleX = screenW / 2 + (r = mapBackground.getShape(5)).x;
        int titleY = screenH / 2 + r.y;
        Menu.drawString(DCPizza.whiteFont, g, levelNames[world], titleX, titleY - 6, 20);
        KeyController leftKey = leftArrow;
        leftKey.setPaused(!(currentWorld != 0));
        leftArrow.paint(g);
        rightArrow.setPaused(!(currentWorld != 11 && levelStars[(currentWorld + 1) * (GameConstants.MAX_LEVEL / 12)] != -1));
        rightArrow.paint(g);
        int scrW = GameScreen.getScreenWidth();
        int scrH = GameScreen.getScreenHeight();
        int levelBase = GameConstants.LEVELS_PER_WORLD * world;
        int cellW = tileSprite.getFrameWidth() - 1;
        int cellH = tileSprite.getFrameHeight() - 1;
        Rect calBg = mapBackground.getShape(1);
        Rect calOff = mapBackground.getShape(2);
        int calX = scrW / 2 + calBg.x + (calBg.width - cellW * 7) / 2;
        int calY = scrH / 2 - scrollOffset + calOff.y;
        for (int i = 0; i < 35; i++) {
            tileSprite.paintAt(g, calX + i % 7 * cellW, calY + i / 7 * cellH);
        }
        for (int i = 0; i < 31 && i < DAYS_IN_MONTH[world]; i++) {
            int num = i + 1;
            int numX = calX + 3 + i % 7 * cellW;
            int numY = calY + 3 + i / 7 * cellH;
            if (num > 9) {
                digitSprite.resetToFrame(num / 10);
                digitSprite.paintAt(g, numX, numY);
                numX += digitSprite.getShape(0).width;
            }
            digitSprite.resetToFrame(num % 10);
            digitSprite.paintAt(g, numX, numY);
        }
        r = mapBackground.getShape(1);
        int curX = scrW / 2 + r.x + pathEndSprite.getFrameWidth() / 2 + 2;
        boolean zigzagLeft = (world & 1) == 1;
        int curY;
        if (zigzagLeft) {
            curY = calY + (cellH * 5 >> 1) - openNodeSprite.getFrameHeight() * 40 / 100;
        } else {
            curY = calY + (cellH * 5 >> 1) + openNodeSprite.getFrameHeight() * 40 / 100;
        }
        int highlightX = 0;
        int highlightY = 0;
        Rect step0 = lockedNodeSprite.getShape(0);
        int stepDX = step0.x;
        int stepDYUp = step0.y;
        int stepDYDown = lockedNodeSprite.getShape(1).y;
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
            if (zigzagLeft ^ (idx & 1) == 0) {
                curY += stepDYUp;
            } else {
                curY += stepDYDown;
            }
            int type = GameConstants.REWARD_TABLE[(lvl << 1) + 1];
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
                        bonusNodeSprite.paintAtFrame(g, dotX, dotY, openNodeSprite.getWidth() - 1);
                    } else {
                        openNodeSprite.paintAtFrame(g, dotX, dotY, openNodeSprite.getWidth() - 1);
                    }
                    nodeAnim.paintAt(g, dotX, dotY);
                }
            } else {
                Animator nodeAnim = null;
                if (type >= 1000) {
                    if (levelStars[lvl] == -1) {
                        nodeAnim = lockedBonusSprite;
                    } else {
                        nodeAnim = bonusNodeSprite;
                    }
                } else if (levelStars[lvl] == -1) {
                    nodeAnim = lockedNodeSprite;
                } else {
                    nodeAnim = openNodeSprite;
                }
                if (nodeAnim != null) {
                    nodeAnim.paintAtFrame(g, dotX, dotY, nodeAnim.getWidth() - 1);
                }
                if (type >= 1000) {
                    if (levelStars[lvl] == 2) {
                        goldStar.paintAtFrame(g, dotX, dotY, goldStar.getWidth() - 1);
                    } else if (levelStars[lvl] == 1) {
                        silverStar.paintAtFrame(g, dotX, dotY, silverStar.getWidth() - 1);
                    }
                } else if (levelStars[lvl] >= GameConstants.EXPERT_TABLE[type]) {
                    goldStar.paintAtFrame(g, dotX, dotY, goldStar.getWidth() - 1);
                } else if (levelStars[lvl] >= GameConstants.SCORE_TABLE[type]) {
                    silverStar.paintAtFrame(g, dotX, dotY, silverStar.getWidth() - 1);
                }
            }
        }
        for (int i = 0; i < nodeX.length; i++) {
            int tileX = nodeX[i];
            int tileY = nodeY[i];
            if (i == VISIBLE_LEVEL_NODES - 1) {
                if (world != 11) {
                    int unlocked = levelStars[GameConstants.LEVELS_PER_WORLD * world + i + 1] == -1 ? 2 : 1;
                    pathEndSprite.paintAtFrame(g, tileX, tileY, unlocked);
                }
            } else {
                if (i == 0 && world != 0) {
                    pathEndSprite.paintAtFrame(g, tileX, tileY, 0);
                }
                int unlocked = levelStars[GameConstants.LEVELS_PER_WORLD * world + i + 1] == -1 ? 1 : 0;
                if (zigzagLeft ^ (i & 1) == 0) {
                    pathSpriteA.paintAtFrame(g, tileX, tileY, unlocked);
                } else {
                    pathSpriteB.paintAtFrame(g, tileX, tileY, unlocked);
                }
            }
        }
        if (isIdle()) {
            if (introMode) {
                introCursor.paintAt(g, highlightX, highlightY);
            } else {
                playerSprite.paintAt(g, highlightX, highlightY);
                if (arrowSprite != null && currentLevel == 0) {
                    if (levelStars[1] >= 0) {
                        arrowSprite.resetToFrame(1);
                    } else {
                        arrowSprite.resetToFrame(0);
                    }
                } else if (arrowSprite != null && currentLevel < GameConstants.MAX_LEVEL - 1 && levelStars[currentLevel + 1] >= 0) {
                    arrowSprite.resetToFrame(3);
                } else if (arrowSprite != null) {
                    arrowSprite.resetToFrame(2);
                }
                if (arrowSprite != null) {
                    arrowSprite.paintAt(g, highlightX, highlightY);
                }
                if (GameConstants.REWARD_TABLE[2 * currentLevel + 1] < 1000 && levelStars[currentLevel] > 0) {
                    Rect charFrame = playerSprite.getShape(0);
                    int bY = highlightY + charFrame.y;
                    int bX = highlightX - (badgeSprite.getFrameWidth() + 3 + Menu.measureString(DCPizza.whiteFont, "" + levelStars[currentLevel]) >> 1) + (badgeSprite.getFrameWidth() >> 1);
                    badgeSprite.paintAt(g, bX, bY);
                    int tX = bX + (3 + (badgeSprite.getFrameWidth() >> 1));
                    int tY = bY - Menu.getFontHeight(DCPizza.whiteFont) / 2;
                    Menu.drawString(DCPizza.whiteFont, g, "" + levelStars[currentLevel], tX, tY, 20);
                }
            }
        }
        g.setClip(0, 0, screenW, screenH);
    }

    /**
     * Main map draw: renders the current/scrolling map into the frame buffer,
     * overlays the message box, the footer strip and the effects
     */
    public final void drawMap(Graphics g) {
        int sw = GameScreen.getScreenWidth();
        int sh = GameScreen.getScreenHeight();
        if (needsRedraw) {
            int world = currentWorld;
            if (progressHeight >= 0) {
                if (scrollingDown) {
                    world++;
                } else {
                    world--;
                }
            }
            drawLevelMap(g, -1, -1, true, true, true, true, world);
        }
        int paddingTop = mapBackground.getShape(0).y;
        if (progressHeight > 0 && ghostHeight >= paddingTop + mapPaddingTop) {
            needsRedraw = false;
            g.setClip(sw / 2 - mapBackground.getOffsetX(), ghostHeight, sw, gridOffset);
            mapBackground.paintAt(g, sw >> 1, ghostHeight - paddingTop);
            int world = currentWorld;
            if (scrollingDown) {
                world++;
            }
            levelIcons[world].paintAt(g, sw >> 1, ghostHeight - paddingTop);
            if (scrollingDown) {
                drawLevelMap(g, paddingTop + mapPaddingTop, ghostHeight, true, true, true, true, currentWorld);
            } else {
                drawLevelMap(g, ghostHeight - paddingTop + gridOffset - mapPaddingTop, sh, true, true, true, true, currentWorld);
            }
            g.setClip(0, 0, sw, sh);
            int offY = scrollBarSprite.getWidth() - 1;
            if (progressHeight < gridIntervalEnd) {
                offY = progressHeight * (scrollBarSprite.getWidth() - 1) / gridIntervalEnd;
            } else if (progressHeight - (gridInterval - gridIntervalEnd) >= 0) {
                offY = scrollBarSprite.getWidth() - 1 - (progressHeight - (gridInterval - gridIntervalEnd)) * (scrollBarSprite.getWidth() - 1) / gridIntervalEnd;
            }
            scrollBarSprite.resetToFrame(offY);
            int y = ghostHeight - paddingTop + gridOffset - mapPaddingTop;
            for (int x = 0; x * scrollBarSprite.getFrameWidth() < mapBackground.getFrameWidth(); x++) {
                scrollBarSprite.paintAt(g, sw / 2 - mapBackground.getOffsetX() + x * scrollBarSprite.getFrameWidth(), y);
            }
        }
        g.setColor(255, 255, 255);
        if (messageBox != null) {
            DCPizza.fadeAlpha = (messageBox.getProgress() << 7) / 200;
            DCPizza.drawFade(g);
            messageBox.paint(g);
        }
        if (highlightType == -1 && messageBox == null) {
            int textW;
            if (levelStars[currentLevel] == 0) {
                textW = Menu.measureString(DCPizza.yellowFont, startText);
            } else {
                textW = Menu.measureString(DCPizza.yellowFont, finishText);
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
        int[] cmd = leftArrow.pollResult(delta);
        if (cmd != null) {
            scrollBack();
        }
        if (rightArrow.pollResult(delta) != null) {
            scrollForward();
        }
        if (progressHeight >= 0) {
            progressHeight += delta;
            Rect mapArea = mapBackground.getShape(0);
            int mapTop = mapArea.y + mapPaddingTop;
            int totalH = mapArea.height;
            Rect altArea = mapBackground.getShape(1);
            int altBottom = altArea.y + mapPaddingTop + altArea.height;
            int totalScroll = altBottom - mapTop;
            if (scrollingDown) {
                ghostHeight = mapTop + progressHeight * totalScroll / gridInterval;
                gridOffset = totalH - progressHeight * totalH / gridInterval;
            } else {
                ghostHeight = altBottom - progressHeight * totalScroll / gridInterval;
                gridOffset = progressHeight * totalH / gridInterval;
            }
            if (progressHeight >= gridInterval) {
                progressHeight = -1;
                needsRedraw = true;
                gridInterval = 700;
                gridIntervalEnd = 150;
                if (pendingMoves != 0) {
                    gridInterval = animDelay;
                    gridIntervalEnd = 10;
                    if (pendingMoves > 0) {
                        pendingMoves--;
                        scrollForward();
                    } else {
                        pendingMoves++;
                        scrollBack();
                    }
                } else {
                    eventState = -1;
                    if (awaitingUnlock) {
                        awaitingUnlock = false;
                        selectLevel(currentLevel, 0);
                    }
                }
            }
        }
        if (isIdle()) {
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
        openNodeSprite.advance(delta);
        bonusNodeSprite.advance(delta);
        silverStar.advance(delta);
        goldStar.advance(delta);
        switch (highlightType) {
            case 1:
                if (silverStar.isFinished()) {
                    int type = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
                    if ((type < 1000 && levelStars[currentLevel] >= GameConstants.EXPERT_TABLE[type])
                            || (type >= 1000 && levelStars[currentLevel] >= 2)) {
                        selectLevel(currentLevel, 2);
                    } else {
                        advanceLevel();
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
                Animator cursor = openNodeSprite;
                if (GameConstants.REWARD_TABLE[2 * highlightLevel + 1] >= 1000) {
                    cursor = bonusNodeSprite;
                }
                if (cursor.isFinished()) {
                    highlightType = -1;
                    introMode = true;
                }
                break;
        }
        if (messageBox == null) {
            GameScreen.clearDisplayedItem();
            GameScreen.setDisplayedItem(13, 0);
            if (highlightType == -1) {
                if (levelStars[currentLevel] == 0) {
                    GameScreen.setDisplayedItem(32, 0);
                } else {
                    GameScreen.setDisplayedItem(37, 0);
                }
            }
        }
        int result = pendingCommand;
        pendingCommand = -1;
        int ms = delta;
        final int[] timings = {50, 50, 40, 10, 300, 40};
        int delay;
        if (eventState == -1) {
            effectPlayer.clear();
            int group = getSlotGroup(currentWorld);
            int sel = MathUtil.nextRandom() % SEASONAL_CURSOR_SETS[group].length;
            eventState = SEASONAL_CURSOR_SETS[group][sel];
            if (eventState != -1) {
                delay = timings[eventState - 3];
                int elapsed = 0;
                // Pre-run the effect for two seconds so it starts already populated
                for (int delay2 = 0; elapsed < 2000; delay2 += 50, elapsed += 50) {
                    for (; delay2 > delay; delay2 -= delay) {
                        effectPlayer.spawn(eventState);
                    }
                    effectPlayer.update(50);
                }
            }
        }
        carryTime += ms;
        effectPlayer.update(ms);
        if (eventState != -1) {
            delay = timings[eventState - 3];
            while (carryTime > delay) {
                carryTime -= delay;
                effectPlayer.spawn(eventState);
            }
        }
        return result;
    }

    /**
     * Scrolls the map one world backward
     */
    private void scrollBack() {
        if (progressHeight != -1) {
            if (progressHeight + animDelay < 700) {
                gridInterval = progressHeight + animDelay;
                gridIntervalEnd += progressHeight + 10;
            }
            pendingMoves--;
        } else {
            if (currentWorld != 0) {
                int spw = GameConstants.MAX_LEVEL / 12;
                currentWorld--;
                currentLevel = currentWorld * spw;
                progressHeight = 0;
                scrollingDown = true;
            }
        }
    }

    /**
     * Scrolls the map one world forward
     */
    private void scrollForward() {
        if (progressHeight != -1) {
            if (progressHeight + animDelay < 700) {
                gridInterval = progressHeight + animDelay;
                gridIntervalEnd += progressHeight + 10;
            }
            pendingMoves++;
        } else {
            if (currentWorld != 11) {
                int spw = GameConstants.MAX_LEVEL / 12;
                currentWorld++;
                currentLevel = currentWorld * spw;
                progressHeight = 0;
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
        if (messageBox != null) {
            messageBox.onKey(keyCode, keyType);
            if (keyType == 3 && keyCode == 1) {
                messageBox.finish();
            }
            return;
        }
        boolean firing = keyType == 0 && GameScreen.mapKeyCode(keyCode) == 53;
        if (keyType == 3 && keyCode == 13) {
            pendingCommand = 4;
        }
        if (highlightType != -1) {
            return;
        }
        if (keyType == 3 && (keyCode == 32 || keyCode == 37)) {
            pendingCommand = 3;
        }
        if (progressHeight >= 0 && firing) {
            return;
        }
        leftArrow.onKey(keyCode, keyType);
        rightArrow.onKey(keyCode, keyType);
        if (keyType != 0) {
            return;
        }
        int code = GameScreen.mapKeyCode(keyCode);
        int spw = GameConstants.MAX_LEVEL / 12;
        switch (code) {
            case 51:
                animDelay += 50;
                animDelay %= 1000;
                break;
            case 52: // MAP_KEY_LEFT
                if (currentLevel % spw == 0) {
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
                if (levelStars[currentLevel] != -1) {
                    pendingCommand = 3;
                }
                break;
            case 54: // MAP_KEY_RIGHT
                if (currentLevel % spw == spw - 1) {
                    if (currentWorld != 11 && levelStars[currentLevel + 1] != -1) {
                        scrollForward();
                    }
                } else if (levelStars[currentLevel + 1] != -1) {
                    currentLevel++;
                }
                needsRedraw = true;
                break;
            case 57: // MAP_KEY_SECRET
                if (DCPizza.secretUnlocked) {
                    for (int i = 0; i < levelStars.length; i++) {
                        if (levelStars[i] == -1) {
                            levelStars[i] = 0;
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
     *              1 = full resource load (level icons, node sprites, star sprites)
     */
    public final void loadStage(int stage) {
        if (stage == 0) {
            int sw = GameScreen.getScreenWidth();
            int sh = GameScreen.getScreenHeight();
            mapBackground = AnimationCache.getAnimation(852126);
            if (mapBackground.getFrameHeight() > sh) {
                scrollOffset = (mapBackground.getFrameHeight() - sh) / 2;
            } else {
                scrollOffset = 0;
            }
            mapPaddingTop = mapBackground.getOffsetY();
            int arrowY = sh / 2 - scrollOffset + mapBackground.getShape(2).y / 2;
            leftArrow = new KeyController(sw >> 1, arrowY, 2, 852123, 852124, 852125);
            int arrowY2 = sh / 2 - scrollOffset + mapBackground.getShape(3).y;
            rightArrow = new KeyController(sw >> 1, arrowY2, 3, 852120, 852121, 852122);
            scrollBarSprite = AnimationCache.getAnimation(852146);
            pendingMoves = 0;
            effectPlayer = new Board(2, 80, 0);
            Rect btn = mapBackground.getShape(0);
            effectPlayer.setOrigin(0, 0, btn.width, btn.height);
            eventState = -1;
        }
        if (stage == 1) {
            levelIcons = new Animator[12];
            levelIcons[0] = AnimationCache.getAnimation(852134);
            levelIcons[1] = AnimationCache.getAnimation(852135);
            levelIcons[2] = AnimationCache.getAnimation(852136);
            levelIcons[3] = AnimationCache.getAnimation(852137);
            levelIcons[4] = AnimationCache.getAnimation(852138);
            levelIcons[5] = AnimationCache.getAnimation(852139);
            levelIcons[6] = AnimationCache.getAnimation(852140);
            levelIcons[7] = AnimationCache.getAnimation(852141);
            levelIcons[8] = AnimationCache.getAnimation(852142);
            levelIcons[9] = AnimationCache.getAnimation(852143);
            levelIcons[10] = AnimationCache.getAnimation(852144);
            levelIcons[11] = AnimationCache.getAnimation(852145);
            playerSprite = AnimationCache.getAnimation(852127);
            arrowSprite = AnimationCache.getAnimation(852128);
            introCursor = AnimationCache.getAnimation(852129);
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
            if (currentLevel == 0 && levelStars[0] == -1) {
                selectLevel(0, 0);
                showMessage(174);
                levelStars[0] = 0;
                saveGame();
            }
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
        return GameConstants.REWARD_TABLE[2 * currentLevel + 1];
    }

    public final int getUnlockedCount() {
        return currentLevel;
    }

    public final int getCurrentStars() {
        return levelStars[currentLevel];
    }

    /**
     * Records a result for the current level, starting the star animation
     * when a threshold is newly reached, and keeps the best result
     */
    public final void recordStars(int v) {
        if (v == 0) {
            return;
        }
        if (v != -1) {
            int type = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
            if (type >= 1000) {
                if (levelStars[currentLevel] < 1 && v >= 1) {
                    selectLevel(currentLevel, 1);
                } else if (levelStars[currentLevel] < 2 && v >= 2) {
                    selectLevel(currentLevel, 2);
                }
            } else if (levelStars[currentLevel] < GameConstants.SCORE_TABLE[type] && v >= GameConstants.SCORE_TABLE[type]) {
                selectLevel(currentLevel, 1);
            } else if (levelStars[currentLevel] < GameConstants.EXPERT_TABLE[type] && v >= GameConstants.EXPERT_TABLE[type]) {
                selectLevel(currentLevel, 2);
            }
        }
        if (v > levelStars[currentLevel]) {
            levelStars[currentLevel] = v;
        }
        if (highlightType == -1) {
            advanceLevel();
        }
    }

    /**
     * Opens and moves to the next level after winning; shows the end message at the last level
     */
    private void advanceLevel() {
        boolean s = false;
        if (currentLevel >= levelStars.length - 1) {
            showMessage(160);
            highlightType = -1;
        } else if (levelStars[currentLevel + 1] == -1) {
            s = true;
            levelStars[currentLevel + 1] = 0;
            if ((currentLevel + 1) % GameConstants.LEVELS_PER_WORLD == 0) {
                awaitingUnlock = true;
            } else {
                selectLevel(currentLevel + 1, 0);
            }
        }
        if (s) {
            if (currentLevel != GameConstants.MAX_LEVEL - 1) {
                int spw = GameConstants.MAX_LEVEL / 12;
                currentLevel++;
                // Crossing into the next world: scroll there, which resets the level to its first one
                if (currentLevel % spw == 0) {
                    currentLevel -= spw;
                    scrollForward();
                }
            }
        }
        saveGame();
    }

    private void selectLevel(int level, int type) {
        highlightLevel = level;
        highlightType = type;
        openNodeSprite.select(0, 1, true);
        bonusNodeSprite.select(0, 1, true);
        silverStar.select(0, 1, true);
        goldStar.select(0, 1, true);
    }

    private boolean isIdle() {
        if (progressHeight < 0 && highlightType == -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the rolling category slot for a given world
     */
    public static int getSlotGroup(int world) {
        if (world < 2 || world >= 11) return 3;
        return (world - 2) / 3;
    }

    /**
     * Returns the total number of stars earned across all completed levels
     */
    public final int getTotalStars() {
        int total = 0;
        for (int i = 0; i < levelStars.length; i++) {
            if (levelStars[i] > 0) {
                total += levelStars[i];
            }
        }
        return total;
    }

    private void showMessage(int messageId) {
        int w = GameScreen.getScreenWidth() * 7 / 10;
        int h = GameScreen.getScreenHeight() * 7 / 10;
        int y = GameScreen.getScreenHeight() / 2 - h / 2;
        messageBox = new StatusBanner(w, h, 1, y, messageId, 0);
        messagePending = true;
    }

    /**
     * Returns the number of levels whose best result reaches the gold threshold
     */
    public final int countCompletedLevels() {
        int count = 0;
        for (int i = 0; i < GameConstants.MAX_LEVEL; i++) {
            int t;
            if ((t = GameConstants.REWARD_TABLE[(i << 1) + 1]) < 1000 && levelStars[i] >= GameConstants.EXPERT_TABLE[t] || t >= 1000 && levelStars[i] >= 2) {
                count++;
            }
        }
        return count;
    }

    public final void setSavedScore(int v) {
        savedScore = v;
    }

    public final void setSavedLives(int v) {
        savedLives = v;
    }

    public final int getSavedScore() {
        return savedScore;
    }

    public final int getSavedLives() {
        return savedLives;
    }

    /**
     * Returns false for bonus levels or when a later event table entry
     * has a value of 10000 or more
     */
    public final boolean isUnlockable() {
        int curType = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
        if (curType >= 1000) return false;
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] > curType && GameConstants.EVENT_TABLE[i + 1] >= 10000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the event table entries up to the current level's type
     * cover every slot 0..10 (slots 9 and 10 always count as covered)
     */
    public final boolean isFullyUnlocked() {
        int curType = GameConstants.REWARD_TABLE[2 * currentLevel + 1];
        if (curType >= 1000) return false;
        boolean[] enemyUnlocked = new boolean[11];
        for (int i = 0; i < enemyUnlocked.length; i++) {
            enemyUnlocked[i] = false;
        }
        enemyUnlocked[10] = true;
        enemyUnlocked[9] = true;
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] <= curType && GameConstants.EVENT_TABLE[i + 1] < 10000) {
                enemyUnlocked[GameConstants.EVENT_TABLE[i + 1]] = true;
            }
        }
        for (int i = 0; i < enemyUnlocked.length; i++) {
            if (!enemyUnlocked[i]) {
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
        for (int i = 0; i < GameConstants.EVENT_TABLE.length; i += 3) {
            if (GameConstants.EVENT_TABLE[i] > curType && GameConstants.EVENT_TABLE[i + 1] < 10000) {
                return false;
            }
        }
        return true;
    }
}
