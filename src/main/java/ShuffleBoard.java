public final class ShuffleBoard
{
  int offsetY = 0;
  int offsetX = 0;
  Animator backdrop;
  int[] order;
  private int lastMode = -1;
  int screenWidth;
  int screenHeight;
  int cols;
  int rows;
  int centerX;
  int centerY;
  int revealed;
  private int cellWidth;
  private int cellHeight;
  
  public ShuffleBoard()
  {
    this.backdrop = AnimationCache.getAnimation(917521);
    this.backdrop.select(0, 1, false);
    AnimationCache.getAnimation(917522);
    ShuffleBoard localShuffleBoard = this;
    localShuffleBoard.screenWidth = GameScreen.getScreenWidth();
    localShuffleBoard.screenHeight = GameScreen.getScreenHeight();
    ShuffleBoard localShuffleBoard2 = localShuffleBoard;
    localShuffleBoard.centerX = (localShuffleBoard.backdrop.getFrameWidth() >> 1);
    localShuffleBoard2.centerY = (localShuffleBoard2.backdrop.getFrameHeight() >> 1);
    localShuffleBoard2.backdrop.resetToFrame(localShuffleBoard2.backdrop.getWidth() - 1);
    Rect localRect = localShuffleBoard2.backdrop.getShape(0);
    localShuffleBoard2.cellWidth = localRect.width;
    localShuffleBoard2.cellHeight = localRect.height;
    localShuffleBoard2.backdrop.resetToFrame(0);
    localShuffleBoard2.cols = (3 * (localShuffleBoard2.screenHeight + localShuffleBoard2.screenWidth) / (4 * localShuffleBoard2.cellWidth) + 2);
    localShuffleBoard2.rows = (3 * (localShuffleBoard2.screenHeight + localShuffleBoard2.screenWidth) / (4 * localShuffleBoard2.cellWidth) + 2);
    localShuffleBoard2.order = new int[localShuffleBoard2.rows * localShuffleBoard2.cols];
    localShuffleBoard.shuffle();
  }
  
  final int toX(int paramInt1, int paramInt2)
  {
    return paramInt2 * this.cellHeight + paramInt1 * this.cellWidth - (this.screenHeight >> 1) - 4 * this.centerX;
  }
  
  final int toY(int paramInt1, int paramInt2)
  {
    return paramInt2 * this.cellHeight - paramInt1 * this.cellWidth + (this.screenHeight >> 1) - 2 * this.centerY;
  }
  
  public final void shuffle()
  {
    this.offsetX = 0;
    this.offsetY = 0;
    this.revealed = -1;
    int i;
    // pick a fill pattern different from the previous one
    while ((i = MathUtil.nextRandom() % 6) == this.lastMode) {
    }
    this.lastMode = i;
    int j = this.rows * this.cols;
    int k;
    int m;
    int n;
    switch (i)
    {
    case 0: 
      for (k = 0; k < j; k++) {
        this.order[k] = k;
      }
      break;
    case 1: 
      k = 0;
      for (m = 0; m < j; m += 2) {
        this.order[(k++)] = m;
      }
      for (m = 1; m < j; m += 2) {
        this.order[(k++)] = m;
      }
      break;
    case 2: 
      for (k = 0; k < j; k++) {
        this.order[k] = k;
      }
      for (k = 0; k < 100; k++)
      {
        m = MathUtil.nextRandom() % j;
        n = MathUtil.nextRandom() % j;
        int i1 = this.order[m];
        this.order[m] = this.order[n];
        this.order[n] = i1;
      }
      break;
    case 3: 
      k = 0;
      for (m = 0; m < this.rows; m++) {
        for (n = 0; n < this.cols; n++) {
          this.order[(k++)] = (n * this.cols + m);
        }
      }
      break;
    case 4: 
      k = 0;
      for (m = 0; m < this.rows; m += 2) {
        for (n = m * this.cols; n < (m + 1) * this.cols; n++) {
          this.order[(k++)] = n;
        }
      }
      for (m = 1; m < this.rows; m += 2) {
        for (n = m * this.cols; n < (m + 1) * this.cols; n++) {
          this.order[(k++)] = n;
        }
      }
      break;
    case 5: 
      k = 0;
      for (m = 0; m < this.cols; m += 2) {
        for (n = 0; n < j; n += this.rows) {
          this.order[(k++)] = (n + m);
        }
      }
      for (m = 1; m < this.cols; m += 2) {
        for (n = 0; n < j; n += this.rows) {
          this.order[(k++)] = (n + m);
        }
      }
      break;
    default:
      break;
    }
  }
}
