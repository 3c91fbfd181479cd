package t3.eldanex.gui.intellishell.tab;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved form of one unit of a script tab: the unit, its number and whether its editor tab
 * was open and selected.
 */
class UnitEntry {

    final Map unitMap;
    final int unitNumber;
    final boolean tabOpen;
    final boolean selected;

    UnitEntry(Map unitMap, int unitNumber, boolean tabOpen, boolean selected) {
        this.unitMap = unitMap;
        this.unitNumber = unitNumber;
        this.tabOpen = tabOpen;
        this.selected = selected;
    }

    Map toMap() {
        Map map = new HashMap();
        map.put("unit", unitMap);
        map.put("unitNumber", unitNumber);
        map.put("tabOpen", tabOpen);
        map.put("selected", selected);
        return map;
    }

    static UnitEntry fromMap(Map map) {
        return new UnitEntry((Map) map.get("unit"), ((Number) map.get("unitNumber")).intValue(),
                Boolean.TRUE.equals(map.get("tabOpen")), Boolean.TRUE.equals(map.get("selected")));
    }
}
