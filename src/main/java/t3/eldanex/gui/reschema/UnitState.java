/*
 * Snapshot of one unit for saving: its definition map, its number, and whether its tab was open
 * and whether it was selected, converted to a map and back.
 */
package t3.eldanex.gui.reschema;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved form of a unit of a reschema tab.
 */
class UnitState {
	final Map definition;
	final int number;
	final boolean tabOpen;
	final boolean selected;

	UnitState(Map definition, int number, boolean tabOpen, boolean selected)
	{
		this.definition = definition;
		this.number = number;
		this.tabOpen = tabOpen;
		this.selected = selected;
	}

	Map<String, Object> toMap()
	{
		// Map.of rejects a null definition.
		return new HashMap<>(Map.of("definition", definition, "number", number, "tabOpen", tabOpen, "selected", selected));
	}

	static UnitState fromMap(Map map)
	{
		// All four keys must be present; a missing number or flag throws when unboxed.
		return new UnitState((Map) map.get("definition"), ((Number) map.get("number")).intValue(),
				(Boolean) map.get("tabOpen"), (Boolean) map.get("selected"));
	}
}
