package t3.utils.docking;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The program's split pane, a {@link SashForm}.
 */
public class SplitPane extends SashForm {

    public SplitPane(Composite parent, int style) {
        super(parent, style);
    }
}
