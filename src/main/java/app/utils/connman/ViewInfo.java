package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * A view as the server lists it: its name, the collection or view it reads and its pipeline.
 */
public class ViewInfo
{
	public String			name;

	public String			viewOn;

	public List<Document>	pipeline	= new ArrayList<>();

	public Document			options		= new Document();

	/**
	 * Reads an entry of listCollections ({name, type: "view", options: {viewOn, pipeline}})
	 */
	public static ViewInfo fromDocument(final Document info)
	{
		final ViewInfo view = new ViewInfo();
		view.name = info.getString("name");
		final Document options = info.get("options", new Document());
		view.viewOn = options.getString("viewOn");
		view.pipeline = new ArrayList<>(options.getList("pipeline", Document.class, List.of()));
		if (options.containsKey("collation")) view.options.put("collation", options.get("collation"));
		return view;
	}

	/**
	 * The listCollections form that fromDocument reads
	 */
	public Document toDocument()
	{
		final Document options = new Document(this.options).append("viewOn", viewOn).append("pipeline", pipeline);
		return new Document("name", name).append("type", "view").append("options", options);
	}

	public static ViewInfo fromDefinition(final ViewDefinition definition)
	{
		final ViewInfo view = new ViewInfo();
		view.name = definition.name;
		view.viewOn = definition.sourceName;
		view.pipeline = new ArrayList<>(definition.pipeline);
		view.options.putAll(definition.options);
		return view;
	}

	public ViewDefinition toDefinition()
	{
		final ViewDefinition definition = new ViewDefinition();
		definition.name = name;
		definition.sourceName = viewOn;
		definition.pipeline = new ArrayList<>(pipeline);
		definition.options.putAll(options);
		return definition;
	}
}
