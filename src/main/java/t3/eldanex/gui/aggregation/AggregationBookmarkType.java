/*
 * A text bookmark for aggregation scripts. Every type name and id accessor returns the same
 * folderType string. The overrides tie this bookmark to AggregationBookmarkStore for saved items,
 * AggregationHistory for recent runs and the PROCEDURES registry. fromMap rebuilds an instance
 * from a stored map through the inherited read, with the constructor as factory.
 */
package t3.eldanex.gui.aggregation;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.aggregation.bookmarks.AggregationBookmarkStore;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryStore;
import t3.eldanex.gui.editor.TextBookmark;

/**
 * An aggregation query script, saved as a bookmark or recorded in the aggregation history.
 */
public class AggregationBookmarkType extends TextBookmark {

	public AggregationBookmarkType(String text, Instant timestamp) {
		super(text, timestamp);
	}

	public static String folderType() {
		return "aggregation";
	}

	public static String getTypeId() {
		return folderType();
	}

	public static String getTypeName() {
		return folderType();
	}

	public static String bookmarkType() {
		return folderType();
	}

	/**
	 * The AtomicBoolean is handed to read unchanged, and the folderType string is passed as the
	 * expected type.
	 */
	public static AggregationBookmarkType fromMap(Map map, AtomicBoolean idRestored) {
		return read(map, idRestored, folderType(), AggregationBookmarkType::new);
	}

	/**
	 * Delegates straight to fromMap, so raw maps get no handling of their own here.
	 */
	public static AggregationBookmarkType fromRawMap(Map map, AtomicBoolean idRestored) {
		return fromMap(map, idRestored);
	}

	@Override
	protected TextBookmark create(String text, Instant timestamp) {
		return new AggregationBookmarkType(text, timestamp);
	}

	@Override
	public String getType() {
		return folderType();
	}

	@Override
	public HistoryStore getHistory() {
		return AggregationBookmarkStore.getInstance();
	}

	@Override
	public BoundedHistory getBoundedHistory() {
		return AggregationHistory.getInstance();
	}

	@Override
	public BookmarkManager getRegistry() {
		return BookmarkManager.PROCEDURES;
	}
}
