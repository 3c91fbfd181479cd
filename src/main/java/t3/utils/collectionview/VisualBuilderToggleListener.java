package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows or hides the visual query builder, and keeps the toolbar item in step.
 */
class VisualBuilderToggleListener extends SelectionAdapter {

    final CollectionTabBase tab;

    VisualBuilderToggleListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.relayout();
        tab.queryBuilderCollapsed = tab.isQueryBuilderVisible();
        tab.visualBuilderItem.setSelection(tab.queryBuilderCollapsed);
    }
}
