/*
 * Builds a panel that fills its parent grid cell and shows one left-aligned, vertically centred
 * label saying there are no active licenses. All layout and text are fixed in the constructor, and
 * the panel holds no state.
 */
package t3.common.license.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

class NoActiveLicensesPanel extends Composite {
    public NoActiveLicensesPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults()
                .equalWidth(false)
                .build());
        setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(4, 4)
                .grab(true, true)
                .build());

        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .grab(false, false)
                .build());
        label.setText("There are no active licenses");
    }
}
