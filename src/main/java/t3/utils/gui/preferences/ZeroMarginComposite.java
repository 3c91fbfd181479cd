/*
 * Composite with no style bits whose layout starts from LayoutBuilder.fillDefaults, with no
 * spacing, no margins and two columns.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ZeroMarginComposite extends Composite
{
    public ZeroMarginComposite(final Composite parent)
    {
        super(parent, SWT.NONE);
        // The layout data is whatever the builder produces with no options set.
        setLayoutData(LayoutDataBuilder.create()
                .build());
        setLayout(LayoutBuilder.fillDefaults()
                .spacing(0, 0)
                .margins(0, 0, 0, 0)
                .margins(0, 0)
                .columns(2)
                .build()
        );
    }
}
