/*
 * Opens the telemetry help link in the system's default handler when the page's "Learn more" link
 * is clicked; the page reference is not used.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class LearnMoreListener extends SelectionAdapter {
    final GeneralPreferencesPage page;

    LearnMoreListener(final GeneralPreferencesPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        Program.launch(HelpLinks.TELEMETRY.getUrl());
    }
}
