/*
 * Tells the annotation ruler how to label, layer and draw two kinds of annotations.
 * BaseEditorAnnotation subclasses are shown with their own image under "Errors", and folding
 * ProjectionAnnotations are drawn as collapsed or expanded arrows. Any other annotation gets no
 * label and layer 0, and is not drawn. Types are compared by equality alone, with no supertypes.
 */
package t3.utils.editor;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

class AnnotationAccessImpl implements IAnnotationAccess, IAnnotationAccessExtension {

    // Misc

    @Override
    public Object getType(Annotation annotation) {
        return annotation.getType();
    }

    @Override
    public boolean isMultiLine(Annotation annotation) {
        // Every annotation is treated as possibly spanning several lines.
        return true;
    }

    @Override
    public boolean isTemporary(Annotation annotation) {
        // BaseEditorAnnotation passes true for persistence to its super constructor, so those
        // annotations are never temporary.
        return !annotation.isPersistent();
    }

    @Override
    public String getTypeLabel(Annotation annotation) {
        if (annotation instanceof BaseEditorAnnotation) {
            return "Errors";
        }
        else if (annotation instanceof ProjectionAnnotation) {
            return "Folding";
        }
        else {
            return null;
        }
    }

    @Override
    public int getLayer(Annotation annotation) {
        if (annotation instanceof BaseEditorAnnotation) {
            // The subclass priority becomes the layer, for example 3 for ErrorAnnotation and 2 for
            // QueryAssistAnnotation.
            return ((BaseEditorAnnotation) annotation).getPriority();
        }
        else if (annotation instanceof ProjectionAnnotation) {
            return ((ProjectionAnnotation) annotation).getLayer();
        }
        else {
            return 0;
        }
    }

    // Painting

    @Override
    public void paint(Annotation annotation, GC gc, Canvas canvas, Rectangle bounds) {
        if (annotation instanceof BaseEditorAnnotation) {
            // Annotation images are centered at the bottom of the bounds, while folding arrows sit
            // at the top.
            ImageUtilities.drawImage(((BaseEditorAnnotation) annotation).getImage(), gc, canvas, bounds, SWT.CENTER, SWT.BOTTOM);
        }
        else if (annotation instanceof ProjectionAnnotation) {
            if (((ProjectionAnnotation) annotation).isCollapsed()) {
                ImageUtilities.drawImage(IconLoader.load(IconName.CodeFoldingCollapsedArrow), gc, canvas, bounds, SWT.CENTER, SWT.TOP);
            }
            else {
                ImageUtilities.drawImage(IconLoader.load(IconName.CodeFoldingExpandedArrow), gc, canvas, bounds, SWT.CENTER, SWT.TOP);
            }
        }
    }

    @Override
    public boolean isPaintable(Annotation annotation) {
        // Only BaseEditorAnnotations that carry an image count as paintable.
        if (annotation instanceof BaseEditorAnnotation) {
            return ((BaseEditorAnnotation) annotation).getImage() != null;
        }
        return false;
    }

    @Override
    public boolean isSubtype(Object annotationType, Object potentialSupertype) {
        return annotationType.equals(potentialSupertype);
    }

    @Override
    public Object[] getSupertypes(Object annotationType) {
        // An empty array means no type has a supertype, which agrees with isSubtype's plain
        // equality test.
        return new Object[0];
    }
}
