package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import t3.utils.ObservableModel;
import t3.utils.TableListener;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The masking mapping of a unit: the field tree of the source collection with the rules of each
 * field. It tells its listeners about every change of a field unless events are switched off.
 */
public class SourceCollectionRef implements FieldListener, ObservableModel {
    private final MaskingField root;
    private boolean inPlace;
    private boolean valid = true;
    private boolean eventsEnabled = true;
    private final List<TableListener> listeners = new CopyOnWriteArrayList<>();

    /** Builds the tree from a sampled collection: one rule (not masked) per type seen in a field or its array elements. */
    public SourceCollectionRef(SqlIdentifier collection) {
        this(new MaskingField(null, collection));
        addColumns(root, collection);
    }

    private SourceCollectionRef(MaskingField root) {
        this.root = root;
        root.map = this;
        root.getDescendants().forEach(f -> f.setFieldListener(this));
    }

    private void addColumns(MaskingField parent, SqlIdentifier identifier) {
        if (identifier.getTable() == null) {
            return;
        }
        for (SqlIdentifier column : identifier.getTable().getColumns()) {
            MaskingField field = new MaskingField(parent, column);
            field.setFieldListener(this);
            if (column.getKinds().isEmpty()) {
                field.getRules().add(new MaskingRule(SqlIdentifierKind.FIELD));
            }
            column.getKinds().forEach(kind -> field.getRules().add(new MaskingRule(kind)));
            column.getElementKinds().stream().filter(k -> !column.getKinds().contains(k))
                    .forEach(kind -> field.getRules().add(new MaskingRule(kind)));
            parent.getChildren().add(field);
            addColumns(field, column);
        }
    }

    public MaskingField getRoot() {
        return root;
    }

    /** The fields (not the root) whose values are masked. */
    public List<MaskingField> getMaskedFields() {
        return root.getDescendants().stream().skip(1).filter(MaskingField::isEnabled).collect(Collectors.toList());
    }

    public int getMaskedFieldCount() {
        return getMaskedFields().size();
    }

    public void enableInPlace() {
        inPlace = true;
        notifyListeners();
    }

    public void disableInPlace() {
        inPlace = false;
        notifyListeners();
    }

    public boolean isValid() {
        return valid;
    }

    public void markValid() {
        valid = true;
        notifyListeners();
    }

    public void markInvalid() {
        valid = false;
        notifyListeners();
    }

    /** While off, changes are not passed on; switching on passes one change. */
    public void setEventsEnabled(boolean enabled) {
        eventsEnabled = enabled;
        if (enabled) {
            notifyListeners();
        }
    }

    /** Runs the change on each field with events off, then passes one change. */
    public static void applyToFields(List<MaskingField> fields, Consumer<MaskingField> change) {
        SourceCollectionRef map = fields.isEmpty() ? null : fields.get(0).getMap();
        if (map != null) {
            map.eventsEnabled = false;
        }
        try {
            fields.forEach(change);
        } finally {
            if (map != null) {
                map.setEventsEnabled(true);
            }
        }
    }

    public SourceCollectionRef copy() {
        return fromMap(toMap());
    }

    /** A copy of the mapping for a source collection of another name. */
    public static SourceCollectionRef fromMapping(SourceCollectionRef mapping, String collectionName) {
        Map map = mapping.toMap();
        Map rootMap = new HashMap((Map) map.get("root"));
        rootMap.put("name", collectionName);
        map.put("root", rootMap);
        return fromMap(map);
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("root", root.toMap());
        map.put("inPlace", inPlace);
        return map;
    }

    public static SourceCollectionRef fromMap(Map map) {
        SourceCollectionRef ref = new SourceCollectionRef(MaskingField.fromMap(null, (Map) map.get("root")));
        ref.inPlace = Boolean.TRUE.equals(map.get("inPlace"));
        return ref;
    }

    @Override
    public void onFieldChanged(MaskingField field) {
        field.getDescendants().forEach(f -> f.setFieldListener(this));
        notifyListeners();
    }

    @Override
    public void addListener(TableListener listener) {
        Objects.requireNonNull(listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(TableListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyListeners() {
        if (eventsEnabled) {
            listeners.forEach(l -> l.onChange(this));
        }
    }
}
