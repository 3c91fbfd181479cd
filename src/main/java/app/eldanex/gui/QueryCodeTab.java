/*
 * Query code editor panel of a collection tab. When it gains focus it marks the tab's results
 * level as active, and focusNext and focusPrevious read that level to page through the results
 * folder instead of returning false.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.querycode.CodeEditorPanel;
import t3.eldanex.gui.codegen.CodeOrigin;
import t3.utils.gui.TabLevel;

class QueryCodeTab extends CodeEditorPanel {

    final CollectionTab2 tab;

    QueryCodeTab(final CollectionTab2 tab, final Composite parent, 
            final int style, final SelectionAdapter queryCodeTabListener,
            final CodeOrigin codeType) {
        
        super(parent, style, queryCodeTabListener, codeType);
        this.tab = tab;
    }

    @Override
    public void onFocusGained() {
        tab.activeTab = TabLevel.RESULTS_TAB;
    }
}
