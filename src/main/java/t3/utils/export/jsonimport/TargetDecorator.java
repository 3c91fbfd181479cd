/*
 * Gives the selector a styled label for the JSON import tab's target. It shows a prompt while no
 * target connection is set and the connection's display name otherwise, reading the tab on each
 * call.
 */
package t3.utils.export.jsonimport;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.export.ExportDescribable;

/**
 * Describes the JSON import's target connection to its selector.
 */
class TargetDecorator implements ExportDescribable {

    private final JsonImportTab tab;

    TargetDecorator(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public StyledString toStyledString() {
        return tab.targetConnection == null ? new StyledString("Select target connection")
                : new StyledString(tab.targetConnection.getConfig().getDisplayName());
    }
}
