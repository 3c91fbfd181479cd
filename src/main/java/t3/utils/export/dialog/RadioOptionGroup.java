/*
 * A composite that lays out radio options and receives each one through addOption as that option
 * is built, attaching the group's shared handler to the option's listeners.
 */
package t3.utils.export.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

public class RadioOptionGroup extends Composite {

    private List radioOptions = new ArrayList();

    // Keeps exactly one option of the group checked
    private Consumer selectionHandler = opt -> {
        // Clears every option, then checks the given one: with A, B and C and B passed, all three
        // go unchecked and B ends checked.
        for (Object other : radioOptions) {
            ((RadioOption) other).setChecked(false);
        }
        ((RadioOption) opt).setChecked(true);
    };

    public RadioOptionGroup(Composite parent, int style) {
        super(parent, style);
        buildLayout(parent);
    }

    private void buildLayout(Composite parent) {
        // Options added to the group are laid out inside it.
        setLayout(LayoutBuilder.create().spacing(20, 20).build());
        setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
    }

    void addOption(RadioOption option) {
        radioOptions.add(option);
        option.addListener(selectionHandler::accept);
    }

}
