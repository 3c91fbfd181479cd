package t3.eldanex.gui.listeners;

import org.eclipse.swt.graphics.Color;

/**
 * A tab showing a report on a connection's data: it takes the colour of that connection.
 */
public interface ExecutiveReportHandler {
    /** The colour of the connection the report is about, for the tab. */
    Color getColor();
}
