package t3.eldanex.gui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.DocumentConverter;
import t3.utils.query.model.QueryDescription;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shell.MongoShell;
import t3.utils.shell.schema.session.QueryProvider;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Builds a find query from a form: collection, conditions added field by field, projection, sort,
 * skip and limit. The query can be run or written into the script editor.
 */
public class VisualQueryBuilder extends Composite implements CopyOperation {

    private static final String[] OPERATORS = {"$eq", "$ne", "$gt", "$gte", "$lt", "$lte", "$regex", "$exists"};

    private final Supplier<QueryProvider> provider;
    private final Consumer<String> sync;
    private final Combo collections;
    private final Label message;
    private final Combo field;
    private final Combo operator;
    private final Text value;
    private final Text query;
    private final Text projection;
    private final Text sort;
    private final Spinner skip;
    private final Spinner limit;
    private final Label errors;
    private List<String> names = new ArrayList<>();
    private String database;
    private boolean useGetCollection = true;
    private boolean syncEnabled = true;

    private VisualQueryBuilder(Composite parent, Supplier<QueryProvider> provider, Runnable run, Consumer<String> insert,
            Consumer<String> sync, Runnable close) {
        super(parent, SWT.NONE);
        this.provider = provider;
        this.sync = sync;
        setLayout(LayoutBuilder.create().columns(2).margins(5, 5).build());
        new Label(this, SWT.NONE).setText("Collection:");
        collections = new Combo(this, SWT.READ_ONLY);
        collections.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        collections.addListener(SWT.Selection, e -> onCollectionSelected());
        message = new Label(this, SWT.NONE);
        message.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        Composite condition = new Composite(this, SWT.NONE);
        condition.setLayout(LayoutBuilder.fillDefaults().columns(4).build());
        condition.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        field = new Combo(condition, SWT.DROP_DOWN);
        field.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        operator = new Combo(condition, SWT.READ_ONLY);
        operator.setItems(OPERATORS);
        operator.select(0);
        value = new Text(condition, SWT.BORDER);
        value.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        button(condition, "Add", this::addCondition);
        query = text("Query:", SWT.MULTI | SWT.V_SCROLL);
        projection = text("Projection:", SWT.SINGLE);
        sort = text("Sort:", SWT.SINGLE);
        new Label(this, SWT.NONE).setText("Skip:");
        skip = spinner();
        new Label(this, SWT.NONE).setText("Limit:");
        limit = spinner();
        errors = new Label(this, SWT.WRAP);
        errors.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
        errors.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(LayoutBuilder.fillDefaults().columns(3).build());
        buttons.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        button(buttons, "Run", run);
        button(buttons, "Insert into script", () -> insert.accept(toQueryString(80)));
        button(buttons, "Close", close);
    }

    public static VisualQueryBuilder create(Composite parent, Supplier<QueryProvider> provider, Runnable run,
            Consumer<String> insert, Consumer<String> sync, Runnable close) {
        VisualQueryBuilder builder = new VisualQueryBuilder(parent, provider, run, insert, sync, close);
        CopyOperation.find(VisualQueryBuilder.class, new ParamMap("builder", builder));
        return builder;
    }

    /** The check item that shows and hides the builder of the editor. */
    public static ToolItem createToolItem(ToolBar toolBar, ShellQueryEditor editor) {
        ToolItem item = new ToolItem(toolBar, SWT.CHECK);
        item.setImage(IconLoader.load(IconName.VisualQueryBuilder));
        item.setText("Visual Query Builder");
        ShortcutHints.setToolTip(item, "Show the visual query builder", Action2.MAIN_MENU_COLLECTION_TOGGLE_VQB);
        item.addListener(SWT.Selection, e -> editor.toggleVisualQueryBuilder());
        return item;
    }

    private Text text(String label, int style) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER | style);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, (style & SWT.MULTI) != 0).hint(-1, (style & SWT.MULTI) != 0 ? 60 : -1).build());
        text.addListener(SWT.Modify, e -> changed());
        return text;
    }

    private Spinner spinner() {
        Spinner spinner = new Spinner(this, SWT.BORDER);
        spinner.setMaximum(Integer.MAX_VALUE);
        spinner.addListener(SWT.Modify, e -> changed());
        return spinner;
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
    }

    private void changed() {
        if (syncEnabled) {
            sync.accept(toQueryString(80));
        }
    }

    /** Adds the field condition of the form to the query document. */
    private void addCondition() {
        if (field.getText().isBlank()) {
            return;
        }
        String condition = MongoShell.quote(field.getText()) + ": {" + operator.getText() + ": "
                + (value.getText().isBlank() ? "null" : value.getText()) + "}";
        String current = query.getText().trim();
        query.setText(current.isEmpty() || current.equals("{}") ? "{" + condition + "}"
                : current.substring(0, current.lastIndexOf('}')) + ", " + condition + "}");
    }

    private void onCollectionSelected() {
        String collection = getCollection();
        QueryProvider fields = provider.get();
        if (collection.isEmpty() || fields == null || database == null) {
            return;
        }
        CompletableFuture.supplyAsync(() -> fields.listFields(database, collection))
                .thenAccept(list -> WidgetUtils.runIfAlive(field, () -> field.setItems(list.toArray(new String[0]))));
        changed();
    }

    private String getCollection() {
        int index = collections.getSelectionIndex();
        return index < 0 ? "" : names.get(index);
    }

    /**
     * The query in shell syntax, with no closing ";": the editor keeps a statement's own semicolons. Chained calls go
     * on new lines when the line gets wider than width.
     */
    public String toQueryString(int width) {
        String name = getCollection();
        StringBuilder text = new StringBuilder(useGetCollection || !name.matches("[A-Za-z_$][\\w$]*")
                ? "db.getCollection(" + MongoShell.quote(name) + ")" : "db." + name);
        List<String> calls = new ArrayList<>();
        String find = ".find(" + blankToEmpty(query.getText());
        calls.add(find + (projection.getText().isBlank() ? ")" : ", " + projection.getText().trim() + ")"));
        if (!sort.getText().isBlank()) {
            calls.add(".sort(" + sort.getText().trim() + ")");
        }
        if (skip.getSelection() > 0) {
            calls.add(".skip(" + skip.getSelection() + ")");
        }
        if (limit.getSelection() > 0) {
            calls.add(".limit(" + limit.getSelection() + ")");
        }
        boolean wrap = text.length() + String.join("", calls).length() > width;
        calls.forEach(call -> text.append(wrap ? "\n    " : "").append(call));
        return text.toString();
    }

    private static String blankToEmpty(String json) {
        return json.isBlank() ? "{}" : json.trim();
    }

    public void setTabWidth(int width) {
        query.setTabs(width);
    }

    public void reset() {
        clear();
        names = new ArrayList<>();
        collections.removeAll();
        message.setText("");
    }

    public void clear() {
        boolean sync = syncEnabled;
        syncEnabled = false;
        for (Text text : new Text[] {query, projection, sort, value}) {
            text.setText("");
        }
        skip.setSelection(0);
        limit.setSelection(0);
        errors.setText("");
        syncEnabled = sync;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUseGetCollection(boolean useGetCollection) {
        this.useGetCollection = useGetCollection;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public void load(QueryDescription description) {
        query.setText(blankToEmpty(description.getQueryText()));
        projection.setText(description.hasProjection() ? DocumentConverter.toJson(description.getProjectionDocument()) : "");
        sort.setText(description.hasSort() ? DocumentConverter.toJson(description.getSortDocument()) : "");
        skip.setSelection(description.getSkip());
        limit.setSelection(description.getLimit());
    }

    public void showErrors(List<String> list) {
        errors.setText(String.join("\n", list));
        layout(true);
    }

    public void setCollectionMessage(String text) {
        message.setText(text);
        layout(true);
    }

    /** The collections to choose from: namespace to name. */
    public void setCollections(Map<String, String> byNamespace) {
        names = new ArrayList<>(byNamespace.values());
        names.sort(String::compareTo);
        collections.setItems(names.toArray(new String[0]));
        message.setText("");
    }

    public void selectCollection(String name) {
        int index = names.indexOf(name);
        if (index < 0 && !name.isEmpty()) {
            names.add(name);
            collections.add(name);
            index = names.size() - 1;
        }
        collections.select(index);
        onCollectionSelected();
    }

    public void selectFirstCollection() {
        if (!names.isEmpty()) {
            collections.select(0);
            onCollectionSelected();
        }
    }

    @Override
    public PropertyBag getState() {
        State state = new State();
        state.put("query", query.getText());
        state.put("projection", projection.getText());
        state.put("sort", sort.getText());
        return state;
    }

    /** The form texts of a builder, put back into the builder given as "builder". */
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
            return "VisualQueryBuilder";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            VisualQueryBuilder builder = (VisualQueryBuilder) params.get("builder");
            builder.query.setText((String) getOrDefault("query", ""));
            builder.projection.setText((String) getOrDefault("projection", ""));
            builder.sort.setText((String) getOrDefault("sort", ""));
            return builder;
        }
    }
}
