package app.eldanex.gui;

import t3.utils.Feature;
import t3.utils.ToolItemKind;

/**
 * A pair consisting of a toolbar feature along with a corresponding application feature.
 */
class ToolbarEntry {
    /**
     * Both fields are final and set only by the constructor, so an entry never changes after
     * creation. Null arguments are not checked.
     */
    private final ToolItemKind toolbarFeature;
    private final Feature appFeature;

    /**
     * Create a new entry.
     *
     * @param toolbarFeature The kind of toolbar icon.
     * @param appFeature The feature associated with the toolbar icon.
     */
    public ToolbarEntry(ToolItemKind toolbarFeature, Feature appFeature) {
        this.toolbarFeature = toolbarFeature;
        this.appFeature = appFeature;
    }

    /**
     * @return The kind of toolbar icon associated with this entry.
     */
    public ToolItemKind getToolbarFeature() {
        return toolbarFeature;
    }

    /**
     * @return The feature associated with this entry.
     */
    public Feature getAppFeature() {
        return appFeature;
    }
}
