/*
 * Marks an error region with a small error icon at priority 3, above QueryAssistAnnotation's 2.
 * ErrorLineRuler picks these annotations out by the errorType string.
 */
package t3.utils.editor;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class ErrorAnnotation extends BaseEditorAnnotation {

    public static final String errorType = "editor_error_annotation";
    /**
     * Loaded once when the class initializes and shared by every instance.
     */
    public static final Image errorImage = IconLoader.load(IconName.ErrorSmall);

    public ErrorAnnotation(String text, Position position) {
        super(errorType, text, position);
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public Image getImage() {
        return errorImage;
    }
}
