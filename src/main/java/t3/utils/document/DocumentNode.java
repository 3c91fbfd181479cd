package t3.utils.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A field that holds child fields (a sub-document or an array). The children are kept in
 * insertion order in the value, an ArrayList of Field2.
 */
public class DocumentNode extends Field2
{
    protected transient Field2[] sortedChildren;
    protected static final Comparator childComparator = Comparator.comparing(Field2::getName);

    public DocumentNode(String name)
    {
        super(name, FieldType.DOCUMENT, new ArrayList());
    }

    /**
     * Sets the child's parent and gives it and its descendants this node's root document.
     */
    public void addChild(Field2 child)
    {
        child.setParent(this);
        setRoot(child, rootDocument);
        ((List) value).add(child);
        sortedChildren = null;
    }

    private static void setRoot(Field2 field, Document2 root)
    {
        field.rootDocument = root;
        for (Object child : field.getChildren())
        {
            setRoot((Field2) child, root);
        }
    }

    /**
     * Replaces the children with copies of the fields in the given collection.
     */
    public void setContent(Object content)
    {
        value = new ArrayList();
        for (Object field : (Collection) content)
        {
            addChild(((Field2) field).copy());
        }
    }

    /**
     * Fills sortedChildren with the children ordered by childComparator.
     */
    protected void sortChildren()
    {
        sortedChildren = (Field2[]) ((List) value).toArray(new Field2[0]);
        Arrays.sort(sortedChildren, childComparator);
    }

    @Override
    public List getChildren()
    {
        return (List) value;
    }

    /**
     * The children, or with nested every field below this node, parents before their children.
     */
    public List<Field2> getFields(boolean nested)
    {
        List<Field2> fields = new ArrayList<>(nested ? getDescendants() : getChildren());
        if (nested)
        {
            fields.remove(0);
        }
        return fields;
    }

    @Override
    public int getChildCount()
    {
        return getChildren().size();
    }

    @Override
    public boolean isCollection()
    {
        return true;
    }

    @Override
    public Field2 getChild(String name)
    {
        for (Object child : getChildren())
        {
            if (((Field2) child).getName().equals(name))
            {
                return (Field2) child;
            }
        }
        return null;
    }

    /**
     * Copies the node with copies of its children.
     */
    @Override
    public Field2 copy()
    {
        DocumentNode clone = new DocumentNode(name);
        clone.type = type;
        for (Object child : getChildren())
        {
            clone.addChild(((Field2) child).copy());
        }
        return clone;
    }
}
