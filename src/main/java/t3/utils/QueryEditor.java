/*
 * Builds a two-column form of labelled fields for a find query's filter, projection, sort, limit,
 * skip and index hint, with an optional selection check box and Apply and Cancel buttons. The
 * applied array and appliedSelection hold the last accepted values: setValues and a successful
 * Apply record them through remember, and Cancel writes them back into the fields. Only filter,
 * projection and sort are checked, by parsing them as BSON documents, and refresh colours the ones
 * that fail.
 */
package t3.utils;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.query.model.QueryDescription;

/**
 * Editor for the parts of a find query (query, projection, sort, limit, skip, index hint) with
 * Apply and Cancel buttons; Apply runs its callback only when the JSON parts are valid.
 */
public class QueryEditor extends Composite {

    private final Text query;
    private final Text projection;
    private final Text sort;
    private final Text limit;
    private final Text skip;
    private final Text hint;
    private final Button selectionOnly;
    /**
     * Snapshot in the order query, projection, sort, limit text, skip text, hint. Until the first
     * remember all six are null, which Cancel turns into empty fields.
     */
    private String[] applied = new String[6];
    private boolean appliedSelection;

    /** When selectable, a check box offers to use only the selected documents. */
    public QueryEditor(Composite parent, boolean selectable, Runnable onApply, Runnable onCancel) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        // The fill layout data is set only under a GridLayout parent, since GridData has meaning
        // only to a GridLayout.
        if (parent.getLayout() instanceof GridLayout) {
            setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        query = field("Query", SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        projection = field("Projection", SWT.SINGLE);
        sort = field("Sort", SWT.SINGLE);
        limit = field("Limit", SWT.SINGLE);
        skip = field("Skip", SWT.SINGLE);
        hint = field("Index hint", SWT.SINGLE);
        selectionOnly = selectable ? new Button(this, SWT.CHECK) : null;
        if (selectionOnly != null) {
            selectionOnly.setText("Selected documents only");
            selectionOnly.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        Button apply = new Button(buttons, SWT.PUSH);
        apply.setText("Apply");
        apply.addListener(SWT.Selection, e -> {
            // Refresh runs first so invalid parts are marked even when Apply is refused. A refused
            // Apply leaves the snapshot alone, so a later Cancel still returns to the last
            // accepted values.
            refresh();
            if (getErrors().isEmpty()) {
                remember();
                onApply.run();
            }
        });
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.addListener(SWT.Selection, e -> {
            // Restoring through setValues also calls remember, which records the same snapshot
            // again. Limit and skip pass through toInt, so snapshot text such as "abc" or "-3"
            // comes back as an empty field.
            setValues(applied[0], applied[1], applied[2], toInt(applied[3]), toInt(applied[4]), applied[5], appliedSelection);
            refresh();
            onCancel.run();
        });
    }

    private Text field(String label, int style) {
        new Label(this, SWT.NONE).setText(label + ":");
        Text text = new Text(this, SWT.BORDER | style);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        if ((style & SWT.MULTI) != 0) {
            // A multi-line field is made three text lines tall.
            data.heightHint = text.getLineHeight() * 3;
        }
        text.setLayoutData(data);
        return text;
    }

    /** Shows the given values; they are also what Cancel returns to. */
    public void setValues(String query, String projection, String sort, int limit, int skip, String hint,
            boolean selectionState) {
        this.query.setText(StringUtils.defaultString(query));
        this.projection.setText(StringUtils.defaultString(projection));
        this.sort.setText(StringUtils.defaultString(sort));
        // A zero or negative limit or skip shows as an empty field.
        this.limit.setText(limit > 0 ? String.valueOf(limit) : "");
        this.skip.setText(skip > 0 ? String.valueOf(skip) : "");
        this.hint.setText(StringUtils.defaultString(hint));
        if (selectionOnly != null) {
            selectionOnly.setSelection(selectionState);
        }
        remember();
    }

    /** Shows a parsed query: its filter, projection, sort, skip and limit. */
    public void applyDescription(QueryDescription description) {
        // The hint and the check box keep their current values, and the snapshot is not updated,
        // so Cancel discards what this fills in.
        query.setText(StringUtils.defaultString(description.getQueryText()));
        projection.setText(description.hasProjection() ? DocumentConverter.toJson(description.getProjectionDocument()) : "");
        sort.setText(description.hasSort() ? DocumentConverter.toJson(description.getSortDocument()) : "");
        limit.setText(description.getLimit() > 0 ? String.valueOf(description.getLimit()) : "");
        skip.setText(description.getSkip() > 0 ? String.valueOf(description.getSkip()) : "");
    }

    private void remember() {
        // Query, projection, sort and hint are stored trimmed by their getters, while limit and
        // skip keep the raw field text.
        applied = new String[] {getQuery(), getProjection(), getSort(), limit.getText(), skip.getText(), getHint()};
        appliedSelection = getSelectionState();
    }

    /** The JSON parts that don't parse, with the parser's message. */
    public Map<QueryField, String> getErrors() {
        Map<QueryField, String> errors = new EnumMap<>(QueryField.class);
        check(errors, QueryField.QUERY, getQuery());
        check(errors, QueryField.PROJECTION, getProjection());
        check(errors, QueryField.SORT, getSort());
        return errors;
    }

    private static void check(Map<QueryField, String> errors, QueryField field, String json) {
        // Blank parts are not parsed and count as valid.
        if (StringUtils.isBlank(json)) {
            return;
        }
        try {
            Document.parse(json);
        } catch (RuntimeException e) {
            // Any runtime failure of Document.parse, such as a JSON syntax error, is recorded with
            // its message; the parsed document itself is not kept.
            errors.put(field, e.getMessage());
        }
    }

    /** Marks the invalid JSON parts in red, with the error as their tooltip. */
    public void refresh() {
        Map<QueryField, String> errors = getErrors();
        mark(query, errors.get(QueryField.QUERY));
        mark(projection, errors.get(QueryField.PROJECTION));
        mark(sort, errors.get(QueryField.SORT));
        layout(true, true);
    }

    private void mark(Text text, String error) {
        // A null colour returns the text to its default foreground, and a null tooltip removes the
        // tooltip.
        text.setForeground(error == null ? null : getDisplay().getSystemColor(SWT.COLOR_RED));
        text.setToolTipText(error);
    }

    public String getQuery() {
        return query.getText().trim();
    }

    public String getProjection() {
        return projection.getText().trim();
    }

    public String getSort() {
        return sort.getText().trim();
    }

    /** 0 when empty or not a number. */
    public int getLimit() {
        return toInt(limit.getText());
    }

    public int getSkip() {
        return toInt(skip.getText());
    }

    public String getHint() {
        return hint.getText().trim();
    }

    /** True when only the selected documents are to be used. */
    public boolean getSelectionState() {
        // Always false when the editor was built without the check box.
        return selectionOnly != null && selectionOnly.getSelection();
    }

    private static int toInt(String text) {
        try {
            // Negative numbers clamp to 0, and null, blank, non-numeric or out-of-int-range text
            // gives 0. For example, " 25 " gives 25.
            return Math.max(0, Integer.parseInt(StringUtils.trimToEmpty(text)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
