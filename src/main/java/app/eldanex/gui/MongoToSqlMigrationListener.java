package app.eldanex.gui;

import t3.schedule.model.ItemType;

/**
 * MongoDB to SQL migration of the selected collections.
 */
class MongoToSqlMigrationListener extends MenuRunListener
{
	MongoToSqlMigrationListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.runImportAction(ItemType.MIGRATION_TO_SQL));
	}
}
