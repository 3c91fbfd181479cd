/*
 * Plugs ViewLevelPath into the versioned XStream converter. Values are wrapped in a ViewPathHolder
 * for writing and unwrapped after reading, and format version 1 is handed to
 * ViewPathHolderConverter.
 */
package t3.utils.docsview;

import java.util.Map;
import java.util.function.Supplier;

import t3.utils.VersionedConverter;
import t3.utils.VersionedFormat;

class ViewLevelPathConverter extends VersionedConverter {
    protected ViewLevelPathConverter() {
        super(ViewPathHolder.class);
    }

    @Override
    protected void registerFormats(Map formats) {
        formats.put(ViewPathHolderConverter.VERSION, (Supplier<VersionedFormat>) ViewPathHolderConverter::new);
    }

    protected ViewPathHolder createHolder(Object value) {
        return new ViewPathHolder((ViewLevelPath)value);
    }

    protected ViewLevelPath getPath(ViewPathHolder holder) {
        ViewLevelPath path = holder.path;
        return path;
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches only the exact ViewLevelPath class.
        return ViewLevelPath.class.equals(type);
    }

    @Override
    protected Object fromHolder(Object holder) {
        return getPath((ViewPathHolder)holder);
    }

    @Override
    protected Object toHolder(Object value) {
        return createHolder(value);
    }
}
