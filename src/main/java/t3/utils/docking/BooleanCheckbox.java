package t3.utils.docking;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.TriState;

/**
 * A check box holding a {@link TriState}; the undetermined state shows as a greyed tick.
 */
public class BooleanCheckbox extends Composite {

    private final Button checkbox;

    public BooleanCheckbox(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().build());
        checkbox = new Button(this, SWT.CHECK);
        checkbox.addListener(SWT.Selection, e -> checkbox.setGrayed(false));
    }

    public Button getCheckbox() {
        return checkbox;
    }

    public TriState getValue() {
        return checkbox.getGrayed() ? TriState.UNDETERMINED : TriState.fromBoolean(checkbox.getSelection());
    }

    public void setValue(TriState value) {
        checkbox.setGrayed(value == TriState.UNDETERMINED);
        checkbox.setSelection(value != TriState.FALSE);
    }

    /** Called with the new value whenever the user changes it. */
    public void onChange(Consumer<TriState> listener) {
        checkbox.addListener(SWT.Selection, e -> listener.accept(getValue()));
    }
}
