package t3.eldanex.gui.reschema;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Where a reschema unit writes: a connection and database, and a collection (blank: the source's
 * database or collection name).
 */
public class TargetSpec {
	private UUID id;
	private String database = "";
	private String collection = "";

	public TargetSpec()
	{
	}

	public TargetSpec(UUID id, String database, String collection)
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

	/** The database written to for the source. */
	String databaseFor(SourceSpec source)
	{
		return database == null || database.isBlank() ? source.getDatabase() : database;
	}

	/** The collection written to for the source. */
	String collectionFor(SourceSpec source)
	{
		return collection == null || collection.isBlank() ? source.getCollection() : collection;
	}

	Map<String, Object> toMap()
	{
		var map = new HashMap<String, Object>();
		map.put("connectionId", id == null ? null : id.toString());
		map.put("database", database);
		map.put("collection", collection);
		return map;
	}

	static TargetSpec fromMap(Map map)
	{
		var id = (String) map.get("connectionId");
		return new TargetSpec(id == null ? null : UUID.fromString(id), (String) map.get("database"), (String) map.get("collection"));
	}
}
