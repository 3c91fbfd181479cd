/*
 * Shows a task as one read-only scrolling text, filled once when the panel is built: the title
 * line, then each description line, then a copy of the log. Entries logged later do not appear.
 */
package t3.utils.tasks.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.tasks.ProgressTask;

/** A read-only panel with a task's title, description and log. */
public class LogPanel extends Composite {

    public LogPanel(Composite parent, ProgressTask task) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        Text text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        StringBuilder sb = new StringBuilder(task.getTitle());
        task.getDescription().forEach(line -> sb.append('\n').append(line));
        task.getLog().forEach(line -> sb.append('\n').append(line));
        text.setText(sb.toString());
    }
}
