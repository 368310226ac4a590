/**
 * Tracks a cursor over sixteen StationMap slots arranged by the transitions table, which gives,
 * for each slot and each of four directions, an ordered list of candidate slots. moveToNeighbor
 * jumps to the first candidate whose isEnabled() is true, skipping the others. The cursor starts on
 * slot 11 and falls back to it when navigation leaves it on a slot whose isEnabled() is false. Each
 * frame update polls every slot for a confirmed id, while onKeyEvent moves or confirms only the
 * current one.
 */
public final class Clock {
  /**
   * Row is the current slot, column the direction index given to moveToNeighbor; an empty list
   * means no move that way. For example, from slot 0 direction 1 tries 9 and then 1.
   */
  private static final int[][][] transitions = {
    { { 12, 13, 14, 15,  7, 11}, {9, 1}, {}, {6, 8} },
    { {9, 0, 12, 13, 14, 15,  7, 11}, {10, 2, 3}, {}, {8, 4} },
    { {10, 1}, {}, {}, {3} },
    { { 8, 1}, {}, {2, 1}, {5, 4} },
    { {6, 7, 15, 14, 13, 12, 11}, {5, 3}, {8, 1}, {} },
    { { 4}, {}, {3}, {} },
    { {7, 15, 14, 13, 12, 11 }, { 4, 8, 3}, {0, 1}, {} },
    { {}, { 6, 4, 8, 1}, {15, 14, 13, 12}, { 6, 4} },
    { {14, 13, 15, 12,  7, 11}, {3}, { 1}, { 4} },
    { {0}, { 1}, {}, { 8} },
    { {1}, { 2}, {}, { 8} },
    { {}, { 0, 1}, {12, 13, 14, 15, 7}, {14, 15, 7}},
    { {}, { 0, 1}, {}, {13, 14, 15, 7}},
    { {}, { 0, 1}, { 12}, {14, 15, 7}},
    { {}, { 0, 1}, {13, 12}, {15, 7}},
    { {}, { 0, 1}, {14, 13, 12}, {7}},
  };

  Clock() {
    slots = new StationMap[16];
    for(int i = 0; i < slots.length; i++)
      slots[i] = new StationMap(i);
    current = 11;
  }

  public final int 
  update(final int time) {
    int returned = -1;
    // Every slot is polled; if several answer, the highest-indexed one wins.
    for(int i = 0; i < slots.length; i++) {
      final int x;
      if ((x = slots[i].update(time)) != -1)
        returned = x;
    }
    return returned;
  }

  public final boolean 
  isVisible() {
    return !slots[current].isEnabled() || current == 11;
  }

  public final void 
  navigate(final int dir) {
    if (dir != -1)
      moveToNeighbor(dir);
    if (!slots[current].isEnabled())
      current = 11;
  }

  public final void 
  onKeyEvent(final int key, final int keyState) {
    // Only acts when keyState is 0; direction keys return after moving, and the confirm key acts
    // on the current slot.
    if (keyState == 0) {
      switch (GameScreen.mapKeyCode(key)) {
      case 50:
        moveToNeighbor(2);
        return;
      case 52:
        moveToNeighbor(0);
        return;
      case 53:
        slots[current].confirm();
        break;
      case 54:
        moveToNeighbor(1);
        return;
      case 56:
        moveToNeighbor(3);
        return;
      }
    }
  }

  private void 
  moveToNeighbor(final int dir) {
    final int[] opt = transitions[current][dir];
    // If no candidate qualifies, current stays unchanged.
    for(int i = 0; i < opt.length; i++)
      if (slots[opt[i]].isEnabled()) {
        current = opt[i];
        break;
      }
  }

  public final int 
  getSelected() {
    if (slots[current].getSelection() == -1)
      return current;
    else
      return slots[current].getSelection();
  }

  public final void 
  cycleTo(final int i) {
    // Always steps at least once and wraps 15 to 0, so i must be 0..15 or the loop never ends;
    // passing the current index goes full circle.
    do {
      current = (current == (slots.length - 1)? 0 : (current + 1));
    } while (current != i);
  }

  public final void 
  setEnabled(final int i, final boolean onOff) {
    final StationMap slot;
    if ((slot = findSlot(i)) == null) return;
    slot.setEnabled(onOff);
  }

  public final void 
  setActive(final int i, final boolean onOff) {
    final StationMap slot;
    if ((slot = findSlot(i)) == null) return;
    slot.setActive(onOff);
  }

  public final StationMap
  findSlot(int slot) {
    for(int i = 0; i < slots.length; i++) {
      final StationMap nslot;
      if ((nslot = slots[i].find(slot)) != null)
        return nslot;
    }
    return null;
  }

  private StationMap[] slots;
  private int current;
}
