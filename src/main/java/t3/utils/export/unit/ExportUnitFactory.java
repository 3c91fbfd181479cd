package t3.utils.export.unit;

import java.nio.file.Paths;

import t3.utils.export.ExportOptions;
import t3.utils.export.FileLocation;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.gui.incremental.ExportPaths;
import t3.utils.export.options.CollectionOptions;
import t3.utils.export.options.CsvOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.options.MongoDumpOptions;
import t3.utils.export.options.SqlOptions;
import t3.utils.export.source.ExportSource;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.target.TargetCollectionDescriptor;

/**
 * Makes the unit for a source and format, with a default target: a file named after the source
 * in the home folder, or a copy of the collection next to it.
 */
public final class ExportUnitFactory {

    private static TargetCollectionDescriptor nextCollectionTarget;

    private ExportUnitFactory() {
    }

    /** The target the next collection unit gets, as chosen in the export wizard. */
    public static void useCollectionTarget(TargetCollectionDescriptor target) {
        nextCollectionTarget = target;
    }

    public static ExportUnit create(ExportSource source, ExportFormat format) {
        ExportUnit unit;
        switch (format) {
        case CSV:
            unit = new CsvOptions(source);
            break;
        case SQL:
            unit = new SqlOptions(source);
            break;
        case MONGODUMP:
            unit = new MongoDumpOptions(source);
            break;
        case COLLECTION:
            unit = new CollectionOptions(source);
            unit.setTarget(new ExportTarget(nextCollectionTarget != null ? nextCollectionTarget
                    : new TargetCollectionDescriptor(source.getConnectionId(), source.getDatabaseName(),
                            source.getCollectionName() + "_copy")));
            nextCollectionTarget = null;
            return unit;
        default:
            unit = new JsonOptions(source);
        }
        ExportOptions defaults = new ExportOptions();
        unit.setTarget(new ExportTarget(FileLocation.fromPath(Paths.get(ExportPaths.buildPath(defaults.getTargetFolder(),
                unit, defaults.pathOptions, defaults.getFileName())))));
        return unit;
    }
}
