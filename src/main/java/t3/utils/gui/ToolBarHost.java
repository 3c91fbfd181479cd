package t3.utils.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes the busy spinners shown in tool bars and panels.
 */
public final class ToolBarHost {

    private ToolBarHost() {
    }

    public static Spinner createSpinner(Composite parent, int style, SpinnerSize size) {
        return new Spinner(parent, style, size);
    }
}
