/*
 * Builds a unit's default target path from a folder and a file name pattern with placeholders.
 * buildFilePath goes through the same steps, and split breaks a path back into its parts.
 */
package t3.utils.export.gui.incremental;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import t3.utils.export.ExportOptions;
import t3.utils.export.file.FileExportUnit;
import t3.utils.export.source.ExportSource;
import t3.utils.export.unit.ExportUnit;

/**
 * Builds the default target path of a unit from the general export settings. The file name may
 * hold ${connection}, ${database}, ${collection} and ${date}.
 */
public final class ExportPaths {

    private ExportPaths() {
    }

    public static String buildPath(String folder, ExportUnit unit, Map pathOptions, String fileName) {
        ExportSource source = unit.getSource();
        // A blank collection falls back to the database name, then the connection root, so a
        // database-level unit's ${collection} gives its database name.
        String collection = StringUtils.defaultIfBlank(source.getCollectionName(),
                StringUtils.defaultIfBlank(source.getDatabaseName(), source.getRootName()));
        String name = fileName.replace("${connection}", source.getRootName())
                .replace("${database}", StringUtils.defaultString(source.getDatabaseName()))
                .replace("${collection}", collection)
                .replace("${date}", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
        if (unit instanceof FileExportUnit && !((FileExportUnit) unit).getExtension().isEmpty()) {
            name += "." + ((FileExportUnit) unit).getExtension();
        }
        boolean databaseFolders = Boolean.TRUE.equals(pathOptions.get(ExportOptions.DATABASE_FOLDERS))
                && StringUtils.isNotBlank(source.getDatabaseName());
        // For example, folder /out, pattern ${database}-${collection}, database shop, collection
        // orders, extension json and DATABASE_FOLDERS on give /out/shop/shop-orders.json.
        return folder + "/" + (databaseFolders ? source.getDatabaseName() + "/" : "") + name;
    }

    public static String buildFilePath(String folder, ExportUnit unit, Map pathOptions, String fileName) {
        return buildPath(folder, unit, pathOptions, fileName);
    }

    /** The parts of a built path, to be joined with the system's separator. */
    public static String[] split(String path, Map pathOptions) {
        // Splits on forward and back slashes alike, so a/b\c gives a, b and c.
        return path.split("[/\\\\]");
    }
}
