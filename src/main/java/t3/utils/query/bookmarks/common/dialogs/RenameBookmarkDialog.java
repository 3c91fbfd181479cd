/*
 * Renames a saved query or folder through a name dialog whose validator runs on each edit and
 * returns an error message or null when the name passes. The item's payload is taken as the
 * renamed copy and handed with the old item to the registry's update, whose result is returned.
 */
package t3.utils.query.bookmarks.common.dialogs;

import java.util.Objects;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.gui.dialogs.TabNameDialog;
import t3.utils.query.tabs.BookmarkSaveResult;
import t3.utils.query.tabs.NameLengthMessages;

/**
 * Asks for a new name of a saved query or folder and stores the renamed item. Names must be
 * non-blank, within the length limit and unique in the item's folder.
 */
public class RenameBookmarkDialog extends TabNameDialog {

    private final HistoryItem item;

    public RenameBookmarkDialog(Shell shell, HistoryItem item) {
        super(shell, "Rename " + item.getXmlNames().singular(), "Please enter the new name", item.getName(),
                text -> validate(item, text));
        this.item = item;
    }

    /**
     * Runs on the trimmed text; the duplicate check ignores a match with the item's own id, so
     * re-entering the current name with extra spaces is not reported as taken.
     */
    private static String validate(HistoryItem item, String text) {
        String name = text.trim();
        if (name.isEmpty()) {
            return "Please enter a non-blank name.";
        }
        if (name.length() > NameLengthMessages.MAX_NAME_LENGTH) {
            return NameLengthMessages.nameTooLongMessage(item.getXmlNames().singular());
        }
        HistoryItem other = item.getRegistry().findByName(name, item.getParentId2());
        if (other != null && !Objects.equals(other.getId(), item.getId())) {
            return "An item with this name already exists in the folder.";
        }
        return null;
    }

    public BookmarkSaveResult openDialog() {
        // A cancelled dialog or an unchanged trimmed name stores nothing.
        if (open() != Window.OK || getValue().trim().equals(item.getName())) {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
        // The copy gets the old id, parent and timestamp, so only its name differs from the item
        // being replaced.
        HistoryItem renamed = (HistoryItem) item.getPayload();
        renamed.setId(item.getId());
        renamed.setParentId(item.getParentId2());
        renamed.setTimestamp(item.getTimestamp());
        renamed.setName(getValue().trim());
        BookmarkManager registry = item.getRegistry();
        return registry.update(item, renamed);
    }
}
