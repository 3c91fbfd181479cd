/*
 * Writes a path as a rootType node followed by one Element node per element, each with a name and
 * an optional type, and reads them back in that order. Reading grows holder.path through the
 * interning factories, so each step reuses cached nodes where present.
 */
package t3.utils.docsview;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

import t3.utils.VersionedFormat;
import t3.utils.document.FieldType;

public class ViewPathHolderConverter implements VersionedFormat {
    public static final Integer VERSION = 1;

    protected ViewPathHolderConverter() {
    }

    public boolean readFields(ViewPathHolder holder, String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Returns true for the node names it consumes and false for any other, leaving that node
        // unhandled here.
        switch(nodeName) {
            case "rootType":
                // Must arrive before any Element: while holder.path is still null, create would
                // get a named node with no parent and reject it.
                holder.path = ViewLevelPath.rootOf((FieldType)context.convertAnother(holder, FieldType.class));
                break;
            case "Element":
                // The first child holds the name; a second child, if present, holds the type, and
                // without one the element inherits the root type.
                reader.moveDown();
                String value = reader.getValue();
                reader.moveUp();
                FieldType type = null;
                if (reader.hasMoreChildren()) {
                    reader.moveDown();
                    type = (FieldType)context.convertAnother(holder, FieldType.class);
                    reader.moveUp();
                }

                holder.path = ViewLevelPath.create(holder.path, value, type);
                break;
            default:
                return false;
        }

        return true;
    }

    public void writeFields(ViewPathHolder holder, HierarchicalStreamWriter writer, MarshallingContext context) {
        // ViewLevelPath's init requires a non-null root type, so this node is written for every
        // path.
        if (holder.path.getRootType() != null) {
            writer.startNode("rootType");
            context.convertAnother(holder.path.getRootType());
            writer.endNode();
        }

        Iterator iterator = holder.path.elements().iterator();

        while(iterator.hasNext()) {
            PathElement element = (PathElement)iterator.next();
            writer.startNode("Element");
            writer.startNode("name");
            context.convertAnother(element.name);
            writer.endNode();
            // Untyped elements omit the type node, which reading turns back into a null type.
            if (element.type != null) {
                writer.startNode("type");
                context.convertAnother(element.type);
                writer.endNode();
            }

            writer.endNode();
        }
    }

    @Override
    public void write(Object holder, HierarchicalStreamWriter writer, MarshallingContext context) {
        writeFields((ViewPathHolder)holder, writer, context);
    }

    @Override
    public boolean read(Object holder, String nodeName, HierarchicalStreamReader reader, UnmarshallingContext context) {
        return readFields((ViewPathHolder)holder, nodeName, reader, context);
    }
}
