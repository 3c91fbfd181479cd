/*
 * Holds the 125-character name limit and builds its error text; for example,
 * nameTooLongMessage("Query") gives "Given Query name exceeds maximum limit of 125 characters".
 */
package t3.utils.query.tabs;

public class NameLengthMessages {
    public static final int MAX_NAME_LENGTH = 125;

    public static String nameTooLongMessage(String entityName) {
        return String.format(
                "Given %s name exceeds maximum limit of %d characters",
                entityName,
                MAX_NAME_LENGTH
        );
    }
}
