package t3.eldanex.gui.session;

import org.eclipse.swt.graphics.Color;

/**
 * A tab kept with the session: its colour, and whether a second tab for the same target may open.
 */
public interface Persistable {

    Color getColor();

    boolean allowsDuplicate();
}
