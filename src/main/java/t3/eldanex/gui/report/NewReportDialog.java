/*
 * Lays out a two-column form of labelled text fields, plus a read-only combo that lists the
 * database's collections followed by its views. On OK it copies every trimmed field into values,
 * checks the input and confirms only when all checks pass. The getters read values, so they answer
 * only after OK has been pressed. getSkip and getLimit parse their text again on each call.
 */
package t3.eldanex.gui.report;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Asks for the settings of a new report on a collection or view of a database: its name, the
 * query, projection, sort, skip and limit, and the template, format and schedule it is made with.
 */
public class NewReportDialog extends BaseDialog {

    /**
     * Each label's index sets its starting text in createDialogArea, so the first three must stay
     * the JSON fields and the next two the numeric ones.
     */
    private static final String[] FIELDS = {"Query", "Projection", "Sort", "Skip", "Limit", "Template", "Format", "Schedule"};

    private final Connection3 connection;
    private final String databaseName;
    /**
     * Text fields keyed by their FIELDS label; the name field is kept apart in name.
     */
    private final Map<String, Text> fields = new HashMap<>();
    /**
     * Filled from the widgets in okPressed under the FIELDS labels, plus Name and Collection.
     */
    private final Map<String, String> values = new HashMap<>();
    private Text name;
    private Combo collection;

    public NewReportDialog(Shell parentShell, Connection3 connection, String databaseName) {
        super(parentShell);
        this.connection = connection;
        this.databaseName = databaseName;
        setDialogTitle("New Report");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite form = new Composite(area, SWT.NONE);
        form.setLayout(new GridLayout(2, false));
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        name = text(form, "Name", "");
        new Label(form, SWT.NONE).setText("Collection:");
        collection = new Combo(form, SWT.READ_ONLY);
        collection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        connection.getCollectionNames(databaseName, false).forEach(collection::add);
        connection.getViews(databaseName).forEach(v -> collection.add(v.name));
        // query, projection and sort start empty ({}), skip and limit at 0
        for (int i = 0; i < FIELDS.length; i++) {
            // Template, Format and Schedule start empty; for example, index 3 (Skip) fails i < 3
            // and passes i < 5, so it starts at "0".
            fields.put(FIELDS[i], text(form, FIELDS[i], i < 3 ? "{}" : i < 5 ? "0" : ""));
        }
        return area;
    }

    private static Text text(Composite form, String label, String value) {
        new Label(form, SWT.NONE).setText(label + ":");
        Text text = new Text(form, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 360;
        text.setLayoutData(data);
        text.setText(value);
        return text;
    }

    @Override
    protected void okPressed() {
        fields.forEach((field, text) -> values.put(field, text.getText().trim()));
        values.put("Name", name.getText().trim());
        // The combo is read-only, so its text is empty until a collection or view is chosen, and
        // the blank check rejects that.
        values.put("Collection", collection.getText());
        try {
            if (StringUtils.isAnyBlank(getReportName(), getCollectionName())) {
                throw new IllegalArgumentException("Enter a name and choose a collection.");
            }
            for (String json : new String[] {getQuery(), getProjection(), getSort()}) {
                // Document.parse only checks the text here, throwing for anything that is not a
                // JSON document; the parsed result is discarded.
                Document.parse(json);
            }
            // getSkip and getLimit throw NumberFormatException for empty or non-numeric text such
            // as "ten", and the catch handles that like the other failures.
            if (getSkip() < 0 || getLimit() < 0) {
                throw new IllegalArgumentException("Skip and limit must not be negative.");
            }
        } catch (RuntimeException e) {
            // Every failure shows its message and returns before super.okPressed is reached.
            MessageDialogs.showError(getShell(), "New Report", e.getMessage());
            return;
        }
        super.okPressed();
    }

    public String getReportName() {
        return values.get("Name");
    }

    public String getCollectionName() {
        return values.get("Collection");
    }

    public String getQuery() {
        return values.get("Query");
    }

    public String getProjection() {
        return values.get("Projection");
    }

    public String getSort() {
        return values.get("Sort");
    }

    public int getSkip() {
        return Integer.parseInt(values.get("Skip"));
    }

    public int getLimit() {
        return Integer.parseInt(values.get("Limit"));
    }

    public String getTemplate() {
        return values.get("Template");
    }

    public String getFormat() {
        return values.get("Format");
    }

    public String getSchedule() {
        return values.get("Schedule");
    }
}
