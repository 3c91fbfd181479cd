package t3.utils.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only drop-down of values shown by their labels, which reports the chosen value.
 */
public class ChoiceCombo<T> extends Composite {

    private final Combo combo;
    private final Function<T, String> labels;
    private List<T> choices = new ArrayList<>();
    private Consumer<T> onChange;
    private boolean userChange;

    public ChoiceCombo(Composite parent, Function<T, String> labels) {
        super(parent, SWT.NONE);
        this.labels = labels;
        setLayout(new FillLayout());
        combo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.addListener(SWT.Selection, e -> changed(true));
    }

    public ChoiceCombo(Composite parent, List<T> choices, Function<T, String> labels) {
        this(parent, choices, null, labels);
    }

    public ChoiceCombo(Composite parent, List<T> choices, T selected, Function<T, String> labels) {
        this(parent, labels);
        setChoices(choices, selected);
    }

    public static <E extends Enum<E>> ChoiceCombo<E> create(Composite parent, Class<E> type, E selected, Function<E, String> labels) {
        return new ChoiceCombo<>(parent, Arrays.asList(type.getEnumConstants()), selected, labels);
    }

    /** Replaces the values and selects the given one (none when null or absent). */
    public void setChoices(List<T> values, T selected) {
        choices = new ArrayList<>(values);
        combo.setItems(choices.stream().map(labels).toArray(String[]::new));
        int index = choices.indexOf(selected);
        if (index >= 0) {
            combo.select(index);
            changed(false);
        }
    }

    /** The chosen value, or null when none is chosen. */
    public T getSelection() {
        int index = combo.getSelectionIndex();
        return index < 0 ? null : choices.get(index);
    }

    /** Called with the value whenever the choice changes. */
    public void setOnChange(Consumer<T> onChange) {
        this.onChange = onChange;
    }

    /** While the change callback runs: true when the user made the change, not the code. */
    public boolean isUserChange() {
        return userChange;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        combo.setEnabled(enabled);
    }

    private void changed(boolean byUser) {
        if (onChange != null) {
            userChange = byUser;
            try {
                onChange.accept(getSelection());
            } finally {
                userChange = false;
            }
        }
    }
}
