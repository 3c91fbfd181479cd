package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

/**
 * Gives the items selected in the connection tree that a page can take as source or target.
 */
public interface SelectionProvider {
    List getSelectedItems();
}
