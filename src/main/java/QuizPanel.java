import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuizPanel extends BasePanel {
	
	  private int cursor;
	  private int stage;
	  private int phase;
	  private Menu menu;
	
	  public QuizPanel(int paramInt) {
		  
		  super(2);
		  
		  this.stage = paramInt;
		  this.phase = 0;
		  showPanel(236);
		  QuizPanel localQuizPanel = this;
		  localQuizPanel.menu = new Menu();
		  Menu localMenu = localQuizPanel.menu;
		  localMenu.init(1, 1, 2);
		  localQuizPanel.menu.setStyle(2);
		  localQuizPanel.menu.setItemFonts(DCPizza.yellowFont, DCPizza.whiteFont,
				  null);
		  localQuizPanel.menu.setItem(0, 1, 
				  GameScreen.readString(GameConstants
						  .QUIZ_TABLE[localQuizPanel.stage][0]), 
						  (Image[])null, -1);

		  localQuizPanel.menu.setLayoutSize((GameScreen.getScreenWidth() << 3) / 10,
				  (GameScreen.getScreenHeight() << 3) / 10);
		  Menu.setAnswerIndex(0);
		}
	  
	  public final void paint(Graphics paramGraphics)
	  {
	    super.paint(paramGraphics);
	    if (this.phase != 1) {
	      return;
	    }
	    if (this.panel.getState() != 2) {
	      return;
	    }
	    GameScreen.getScreenWidth();
	    GameScreen.getScreenHeight();
	    this.menu.paint(paramGraphics, this.x, this.y);
	  }
	  
	  private void showPanel(int paramInt)
	  {
	    int i = GameScreen.getScreenWidth() * 7 / 10;
	    int j = GameScreen.getScreenHeight() >> 1;
	    int k = GameScreen.getScreenHeight() / 12;
	    this.panel = new StatusBanner(i, j, 0, k, paramInt, 3);
	    this.panel.resetText();
	  }
	  
	  public final int tick(int paramInt)
	  {
	    int i;
	    if (((i = super.tick(paramInt)) == 2) && (this.phase != 2))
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
	      i = -1;
	      this.phase += 1;
	    }
	    if (this.phase == 1) {
	      this.menu.update(paramInt);
	    }
	    return i;
	  }
	  
	  private boolean isCorrectAnswer()
	  {
	    if (this.cursor == GameConstants.QUIZ_TABLE[this.stage][1]) {
	      return true;
	    }
	    return false;
	  }
	  
	  public final void handleKey(int paramInt1, int paramInt2)
	  {
	    super.handleKey(paramInt1, paramInt2);
	    if (this.panel.getState() != 2) {
	      return;
	    }
	    this.panel.onKey(paramInt1, paramInt2);
	    boolean bool = false;
	    if ((paramInt2 == 0) && (GameScreen.mapKeyCode(paramInt1) == 53)) {
	      bool = true;
	    }
	    if (((paramInt1 == 1) && (paramInt2 == 3)) || (bool)) {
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
	    if (paramInt2 == 0) {
	      switch (GameScreen.mapKeyCode(paramInt1))
	      {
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
	    this.menu.handleKey(paramInt1, paramInt2);
	  }
	  
	  public final void showSoftKeys()
	  {
	    GameScreen.setDisplayedItem(1, 0);
	  }
}
