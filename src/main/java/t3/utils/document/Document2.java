/*
 * Represents a top-level document node that is its own root and treats one named child as its id
 * field. Children are added through addChild, which marks the document modified. sortChildren
 * builds the sorted child array from the child list and keeps a leading id field in first place.
 * duplicate and copy rebuild the document from copies of each child. registerConverters registers
 * a type alias and field aliases with XStream.
 */
package t3.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.FieldAccessor;

/**
 * A top-level document. It is its own root (rootDocument), is typed DOCUMENT, and uses
 * idFieldName as the name of its id field.
 */
public class Document2 extends DocumentNode
{
    /**
     * Name of the direct child used as the id; getIdField, sortChildren and Field2.isIdField all
     * compare against it.
     */
    private String idFieldName;
    private int index;
    /**
     * Set by addChild and not cleared anywhere here; volatile, so a flag set on one thread is
     * visible to readers on another.
     */
    protected volatile boolean modified;
    public boolean bAM;

    public Document2()
    {
        this("", "");
    }

    public Document2(String name, String idFieldName)
    {
        super(name);
        modified = false;
        bAM = false;
        this.idFieldName = idFieldName;
        // Pointing rootDocument at itself makes isRootDocument true and lets fields reach this
        // document through getRootDocument.
        rootDocument = this;
        type = FieldType.DOCUMENT;
        index = 0;
    }

    public Field2 getIdField()
    {
        // Looks up a direct child only, so a dotted name is not resolved as a path. getIdValue and
        // idValueWith return null when this lookup finds nothing.
        return getChild(idFieldName);
    }

    public Object getIdValue()
    {
        Field2 idField = getIdField();
        return idField == null ? null : idField.getValue();
    }

    public Object idValueWith(FieldAccessor accessor)
    {
        Field2 idField = getIdField();
        return idField == null ? null : idField.valueWith(accessor);
    }

    public String getIdFieldName()
    {
        return idFieldName;
    }

    /**
     * Starts with the direct children whose type equals the argument. With includeSubArrays it
     * then appends, for each ObjectField child, whatever that child's fieldsOfType returns, so
     * nested matches follow all direct matches.
     */
    public List getFieldsOfType(FieldType type, boolean includeSubArrays)
    {
        List fields = ((List<Field2>) getChildren()).stream().filter(field -> field.getType() == type)
        .collect(Collectors.toList());
        if (includeSubArrays)
        {
            List arrays = (List) getChildren().stream()
                          .filter(field -> field instanceof ObjectField)
                          .collect(Collectors.toList());

            for (Iterator i = arrays.iterator(); i.hasNext();)
            {
                ObjectField array = (ObjectField)i.next();
                fields.addAll(array.fieldsOfType(type));
            }
        }
        return fields;
    }

    @Override
    protected void sortChildren()
    {
        // value holds the child list. It is copied into sortedChildren and only that array is
        // sorted, so the list keeps its order.
        ArrayList list = (ArrayList) value;
        // Passing a zero-length Field2 array makes toArray return a new Field2[] of the list's
        // size, which keeps the cast valid.
        sortedChildren = new Field2[0];
        sortedChildren = (Field2[]) list.toArray(sortedChildren);
        int size = list.size();
        int beginIndex = 0;
        // the id field stays first when it leads the list
        if (!list.isEmpty() && ((Field2) list.get(0)).name.equals(idFieldName))
        {
            beginIndex = 1;
        }
        // Sorts positions beginIndex to size-1. For children [_id, c, b] with idFieldName "_id",
        // beginIndex is 1, so only c and b are reordered.
        Arrays.sort(sortedChildren, beginIndex, size, childComparator);
    }

    @Override
    public void addChild(Field2 child)
    {
        modified = true;
        super.addChild(child);
    }

    public void setIdFieldName(String idFieldName)
    {
        this.idFieldName = idFieldName;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public boolean isModified()
    {
        return modified;
    }

    @Override
    public String getPath()
    {
        // Empty because a document is the root; Field2.getPath stops at the first Document2
        // ancestor and leaves out its name.
        return "";
    }

    /**
     * The copy takes idFieldName and the name but not index or bAM. Because children go in through
     * addChild, a copy with any child reports isModified true.
     */
    public Document2 duplicate()
    {
        Document2 doc = new Document2();
        doc.idFieldName = idFieldName;
        doc.rootDocument = doc;
        doc.name = name;
        Field2 itemDup;
        // The update clause runs after each pass of the body, so each child copy is added right
        // after it is made, in the original child order.
        for (Iterator i = getChildren().iterator(); i.hasNext(); doc.addChild(itemDup))
        {
            Field2 child = (Field2) i.next();
            itemDup = child.copy();
        }

        return doc;
    }

    //XStream support

    public static void registerConverters(XStream xstream)
    {
        xstream.aliasType("t3.utils.document.g", Document2.class);

        try
        {
            // Each of the four fields gets three alias names. A NoSuchFieldException from any
            // getDeclaredField call skips every alias after it and is only logged.
            xstream.aliasField("aWq", Document2.class, Document2.class.getDeclaredField("idFieldName").getName());
            xstream.aliasField("bge", Document2.class, Document2.class.getDeclaredField("index").getName());
            xstream.aliasField("bgf", Document2.class, Document2.class.getDeclaredField("modified").getName());
            xstream.aliasField("bgg", Document2.class, Document2.class.getDeclaredField("bAM").getName());

            xstream.aliasField("aXs", Document2.class, Document2.class.getDeclaredField("idFieldName").getName());
            xstream.aliasField("bhg", Document2.class, Document2.class.getDeclaredField("index").getName());
            xstream.aliasField("bhh", Document2.class, Document2.class.getDeclaredField("modified").getName());
            xstream.aliasField("bhi", Document2.class, Document2.class.getDeclaredField("bAM").getName());

            xstream.aliasField("aXO", Document2.class, Document2.class.getDeclaredField("idFieldName").getName());
            xstream.aliasField("bhI", Document2.class, Document2.class.getDeclaredField("index").getName());
            xstream.aliasField("bhJ", Document2.class, Document2.class.getDeclaredField("modified").getName());
            xstream.aliasField("bhK", Document2.class, Document2.class.getDeclaredField("bAM").getName());
        }
        catch (NoSuchFieldException e)
        {
            Logger.error(e, "Field not found");
        }
    }

    @Override
    public Field2 copy()
    {
        // Routes copy through duplicate, so copying a document yields a Document2 with copied
        // children rather than a plain Field2.
        return duplicate();
    }
}
