package t3.utils.gui.preferences;

import static t3.utils.docking.LayoutBuilder.newEmptyLayout;
import static t3.utils.docking.LayoutDataBuilder.newFillData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Two-column container with no margins or spacing, so its children sit flush against its edges.
 */
public class ZeroMarginComposite extends Composite
{
    public ZeroMarginComposite(final Composite parent)
    {
        super(parent, SWT.NONE);
        setLayoutData(newFillData()
                .build());
        setLayout(newEmptyLayout()
                .spacing(0, 0)
                .margins(0, 0, 0, 0)
                .marginSize(0, 0)
                .columns(2)
                .build()
        );
    }
}
