import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBanner {
    private int width;
    private int barHeight;
    private int top;
    private int phase;
    private int progress;
    private int elapsed;
    private int iconKind;
    private static int barStyle;
    private boolean hasBadge;
    private Animator icon;
    private String label;
    private Animator headerIcon;
    private Menu textBox;
    private static final int[] BAR_COLORS;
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
        int[] arrn = new int[]{16777215, 16777215, 16777215, 16777215, 16777215};
        BAR_COLORS = arrn;
        int[] arrn2 = new int[]{852161, 852159, 852155, 852157, 852160, 852158, 852154, 852162, 852156, 852163};
        arrn = new int[]{786572, 786574, 786571, 786569, 786567, 786568, 786570, 786573};
        int[] arrn3 = new int[]{786575, 851968, 786571, 786569, 786567, 786568, 786570, 786576};
        int[] arrn4 = new int[]{851974, 851978, 851973, 851971, 851969, 851970, 851972, 851976};
        int[] arrn5 = new int[]{851975, 851979, 851973, 851971, 851969, 851970, 851972, 851977};
        FRAME_IDS = new int[][]{arrn2, arrn, arrn3, arrn4, arrn5};
    }

    StatusBanner(int n, int n2, int n3) {
        this.align = -1;
        this.width = n;
        this.barHeight = n2;
        barStyle = n3;
        this.top = (GameScreen.getScreenHeight() >> 1) - (n2 >> 1);
        this.progress = 0;
        this.phase = 1;
        this.textBox = null;
        this.iconKind = 0;
        this.hasBadge = false;
        if (barStyle != 5) {
            this.parts = new Animator[FRAME_IDS[n3].length];
            for (n = 0; n < this.parts.length; ++n) {
                this.parts[n] = AnimationCache.getAnimation(FRAME_IDS[n3][n]);
            }
        }
        this.frameIcon = AnimationCache.getAnimation(786566);
        this.leftCap = AnimationCache.getAnimation(852119);
        this.rightCap = AnimationCache.getAnimation(786542);
    }

    StatusBanner(int n, int n2, int n3, int n4) {
        this(n, n2, 1, n3, -1, -1, n4, -1, 0, true);
    }

    StatusBanner(int n, int n2, int n3, int n4, int n5) {
        this(n, n2, 0, n3, -1, -1, n4, n5, 1, false);
    }

    StatusBanner(int n, int n2, int n3, int n4, int n5, int n6) {
        this(n, n2, n3, n4, -1, -1, n5, -1, n6, false);
    }

    StatusBanner(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, boolean bl) {
        this(n, n2, n3);
        if (n4 != -1) {
            this.top = n4;
        }
        this.textBox = new Menu();
        this.textBox.init(1, 4, 3);
        this.textBox.setStyle(2);
        if (n3 != 0 && n3 != 2 && n3 != 1) {
            this.textBox.setItemFonts(DCPizza.yellowFont, DCPizza.yellowFont, null);
        } else {
            this.textBox.setItemFonts(DCPizza.yellowFont, DCPizza.whiteFont, null);
        }
        int n10 = 0;
        if (n5 != -1) {
            this.hasBadge = true;
        }
        if (this.hasBadge) {
            int n11;
            if (this.parts != null && this.parts[0] != null) {
                n11 = this.top - this.parts[0].getFrameHeight();
            } else {
                n11 = 0;
            }
            this.textBox.setHeaderBand(0, n11 + ((this.parts != null && this.parts[0] != null ? this.parts[0].getFrameHeight() : 0) >> 1)
                    - (Menu.getFontHeight(DCPizza.yellowFont) >> 1) - 5, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 30);
        }
        if (n5 != -1) {
            this.textBox.setHeader(GameScreen.readString(n5), null, 1);
        }
        if (n6 != -1 && n8 != -1) {
            this.icon = AnimationCache.getAnimation(n8);
        } else {
            this.headerIcon = AnimationCache.getAnimation(n8);
        }
        if (n6 != -1) {
            this.label = GameScreen.readString(n6);
        }
        if (this.headerIcon != null) {
            this.textBox.setItem(0, 1, null, this.headerIcon, -1);
            n10++;
        }
        this.textBox.setItem(n10, 1, GameScreen.readString(n7), null, -1);
        if (n2 == -1) {
            int n11 = this.textBox.getPreferredHeight(this.width, GameScreen.getScreenHeight() / 2);
            this.textBox.setLayoutSize(this.width, n11);
            this.barHeight = this.textBox.getContentHeight();
        } else {
            this.textBox.setLayoutSize(this.width, this.barHeight + 20);
        }
        this.textBox.reset();
        this.iconKind = n9;
        this.scoreIcon = AnimationCache.getAnimation(852164);
        this.bonusIcon = AnimationCache.getAnimation(852165);
        this.timeIcon = AnimationCache.getAnimation(917547);
        this.warnIcon = AnimationCache.getAnimation(917546);
        this.defaultIcon = AnimationCache.getAnimation(917539);
    }

    public final boolean isOpen() {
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
            graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            this.parts[1].paintAt(graphics, left + barWidth, y);
            this.parts[3].paintAt(graphics, left + barWidth, y + height);
            this.parts[5].paintAt(graphics, left, y + height);
            this.parts[7].paintAt(graphics, left, y);
        }
        if (this.textBox != null) {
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
                if (screenHeight - animator.getOffsetY() < this.top + this.barHeight
                        && (iconY = this.top + this.barHeight * 9 / 10 + animator.getOffsetY()) < screenHeight) {
                    iconY = screenHeight;
                }
                animator.paintAt(graphics, iconX, iconY);
            }
        }
    }

    public final void advance(int n) {
        switch (this.phase) {
            case 1: {
                this.progress = Math.min(this.progress + n, 200);
                if (this.progress != 200) break;
                this.setState(2);
                break;
            }
            case 2: {
                this.elapsed += n;
                if (this.textBox != null) {
                    this.textBox.update(n);
                }
                if (this.icon == null) break;
                this.icon.advance(n);
                break;
            }
            case 3: {
                this.progress = Math.max(this.progress - n, 0);
                if (this.progress != 0) break;
                this.setState(0);
            }
        }
    }

    public final void onKey(int n, int n2) {
        if (this.phase != 2) {
            return;
        }
        if (n2 != 0 && n2 != 1) {
            return;
        }
        switch (GameScreen.mapKeyCode(n)) {
            case 53: {
                if (n2 != 0) break;
                this.finish();
                break;
            }
            default: {
                if (this.textBox == null) break;
                this.textBox.handleKey(n, n2);
            }
        }
    }

    public final void finish() {
        if (this.phase == 2) {
            this.setState(3);
        }
    }

    public final void setBarHeight(int n) {
        this.barHeight = n;
    }

    public final int getBarWidth() {
        return this.width;
    }

    public final void setState(int n) {
        if (n == 2) {
            this.progress = 200;
        }
        this.phase = n;
    }

    public final int getState() {
        return this.phase;
    }

    public final int getY() {
        return this.top;
    }

    public final void setAlign(int n) {
        this.align = n;
        if (this.align == 0) {
            this.barHeight += this.icon.getFrameHeight() / 2;
        }
    }

    public final int getBarLeft() {
        int n = (GameScreen.getScreenWidth() >> 1) - (this.width >> 1);
        if (this.parts != null && this.parts[6] != null) {
            n -= this.parts[6].getFrameWidth();
        } else {
            n = 0;
        }
        return n;
    }

    public final int getTotalWidth() {
        int n = this.width;
        if (this.parts != null && this.parts[6] != null) {
            n += this.parts[6].getFrameWidth() << 1;
        }
        return n;
    }

    public final int getContentLeft() {
        int n = this.getBarLeft();
        if (this.parts != null && this.parts[6] != null) {
            n += this.parts[6].getShape(0).offsetX;
        }
        return n;
    }

    public final int getContentWidth() {
        int n = this.getTotalWidth();
        if (this.parts != null && this.parts[6] != null) {
            n -= this.parts[6].getShape(0).offsetX << 1;
        }
        return n;
    }

    public final int getBottom() {
        int n = this.top + this.barHeight;
        if (this.parts != null && this.parts[5] != null) {
            n += this.parts[5].getFrameHeight();
        } else {
            n = GameScreen.getScreenHeight();
        }
        return n;
    }

    public final void resetText() {
        this.textBox.setKeyCode(1, 0);
        this.textBox.reset();
    }

    public final void resetProgress() {
        this.progress = 0;
    }
}
