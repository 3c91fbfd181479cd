package t3.utils.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

/**
 * Parses an editor's text a short delay after the last change, on the UI thread, and tells its
 * listeners. Asking for the result while a parse is pending parses at once.
 */
public class DebouncedQueryParser {

    private final Supplier<String> text;
    private final Function<String, ?> parser;
    private final int delay;
    private final List<Runnable> listeners = new ArrayList<>();
    private final Runnable task = this::parseNow;
    private Object parsed;
    private boolean pending = true;
    private boolean suspended;
    private boolean disposed;

    public DebouncedQueryParser(Supplier<String> text, Function<String, ?> parser, long delayMillis) {
        this.text = text;
        this.parser = parser;
        this.delay = (int) delayMillis;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** The text changed: parses again once no change came for the delay. */
    public void reparse() {
        pending = true;
        if (!suspended && !disposed) {
            Display.getDefault().timerExec(delay, task);
        }
    }

    /** The latest result; parses first when the text changed since. */
    public Object getParsedQuery() {
        if (pending) {
            parsed = parser.apply(text.get());
            pending = false;
        }
        return parsed;
    }

    private void parseNow() {
        if (suspended || disposed) {
            return;
        }
        pending = true;
        getParsedQuery();
        listeners.forEach(Runnable::run);
    }

    public void suspend() {
        suspended = true;
        Display.getDefault().timerExec(-1, task);
    }

    public void resume() {
        suspended = false;
        parseNow();
    }

    public void dispose() {
        disposed = true;
        Display.getDefault().timerExec(-1, task);
    }
}
