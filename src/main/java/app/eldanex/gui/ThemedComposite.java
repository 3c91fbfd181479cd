/*
 * A composite that takes the theme's alternate background when the dark theme is active at
 * construction; otherwise it keeps the default background.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;

public class ThemedComposite extends Composite
{
    public ThemedComposite(Composite parent, int style)
    {
        super(parent, style);
        if (Theme2.INSTANCE.isDark())
        {
            this.setBackground(Theme.getColor("alternate-background"));
        }
    }
}
