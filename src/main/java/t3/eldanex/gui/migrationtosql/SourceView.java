package t3.eldanex.gui.migrationtosql;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.sqlnosql.b.ConnectionSettings;

/**
 * Shows the SQL connection a migration writes to, or that it writes script files.
 */
class SourceView extends Label {

    SourceView(Composite parent) {
        super(parent, SWT.NONE);
        clear();
    }

    @Override
    protected void checkSubclass() {
    }

    void setSettings(ConnectionSettings settings) {
        setText(settings.getName() + " (" + settings.getDetails() + ")");
    }

    void clear() {
        setText("None: SQL script files are written to the folder below");
    }
}
