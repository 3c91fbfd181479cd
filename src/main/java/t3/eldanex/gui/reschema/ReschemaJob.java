/*
 * Holds an identified, ordered list of reschema unit definitions and converts it to and from a
 * plain map, with each definition converting itself through its own copy, toMap and fromMap.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A reschema job: the unit definitions run together.
 */
public class ReschemaJob {
	private final UUID id;
	private final List<RemoveAllListener> definitions;

	public ReschemaJob()
	{
		this(UUID.randomUUID(), new ArrayList<>());
	}

	public ReschemaJob(UUID id, List<RemoveAllListener> definitions)
	{
		this.id = id;
		// Copies the given list, so later changes to the caller's list don't reach the job.
		this.definitions = new ArrayList<>(definitions);
	}

	public UUID getId()
	{
		return id;
	}

	public List<RemoveAllListener> getDefinitions()
	{
		// Returns the live list, so edits made through it change the job itself.
		return definitions;
	}

	public void addDefinition(RemoveAllListener definition)
	{
		definitions.add(definition);
	}

	public void removeDefinition(RemoveAllListener definition)
	{
		definitions.remove(definition);
	}

	/** Same id, copied definitions. */
	public ReschemaJob copy()
	{
		return new ReschemaJob(id, definitions.stream().map(RemoveAllListener::copy).collect(Collectors.toList()));
	}

	public Map<String, Object> toMap()
	{
		// Map.of rejects null values, so the id must be set; wrapping the result in a HashMap
		// makes it mutable.
		return new HashMap<>(Map.of("id", id.toString(), "definitions", definitions.stream().map(RemoveAllListener::toMap).collect(Collectors.toList())));
	}

	public static ReschemaJob fromMap(Map map)
	{
		return new ReschemaJob(UUID.fromString((String) map.get("id")),
				((List<Map>) map.get("definitions")).stream().map(RemoveAllListener::fromMap).collect(Collectors.toList()));
	}
}
