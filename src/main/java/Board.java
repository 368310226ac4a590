/*
 * Runs a fixed-size pool of short visual effects, each a row holding position, remaining time, a
 * parameter and an effect type. addEffect claims the first free row and either takes the caller's
 * position or scatters it randomly inside the origin rectangle. update counts every live row down
 * and hands finished types back one per call, and paint draws each live row with a motion chosen
 * by its type. Mode 0 loads the full sprite set, mode 2 shares its drawing path, and mode 1
 * accepts calls but stores and draws nothing. All boards share one static camera whose scroll
 * offset is added to nearly every draw, so setCamera must run before painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Board {
  /**
   * The initializer fills durations as a side effect and then takes its element 2, so
   * defaultDuration is 700 and durations is already set once static initialization finishes.
   */
  public static final int defaultDuration = (durations = new int[] {
          3000, 2000,  700, 4000, 4000,
          1000,  500, 5000, 3000, 2000,
          1500,  800,  800,  800, 10000,
          1500 })[2];

  /**
   * Default lifetime per effect type, indexed by the type stored in column 4; addEffect copies it
   * into the remaining-time column unless a forced duration is given.
   */
  private static final int[] durations;

  /**
   * Shared by every Board; paint reads its scroll offsets for all types, and only the puff, sparkle
   * and bubble cases tolerate it being null.
   */
  private static PizzaScreen camera;

  public void
  paint(final Graphics g) {
    // A row whose remaining time is at or below zero is a free slot and is skipped.
    for(int i = 0; i < effects.length; i++)
      if (effects[i][2] > 0)
        switch (mode) {
        // Mode 2 draws exactly like mode 0; mode 1 draws nothing.
        case 2:  // fall through
        case 0:  //custom draw
          final int type = effects[i][4];
          final int duration = durations[type];
          switch (type) {
          case 0: { // rising hit sprite
            // t is progress scaled to 0..255. With duration 3000 and 1500 left, t = 1500*255/3000
            // = 127, so the sprite has risen 127/255 of a third of the screen height and is still
            // opaque. Above 170 it fades: at t = 212 the alpha is 255 - 255*42/85 = 129.
            final int t = ((duration - effects[i][2]) * 255) / duration;
            final int y = effects[i][1] -
              (DCPizza.savedHeight / 3) * t / 255;
            final int x = effects[i][0];
            // Parameters 2 to 5 select hitSprites entries 0 to 3 through the subtraction.
            if (t < 170)
              hitSprites[effects[i][3] - 2].paintAt(g,
                                               x + camera.getScrollX(),
                                                 y + camera.getScrollY());
            else
              hitSprites[effects[i][3] - 2].paintWithAlpha 
                (g,
                 x + camera.getScrollX(), y + camera.getScrollY(),
                 255 - 255 * (t - 170) / 85);
            break;
          }
          case 10: {
            final int t = (255 * (duration - effects[i][2])) / duration;
            // Drifts upward a tenth of the screen height while swaying sideways by up to a
            // twenty-fifth of its width; type 10 uses burstSprites[0].
            final int amplitude = (DCPizza.savedWidth / 25);
            final int riseDistance = (DCPizza.savedHeight / 10);
            final int y = effects[i][1] - riseDistance * t / 255;
            final int x = effects[i][0] + ((amplitude *
                                            MathUtil.sin(t * 1000 / 255)) >> 10);
            final int j = type - 10;
            // Each paint re-selects the shared burst animation and advances it by this effect's
            // elapsed time, so effects of one type share one Animator but each is drawn from its
            // own age.
            burstSprites[j].select(0, 1, false);
            burstSprites[j].advance(duration - effects[i][2]);
            if (t < 170)
              burstSprites[j].paintAt(g,
                                      x + camera.getScrollX(),
                                      y + camera.getScrollY());
            else
              burstSprites[j].paintWithAlpha(g,
                                             x + camera.getScrollX(),
                                             y + camera.getScrollY(),
                                             255 - 255 * (t - 170) / 85);
            break;
          }
          case 9: {    // rising number
            // Rises 20 pixels over its life, starting 10 above the stored y; the param is the
            // number drawn.
            final int y = effects[i][1] - 10 - 20 * (duration - effects[i][2]) / duration;
            Menu.drawString(DCPizza.yellowFont,
                            g, Integer.toString(effects[i][3]),
                            effects[i][0] + camera.getScrollX(),
                            y + camera.getScrollY(), Graphics.HCENTER|Graphics.TOP);
            break;
          }
          case 15: { // flash moving in one of eight directions
            // Drawn only while elapsed time is below flashSprite.getTotalDuration(); after that the row
            // stays live but invisible until update expires it.
            if (duration - effects[i][2] < flashSprite.getTotalDuration()) {
              final int t = (255 * (duration - effects[i][2])) / duration;
              final int xr = (DCPizza.savedWidth / 6);
              final int yr = (DCPizza.savedHeight / 6);
              int x = effects[i][0] + camera.getScrollX();
              // Param encodes the direction: 3, 4, 5 move left and 1, 6, 7 right; 2, 4, 6 move up
              // and 0, 5, 7 down. So 0 is down, 1 right, 2 up, 3 left and 4 to 7 are diagonals,
              // each travelling up to a sixth of the screen.
              if (effects[i][3] == 3 || effects[i][3] == 4
                  || effects[i][3] == 5)
                x -= xr * t / 255;
              else if (effects[i][3] == 1 || effects[i][3] == 6
                       || effects[i][3] == 7)
                x += xr * t / 255;
              int y = effects[i][1] + camera.getScrollY();
              if (effects[i][3] == 2 || effects[i][3] == 4
                  || effects[i][3] == 6)
                y -= yr * t / 255;
              else if (effects[i][3] == 0 || effects[i][3] == 5
                       || effects[i][3] == 7)
                y += yr * t / 255;
              flashSprite.paintAfterAdvance(g, x, y, duration - effects[i][2]);
            }
            break;
          }
          case 11:   // burst
          case 12:
          case 13: {
            final int t = (255 * (duration - effects[i][2])) / duration;
            // The radius grows linearly to an eighth of the screen height along the angle 144 +
            // param; the cos and sin products are shifted right by 10 to give pixels. Types 11 to
            // 13 use burstSprites 1 to 3.
            final int r = (DCPizza.savedHeight / 8) * (duration -
                                                       effects[i][2]) / duration;
            final int x = effects[i][0] + ((r * MathUtil.cos(144 + effects[i][3]))
                                           >> 10);
            final int y = effects[i][1] + ((r * MathUtil.sin(144 + effects[i][3]))
                                           >> 10);
            final int j = type - 10;
            burstSprites[j].select(0, 1, false);
            burstSprites[j].advance(duration - effects[i][2]);
            if (t < 170)
              burstSprites[j].paintAt(g,
                                      x + camera.getScrollX(),
                                      y + camera.getScrollY());
            else
              burstSprites[j].paintWithAlpha(g,
                                             x + camera.getScrollX(),
                                             y + camera.getScrollY(),
                                             255 - 255 * (t - 170) / 85);
            break;
          }
          case 14: { // Explosion
            explosionSprite.paintAfterAdvance(g,
                                     effects[i][0] + camera.getScrollX(),
                                     effects[i][1] + camera.getScrollY(),
                                     duration - effects[i][2]);
            // Ending the row here once the explosion has played through frees the slot early; update
            // only queues rows it counts down past zero, so an explosion ended this way is not
            // reported by update.
            if (duration - effects[i][2] 
                >= explosionSprite.getTotalDuration())
              effects[i][2] = 0;
            break;
          }
          case 5:
          case 6: { // puff
            final int t = ((duration - effects[i][2]) * 255) / duration;
            // Puffs sink by the origin height over their life; type 6 also drifts left by up to a
            // quarter of that height.
            final int y = effects[i][1] + height * t / 255; 
            final int drift =  (type == 6 ? (height >> 2) : 0);
            final int x = effects[i][0] - drift * t / 255;
            if (camera == null) 
              puffSprite.paintAt(g, x, y);
            else 
              puffSprite.paintAt(g,
                                 x + camera.getScrollX(),
                                 y + camera.getScrollY());
            break;
          }
          case 7: // fall through
          case 8: { // sparkles
            final int t = ((duration - effects[i][2]) * 255) / duration;
            // Sparkles fall height + 50 while swaying; type 8 sways by height/16 and type 7 by
            // height/8. The param fixes the sprite frame.
            final int y = effects[i][1] + (height + 50) * t / 255;
            final int wave = (type == 8 ? (height >> 4) : 
                              (height >> 3));
            final int x = effects[i][0] + ((wave * MathUtil.sin(t)) >> 10);
            sparkleSprite.resetToFrame(effects[i][3]);
            if (camera == null)
              sparkleSprite.paintAt(g, x, y);
            else
              sparkleSprite.paintAt(g,
                                    x + camera.getScrollX(),
                                    y + camera.getScrollY());
            break;
          }
          case 3: // fall through
          case 4: { // bubbles
            final int t = ((duration - effects[i][2]) * 255) / duration;
            // The param packs four byte fields set by addEffect: frame, extra horizontal drift,
            // wave frequency and wave amplitude, each masked back out here.
            final int frameOffset = effects[i][3] & 0xff;
            final int horizontalOffset = (effects[i][3] >> 8) & 0xff;
            final int waveOffset = (effects[i][3] >> 16) & 0xff;
            final int waveAmplitude = effects[i][3] >>> 24;
            final int y = effects[i][1] + height * t / 255;
            // Type 3 drifts left and type 4 right by a quarter of the width plus the stored
            // offset, while sinking by the origin height.
            final int x = effects[i][0] +
              ( (type == 3 ? -1 : 1) * (((width >> 2)
                                         + horizontalOffset) * t / 255)) +
              ((waveAmplitude * MathUtil.sin(waveOffset * t)) >> 10);
            bubbleSprite.resetToFrame(frameOffset);
            if (camera == null)
              bubbleSprite.paintAt(g, x, y);
            else
              bubbleSprite.paintAt(g,
                                   x + camera.getScrollX(),
                                   y + camera.getScrollY());
            break;
          }
          case 1: { // rising icon
            // from bottom to top
            final int y = effects[i][1] + 10 -
              10 * (duration - effects[i][2]) / duration;
            // Rises 10 pixels over its life; the param is the number drawn with the camera's
            // smallDigits.
            PizzaScreen.drawNumber(g, camera.smallDigits, effects[i][3],
                                 effects[i][0] + camera.getScrollX(),
                                 y + camera.getScrollY(),
                                 0);
            break;
          }
          case 2: { // flame moving to a target position
            // With a forced duration longer than the table value, the interpolation would run
            // backwards away from the target, so the flame stays hidden until the remaining time
            // drops to the table duration.
            if (effects[i][2] <= duration) {
              // The target is packed into param as fy * screen width + fx; with a 240-pixel-wide
              // screen, 24050 gives fx = 50 and fy = 100.
              final int fx = (effects[i][3] 
                              % GameScreen.getScreenWidth());
              final int fy = (effects[i][3] 
                              / GameScreen.getScreenWidth());
              // interpolate between the start and the target position
              final int x = effects[i][0] -
                (((duration - effects[i][2]) * (effects[i][0] - fx))
                 / duration);
              // yShift, the constructor's vertical offset, is also subtracted from the flame's y.
              final int y = effects[i][1] -
                (((duration - effects[i][2]) * (effects[i][1] - fy))
                 / duration) - yShift;
              flameSprite.paintAt(g,
                                  x + camera.getScrollX(),
                                  y + camera.getScrollY());
            }
            break;
          }
          }
          break;
        case 1:
          break;
        }
  }

  public final int
  update(int timestep) {
    // Only mode 0 loads the flame and burst animations, so only it advances them.
    if (mode == 0) {
      flameSprite.advance(timestep);
      for(int i = 0; i < burstSpriteIds.length; i++)
        burstSprites[i].advance(timestep);
    }
    for(int i = 0; i < effects.length; i++)
      if (effects[i][2] > 0) {
        effects[i][2] -= timestep;
        // Each expired row queues its type once, because it is no longer above zero on the next
        // tick.
        if (effects[i][2] <= 0)
          // queue the finished effect
          doneEffects.addElement(new Integer(effects[i][4]));
      }
    // Return one done effect
    int completed = -1;
    // Returns the oldest finished type, or -1 when none; if several expire in one step, later
    // calls return them one by one even when no more time passes.
    if (!doneEffects.isEmpty()) {
      completed = ((Integer)doneEffects.elementAt(0)).intValue();
      doneEffects.removeElementAt(0);
    }
    return completed;
  }

  /**
   * Queued finished types are not considered here, only live rows.
   */
  public final boolean isEmpty() {
    for(int i = 0; i < effects.length; i++)
      if (effects[i][2] > 0) return false;
    return true;
  }

  public final void spawn(int type) {
    // Integer.MIN_VALUE in the force slot keeps the table duration; the position values are stored
    // as given for types that do not pick their own position.
    addEffect(type, Integer.MIN_VALUE, Integer.MIN_VALUE,
              Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public final void spawn(int type, int x, int y, int param) {
    addEffect(type, x, y, param, Integer.MIN_VALUE);
  }

  /**
   * Claims the first free row; when every row is live the request is dropped silently. A force
   * other than Integer.MIN_VALUE replaces the table duration, and a zero or negative force leaves
   * the row free.
   */
  public final void addEffect(int type, int x, int y,
                              int param, int force) {
    // Add a new entry
    for(int i = 0; i < effects.length; i++) {
      if (effects[i][2] <= 0) {
        switch (mode) {
        case 0:  // custom drawn world map
        case 2:  {
          effects[i][4] = type;
          effects[i][2] = (force == Integer.MIN_VALUE)?
            durations[effects[i][4]] : force;
          switch (effects[i][4]) {
          case 3: // fall through
          case 4: { // bubbles 
            final int leftright = (effects[i][4] == 3 ? 1 : -1);
            // Bubbles start across the origin width shifted a quarter width opposite their drift
            // (type 3 starts right and drifts left) and within 20 of originY; random values are
            // taken modulo width, so width must be nonzero.
            effects[i][0] = originX + (MathUtil.nextRandom() % width) +
              leftright * (width >> 2);
            effects[i][1] = originY + (MathUtil.nextRandom() % 20);
            // Each field is masked back to one byte in paint.
            effects[i][3] = 
              (MathUtil.nextRandom() % 2) |     // frame
              ((MathUtil.nextRandom() % width) << 8) | // width param
              ((MathUtil.nextRandom() % 8) << 16) | // wave offset
              ((MathUtil.nextRandom() % 3) << 24); // wave amplitude
            break;
          }
          case 7: // fall through
          case 8: { // sparkles
            effects[i][0] = originX + MathUtil.nextRandom() % width;
            effects[i][1] = originY - (MathUtil.nextRandom() % 50);
            effects[i][3] = MathUtil.nextRandom() % 3;
            break;
          }
          case 5:
          case 6: { // puff
            effects[i][0] = originX + MathUtil.nextRandom() % width;
            effects[i][1] = originY - (MathUtil.nextRandom() % 20);
            break;
          }
          // All other types keep the caller's position and param.
          default: 
            effects[i][0] = x;
            effects[i][1] = y;
            effects[i][3] = param;
          }
          break;
        } // end mode 0, 2
        // Mode 1 stores nothing, but the loop still stops at the first free row.
        case 1:
          break;
        }
        break;
      }
    }
  }
    
  public final void clear() {
    for(int i = 0; i < effects.length; i++)
      effects[i][2] = 0;
    // Pending finished types are dropped too, so update returns -1 until a new effect expires.
    doneEffects.removeAllElements();
  }

  /**
   * max sets the pool size; yOffset is added to the origin y in mode 0 and subtracted from flame
   * positions in paint. Sprites other than bubble, puff and sparkle are loaded only in mode 0.
   */
  public Board(int mode, int max, int yOffset) {
    yShift = yOffset;
    doneEffects = new Vector();
    effects = new int[max][5];
    this.mode = mode;
    if (this.mode == 0) {
      hitSprites = new Animator[hitSpriteIds.length];
      for(int i = 0; i < hitSpriteIds.length; i++)
        hitSprites[i] = AnimationCache.getAnimation(hitSpriteIds[i]);
      // explosion
      AnimationCache.getAnimation(786556).select(0, 1, true);
      flameSprite = AnimationCache.getAnimation(786553);
      flameSprite.select(0, -1, true);
      burstSprites = new Animator[burstSpriteIds.length];
      for(int i = 0; i < burstSpriteIds.length; i++)
        burstSprites[i] = AnimationCache.getAnimation(burstSpriteIds[i]);
      // Shape 0 of animation 786513 supplies the origin rectangle used for random placement.
      Rect bounds;
      setOrigin((bounds = AnimationCache.getAnimation(786513)
                           .getShape(0)).x, bounds.y + yShift,
                bounds.width, bounds.height);
      explosionSprite = AnimationCache.getAnimation(786556);
      explosionSprite.select(0, 1, false);
      flashSprite = AnimationCache.getAnimation(786434);
    }
    bubbleSprite = AnimationCache.getAnimation(852095);
    puffSprite = AnimationCache.getAnimation(852094);
    sparkleSprite = AnimationCache.getAnimation(852093);
  }

  /**
   * Sets the rectangle that random bubble, sparkle and puff positions come from; height also
   * scales their travel. Outside mode 0 it must be called with a nonzero width before those types
   * are added.
   */
  public final void 
  setOrigin(final int ox, final int oy, final int owidth, final int oheight) {
    originX = ox;
    originY = oy;
    width = owidth;
    height = oheight;
  }

  static void setCamera(final PizzaScreen c) {
    camera = c;
  }

  private int[][] effects;   // x, y, remaining time, param, type
  private int mode;

  private Animator[] hitSprites;

  private Animator flameSprite;
  private Animator bubbleSprite;
  private Animator puffSprite;
  private Animator sparkleSprite;
  private Animator explosionSprite;
  private Animator flashSprite;

  private final static int[] burstSpriteIds = {
    852009, 852010, 852011, 852012
  };

  private Animator[] burstSprites;
  
  private final static int[] hitSpriteIds = {
    852089, // +2
    852090, // +3
    852091,  // +4
    852092
  };

  private int yShift;
  private int width;
  private int height;
  private int originX, originY;
  private Vector doneEffects;
}
