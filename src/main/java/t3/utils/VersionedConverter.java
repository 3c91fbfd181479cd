/*
 * Loading picks the format named by the version attribute, creates an empty holder by reflection,
 * lets that format fill it from each child node and hands it to fromHolder; subclasses supply the
 * table of formats and both conversions between value and holder.
 */
package t3.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter that writes a value through a holder object in the newest registered format,
 * with the format number in a "version" attribute, and reads any registered version back.
 */
public abstract class VersionedConverter implements Converter {

    private final Class<?> holderClass;
    /**
     * Sorted by version, so lastEntry is the newest and firstKey the oldest; at least one format
     * must be registered, or marshal and unmarshal fail on the empty map.
     */
    private final TreeMap<Integer, Supplier<VersionedFormat>> formats = new TreeMap<>();

    protected VersionedConverter(Class<?> holderClass) {
        this.holderClass = holderClass;
        // Runs inside the superclass constructor, before the subclass's own fields are
        // initialised, so registerFormats must not depend on them.
        registerFormats(formats);
    }

    /** Puts each known version number with a supplier of its format. */
    protected abstract void registerFormats(Map formats);

    protected abstract Object toHolder(Object value);

    protected abstract Object fromHolder(Object holder);

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        Map.Entry<Integer, Supplier<VersionedFormat>> latest = formats.lastEntry();
        writer.addAttribute("version", String.valueOf(latest.getKey()));
        latest.getValue().get().write(toHolder(value), writer, context);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String attribute = reader.getAttribute("version");
        // A node without the attribute is read as the oldest version: with versions 1 to 3
        // registered it is read with format 1, and a non-numeric value makes parseInt throw.
        int version = attribute == null ? formats.firstKey() : Integer.parseInt(attribute);
        Supplier<VersionedFormat> supplier = formats.get(version);
        if (supplier == null) {
            // Reached for a version outside the table, for example 5 when only 1 to 3 are
            // registered.
            throw new ConversionException("Unknown format version " + version + " for " + holderClass.getName());
        }
        VersionedFormat format = supplier.get();
        Object holder;
        try {
            var constructor = holderClass.getDeclaredConstructor();
            // Lets the holder class keep a private no-argument constructor; a holder class without
            // one fails with the ConversionException below.
            constructor.setAccessible(true);
            holder = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConversionException("Cannot create " + holderClass.getName(), e);
        }
        // Each child is entered with moveDown and left with moveUp whether or not the format knew
        // it, so the reader always returns to the holder's level before the next child.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (!format.read(holder, reader.getNodeName(), reader, context)) {
                Logger.debug("Skipping unknown node {} in {}", reader.getNodeName(), holderClass.getSimpleName());
            }
            reader.moveUp();
        }
        return fromHolder(holder);
    }
}
