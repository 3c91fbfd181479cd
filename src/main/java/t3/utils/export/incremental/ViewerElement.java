/*
 * Describes an item shown in a viewer: plain and styled text, help, icon key, secondary and detail
 * text, a placeholder, and group and leaf flags. By default an item has no children, and
 * getChildren returns null.
 */
package t3.utils.export.incremental;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;

public interface ViewerElement
{
    String getText();

    StyledString getStyledText();

    String getHelpText();

    String getIconKey();

    String getSecondaryText();

    String getDetailText();

    StyledString getStyledDetail();

    String getPlaceholder();

    default boolean hasChildren()
    {
        return false;
    }

    default List getChildren()
    {
        return null;
    }

    boolean isGroup();

    boolean isLeaf();
}
