/*
 * Column label provider that renders every element as an empty string, leaving the column text
 * blank.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class EmptyLabelProvider extends ColumnLabelProvider {

    final QueryTreePanel2 owner;

    EmptyLabelProvider(QueryTreePanel2 owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        return "";
    }

}
