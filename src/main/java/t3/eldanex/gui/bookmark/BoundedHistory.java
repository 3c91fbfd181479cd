/*
 * Keeps a capacity-limited, time-ordered list of history items and writes it to a settings file
 * after each change. Subclasses supply the starting items, the file name and the map key. The list
 * is kept oldest-first, so the oldest entry is always at the front and is dropped first when the
 * list is over capacity. The search method returns a newest-first copy, filtered by text when some
 * is given.
 */
package t3.eldanex.gui.bookmark;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;
import t3.utils.settings.AppSettings;

public abstract class BoundedHistory {
	private static final int DEFAULT_CAPACITY = 100;

	private int capacity;
	
	private final List entries;
	
	protected abstract String getListKey();
	
	protected abstract String getFileName();
	
	protected abstract List getInitialItems();
	
	protected BoundedHistory() {
		// A null result becomes an empty ArrayList. The list is kept by reference, so it must be
		// modifiable.
		entries = Objects.requireNonNullElseGet(getInitialItems(), ArrayList::new);
		int userCapacity = AppSettings.getInstance().getMaxHistorySize();
		// A setting of zero or below falls back to 100.
		if (userCapacity <= 0) {
			userCapacity = DEFAULT_CAPACITY;
		}

		this.capacity = userCapacity;
		
		// Sorting before trimming makes trimHead drop the earliest timestamps. For example, with
		// 103 items and capacity 100, the three oldest go.
		sortByTime();
		trimHead();
	}
	
	public List getItems() {
		return Collections.unmodifiableList(entries);
	}
	
	public boolean add(HistoryItem newItem) {
		if ( newItem == null ) {
			return false;
		}
		
		// Removing equal entries first moves a re-added item to the end instead of duplicating it,
		// and may free a slot.
		entries.removeIf( (item) -> item.equals(newItem));
		// when full, drop the oldest entry
		if (entries.size() == capacity) {
			entries.remove(0);
		}

		// The save runs only when the append succeeds.
		return entries.add(newItem) && save();
	}
	
	public boolean removeItems(List itemsToRemove ) {
		if ( itemsToRemove == null || itemsToRemove.isEmpty()) {
			return false;
		}
		int removeCount = 0;
		for ( HistoryItem item : ( List<HistoryItem>) itemsToRemove ) {
			if ( entries.removeIf( i -> i.equals(item))) {
				removeCount++;
			}
		}
		
		// The count is per requested item, not per copy removed, so absent items cause this
		// warning.
		if ( removeCount != itemsToRemove.size() ) {
			Logger.warn("Triggered to remove " + itemsToRemove.size() + " item(s), actually removed " + removeCount + " item(s)");
		}
		
		// Nothing is written when no item matched.
		return removeCount > 0 && save();
	}
	
	public static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}
	
	private void sortByTime() {
		entries.sort(Comparator.comparing(HistoryItem::getTimestamp));
	}
	
	public List search(String searchText) {
		if (searchText == null) {
			return Collections.emptyList();
		}

		List<HistoryItem> list = new ArrayList<>(entries);
		// This sorts newest-first on a copy, so the stored list stays oldest-first.
		list.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));

		if (searchText.isEmpty()) {
			return list;
		}

		List filteredList = (List) list.stream().filter((item) -> {
			return item.containsText(searchText);
		}).collect(Collectors.toCollection(ArrayList::new));
		return filteredList;
	}
	
	public boolean clear() {
		entries.clear();
		return save();
	}
	
	private void trimTail() {
		while (entries.size() > capacity) {
			entries.remove(entries.size() - 1);
		}		
	}

	private void trimHead() {
		while (entries.size() > capacity) {
			entries.remove(0);
		}
	}

	public void setCapacity(int newCapacity) {
		// A non-positive value is ignored and the current capacity is kept.
		if (newCapacity <= 0) {
			return;
		}

		this.capacity = newCapacity;
		trimHead();
		sortByTime();
		save();
	}
	
	protected List copyItems() {
		return new ArrayList<>(entries);
	}
	
	protected List loadFromFile() {
		Map settings = SettingsFiles.read(getFile());
		if ( settings == null || !(settings.get(getListKey()) instanceof List) ) 
			return null;

		// Returns null when the file cannot be read or the key does not hold a list.
		return new ArrayList( (List)settings.get(getListKey()));
	}
	protected boolean save() {
		// Re-sorting before writing keeps the file and the front-of-list eviction oldest-first.
		sortByTime();
		Map settings = new LinkedHashMap<>();
		java.util.ArrayList<Object> list = new ArrayList<>();

		entries.forEach((Consumer<HistoryItem>) (t) -> {
			list.add(t.toMap());
		});
		
		settings.put(getListKey(), list);
		return SettingsFiles.write(getFile(), settings);
	}
	
	protected Path getFile() {
		return AppDirectories.getSettingsPath(getFileName());
	}
	
	protected List assignTimestamps(List itemsToSave) {
		List itemsToUpdate = (List) ((List<HistoryItem>) itemsToSave).stream().filter((item) -> {
			return item.getTimestamp() == null;
		}).collect(Collectors.toList());
		if (itemsToUpdate.isEmpty()) {
			return itemsToSave;
		} else {
			// Items without a timestamp get now, now+1ms, now+2ms and so on, in list order, so
			// they keep that order when sorted. The items are changed in place and the same list
			// is returned.
			final Instant timeStamp = Instant.now();
			Instant lastTimestamp = timeStamp;

			for (HistoryItem item : (List<HistoryItem>) itemsToUpdate) {
				item.setTimestamp((lastTimestamp));
				lastTimestamp = lastTimestamp.plusMillis(1L);
			}

			return itemsToSave;
		}
	}
}
