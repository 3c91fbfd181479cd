/*
 * Holds an unbounded list of HistoryItem entries and stores it as a settings map whose keys "0",
 * "1" and so on hold item maps in list order, plus a VERSION entry. The constructor takes items
 * from the subclass's getState and saves at once when that result reports itself incomplete.
 * loadEntries reads raw maps back, upgrading files older than version 2 by making names unique and
 * rewriting them; each mutating method rewrites the whole file through save and saveMap.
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
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.sharing.ResourcePositionManager;
import t3.utils.ListUtils;
import t3.utils.SettingsFiles;

public abstract class HistoryStore<T extends HistoryItem> {

	private static final int FILE_VERSION = 2;

	private static final String VERSION_KEY = "VERSION";

	protected final List items;

	public static final String blankBookmarkPrefix = "3T Blank Bookmark Entry ";

	public static final String newFolderPrefix = "3T New Folder ";
	
	protected abstract LoadResult getState();
	
	protected abstract Path getFile();
	
	protected HistoryStore() {
		LoadResult state = getState();
		// getState is abstract and runs from this constructor, before subclass field initializers;
		// null items become an empty list.
		items = Objects.requireNonNullElseGet(state.getItems(), ArrayList::new );
		
		if (state.isIncomplete()) {
			save();
		}
	}
	
	public List getSortedItems() {
		List<HistoryItem> list = new ArrayList<>(items);
		list.sort((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));
		return list;
	}
	
	public List getItems() {
		// Returns the live list, not a copy, so outside changes are written only on the next save.
		return items;
	}

	public List getBookmarks() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	private void convertItems(List list ) {
		ListUtils.makeNamesUnique(list, new HistoryMapAdapter(this));
	}
	
	protected List loadEntries() {
		Map<String, Object> settings = SettingsFiles.read(getFile());
		if ( settings == null) {
			return null;
		}
		
		// A file without VERSION counts as version 0 and is converted.
		Object version = settings.getOrDefault(VERSION_KEY, 0);
		
		// files written with an older format are converted and saved again
		if (version instanceof Integer && ((Integer) version) < FILE_VERSION) {
			// VERSION is removed first so every remaining value is an item map and the cast below
			// succeeds; saveMap puts it back into the same map.
			settings.remove(VERSION_KEY);
			convertItems(settings.values().stream().map( i -> ((Map) i)).toList() );
			saveMap(settings);
		}
		
		List items = new ArrayList<>();
		
		// Keys are probed from "0" up to the map's size minus one and missing ones are skipped;
		// VERSION counts in the size, so keys "0", "1" and VERSION give size 3 and probes "0", "1"
		// and "2".
		for ( int i = 0; i < settings.entrySet().size(); i++) {
			Object object = settings.get(Integer.toString(i));
			if ( object != null) {
				items.add((Map)object);
			}
		}
		
		return items;
		
	}
	
	protected boolean addOrReplace(HistoryItem itemToAdd) {
		if ( itemToAdd == null ) {
			return false;
		}
		
		// drop an existing equal entry before adding
		items.removeIf( i -> i.equals(itemToAdd));

		items.add(itemToAdd);

		return save();
	}
	
	protected boolean replaceItem(HistoryItem orig, HistoryItem newone) {
		// orig is found by equals; only its first occurrence is removed, and newone is appended at
		// the end rather than at orig's position.
		if ( !items.contains(orig)) {
			return false;
		}
		
		items.remove(orig);
		items.add(newone);
		
		return save();		
	}
	
	protected boolean removeItems(List itemsToRemove ) {
		if ( itemsToRemove == null || itemsToRemove.isEmpty()) {
			return false;
		}
		int removeCount = 0;
		for ( HistoryItem item : ( List<HistoryItem>) itemsToRemove ) {
			if ( items.removeIf( i -> i.equals(item))) {
				// Cached positions are cleared only for items that matched.
				ResourcePositionManager.INSTANCE.removeResourcePositionFromCache(item.getContainer());
				removeCount++;
			}
		}
		
		if ( removeCount != itemsToRemove.size() ) {
			Logger.warn("Triggered to remove " + itemsToRemove.size() + " item(s), actually removed " + removeCount + " item(s)");
		}
		
		// No save happens when nothing matched.
		if ( removeCount < 1 ) {
			return false;
		}

		return save();
	}
	
	public boolean save() {
		Map<String, Object> mapToSave = new LinkedHashMap();
		
		for ( int i = 0; i < items.size(); i++) {
			HistoryItem item = (HistoryItem) items.get(i);
			// Keys follow list positions, so removing an item renumbers every later item in the
			// file.
			mapToSave.put(Integer.toString(i), item.toMap());
		}
		return saveMap(mapToSave);
	}
	
	protected boolean saveMap( Map mapToSave ) {
		// This also adds VERSION to the caller's map.
		mapToSave.put(VERSION_KEY, FILE_VERSION);
		return SettingsFiles.write(getFile(),mapToSave);
	}

	protected List assignIds(List itemsToSave) {
		// ids are assigned in place; items that already have one keep it.
		itemsToSave.forEach((Consumer<HistoryItem>) (item) -> {
			if (item.getId() == null) {
				item.setId(UUID.randomUUID());
			}
		});

		return itemsToSave;
	}

	protected List assignTimestamps(List itemsToSave) {
		List itemsToUpdate = (List) ((List<HistoryItem>) itemsToSave).stream().filter((item) -> {
			return item.getTimestamp() == null;
		}).collect(Collectors.toList());
		if (itemsToUpdate.isEmpty()) {
			return itemsToSave;
		} else {
			Optional minTimestampOpt = ((List<HistoryItem>) itemsToSave).stream().filter((item) -> {
				return item.getTimestamp() != null;
			}).min(Comparator.comparing(HistoryItem::getTimestamp));
			Instant lastTimestamp;
			if (minTimestampOpt.isEmpty()) {
				lastTimestamp = Instant.now();
			} else {
				// New timestamps start 1 ms before the oldest existing one, or at now if none
				// exist, and step back 1 ms per item.
				lastTimestamp = ((HistoryItem) minTimestampOpt.get()).getTimestamp().minusMillis(1L);
			}

			// Reversing first gives the last untimed item the newest value, so list order matches
			// age: with oldest existing time T and untimed [a, b, c], c gets T-1ms, b gets T-2ms
			// and a gets T-3ms.
			Collections.reverse(itemsToUpdate);

			for (HistoryItem item : (List<HistoryItem>) itemsToUpdate) {
				item.setTimestamp(lastTimestamp);
				lastTimestamp = lastTimestamp.minusMillis(1L);
			}

			return itemsToSave;
		}
	}
}
