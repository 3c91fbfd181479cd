/*
 * Holds a unit's source, its list of targets, its scan options and an insertion mode that defaults
 * to INSERT, and converts all of them to and from a map. copy rebuilds the unit from that map
 * instead of sharing fields, so the copy gets its own targets list.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The definition of a reschema unit: a source, how it is read and reshaped, the targets and how
 * documents go into them.
 */
public class RemoveAllListener {
	private SourceSpec source;
	private final List<TargetSpec> targets = new ArrayList<>();
	private ScanOptions options = new ScanOptions();
	private InsertionMode insertionMode = InsertionMode.INSERT;

	public RemoveAllListener(SourceSpec source, TargetSpec target)
	{
		this.source = source;
		// A null target starts the unit with no targets; fromMap relies on this before adding its
		// own.
		if (target != null)
			targets.add(target);
	}

	public SourceSpec getSource()
	{
		return source;
	}

	public void setSource(SourceSpec source)
	{
		this.source = source;
	}

	public List<TargetSpec> getTargets()
	{
		// Returns the live list, so callers add and remove targets on it directly.
		return targets;
	}

	public ScanOptions getOptions()
	{
		return options;
	}

	public InsertionMode getInsertionMode()
	{
		return insertionMode;
	}

	public void setInsertionMode(InsertionMode insertionMode)
	{
		this.insertionMode = insertionMode;
	}

	public RemoveAllListener copy()
	{
		return fromMap(toMap());
	}

	public Map<String, Object> toMap()
	{
		// Map.of is immutable and rejects null values, so the result is wrapped in a HashMap; the
		// mode is stored by its name.
		return new HashMap<>(Map.of("source", source.toMap(), "targets", targets.stream().map(TargetSpec::toMap).collect(Collectors.toList()),
				"options", options.toMap(), "insertionMode", insertionMode.name()));
	}

	public static RemoveAllListener fromMap(Map map)
	{
		var definition = new RemoveAllListener(SourceSpec.fromMap((Map) map.get("source")), null);
		for (var target : (List<Map>) map.get("targets"))
			definition.targets.add(TargetSpec.fromMap(target));
		definition.options = ScanOptions.fromMap((Map) map.get("options"));
		// valueOf throws IllegalArgumentException when the stored name matches no constant, so
		// renaming a mode breaks maps written before the rename.
		definition.insertionMode = InsertionMode.valueOf((String) map.get("insertionMode"));
		return definition;
	}
}
