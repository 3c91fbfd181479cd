package t3.utils.ao.tabs;

// To preserve reference to tab instance after tab is moved
public class TabHolder {

    private DTabItem tab;

    /**
     * Tracks the tab across moves, since each move replaces the item.
     */
    public TabHolder(final DTabItem pTab) {
        tab = pTab;
        tab.addMoveCallback((pOld, pNew) -> tab = pNew);
    }

    public DTabItem getTab() {
        return tab;
    }

    public void dispose() {
        if (tab != null && !tab.isDisposed()) {
            tab.dispose();
        }
    }
}
