/*
 * Holds one unit's saved row and converts it to and from a map with the keys unit, number, tabOpen
 * and selected.
 */
package t3.utils.export.gui.incremental;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved row of a unit in the export tab's state.
 */
class UnitState {

    final Map unitMap;
    final int number;
    final boolean tabOpen;
    final boolean selected;

    UnitState(Map unitMap, int number, boolean tabOpen, boolean selected) {
        this.unitMap = unitMap;
        this.number = number;
        this.tabOpen = tabOpen;
        this.selected = selected;
    }

    Map toMap() {
        Map map = new HashMap();
        map.put("unit", unitMap);
        map.put("number", number);
        map.put("tabOpen", tabOpen);
        map.put("selected", selected);
        return map;
    }

    static UnitState fromMap(Map map) {
        // The number must be present as some Number, so a stored Long or Double works. A missing
        // or non-boolean tabOpen or selected reads as false.
        return new UnitState((Map) map.get("unit"), ((Number) map.get("number")).intValue(),
                Boolean.TRUE.equals(map.get("tabOpen")), Boolean.TRUE.equals(map.get("selected")));
    }
}
