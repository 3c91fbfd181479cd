package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds the lines of a unit's edit history, each stamped with the time of day.
 */
public final class UndoEntryFactory {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private UndoEntryFactory() {
    }

    public static String message(String text) {
        return LocalTime.now().format(TIME) + "  " + text;
    }

    public static String messageWithDetails(String text, String details) {
        return message(text + " (" + details + ")");
    }
}
