/*
 * A plain SWT composite that also keeps the ToolbarOwner it was given at construction.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

public class OwnedComposite extends Composite
{
    final ToolbarOwner owner;
    public OwnedComposite(ToolbarOwner owner, Composite parent, int style)
    {
        super(parent, style);
        this.owner = owner;
    }
}
