package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of masking runs of one unit: the masking log, the history of edits shown to the user,
 * and the values held back for shuffling until the current batch is flushed.
 */
public class MaskingSession {
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> undoLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<Object, List<Object>> shufflePool = new ConcurrentHashMap<>();

    /** Messages of the masking runs, such as values a rule left unchanged. */
    public List<String> getLog() {
        return log;
    }

    /** One line per edit, undo and redo of the unit's masking configuration. */
    public List<String> getUndoLog() {
        return undoLog;
    }

    /** Values (document fields) to shuffle, per masking field. */
    public Map<Object, List<Object>> getShufflePool() {
        return shufflePool;
    }
}
