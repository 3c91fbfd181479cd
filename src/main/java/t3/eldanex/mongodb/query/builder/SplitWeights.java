/*
 * Builds a MongoDB filter, projection and sort from rows of widgets and reports each one as JSON.
 * Three Part panels share the field-name list and the listener switch of the outer composite.
 * Every edit in a row lays out the composite again and, while listeners are enabled, sends that
 * part's JSON to its consumer. applyRequest goes the other way: it clears all rows and rebuilds
 * them from a request, and acceptsRequest tells beforehand whether a request fits the row form.
 * Saved state stores the three JSON strings and restores them through applyRequest.
 */
package t3.eldanex.mongodb.query.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import t3.utils.DocumentConverter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.document.DocumentSample;
import t3.utils.query.model.QueryDescription;
import t3.utils.settings.SettingsKey;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Visual query builder of a collection tab: the query, projection and sort are built from rows of
 * field, operator and value, and each change is reported to the tab as JSON. The field lists come
 * from sample documents of the collection.
 */
public class SplitWeights extends Composite implements CopyOperation {

    private static final String WEIGHTS = "weights";
    /**
     * A new query row starts with the first operator. A Part knows it is the query part, with a
     * value column, by identity with this array.
     */
    private static final String[] OPERATORS = {"$eq", "$ne", "$gt", "$gte", "$lt", "$lte", "$in", "$nin", "$exists", "$regex"};

    private final Part queryPart;
    private final Part projectionPart;
    private final Part sortPart;
    /**
     * Field names offered in every field combo. setSampleDocuments replaces the list, and it is
     * read when a row is added or when updateFieldList runs.
     */
    private List<String> fields = new ArrayList<>();
    /**
     * When false, edits still trigger a layout but no part's consumer is called.
     */
    private boolean listenersEnabled = true;

    /** One part of the query: its rows and how they turn into JSON. */
    public class Part {
        private final Composite rows;
        private final String[] operators;
        private final Consumer<String> listener;

        Part(String title, String[] operators, Consumer<String> listener) {
            this.operators = operators;
            this.listener = listener;
            Group group = new Group(SplitWeights.this, SWT.NONE);
            group.setText(title);
            group.setLayout(LayoutBuilder.create().build());
            group.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            rows = new Composite(group, SWT.NONE);
            // Query rows have four columns (field, operator, value, remove button), while
            // projection and sort rows have three because they have no value. toJson reads the
            // controls in groups of the same width.
            rows.setLayout(LayoutBuilder.fillDefaults().columns(operators == OPERATORS ? 4 : 3).build());
            rows.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            Button add = new Button(group, SWT.PUSH);
            add.setText("Add");
            add.addListener(SWT.Selection, e -> {
                // A new row starts with an empty field, so toJson skips it until a name is typed.
                addRow("", operators[0], "");
                changed();
            });
        }

        private void addRow(String field, String operator, String value) {
            Combo name = new Combo(rows, SWT.DROP_DOWN);
            name.setItems(fields.toArray(String[]::new));
            name.setText(field);
            name.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(120, SWT.DEFAULT).build());
            Combo op = new Combo(rows, SWT.DROP_DOWN | SWT.READ_ONLY);
            op.setItems(operators);
            op.setText(operator);
            // Only query rows get a value text, so rows of the other parts stay three controls
            // wide.
            Text text = operators == OPERATORS ? new Text(rows, SWT.BORDER) : null;
            if (text != null) {
                text.setText(value);
                text.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(120, SWT.DEFAULT).build());
                text.addModifyListener(e -> changed());
            }
            Button remove = new Button(rows, SWT.PUSH);
            remove.setText("x");
            // Removing a row disposes every one of its controls, which keeps the remaining
            // children in whole groups for toJson.
            remove.addListener(SWT.Selection, e -> {
                name.dispose();
                op.dispose();
                if (text != null) {
                    text.dispose();
                }
                remove.dispose();
                changed();
            });
            // Listeners are attached after the initial texts are set, so filling a row from
            // applyRequest reports nothing.
            name.addModifyListener(e -> changed());
            op.addListener(SWT.Selection, e -> changed());
        }

        private void changed() {
            SplitWeights.this.layout(true, true);
            if (listenersEnabled) {
                listener.accept(toJson());
            }
        }

        public void updateFieldList() {
            for (var control : rows.getChildren()) {
                // Only editable combos hold field names; read-only ones are operator choices and
                // keep their items.
                if (control instanceof Combo combo && (combo.getStyle() & SWT.READ_ONLY) == 0) {
                    String text = combo.getText();
                    // The typed text is saved before setItems and restored after it, so a name
                    // that is not in the list survives.
                    combo.setItems(fields.toArray(String[]::new));
                    combo.setText(text);
                }
            }
        }

        /**
         * Disposes the rows without calling changed, so no consumer hears of it.
         */
        private void clear() {
            for (var control : rows.getChildren()) {
                control.dispose();
            }
        }

        String toJson() {
            Document document = new Document();
            var controls = rows.getChildren();
            int width = operators == OPERATORS ? 4 : 3;
            // Rows with a blank field are skipped. A later row with the same field replaces an
            // earlier one, because Document is a map.
            for (int i = 0; i + width <= controls.length; i += width) {
                String field = ((Combo) controls[i]).getText().trim();
                String op = ((Combo) controls[i + 1]).getText();
                if (field.isEmpty()) {
                    continue;
                }
                if (width == 3) {
                    // Include or ascending gives 1, descending gives -1 and exclude gives 0. For
                    // example, sort rows age/descending and name/ascending give {"age": -1,
                    // "name": 1}.
                    document.put(field, op.equals(operators[0]) ? 1 : operators == SORTS ? -1 : 0);
                } else {
                    Object value = parseValue(((Text) controls[i + 2]).getText());
                    // $eq keeps the bare value and other operators nest it, so the row age, $gt,
                    // 30 gives {"age": {"$gt": 30}}.
                    document.put(field, op.equals("$eq") ? value : new Document(op, value));
                }
            }
            return DocumentConverter.toJson(document);
        }
    }

    private static final String[] PROJECTIONS = {"include", "exclude"};
    private static final String[] SORTS = {"ascending", "descending"};

    private SplitWeights(Composite parent, Consumer<String> onQuery, Consumer<String> onProjection,
                         Consumer<String> onSort, Runnable onRun) {
        super(parent, SWT.BORDER);
        setLayout(LayoutBuilder.create().build());
        queryPart = new Part("Query", OPERATORS, onQuery);
        projectionPart = new Part("Projection", PROJECTIONS, onProjection);
        sortPart = new Part("Sort", SORTS, onSort);
        Button run = new Button(this, SWT.PUSH);
        run.setText("Run");
        run.addListener(SWT.Selection, e -> onRun.run());
    }

    public static SplitWeights create(Composite parent, Consumer<String> onQuery, Consumer<String> onProjection,
                                      Consumer<String> onSort, Runnable onRun) {
        SplitWeights builder = new SplitWeights(parent, onQuery, onProjection, onSort, onRun);
        // Passes the new builder under the key "builder", which is the key State.createComponent
        // reads to restore saved rows into it.
        CopyOperation.find(SplitWeights.class, new ParamMap("builder", builder));
        return builder;
    }

    @Override
    public PropertyBag getState() {
        // The state holds the current JSON of the three parts, not the widgets.
        State state = new State();
        state.put("query", getQueryText());
        state.put("projection", getProjectionText());
        state.put("sort", getSortText());
        return state;
    }

    /** The rows of a builder, put back into the builder given as "builder". */
    public static class State extends PropertyBag {

        public State() {
        }

        State(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "SplitWeights";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            SplitWeights builder = (SplitWeights) params.get("builder");
            // No database or collection is needed here. A missing key defaults to an empty
            // document, so an empty state restores as no rows.
            builder.applyRequest(QueryDescription.forCollection(null, null)
                    .withQuery((String) getOrDefault("query", "{}"), (String) getOrDefault("projection", "{}"))
                    .withSort((String) getOrDefault("sort", "{}")));
            return builder;
        }
    }

    public static int[] readWeights(SettingsKey key, int first, int second) {
        // Stored weights are used only when exactly two are present. Otherwise, for example for a
        // missing entry or {3}, the defaults {first, second} are returned.
        int[] weights = key.getWeights(WEIGHTS);
        return weights != null && weights.length == 2 ? weights : new int[] {first, second};
    }

    public static void writeWeights(SettingsKey key, int[] weights) {
        key.putWeights(WEIGHTS, weights);
    }

    private static Object parseValue(String text) {
        try {
            // Parses the text as a JSON value by wrapping it in a document, so "30" gives a number
            // and "\"x\"" gives a string. Text that fails to parse is kept as the raw string.
            return Document.parse("{v: " + text + "}").get("v");
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static String valueJson(Object value) {
        String json = new Document("v", value).toJson();
        // Keeps what follows the first colon and drops the closing brace, so {"v": 30} gives 30.
        // The key has no colon, so the first colon is the separator.
        return json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
    }

    public void setListenersEnabled(boolean enabled) {
        listenersEnabled = enabled;
    }

    public void setSampleDocuments(DocumentSample sample) {
        // Existing rows keep their old items until updateFieldList is called on each part.
        fields = new ArrayList<>(sample.getFieldNames());
    }

    public Part getQueryPanel() {
        return queryPart;
    }

    public Part getProjectionPanel() {
        return projectionPart;
    }

    public Part getSortPanel() {
        return sortPart;
    }

    public String getQueryText() {
        return queryPart.toJson();
    }

    public String getProjectionText() {
        return projectionPart.toJson();
    }

    public String getSortText() {
        return sortPart.toJson();
    }

    public void clear() {
        queryPart.clear();
        projectionPart.clear();
        sortPart.clear();
        layout(true, true);
    }

    /** Whether the builder can show the request: plain field conditions, 0/1 projection, ±1 sort. */
    public boolean acceptsRequest(QueryDescription request, String database, String collection) {
        for (Object value : request.getFilterDocument().values()) {
            // A filter value that is a document must hold exactly one key from OPERATORS. {"$gt":
            // 1, "$lt": 5} and {"$elemMatch": ...} are refused, while plain values always fit.
            if (value instanceof Document d && (d.size() != 1 || !List.of(OPERATORS).contains(d.keySet().iterator().next()))) {
                return false;
            }
        }
        // Every projection and sort value must be a Number, because applyRequest casts them.
        return request.getProjectionDocument().values().stream().allMatch(v -> v instanceof Number)
                && request.getSortDocument().values().stream().allMatch(v -> v instanceof Number);
    }

    public void applyRequest(QueryDescription request) {
        // Rebuilding bypasses changed, so consumers are not told of the new rows.
        clear();
        for (Map.Entry<String, Object> e : request.getFilterDocument().entrySet()) {
            if (e.getValue() instanceof Document d) {
                // Only the first key of the nested document is read; acceptsRequest checks that it
                // is the only one.
                String op = d.keySet().iterator().next();
                queryPart.addRow(e.getKey(), op, valueJson(d.get(op)));
            } else {
                queryPart.addRow(e.getKey(), "$eq", valueJson(e.getValue()));
            }
        }
        request.getProjectionDocument().forEach((field, v) ->
                projectionPart.addRow(field, ((Number) v).intValue() == 0 ? PROJECTIONS[1] : PROJECTIONS[0], ""));
        request.getSortDocument().forEach((field, v) ->
                sortPart.addRow(field, ((Number) v).intValue() < 0 ? SORTS[1] : SORTS[0], ""));
        layout(true, true);
    }
}
