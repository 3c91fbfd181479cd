/*
 * Immutable description of a source, made of a connection id and database and collection names,
 * converted to and from a map under the keys connectionId, database and collection.
 */
package t3.eldanex.gui.reschema;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The source collection (or view) of a reschema unit, on a saved connection.
 */
public class SourceSpec {
	private final UUID id;
	private final String database;
	private final String collection;

	public SourceSpec(UUID id, String database, String collection)
	{
		this.id = id;
		this.database = database;
		this.collection = collection;
	}

	/** The connection id. */
	public UUID getId()
	{
		return id;
	}

	public String getDatabase()
	{
		return database;
	}

	public String getCollection()
	{
		return collection;
	}

	Map<String, Object> toMap()
	{
		// A HashMap accepts a null id, which Map.of would reject; fromMap turns that null back
		// into a null id.
		var map = new HashMap<String, Object>();
		map.put("connectionId", id == null ? null : id.toString());
		map.put("database", database);
		map.put("collection", collection);
		return map;
	}

	static SourceSpec fromMap(Map map)
	{
		var id = (String) map.get("connectionId");
		return new SourceSpec(id == null ? null : UUID.fromString(id), (String) map.get("database"), (String) map.get("collection"));
	}

	@Override
	public String toString()
	{
		// The same "database.collection" form that SourceEditingSupport parses back.
		return database + "." + collection;
	}
}
