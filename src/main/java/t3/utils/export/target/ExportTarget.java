/*
 * Describes where an export unit writes: a file, the clipboard, or a collection. It can be saved
 * to a map and restored from one. Each constructor sets only one of the two fields, so a target is
 * either a location or a collection. toMap writes one of three keys, and fromMap checks them in
 * the order collection, file, clipboard.
 */
package t3.utils.export.target;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

import t3.utils.export.ClipboardLocation;
import t3.utils.export.FileLocation;

/**
 * Where an export unit writes: a file, the clipboard, or a collection.
 */
public class ExportTarget {

    /**
     * Holds a FileLocation or a ClipboardLocation; null when the target is a collection.
     */
    private final Object location;
    /**
     * Non-null only for a collection target.
     */
    private final TargetCollectionDescriptor collection;

    public ExportTarget(FileLocation location) {
        this.location = location;
        this.collection = null;
    }

    public ExportTarget(ClipboardLocation location) {
        this.location = location;
        this.collection = null;
    }

    public ExportTarget(TargetCollectionDescriptor collection) {
        this.location = null;
        this.collection = collection;
    }

    public boolean isCollection() {
        return collection != null;
    }

    public TargetCollectionDescriptor getCollection() {
        return collection;
    }

    /** The FileLocation or ClipboardLocation; null for a collection target. */
    public Object getLocation() {
        return location;
    }

    /** The target file, or null when the target is not a file. */
    public Path getPath() {
        // A clipboard or collection target gives null.
        return location instanceof FileLocation ? ((FileLocation) location).getPath() : null;
    }

    public Map toMap() {
        Map map = new HashMap();
        // A collection is checked first; any location that is not a FileLocation, including a
        // missing one, is saved as the clipboard.
        if (collection != null) {
            map.put("collection", collection.toMap());
        } else if (location instanceof FileLocation) {
            // The file is stored as the location's string form and read back with
            // FileLocation.fromString.
            map.put("file", location.toString());
        } else {
            map.put("clipboard", true);
        }
        return map;
    }

    public static ExportTarget fromMap(Map map) {
        // A null map gives a null target, which matches ExportUnit.toMap saving a missing target
        // as null.
        if (map == null) {
            return null;
        }
        if (map.get("collection") != null) {
            return new ExportTarget(TargetCollectionDescriptor.fromMap((Map) map.get("collection")));
        }
        if (map.get("file") != null) {
            return new ExportTarget(FileLocation.fromString((String) map.get("file")));
        }
        // A map with neither key becomes a clipboard target on the default display, so an empty
        // map also restores as the clipboard.
        return new ExportTarget(ClipboardLocation.forDisplay(Display.getDefault()));
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" rather than failing when no location is set.
        return collection != null ? collection.toString() : String.valueOf(location);
    }
}
