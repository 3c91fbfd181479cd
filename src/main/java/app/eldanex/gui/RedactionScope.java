/*
 * Lists redaction scopes: four levels, each paired with a redacted counterpart, plus ALL.
 */
package app.eldanex.gui;

enum RedactionScope
{
    ADDITIONAL_INFO,

    ADDITIONAL_INFO_REDACTED,

    COLLECTION,

    COLLECTION_REDACTED,

    DATABASE,

    DATABASE_REDACTED,

    SERVER,

    SERVER_REDACTED,

    ALL
}
