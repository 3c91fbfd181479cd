package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.docking.WidgetUtils;
import t3.utils.editor.HighlightableEditor;

/**
 * Writes the masking log of a run into an editor shown to the user or into a log file, and then
 * empties it.
 */
public final class MaskingLogWriter {

    private MaskingLogWriter() {
    }

    /** The target is a HighlightableEditor or a BufferedWriter (null: the log is only logged); flush writes it out now. */
    public static void write(List<String> log, Object target, boolean flush) {
        List<String> lines;
        synchronized (log) {
            lines = new ArrayList<>(log);
            log.clear();
        }
        if (target instanceof HighlightableEditor) {
            HighlightableEditor editor = (HighlightableEditor) target;
            WidgetUtils.asyncExec(() -> {
                if (!editor.isDisposed()) {
                    editor.setText(editor.getText() + String.join("\n", lines) + (lines.isEmpty() ? "" : "\n"));
                }
            });
        } else if (target instanceof BufferedWriter) {
            try {
                for (String line : lines) {
                    ((BufferedWriter) target).write(line);
                    ((BufferedWriter) target).newLine();
                }
                if (flush) {
                    ((BufferedWriter) target).flush();
                }
            } catch (IOException e) {
                Logger.warn(e, "Could not write the data masking log");
            }
        } else {
            lines.forEach(Logger::info);
        }
    }
}
