/*
 * Mutable wrapper whose path field the format reader rebuilds one node at a time.
 */
package t3.utils.docsview;

class ViewPathHolder {
    public ViewLevelPath path;

    public ViewPathHolder() {
    }

    public ViewPathHolder(ViewLevelPath path) {
        this.path = path;
    }
}
