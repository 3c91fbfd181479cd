package t3.utils;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * One version of the XML layout that a {@link VersionedConverter} reads and writes.
 */
public interface VersionedFormat {

    /** Writes the holder's fields as child nodes. */
    void write(Object holder, HierarchicalStreamWriter writer, MarshallingContext context);

    /** Reads the current child node into the holder; false when the node is unknown. */
    boolean read(Object holder, String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context);
}
