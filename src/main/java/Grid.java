/*
 * Builds and runs a small selection grid of buildings. The constructor picks one row of count
 * cells for up to two entries, two rows of three for three or four, and three rows of three beyond
 * that. It then puts each entry index into a random cell, fills the spare cells with indexes that
 * avoid tiers already shown by waiting units, and sizes the panel. The order array maps each cell
 * to one of six prebuilt buildings. paint, tick and handleKey all read order through the shared
 * cursor, and choosing a cell reports its index through setState.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Grid extends BasePanel {
   /**
    * Maps each cell position to an index into cells; -1 marks a free cell only while the
    * constructor is filling it.
    */
   private int[] order;
   private Building[] cells;
   /**
    * Cell position of the highlighted cell; every move in handleKey keeps it within 0 to
    * cellCount-1.
    */
   private int cursor;
   private int columns;
   private int cellCount;
   private int cellHeight;
   private int cellWidth;

   public Grid(int count, Unit[] units, Unit current) {
      super(4);
      if (count <= 2) {
         this.cellCount = count;
         this.columns = count;
      } else if (count <= 4) {
         this.cellCount = 6;
         this.columns = 3;
      } else {
         this.cellCount = 9;
         this.columns = 3;
      }

      this.order = new int[this.cellCount];
      Random random;
      random = new Random();
      
      int i;
      for(i = 0; i < this.cellCount; ++i) {
         this.order[i] = -1;
      }

      // place each entry once in a random free cell
      for(i = 0; i < count; ++i) {
         // Math.abs of the remainder gives 0 to cellCount-1, and an occupied cell is resolved by
         // stepping forward with wraparound, so each entry index 0 to count-1 gets its own cell.
         int cell = Math.abs(random.nextInt() % this.cellCount);

         while(this.order[cell] != -1) {
            cell = (cell + 1) % this.cellCount;
         }

         this.order[cell] = i;
      }

      // fill the remaining cells, skipping tiers already shown by a unit in state 3 or by the current unit
      for(i = 0; i < this.cellCount; ++i) {
         if (this.order[i] == -1) {
            this.order[i] = Math.abs(random.nextInt() % count);
            int start = this.order[i];
            boolean conflict;

            do {
               conflict = false;
               // The first candidate tried is start+1, not start. Start comes back only after a
               // full cycle and is then kept without the conflict check, so the loop ends even
               // when every index clashes: with count 3 and start 1, indexes 2 and 0 are tried
               // before 1 is taken as is.
               this.order[i] = (this.order[i] + 1) % count;
               if (this.order[i] != start) {
                  for(int j = 0; j < units.length; ++j) {
                     // Only units in state 3 count, and only when their order is mid-type; the
                     // current unit is checked the same way below.
                     if (units[j].state == 3) {
                        Building building = units[j].order;
                        if (building.isMidType() && building.getTier() == this.order[i]) {
                           conflict = true;
                        }
                     }
                  }

                  if (current != null && current.order.isMidType() && current.order.getTier() == this.order[i]) {
                     conflict = true;
                  }
               }
            } while(conflict);
         }
      }

      this.cursor = 0;
      int index = 0;
      this.cells = new Building[6];
      // Every cell that maps to the same index shares one of these six buildings, so order values
      // index this array and must stay below six.
      this.cells[index++] = new Building(3, -1, -1);
      this.cells[index++] = new Building(4, -1, -1);
      this.cells[index++] = new Building(5, -1, -1);
      this.cells[index++] = new Building(6, -1, -1);
      this.cells[index++] = new Building(7, -1, -1);
      this.cells[index++] = new Building(8, -1, -1);
      this.cellWidth = AnimationCache.getAnimation(786457).getFrameWidth();
      this.cellHeight = AnimationCache.getAnimation(786457).getFrameHeight();
      // Five pixels of margin on each side plus seven between cells: three columns 20 px wide give
      // 10 + 60 + 14 = 84.
      int width = 10 + this.columns * this.cellWidth + (this.columns - 1) * 7;
      // Rows are cellCount / columns, and every row uses the first building's sprite height.
      int height = 10 + (this.cellCount / this.columns) * this.cells[0].getSpriteHeight() + (this.cellCount / this.columns - 1) * 7;
      this.setBounds(width, height);
   }

   public final void paint(Graphics graphics) {
      if (this.order == null) {
         return;
      }

      super.paint(graphics);
      if (this.panel.getState() != 2) {
         return;
      }

      // Drawing positions are cell centres, starting half a cell in from the top-left margin.
      int cellY = this.y + 5 + (this.cells[0].getSpriteHeight() >> 1);

      for(int row = 0; row < this.cellCount / this.columns; ++row) {
         int cellX = this.x + 5 + (this.cellWidth >> 1);

         for(int column = 0; column < this.columns; ++column) {
            int cell = column + row * this.columns;
            // The highlighted cell gets an extra draw and the marker one cell height above it,
            // before the full draw that every cell receives.
            if (this.cursor == cell) {
               this.cells[this.order[cell]].draw(graphics, cellX, cellY);
               PizzaScreen.markerSprite.paintAt(graphics, cellX, cellY - this.cellHeight);
            }

            this.cells[this.order[cell]].drawFull(graphics, cellX, cellY);
            cellX += this.cellWidth + 7;
         }

         cellY += this.cells[0].getSpriteHeight() + 7;
      }

      if (this.timer >= 0) {
         graphics.setColor(0);
         GameScreen.getScreenWidth();
         GameScreen.getScreenHeight();
      }

   }

   public final int tick(int delta) {
      int result = super.tick(delta);
      // Only the highlighted cell's building animates; any other cell mapped to the same index
      // moves with it because they share the object.
      this.cells[this.order[this.cursor]].advance(delta);
      return result;
   }

   public final void handleKey(int keyCode, int type) {
      super.handleKey(keyCode, type);
      if (type == 0) {
         // Codes 50, 52, 54 and 56 move up, left, right and down, each wrapping within the grid;
         // 53 picks the cell.
         switch(GameScreen.mapKeyCode(keyCode)) {
         case 50:
            // Up wraps to the same column in the last row: in a 3x3 grid cursor 1 becomes -2, then
            // 7.
            this.cursor -= this.columns;
            if (this.cursor < 0) {
               this.cursor += this.cellCount;
            }
            break;
         case 52:
            // Left from the first column jumps to the last cell of the same row: cursor 3 becomes
            // 5.
            if (this.cursor % this.columns == 0) {
               this.cursor += this.columns - 1;
            } else {
               --this.cursor;
            }
            break;
         case 53:
            // Reports the entry index stored under the cursor, not the cell position.
            this.setState(this.order[this.cursor]);
            break;
         case 54:
            // Right from the last column jumps back to the row's first cell: cursor 5 becomes 3.
            if ((this.cursor + 1) % this.columns == 0) {
               this.cursor -= this.columns - 1;
            } else {
               ++this.cursor;
            }
            break;
         case 56:
            // Down wraps to the same column in the first row: cursor 7 becomes 10, then 1.
            this.cursor += this.columns;
            if (this.cursor >= this.cellCount) {
               this.cursor -= this.cellCount;
            }
         }
      }

   }
}
