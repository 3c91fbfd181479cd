package t3.utils.sqlexport.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a sampled collection schema: the collection itself (with its source), or a field with
 * the kinds of values seen in it, a sample value, and the fields of its documents or array
 * elements.
 */
public class SqlIdentifier {
    private final Object source;
    private final String name;
    private final SqlIdentifierKind kind;
    private final Set<SqlIdentifierKind> kinds = EnumSet.noneOf(SqlIdentifierKind.class);
    private final Set<SqlIdentifierKind> elementKinds = EnumSet.noneOf(SqlIdentifierKind.class);
    private SqlTableDef table;
    private Object sample;

    public SqlIdentifier(Object source, String name, SqlIdentifierKind kind) {
        this.source = source;
        this.name = name;
        this.kind = kind;
    }

    public SqlIdentifier(Object source, String name, SqlTableDef table) {
        this(source, name, SqlIdentifierKind.OBJECT);
        this.table = table;
    }

    public Object getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public SqlIdentifierKind getKind() {
        return kind;
    }

    /** The kinds of the values seen, without null. */
    public Set<SqlIdentifierKind> getKinds() {
        return kinds;
    }

    /** The kinds of the array elements seen. */
    public Set<SqlIdentifierKind> getElementKinds() {
        return elementKinds;
    }

    /** The fields of the documents (or document array elements) seen; null when there were none. */
    public SqlTableDef getTable() {
        return table;
    }

    /** The first value seen that is not null. */
    public Object getSample() {
        return sample;
    }

    void observe(Object value) {
        SqlIdentifierKind k = SqlIdentifierKind.of(value);
        if (k != SqlIdentifierKind.NULL) kinds.add(k);
        if (sample == null) sample = value;
        if (value instanceof Map) {
            observeDocument((Map) value);
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                elementKinds.add(SqlIdentifierKind.of(element));
                if (element instanceof Map) observeDocument((Map) element);
            }
        }
    }

    /** Records the fields and values of a document of this node. */
    public void observeDocument(Map<String, ?> document) {
        if (table == null) table = new SqlTableDef();
        table.observe(document);
    }
}
