package t3.utils.query.tabs;

import java.util.List;

/**
 * The queries selected in a history or bookmark view.
 */
public interface QuerySelection {

    boolean isEmpty();

    List getSelectedQueries();
}
