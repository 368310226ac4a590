/*
 * Flashing overlay that reuses another Animator's sprites. setActive switches it on or off,
 * advance fades its strength in or out and cycles its colour, and drawFlash paints the sprites in
 * that colour while any strength remains.
 */
import javax.microedition.lcdui.Graphics;

final class Gauge extends Animator {
    private boolean active;
    private int strength;
    private int lastGrade;
    private int color;
    private int timer;

    Gauge(Animator source) {
        super(source.getSprites(), false);
    }

    public final void drawFlash(Graphics g, int x, int y) {
        if (this.strength > 0) {
            // The top byte of the colour is forced to 0xFF, so the flash is painted fully opaque.
            this.paint(g, null, x, y, -16777216 | this.color & 16777215);
        }
    }

    public final void advance(int ms) {
        if (this.active) {
            this.timer += ms;
            // strength is a 0 to 10 ramp counted in ms, so a full fade in or out takes at most 10 ms
            // of advance.
            this.strength = Math.min(this.strength + ms, 10);
        } else {
            this.strength = Math.max(this.strength - ms, 0);
        }
        int t = 50 * MathUtil.cos(this.timer / 6) >> 10;
        // Red stays at 255 while green and blue drop by the same t.
        this.color = (255 << 16) + (135 - t << 8) + (51 - t);
    }

    public final void setActive(boolean on, int grade) {
        this.active = on;
        if (on) {
            // The pulse restarts only when switched on from fully faded or with a new grade.
            if (this.strength == 0 || grade != this.lastGrade) {
                this.timer = 0;
            }
            this.lastGrade = grade;
        }
    }
}
