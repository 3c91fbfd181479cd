package app.eldanex.gui;

import t3.utils.opentree.ViewSource;

/**
 * Pairs a view source with a display name.
 */
class IndexSource {
    final ViewSource index;
    final String name;

    IndexSource(ViewSource index, String name) {
        this.index = index;
        this.name = name;
    }


}
