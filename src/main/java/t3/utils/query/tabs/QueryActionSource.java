/*
 * Names where a query save or edit action started, each as a location label and a method label.
 * BookmarkTabController passes QUERIES_EDIT_BUTTON to ActivityLogger when editing. The three
 * save-button sources leave their method label empty.
 */
package t3.utils.query.tabs;

public enum QueryActionSource {
	NEW_QUERY_BUTTON("Query manager", "Toolbar new query button"),
	DUPLICATE_QUERY_BUTTON("Query manager", "Toolbar duplicate button"),
	NEW_QUERY_CONTEXT_MENU("Query manager", "Context menu"),
	QUERY_SAVE_BUTTON("Save query button", ""),
	QUERY_SAVE_AS_BUTTON("Save query as button", ""),
	QUERY_SAVE_UNSAVED_CHANGES("Save unsaved changes dialog", ""),
	QUERY_HISTORY_SAVE_BUTTON("Query history", "Save as query button"),
	QUERY_HISTORY_SAVE_MENU("Query history", "Context menu"),
	QUERIES_CONTEXT_MENU("Saved queries/Query manager", "Context menu"),
	QUERIES_QUICK_EDIT_BUTTON("Query manager", "Quick edit button"),
	QUERIES_EDIT_BUTTON("Saved queries", "Toolbar button"),
	/**
	 * Uses the same two labels as QueryEntryPoint.KEYBOARD_SHORTCUT.
	 */
	KEYBOARD_SHORTCUT("Keyboard short", "keyboard shortcut");

	private final String location;
	private final String method;

	QueryActionSource(String location, String method) {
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
