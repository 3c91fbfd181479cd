package t3.utils;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.ao.tabs.DTabItem;

/**
 * Shows where a tab's content lives, e.g. "View: db > orders_view > orders", as the tab's
 * description.
 */
public final class TabNavigation {

    private TabNavigation() {
    }

    /** The parts are labels (strings or styled strings), from the database down. */
    public static void setPath(DTabItem tab, NavigationType type, Object... parts) {
        if (tab == null || tab.isDisposed()) {
            return;
        }
        StyledString path = new StyledString(type.getLabel() + ": ", StyledString.QUALIFIER_STYLER);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                path.append(" > ");
            }
            if (parts[i] instanceof StyledString styled) {
                path.append(styled);
            } else {
                path.append(String.valueOf(parts[i]));
            }
        }
        tab.setDescription(path);
    }
}
