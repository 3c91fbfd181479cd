/*
 * Represents an SQL query of the SQL tab as a text bookmark whose kind is the fixed string from
 * folderType, which the other type accessors repeat. Reading a stored map goes through the
 * parent's read with this class's constructor. The overrides tie each instance to the SQL bookmark
 * store, the SQL run history and the charts bookmark manager.
 */
package t3.eldanex.gui.sqltab;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryStore;
import t3.eldanex.gui.editor.TextBookmark;

/**
 * An SQL query of the SQL tab, saved as a bookmark or recorded in the SQL history.
 */
public class ChartBookmark extends TextBookmark {

    public ChartBookmark(String text, Instant timestamp) {
        super(text, timestamp);
    }

    public static String folderType() {
        return "sqlquery";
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
     * Rebuilds a bookmark from a stored map through the parent's read, tagged with the folder
     * type. ChartBookmarkStore shares one idRestored flag across all entries and reads it after
     * loading.
     */
    public static ChartBookmark fromMap(Map map, AtomicBoolean idRestored) {
        return read(map, idRestored, folderType(), ChartBookmark::new);
    }

    public static ChartBookmark fromRawMap(Map map, AtomicBoolean idRestored) {
        return fromMap(map, idRestored);
    }

    /**
     * The parent calls this when it needs a new bookmark of this kind, so it gets a ChartBookmark
     * rather than a plain TextBookmark.
     */
    @Override
    protected TextBookmark create(String text, Instant timestamp) {
        return new ChartBookmark(text, timestamp);
    }

    @Override
    public String getType() {
        return folderType();
    }

    @Override
    public HistoryStore getHistory() {
        return ChartBookmarkStore.getInstance();
    }

    @Override
    public BoundedHistory getBoundedHistory() {
        return SlotComboListener.getInstance();
    }

    @Override
    public BookmarkManager getRegistry() {
        return BookmarkManager.CHARTS;
    }
}
