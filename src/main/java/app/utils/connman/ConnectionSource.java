/*
 * Identifies where a connection request came from; passed to connect and startConnection.
 */
package app.utils.connman;

public enum ConnectionSource
{

	CONNECT,
	DIRECT_CONNECT,
	CONNECT_EDIT_TASK,
	TEST_CONNECTION,
	RECENT_CONNECTION_WELCOME_TAB,
	RECENT_CONNECTION,
	QUICK_CONNECT,
	MY_RESOURCES;

}
