package t3.utils.undo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Undo and redo history: an undone entry moves to the redo side, a redone one back; a new entry
 * clears the redo side.
 */
public class UndoStack {

    private final Deque<Object> undo = new ArrayDeque<>();
    private final Deque<Object> redo = new ArrayDeque<>();

    public synchronized void push(Object entry) {
        undo.push(entry);
        redo.clear();
    }

    public synchronized Optional<Object> pollUndo() {
        Object entry = undo.poll();
        if (entry != null) {
            redo.push(entry);
        }
        return Optional.ofNullable(entry);
    }

    public synchronized Optional<Object> pollRedo() {
        Object entry = redo.poll();
        if (entry != null) {
            undo.push(entry);
        }
        return Optional.ofNullable(entry);
    }

    public synchronized boolean canUndo() {
        return !undo.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !redo.isEmpty();
    }
}
