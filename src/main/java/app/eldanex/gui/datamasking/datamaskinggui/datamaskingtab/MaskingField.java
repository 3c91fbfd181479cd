package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * A node of a masking mapping: a field of the source documents, the paths it is found under, and
 * one masking rule per BSON type of its values. The root stands for the collection.
 */
public class MaskingField {
    private final MaskingField parent;
    SourceCollectionRef map;
    private SqlIdentifier identifier;
    private Set<String> paths = new LinkedHashSet<>();
    private Set<MaskingRule> rules = new LinkedHashSet<>();
    private final List<MaskingField> children = new ArrayList<>();
    private boolean masked = true;
    private FieldListener fieldListener;

    /** The field starts with its parent's listener; it is not added to the parent yet. */
    public MaskingField(MaskingField parent, SqlIdentifier identifier) {
        this.parent = parent;
        this.identifier = identifier;
        if (parent != null) {
            fieldListener = parent.fieldListener;
            paths.add(defaultPath());
        }
    }

    public MaskingField getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /** The mapping the root of this field belongs to. */
    public SourceCollectionRef getMap() {
        return parent == null ? map : parent.getMap();
    }

    public SqlIdentifier getIdentifier() {
        return identifier;
    }

    public MaskingField withIdentifier(SqlIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getName() {
        return identifier.getName();
    }

    /** Dotted paths of the values this field masks; arrays on the way are walked element by element. */
    public Set<String> getPaths() {
        return paths;
    }

    /** Replaces the paths, or with keep adds them to the current ones. */
    public MaskingField withPaths(Set<String> paths, boolean keep) {
        if (!keep) {
            this.paths = new LinkedHashSet<>();
        }
        this.paths.addAll(paths);
        return this;
    }

    /** Falls back to the path given by the parent and the name, then tells the listener. */
    public MaskingField refresh() {
        if (paths.isEmpty() && parent != null) {
            paths.add(defaultPath());
        }
        notifyChanged();
        return this;
    }

    private String defaultPath() {
        String parentPath = parent.isRoot() ? "" : parent.getPaths().stream().findFirst().orElse(parent.getName());
        return parentPath.isEmpty() ? getName() : parentPath + "." + getName();
    }

    public Set<MaskingRule> getRules() {
        return rules;
    }

    public MaskingField setRules(Set<MaskingRule> rules) {
        this.rules = rules;
        return this;
    }

    /** The rule for a value of this kind: the one of its type, else one for any type. */
    public MaskingRule findRule(SqlIdentifierKind kind) {
        MaskingRule any = null;
        for (MaskingRule rule : rules) {
            if (rule.getMongoType() == kind) {
                return rule;
            }
            if (rule.getMongoType() == SqlIdentifierKind.FIELD) {
                any = rule;
            }
        }
        return any;
    }

    public List<MaskingField> getChildren() {
        return children;
    }

    public void addChild(MaskingField child, boolean masked) {
        child.masked = masked;
        children.add(child);
        notifyChanged();
    }

    public void removeChild(MaskingField child) {
        children.remove(child);
        notifyChanged();
    }

    public boolean isMasked() {
        return masked;
    }

    /** Masked and with a rule that changes something. */
    public boolean isEnabled() {
        return masked && rules.stream().anyMatch(r -> r.getMaskingType() != MaskingType.NOT_MASKED);
    }

    public void setFieldListener(FieldListener fieldListener) {
        this.fieldListener = fieldListener;
    }

    public void notifyChanged() {
        if (fieldListener != null) {
            fieldListener.onFieldChanged(this);
        }
    }

    /** A copy of this field and its descendants; the copy has the same parent. */
    public MaskingField copy() {
        return fromMap(parent, toMap());
    }

    /** This field and all fields below it, parents first. */
    public List<MaskingField> getDescendants() {
        List<MaskingField> all = new ArrayList<>();
        all.add(this);
        children.forEach(c -> all.addAll(c.getDescendants()));
        return all;
    }

    Map toMap() {
        Map map = new HashMap();
        map.put("name", getName());
        map.put("masked", masked);
        map.put("paths", new ArrayList<>(paths));
        map.put("rules", rules.stream().map(MaskingRule::toMap).collect(Collectors.toList()));
        map.put("children", children.stream().map(MaskingField::toMap).collect(Collectors.toList()));
        return map;
    }

    static MaskingField fromMap(MaskingField parent, Map map) {
        MaskingField field = new MaskingField(parent, new SqlIdentifier(null, (String) map.get("name"),
                parent == null ? SqlIdentifierKind.OBJECT : SqlIdentifierKind.FIELD));
        field.masked = (Boolean) map.get("masked");
        field.paths = new LinkedHashSet<>((List<String>) map.get("paths"));
        for (Object rule : (List) map.get("rules")) {
            field.rules.add(MaskingRule.fromMap((Map) rule));
        }
        for (Object child : (List) map.get("children")) {
            field.children.add(fromMap(field, (Map) child));
        }
        return field;
    }
}
