/*
 * Holds the chosen source connection and shows it in a label beside a button that opens the
 * connection manager's picker. A pick first updates the field and label and then calls onChange,
 * so the consumer can already read the new value through getConnection. Cancelling the picker
 * returns null and changes nothing. setConnection called from outside does not call onChange.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import app.utils.connman.SqlOperation;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Shows the MongoDB connection a migration reads from and lets the user pick another one.
 */
class SourceSelector extends Composite {
    private final Label name;
    private Connection3 connection;

    SourceSelector(Composite parent, Consumer<Connection3> onChange) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        name = new Label(this, SWT.NONE);
        name.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Button change = new Button(this, SWT.PUSH);
        change.setText("Change...");
        change.addListener(SWT.Selection, e -> {
            Connection3 picked = ConnectionManager.getInstance().pickConnection(getShell(), null, false, true, SqlOperation.OTHER);
            if (picked != null) {
                setConnection(picked);
                onChange.accept(picked);
            }
        });
        // Starting with no connection makes the label show the placeholder text from the first
        // layout on.
        setConnection(null);
    }

    void setConnection(Connection3 connection) {
        this.connection = connection;
        // The field is updated even when the label is already disposed, so getConnection stays
        // current after the widget is gone.
        if (!name.isDisposed()) name.setText(connection == null ? "No connection selected" : connection.getConnectionName());
    }

    Connection3 getConnection() {
        return connection;
    }
}
