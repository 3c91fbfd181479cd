package t3.utils;

import java.util.function.Function;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;

/**
 * Binds query text to a styled text editor: sets it, listens to edits and reads it transformed.
 */
public class TextBinding {

    private final StyledText editor;

    public TextBinding(StyledText editor) {
        this.editor = editor;
    }

    public void setText(String text) {
        if (!editor.isDisposed()) {
            editor.setText(text == null ? "" : text);
        }
    }

    public void addModifyListener(ModifyListener listener) {
        editor.addModifyListener(listener);
    }

    /** The editor text passed through the transformation; empty once the editor is disposed. */
    public String getTransformedText(Function<String, String> transformation) {
        return editor.isDisposed() ? "" : transformation.apply(editor.getText());
    }
}
