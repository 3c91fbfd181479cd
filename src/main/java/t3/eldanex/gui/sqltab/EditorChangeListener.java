package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * An edit of the SQL text makes the plan on the Explain tab out of date.
 */
class EditorChangeListener implements ModifyListener {

    final SqlTabPanel panel;

    EditorChangeListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void modifyText(ModifyEvent e) {
        panel.explainMode = false;
    }
}
