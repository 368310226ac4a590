/*
 * Runs one quiz question in three phases on top of BasePanel's banner. Each time the base tick
 * reports 2, the phase advances and the 2 is hidden from the caller. Phase 0 shows text 236. Phase
 * 1 resizes the panel and lets the player move a cursor over three answers in a Menu. Phase 2
 * shows text 139 or 140, depending on whether the cursor equals QUIZ_TABLE[stage][1]. Confirming
 * in phase 2 records state 0 for a correct answer and 1 for a wrong one.
 */
import javax.microedition.lcdui.Graphics;

public final class QuizPanel extends BasePanel {
	
	  private int cursor;
	  private int stage;
	  private int phase;
	  private Menu menu;
	
	  public QuizPanel(int stage) {
		  
		  super(2);
		  
		  this.stage = stage;
		  this.phase = 0;
		  showPanel(236);
		  this.menu = new Menu();
		  this.menu.init(1, 1, 2);
		  this.menu.setStyle(2);
		  this.menu.setItemFonts(DCPizza.yellowFont, DCPizza.whiteFont,
				  null);
		  // The menu's single item is the question string from column 0 of this stage's QUIZ_TABLE
		  // row.
		  this.menu.setItem(0, 1, 
				  GameScreen.readString(GameConstants
						  .QUIZ_TABLE[this.stage][0]), 
						  null, -1);

		  this.menu.setLayoutSize((GameScreen.getScreenWidth() << 3) / 10,
				  (GameScreen.getScreenHeight() << 3) / 10);
		  // The answer index is static on Menu, so it is reset here to match the cursor's initial
		  // 0.
		  Menu.setAnswerIndex(0);
		}
	  
	  public final void paint(Graphics graphics)
	  {
	    super.paint(graphics);
	    // The menu is drawn only in the answer phase, and only while the banner state is 2.
	    if (this.phase != 1) {
	      return;
	    }
	    if (this.panel.getState() != 2) {
	      return;
	    }
	    GameScreen.getScreenWidth();
	    GameScreen.getScreenHeight();
	    this.menu.paint(graphics, this.x, this.y);
	  }
	  
	  private void showPanel(int textId)
	  {
	    // The banner is 70% of the width and half the height, placed screen height / 12 from the
	    // top; a 320 high screen gives a box 160 tall at 26.
	    int width = GameScreen.getScreenWidth() * 7 / 10;
	    int height = GameScreen.getScreenHeight() >> 1;
	    int top = GameScreen.getScreenHeight() / 12;
	    this.panel = new StatusBanner(width, height, 0, top, textId, 3);
	    this.panel.resetText();
	  }
	  
	  public final int tick(int time)
	  {
	    int result;
	    // Once phase is 2 it never advances again, and a result of 2 is passed through unchanged.
	    if (((result = super.tick(time)) == 2) && (this.phase != 2))
	    {
	      if (this.phase == 0) {
	    	  resize(
	          (GameScreen.getScreenWidth() << 3) / 10,
	          (GameScreen.getScreenHeight() << 3) / 10 - 
	          GameScreen.getFontHeight());
	      } else if (isCorrectAnswer()) {
	        showPanel(139);
	      } else {
	        showPanel(140);
	      }
	      // Returning -1 keeps the caller treating the panel as busy while the next phase starts.
	      result = -1;
	      this.phase += 1;
	    }
	    if (this.phase == 1) {
	      this.menu.update(time);
	    }
	    return result;
	  }
	  
	  private boolean isCorrectAnswer()
	  {
	    if (this.cursor == GameConstants.QUIZ_TABLE[this.stage][1]) {
	      return true;
	    }
	    return false;
	  }
	  
	  public final void handleKey(int key, int type)
	  {
	    super.handleKey(key, type);
	    if (this.panel.getState() != 2) {
	      return;
	    }
	    this.panel.onKey(key, type);
	    boolean confirm = false;
	    // A confirm is either key 1 with type 3, or a type 0 key that maps to 53.
	    if ((type == 0) && (GameScreen.mapKeyCode(key) == 53)) {
	      confirm = true;
	    }
	    if (((key == 1) && (type == 3)) || (confirm)) {
	      // Before phase 2, confirming only finishes the banner; the base tick then returns 2,
	      // which advances the phase.
	      if (this.phase == 2) {
	        this.timer = 0;
	        this.state = (isCorrectAnswer() ? 0 : 1);
	      } else {
	        this.panel.finish();
	      }
	    }
	    if (this.phase != 1) {
	      return;
	    }
	    if (type == 0) {
	      switch (GameScreen.mapKeyCode(key))
	      {
	      // The cursor wraps within 0..2: moving back from 0 gives 2, and moving forward from 2
	      // gives 0.
	      case 50: 
	        if (--this.cursor < 0) {
	          this.cursor = 2;
	        }
	        Menu.setAnswerIndex(cursor);
	        break;
	      case 56: 
	        if (++this.cursor == 3) {
	          this.cursor = 0;
	        }
	        Menu.setAnswerIndex(cursor);
	        break;
	      }
	      
	    }
	    // In the answer phase every key is also passed on to the menu, after the cursor has been
	    // updated.
	    this.menu.handleKey(key, type);
	  }
	  
	  public final void showSoftKeys()
	  {
	    GameScreen.setDisplayedItem(1, 0);
	  }
}
