/*
 * Contract for edit dialogs: build the edited item and create its name field.
 */
package t3.utils.t.history.ui.edit;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.HistoryItem;

public interface BookmarkEditDialog {

    HistoryItem buildItem() throws Exception;

    void createNameField(Composite parent, String value);

}
