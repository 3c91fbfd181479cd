/*
 * Starts query generation on the panel when the generate button is selected.
 */
package t3.eldanex.gui.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AskListener extends SelectionAdapter {
    final AiHelperPanel panel;

    AskListener(AiHelperPanel panel2) {
        panel = panel2;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        panel.askOpenAI();
    }
}
