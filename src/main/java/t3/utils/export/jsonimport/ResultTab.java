/*
 * Displays the outcome of a scheduled task in a read-only, wrapping, scrolling text tab titled
 * after the task. The factory sets the tab title and builds the text. The tab is not persistent
 * and reports only its kind as state.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.schedule.ScheduledTask;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.tabs.ImportTabState;
import t3.utils.export.tabs.XmlExporter;
import t3.utils.state.PropertyBag;

/**
 * Shows the result of a task run; it is not kept across sessions.
 */
public class ResultTab extends t3.utils.ao.tabs.TabContent implements XmlExporter {

    private ResultTab(Composite parent, String text) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().build());
        Text result = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
        result.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        result.setText(text);
    }

    public static ResultTab create(Composite parent, DTabItem tab, Connection3 connection, ScheduledTask task, Object result) {
        tab.setText("Result of " + task.getName());
        // A null connection gives just the result; otherwise the connection name and a blank line
        // come first. String concatenation turns a null result into "null".
        return new ResultTab(parent, (connection == null ? "" : connection.getConnectionName() + "\n\n") + result);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public PropertyBag getState() {
        ImportTabState state = new ImportTabState();
        state.put("kind", "result");
        return state;
    }
}
