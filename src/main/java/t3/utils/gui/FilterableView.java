package t3.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A view (tree or list) that a KeymapFilterPanel filters by text.
 */
public interface FilterableView {
    /** Sets the matching options and shows the filter. */
    void setFilterOptions(boolean caseSensitive, boolean regex);

    /** Applies the filter text and returns the number of matches. */
    int applyFilter(String filter, boolean caseSensitive, boolean regex);

    /** Removes the filter. */
    void resetFilter();

    boolean supportsAction(int id);

    void clearSelection();

    boolean isFilterFocused();

    /** Told when a filter starts to apply. */
    void onFilterShown();

    /** Told when the filter is removed. */
    void onFilterHidden();

    boolean isFilterVisible();

    String getFilterText();

    void fillMenu(Menu menu);

    /** Shows the filtered content again; false when no filter applies any more. */
    void refreshAfterFilter(boolean filtered);

    boolean isFilterActive();

    boolean isDisposed();
}
