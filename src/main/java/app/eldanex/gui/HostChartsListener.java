package app.eldanex.gui;

import t3.utils.connman.hosts.HostPort;

/**
 * Server Status Charts of one host of the cluster.
 */
class HostChartsListener extends MenuRunListener
{
	HostChartsListener(ConnectionTree owner, HostPort host)
	{
		super(() -> owner.appWindow.openServerStatusChartsTab(host));
	}
}
