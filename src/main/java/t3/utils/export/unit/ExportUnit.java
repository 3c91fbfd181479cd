/*
 * Runs and saves one export of a task. A source is expanded into parts, and each part is streamed
 * through a format writer, optionally wrapped for masking. With incremental mode a part reads only
 * past a stored resume value, and the last exported value is remembered for next time. toMap and
 * fromMap save and restore the source, format, target, incremental settings, masking settings and
 * format options. Subclasses supply openWriter, the option reading and writing, and optionally
 * done.
 */
package t3.utils.export.unit;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.export.source.ExportSource;
import t3.utils.export.target.ExportTarget;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.tasks.export.resume.ResumePoint;
import t3.utils.tasks.export.resume.ResumePointStore;

/**
 * One export of a task: a source, a format with its options, a target, optional masking and
 * optional incremental execution that resumes after the last exported value.
 */
public abstract class ExportUnit extends t3.utils.export.options.ExportOptions {

    private ExportSource source;
    private ExportTarget target;
    private DataMaskingUnit masking;
    private boolean maskingEnabled;

    protected ExportUnit(ExportSource source) {
        this.source = source;
        // A fresh masking setup is created for the source's database and collection; fromMap
        // replaces it when saved masking settings exist.
        masking = DataMaskingUnit.create(new DataMaskingJob(), source.getDatabaseName(), source.getCollectionName());
    }

    public static ExportUnit fromMap(Map map) {
        // The factory picks the unit class from the format, so "format" must hold a valid
        // ExportFormat name. The fields are set only after the unit exists.
        ExportUnit unit = ExportUnitFactory.create(ExportSource.fromMap((Map) map.get("source")),
                t3.utils.export.dialog.ExportFormat.valueOf((String) map.get("format")));
        // An "id" entry is required; a missing id fails here.
        unit.setId(UUID.fromString((String) map.get("id")));
        unit.setTarget(ExportTarget.fromMap((Map) map.get("target")));
        unit.setIncrementalEnabled(Boolean.TRUE.equals(map.get("incremental")));
        unit.setResumeField((String) map.get("resumeField"));
        unit.maskingEnabled = Boolean.TRUE.equals(map.get("maskingEnabled"));
        if (map.get("masking") != null) {
            unit.masking = DataMaskingUnit.fromMap(new DataMaskingJob(), (Map) map.get("masking"));
        }
        // A map saved without "options" hands the subclass an empty map.
        unit.readOptions((Map) map.getOrDefault("options", new HashMap()));
        return unit;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("id", getId().toString());
        map.put("format", getFormat().name());
        map.put("source", source.toMap());
        // A missing target is saved as null, which ExportTarget.fromMap turns back into null.
        map.put("target", target == null ? null : target.toMap());
        map.put("incremental", isIncremental());
        map.put("resumeField", getResumeField());
        map.put("maskingEnabled", maskingEnabled);
        map.put("masking", masking.toMap());
        Map options = new HashMap();
        writeOptions(options);
        map.put("options", options);
        return map;
    }

    /** Format options as saved with the task. */
    protected abstract void writeOptions(Map options);

    protected abstract void readOptions(Map options);

    /** Where one of the unit's sources is written; several means the source stood for more than one. */
    protected abstract IDispatchDocumentWriter openWriter(ExportSource source, boolean several) throws IOException;

    /** Called after every source was written. */
    protected void done() throws IOException {
    }

    /** Takes the unit defaults of the general export settings. */
    public void applyDefaults(Map defaults) {
        // Masking changes only when the defaults hold a "maskingEnabled" value; otherwise the
        // unit's own setting is kept.
        if (defaults != null && defaults.get("maskingEnabled") != null) {
            maskingEnabled = (Boolean) defaults.get("maskingEnabled");
        }
    }

    /** Exports every document of the source and returns how many were written. */
    public long export(Connection3 connection) throws IOException {
        // A database or server source expands into one source per collection; the parts are
        // written one after another.
        List<ExportSource> sources = source.expand(connection);
        long count = 0;
        for (ExportSource part : sources) {
            // The several flag is true only when expansion gave more than one part.
            IDispatchDocumentWriter writer = openWriter(part, sources.size() > 1);
            // Masking applies only when it is enabled and a mapping exists; otherwise documents
            // pass through unchanged.
            if (maskingEnabled && masking.getMapping() != null) {
                writer = MaskingDocumentWriterBuilder.create(writer, masking.getMapping().getMaskedFields(),
                        masking.getSession()).build();
            }
            String namespace = part.getDatabaseName() + "." + part.getCollectionName();
            // Incremental reading needs both the incremental flag and a non-blank resume field.
            // Without a field the whole part is read.
            boolean resume = isIncremental() && StringUtils.isNotBlank(getResumeField());
            // The stored point is looked up by the unit's id. With none yet, readAfter gets a null
            // value.
            ResumePoint point = resume ? ResumePointStore.getInstance().getResumePoint(getId()) : null;
            Object last = null;
            writer.begin();
            try {
                for (Document document : resume ? part.readAfter(connection, getResumeField(), point == null ? null
                        : point.getValue()) : part.read(connection)) {
                    // count runs across all parts and is post-incremented. With two documents in
                    // the first part and three in the second, the contexts get indexes 0, 1, then
                    // 2, 3, 4, and 5 is returned.
                    writer.write(DocumentConverter.fromBson(document), new DispatchContext(namespace, count++));
                    // Only the value of the last document read is kept. With
                    // TreeNodeSource.readAfter sorting ascending, that is the largest value
                    // exported.
                    last = resume ? document.get(getResumeField()) : null;
                }
                // finish gets the running total, not this part's own count.
                writer.finish(new DispatchContext(namespace, count));
            } finally {
                // The writer is closed even when a read or write throws.
                writer.close();
            }
            // The resume point is saved only after the part finished without an exception and
            // wrote at least one document with a non-null value, so an empty run keeps the
            // previous point.
            if (last != null) {
                ResumePointStore.getInstance().setResumePoint(getId(), new ResumePoint(getResumeField(), last));
            }
        }
        // done runs once, after every part, and only if no part threw.
        done();
        return count;
    }

    @Override
    public ExportSource getSource() {
        return source;
    }

    public void setSource(ExportSource source) {
        this.source = source;
    }

    public ExportTarget getTarget() {
        return target;
    }

    public void setTarget(ExportTarget target) {
        this.target = target;
    }

    public boolean isIncremental() {
        return isIncrementalEnabled();
    }

    public void setIncremental(boolean incremental) {
        setIncrementalEnabled(incremental);
    }

    public boolean isMaskingEnabled() {
        return maskingEnabled;
    }

    public void setMaskingEnabled(boolean maskingEnabled) {
        this.maskingEnabled = maskingEnabled;
    }

    /** Asked for by the masking editor: masking is applied from now on. */
    public void setMaskingRequired(boolean required) {
        // Has the same effect as setMaskingEnabled.
        maskingEnabled = required;
    }

    public DataMaskingUnit getMasking() {
        return masking;
    }

    public DataMaskingUnit getMaskingSettings() {
        return masking;
    }

    public boolean isStale() {
        return source.isStale();
    }

    public boolean hasValidSource() {
        // A source without a connection id passes. A source with an id also needs getConfig to
        // resolve, and a stale source always fails.
        return source != null && !source.isStale()
                && (source.getConnectionId() == null || source.getConfig() != null);
    }

    public boolean hasValidTarget() {
        // Only checks that a target is set, not that it can be written.
        return target != null;
    }
}
