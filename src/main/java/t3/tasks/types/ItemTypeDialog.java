/*
 * Shows one radio button per task kind and keeps the kind of the button last selected, which the
 * caller reads through getChosenType once the dialog has closed. Folders are never offered. A kind
 * with a feature appears only when AppInfo.isFeatureVisible allows it, and a kind with no feature
 * always appears. EXPORT starts as the choice.
 */
package t3.tasks.types;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.schedule.model.ItemType;
import t3.utils.AppInfo;
import t3.utils.gui.icons.IconLoader;

/**
 * Asks which kind of task to create; kinds the licence lacks are not offered.
 */
public class ItemTypeDialog extends Dialog {
    private final List<ItemType> types = Arrays.stream(ItemType.values())
            .filter(t -> t != ItemType.FOLDER && (t.getAppFeature() == null || AppInfo.isFeatureVisible(t.getAppFeature())))
            .collect(Collectors.toList());
    private ItemType chosenType = ItemType.EXPORT;

    public ItemTypeDialog(Shell parent) {
        super(parent);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("New Task");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        for (ItemType type : types) {
            Button button = new Button(area, SWT.RADIO);
            // A single "&" would be read by SWT as a mnemonic marker, so it is doubled to show
            // literally.
            button.setText(type.getDescription().replace("&", "&&"));
            button.setImage(IconLoader.load(type.getIcon()));
            button.setSelection(type == chosenType);
            // A radio button fires Selection both when it is selected and when it loses selection,
            // so only the newly selected button's event may set the choice.
            button.addListener(SWT.Selection, e -> {
                if (button.getSelection()) chosenType = type;
            });
        }
        return area;
    }

    public ItemType getChosenType() {
        return chosenType;
    }
}
