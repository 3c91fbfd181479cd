package t3.utils.tasks.export.resume;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The incremental settings of an export unit: its id (which keys its resume point), whether
 * incremental execution is on, and the field the export resumes on.
 */
public class ExportUnitConfig {

    private UUID id = UUID.randomUUID();
    private boolean incrementalEnabled;
    private String resumeField;
    /** Not saved with the task (XStream leaves it null on a load). */
    private transient List<UnitIdChangeListener> idListeners = new CopyOnWriteArrayList<>();

    public UUID getId() {
        return id;
    }

    public void setId(UUID newId) {
        UUID oldId = id;
        id = newId;
        listeners().forEach(l -> l.idChanged(oldId, newId));
    }

    public boolean isIncrementalEnabled() {
        return incrementalEnabled;
    }

    public void setIncrementalEnabled(boolean enabled) {
        incrementalEnabled = enabled;
    }

    public String getResumeField() {
        return resumeField;
    }

    public void setResumeField(String resumeField) {
        this.resumeField = resumeField;
    }

    public void addIdChangeListener(UnitIdChangeListener listener) {
        listeners().add(listener);
    }

    public void removeIdChangeListener(UnitIdChangeListener listener) {
        listeners().remove(listener);
    }

    private List<UnitIdChangeListener> listeners() {
        if (idListeners == null) {
            idListeners = new CopyOnWriteArrayList<>();
        }
        return idListeners;
    }
}
