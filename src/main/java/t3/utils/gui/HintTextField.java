package t3.utils.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A one-line text field that shows its initial value as a hint while it is empty.
 */
public class HintTextField extends Composite {

    private final Text text;
    private final String initialValue;

    public HintTextField(Composite parent, String initialValue) {
        super(parent, SWT.NONE);
        this.initialValue = initialValue;
        setLayout(new FillLayout());
        text = new Text(this, SWT.BORDER | SWT.SINGLE);
        if (initialValue != null) {
            text.setMessage(initialValue);
        }
    }

    public void setText(String value) {
        text.setText(value == null ? "" : value);
    }

    /** The text, or empty when the field is empty. */
    public Optional<String> getValue() {
        return text.getText().isEmpty() ? Optional.empty() : Optional.of(text.getText());
    }

    public String getInitialValue() {
        return initialValue;
    }

    public void addChangeListener(TextChangeListener listener) {
        text.addModifyListener(e -> listener.textChanged());
    }

    @Override
    public boolean setFocus() {
        return text.setFocus();
    }
}
