/*
 * Contract for a preferences tab: build its control, refresh it and validate it. A null error
 * means the page passes.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.widgets.Composite;

public interface PreferencePage
{
    Composite createControl(Composite parent);

    default void refresh()
    {
    }

    default ValidationError validate()
    {
        return null;
    }

    default ValidationError validateFinal()
    {
        return null;
    }
}
