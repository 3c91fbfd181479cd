package app.eldanex.gui;

import t3.schedule.model.ItemType;

/**
 * SQL to MongoDB migration into the selected database.
 */
class SqlToMongoMigrationListener extends MenuRunListener
{
	SqlToMongoMigrationListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.runImportAction(ItemType.MIGRATION_FROM_SQL));
	}
}
