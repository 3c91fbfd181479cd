/*
 * A named find query from the export wizard. Its query settings come from FindQuerySource, and its
 * name is kept alongside them when saved and restored.
 */
package t3.utils.export.sources;

import java.util.Map;

import t3.utils.export.source.FindQuerySource;

/**
 * A find query picked in the export wizard; its connection is set once the wizard finishes.
 */
public class FindQuery extends FindQuerySource {

    private final String name;

    public FindQuery(String database, String collection, String name, String query, String projection, String sort,
            int skip, int limit, boolean allowDiskUse, String collation) {
        // The connection id starts as null; the query is tied to a connection later.
        super(null, database, collection, query, projection, sort, skip, limit, allowDiskUse, collation);
        this.name = name;
    }

    public FindQuery(Map map) {
        super(map);
        // A map saved without "name" restores with a null name.
        name = (String) map.get("name");
    }

    public String getName() {
        return name;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("name", name);
        return map;
    }
}
