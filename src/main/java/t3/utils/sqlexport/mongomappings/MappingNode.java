package t3.utils.sqlexport.mongomappings;

import java.util.Map;

/**
 * A node of a collection-to-tables mapping: a table or a column mapping.
 */
public abstract class MappingNode
{
    private MappingNode parent;

    protected MappingNode()
    {
    }

    /** Copy constructor; the copy is not attached to a parent. */
    protected MappingNode(MappingNode src)
    {
    }

    public MappingNode getParent()
    {
        return parent;
    }

    void setParent(MappingNode parent)
    {
        this.parent = parent;
    }

    public abstract MappingNode copyNode();

    protected abstract Map toMap();
}
