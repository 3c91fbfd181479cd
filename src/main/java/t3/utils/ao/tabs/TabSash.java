package t3.utils.ao.tabs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.DpiSashForm;

/**
 * A sash of a tab manager's layout, holding tab folders and further sashes.
 */
class TabSash extends DpiSashForm {

    TabSash(final Composite parent, final int orientation) {
        super(parent, orientation);
    }
}
