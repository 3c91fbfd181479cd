/*
 * Links a tab to its page; control stays null until the dialog has called the page's
 * createControl.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.widgets.Composite;

class PreferenceTabEntry
{
    public PreferenceTabEntry(final PreferenceTab tab, final PreferencePage page)
    {
        this.tab = tab;
        this.page = page;
    }

    final PreferenceTab tab;
    final PreferencePage page;

    Composite control = null;
}
