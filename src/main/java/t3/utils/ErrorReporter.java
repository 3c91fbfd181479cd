package t3.utils;

import org.eclipse.swt.widgets.Control;

/**
 * Shows an error against the editor it came from: the source error, a name for the editor and the
 * editor's control.
 */
public interface ErrorReporter {

    void accept(Exception source, String editorName, Control control);
}
