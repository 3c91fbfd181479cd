package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.List;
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
		this.definitions = new ArrayList<>(definitions);
	}

	public UUID getId()
	{
		return id;
	}

	public List<RemoveAllListener> getDefinitions()
	{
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
}
