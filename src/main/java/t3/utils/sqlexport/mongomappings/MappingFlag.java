package t3.utils.sqlexport.mongomappings;

/**
 * Options of a collection mapping.
 */
public enum MappingFlag
{
    /** Rows of embedded documents and arrays carry the _id of the document they come from. */
    LINK_OBJECTS_ON_PARENT
}
