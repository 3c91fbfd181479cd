package t3.utils.docking;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A tab folder for the pages inside an editor or dialog. Closing a tab disposes its page.
 */
public class BaseTabFolder extends CTabFolder {

    public BaseTabFolder(Composite parent, boolean border) {
        super(parent, (border ? SWT.BORDER : SWT.NONE) | SWT.FLAT);
    }

    public CTabItem addTab(String text, Control control, boolean closable) {
        CTabItem item = new CTabItem(this, closable ? SWT.CLOSE : SWT.NONE);
        item.setText(text);
        item.setControl(control);
        item.addDisposeListener(e -> {
            if (!control.isDisposed()) control.dispose();
        });
        if (getSelectionIndex() < 0) setSelection(item);
        return item;
    }

    public CTabItem addTab(String text, Control control) {
        return addTab(text, control, false);
    }

    /** A tab whose item data is the key. */
    public CTabItem addTab(String text, Control control, String key) {
        CTabItem item = addTab(text, control);
        item.setData(key);
        return item;
    }

    public CTabItem createTabWithTip(String text, String toolTip, Control control) {
        CTabItem item = addTab(text, control);
        item.setToolTipText(toolTip);
        return item;
    }

    public void selectControl(Control control) {
        CTabItem item = itemOf(control);
        if (item != null) setSelection(item);
    }

    /** Removes the tab that shows the control; the control is disposed with it. */
    public void detachContent(Control control) {
        CTabItem item = itemOf(control);
        if (item != null) item.dispose();
    }

    private CTabItem itemOf(Control control) {
        for (CTabItem item : getItems()) {
            if (item.getControl() == control) return item;
        }
        return null;
    }
}
