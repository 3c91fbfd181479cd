/*
 * Builds a tree of table mappings for a MongoDB collection from its sampled schema, then binds the
 * target tables and maps documents into rows. The constructor walks the schema recursively.
 * Embedded documents of a single kind become prefixed columns under version 0 and child tables
 * otherwise, arrays always become child tables, and every other field becomes a typed value
 * column. bind must run before mapDocument, because it creates the tables and columns that row
 * values refer to. The writers, flags, target database and version are carried into copies and
 * into the map form written by toMap and read by fromMap.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.tosql.SqlType;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;
import t3.utils.sqlexport.model.SqlTableDef;
import t3.utils.sqlexport.writers.SqlWriter;

/**
 * The mapping of a collection to a root table and the tables of its embedded arrays (and, with
 * version 1, of its embedded documents; version 0 flattens them into columns).
 */
public class MongoMapping extends TableMapping
{
    private final MongoCollection source;
    private final String targetDatabase;
    /**
     * Version 0 flattens embedded documents into columns of the same table; any other value gives
     * them child tables.
     */
    private final int version;
    private final List<SqlWriter> writers = new ArrayList<>();
    private final Set<MappingFlag> flags = EnumSet.noneOf(MappingFlag.class);

    public MongoMapping(String tableName, MongoCollection source, String targetDatabase, int version)
    {
        super(tableName, null);
        this.source = source;
        this.targetDatabase = targetDatabase;
        this.version = version;
        // When the source or its schema is null, as in copyNode and fromMap, the mapping starts
        // with no fields; copyInto or loadFrom fills them in.
        if (source != null && source.getSchema() != null) addColumns(this, source.getSchema(), "", "");
    }

    /**
     * path is the dotted document path so far, and prefix is the column-name prefix. For example,
     * under version 0 a field address holding {city} gives a ValueMapping for "address.city" in a
     * column named "address_city".
     */
    private void addColumns(TableMapping table, SqlTableDef def, String path, String prefix)
    {
        for (SqlIdentifier field : def.getColumns()) {
            String fieldPath = path + field.getName();
            String column = prefix + field.getName();
            Set<SqlIdentifierKind> kinds = field.getKinds();
            // Only a field whose kinds are exactly OBJECT and which has a nested schema is
            // expanded. Mixed kinds, such as OBJECT with STRING, fall to the last branch and
            // become one column.
            if (kinds.equals(Set.of(SqlIdentifierKind.OBJECT)) && field.getTable() != null) {
                if (version == 0) {
                    addColumns(table, field.getTable(), fieldPath + ".", column + "_");
                } else {
                    // Child table names chain the parent's name: field address under table users
                    // gives users_address. Its fields are read relative to the embedded document,
                    // so path and prefix restart empty.
                    TableMapping child = new TableMapping(table.getName() + "_" + column, fieldPath);
                    table.addChild(child);
                    addColumns(child, field.getTable(), "", "");
                }
            } else if (kinds.equals(Set.of(SqlIdentifierKind.ARRAY))) {
                TableMapping child = new TableMapping(table.getName() + "_" + column, fieldPath);
                table.addChild(child);
                // Arrays whose elements are all objects get a column per object field. Any other
                // array gets one column named VALUE, matching the key under which TableMapping.map
                // wraps non-map elements.
                if (field.getTable() != null && field.getElementKinds().equals(Set.of(SqlIdentifierKind.OBJECT))) {
                    addColumns(child, field.getTable(), "", "");
                } else {
                    new ValueMapping(VALUE, VALUE, typeOf(field.getElementKinds())).attachTo(child);
                }
            } else {
                new ValueMapping(fieldPath, column, typeOf(kinds)).attachTo(table);
            }
        }
    }

    /** The column type for the kinds of values seen: text unless they are all of one number, date or boolean kind. */
    static SqlType typeOf(Set<SqlIdentifierKind> kinds)
    {
        // NULL is ignored, so a field that was only ever null becomes STRING. Each later check
        // asks whether every remaining kind lies in the allowed set, so numbers widen from INT32
        // to INT64 to DOUBLE. For example, {INT32, NULL} gives INT32, {INT32, DOUBLE} gives DOUBLE
        // and {INT32, STRING} gives STRING.
        Set<SqlIdentifierKind> k = EnumSet.noneOf(SqlIdentifierKind.class);
        k.addAll(kinds);
        k.remove(SqlIdentifierKind.NULL);
        if (k.isEmpty()) return SqlType.STRING;
        if (Set.of(SqlIdentifierKind.INT32).containsAll(k)) return SqlType.INT32;
        if (Set.of(SqlIdentifierKind.INT32, SqlIdentifierKind.INT64).containsAll(k)) return SqlType.INT64;
        if (Set.of(SqlIdentifierKind.INT32, SqlIdentifierKind.INT64, SqlIdentifierKind.DOUBLE).containsAll(k)) return SqlType.DOUBLE;
        // DECIMAL128 does not combine with other number kinds: {DECIMAL128, INT32} falls through
        // to STRING.
        if (Set.of(SqlIdentifierKind.DECIMAL128).containsAll(k)) return SqlType.DECIMAL;
        if (Set.of(SqlIdentifierKind.BOOLEAN).containsAll(k)) return SqlType.BOOLEAN;
        if (Set.of(SqlIdentifierKind.DATE).containsAll(k)) return SqlType.DATETIME;
        return SqlType.STRING;
    }

    public MongoCollection getSource()
    {
        return source;
    }

    public String getTargetDatabase()
    {
        return targetDatabase;
    }

    public MongoMapping addWriter(SqlWriter writer)
    {
        writers.add(writer);
        return this;
    }

    public List<SqlWriter> getWriters()
    {
        return writers;
    }

    public MongoMapping addFlag(MappingFlag flag)
    {
        flags.add(flag);
        return this;
    }

    public boolean hasFlag(MappingFlag flag)
    {
        return flags.contains(flag);
    }

    /** Builds the target tables; the link column of embedded rows is named after the writer prefix. */
    public void bind(List messages)
    {
        // The link column name comes from the first writer's prefix: prefix "mg" gives
        // "mg_parent_id", and no writer or an empty prefix gives "parent_id". Without the flag,
        // null is passed and no table gets a link column.
        String p = writers.isEmpty() ? null : writers.get(0).getPrefix();
        String prefix = p == null || p.isEmpty() ? "" : p + "_";
        bind(messages, hasFlag(MappingFlag.LINK_OBJECTS_ON_PARENT) ? prefix + "parent_id" : null);
    }

    /** Writes the rows of a document of the collection. */
    public void mapDocument(SqlRecordSession rs, Map<String, ?> document) throws Exception
    {
        // A root document has no parent id, so TableMapping.map takes its _id for the rows of the
        // child tables.
        map(rs, document, null);
    }

    @Override
    public MappingNode copyNode()
    {
        // The copy gets a null source, so the constructor adds no columns and copyInto supplies
        // copies of the fields and children. Writers are rebuilt with the same format and prefix,
        // so the copy shares no open writer state.
        MongoMapping copy = new MongoMapping(getName(), null, targetDatabase, version);
        copy.flags.addAll(flags);
        writers.forEach(w -> copy.addWriter(new SqlWriter(w.getFormat()).setPrefix(w.getPrefix())));
        return copyInto(copy);
    }

    public MongoMapping copy()
    {
        return (MongoMapping) copyNode();
    }

    @Override
    public Map toMap()
    {
        Map result = super.toMap();
        result.put("targetDatabase", targetDatabase);
        result.put("version", version);
        result.put("flags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        // A null prefix is stored as an empty string; bind treats an empty prefix the same as a
        // missing one.
        result.put("writers", new ArrayList<>(writers.stream().map(w -> Map.of("format", w.getFormat().name(), "prefix", w.getPrefix() == null ? "" : w.getPrefix())).toList()));
        return result;
    }

    public static MongoMapping fromMap(Map source)
    {
        // Expects the keys written by toMap, with the version stored as an Integer. loadFrom then
        // rebuilds the fields and child tables.
        MongoMapping mapping = new MongoMapping((String) source.get("name"), null, (String) source.get("targetDatabase"), (Integer) source.get("version"));
        ((List<String>) source.get("flags")).forEach(f -> mapping.addFlag(MappingFlag.valueOf(f)));
        ((List<Map>) source.get("writers")).forEach(w -> mapping.addWriter(new SqlWriter(SqlFormat.valueOf((String) w.get("format"))).setPrefix((String) w.get("prefix"))));
        mapping.loadFrom(source);
        return mapping;
    }
}
