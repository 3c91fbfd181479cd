package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/**
 * Describes an end of a transfer (connection, database, collection, or a set of sources) to the
 * selectors and labels that show it. Implementations give what they know; the rest is empty.
 */
public interface ExportDescribable {

    default String describe() {
        return toDisplayString();
    }

    default String toDisplayString() {
        return toStyledString().getString();
    }

    default StyledString toStyledString() {
        StyledString text = new StyledString(getPrimaryName() == null ? "" : getPrimaryName());
        return getSecondaryName() == null ? text : text.append(" > " + getSecondaryName());
    }

    default String getTitle() {
        return null;
    }

    default String getRootName() {
        return null;
    }

    default String getPrimaryName() {
        return getDatabase();
    }

    default String getSecondaryName() {
        return getCollection();
    }

    default String getPrimaryStyle() {
        return null;
    }

    default String getSecondaryStyle() {
        return null;
    }

    default String getDatabase() {
        return null;
    }

    default String getCollection() {
        return null;
    }

    default String getDatabaseName() {
        return getDatabase();
    }

    default String getSourceName() {
        return getCollection();
    }

    default String getSourceNames() {
        return getSourceName();
    }

    default String getDatabaseStyle() {
        return null;
    }

    default String getCollectionStyle() {
        return null;
    }

    default String getEmptyMessage() {
        return null;
    }

    default boolean isReadOnly() {
        return false;
    }

    /** The style of a name on the given connection: a missing connection shows as a qualifier. */
    default String databaseStyleOf(Object connection) {
        return connection == null ? "QUALIFIER_COLOR" : null;
    }

    default String collectionStyleOf(Object connection) {
        return databaseStyleOf(connection);
    }
}
