/*
 * Fills a single or multiple selection list with the collection names of one database, read from
 * the connection when the dialog area is built. OK stays disabled until an item is selected, and
 * double-click or Enter accepts. The selection is copied on OK for getSelectedCollections, which
 * returns an empty list when the dialog was cancelled.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;

/**
 * Lets the user pick one or several collections of a database.
 */
public class CollectionChooserDialog extends BaseDialog {

    private final Connection3 connection;
    private final String databaseName;
    private final String title;
    private final String message;
    private final boolean multiSelect;
    private org.eclipse.swt.widgets.List list;
    private List<String> selected = new ArrayList<>();

    public CollectionChooserDialog(Shell parentShell, Connection3 connection, String databaseName, String title,
            String message, boolean multiSelect) {
        super(parentShell);
        this.connection = connection;
        this.databaseName = databaseName;
        this.title = title;
        this.message = message;
        this.multiSelect = multiSelect;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Set after super, so this title replaces one given through setDialogTitle.
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.WRAP).setText(message);
        list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 360;
        data.heightHint = 240;
        list.setLayoutData(data);
        try {
            // Each name goes through String.valueOf, so a null name shows as "null".
            for (Object name : connection.getCollectionNames(databaseName, true)) {
                list.add(String.valueOf(name));
            }
        } catch (Exception e) {
            Logger.error(e, "Could not list the collections of {}", databaseName);
            MessageDialogs.showError(parent.getShell(), title, "Could not list the collections.", e);
        }
        // The button bar is created after the dialog area, so the OK button exists by the time the
        // user can select.
        list.addListener(SWT.Selection, e -> getButton(IDialogConstants.OK_ID).setEnabled(list.getSelectionCount() > 0));
        // Double-click or Enter on an item accepts at once, as pressing OK would.
        list.addListener(SWT.DefaultSelection, e -> okPressed());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Nothing is selected yet, so OK starts disabled.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected void okPressed() {
        // The selection is read before super.okPressed closes the dialog and disposes the list.
        selected = new ArrayList<>(Arrays.asList(list.getSelection()));
        super.okPressed();
    }

    public List<String> getSelectedCollections() {
        // Empty unless the dialog was closed with OK.
        return selected;
    }
}
