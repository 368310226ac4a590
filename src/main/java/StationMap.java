/**
 * One of the Clock's sixteen cursor slots: 0..10 are the stations by selector id, 11 is home and
 * 12..15 are the customer tables. A slot can be reached only while enabled, is active while it has
 * something to do, and reports its id once from update after confirm.
 */
public final class StationMap {
  /**
   * Row is the selector id, value the station index; the inverse of the type order in IdTables.
   */
  private static final int[] stations = { 0, 1, 2, 8, 7, 6, 3, 4, 5, 9, 10 };

  StationMap(final int id) {
    this.id = id;
  }

  public static int 
  stationOf(final int selectorId) {
    return stations[selectorId];
  }

  public final StationMap 
  find(final int i) {
    return i == id ? this : null;
  }

  public final boolean 
  isEnabled() {
    return enabled;
  }

  public final void 
  setEnabled(final boolean onOff) {
    enabled = onOff;
  }

  public final boolean 
  isActive() {
    return active;
  }

  public final void 
  setActive(final boolean onOff) {
    active = onOff;
  }

  public final void 
  confirm() {
    confirmed = true;
  }

  public final int 
  update(final int time) {
    // The id is reported once per confirm.
    if (!confirmed) return -1;
    confirmed = false;
    return id;
  }

  public final int 
  getSelection() {
    // A plain slot never reports another slot in its place.
    return -1;
  }

  private final int id;
  private boolean enabled;
  private boolean active;
  private boolean confirmed;
}
