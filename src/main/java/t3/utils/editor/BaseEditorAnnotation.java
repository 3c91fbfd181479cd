/*
 * Base for persistent editor annotations that carry their own Position and supply a priority and
 * an icon. AnnotationAccessImpl uses these as the ruler layer and the image to paint.
 */
package t3.utils.editor;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;

public abstract class BaseEditorAnnotation extends Annotation {

    private final Position position;

    public BaseEditorAnnotation(String type, String text, Position position) {
        super(type, true, text);
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }

    public abstract int getPriority();

    public abstract Image getImage();
}
