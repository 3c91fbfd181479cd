/*
 * A node in a tree of target tables, each holding the column mappings for its rows and the child
 * tables found at a dotted path in its documents. bind walks the tree first, creating each
 * SqlTable and its columns, including a link column on non-root tables when one is named. map then
 * writes one row for a document and recurses into each child for every element found at the
 * child's path. copyInto, toMap and loadFrom rebuild the same tree of fields and children.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.sqlnosql.tosql.SqlType;
import t3.sqlnosql.tosql.TypedValue;
import t3.utils.document.Field2;
import t3.utils.sqlexport.model.MongoTypes;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlIdentifierKind;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.model.SqlValue;

/**
 * A target table: its column mappings, and the tables for the embedded documents or arrays found at
 * a path of its rows' documents.
 */
public class TableMapping extends MappingNode
{
    /** The key under which element rows get the value of an array of plain values. */
    static final String VALUE = "value";

    private String name;
    private final String path;
    private final List<FieldMapping> fields = new ArrayList<>();
    private final List<TableMapping> children = new ArrayList<>();
    /**
     * Null until bind runs; map writes rows to it, so bind has to come first.
     */
    private SqlTable sqlTable;
    /**
     * Set only on non-root tables, and only when bind was given a link column name.
     */
    private SqlColumn parentColumn;

    public TableMapping(String name, String path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The path of the rows' documents within the parent table's documents; null for a root table. */
    public String getPath()
    {
        return path;
    }

    public List<FieldMapping> getFields()
    {
        return fields;
    }

    public List<TableMapping> getChildren()
    {
        return children;
    }

    public void addChild(TableMapping child)
    {
        child.setParent(this);
        children.add(child);
    }

    public SqlTable getSqlTable()
    {
        return sqlTable;
    }

    public boolean usesSequenceTable()
    {
        return fields.stream().anyMatch(f -> f instanceof AutoIncrementMapping);
    }

    /** Builds the target tables of this table and its children; problems go to messages. */
    public void bind(List messages, String linkColumn)
    {
        sqlTable = new SqlTable(name);
        // Reset so that binding again without a link column drops one made by an earlier bind.
        parentColumn = null;
        // A root table has no parent, so it never gets a link column.
        if (linkColumn != null && getParent() != null) {
            parentColumn = sqlTable.createColumn(linkColumn, SqlType.STRING, null);
            sqlTable.addColumn(parentColumn);
        }
        for (FieldMapping field : fields) {
            field.bind(sqlTable);
            // Columns follow the order of the field mappings, after the link column.
            field.bindSequence(messages);
        }
        // A table without columns is reported in messages, not rejected, and its children are
        // still bound.
        if (sqlTable.getColumns().isEmpty()) messages.add("Table " + name + " has no columns");
        children.forEach(c -> c.bind(messages, linkColumn));
    }

    /** All tables of the mapping, this one first. */
    public List<TableMapping> getAllTables()
    {
        List<TableMapping> all = new ArrayList<>(List.of(this));
        children.forEach(c -> all.addAll(c.getAllTables()));
        return all;
    }

    /** Writes the rows of a document; parentId is the _id of the document it is embedded in. */
    void map(SqlRecordSession rs, Map<String, ?> document, Object parentId) throws Exception
    {
        List<SqlValue> values = new ArrayList<>();
        // The link value comes first, matching the link column that bind adds first.
        if (parentColumn != null) values.add(SqlValue.of(new TypedValue(SqlType.STRING, parentId), parentColumn));
        for (FieldMapping field : fields) {
            Object value = valueAt(document, field.getFieldName());
            // Each field is read at its dotted path and wrapped with a field type derived from the
            // kind of the runtime value; a missing path gives null.
            values.addAll(field.nextValue(rs, new Field2(field.getFieldName(), MongoTypes.toFieldType(SqlIdentifierKind.of(value)), value)).getValues());
        }
        rs.addRow(sqlTable, values);
        // The id passed down is the root document's _id at every depth: a grandchild receives the
        // same id its parent received, not an id of the embedded document.
        Object id = parentId != null ? parentId : document.get("_id");
        for (TableMapping child : children) {
            Object value = valueAt(document, child.path);
            // A list gives one row per element, a single non-null value gives one row, and null or
            // a missing path gives none. Non-map elements are wrapped under VALUE, so the value
            // column of an array table finds them.
            for (Object element : value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value)) {
                child.map(rs, element instanceof Map ? (Map) element : Collections.singletonMap(VALUE, element), id);
            }
        }
    }

    static Object valueAt(Map<String, ?> document, String path)
    {
        Object value = document;
        // A null path returns the document itself, and any step through a non-map gives null. For
        // example, "a.b" on {a:{b:5}} gives 5, and on {a:3} gives null.
        for (String key : path == null ? new String[0] : path.split("\\.")) {
            value = value instanceof Map ? ((Map) value).get(key) : null;
        }
        return value;
    }

    @Override
    public MappingNode copyNode()
    {
        return copyInto(new TableMapping(name, path));
    }

    protected TableMapping copyInto(TableMapping copy)
    {
        // attachTo sets the parent and adds the field to the copy. The bound table and link column
        // are not copied, so the copy needs its own bind.
        fields.forEach(f -> f.copyMapping().attachTo(copy));
        children.forEach(c -> copy.addChild((TableMapping) c.copyNode()));
        return copy;
    }

    @Override
    protected Map toMap()
    {
        Map result = new HashMap();
        result.put("name", name);
        result.put("path", path);
        List fieldMaps = new ArrayList();
        fields.forEach(f -> fieldMaps.add(f.toMap()));
        result.put("fields", fieldMaps);
        List childMaps = new ArrayList();
        children.forEach(c -> childMaps.add(c.toMap()));
        result.put("children", childMaps);
        return result;
    }

    protected TableMapping loadFrom(Map source)
    {
        ((List<Map>) source.get("fields")).forEach(f -> FieldMapping.fromMap(this, f));
        ((List<Map>) source.get("children")).forEach(c -> addChild(new TableMapping((String) c.get("name"), (String) c.get("path")).loadFrom(c)));
        return this;
    }
}
