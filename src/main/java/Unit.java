/*
 * Models one customer or visitor seat. init loads a unit with a copied order and with patience
 * taken from a per-type, per-tier stats row. update advances a timed state machine each frame, and
 * draw paints the body, a patience bar with state icons, and a mood panel while paying. State 0
 * means absent, 6 fades the unit in, 7 fades it out back to 0, and setState always restarts
 * stateTime. Three timers shared by update and draw fade parts in and out: fadeTime for the body
 * over 500 ms, and barTime and payTime over 300 ms. Seat 4 is the visitor seat, with its own bar
 * sprites, body animation and state path.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
   public int effectTime;
   boolean boosted;
   /**
    * Static but rebuilt by every constructor, so all units share the array built most recently.
    */
   private static Animator[] moodSprites;
   /**
    * Final and reused: init copies the source building into it rather than replacing it.
    */
   final Building order;
   boolean locked;
   int type;
   int barTime;
   private boolean ranOff;
   private boolean finished;
   Animator bodySprite;
   private Animator visitorBar;
   private Animator altSprite;
   private Animator menuWaitSprite;
   private Gauge barHighlight;
   int state;
   private Animator customerBar;
   private Animator effectSprite;
   private Animator payBoostSprite;
   private boolean selected;
   private int payTime;
   private Gauge[] moodGauges;
   private Animator customerBarArmed;
   boolean leftAngry;
   private Animator visitorBarArmed;
   private int tier;
   private Animator barBoostSprite;
   private Animator barOverlay;
   private Animator shadowSprite;
   int fadeTime;
   int table;
   private Animator impatientSprite;
   boolean frozen;
   Animator barSprite;
   int patience;
   boolean exiting;
   int stateTime;
   private Animator menuReadSprite;
   private int phase;
   private int phaseTime;
   boolean armed;
   int waitTime;
   boolean pending;

   public Unit(int table) {
      this.ranOff = false;
      this.finished = false;
      this.locked = false;
      this.exiting = false;
      this.state = 0;
      this.order = new Building();
      this.table = table;
      this.boosted = false;
      this.effectSprite = AnimationCache.getAnimation(786432);
      this.payBoostSprite = AnimationCache.getAnimation(786433);
      this.customerBar = AnimationCache.getAnimation(786436);
      this.customerBarArmed = AnimationCache.getAnimation(786438);
      this.menuWaitSprite = AnimationCache.getAnimation(786493);
      this.menuReadSprite = AnimationCache.getAnimation(786494);
      this.barBoostSprite = AnimationCache.getAnimation(786435);
      this.shadowSprite = AnimationCache.getAnimation(786542);
      this.visitorBar = AnimationCache.getAnimation(786439);
      this.visitorBarArmed = AnimationCache.getAnimation(786441);
      // The bar sprites are chosen from the table given here; init keeps this choice even when it
      // changes the table.
      if (this.isVisitor()) {
         this.barHighlight = new Gauge(AnimationCache.getAnimation(786440));
         this.barSprite = this.visitorBar;
         this.barOverlay = this.visitorBarArmed;
      } else {
         this.barHighlight = new Gauge(AnimationCache.getAnimation(786437));
         this.barSprite = this.customerBar;
         this.barOverlay = this.customerBarArmed;
      }

      this.moodGauges = new Gauge[3];
      moodSprites = new Animator[3];
      this.armed = false;
      this.moodGauges[0] = new Gauge(AnimationCache.getAnimation(786496));
      moodSprites[0] = AnimationCache.getAnimation(786495);
      this.moodGauges[1] = new Gauge(AnimationCache.getAnimation(786498));
      moodSprites[1] = AnimationCache.getAnimation(786497);
      this.moodGauges[2] = new Gauge(AnimationCache.getAnimation(786500));
      moodSprites[2] = AnimationCache.getAnimation(786499);
      // -1 means the popup phase for the current fade-out has not been decided yet.
      this.phase = -1;
      this.effectTime = 0;
   }

   public final void init(int type, Building source, int table, int tier) {
      this.ranOff = false;
      this.finished = false;
      this.locked = false;
      this.exiting = false;
      this.type = type;
      this.table = table;
      this.tier = tier;
      this.order.copyFrom(source);
      
      // Computed after type and tier are set, and halved if boosted is still set, since init does
      // not clear it.
      this.patience = this.getMaxPatience();
      
      // Visitors start absent (0), and update ignores them until their state is changed elsewhere;
      // others start in 6 and fade in.
      this.setState(this.isVisitor() ? 0 : 6);
      if (this.isVisitor()) {
    	  this.bodySprite=AnimationCache.getAnimation(852008);
         this.altSprite = null;
         
         this.impatientSprite = null;
      } else {
         this.bodySprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.type][8]);
         this.altSprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.type][9]);
         this.impatientSprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.type][10]);
      }

      this.bodySprite.select(0, -1, false);
      if (this.altSprite != null) {
         this.altSprite.select(0, -1, false);
      }

      if (this.impatientSprite != null) {
         this.impatientSprite.select(0, -1, false);
      }

      this.stateTime = 0;
      this.barTime = 0;
      this.payTime = 0;
      this.fadeTime = 0;
      this.selected = false;
      this.pending = false;
      this.leftAngry = false;
      this.frozen = false;
      this.phase = -1;
   }

   public final void draw(Graphics graphics, int x, int y, Animator layout) {
      if (this.isPresent()) {
         // Shape table of the layout gives the body anchor, and shape 9 + table gives the matching
         // bar anchor.
         Rect bodyRect = layout.getShape(0 + this.table);
         int bodyX = x + bodyRect.x;
         int bodyY = y + bodyRect.y;
         Rect barRect = layout.getShape(9 + this.table);
         int barX = x + barRect.x;
         int barY = y + barRect.y;
         if (this.fadeTime > 0) {
            if (this.fadeTime < 500) {
               // slide and fade the body while it enters or leaves
               int offset = (this.bodySprite.getFrameWidth() >> 1) * (this.fadeTime - 500) / 500;
               // Like the offset above, alpha climbs from its minimum at fadeTime 0 to 0 at 500:
               // with a 40 px frame and fadeTime 250, the body sits 10 px left and alpha is -127.
               int alpha = 255 * (this.fadeTime - 500) / 500;
               Animator sprite = this.bodySprite;
               // A fading-out body uses paintSprite, and a fading-in one uses paintWithAlpha.
               if (this.isAnimating()) {
                  sprite.paintSprite(graphics, bodyX + offset, bodyY, alpha);
               } else {
                  sprite.paintWithAlpha(graphics, bodyX + offset, bodyY, alpha);
               }
            } else {
               Animator sprite = this.bodySprite;
               if (!this.exiting) {
                  // Low patience takes priority over the state-2 sprite, and exiting units keep
                  // the plain body.
                  if (this.patience < 20000 && this.impatientSprite != null) {
                     sprite = this.impatientSprite;
                  } else if (this.state == 2 && this.altSprite != null) {
                     sprite = this.altSprite;
                  }
               }

               this.shadowSprite.paintAt(graphics, bodyX, bodyY);
               sprite.paintAfterAdvance(graphics, bodyX, bodyY, this.stateTime);
            }
         }

         if (this.barTime > 0 && this.type != 8) {
            // The bar is never placed left of its sprite's own x offset.
            int barLeft = Math.max(this.barSprite.getOffsetX(), barX);
            this.barHighlight.drawFlash(graphics, barLeft, barY);
            if (this.barTime < 300) {
               int alpha = 255 * (this.barTime - 300) / 300;
               this.barSprite.paintWithAlpha(graphics, barLeft, barY, alpha);
            } else {
               Animator bar = this.barSprite;
               Animator barEffect = this.barOverlay;
               // A visitor bar at x 0 or less is drawn with the customer bar sprites instead.
               if (this.isVisitor() && barX <= 0) {
                  if (this.armed) {
                     barEffect = this.customerBarArmed;
                  }

                  bar = this.customerBar;
                  barLeft = Math.max(bar.getOffsetX(), barX);
               }

               if (this.armed && !this.selected) {
                  barEffect.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
               }

               // Above 20000 patience, the bar animation stays on its first frame.
               int time = this.stateTime;
               if (this.patience > 20000) {
                  time = 0;
               }

               bar.paintAfterAdvance(graphics, barLeft, barY, time);
            }

            // patience fill, scaled to the current maximum
            Rect fill = this.barSprite.getShape(0);
            int fillX = barLeft + fill.x;
            int fillY = barY + fill.y;
            int fillWidth = fill.width;
            int fillHeight = fill.height;
            graphics.setColor(255, 255, 255);
            int maxPatience = this.getMaxPatience();
            // Fill height is proportional to patience: a 30 px fill at 15000 of 30000 patience is
            // 15 px tall.
            graphics.fillRect(fillX, fillY, fillWidth, this.patience * fillHeight / maxPatience);
            if (this.selected) {
               PizzaScreen.markerSprite.paintAt(graphics, barLeft, barY - this.barSprite.getFrameHeight());
            }

            // Icons and the boost and effect overlays are skipped while the unit is leaving in
            // state 7.
            if (this.state != 7) {
               switch(this.state) {
               case 1:
                  this.menuWaitSprite.paintAt(graphics, barLeft, barY);
                  break;
               case 2:
                  this.menuReadSprite.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
                  break;
               case 3:
                  // blink during the first 900 ms
                  if (this.stateTime >= 900 || this.stateTime % 300 > 100) {
                     // The order is hidden for the first 100 ms of each 300 ms slice: stateTime
                     // 320 hides it, and 450 shows it.
                     this.order.drawFull(graphics, barLeft, barY);
                  }
                  break;
               default:
                  break;
               }

               if (this.boosted) {
                  this.barBoostSprite.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
               }

               if (this.effectTime > 0) {
                  this.effectSprite.paintAfterAdvance(graphics, barLeft, barY, this.effectTime);
               }
            }
         }

         if (this.isVisitor() && this.pending) {
            this.order.drawFull(graphics, barX, barY);
         }

         if (this.payTime > 0) {
            int index = this.getMoodIndex();
            // payTime is held at 300 during state 4, so this fade plays only once it starts to
            // drop.
            if (this.payTime < 300) {
               int alpha = 255 * (this.payTime - 300) / 300;
               moodSprites[index].paintWithAlpha(graphics, barX, barY, alpha);
            } else {
               moodSprites[index].paintAt(graphics, barX, barY);
            }

            this.moodGauges[index].drawFlash(graphics, barX, barY);
            if (this.boosted) {
               this.payBoostSprite.paintAfterAdvance(graphics, barX, barY, this.stateTime);
            }

            if (this.effectTime > 0) {
               this.effectSprite.paintAfterAdvance(graphics, barX, barY, this.effectTime);
            }

            if (this.selected) {
               PizzaScreen.markerSprite.paintAt(graphics, barX, barY - moodSprites[index].getFrameHeight());
            }
         }

      }
   }

   /**
    * True while the body should fade out: update lowers fadeTime when this holds and raises it
    * otherwise. Exiting units follow finished instead of their state.
    */
   private boolean isAnimating() {
      if (this.exiting) {
         return this.finished;
      } else {
         return this.state == 4 || this.state == 7 || this.isVisitor() && (this.state == 8 || this.state == 3);
      }
   }

   public final void update(int delta, Board board) {
      if (this.state == 0) {
         return;
      }

      // An exiting unit at the bar waits 8000 ms, then swaps to another body animation; the
      // reference check makes the swap happen once and restarts stateTime. From 8800 ms it counts
      // as run off, which stops payTime being held, and it finishes once that animation's full
      // duration has also passed.
      if (this.exiting && !this.locked && this.state == 4) {   
         this.waitTime += delta;
         if (this.waitTime >= 8000) {
        	 if(this.bodySprite != AnimationCache.getAnimation(917514)){
        		 this.bodySprite = AnimationCache.getAnimation(917514);
        		 this.stateTime=0;
        	 } else{
	             if (this.waitTime >= 8800) {
	                 this.ranOff = true;
	              }
	    	              
	              if (this.waitTime >= 8000 + this.bodySprite.getTotalDuration()) {
	                 this.finish();
	              }
        	 }
         }
      }

      this.stateTime += delta;
      this.barHighlight.advance(delta);
      // Only the gauge for the current mood advances.
      this.moodGauges[this.getMoodIndex()].advance(delta);
      if (this.isAnimating()) {
         this.fadeTime = Math.max(this.fadeTime - delta, 0);
         // A visitor whose fade has reached 0 just clears exiting and skips the popup logic.
         if (this.isVisitor() && this.fadeTime <= 0) {
            this.exiting = false;
         } else {
            if (this.phase == -1) {
               int maxPatience = this.getMaxPatience();
               // The phase is decided once patience is 0 or at least 60% of maximum. Phase 1 gives
               // two popups 500 ms apart; phase 0 gives one popup at exactly the threshold, or
               // none for types 6 and 8. Between those bounds the check repeats every frame.
               int threshold = 60 * maxPatience / 100;
               if (this.patience <= 0 || this.patience >= threshold) {
                  if (this.type != 8 && this.type != 6) {
                     if (this.patience <= 0) {
                        this.phase = 1;
                     } else if (this.patience > threshold) {
                        this.phase = 1;
                     } else {
                        this.phase = 0;
                     }

                     this.phaseTime = 0;
                     this.showPopup(board);
                  } else {
                     this.phase = 0;
                  }
               }
            }

            if (this.phase > 0) {
               this.phaseTime += delta;
               if (this.phaseTime >= 500) {
                  --this.phase;
                  this.showPopup(board);
               }
            }

            this.exiting = false;
         }
      } else {
         this.fadeTime = Math.min(this.fadeTime + delta, 500);
      }

      // The bar fades in over 300 ms except in states 4, 6, 7 and 10, and also 8 and 9 for
      // visitors, where it fades out.
      if (this.state != 4 && this.state != 7 && this.state != 10 && this.state != 6 && (!this.isVisitor() || this.state != 8 && this.state != 9)) {
         this.barTime = Math.min(this.barTime + delta, 300);
      } else {
         this.barTime = Math.max(this.barTime - delta, 0);
      }
      
      
      // payTime stays full at the bar until the unit runs off, then decays to 0.
      if (this.state == 4 && !this.ranOff) {
    	  this.payTime = 300;
      } else{
          this.payTime = Math.max(this.payTime - delta, 0);
      }
      

      // State 6 waits for the fade-in to finish, then moves a visitor to 9 and others to 1;
      // patience does not drain here.
      if (this.state == 6) {
         int nextState = this.isVisitor() ? 9 : 1;
         if (this.fadeTime >= 500) {
            this.setState(nextState);
         }

         return;
      }

      if (this.state == 7) {
         // A leaving unit becomes absent only after both the body and the pay panel have faded
         // out.
         if (this.fadeTime == 0 && this.payTime == 0) {
            this.setState(0);
         }

         return;
      }

      if (this.state == 1) {
         // A type-8 unit leaves after 2000 ms in state 1; other state-1 units fall through to the
         // patience drain.
         if (this.type == 8 && this.stateTime >= 2000) {
            this.setState(7);
            return;
         }
      }

      if (this.state == 8) {
         if (this.stateTime > 500) {
            this.setState(6);
         }

         return;
      }

      if (this.state == 9) {
         // After 2000 ms, a visitor with a pending order moves to the bar (4); otherwise it
         // leaves.
         if (this.stateTime > 2000) {
            if (this.pending) {
               this.setState(4);
               this.pending = false;
            } else {
               this.setState(7);
            }
         }

         return;
      }

      // State 10 still runs the patience code in the frame it switches to 7.
      if (this.state == 10 && this.stateTime > 3000) {
         this.setState(7);
      }

      // Patience does not drain at the bar or while frozen.
      if (this.state != 4 && !this.frozen) {
         this.patience -= delta;
      }

      // Fires on the frame patience drops below 20000: 20010 less a 30 ms delta gives 19980.
      if (this.type == 2 && this.patience + delta >= 20000 && this.patience < 20000) {
         AchievementTracker.getInstance().increment(22);
      }

      // Running out clamps patience to 0 and counts achievements for non-visitors only. It then
      // sends visitors back to 6 and others to 7, and resets combos.
      if (this.patience <= 0) {
         GameScreen.vibrate();
         this.leftAngry = true;
         if (!this.isVisitor()) {
            if (this.type == 5) {
               AchievementTracker.getInstance().increment(23);
            }

            AchievementTracker.getInstance().increment(1);
         }

         this.patience = 0;
         if (this.isVisitor()) {
            this.setState(6);
         } else {
            this.setState(7);
         }

         PizzaScreen.resetCombos();
      }

      // Column 5 of the type's stats row is the time spent in state 2 before moving to 3.
      if (this.state == 2 && this.stateTime >= GameConstants.CUSTOMER_STATS[this.type][5]) {
         this.setState(3);
      }

      // effectTime 0 means idle; a positive value set elsewhere counts up and returns to 0 once
      // the effect animation has run its full duration.
      if (this.effectTime > 0) {
         int duration = this.effectSprite.getTotalDuration();
         this.effectTime += delta;
         if (this.effectTime >= duration) {
            this.effectTime = 0;
         }
      }

   }

   /**
    * Every state change restarts stateTime, which drives the timed transitions and animation
    * frames.
    */
   public final void setState(int state) {
      this.state = state;
      this.stateTime = 0;
   }

   public final boolean isPresent() {
      return this.state != 0;
   }

   public final int getHeight() {
      return this.bodySprite != null ? this.bodySprite.getFrameHeight() : 0;
   }

   /**
    * Adds a percentage of the maximum, capped at the maximum: with a 30000 maximum, 25 adds 7500.
    */
   public final void addPatience(int percent) {
      int maxPatience = this.getMaxPatience();
      this.patience = Math.min(this.patience + maxPatience * percent / 100, maxPatience);
   }

   public final boolean isVisitor() {
      return this.table == 4;
   }

   public final void addPopup(Board board, int value, int effectType) {
      // A plain popup (type 0) needs a value of at least 2.
      if (effectType != 0 || value >= 2) {
         // Units at the bar and visitors anchor at the bar shape. Others anchor at the body shape,
         // raised by three quarters of the body height for type 0 and by the full height
         // otherwise.
         boolean atBar = this.state == 4 || this.isVisitor();
         Rect anchor = AnimationCache.getAnimation(786512).getShape(0 + (atBar ? 9 : 0) + this.table);
         int labelX = anchor.x;
         int labelY = anchor.y;
         if (!atBar) {
            if (effectType == 0) {
               labelY -= 3 * this.getHeight() / 4;
            } else {
               labelY -= this.getHeight();
            }
         }

         board.spawn(effectType, labelX, labelY, value);
      }
   }

   public final void sendToCounter(Board board, int count, int targetX, int targetY) {
	   Animator layout = AnimationCache.getAnimation(786512);
	   Rect anchor = layout.getShape(9 + this.table);
	   int startX = anchor.x;
	   int startY = anchor.y;

	   for(int i = 0; i < count; ++i) {
		   // The target is packed as x + y * screen width, so (10, 20) on a 240 px wide screen
		   // becomes 4810; each further effect gets 100 more in its last argument.
		   board.addEffect(2, startX, startY, targetX + targetY * GameScreen.getScreenWidth(), Board.defaultDuration + i * 100);
	   }

   }

   public final void setSelected(boolean highlighted) {
      this.selected = highlighted;
      this.barHighlight.setActive(highlighted, 1);
      // Highlights the gauge for the mood at call time; if the mood changes later, that gauge
      // keeps this setting.
      this.moodGauges[this.getMoodIndex()].setActive(highlighted, 1);
   }

   private int getMoodIndex() {
      byte index = 0;
      int maxPatience = this.getMaxPatience();
      // Above 60% of maximum is mood 2, above 30% is mood 1, and anything else is 0: with a 30000
      // maximum, 18001 gives 2 and 9000 gives 0.
      if (this.patience > 60 * maxPatience / 100) {
         index = 2;
      } else if (this.patience > 30 * maxPatience / 100) {
         index = 1;
      }

      return index;
   }

   public final void finish() {
      // Setting finished makes isAnimating true while exiting, so the body fades out before state
      // 7 returns the unit to 0.
      this.finished = true;
      this.setState(7);
   }

   private void showPopup(Board board) {
      this.phaseTime = 0;
      int effectType = 10;
      if (this.patience <= 0) {
         // With no patience left, the popup type is 10 plus 1 plus nextRandom() % 3.
         effectType = effectType + (1 + MathUtil.nextRandom() % 3);
      }

      Animator layout = AnimationCache.getAnimation(786512);
      Rect anchor = layout.getShape(0 + this.table);
      int popupX = anchor.x;
      int popupY = anchor.y;
      // The horizontal offset matches the body slide in draw, and the popup sits one body height
      // above the anchor.
      board.spawn(effectType, popupX + (this.bodySprite.getFrameWidth() >> 1) * (this.fadeTime - 500) / 500, popupY - this.bodySprite.getFrameHeight(), MathUtil.nextRandom() % 96);
   }

   public final int getMaxPatience() {
      // The tier picks the column in the type's stats row; boosting halves the result, so 30000
      // becomes 15000.
      int maxPatience = GameConstants.CUSTOMER_STATS[this.type][0 + this.tier];
      return this.boosted ? maxPatience / 2 : maxPatience;
   }
}
