public final class PairGroup
        extends SelectionPanel {
    public PairGroup(Building first, Building second) {
        super(0);
        boolean sameItem;
        int n = (sameItem = first.isSameItem(second)) ? 3 : (first.canBake() ? 3 : 0) + (second.canBake() ? 3 : 0);
        Building[] items = new Building[n];
        int n2 = 0;
        if (first.canBake()) {
            for (int i = 0; i < 3; ++i) {
                items[n2] = new Building();
                items[n2].copyFrom(first);
                items[n2++].setBakeType(i);
            }
        }
        if (!sameItem && second.canBake()) {
            for (int i = 0; i < 3; ++i) {
                items[n2] = new Building();
                items[n2].copyFrom(second);
                items[n2++].setBakeType(i);
            }
        }
        this.setItems(items);
        SelectionPanel.selectedIndex = 1;
    }
}
