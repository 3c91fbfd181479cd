package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * How a source is read: which documents (mode and limit, after the query) and the shape they get,
 * a $project stage that adds, renames, computes or drops fields.
 */
public class ScanOptions {
	private ScanMode mode = ScanMode.ALL;
	private int limit = 1000;
	private String query = "";
	private String projection = "";

	public ScanMode getMode()
	{
		return mode;
	}

	public void setMode(ScanMode mode)
	{
		this.mode = mode;
	}

	/** The number of documents read in any mode but ALL. */
	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public String getProjection()
	{
		return projection;
	}

	public void setProjection(String projection)
	{
		this.projection = projection;
	}

	/** The aggregation pipeline that reads and reshapes the source. */
	public List<Document> toPipeline()
	{
		var pipeline = new ArrayList<Document>();
		if (!query.isBlank())
			pipeline.add(new Document("$match", Document.parse(query)));
		switch (mode)
		{
		case FIRST -> pipeline.addAll(List.of(new Document("$sort", new Document("_id", 1)), new Document("$limit", limit)));
		case LAST -> pipeline.addAll(List.of(new Document("$sort", new Document("_id", -1)), new Document("$limit", limit)));
		case RANDOM -> pipeline.add(new Document("$sample", new Document("size", limit)));
		default -> { }
		}
		if (!projection.isBlank())
			pipeline.add(new Document("$project", Document.parse(projection)));
		return pipeline;
	}

	Map<String, Object> toMap()
	{
		return new HashMap<>(Map.of("mode", mode.name(), "limit", limit, "query", query, "projection", projection));
	}

	static ScanOptions fromMap(Map map)
	{
		var options = new ScanOptions();
		options.mode = ScanMode.valueOf((String) map.get("mode"));
		options.limit = ((Number) map.get("limit")).intValue();
		options.query = (String) map.get("query");
		options.projection = (String) map.get("projection");
		return options;
	}
}
