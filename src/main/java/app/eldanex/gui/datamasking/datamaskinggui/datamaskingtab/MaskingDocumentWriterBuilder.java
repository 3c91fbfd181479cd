/*
 * Builds a MaskingDocumentWriter from a delegate, a rule list and a session, plus an optional
 * sink, log file, forced masking and session keeping. build passes every setting to the writer's
 * package-private constructor.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.File;
import java.util.List;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingSession;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.editor.HighlightableEditor;

/**
 * Builder class for {@link MaskingDocumentWriter} implementations.
 *
 */
public class MaskingDocumentWriterBuilder {

    private final IDispatchDocumentWriter delegate;

    private final List<MaskingField> rules;

    private MaskingSession session;
    /**
     * Optional options follow
     */
    private HighlightableEditor sink;
    private File logFile;
    private boolean keepSession;
    /**
     * When true, masking happens even if no rule is enabled.
     */
    private boolean forceMasking = false;

    private MaskingDocumentWriterBuilder(IDispatchDocumentWriter delegate, List<MaskingField> rules, MaskingSession session) {
        this.delegate = delegate;
        this.rules = rules;
        // The default session is created first, so build never passes a null session.
        this.session = new MaskingSession();
        this.sink = null;
        this.logFile = null;

        // A null session is replaced by a fresh one
        if (session != null) {
            this.session = session;
        }
    }

    public MaskingDocumentWriterBuilder withSink(HighlightableEditor sink) {
        this.sink = sink;
        return this;
    }

    public MaskingDocumentWriterBuilder withLogFile(File logFile) {
        this.logFile = logFile;
        return this;
    }

    public MaskingDocumentWriterBuilder withForceMasking() {
        this.forceMasking = true;
        return this;
    }

    /**
     * With this set, finish neither writes the log nor ends the session, so it can outlive the
     * writer.
     */
    public MaskingDocumentWriterBuilder withKeepSession() {
        this.keepSession = true;
        return this;
    }

    public static MaskingDocumentWriterBuilder create(IDispatchDocumentWriter delegate,
                                                      List<MaskingField> rules, MaskingSession session) {
        return new MaskingDocumentWriterBuilder(delegate, rules, session);
    }

    public MaskingDocumentWriter build() {
        return new MaskingDocumentWriter(delegate, rules, session, sink, logFile, forceMasking, keepSession);
    }
}
