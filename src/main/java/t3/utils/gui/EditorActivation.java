/*
 * Decides which viewer events open a cell editor: a double-click selection, a programmatic
 * request, a traversal from a neighbouring editor, or a key press of the chosen key, which is F2
 * unless the second constructor gives another.
 */
package t3.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.swt.SWT;

/**
 * Starts cell editing on a double click, by program or traversal, or on a key (F2 by default).
 */
public class EditorActivation extends ColumnViewerEditorActivationStrategy {

    private final int keyCode;

    public EditorActivation(ColumnViewer viewer) {
        this(viewer, SWT.F2);
    }

    public EditorActivation(ColumnViewer viewer, int keyCode) {
        super(viewer);
        this.keyCode = keyCode;
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        // Because && binds tighter than ||, the key-code test applies only to KEY_PRESSED events,
        // and a press of any other key opens no editor.
        return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                || event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == keyCode;
    }
}
