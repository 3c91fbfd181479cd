package t3.schedule;

import java.util.Map;

import t3.utils.export.ExportJob;

/**
 * An export task as the task tree keeps it.
 */
public class ExportTask extends Task {

    public ExportTask(String name, ExportJob job) {
        super(name, job);
    }

    public ExportTask(Map data) {
        super(data);
    }
}
