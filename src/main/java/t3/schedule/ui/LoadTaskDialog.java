/*
 * Shows the task tree, limited to one task type and its folders, in a resizable dialog and returns
 * the task picked. choose opens the dialog modally. When OK is pressed or an item is opened,
 * okPressed stores the first selected item that is not a folder. choose returns that item only
 * when the dialog ends with OK.
 */
package t3.schedule.ui;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.schedule.ImageFactory;
import app.schedule.SavedItem;
import app.schedule.TreePanel;
import t3.schedule.model.ItemType;
import t3.utils.docking.WidgetUtils;

/**
 * Picks a saved task of one type.
 */
class LoadTaskDialog extends Dialog {
    private final ItemType type;
    private TreePanel tree;
    private SavedItem chosen;

    private LoadTaskDialog(Shell shell, ItemType type) {
        super(shell);
        this.type = type;
        // The resize flag is added to the default shell style rather than replacing it.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** The task picked, or null. */
    static SavedItem choose(Shell shell, ItemType type) {
        LoadTaskDialog dialog = new LoadTaskDialog(shell, type);
        // chosen is read after the dialog closes. Cancel gives null.
        return dialog.open() == OK ? dialog.chosen : null;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Open Saved " + type.getDescription() + " Task");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Opening items in the tree takes the same path as the OK button, so the current selection
        // becomes the result. The second callback does nothing.
        tree = new TreePanel(area, false, ImageFactory.create(WidgetUtils.scale(400), WidgetUtils.scale(300), 0), this::openItems, () -> {
        }, true);
        // Folders stay visible so that tasks inside them can be reached.
        tree.setItemTypes(Set.of(type, ItemType.FOLDER));
        tree.expandToLevel(2);
        return area;
    }

    private void openItems(List<SavedItem> items) {
        okPressed();
    }

    @Override
    protected void okPressed() {
        // If the selection is empty or holds only folders, the result is null even though the
        // dialog closes with OK. With several tasks selected, only the first one counts.
        chosen = tree.getSelection().stream().filter(i -> !i.isFolder()).findFirst().orElse(null);
        super.okPressed();
    }
}
