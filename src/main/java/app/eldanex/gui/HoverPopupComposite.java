package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite holding the link of a hover popup.
 */
public class HoverPopupComposite extends Composite {
    /**
     * Parent object owning this composite.
     */
    final HoverPopup popup;

    /**
     * Create a composite.
     *
     * @param p      The hover popup.
     * @param parent Parent widget.
     * @param flags  Widget creation flags.
     */
    public HoverPopupComposite(HoverPopup p, Composite parent, int flags) {
        // Only stores a back reference to the popup. The composite adds no behaviour beyond a
        // plain Composite.
        super(parent, flags);
        popup = p;
    }
}
