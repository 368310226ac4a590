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

    public final void start(Building building, int n) {
        this.timeout = MathUtil.nextRandom() % 55000 + 5000;
        this.finished = false;
        GameScreen.vibrate();
        if (building != null) {
            this.visitor.init(n, building, 4, 0);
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

    public final void paint(Graphics graphics, int n, int n2, boolean bl) {
        if (this.state >= 3) {
            IdTables.showGauges(false);
        }
        if (this.visitor.state == 4) {
            bl = false;
        }
        if (this.overlay != null) {
            this.overlay.paintAt(graphics, n, n2);
        }
        super.paint(graphics, n, n2, bl);
        if (this.state >= 3) {
            IdTables.showGauges(true);
        }
    }

    @Override
    protected final void paintSprite(Graphics graphics, int n, int n2) {
        if (!this.isActive()) {
            this.sprite.resetToFrame(0);
        }
        this.sprite.paintAfterAdvance(graphics, n, n2, this.isActive() ? this.elapsedTime : 0);
    }

    @Override
    public final void configure(int value) {
    }

    public final int update(int n) {
        super.update(n);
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
