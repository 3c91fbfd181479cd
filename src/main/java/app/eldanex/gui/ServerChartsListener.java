package app.eldanex.gui;

/**
 * Server Status Charts of the selected connection.
 */
class ServerChartsListener extends MenuRunListener
{
	ServerChartsListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openServerStatusCharts());
	}
}
