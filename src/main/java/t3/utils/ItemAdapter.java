package t3.utils;

/**
 * Reads and renames the items of a tree kept as a flat list, for ListUtils.makeNamesUnique.
 * Items without a parent belong to defaultParentId.
 */
public abstract class ItemAdapter<T> {

    protected final String defaultParentId = "";

    protected abstract String readParentId(T item);

    protected abstract String readItemName(T item);

    protected abstract void setItemName(T item, String newName);
}
