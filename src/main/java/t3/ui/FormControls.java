package t3.ui;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;

/**
 * Builds form rows: a label followed by the control a builder makes in the same row.
 */
public final class FormControls {
    private FormControls() {
    }

    /**
     * Adds a row to the parent and runs the builder in it before returning.
     *
     * @return the control the builder made
     */
    public static Control addLabeledControl(Composite parent, String label, Function<Composite, Control> builder) {
        Composite row = new Composite(parent, SWT.NONE);
        row.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label text = new Label(row, SWT.NONE);
        text.setText(label);
        text.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        return builder.apply(row);
    }
}
