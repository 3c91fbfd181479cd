/*
 * Marks a region with a small wand icon at priority 2, one below ErrorAnnotation's 3, so errors
 * get the higher layer in AnnotationAccessImpl.
 */
package t3.utils.editor;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class QueryAssistAnnotation extends BaseEditorAnnotation {

    public static final String queryAssistType = "query_assist_annotation";
    public static final Image queryAssistImage = IconLoader.load(IconName.WandSmall);

    public QueryAssistAnnotation(String text, Position position) {
        super(queryAssistType, text, position);
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public Image getImage() {
        return queryAssistImage;
    }
}
