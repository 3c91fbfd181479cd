package t3.utils.widgets;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form whose sashes keep their width on high-resolution screens.
 */
public class DpiSashForm extends SashForm {

    private static final int SASH_WIDTH = 4;

    public DpiSashForm(final Composite parent, final int style) {
        super(parent, style);
        setSashWidth(Math.max(SASH_WIDTH, Math.round(SASH_WIDTH * getDisplay().getDPI().x / 96f)));
    }
}
