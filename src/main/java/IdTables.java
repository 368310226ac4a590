/*
 * Holds one displayed item whose type picks a row in the parallel id tables and whose stage picks
 * a column, with stage 0 meaning inactive. init resets the item, upgrade or copyLevel makes it
 * active, and loadSprites must then run to resolve the body sprite, the gauge and the overlay and
 * underlay before paint draws anything. paint layers underlay, overlay, body, gauge, selection
 * cursor and a one-shot flash, fading the body while hideTransition lies strictly between 0 and
 * 255. update advances those animations by the elapsed time. Subclasses supply reset and configure
 * and may redraw the body through paintSprite.
 */
import javax.microedition.lcdui.Graphics;

public abstract class IdTables {
  /**
   * Stage 0 leaves the item inactive until upgrade or copyLevel; gaugesShown is static, so this
   * turns gauges back on for every item.
   */
  public void init(final int t) {
    gaugesShown = true;
    type = t;
    stage = 0;
    hideTransition = 255;
    flash = 0;
  }

  public final void loadSprites() {
    if (isUnlocked()) {
      // An id of -1 marks a stage with no sprite (the low stages of types 9 and 10); returning
      // early keeps whatever was loaded before.
      if (frameIds[type][stage - 1].intValue() == -1) return;
      sprite = AnimationCache.getAnimationById(frameIds[type][stage - 1]);
      gauge = new Gauge(AnimationCache.getAnimationById(gaugeIds[type][stage - 1]));
      // Type 1 takes its overlay and underlay from the stage-indexed tables; every other type
      // uses one per-type entry.
      if (type == 1) {
        overlay = AnimationCache.getAnimationById(stageOverlayIds[stage - 1]);
        underlay = AnimationCache.getAnimationById(stageUnderlayIds[stage - 1]);
      } else {
        overlay = AnimationCache.getAnimationById(overlayIds[type]);
        underlay = AnimationCache.getAnimationById(underlayIds[type]);
      }
    }
  }

  public void paint(final Graphics g, final int px, final int py,
                    final boolean showCursor) {
    if (!isUnlocked() || sprite == null) return;
    // Types 9 and 10 draw no body, only the gauge, cursor and flash.
    if (type != 9 && type != 10) {
      // A value strictly between 0 and 255 is a fade in progress, and only then is the overlay
      // drawn and the body given that alpha. At 0 the steady branch skips the underlay but still
      // draws the body through paintSprite.
      if (hideTransition != 0 && hideTransition != 255) {
        if (underlay != null && hideTransition != 0)
          underlay.paintAt(g, px, py);
        if (hideTransition != 0 && overlay != null)
          overlay.paintAt(g, px, py);
        sprite.paintWithAlpha(g, px, py, hideTransition);
      } else {
        if (underlay != null && hideTransition != 0)
          underlay.paintAt(g, px, py);
        // Type 4 draws its gauge beneath its body; every other type draws it afterwards, on top,
        // even during a fade.
        if (type == 4 && gaugesShown)
          gauge.drawFlash(g, px, py);
        paintSprite(g, px, py);
      }
    }
    if (type != 4 && gaugesShown)
      gauge.drawFlash(g, px, py);
    // The cursor appears only when the caller allows it, the item is selected and no fade is
    // running; adding half the gauge span to its left edge centres it on the gauge.
    if (showCursor && selected && (hideTransition == 255 || hideTransition == 0))
      PizzaScreen.markerSprite.paintAt(g, px - gauge.getOffsetX() +
                                 (gauge.getFrameWidth() >> 1),
                                 py - gauge.getOffsetY());
    // flash counts elapsed time from 1 and picks the frame of the flash animation, drawn at the
    // gauge centre half a body height down.
    if (flash > 0) {
      AnimationCache.getAnimation(786432).paintAfterAdvance(g,
                                      px - gauge.getOffsetX() + (gauge.getFrameWidth() >> 1),
                                      py - gauge.getOffsetY() + sprite.getFrameHeight() / 2,
                                      flash);
    }
  }

  protected void paintSprite(final Graphics g, final int px, final int py) {
    sprite.paintAt(g, px, py);
  }

  public int update(final int dt) {
    // elapsedTime counts time since the last setState.
    elapsedTime += dt;
    if (sprite != null) {
      sprite.advance(dt);
      if (gaugesShown)
        gauge.advance(dt);
    }
    // Once flash reaches the flash animation's getTotalDuration() it goes back to 0, ending the effect.
    if (flash > 0) {
      final int flashLength;
      flashLength = AnimationCache.getAnimation(786432).getTotalDuration();
      flash += dt;
      if (flash >= flashLength) flash = 0;
    }
    return 0;
  }

  public final int getState() { return state; }

  public final void setState(int what) { 
    elapsedTime = 0;
    state = what; 
  }

  public final boolean isUnlocked() { return stage != 0; }

  public final int getType() { return type; }

  public void upgrade() {
    ++stage;
  }

  public final int getLevel() { return stage; }

  public final int 
  getFloors() {
    // For type 1, stages 1-2 show as 1, stages 3-4 as 2 and stage 5 or more as 3; for example
    // stage 4 gives 2.
    if (type == 1) {
      if (stage < 3)
        return 1;
      else if (stage < 5) 
        return 2;
      else
        return 3;
    } else
      return stage;
  }

  public final boolean
  isBuilt() { 
    // Type 1 is highlighted at stages 1, 2 and 4; other types only at stage 1.
    if (type == 1) 
      return stage < 3 || stage == 4;
    else
      return stage == 1;
  }

  public final void copyLevel(int i) { stage = i; }

  public final int getSelectorId() { return selectorIds[type]; }

  public final boolean isSelected() { return selected; }

  public final void setSelected(boolean selected,
                                int range) {
    this.selected = selected;
    // The gauge exists only after loadSprites, so before that only the flag changes.
    if (gauge != null) gauge.setActive(selected, range);
  }

  public void setFrenzy(boolean frenzy) { }

  public void playAnimation() { }

  public abstract void reset();

  public final Integer getAnimKey() {
    int conv;
    // Types 9 and 10 report the row-1 ids for their stage; inactive items return the shared none
    // value of -1.
    if ((conv = type) == 9 || conv == 10)
      conv = 1;
    if (isUnlocked()) {
      return frameIds[conv][stage - 1];
    } else
      return none;
  }

  public final int getShapeOffset() {
    if (type == 9) return 3;
    if (type == 10) return 6;
    return 0;
  }

  public abstract void configure(int value);

  public final void setAlpha(final int alpha) {
    hideTransition = alpha;
  }

  public final Animator getGauge() { return gauge; }

  public final void showLocked() { flash = 1; }

  /**
   * Maps each of the eleven types to its selector id, the Clock slot that getSelectorId reports.
   */
  private final static int[] selectorIds =
    { 0, 1, 2, 6, 7, 8, 5, 4, 3, 9, 10 };

  public final static int[] drawLayers =  
    { 0, 0, 0, 2, 3, 1, 2, 2, 0, 0, 0 };

  private static Integer none = new Integer(-1);

  /**
   * Row is the type 0..10 and column is stage - 1; rows hold one, three or five entries, so stage
   * must stay within its row's length.
   */
  public final static Integer[][] frameIds = {
    { new Integer(852030), new Integer(852031), new Integer(852032) },
    { new Integer(852014), new Integer(852015), new Integer(852016),
      new Integer(852017), new Integer(852017) },
    { new Integer(852018), new Integer(852019), new Integer(852020) },
    { new Integer(852021), new Integer(852022), new Integer(852023) },
    { new Integer(852025) },
    { new Integer(852013) },
    { new Integer(852027), new Integer(852028), new Integer(852029) },
    { new Integer(852033), new Integer(852034), new Integer(852035) },
    { new Integer(852024) },
    { new Integer(-1), new Integer(852015), new Integer(852016),
      new Integer(852017), new Integer(852017) },
    { new Integer(-1), new Integer(-1), new Integer(-1),
      new Integer(852017), new Integer(852017) },
  };

  /** Table for use with the Gauge class, laid out like frameIds */
  public final static Integer[][] gaugeIds = {
    { new Integer(852058), new Integer(852059), new Integer(852060) },
    { new Integer(852039), new Integer(852041), new Integer(852043),
      new Integer(852045), new Integer(852045) },
    { new Integer(852047), new Integer(852048), new Integer(852049) },
    { new Integer(852050), new Integer(852051), new Integer(852052) },
    { new Integer(852054) },
    { new Integer(852038) },
    { new Integer(852055), new Integer(852056), new Integer(852057) },
    { new Integer(852061), new Integer(852062), new Integer(852063) },
    { new Integer(852053) },
    { new Integer(-1), new Integer(852040), new Integer(852042),
      new Integer(852044), new Integer(852044) },
    { new Integer(-1), new Integer(-1), new Integer(-1),
      new Integer(852046), new Integer(852046) }
  };

  public final static Integer[] overlayIds = {
                     new Integer(852071),
                     new Integer(-1),
                     new Integer(852066),
                     new Integer(852067),
                     new Integer(852069),
                     new Integer(852064),
                     new Integer(852070),
                     new Integer(852072),
                     new Integer(852068),
                     new Integer(-1), new Integer(-1)
  };

  private static Integer[] underlayIds = {
                     new Integer(852076),
                     new Integer(852081),
                     new Integer(852085),
                     new Integer(852078),
                     new Integer(-1),
                     new Integer(852075),
                     new Integer(852079),
                     new Integer(852077),
                     new Integer(852080),
                     new Integer(-1), new Integer(-1)
  };

  /**
   * Used only for type 1, one entry per stage 1..5.
   */
  private static Integer[] stageUnderlayIds = {
                     new Integer(852081),
                     new Integer(852082),
                     new Integer(852083),
                     new Integer(852084),
                     new Integer(852084),
  };
  private static Integer[] stageOverlayIds = {
                     new Integer(852065),
                     new Integer(852086),
                     new Integer(852087),
                     new Integer(852088),
                     new Integer(852088),
  };

  /**
   * Static, so showGauges and init switch gauges for every item at once.
   */
  private static boolean gaugesShown;

  protected Animator sprite;
  protected Gauge gauge;
  public Animator overlay;
  private Animator underlay;

  protected int state;

  private boolean selected;

  private int flash;
  protected int elapsedTime;

  /**
   * Body alpha: 255 and 0 mean no fade is running, and values in between fade the body.
   */
  protected int hideTransition;
  protected int type;
  protected int stage;

  public static void showGauges(boolean show) { gaugesShown = show; }
}
