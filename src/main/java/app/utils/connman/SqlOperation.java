package app.utils.connman;

/**
 * What a connection is picked for; the picker dialog adapts its text to it.
 */
public enum SqlOperation
{
	OTHER,
	MIGRATION_TO_SQL,
	SQL_IMPORT
}
