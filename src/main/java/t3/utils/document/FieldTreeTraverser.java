package t3.utils.document;

import com.google.common.collect.TreeTraverser;

/**
 * A simple tree traverser that is used for traversing a Field tree.
 */
class FieldTreeTraverser extends TreeTraverser
{
    final Field2 root;

    FieldTreeTraverser(Field2 root)
    {
        this.root = root;
    }

    public Iterable childrenOf(Field2 field)
    {
        return field.getChildren();
    }

    /**
     * The raw TreeTraverser passes Object here, so each node is cast to Field2.
     */
    public Iterable children(final Object object)
    {
        return childrenOf((Field2) object);
    }
}
