package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import t3.utils.gui.TabLevel;

/**
 * A click in a query editor gives it the focus and makes the tab, not its results, the target of
 * tab paging.
 */
class EditorMouseListener extends MouseAdapter {

    final CollectionTabBase tab;
    final StyledText editor;

    EditorMouseListener(final CollectionTabBase tab, final StyledText editor) {
        this.tab = tab;
        this.editor = editor;
    }

    @Override
    public void mouseDown(final MouseEvent e) {
        editor.setFocus();
        tab.activeTab = TabLevel.TOP_LEVEL_TAB;
    }
}
