/*
 * Names where a query load started, each as a location label and a method label.
 * BookmarkTabController logs QUERY_HISTORY_LOAD_BUTTON or QUERY_HISTORY_DOUBLE_CLICK when a
 * bookmark is applied. LOAD_QUERY_BUTTON has an empty method label.
 */
package t3.utils.query.tabs;

public enum QueryEntryPoint {
	LOAD_QUERY_BUTTON("Load query button", ""),
	QUERY_HISTORY_LOAD_BUTTON("Query history and query browser", "Load button"),
	QUERY_HISTORY_DOUBLE_CLICK("Query history and query browser", "Double click"),
	MY_QUERIES_CONTEXT_MENU("My queries sidebar", "Context menu"),
	MY_QUERIES_DOUBLE_CLICK("My queries sidebar", "Double click"),
	QUERY_MANAGER_CONTEXT_MENU("Query manager", "Context menu"),
	QUERY_MANAGER_DOUBLE_CLICK("Query manager", "Double click"),
	QUERY_MANAGER_TOOLBAR("Query manager", "Toolbar button"),
	KEYBOARD_SHORTCUT("Keyboard short", "keyboard shortcut");

	private final String location;
	private final String method;

	QueryEntryPoint(String location, String method) {
		this.location = location;
		this.method = method;
	}

	public String getLocation() {
		return location;
	}

	public String getMethod() {
		return method;
	}
}
