/*
 * Runs a limited-use gate shown before play. The constructor reads a link, an optional delay and a
 * launch limit from text resources, counts launches in a one-byte record and flags the over-limit
 * state. onCommand chooses which of three menu screens to show, and update lazily builds them
 * through open and polls the current one each frame. update turns the chosen item into a return
 * code, a link launch or an exit, and getLinkText gives a link label only while the gate is
 * enabled. The state field indexes the screens array, so a state set by the constructor or
 * onCommand takes effect on the next update.
 */
import javax.microedition.lcdui.Image;

public final class Trial implements Runnable {
   private String linkUrl;
   private boolean hasLink;
   /**
    * Built lazily by open and dropped after a dismissal so that the next update rebuilds them;
    * indexed by state.
    */
   private Menu[] screens;
   boolean finished;
   Menu currentScreen;
   private int launchLimit;
   /**
    * 0 selects the info screen, 1 the link or limit screen, 2 the final screen.
    */
   int state = 0;
   int lockedTimer;
   int delayMs;
   boolean shown;
   private int launchCount;
   boolean enabled;

   public Trial() {
      this.linkUrl = GameScreen.getText(10);
      // Without link text the whole gate is off: update returns 2 and onCommand accepts nothing.
      this.enabled = this.linkUrl != null;
      this.hasLink = !"nolink".equals(this.linkUrl);
      String value;
      if ((value = GameScreen.getText(11)) != null) {
         // The resource holds seconds; the field keeps milliseconds.
         this.delayMs = Integer.parseInt(value) * 1000;
      }

      if ((value = GameScreen.getText(12)) != null) {
         this.launchLimit = Integer.parseInt(value);
         // A limit of 0 means no limit, and the launch record is then neither read nor written.
         if (this.launchLimit != 0) {
            // launch counter kept in the "pc" record
            byte[] record;
            if ((record = GameScreen.loadRecord("pc")) != null) {
               // The count lives in one signed byte, so past 127 the cast in the write wraps it
               // negative.
               this.launchCount = record[0];
            } else {
               record = new byte[1];
            }

            ++this.launchCount;
            record[0] = (byte)this.launchCount;
            GameScreen.writeRecord("pc", record);
            // Once launches exceed the limit the gate starts on screen 1: with a limit of 5, the
            // sixth launch sets state 1.
            if (this.launchCount > this.launchLimit) {
               this.state = 1;
               return;
            }
         }

      }
   }

   public final boolean onCommand(int command) {
      if (!this.enabled) {
         return false;
      } else if (command == 2) {
         GameScreen.disableSaves();
         if (this.launchCount > this.launchLimit) {
            this.state = 1;
         } else {
            this.state = 0;
         }

         return true;
      } else if (command == 4) {
         this.shown = false;
         this.state = 2;
         return true;
      } else {
         return false;
      }
   }

   public final int update(int delta) {
      if (!this.enabled) {
         return 2;
      } else if (this.finished) {
         return 0;
      } else {
         byte result = 0;
         if (this.screens == null) {
            this.open();
         }

         // A screen is polled only once it is current. On the first update after a state change it
         // is swapped in and reset instead, so no selection is read that frame.
         if (this.currentScreen != null && this.currentScreen == this.screens[this.state]) {
            int[] selection;
            if ((selection = this.currentScreen.update(delta)) != null) {
               // Item codes 1 and 5 dismiss the gate with result 4; item 24 opens the link and
               // item 6 ends the game, both through finished.
               if (selection[1] == 1) {
                  this.shown = true;
                  result = 4;
               } else if (selection[1] == 24) {
                  MainMidlet.platformOpen(this.linkUrl);
                  this.finished = true;
               } else if (selection[1] == 5) {
                  this.shown = true;
                  result = 4;
               } else if (selection[1] == 6) {
                  this.finished = true;
               }
            }
         } else {
            this.currentScreen = this.screens[this.state];
            this.currentScreen.reset();
         }

         // A dismissal resets state to 0 and discards the screens, so a later run rebuilds their
         // text from the current launch count.
         if (result != 0) {
            this.state = 0;
            GameScreen.clearDisplayedItem();
            this.currentScreen = null;
            this.screens = null;
         }

         if (this.finished) {
            // Any failure from destroyApp is ignored; finished keeps update returning 0 from then
            // on.
            try {
               MainMidlet.instance.destroyApp(false);
            } catch (Exception e) {
            }
         }

         return result;
      }
   }

   public final void run() {
   }

   public final void open() {
      String message = GameScreen.readString(65549);
      String status = "";
      if (this.launchLimit > 0) {
         // The remaining-launch figure counts the current launch: limit 5 with count 3 gives 3,
         // and count 6 gives 0. Lines are joined with the two-character sequence backslash-n, not
         // a newline character.
         message = message + "\\n" + GameScreen.replacePlaceholders(GameScreen.readString(65550), new String[]{"" + (this.launchLimit - this.launchCount + 1)});
         if (this.launchCount > this.launchLimit) {
            status = GameScreen.readString(65551);
         } else {
            status = GameScreen.readString(65552);
         }
      } else {
         status = GameScreen.readString(65552);
      }

      String linkMessage;
      String finalMessage;
      if (this.hasLink) {
         // Registers item 24, which the link key codes on screens 1 and 2 refer to.
         GameScreen.registerItem(24, 65553, (Image)null, 0);
         linkMessage = status + "\\n" + GameScreen.readString(65554);
         finalMessage = GameScreen.readString(65555);
      } else {
         // Without a link, the final text also serves as the tail of screen 1's message.
         finalMessage = GameScreen.readString(65556);
         linkMessage = status + "\\n" + finalMessage;
      }

      this.screens = new Menu[3];
      String title = GameScreen.readString(65557);
      this.screens[0] = new Menu();
      this.screens[0].init(1, 2, 0);
      this.screens[0].setHeader(title, (Image)null, 1);
      this.screens[0].setItem(1, 1, message, (Image[])null, 0);
      this.screens[0].setKeyCode(1, 0);
      this.screens[0].setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      this.screens[1] = new Menu();
      this.screens[1].init(1, 2, 0);
      this.screens[1].setHeader(title, (Image)null, 1);
      this.screens[1].setItem(1, 1, linkMessage, (Image[])null, 0);
      if (this.hasLink) {
         this.screens[1].setKeyCode(24, 0);
      }

      // Screen 1 always offers item 6, which ends the game in update.
      this.screens[1].setKeyCode(6, 1);
      this.screens[1].setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      this.screens[2] = new Menu();
      this.screens[2].init(1, 2, 0);
      this.screens[2].setHeader(title, (Image)null, 1);
      this.screens[2].setItem(1, 1, finalMessage, (Image[])null, 0);
      if (this.hasLink) {
         this.screens[2].setKeyCode(24, 0);
      }

      // Over the limit, the final screen can only end the game (item 6); otherwise it offers item
      // 5, which dismisses the gate.
      if (this.launchCount > this.launchLimit) {
         this.screens[2].setKeyCode(6, 1);
      } else {
         this.screens[2].setKeyCode(5, 1);
      }

      this.screens[2].setLayoutSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
   }

   public final String getLinkText() {
      // Returns null while the gate is disabled.
      return !this.enabled ? null : GameScreen.readString(45);
   }
}
