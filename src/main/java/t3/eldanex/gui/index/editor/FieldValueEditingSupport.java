/*
 * Adds the base table editing support to a column, and once the base class has stored an edited
 * value, writes the panel's rows back into the dialog's target through applyChanges.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.TableViewer;

import t3.eldanex.gui.index.editing.TableEditingSupport;

class FieldValueEditingSupport extends TableEditingSupport {
    final IndexDialogModel model;
    final IndexFieldsPanel panel;

    FieldValueEditingSupport(final IndexFieldsPanel p, final TableViewer v, final IndexDialogModel m) {
        super(v);
        this.panel = p;
        this.model = m;
    }

    @Override
    protected void setValue(final Object element, final Object value) {
        super.setValue(element, value);

        panel.applyChanges(model.getTarget());
    }
}
