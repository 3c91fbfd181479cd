/*
 * A single contribution that knows how to add itself to an SWT menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

interface MenuEntry
{
    void addTo(final Menu menu);
}
