/*
 * Runs a timed visit. start picks a random timeout and moves to state 1 when an order is given, or
 * to state 2 otherwise, and take moves those to states 3 and 5. Each update compares the elapsed
 * time. An active scene that reaches its timeout is marked finished and goes to state 4, state 4
 * returns to 0 after 5000, and state 3 moves to 4 once the visitor is gone.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene
        extends IdTables {
    final Unit visitor;
    private int timeout;
    boolean finished;
    boolean special;
    private Animator overlay;

    public GameScene() {
        this.special = false;
        this.setState(0);
        this.overlay = AnimationCache.getAnimation(852026);
        this.visitor = new Unit(4);
    }

    public final void start(Building order, int customerType) {
        // nextRandom is never negative, so the timeout falls in 5000..59999.
        this.timeout = MathUtil.nextRandom() % 55000 + 5000;
        this.finished = false;
        GameScreen.vibrate();
        if (order != null) {
            this.visitor.init(customerType, order, 4, 0);
            this.setState(1);
            return;
        }
        this.setState(2);
    }

    public final void take() {
        if (this.state == 1) {
            this.setState(3);
            this.visitor.setState(3);
            return;
        }
        if (this.state == 2) {
            this.setState(5);
            return;
        }
    }

    /**
     * From state 3 on, the gauges are hidden only while this scene paints and are shown again
     * afterwards. A visitor in state 4 suppresses the cursor.
     */
    public final void paint(Graphics graphics, int x, int y, boolean showCursor) {
        if (this.state >= 3) {
            IdTables.showGauges(false);
        }
        if (this.visitor.state == 4) {
            showCursor = false;
        }
        if (this.overlay != null) {
            this.overlay.paintAt(graphics, x, y);
        }
        super.paint(graphics, x, y, showCursor);
        if (this.state >= 3) {
            IdTables.showGauges(true);
        }
    }

    @Override
    protected final void paintSprite(Graphics graphics, int x, int y) {
        // Outside states 1 and 2 the sprite is held on its first frame and painted with zero time,
        // so it does not animate.
        if (!this.isActive()) {
            this.sprite.resetToFrame(0);
        }
        this.sprite.paintAfterAdvance(graphics, x, y, this.isActive() ? this.elapsedTime : 0);
    }

    @Override
    public final void configure(int value) {
    }

    public final int update(int dt) {
        super.update(dt);
        if (this.isActive()) {
            if (this.elapsedTime >= this.timeout) {
                this.finished = true;
                this.setState(4);
                this.visitor.setState(0);
            }
        } else if (this.state == 4) {
            if (this.elapsedTime >= 5000) {
                this.setState(0);
            }
        } else if (this.state == 3 && !this.visitor.isPresent()) {
            this.setState(4);
        }
        return 0;
    }

    private boolean isActive() {
        if (this.state != 1 && this.state != 2) {
            return false;
        }
        return true;
    }

    @Override
    public final void reset() {
    }
}
