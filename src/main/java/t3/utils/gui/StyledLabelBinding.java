package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Control;

/**
 * Binds a styled tooltip text to a control; apply changes the text.
 */
public class StyledLabelBinding {

    private final DescriptionTooltip tooltip;

    public StyledLabelBinding(Control control, StyledString text) {
        tooltip = new DescriptionTooltip(control);
        control.addDisposeListener(e -> tooltip.dispose());
        apply(text);
    }

    public void apply(StyledString text) {
        tooltip.setDescription(text, null);
    }
}
