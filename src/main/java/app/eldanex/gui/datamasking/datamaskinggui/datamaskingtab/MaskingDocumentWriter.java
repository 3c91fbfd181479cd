/*
 * Wraps another document writer so that, when masking is forced or any rule is enabled, each
 * incoming document is duplicated, masked against a session and buffered before it reaches the
 * delegate. Buffered copies are replayed to the delegate in batches, each time after the session
 * has been flushed. Calls are expected in the order begin, write, finish, close: begin starts the
 * session, finish replays what is left and, unless keepSession is set, writes the session log and
 * ends the session, and close drops the session and the log file. Without masking, documents go
 * straight to the delegate.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import app.schedule.ColumnScanner;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingLogWriter;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingSession;
import t3.utils.document.Document2;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.editor.HighlightableEditor;

/**
 * {@link IDispatchDocumentWriter} that will do Data Masking prior to delegating the calls to a
 * target {@link IDispatchDocumentWriter}.
 *
 */
public class MaskingDocumentWriter implements IDispatchDocumentWriter {

    private final BufferedWriter logWriter;
    private final HighlightableEditor sink;
    private final IDispatchDocumentWriter delegate;
    private final List<MaskingField> rules;
    private final List<PendingWrite> pendingWrites = new ArrayList<>();
    private static final int BATCH_SIZE = 100;

    private final boolean masking;
    private final boolean keepSession;
    private MaskingSession session;

    MaskingDocumentWriter(IDispatchDocumentWriter delegate, List<MaskingField> rules,
                          MaskingSession session, HighlightableEditor sink, File logFile, boolean forceMasking, boolean keepSession) {
        this.delegate = delegate;
        this.rules = rules;
        this.session = session;
        this.sink = sink;
        this.logWriter = openLogWriter(logFile);
        // Decided once here and fixed for the writer's lifetime, so enabling a rule later does not
        // switch masking on.
        this.masking = forceMasking || requiresMasking(rules);
        this.keepSession = keepSession;
    }

    /* IDispatchDocumentWriter part */

    @Override
    public void begin() {
        if (masking) {
            MaskingTypeLookup.beginSession(session);
        }
        delegate.begin();
    }

    @Override
    public void write(Document2 doc, DispatchContext captureContext) {
        if (!masking) {
            delegate.write(doc, captureContext);
            return;
        }

        // Rules edit only the duplicate, leaving the caller's document unchanged.
        Document2 copy = doc.duplicate();
        Pair<List<MaskingField>, List<MaskingField>> scan = ColumnScanner
                .partition(rules, MaskingType.EXCLUDE_FIELD);

        List<MaskingField> rulesLeft = scan.getFirst();
        List<MaskingField> excludeRules = scan.getSecond();

        // EXCLUDE_FIELD rules are applied sequentially before the others
        for (MaskingField excludeRule : excludeRules) {
            maskDocument(copy, excludeRule);
        }

        rulesLeft.stream().parallel().forEach(rule -> maskDocument(copy, rule));

        // The check comes before the add, so at most BATCH_SIZE copies are held between calls:
        // with 100 pending, the 101st write first replays those 100 and then holds only itself.
        if (pendingWrites.size() >= BATCH_SIZE) {
            flushPending();
        }
        pendingWrites.add(PendingWrite.of(copy, captureContext));
    }

    private void maskDocument(Document2 copy, MaskingField rule) {
        // When there is no session, for example after close, the rule is skipped with a warning,
        // but write still buffers the unmasked copy.
        if (session == null) {
            Logger.warn("No data masking session instantiated");
            return;
        }
        MaskingTypeLookup.apply(copy,
                rule, session);
    }

    @Override
    public void finish(DispatchContext captureContext) {
        // Pending writes are filled only in masking mode, so there is nothing to flush otherwise.
        if (masking) {
            // (1) Flush all pending writes
            flushPending();

            // (2) Clean up
            pendingWrites.clear();
        }

        // (3) Delegate
        delegate.finish(captureContext);

        // (4) Log it
        if (masking && !keepSession) {
            // The log goes to the sink when one is given and to the log file otherwise; the last
            // argument is true only in the file case.
            MaskingLogWriter.write(session.getLog(), sink != null ? sink
                    : logWriter, sink == null);
            MaskingTypeLookup.endSession(session);
        }
    }

    private void flushPending() {
        // The session is flushed before the buffered copies are replayed to the delegate.
        MaskingTypeLookup.flushSession(session);
        pendingWrites.forEach(w -> w.replayTo(delegate));
        pendingWrites.clear();
    }

    @Override
    public void close() {
        delegate.close();
        // The session reference is dropped only in masking mode; the log file is closed in either
        // mode.
        if (masking) {
            session = null;
        }
        closeLogWriter();
    }

    /* Additional methods */

    private BufferedWriter openLogWriter(File logFile) {
        BufferedWriter writer = null;
        if (logFile != null) {
            try {
                writer = Files.newBufferedWriter(logFile.getAbsoluteFile().toPath(),
                        StandardCharsets.UTF_8, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            } catch (IOException e) {
                Logger.warn(e, "Exception while opening data masking log writer.");
            }
        }

        return writer;
    }

    private void closeLogWriter() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                Logger.warn(e, "Exception while closing data masking log writer.");
            }
        }
    }

    private boolean requiresMasking(List<MaskingField> rules) {
        // An empty rule list yields false.
        return rules.stream().anyMatch(MaskingField::isEnabled);
    }
}
