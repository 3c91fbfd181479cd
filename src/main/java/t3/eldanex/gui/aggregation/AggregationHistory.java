/*
 * Keeps the single bounded history of aggregation queries that were run, stored under the list key
 * aggregations in aggregation-history.settings. getInitialItems turns the maps read from that file
 * back into bookmarks and hands the list to assignTimestamps.
 */
package t3.eldanex.gui.aggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BoundedHistory;

/**
 * The history of aggregation queries that were run, oldest first.
 */
public class AggregationHistory extends BoundedHistory {

	private static AggregationHistory instance;

	/**
	 * Created lazily on first use; synchronized so that concurrent first calls still share one
	 * instance.
	 */
	public static synchronized AggregationHistory getInstance() {
		if (instance == null) {
			instance = new AggregationHistory();
		}
		return instance;
	}

	@Override
	protected String getListKey() {
		return "aggregations";
	}

	@Override
	protected String getFileName() {
		return "aggregation-history.settings";
	}

	@Override
	protected List getInitialItems() {
		List<AggregationBookmarkType> items = new ArrayList<>();
		List<Map> stored = loadFromFile();
		// A null result from loadFromFile leaves the list empty. Each map gets its own fresh
		// AtomicBoolean, and its result is never read.
		if (stored != null) {
			stored.forEach(map -> items.add(AggregationBookmarkType.fromMap(map, new AtomicBoolean())));
		}
		return assignTimestamps(items);
	}
}
