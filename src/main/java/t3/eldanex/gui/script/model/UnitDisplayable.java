/*
 * Row contract used by the script unit column label providers: description, target path, tooltip
 * and styled text.
 */
package t3.eldanex.gui.script.model;

import org.eclipse.jface.viewers.StyledString;

public interface UnitDisplayable {
    String getDescription();

    String getTargetPath();

    String getTooltip();

    StyledString getStyledText();
}
