/*
 * Persisted state bag of a CollectionTab, tagged with type CollectionTab and version 2.
 * createComponent rebuilds the tab from it through the restoring constructor, which takes its
 * widgets and window from the params.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Saved form of a CollectionTab; version 2 keeps the page size.
 */
public class CollectionTabState extends PropertyBag {

    public CollectionTabState() {
    }

    public CollectionTabState(final Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String getType() {
        return "CollectionTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.COLLECTION_TAB;
    }

    @Override
    public CopyOperation createComponent(final ParamMap params) {
        return new CollectionTab(this, params);
    }
}
