/*
 * Shows an informational notice when the user toggles the embedded-fields checkbox on the general
 * preferences page. The notice explains that the change only sets the default Table View
 * behaviour, and that per-collection view configurations stay as they are. It fires on every
 * selection event, whether the box is being ticked or cleared, and changes no setting itself.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.gui.dialogs.MessageDialogs;

class ExpandEmbeddedFieldsListener extends SelectionAdapter {

    final Shell shell;
    final GeneralPreferencesPage2 owner;

    ExpandEmbeddedFieldsListener(GeneralPreferencesPage2 owner, Shell shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The message is built on each click, so it always carries the current application name
        // from AppInfo; the setting itself is saved later by the page's validate.
        MessageDialogs.openNotice(shell, "Expand embedded fields",
                "You're changing how the Table View should behave by default.\n" +
                        "\n" +
                        "For collections that you have already opened, " +
                        AppInfo.getName() + " remembers individual view configurations, " +
                        "which will not be affected by this change.\n" +
                        "\n" +
                        "If you wish to apply the global defaults to a specific collection, " +
                        "you can do so by opening a Table View for this collection, " +
                        "right-clicking on the data and selecting 'Restore Default View'.",
                MessageDialog.INFORMATION, "PropertiesDialog_expand_embedded_fields_explain", new String[]{IDialogConstants.OK_LABEL},
                0,
                -1);
    }
}
