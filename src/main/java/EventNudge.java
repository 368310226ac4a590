/**
 * Fills a selection list with copies of the two buildings, one copy per slice type 0, 1 and 2,
 * for each building whose canSlice is true, then preselects entry 1. When both are the same item
 * the list is sized for three entries and the second building is never copied.
 */
public final class EventNudge extends SelectionPanel {
    public EventNudge(Building offering, Building rest) {
        super(1);
        boolean skipRest;
        int total = (skipRest = offering.isSameItem(rest)) ? 3 : (offering.canSlice() ? 3 : 0) + (rest.canSlice() ? 3 : 0);
        int index = 0;
        Building[] offerings = new Building[total];
        int cursor = 0;
        if (offering.canSlice()) {
            do {
                offerings[cursor] = new Building();
                offerings[cursor++].copyFrom(offering);
                offerings[cursor - 1].setSliceType(index++);
            } while (index < 3);
        }
        // The second building's copies start right after the slots the first building filled, with
        // cursor reused as the slice type.
        index = cursor;
        if (!skipRest && rest.canSlice()) {
            cursor = 0;
            do {
                offerings[index] = new Building();
                offerings[index++].copyFrom(rest);
                offerings[index - 1].setSliceType(cursor++);
            } while (cursor < 3);
        }
        super.setItems(offerings);
        SelectionPanel.selectedIndex = 1;
    }
}
