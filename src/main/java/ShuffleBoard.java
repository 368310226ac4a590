/**
 * Lays out a square grid of cells based on backdrop animation 917521, and fills order with a
 * permutation of cell indices in one of six patterns. The pattern is chosen at random and always
 * differs from the previous call's. The constructor reads screen size, frame centre and cell size,
 * then sizes the grid and shuffles. toX and toY map grid positions onto a diagonal lattice, and
 * each shuffle resets the offsets to 0 and revealed to -1.
 */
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
    this.screenWidth = GameScreen.getScreenWidth();
    this.screenHeight = GameScreen.getScreenHeight();
    this.centerX = (this.backdrop.getFrameWidth() >> 1);
    this.centerY = (this.backdrop.getFrameHeight() >> 1);
    // The animation jumps to its last frame only to read the cell size from that frame's first
    // shape, then returns to frame 0.
    this.backdrop.resetToFrame(this.backdrop.getFrameCount() - 1);
    Rect shape = this.backdrop.getShape(0);
    this.cellWidth = shape.width;
    this.cellHeight = shape.height;
    this.backdrop.resetToFrame(0);
    // cols and rows use the same formula, so the grid is square, which the transposed patterns
    // below rely on. A 240x320 screen with 40 px cells gives 3 * 560 / 160 + 2 = 12.
    this.cols = (3 * (this.screenHeight + this.screenWidth) / (4 * this.cellWidth) + 2);
    this.rows = (3 * (this.screenHeight + this.screenWidth) / (4 * this.cellWidth) + 2);
    this.order = new int[this.rows * this.cols];
    this.shuffle();
  }
  
  final int toX(int col, int row)
  {
    // One column step moves x by cellWidth and y by -cellWidth, while one row step moves both by
    // cellHeight, so the grid runs diagonally.
    return row * this.cellHeight + col * this.cellWidth - (this.screenHeight >> 1) - 4 * this.centerX;
  }
  
  final int toY(int col, int row)
  {
    return row * this.cellHeight - col * this.cellWidth + (this.screenHeight >> 1) - 2 * this.centerY;
  }
  
  public final void shuffle()
  {
    this.offsetX = 0;
    this.offsetY = 0;
    this.revealed = -1;
    int mode;
    // pick a fill pattern different from the previous one
    while ((mode = MathUtil.nextRandom() % 6) == this.lastMode) {
    }
    this.lastMode = mode;
    int count = this.rows * this.cols;
    int k;
    int m;
    int n;
    switch (mode)
    {
    case 0: 
      // Pattern 0 is the identity order.
      for (k = 0; k < count; k++) {
        this.order[k] = k;
      }
      break;
    case 1: 
      // Pattern 1 takes even indices, then odd ones: with 4 cells, 0, 2, 1, 3.
      k = 0;
      for (m = 0; m < count; m += 2) {
        this.order[(k++)] = m;
      }
      for (m = 1; m < count; m += 2) {
        this.order[(k++)] = m;
      }
      break;
    case 2: 
      for (k = 0; k < count; k++) {
        this.order[k] = k;
      }
      // Pattern 2 makes 100 random swaps; a swap of a cell with itself is allowed and changes
      // nothing.
      for (k = 0; k < 100; k++)
      {
        m = MathUtil.nextRandom() % count;
        n = MathUtil.nextRandom() % count;
        int swap = this.order[m];
        this.order[m] = this.order[n];
        this.order[n] = swap;
      }
      break;
    case 3: 
      k = 0;
      // Pattern 3 visits the cells in transposed order: on a 3x3 grid, 0, 3, 6, 1, 4, 7, 2, 5, 8.
      for (m = 0; m < this.rows; m++) {
        for (n = 0; n < this.cols; n++) {
          this.order[(k++)] = (n * this.cols + m);
        }
      }
      break;
    case 4: 
      k = 0;
      // Pattern 4 lists the even rows in full, then the odd rows.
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
      // Pattern 5 walks the even columns top to bottom, then the odd columns.
      for (m = 0; m < this.cols; m += 2) {
        for (n = 0; n < count; n += this.rows) {
          this.order[(k++)] = (n + m);
        }
      }
      for (m = 1; m < this.cols; m += 2) {
        for (n = 0; n < count; n += this.rows) {
          this.order[(k++)] = (n + m);
        }
      }
      break;
    default:
      break;
    }
  }
}
