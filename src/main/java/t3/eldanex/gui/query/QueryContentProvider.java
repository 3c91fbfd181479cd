/*
 * Content provider for QueryTreePanel that hands its arguments to QueryTreeContentProvider and
 * overrides applyItems with an empty body, so the base version never runs.
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.gui.KeymapFilterPanel;

class QueryContentProvider extends QueryTreeContentProvider {
    final QueryTreePanel panel;

    QueryContentProvider(QueryTreePanel panel, TreeViewer viewer, boolean enabled, KeymapFilterPanel filterPanel, Object sourceType, boolean interactive) {
        super(viewer, enabled, filterPanel, sourceType, interactive);
        this.panel = panel;
    }

    @Override
    public void applyItems(List items) {
    }
}
