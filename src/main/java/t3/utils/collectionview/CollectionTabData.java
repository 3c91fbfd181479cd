package t3.utils.collectionview;

import t3.utils.settings.AppSettings;

/**
 * What the window gives a new results tab: the page size used while the tab has no connection
 * with a page size of its own.
 */
public class CollectionTabData {

    private final int pageSize = AppSettings.getInstance().getPageSize();

    public int getPageSize() {
        return pageSize;
    }
}
