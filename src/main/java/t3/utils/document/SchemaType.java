package t3.utils.document;

/**
 * A node of a schema tree that paths can walk through by child name.
 */
public interface SchemaType
{
    Field2 findChild(String name);
}
