/*
 * A saved script tied to the script store, the shell history and the TABLES registry. All of its
 * type names are the string "script".
 */
package t3.eldanex.gui.editor;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryStore;

/**
 * A shell script of IntelliShell, saved as a bookmark or recorded in the script history.
 */
public class BookmarkDataTableDefaults extends TextBookmark {

    public BookmarkDataTableDefaults(String text, Instant timestamp) {
        super(text, timestamp);
    }

    /**
     * getTypeId, getTypeName, bookmarkType and getType all return this value, so they change
     * together.
     */
    public static String folderType() {
        return "script";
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
     * Hands the stored map to read with this class's constructor. The shared idRestored flag is
     * passed on; BookmarkDataTable.getState marks the load incomplete when the flag ends up set.
     */
    public static BookmarkDataTableDefaults fromMap(Map map, AtomicBoolean idRestored) {
        return read(map, idRestored, folderType(), BookmarkDataTableDefaults::new);
    }

    @Override
    protected TextBookmark create(String text, Instant timestamp) {
        return new BookmarkDataTableDefaults(text, timestamp);
    }

    @Override
    public String getType() {
        return folderType();
    }

    @Override
    public HistoryStore getHistory() {
        return BookmarkDataTable.getInstance();
    }

    @Override
    public BoundedHistory getBoundedHistory() {
        return ShellHistory.getInstance();
    }

    @Override
    public BookmarkManager getRegistry() {
        return BookmarkManager.TABLES;
    }
}
