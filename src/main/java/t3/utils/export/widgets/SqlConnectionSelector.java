/*
 * Shows the chosen SQL connection's name beside Select and Clear buttons. Both buttons report to
 * one listener, which tells them apart by the event detail. setConnection and clear only change
 * the label.
 */
package t3.utils.export.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.ConnectionItem;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Shows the SQL connection of an import with buttons to choose one (event detail 0) or clear it
 * (detail 1).
 */
public class SqlConnectionSelector extends Composite {

    public static final int SELECT = 0;
    public static final int CLEAR = 1;

    private final Label name;

    public SqlConnectionSelector(Composite parent, SelectionListener listener) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().margins(0, 0).columns(3).build());
        name = new Label(this, SWT.NONE);
        name.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        button("Select...", SELECT, listener);
        button("Clear", CLEAR, listener);
        clear();
    }

    /**
     * Each button forwards its click as a new SelectionEvent. The event's widget is this selector,
     * not the button, and its detail is SELECT or CLEAR.
     */
    private void button(String text, int detail, SelectionListener listener) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> {
            Event event = new Event();
            event.widget = this;
            event.display = getDisplay();
            event.detail = detail;
            // widgetSelected is called directly, so the listener runs synchronously within the
            // button click.
            listener.widgetSelected(new SelectionEvent(event));
        });
    }

    public void setConnection(ConnectionItem connection) {
        // connection must not be null.
        name.setText(connection.getName());
        layout();
    }

    /**
     * Doesn't notify the listener; only a click on the Clear button does.
     */
    public void clear() {
        name.setText("No SQL connection selected");
        layout();
    }
}
