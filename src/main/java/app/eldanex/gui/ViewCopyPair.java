package app.eldanex.gui;

import t3.utils.opentree.ViewSource;

/**
 * A view to copy and the name its copy gets in the target database.
 */
class ViewCopyPair {

    final ViewSource sourceView;
    final String targetName;

    ViewCopyPair(ViewSource sourceView, String targetName) {
        this.sourceView = sourceView;
        this.targetName = targetName;
    }
}
