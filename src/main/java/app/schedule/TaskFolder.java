/*
 * A folder item whose run starts each of its children in position order, and so recurses through
 * any nested folders.
 */
package app.schedule;

import java.util.Map;

import t3.schedule.model.ItemType;

/**
 * A folder of the task tree.
 */
public class TaskFolder extends SavedItem {

	public TaskFolder(String name) {
		super(name);
	}

	TaskFolder(Map data) {
		super(data);
	}

	@Override
	public ItemType getCategory() {
		return ItemType.FOLDER;
	}

	@Override
	public void executeNow(boolean execRemotely) {
		// Children come from findChildren, already sorted by position, so they run in their tree
		// order.
		TaskRepository.getInstance().findChildren(getId()).forEach(child -> child.executeNow(execRemotely));
	}
}
