/*
 * Menu and dialog widget: a header (text and/or picture) over a column of items (selectable
 * entries, static text or pictures, option items cycled with left/right) or, for kind 3, one
 * sub-menu page at a time. Text wraps to the box width, honours the two-character \n break and
 * scrolls when it is taller than the box. update returns {1, code} for an activated item or a
 * changed option and {0, key} for a soft key, each once. The statics hold the font descriptors
 * (Object[10]: [0] glyph sheet, [1] glyph table, [2] system font, [3] {colour, outline, height}),
 * the shared arrow sprites and the menu backdrop (ShuffleBoard).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are filled by init, then setItem or setChoiceItem, then sized with setPosition or
 * setLayoutSize, then reset. update calls arrowPrev.advance and arrowNext.advance without a null
 * check, and layout reads the arrowPrev frame height for option items, so setArrowSprites must run
 * before those calls.
 */
public final class Menu {
    /**
     * Inset on each side of the box: twice this is taken off the width for wrapping text and off
     * the height for the scrolling view.
     */
    private static final int MARGIN = 10;
    /**
     * paintBackground reveals every tile within this many milliseconds; tile i starts its
     * animation at i * REVEAL_TIME / count ms.
     */
    private static final int REVEAL_TIME = 1000;
    private static Object[] defaultHeaderFont;
    private static Object[] defaultItemFont;
    private static Object[] defaultFocusFont;
    // shared decorations: previous / next arrows, and their inactive variants
    private static Animator arrowPrev;
    private static Animator arrowNext;
    private static Animator arrowPrevOff;
    private static Animator arrowNextOff;
    /**
     * Shared press feedback: activate and a page turn set pressTime to 150 and pressSide to -1 or
     * +1, every update subtracts dt, and while pressTime is positive paint draws the arrow on that
     * side in sprite state 2.
     */
    private static int pressTime;
    private static int pressSide;
    /**
     * With flags == 2, paragraph length - 3 + answerIndex of each item is drawn in the focus font;
     * for 5 paragraphs and answerIndex 1 that is paragraph 3.
     */
    private static int answerIndex;
    private static ShuffleBoard board;
    /**
     * Time at which the current backdrop reveal began, set when paintBackground finds
     * board.revealed negative.
     */
    private static long effectStart;

    private int kind;
    private int flags;
    private int style;
    private boolean emphasis;
    /**
     * Null between dispose and the next init; layout then returns at once.
     */
    private int[] itemKind; // -1 unset, 0 selectable, 1 static, 2 option item
    private String[] itemText;
    private Object[] itemPicture; // Image[] or Animator
    private int[] itemCode;
    private String[][] itemOptions;
    private Object[] optionPicture;
    /**
     * Current option index of an option item; it is the option string shown, the Image[] entry
     * used and the sprite selected.
     */
    private int[] itemFrame;
    private Menu[] subMenus;
    private String headerText;
    private Object headerPicture;
    private int headerAlign;
    private int leftKey = -1;
    private int rightKey = -1;
    private Object[] headerFont;
    private Object[] itemFont;
    private Object[] focusFont;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * bandX to band describe the header strip used when band > 0; the header is then inset by band
     * on both sides and headerHeight stays 0, so the content starts at the top margin.
     */
    private int bandX;
    private int bandY;
    private int bandWidth;
    private int band;
    private int selected;
    private int scroll;
    /**
     * Pending one-shot answer from handleKey, handed out and cleared by the next update.
     */
    private int[] result;
    // layout, valid while layoutWidth equals the width it was made for
    private int layoutWidth = -1;
    private String[] headerLines;
    private int headerHeight;
    /**
     * Wrapped text per item, indexed [item][paragraph][line].
     */
    private String[][][] itemLines;
    /**
     * itemY is the offset of each item from the top of the content, before scrolling; itemHeight
     * excludes the 2 pixel gap between items.
     */
    private int[] itemY;
    private int[] itemHeight;
    private int contentHeight;

    public Menu() {
    }

    /**
     * dispose runs first so Animators of the previous content and of its sub-menus are released
     * before the arrays are replaced; it also invalidates the layout.
     */
    public final void init(int kind, int itemCount, int flags) {
        this.dispose();
        this.kind = kind;
        this.flags = flags;
        this.itemKind = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            this.itemKind[i] = -1;
        }
        this.itemText = new String[itemCount];
        this.itemPicture = new Object[itemCount];
        this.itemCode = new int[itemCount];
        this.itemOptions = new String[itemCount][];
        this.optionPicture = new Object[itemCount];
        this.itemFrame = new int[itemCount];
        this.subMenus = new Menu[itemCount];
        this.selected = 0;
        this.scroll = 0;
        this.result = null;
    }

    /**
     * idx must lie within the count given to init; a slot left at kind -1 is skipped by layout,
     * paint and the width measure.
     */
    public final void setItem(int idx, int kind, String text, Object picture, int code) {
        this.itemKind[idx] = kind;
        this.itemText[idx] = text;
        this.itemPicture[idx] = picture;
        this.itemCode[idx] = code;
        this.layoutWidth = -1;
    }

    public final void setItemSprites(int idx, int kind, String text, Animator sprite, int code) {
        this.setItem(idx, kind, text, sprite, code);
    }

    /**
     * With options null the option count comes from optionPicture instead: the Image[] length or
     * the Animator's sprite count.
     */
    public final void setChoiceItem(int idx, String label, Object picture, String[] options, Object optionPicture, int code) {
        this.setItem(idx, 2, label, picture, code);
        this.itemOptions[idx] = options;
        this.optionPicture[idx] = optionPicture;
    }

    public final void setChoiceItemSprites(int idx, String label, Animator sprite, String[] options, Animator optionSprite, int code) {
        this.setChoiceItem(idx, label, sprite, options, optionSprite, code);
    }

    /**
     * Also switches an Animator option picture to the sprite for option, so the picture follows
     * the value without waiting for paint.
     */
    public final void setItemFrame(int idx, int option) {
        this.itemFrame[idx] = option;
        if (this.optionPicture[idx] instanceof Animator) {
            selectSprite((Animator) this.optionPicture[idx], option);
        }
    }

    public final int getItemFrame(int idx) {
        return this.itemFrame[idx];
    }

    /**
     * A single Image is wrapped in a one-element Image[] so paintPicture and pictureHeight deal
     * with one array form only.
     */
    public final void setHeader(String text, Object picture, int align) {
        this.headerText = text;
        this.headerPicture = picture instanceof Image ? new Image[]{(Image) picture} : picture;
        this.headerAlign = align;
        this.layoutWidth = -1;
    }

    /**
     * Style 5 makes the page paint its own filled, outlined box and reserve no room for soft keys.
     */
    public final void setSubMenu(int i, Menu sub) {
        this.subMenus[i] = sub;
        sub.style = 5;
    }

    public final void highlight() {
        this.emphasis = true;
    }

    public final void setItemFonts(Object[] header, Object[] item, Object[] focused) {
        this.headerFont = header;
        this.itemFont = item;
        this.focusFont = focused;
        this.layoutWidth = -1;
    }

    public final void setAltFont(Object[] font) {
        this.itemFont = font;
        this.layoutWidth = -1;
    }

    /**
     * Styles 4 and 5 fill the box with a colour and draw a double outline, style 2 draws no
     * background, and any other style paints the full-screen backdrop; styles 2, 4 and 5 also
     * reserve no soft-key row.
     */
    public final void setStyle(int s) {
        this.style = s;
    }

    public final int getBackgroundStyle() {
        return this.style;
    }

    /**
     * Side 0 sets the left key and any other value the right key; reset registers them with
     * GameScreen as displayed items 1 and 2.
     */
    public final void setKeyCode(int keyId, int side) {
        if (side == 0) {
            this.leftKey = keyId;
        } else {
            this.rightKey = keyId;
        }
    }

    public final void setLayoutSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.layoutWidth = -1;
    }

    public final void setPosition(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.setLayoutSize(w, h);
    }

    // the header is drawn in a strip at an absolute position, outside the content
    public final void setHeaderBand(int x, int y, int w, int h, int band) {
        this.bandX = x;
        this.bandY = y;
        this.bandWidth = w;
        this.band = band;
        this.layoutWidth = -1;
    }

    /**
     * For kinds other than 3 an index that cannot take focus moves forward to the next one that
     * can, wrapping; item kinds [1, 0, 1] with index 2 end on 1. Kind 3 keeps the index as a page
     * number.
     */
    public final void setSelectedIndex(int i) {
        this.selected = i;
        if (this.kind != 3 && !this.isSelectable(i) && this.hasSelectable()) {
            this.moveFocus(1);
        }
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    /**
     * Takes the widest of the header text, the header picture, each item's text (plus two arrow
     * widths unless the item is static), each option string in the focus font and each option
     * picture plus arrows, then adds both margins. Example: text 100 with 10 pixel arrow frames
     * gives 100 + 24 + 20 = 144, capped at maxW.
     */
    public final int getPreferredWidth(int maxW) {
        int w = 0;
        int arrows = 2 * arrowWidth();
        if (this.headerText != null) {
            w = paragraphsWidth(this.font(0), this.headerText);
        }
        w = Math.max(w, pictureWidth(this.headerPicture));
        for (int i = 0; i < this.itemKind.length; ++i) {
            if (this.itemKind[i] < 0) {
                continue;
            }
            int extra = this.itemKind[i] == 1 ? 0 : arrows;
            if (this.itemText[i] != null) {
                w = Math.max(w, paragraphsWidth(this.textFont(i), this.itemText[i]) + extra);
            }
            w = Math.max(w, pictureWidth(this.itemPicture[i]));
            if (this.itemOptions[i] != null) {
                for (int k = 0; k < this.itemOptions[i].length; ++k) {
                    w = Math.max(w, measureString(this.font(2), this.itemOptions[i][k]) + arrows);
                }
            }
            w = Math.max(w, pictureWidth(this.optionPicture[i]) + arrows);
        }
        return Math.min(maxW, w + 2 * MARGIN);
    }

    /**
     * Lays out at w so the height matches the text wrapped at that width, then adds header,
     * content, margins and the soft-key row.
     */
    public final int getPreferredHeight(int w, int maxH) {
        this.layout(w);
        return Math.min(maxH, this.headerHeight + this.contentHeight + 2 * MARGIN + this.softKeyRoom());
    }

    /**
     * Header plus content height, capped at the space inside the vertical margins.
     */
    public final int getContentHeight() {
        this.layout(this.width);
        return Math.min(this.headerHeight + this.contentHeight, this.height - 2 * MARGIN);
    }

    /**
     * Clears any unread result and scrolls the focused item into view after a fresh layout; the
     * GameScreen soft-key display is cleared only when this menu has a key of its own. For kind 3
     * the visible page is reset as well.
     */
    public final void reset() {
        this.result = null;
        this.scroll = 0;
        this.layout(this.width);
        this.showFocus();
        if (this.leftKey >= 0 || this.rightKey >= 0) {
            GameScreen.clearDisplayedItem();
        }
        if (this.leftKey >= 0) {
            GameScreen.setDisplayedItem(this.leftKey, 1);
        }
        if (this.rightKey >= 0) {
            GameScreen.setDisplayedItem(this.rightKey, 2);
        }
        if (this.currentSub() != null) {
            this.currentSub().reset();
        }
    }

    /**
     * pressTime is static, so every menu's update counts it down, sub-pages included; only the two
     * shared arrow sprites are advanced here, not the inactive ones.
     */
    public final int[] update(int dt) {
        this.layout(this.width);
        pressTime -= dt;
        if (this.headerPicture instanceof Animator) {
            ((Animator) this.headerPicture).advance(dt);
        }
        for (int i = 0; i < this.itemKind.length; ++i) {
            if (this.itemPicture[i] instanceof Animator) {
                ((Animator) this.itemPicture[i]).advance(dt);
            }
            if (this.optionPicture[i] instanceof Animator) {
                ((Animator) this.optionPicture[i]).advance(dt);
            }
        }
        arrowPrev.advance(dt);
        arrowNext.advance(dt);
        int[] r = this.result;
        this.result = null;
        // When both this menu and its current page have a result, the page's result is returned
        // and this menu's result is dropped.
        if (this.currentSub() != null) {
            int[] sub = this.currentSub().update(dt);
            if (sub != null) {
                r = sub;
            }
        }
        return r;
    }

    /**
     * Type 3 is handled as a soft key; types 0 and 2 as navigation, with action 53 firing the item
     * only for type 0. Every key handled here except a page turn is then passed on to the current
     * page of a kind 3 menu.
     */
    public final void handleKey(int key, int type) {
        this.layout(this.width);
        if (type == 3) {
            if (key >= 0 && (key == this.leftKey || key == this.rightKey)) {
                // A soft key whose GameScreen action is 0 fires the focused item as {1, code}; any
                // other soft key, or no focusable item, reports {0, key}.
                if (GameScreen.getKeyAction(key) == 0 && this.kind != 3 && this.isSelectable(this.selected)) {
                    this.activate(1);
                } else {
                    this.result = new int[]{0, key};
                }
            }
        } else if (type == 0 || type == 2) {
            int action = GameScreen.mapKeyCode(key);
            // Action 52 steps backward and every other action forward; dir is only used for
            // actions 52 and 54.
            int dir = action == 52 ? -1 : 1;
            if (this.kind == 3) {
                // A page turn happens only when the neighbouring slot holds a sub-menu, which is
                // reset on arrival; the early return keeps left and right from reaching the page.
                if (action == 52 || action == 54) {
                    int page = this.selected + dir;
                    if (page >= 0 && page < this.subMenus.length && this.subMenus[page] != null) {
                        this.selected = page;
                        this.subMenus[page].reset();
                        pressSide = dir;
                        pressTime = 150;
                    }
                    return;
                }
            } else if ((action == 50 || action == 56) && this.hasSelectable()) {
                this.moveFocus(action == 50 ? -1 : 1);
            } else if (action == 50 || action == 56) {
                // nothing to focus: up/down scroll the text
                this.scroll = Math.max(0, Math.min(this.scroll + (action == 50 ? -1 : 1) * this.lineHeight(), this.contentHeight - this.viewHeight()));
            } else if ((action == 52 || action == 54) && this.isSelectable(this.selected) && this.itemKind[this.selected] == 2) {
                this.activate(dir);
            } else if (action == 53 && type == 0 && this.isSelectable(this.selected)) {
                this.activate(1);
            }
        }
        if (this.currentSub() != null) {
            this.currentSub().handleKey(key, type);
        }
    }

    // fires the focused item; an option item first steps its option by dir
    private void activate(int dir) {
        int i = this.selected;
        if (this.itemKind[i] == 2) {
            int count = optionCount(this.itemOptions[i], this.optionPicture[i]);
            this.setItemFrame(i, (this.itemFrame[i] + dir + count) % count);
        }
        pressSide = dir;
        pressTime = 150;
        this.result = new int[]{1, this.itemCode[i]};
    }

    /**
     * The double modulo keeps the index in range when stepping back from 0; callers check
     * hasSelectable first, since the loop has no other way to stop.
     */
    private void moveFocus(int dir) {
        int n = this.itemKind.length;
        int i = this.selected;
        do {
            i = ((i + dir) % n + n) % n;
        } while (!this.isSelectable(i));
        this.selected = i;
        this.showFocus();
    }

    // scrolls the focused item into view
    private void showFocus() {
        int i = this.selected;
        if (this.layoutWidth >= 0 && this.isSelectable(i)) {
            if (this.itemY[i] < this.scroll) {
                this.scroll = this.itemY[i];
            } else if (this.itemY[i] + this.itemHeight[i] > this.scroll + this.viewHeight()) {
                this.scroll = this.itemY[i] + this.itemHeight[i] - this.viewHeight();
            }
        }
    }

    private boolean hasSelectable() {
        for (int i = 0; i < this.itemKind.length; ++i) {
            if (this.isSelectable(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null for any other kind, and for a page slot that was never filled.
     */
    private Menu currentSub() {
        return this.kind == 3 && this.selected < this.subMenus.length ? this.subMenus[this.selected] : null;
    }

    private boolean isSelectable(int i) {
        return i >= 0 && i < this.itemKind.length && (this.itemKind[i] == 0 || this.itemKind[i] == 2);
    }

    /**
     * Releases every Animator held by this menu and, through recursion, by its sub-menus, then
     * drops the arrays; init must run again before the menu is used.
     */
    public final void dispose() {
        release(this.headerPicture);
        this.headerPicture = null;
        this.headerText = null;
        if (this.itemKind != null) {
            for (int i = 0; i < this.itemKind.length; ++i) {
                release(this.itemPicture[i]);
                release(this.optionPicture[i]);
                if (this.subMenus[i] != null) {
                    this.subMenus[i].dispose();
                }
            }
        }
        this.itemKind = null;
        this.itemText = null;
        this.itemPicture = null;
        this.optionPicture = null;
        this.itemOptions = null;
        this.subMenus = null;
        this.layoutWidth = -1;
    }

    private static void release(Object picture) {
        if (picture instanceof Animator) {
            ((Animator) picture).release();
        }
    }

    // 0 header, 1 item, 2 focused item
    private Object[] font(int which) {
        if (which == 0) {
            return this.headerFont != null ? this.headerFont : defaultHeaderFont;
        }
        if (which == 1) {
            return this.itemFont != null ? this.itemFont : defaultItemFont;
        }
        return this.focusFont != null ? this.focusFont : defaultFocusFont;
    }

    // items that can take the focus (and quiz text) are measured with the focused font
    private Object[] textFont(int i) {
        // Note flags == 2 compares the whole value, unlike the bit tests in paint, so static text
        // uses the focus font only when flags is exactly 2.
        return this.font(this.itemKind[i] != 1 || this.flags == 2 ? 2 : 1);
    }

    /**
     * The taller of the item and focus fonts plus 1 pixel, so lines keep their place when focus
     * switches an item to the other font.
     */
    private int lineHeight() {
        return Math.max(getFontHeight(this.font(1)), getFontHeight(this.font(2))) + 1;
    }

    private int softKeyRoom() {
        return this.style == 2 || this.style == 4 || this.style == 5 ? 0 : GameScreen.getFontHeight();
    }

    /**
     * Space left for the scrolling items once margins, header and soft-key row are taken off.
     */
    private int viewHeight() {
        return this.height - 2 * MARGIN - this.headerHeight - this.softKeyRoom();
    }

    /**
     * Builds the header lines and each item's wrapped lines, height and offset. An item's height
     * is its picture plus lines * lineHeight plus an option row; with a 20 pixel picture and two
     * 14 pixel lines h is 48 and the next item starts 50 lower.
     */
    private void layout(int w) {
        if (w == this.layoutWidth || this.itemKind == null) {
            return;
        }
        this.layoutWidth = w;
        int textWidth = w - 2 * MARGIN;
        this.headerLines = null;
        this.headerHeight = 0;
        if (this.headerText != null) {
            this.headerLines = wrapText(this.headerText, this.font(0), textWidth);
        }
        // The 4 pixel gap under the header is added even when there is no picture.
        if (this.band == 0 && (this.headerLines != null || this.headerPicture != null)) {
            this.headerHeight = pictureHeight(this.headerPicture) + 4;
            if (this.headerLines != null) {
                this.headerHeight += this.headerLines.length * (getFontHeight(this.font(0)) + 1);
            }
        }
        int n = this.itemKind.length;
        this.itemLines = new String[n][][];
        this.itemY = new int[n];
        this.itemHeight = new int[n];
        this.contentHeight = 0;
        int line = this.lineHeight();
        for (int i = 0; i < n; ++i) {
            if (this.itemKind[i] < 0) {
                continue;
            }
            int h = pictureHeight(this.itemPicture[i]);
            if (this.itemText[i] != null) {
                String[] paragraphs = paragraphs(this.itemText[i]);
                this.itemLines[i] = new String[paragraphs.length][];
                for (int p = 0; p < paragraphs.length; ++p) {
                    // Items with arrows wrap inside the space left between the two arrows; static
                    // items use the full text width.
                    this.itemLines[i][p] = wrapText(paragraphs[p], this.textFont(i), textWidth - (this.itemKind[i] == 1 ? 0 : 2 * arrowWidth()));
                    h += this.itemLines[i][p].length * line;
                }
            }
            if (this.itemKind[i] == 2) {
                // The option row is tall enough for a text line, the option picture and an arrow,
                // whichever is tallest.
                h += Math.max(line, Math.max(pictureHeight(this.optionPicture[i]), arrowPrev.getFrameHeight()));
            }
            this.itemY[i] = this.contentHeight;
            this.itemHeight[i] = h;
            this.contentHeight += h + 2;
        }
    }

    public final void paint(Graphics g) {
        this.paint(g, this.x, this.y);
    }

    /**
     * The caller's clip is saved here and restored after the items, since drawing clips to the
     * view.
     */
    public final void paint(Graphics g, int px, int py) {
        this.layout(this.width);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (this.style == 4 || this.style == 5) {
            g.setColor(this.style == 4 ? 16777215 : 5050889);
            g.fillRect(px, py, this.width, this.height);
            g.setColor(this.style == 4 ? 5050889 : 13612104);
            g.drawRect(px, py, this.width - 1, this.height - 1);
            g.drawRect(px + 1, py + 1, this.width - 3, this.height - 3);
        } else if (this.style != 2) {
            paintBackground(g);
        }
        if (this.band > 0) {
            this.paintHeader(g, this.bandX + this.band, this.bandY, this.bandWidth - 2 * this.band);
        } else {
            this.paintHeader(g, px + MARGIN, py + MARGIN, this.width - 2 * MARGIN);
        }
        int top = py + MARGIN + this.headerHeight;
        int view = this.viewHeight();
        int middle = px + (this.width >> 1);
        // For kind 3 only the current page is drawn, centred horizontally and vertically inside
        // the view; the max keeps a page taller than the view from rising above the top. The
        // previous arrow is active when a page lies before, the next one when the following slot
        // holds a page.
        if (this.kind == 3) {
            Menu sub = this.currentSub();
            if (sub != null) {
                int subX = middle - (sub.width >> 1);
                int subY = top + Math.max(0, view - sub.height >> 1);
                sub.paint(g, subX, subY);
                int arrowY = subY + (sub.height >> 1);
                paintArrow(g, this.selected > 0 ? arrowPrev : arrowPrevOff, pressSide < 0 && pressTime > 0 ? 2 : 0, subX - arrowWidth() / 2, arrowY);
                paintArrow(g, this.selected < this.subMenus.length - 1 && this.subMenus[this.selected + 1] != null ? arrowNext : arrowNextOff,
                        pressSide > 0 && pressTime > 0 ? 2 : 0, subX + sub.width + arrowWidth() / 2, arrowY);
            }
            return;
        }
        g.clipRect(px, top, this.width, view);
        int itemTop = top - this.scroll;
        // Flag bit 1 centres content that is shorter than the view vertically.
        if ((this.flags & 1) != 0 && this.contentHeight < view) {
            itemTop += view - this.contentHeight >> 1;
        }
        int line = this.lineHeight();
        for (int i = 0; i < this.itemKind.length; ++i) {
            // Items wholly above or below the view are skipped.
            if (this.itemKind[i] < 0 || itemTop + this.itemY[i] > top + view || itemTop + this.itemY[i] + this.itemHeight[i] < top) {
                continue;
            }
            int iy = itemTop + this.itemY[i];
            boolean focused = i == this.selected && this.isSelectable(i);
            int state = focused ? 1 : 0;
            iy += paintPicture(g, this.itemPicture[i], state, middle, iy);
            // Focusable items, and static ones when flag bit 2 is set, are centred on the middle
            // (anchor 17 is HCENTER | TOP); others start at the left margin (20 is LEFT | TOP).
            boolean centred = this.itemKind[i] != 1 || (this.flags & 2) != 0;
            if (this.itemLines[i] != null) {
                int answer = this.itemLines[i].length - 3 + answerIndex;
                for (int p = 0; p < this.itemLines[i].length; ++p) {
                    // Reads as focused || (flags == 2 && p == answer): the whole focused item, or
                    // the answer paragraph, uses the focus font.
                    Object[] f = this.font(focused || this.flags == 2 && p == answer ? 2 : 1);
                    for (int l = 0; l < this.itemLines[i][p].length; ++l) {
                        drawString(f, g, this.itemLines[i][p][l], centred ? middle : px + MARGIN, iy, centred ? 17 : 20);
                        iy += line;
                    }
                }
            }
            int arrowY = itemTop + this.itemY[i] + (this.itemHeight[i] >> 1);
            // Half the box width less a margin and half an arrow, so both arrows sit just inside
            // the margins: width 200 with arrowWidth 12 puts them 84 pixels either side of the
            // middle.
            int arrowX = (this.width >> 1) - MARGIN - arrowWidth() / 2;
            if (this.itemKind[i] == 2) {
                int optionHeight = Math.max(line, Math.max(pictureHeight(this.optionPicture[i]), arrowPrev.getFrameHeight()));
                // font(state + 1) is the item font when unfocused and the focus font when focused;
                // the option text and picture are centred vertically in the option row.
                if (this.itemOptions[i] != null && this.itemFrame[i] < this.itemOptions[i].length) {
                    drawString(this.font(state + 1), g, this.itemOptions[i][this.itemFrame[i]], middle, iy + (optionHeight - line >> 1), 17);
                }
                paintPicture(g, this.optionPicture[i], this.itemFrame[i], middle, iy + (optionHeight - pictureHeight(this.optionPicture[i]) >> 1));
                arrowY = iy + (optionHeight >> 1);
            }
            if (focused) {
                // Arrow state 2 shows a recent press on that side, 1 highlight emphasis, 0 the
                // plain sprite.
                paintArrow(g, arrowPrev, pressSide < 0 && pressTime > 0 ? 2 : this.emphasis ? 1 : 0, middle - arrowX, arrowY);
                paintArrow(g, arrowNext, pressSide > 0 && pressTime > 0 ? 2 : this.emphasis ? 1 : 0, middle + arrowX, arrowY);
            } else if (this.itemKind[i] == 2) {
                paintArrow(g, arrowPrevOff, 0, middle - arrowX, arrowY);
                paintArrow(g, arrowNextOff, 0, middle + arrowX, arrowY);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // The thumb is placed at scroll * view / contentHeight and is view * view / contentHeight
        // long: view 120, content 240 and scroll 60 give a 60 pixel thumb 30 pixels down.
        if (this.contentHeight > view && view > 0) {
            // scroll bar along the right edge
            int barX = px + this.width - (MARGIN >> 1) - 1;
            g.setColor(4397056);
            g.fillRect(barX, top, 3, view);
            g.setColor(13612104);
            g.fillRect(barX, top + this.scroll * view / this.contentHeight, 3, view * view / this.contentHeight);
        }
    }

    /**
     * Alignment 0 anchors text at the left edge (20), 2 at the right edge (24, RIGHT | TOP) and
     * any other value at the centre (17); the picture is centred regardless.
     */
    private void paintHeader(Graphics g, int left, int top, int w) {
        int anchor = this.headerAlign == 0 ? 20 : this.headerAlign == 2 ? 24 : 17;
        int hx = this.headerAlign == 0 ? left : this.headerAlign == 2 ? left + w : left + (w >> 1);
        top += paintPicture(g, this.headerPicture, 0, left + (w >> 1), top);
        if (this.headerLines != null) {
            for (int l = 0; l < this.headerLines.length; ++l) {
                drawString(this.font(0), g, this.headerLines[l], hx, top, anchor);
                top += getFontHeight(this.font(0)) + 1;
            }
        }
    }

    // draws an Image[] entry or an Animator's sprite for state, centred on cx below top; returns its height
    private static int paintPicture(Graphics g, Object picture, int state, int cx, int top) {
        if (picture instanceof Image[]) {
            Image[] images = (Image[]) picture;
            Image image = images[Math.min(state, images.length - 1)];
            if (image == null) {
                image = images[0];
            }
            if (image != null) {
                g.drawImage(image, cx, top, 17);
                return image.getHeight();
            }
        } else if (picture instanceof Animator) {
            Animator sprite = (Animator) picture;
            selectSprite(sprite, state);
            sprite.paintAt(g, cx - (sprite.getFrameWidth() >> 1) + sprite.getOffsetX(), top + sprite.getOffsetY());
            return sprite.getFrameHeight();
        }
        return 0;
    }

    private static int pictureHeight(Object picture) {
        if (picture instanceof Image[]) {
            Image image = ((Image[]) picture)[0];
            return image == null ? 0 : image.getHeight();
        }
        return picture instanceof Animator ? ((Animator) picture).getFrameHeight() : 0;
    }

    private static int pictureWidth(Object picture) {
        if (picture instanceof Image[]) {
            Image image = ((Image[]) picture)[0];
            return image == null ? 0 : image.getWidth();
        }
        return picture instanceof Animator ? ((Animator) picture).getFrameWidth() : 0;
    }

    /**
     * Strings win over pictures when both are present, so the string count sets how far an option
     * item can step.
     */
    private static int optionCount(String[] options, Object picture) {
        if (options != null) {
            return options.length;
        }
        if (picture instanceof Image[]) {
            return ((Image[]) picture).length;
        }
        return ((Animator) picture).getSpriteCount();
    }

    // picks the sprite for a state without restarting an animation already on it
    private static void selectSprite(Animator sprite, int state) {
        state = Math.min(state, sprite.getSpriteCount() - 1);
        if (sprite.getSpriteIndex() != state) {
            sprite.select(state, -2, false);
        }
    }

    /**
     * Frame width plus 2 pixels, or 0 before setArrowSprites, which leaves no arrow space in
     * measurements.
     */
    private static int arrowWidth() {
        return arrowPrev == null ? 0 : arrowPrev.getFrameWidth() + 2;
    }

    private static void paintArrow(Graphics g, Animator arrow, int state, int cx, int cy) {
        selectSprite(arrow, state);
        arrow.paintAt(g, cx - (arrow.getFrameWidth() >> 1) + arrow.getOffsetX(), cy - (arrow.getFrameHeight() >> 1) + arrow.getOffsetY());
    }

    /**
     * font needs room for at least four entries. Metrics are read in full even without a sheet,
     * but glyphs go into the table only when a sheet exists; height becomes the larger of the
     * system font height and the tallest glyph. The stream is closed here.
     */
    public static void loadFont(Object[] font, Image glyphs, DataInputStream metrics, Font sys, int colour, int outline) throws IOException {
        // metrics: u16 count, then per glyph u16 char, u16 x, u16 y, u8 w, u8 h (a rectangle of glyphs)
        Hashtable table = new Hashtable();
        int height = sys.getHeight();
        if (metrics != null) {
            int count = metrics.readUnsignedShort();
            for (int i = 0; i < count; ++i) {
                int c = metrics.readUnsignedShort();
                int[] glyph = new int[]{metrics.readUnsignedShort(), metrics.readUnsignedShort(), metrics.readUnsignedByte(), metrics.readUnsignedByte()};
                if (glyphs != null) {
                    table.put(new Integer(c), glyph);
                    height = Math.max(height, glyph[3]);
                }
            }
            metrics.close();
        }
        font[0] = glyphs;
        font[1] = table;
        font[2] = sys;
        font[3] = new int[]{colour, outline, height};
    }

    public static void setFonts(Object[] header, Object[] item, Object[] focused) {
        defaultHeaderFont = header;
        defaultItemFont = item;
        defaultFocusFont = focused;
    }

    public static void setArrowSprites(Animator prev, Animator next) {
        arrowPrev = prev;
        arrowNext = next;
    }

    public static void setDisabledSprites(Animator prev, Animator next) {
        arrowPrevOff = prev;
        arrowNextOff = next;
    }

    /**
     * Static, so it applies to every menu with flags 2.
     */
    public static void setAnswerIndex(int i) {
        answerIndex = i;
    }

    /**
     * pressTime is cleared so no arrow keeps its pressed look, and the backdrop order is
     * reshuffled.
     */
    public static void resetFocus() {
        pressTime = 0;
        if (board != null) {
            board.shuffle();
        }
    }

    public static void initEffects() {
        board = new ShuffleBoard();
    }

    // the menu backdrop: the ShuffleBoard tiles appear one by one in its order, each playing the backdrop animation
    public static void paintBackground(Graphics g) {
        g.setColor(5050889);
        g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        if (board == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (board.revealed < 0) {
            effectStart = now;
        }
        // The 100000 ms cap keeps time * count within int range for boards below about 21000
        // tiles.
        int time = (int) Math.min(now - effectStart, 100000L);
        int count = board.order.length;
        board.revealed = Math.min(count, time * count / REVEAL_TIME);
        Animator tile = board.backdrop;
        int size = Math.max(tile.getFrameWidth(), tile.getFrameHeight());
        for (int i = 0; i < board.revealed; ++i) {
            int cell = board.order[i];
            int tx = board.toX(cell % board.cols, cell / board.cols) + board.offsetX;
            int ty = board.toY(cell % board.cols, cell / board.cols) + board.offsetY;
            if (tx < -size || ty < -size || tx > board.screenWidth + size || ty > board.screenHeight + size) {
                continue;
            }
            tile.paintAfterAdvance(g, tx, ty, Math.min(time - i * REVEAL_TIME / count, tile.getTotalDuration()));
        }
    }

    /**
     * Direction 1 paints one-pixel rows down the height, any other value columns across the width;
     * the blend weight runs from 0 on the first line to 255 on the last, and a single line uses
     * weight 0.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dir) {
        int n = dir == 1 ? h : w;
        for (int i = 0; i < n; ++i) {
            g.setColor(MathUtil.blendColor(c1, c2, n > 1 ? i * 255 / (n - 1) : 0));
            if (dir == 1) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    public static int getFontHeight(Object[] font) {
        return ((int[]) font[3])[2];
    }

    public static int measureString(Object[] font, String s) {
        return drawRun(font, null, s, 0, 0);
    }

    /**
     * Anchor bits are the Graphics constants HCENTER (1), RIGHT (8), BOTTOM (32) and VCENTER (2);
     * they are turned into a top-left point because drawRun draws from the top-left.
     */
    public static void drawString(Object[] font, Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= measureString(font, s) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureString(font, s);
        }
        if ((anchor & 32) != 0) {
            y -= getFontHeight(font);
        } else if ((anchor & 2) != 0) {
            y -= getFontHeight(font) >> 1;
        }
        drawRun(font, g, s, x, y);
    }

    // marquee: text wider than w scrolls through a w wide window, 50 pixels a second
    public static void drawScrolling(Object[] font, Graphics g, String s, int x, int y, int anchor, int w, int timeMs) {
        int textWidth = measureString(font, s);
        if (textWidth <= w) {
            drawString(font, g, s, x, y, anchor);
            return;
        }
        int left = (anchor & 1) != 0 ? x - (w >> 1) : (anchor & 8) != 0 ? x - w : x;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, clipY, w, clipH);
        int period = textWidth + (w >> 1);
        int offset = timeMs / 20 % period;
        // Clears HCENTER and RIGHT and sets LEFT, since left was already worked out from the
        // original anchor.
        anchor = anchor & ~9 | 4;
        drawString(font, g, s, left - offset, y, anchor);
        drawString(font, g, s, left - offset + period, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // draws s from (x, y) top-left, glyphs from the sheet and the rest with the system font, or
    // only measures it when g is null; returns the width
    private static int drawRun(Object[] font, Graphics g, String s, int x, int y) {
        Hashtable table = (Hashtable) font[1];
        Font sys = (Font) font[2];
        int[] info = (int[]) font[3];
        int start = 0;
        int n = s.length();
        int x0 = x;
        for (int i = 0; i <= n; ++i) {
            int[] glyph = i < n && !table.isEmpty() ? (int[]) table.get(new Integer(s.charAt(i))) : null;
            if (i < n && glyph == null) {
                continue;
            }
            if (i > start) {
                if (g != null) {
                    g.setFont(sys);
                    if (info[1] >= 0) {
                        g.setColor(info[1]);
                        g.drawSubstring(s, start, i - start, x - 1, y, 20);
                        g.drawSubstring(s, start, i - start, x + 1, y, 20);
                        g.drawSubstring(s, start, i - start, x, y - 1, 20);
                        g.drawSubstring(s, start, i - start, x, y + 1, 20);
                    }
                    g.setColor(info[0]);
                    g.drawSubstring(s, start, i - start, x, y, 20);
                }
                x += sys.substringWidth(s, start, i - start);
            }
            if (glyph != null) {
                if (g != null) {
                    g.drawRegion((Image) font[0], glyph[0], glyph[1], glyph[2], glyph[3], 0, x, y, 20);
                }
                x += glyph[2];
            }
            start = i + 1;
        }
        return x - x0;
    }

    private static int paragraphsWidth(Object[] font, String s) {
        String[] paragraphs = paragraphs(s);
        int w = 0;
        for (int p = 0; p < paragraphs.length; ++p) {
            w = Math.max(w, measureString(font, paragraphs[p]));
        }
        return w;
    }

    // splits at the two-character \n line break
    private static String[] paragraphs(String s) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf("\\n", start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 2;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Greedy wrap on single spaces: words are added while the joined line fits w, and a word wider
     * than w stays whole on its own line. Each paragraph starts a new line, and an empty paragraph
     * still adds one empty line.
     */
    public static String[] wrapText(String s, Object[] font, int w) {
        Vector lines = new Vector();
        String[] paragraphs = paragraphs(s);
        for (int p = 0; p < paragraphs.length; ++p) {
            String text = paragraphs[p];
            String line = null;
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                String joined = line == null ? word : line + " " + word;
                if (line != null && measureString(font, joined) > w) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                start = end + 1;
            }
            lines.addElement(line);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
