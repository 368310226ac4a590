import javax.microedition.lcdui.Graphics;

public final class Unit {
   public int effectTime;
   boolean boosted;
   private static Animator[] sprites;
   final Building overlay;
   boolean locked;
   int level;
   int hitTime;
   private boolean hitOnce;
   private boolean finished;
   Animator bodySprite;
   private Animator spawnSprite;
   private Animator altSprite;
   private Animator fireSprite;
   private Gauge healthBar;
   int state;
   private Animator idleSprite;
   private Animator effectSprite;
   private Animator attackSprite;
   private boolean selected;
   private int deathTime;
   private Gauge[] gauges;
   private Animator idleAltSprite;
   boolean dead;
   private Animator spawnAltSprite;
   private int slot;
   private Animator shieldSprite;
   private Animator barOverlay;
   private Animator shadowSprite;
   int fadeTime;
   int kind;
   private Animator hitSprite;
   boolean frozen;
   Animator barSprite;
   int health;
   boolean exiting;
   int stateTime;
   private Animator splashSprite;
   private int phase;
   private int phaseTime;
   boolean armed;
   int waitTime;
   boolean pending;

   public Unit(int kind) {
      this.hitOnce = false;
      this.finished = false;
      this.locked = false;
      this.exiting = false;
      this.state = 0;
      this.overlay = new Building();
      this.kind = kind;
      this.boosted = false;
      this.effectSprite = AnimationCache.getAnimation(786432);
      this.attackSprite = AnimationCache.getAnimation(786433);
      this.idleSprite = AnimationCache.getAnimation(786436);
      this.idleAltSprite = AnimationCache.getAnimation(786438);
      this.fireSprite = AnimationCache.getAnimation(786493);
      this.splashSprite = AnimationCache.getAnimation(786494);
      this.shieldSprite = AnimationCache.getAnimation(786435);
      this.shadowSprite = AnimationCache.getAnimation(786542);
      this.spawnSprite = AnimationCache.getAnimation(786439);
      this.spawnAltSprite = AnimationCache.getAnimation(786441);
      if (this.isPlayer()) {
         this.healthBar = new Gauge(AnimationCache.getAnimation(786440));
         this.barSprite = this.spawnSprite;
         this.barOverlay = this.spawnAltSprite;
      } else {
         this.healthBar = new Gauge(AnimationCache.getAnimation(786437));
         this.barSprite = this.idleSprite;
         this.barOverlay = this.idleAltSprite;
      }

      this.gauges = new Gauge[3];
      sprites = new Animator[3];
      this.armed = false;
      this.gauges[0] = new Gauge(AnimationCache.getAnimation(786496));
      sprites[0] = AnimationCache.getAnimation(786495);
      this.gauges[1] = new Gauge(AnimationCache.getAnimation(786498));
      sprites[1] = AnimationCache.getAnimation(786497);
      this.gauges[2] = new Gauge(AnimationCache.getAnimation(786500));
      sprites[2] = AnimationCache.getAnimation(786499);
      this.phase = -1;
      this.effectTime = 0;
   }

   public final void init(int level, Building source, int kind, int slot) {
      this.hitOnce = false;
      this.finished = false;
      this.locked = false;
      this.exiting = false;
      this.level = level;
      this.kind = kind;
      this.slot = slot;
      this.overlay.copyFrom(source);
      
      this.health = this.getMaxHealth();
      
      this.setState(this.isPlayer() ? 0 : 6);
      if (this.isPlayer()) {
    	  this.bodySprite=AnimationCache.getAnimation(852008);
         this.altSprite = null;
         
         this.hitSprite = null;
      } else {
         this.bodySprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.level][8]);
         this.altSprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.level][9]);
         this.hitSprite = AnimationCache.getAnimation(GameConstants.CUSTOMER_STATS[this.level][10]);
      }

      this.bodySprite.select(0, -1, false);
      if (this.altSprite != null) {
         this.altSprite.select(0, -1, false);
      }

      if (this.hitSprite != null) {
         this.hitSprite.select(0, -1, false);
      }

      this.stateTime = 0;
      this.hitTime = 0;
      this.deathTime = 0;
      this.fadeTime = 0;
      this.selected = false;
      this.pending = false;
      this.dead = false;
      this.frozen = false;
      this.phase = -1;
   }

   public final void draw(Graphics graphics, int x, int y, Animator layout) {
      if (this.isPresent()) {
         Rect bodyRect = layout.getShape(0 + this.kind);
         int bodyX = x + bodyRect.x;
         int bodyY = y + bodyRect.y;
         Rect barRect = layout.getShape(9 + this.kind);
         int barX = x + barRect.x;
         int barY = y + barRect.y;
         if (this.fadeTime > 0) {
            if (this.fadeTime < 500) {
               // slide and fade the body while it enters or leaves
               int offset = (this.bodySprite.getFrameWidth() >> 1) * (this.fadeTime - 500) / 500;
               int alpha = 255 * (this.fadeTime - 500) / 500;
               Animator sprite = this.bodySprite;
               if (this.isAnimating()) {
                  sprite.paintSprite(graphics, bodyX + offset, bodyY, alpha);
               } else {
                  sprite.paintWithAlpha(graphics, bodyX + offset, bodyY, alpha);
               }
            } else {
               Animator sprite = this.bodySprite;
               if (!this.exiting) {
                  if (this.health < 20000 && this.hitSprite != null) {
                     sprite = this.hitSprite;
                  } else if (this.state == 2 && this.altSprite != null) {
                     sprite = this.altSprite;
                  }
               }

               this.shadowSprite.paintAt(graphics, bodyX, bodyY);
               sprite.paintAfterAdvance(graphics, bodyX, bodyY, this.stateTime);
            }
         }

         if (this.hitTime > 0 && this.level != 8) {
            int barLeft = Math.max(this.barSprite.getOffsetX(), barX);
            this.healthBar.drawFlash(graphics, barLeft, barY);
            if (this.hitTime < 300) {
               int alpha = 255 * (this.hitTime - 300) / 300;
               this.barSprite.paintWithAlpha(graphics, barLeft, barY, alpha);
            } else {
               Animator bar = this.barSprite;
               Animator barEffect = this.barOverlay;
               if (this.isPlayer() && barX <= 0) {
                  if (this.armed) {
                     barEffect = this.idleAltSprite;
                  }

                  bar = this.idleSprite;
                  barLeft = Math.max(bar.getOffsetX(), barX);
               }

               if (this.armed && !this.selected) {
                  barEffect.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
               }

               int time = this.stateTime;
               if (this.health > 20000) {
                  time = 0;
               }

               bar.paintAfterAdvance(graphics, barLeft, barY, time);
            }

            // health fill, scaled to the current maximum
            Rect fill = this.barSprite.getShape(0);
            int fillX = barLeft + fill.x;
            int fillY = barY + fill.y;
            int fillWidth = fill.width;
            int fillHeight = fill.height;
            graphics.setColor(255, 255, 255);
            int maxHealth = this.getMaxHealth();
            graphics.fillRect(fillX, fillY, fillWidth, this.health * fillHeight / maxHealth);
            if (this.selected) {
               PizzaScreen.markerSprite.paintAt(graphics, barLeft, barY - this.barSprite.getFrameHeight());
            }

            if (this.state != 7) {
               switch(this.state) {
               case 1:
                  this.fireSprite.paintAt(graphics, barLeft, barY);
                  break;
               case 2:
                  this.splashSprite.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
                  break;
               case 3:
                  // blink during the first 900 ms
                  if (this.stateTime >= 900 || this.stateTime % 300 > 100) {
                     this.overlay.drawFull(graphics, barLeft, barY);
                  }
                  break;
               default:
                  break;
               }

               if (this.boosted) {
                  this.shieldSprite.paintAfterAdvance(graphics, barLeft, barY, this.stateTime);
               }

               if (this.effectTime > 0) {
                  this.effectSprite.paintAfterAdvance(graphics, barLeft, barY, this.effectTime);
               }
            }
         }

         if (this.isPlayer() && this.pending) {
            this.overlay.drawFull(graphics, barX, barY);
         }

         if (this.deathTime > 0) {
            int index = this.getGaugeIndex();
            if (this.deathTime < 300) {
               int alpha = 255 * (this.deathTime - 300) / 300;
               sprites[index].paintWithAlpha(graphics, barX, barY, alpha);
            } else {
               sprites[index].paintAt(graphics, barX, barY);
            }

            this.gauges[index].drawFlash(graphics, barX, barY);
            if (this.boosted) {
               this.attackSprite.paintAfterAdvance(graphics, barX, barY, this.stateTime);
            }

            if (this.effectTime > 0) {
               this.effectSprite.paintAfterAdvance(graphics, barX, barY, this.effectTime);
            }

            if (this.selected) {
               PizzaScreen.markerSprite.paintAt(graphics, barX, barY - sprites[index].getFrameHeight());
            }
         }

      }
   }

   private boolean isAnimating() {
      if (this.exiting) {
         return this.finished;
      } else {
         return this.state == 4 || this.state == 7 || this.isPlayer() && (this.state == 8 || this.state == 3);
      }
   }

   public final void update(int delta, Board board) {
      if (this.state == 0) {
         return;
      }

      if (this.exiting && !this.locked && this.state == 4) {   
         this.waitTime += delta;
         if (this.waitTime >= 8000) {
        	 if(this.bodySprite != AnimationCache.getAnimation(917514)){
        		 this.bodySprite = AnimationCache.getAnimation(917514);
        		 this.stateTime=0;
        	 } else{
	             if (this.waitTime >= 8800) {
	                 this.hitOnce = true;
	              }
	    	              
	              if (this.waitTime >= 8000 + this.bodySprite.getHeight()) {
	                 this.finish();
	              }
        	 }
         }
      }

      this.stateTime += delta;
      this.healthBar.advance(delta);
      this.gauges[this.getGaugeIndex()].advance(delta);
      if (this.isAnimating()) {
         this.fadeTime = Math.max(this.fadeTime - delta, 0);
         if (this.isPlayer() && this.fadeTime <= 0) {
            this.exiting = false;
         } else {
            if (this.phase == -1) {
               int maxHealth = this.getMaxHealth();
               int threshold = 60 * maxHealth / 100;
               if (this.health <= 0 || this.health >= threshold) {
                  if (this.level != 8 && this.level != 6) {
                     if (this.health <= 0) {
                        this.phase = 1;
                     } else if (this.health > threshold) {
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

      if (this.state != 4 && this.state != 7 && this.state != 10 && this.state != 6 && (!this.isPlayer() || this.state != 8 && this.state != 9)) {
         this.hitTime = Math.min(this.hitTime + delta, 300);
      } else {
         this.hitTime = Math.max(this.hitTime - delta, 0);
      }
      
      
      if (this.state == 4 && !this.hitOnce) {
    	  this.deathTime = 300;
      } else{
          this.deathTime = Math.max(this.deathTime - delta, 0);
      }
      

      if (this.state == 6) {
         int nextState = this.isPlayer() ? 9 : 1;
         if (this.fadeTime >= 500) {
            this.setState(nextState);
         }

         return;
      }

      if (this.state == 7) {
         if (this.fadeTime == 0 && this.deathTime == 0) {
            this.setState(0);
         }

         return;
      }

      if (this.state == 1) {
         if (this.level == 8 && this.stateTime >= 2000) {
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

      if (this.state == 10 && this.stateTime > 3000) {
         this.setState(7);
      }

      if (this.state != 4 && !this.frozen) {
         this.health -= delta;
      }

      if (this.level == 2 && this.health + delta >= 20000 && this.health < 20000) {
         AchievementTracker.getInstance().increment(22);
      }

      if (this.health <= 0) {
         GameScreen.vibrate();
         this.dead = true;
         if (!this.isPlayer()) {
            if (this.level == 5) {
               AchievementTracker.getInstance().increment(23);
            }

            AchievementTracker.getInstance().increment(1);
         }

         this.health = 0;
         if (this.isPlayer()) {
            this.setState(6);
         } else {
            this.setState(7);
         }

         PizzaScreen.resetCombos();
      }

      if (this.state == 2 && this.stateTime >= GameConstants.CUSTOMER_STATS[this.level][5]) {
         this.setState(3);
      }

      if (this.effectTime > 0) {
         int duration = this.effectSprite.getHeight();
         this.effectTime += delta;
         if (this.effectTime >= duration) {
            this.effectTime = 0;
         }
      }

   }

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

   public final void heal(int percent) {
      int maxHealth = this.getMaxHealth();
      this.health = Math.min(this.health + maxHealth * percent / 100, maxHealth);
   }

   public final boolean isPlayer() {
      return this.kind == 4;
   }

   public final void addPopup(Board board, int value, int type) {
      if (type != 0 || value >= 2) {
         boolean atBar = this.state == 4 || this.isPlayer();
         Rect anchor = AnimationCache.getAnimation(786512).getShape(0 + (atBar ? 9 : 0) + this.kind);
         int labelX = anchor.x;
         int labelY = anchor.y;
         if (!atBar) {
            if (type == 0) {
               labelY -= 3 * this.getHeight() / 4;
            } else {
               labelY -= this.getHeight();
            }
         }

         board.spawn(type, labelX, labelY, value);
      }
   }

   public final void sendToCounter(Board board, int count, int base, int step) {
	   Animator layout = AnimationCache.getAnimation(786512);
	   Rect anchor = layout.getShape(9 + this.kind);
	   int heartX = anchor.x;
	   int heartY = anchor.y;

	   for(int i = 0; i < count; ++i) {
		   board.addEffect(2, heartX, heartY, base + step * GameScreen.getScreenWidth(), Board.defaultDuration + i * 100);
	   }

   }

   public final void setSelected(boolean highlighted) {
      this.selected = highlighted;
      this.healthBar.setActive(highlighted, 1);
      this.gauges[this.getGaugeIndex()].setActive(highlighted, 1);
   }

   private int getGaugeIndex() {
      byte index = 0;
      int maxHealth = this.getMaxHealth();
      if (this.health > 60 * maxHealth / 100) {
         index = 2;
      } else if (this.health > 30 * maxHealth / 100) {
         index = 1;
      }

      return index;
   }

   public final void finish() {
      this.finished = true;
      this.setState(7);
   }

   private void showPopup(Board board) {
      this.phaseTime = 0;
      int type = 10;
      if (this.health <= 0) {
         type = type + (1 + MathUtil.nextRandom() % 3);
      }

      Animator layout = AnimationCache.getAnimation(786512);
      Rect anchor = layout.getShape(0 + this.kind);
      int popupX = anchor.x;
      int popupY = anchor.y;
      board.spawn(type, popupX + (this.bodySprite.getFrameWidth() >> 1) * (this.fadeTime - 500) / 500, popupY - this.bodySprite.getFrameHeight(), MathUtil.nextRandom() % 96);
   }

   public final int getMaxHealth() {
      int maxHealth = GameConstants.CUSTOMER_STATS[this.level][0 + this.slot];
      return this.boosted ? maxHealth / 2 : maxHealth;
   }
}
