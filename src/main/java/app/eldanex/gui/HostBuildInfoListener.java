package app.eldanex.gui;

import t3.utils.connman.hosts.HostPort;

/**
 * Server Build Info of one host of the cluster.
 */
class HostBuildInfoListener extends MenuRunListener
{
	HostBuildInfoListener(ConnectionTree owner, HostPort host)
	{
		super(() -> owner.appWindow.openServerInfoTab(host));
	}
}
