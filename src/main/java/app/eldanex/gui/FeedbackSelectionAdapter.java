/*
 * Handles the feedback toolbar button: it hides the toolbar tooltip, logs the click under the
 * FEEDBACK id, then opens the feedback URL from WebLinks with the system's default program.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;
import t3.utils.online.WebLinks;

class FeedbackSelectionAdapter extends SelectionAdapter
{
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.FEEDBACK.getId());
        Program.launch(WebLinks.getInstance().getFeedbackUrl());
    }
}
