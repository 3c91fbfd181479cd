package app.eldanex.gui;

import t3.utils.connman.hosts.HostPort;

/**
 * Server Status of one host of the cluster.
 */
class HostStatusListener extends MenuRunListener
{
	HostStatusListener(ConnectionTree owner, HostPort host)
	{
		super(() -> owner.appWindow.openServerStatusTab(host));
	}
}
