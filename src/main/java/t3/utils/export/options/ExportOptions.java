package t3.utils.export.options;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.source.ExportSource;
import t3.utils.tasks.export.resume.ExportUnitConfig;

/**
 * The options of one export unit as its format panel edits them.
 */
public abstract class ExportOptions extends ExportUnitConfig {

    public abstract ExportFormat getFormat();

    public abstract ExportSource getSource();
}
