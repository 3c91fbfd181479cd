/*
 * Shows a label with the chosen table and a "Choose table..." button whose clicks go straight to
 * the caller's listener. The label starts with a placeholder and can be reset to it.
 */
package t3.utils.export.widgets;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Shows the source table of a SQL import with a button to choose another.
 */
public class SourceTableSelector extends Composite {

    private final Label location;

    public SourceTableSelector(Composite parent, SelectionListener listener) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
        setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        location = new Label(this, SWT.NONE);
        location.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Button choose = new Button(this, SWT.PUSH);
        choose.setText("Choose table...");
        choose.addSelectionListener(listener);
        // Sets the placeholder text before any table is chosen.
        clear();
    }

    public void setLocation(String database, String schema, String table) {
        // Blank parts are dropped before joining, so ("db", "", "orders") shows "db.orders".
        location.setText(Stream.of(database, schema, table).filter(StringUtils::isNotBlank).collect(Collectors.joining(".")));
        // Lays out again so the label, which grabs the spare width, fits the new text.
        layout();
    }

    public void clear() {
        location.setText("No table selected");
        layout();
    }
}
