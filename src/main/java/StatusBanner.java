/*
 * Draws a centred banner whose frame grows open, shows text, then shrinks closed. progress runs
 * from 0 to 200, and phase selects the step. advance grows it in phase 1 and switches to phase 2
 * at 200, where text scrolls and onKey is served; in phase 3 it shrinks back to 0 and phase 0.
 * paint scales the frame to progress, tiles eight edge and corner pieces chosen by style, and in
 * phase 2 draws the text box, the optional label with its icon, and a sliding icon chosen by
 * iconKind. The constructors chain to a ten-argument one that builds the text box.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusBanner {
    private int width;
    private int barHeight;
    private int top;
    private int phase;
    private int progress;
    private int elapsed;
    private int iconKind;
    /**
     * Static, so every banner paints with the style passed to the most recent constructor.
     */
    private static int barStyle;
    private boolean hasBadge;
    private Animator icon;
    private String label;
    private Animator headerIcon;
    private Menu textBox;
    private static final int[] BAR_COLORS;
    /**
     * One row per style. By how paint places them, indexes 0 to 7 are: top edge, top-right corner,
     * right edge, bottom-right corner, bottom edge, bottom-left corner, left edge, top-left
     * corner. Only row 0 adds the pieces 8 and 9 that paint uses when iconKind is not 0.
     */
    private static final int[][] FRAME_IDS;
    private Animator scoreIcon;
    private Animator bonusIcon;
    private Animator timeIcon;
    private Animator warnIcon;
    private Animator defaultIcon;
    private Animator frameIcon;
    private Animator leftCap;
    private Animator rightCap;
    private int align;
    private Animator[] parts;

    static {
        // Indexed by the static style 0 to 4; style 5 draws no frame and never reads it.
        BAR_COLORS = new int[]{16777215, 16777215, 16777215, 16777215, 16777215};
        FRAME_IDS = new int[][]{
                {852161, 852159, 852155, 852157, 852160, 852158, 852154, 852162, 852156, 852163},
                {786572, 786574, 786571, 786569, 786567, 786568, 786570, 786573},
                {786575, 851968, 786571, 786569, 786567, 786568, 786570, 786576},
                {851974, 851978, 851973, 851971, 851969, 851970, 851972, 851976},
                {851975, 851979, 851973, 851971, 851969, 851970, 851972, 851977}};
    }

    StatusBanner(int width, int height, int style) {
        this.align = -1;
        this.width = width;
        this.barHeight = height;
        barStyle = style;
        // Centres the bar vertically; for example, a 320-high screen and height 100 give top 110.
        this.top = (GameScreen.getScreenHeight() >> 1) - (height >> 1);
        this.progress = 0;
        this.phase = 1;
        this.textBox = null;
        this.iconKind = 0;
        this.hasBadge = false;
        // Style 5 has no row in FRAME_IDS, so parts stays null and paint skips the frame.
        if (barStyle != 5) {
            this.parts = new Animator[FRAME_IDS[style].length];
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i] = AnimationCache.getAnimation(FRAME_IDS[style][i]);
            }
        }
        this.frameIcon = AnimationCache.getAnimation(786566);
        this.leftCap = AnimationCache.getAnimation(852119);
        this.rightCap = AnimationCache.getAnimation(786542);
    }

    StatusBanner(int width, int height, int top, int textId) {
        // Style 1 with text only and iconKind 0, so no sliding icon.
        this(width, height, 1, top, -1, -1, textId, -1, 0, true);
    }

    StatusBanner(int width, int height, int top, int textId, int iconId) {
        // Style 0 with iconId as a header icon in the text box, and iconKind 1, the icon that
        // slides in from the left. iconKind 1 paints parts[8], which only style 0 provides.
        this(width, height, 0, top, -1, -1, textId, iconId, 1, false);
    }

    StatusBanner(int width, int height, int style, int top, int textId, int iconKind) {
        this(width, height, style, top, -1, -1, textId, -1, iconKind, false);
    }

    /**
     * The three-argument constructor loads the frame pieces first, then the text box, heading,
     * label and icons are set up. A value of -1 for top, titleId or labelId skips that item.
     */
    StatusBanner(int width, int height, int style, int top, int titleId, int labelId, int textId, int iconId, int iconKind, boolean bl) {
        this(width, height, style);
        if (top != -1) {
            this.top = top;
        }
        this.textBox = new Menu();
        this.textBox.init(1, 4, 3);
        this.textBox.setStyle(2);
        // Styles 0 to 2 pass the white font as the second item font; the others pass yellow twice.
        if (style != 0 && style != 2 && style != 1) {
            this.textBox.setItemFonts(DCPizza.yellowFont, DCPizza.yellowFont, null);
        } else {
            this.textBox.setItemFonts(DCPizza.yellowFont, DCPizza.whiteFont, null);
        }
        int itemIndex = 0;
        if (titleId != -1) {
            this.hasBadge = true;
        }
        if (this.hasBadge) {
            int badgeTop;
            // The heading band sits half an edge-piece height above top, raised by half the font
            // height and 5 more. Without parts it starts from 0 instead.
            if (this.parts != null && this.parts[0] != null) {
                badgeTop = this.top - this.parts[0].getFrameHeight();
            } else {
                badgeTop = 0;
            }
            this.textBox.setHeaderBand(0, badgeTop + ((this.parts != null && this.parts[0] != null ? this.parts[0].getFrameHeight() : 0) >> 1)
                    - (Menu.getFontHeight(DCPizza.yellowFont) >> 1) - 5, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 30);
        }
        if (titleId != -1) {
            this.textBox.setHeader(GameScreen.readString(titleId), null, 1);
        }
        // The icon goes beside the label only when both a label and an icon id are given.
        // Otherwise the id is used as a header icon, which becomes item 0 and pushes the text to
        // item 1.
        if (labelId != -1 && iconId != -1) {
            this.icon = AnimationCache.getAnimation(iconId);
        } else {
            this.headerIcon = AnimationCache.getAnimation(iconId);
        }
        if (labelId != -1) {
            this.label = GameScreen.readString(labelId);
        }
        if (this.headerIcon != null) {
            this.textBox.setItem(0, 1, null, this.headerIcon, -1);
            itemIndex++;
        }
        this.textBox.setItem(itemIndex, 1, GameScreen.readString(textId), null, -1);
        // Height -1 lets the text decide, and the bar takes the text box's content height.
        // Otherwise the box is laid out 20 taller than the fixed bar.
        if (height == -1) {
            int boxHeight = this.textBox.getPreferredHeight(this.width, GameScreen.getScreenHeight() / 2);
            this.textBox.setLayoutSize(this.width, boxHeight);
            this.barHeight = this.textBox.getContentHeight();
        } else {
            this.textBox.setLayoutSize(this.width, this.barHeight + 20);
        }
        this.textBox.reset();
        this.iconKind = iconKind;
        this.scoreIcon = AnimationCache.getAnimation(852164);
        this.bonusIcon = AnimationCache.getAnimation(852165);
        this.timeIcon = AnimationCache.getAnimation(917547);
        this.warnIcon = AnimationCache.getAnimation(917546);
        this.defaultIcon = AnimationCache.getAnimation(917539);
    }

    public final boolean isOpen() {
        // advance never lets progress exceed 200, so this holds from the end of opening until
        // closing begins.
        if (this.progress >= 200) {
            return true;
        }
        return false;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void paint(Graphics graphics) {
        int screenWidth = GameScreen.getScreenWidth();
        int screenHeight = GameScreen.getScreenHeight();
        // Below 50 nothing is drawn, so the first and last quarter of the opening and closing are
        // blank.
        if (this.progress < 50) {
            return;
        }
        if (barStyle != 5) {
            // the frame grows with the progress value
            int barWidth = Math.min(this.width, this.width * Math.abs(this.progress) / 200);
            int height = Math.min(this.barHeight, this.barHeight * Math.abs(this.progress) / 200);
            int left = (GameScreen.getScreenWidth() >> 1) - (barWidth >> 1);
            int y = this.top;
            graphics.setColor(BAR_COLORS[barStyle]);
            graphics.fillRect(left, y, barWidth, height);
            // Clipping to the bar keeps the last tiled edge piece from running past the growing
            // width. The side pieces are then clipped to the bar height.
            graphics.setClip(left, 0, barWidth, GameScreen.getScreenHeight());
            for (int i = left; i < left + barWidth; i += this.parts[0].getFrameWidth()) {
                this.parts[0].paintAt(graphics, i, y);
                this.parts[4].paintAt(graphics, i, y + height);
            }
            graphics.setClip(0, y, GameScreen.getScreenWidth(), height);
            for (int i = y; i < y + height; i += this.parts[2].getFrameHeight()) {
                this.parts[2].paintAt(graphics, left + barWidth, i);
                this.parts[6].paintAt(graphics, left, i);
            }
            // Corners are drawn after the clip is reset so they can sit outside the bar.
            graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            this.parts[1].paintAt(graphics, left + barWidth, y);
            this.parts[3].paintAt(graphics, left + barWidth, y + height);
            this.parts[5].paintAt(graphics, left, y + height);
            this.parts[7].paintAt(graphics, left, y);
        }
        if (this.textBox != null) {
            // Text and label appear only in phase 2, when the banner is fully open.
            if (this.phase == 2) {
                if (this.icon != null) {
                    int iconY;
                    if (this.align == 1) {
                        iconY = this.top + this.parts[0].getFrameHeight();
                    } else {
                        iconY = this.top + this.icon.getFrameHeight();
                    }
                    PizzaScreen.drawTiled(graphics, this.frameIcon, this.getContentLeft(), iconY - this.icon.getFrameHeight() / 2, this.getContentWidth());
                    int shiftY = 0;
                    int shiftX = 0;
                    if (this.align == 1) {
                        shiftY = this.icon.getFrameHeight() >> 2;
                        shiftX = this.icon.getFrameWidth() >> 2;
                    }
                    if (this.align == 1) {
                        this.leftCap.paintAt(graphics, screenWidth / 2 - this.width / 3 - shiftX, iconY - 5 - shiftY);
                        this.icon.paintAt(graphics, screenWidth / 2 - this.width / 3 - shiftX, iconY - 5 - shiftY);
                    } else {
                        this.rightCap.paintAt(graphics, screenWidth / 2 - this.width / 3, iconY - 5 - shiftY);
                        this.icon.paintAt(graphics, screenWidth / 2 - this.width / 3 - shiftX, iconY - 5 - shiftY);
                    }
                    // With align 0 or 1, the label scrolls in the space right of the icon, using
                    // elapsed as its clock. Any other align, including the default -1, centres it
                    // on screen.
                    if (this.align != 1 && this.align != 0) {
                        Menu.drawString(DCPizza.yellowFont, graphics, this.label, screenWidth / 2,
                                iconY - this.icon.getFrameHeight() / 2 + (Menu.getFontHeight(DCPizza.yellowFont) >> 1), 36);
                    } else {
                        int textX = screenWidth / 2 - this.width / 3 + this.icon.getFrameWidth();
                        int textWidth = (screenWidth >> 1) + (this.width >> 1) - textX;
                        if (this.align == 1) {
                            Menu.drawScrolling(DCPizza.yellowFont, graphics, this.label, textX + 10,
                                    iconY - this.icon.getFrameHeight() / 2 + (Menu.getFontHeight(DCPizza.yellowFont) >> 1), 36, textWidth, this.elapsed);
                        } else {
                            Menu.drawScrolling(DCPizza.yellowFont, graphics, this.label, textX,
                                    iconY - this.icon.getFrameHeight() / 2 + (Menu.getFontHeight(DCPizza.yellowFont) >> 1), 36, textWidth, this.elapsed);
                        }
                    }
                    int boxY = this.top - 10;
                    // Except with align 1, the box is lowered by half the icon height.
                    if (this.align != 1) {
                        boxY += this.icon.getFrameHeight() / 2;
                    }
                    this.textBox.paint(graphics, screenWidth / 2 - this.width / 2, boxY);
                } else {
                    int boxY = this.top - 10;
                    this.textBox.paint(graphics, screenWidth / 2 - this.width / 2, boxY);
                }
            }
        }
        if (this.iconKind != 0) {
            Animator animator;
            if (this.iconKind == 1) {
                animator = this.scoreIcon;
            } else if (this.iconKind == 2) {
                animator = this.bonusIcon;
            } else if (this.iconKind == 4) {
                animator = this.timeIcon;
            } else if (this.iconKind == 5) {
                animator = this.warnIcon;
            } else {
                animator = this.defaultIcon;
            }
            // the icon slides in from the left or the right edge
            int iconX;
            // Example with a 40-wide icon: kind 1 starts at x -40 at progress 0 and reaches 0 at
            // 200. Other kinds start at screenWidth + 40 and end at screenWidth.
            if (this.iconKind == 1) {
                if (animator != null) {
                    iconX = animator.getFrameWidth() * Math.abs(this.progress) / 200 - animator.getFrameWidth();
                } else {
                    iconX = Math.abs(this.progress) / 200;
                }
            } else if (animator != null) {
                iconX = screenWidth + animator.getFrameWidth() - animator.getFrameWidth() * Math.abs(this.progress) / 200;
            } else {
                iconX = screenWidth - Math.abs(this.progress) / 200;
            }
            if (this.phase == 2) {
                if (this.iconKind == 1) {
                    this.parts[8].paintAt(graphics, (screenWidth << 1) / 3, this.top + this.barHeight);
                } else {
                    this.parts[9].paintAt(graphics, screenWidth / 3, this.top + this.barHeight);
                }
            }
            if (animator != null) {
                int iconY = screenHeight;
                // The icon sits at the screen bottom unless the bar reaches below screenHeight
                // minus the icon's offset. Then it moves to nine tenths of the bar plus that
                // offset, but never higher than screenHeight.
                if (screenHeight - animator.getOffsetY() < this.top + this.barHeight
                        && (iconY = this.top + this.barHeight * 9 / 10 + animator.getOffsetY()) < screenHeight) {
                    iconY = screenHeight;
                }
                animator.paintAt(graphics, iconX, iconY);
            }
        }
    }

    public final void advance(int dt) {
        switch (this.phase) {
            case 1: {
                // Opening adds dt up to 200 and switches to phase 2 on reaching it; for example,
                // 180 plus dt 30 stops at 200.
                this.progress = Math.min(this.progress + dt, 200);
                if (this.progress != 200) break;
                this.setState(2);
                break;
            }
            case 2: {
                this.elapsed += dt;
                if (this.textBox != null) {
                    this.textBox.update(dt);
                }
                if (this.icon == null) break;
                this.icon.advance(dt);
                break;
            }
            case 3: {
                // Closing subtracts dt down to 0 and then enters phase 0, where advance does
                // nothing.
                this.progress = Math.max(this.progress - dt, 0);
                if (this.progress != 0) break;
                this.setState(0);
            }
        }
    }

    public final void onKey(int keyCode, int type) {
        if (this.phase != 2) {
            return;
        }
        // Only types 0 and 1 are handled, and only while open. Mapped key 53 closes on type 0 and
        // is ignored on type 1; every other key goes to the text box.
        if (type != 0 && type != 1) {
            return;
        }
        switch (GameScreen.mapKeyCode(keyCode)) {
            case 53: {
                if (type != 0) break;
                this.finish();
                break;
            }
            default: {
                if (this.textBox == null) break;
                this.textBox.handleKey(keyCode, type);
            }
        }
    }

    public final void finish() {
        // Only an open banner starts closing; calls in other phases do nothing.
        if (this.phase == 2) {
            this.setState(3);
        }
    }

    public final void setBarHeight(int height) {
        this.barHeight = height;
    }

    public final int getBarWidth() {
        return this.width;
    }

    public final void setState(int state) {
        // Entering phase 2 directly also sets full progress, so the banner appears fully open
        // without growing.
        if (state == 2) {
            this.progress = 200;
        }
        this.phase = state;
    }

    public final int getState() {
        return this.phase;
    }

    public final int getY() {
        return this.top;
    }

    public final void setAlign(int align) {
        this.align = align;
        // Align 0 reads icon, so a label icon must exist. Each such call adds half the icon height
        // to the bar again.
        if (this.align == 0) {
            this.barHeight += this.icon.getFrameHeight() / 2;
        }
    }

    public final int getBarLeft() {
        int left = (GameScreen.getScreenWidth() >> 1) - (this.width >> 1);
        // The left side piece's width moves the frame's left edge outward; without parts the left
        // is 0.
        if (this.parts != null && this.parts[6] != null) {
            left -= this.parts[6].getFrameWidth();
        } else {
            left = 0;
        }
        return left;
    }

    public final int getTotalWidth() {
        int width = this.width;
        if (this.parts != null && this.parts[6] != null) {
            width += this.parts[6].getFrameWidth() << 1;
        }
        return width;
    }

    /**
     * Example: screen 240, width 200 and an 8-wide side piece give bar left 12 and total width
     * 216. A first-shape offset of 3 narrows the content to left 15 and width 210.
     */
    public final int getContentLeft() {
        int left = this.getBarLeft();
        if (this.parts != null && this.parts[6] != null) {
            left += this.parts[6].getShape(0).offsetX;
        }
        return left;
    }

    public final int getContentWidth() {
        int width = this.getTotalWidth();
        if (this.parts != null && this.parts[6] != null) {
            width -= this.parts[6].getShape(0).offsetX << 1;
        }
        return width;
    }

    public final int getBottom() {
        int bottom = this.top + this.barHeight;
        // Without parts the bottom falls back to the screen height.
        if (this.parts != null && this.parts[5] != null) {
            bottom += this.parts[5].getFrameHeight();
        } else {
            bottom = GameScreen.getScreenHeight();
        }
        return bottom;
    }

    public final void resetText() {
        this.textBox.setKeyCode(1, 0);
        this.textBox.reset();
    }

    public final void resetProgress() {
        this.progress = 0;
    }
}
