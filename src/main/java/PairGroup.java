/**
 * Builds a selection panel listing each bakeable building as three fresh copies with bake types 0,
 * 1 and 2. When both are the same item, only the first's three are made. The shared selection
 * starts at index 1.
 */
public final class PairGroup
        extends SelectionPanel {
    public PairGroup(Building first, Building second) {
        super(0);
        boolean sameItem;
        int count = (sameItem = first.isSameItem(second)) ? 3 : (first.canBake() ? 3 : 0) + (second.canBake() ? 3 : 0);
        Building[] items = new Building[count];
        int next = 0;
        if (first.canBake()) {
            for (int i = 0; i < 3; ++i) {
                items[next] = new Building();
                items[next].copyFrom(first);
                items[next++].setBakeType(i);
            }
        }
        if (!sameItem && second.canBake()) {
            for (int i = 0; i < 3; ++i) {
                items[next] = new Building();
                items[next].copyFrom(second);
                items[next++].setBakeType(i);
            }
        }
        this.setItems(items);
        SelectionPanel.selectedIndex = 1;
    }
}
