package t3.utils.document;

/**
 * How fields with array indexes in their names are turned into arrays.
 */
public interface ArrayMatchConfig
{
    ArrayMatchMode getMode();

    boolean isIncludeSubs();
}
