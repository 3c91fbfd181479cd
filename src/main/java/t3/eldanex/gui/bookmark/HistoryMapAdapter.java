/*
 * Lets the generic ItemAdapter read and rename raw item maps as loaded from a settings file,
 * taking the name from "name" or, failing that, "folder"; HistoryStore uses it to make names
 * unique when upgrading old files.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Strings;

import java.util.Map;

import t3.utils.ItemAdapter;

class HistoryMapAdapter extends ItemAdapter<Map> {
	final HistoryStore owner;
	
	HistoryMapAdapter(HistoryStore owner){
		super();
		this.owner = owner;
	}

	@Override
	protected String readParentId(Map map) {
		if ( map.containsKey("parentId")) {
			String rawValue = (String) map.get("parentId");
			// A missing, null or empty parentId gives the inherited defaultParentId.
			return Strings.isNullOrEmpty(rawValue)? defaultParentId : rawValue;
		}
		else
			return defaultParentId;

	}
	
	@Override
	protected String readItemName(Map map) {
		if ( map.containsKey("name")) {
			return (String) map.get("name");
		}
		if ( map.containsKey("folder")) {
			return (String) map.get("folder");
		}
		
		return "";
	}
	
	@Override
	protected void setItemName(Map itemMap, String newName) {
		// Writes to the same key readItemName would read; a map with neither key is left
		// unchanged.
		if ( itemMap.containsKey("name")) {
			itemMap.put("name", newName);
		}
		else if ( itemMap.containsKey("folder")) {
			itemMap.put("folder", newName);
		}
	}

}
