package t3.utils.t.history.ui.edit;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.gui.HintTextField;

/**
 * Content editor placed in the bookmark edit dialog; it rebuilds the item from its own widgets.
 */
public interface BookmarkEditor {

    /**
     * May throw when the content fails validation.
     */
    HistoryItem createItem() throws Exception;

    // falls back to the field's initial value when the entered name is blank
    default String getEditedText(HintTextField nameField) {
        String name = nameField.getValue().orElse("");
        if (StringUtils.isBlank(name)) {
            name = nameField.getInitialValue();
        }
        return name;
    }
}
