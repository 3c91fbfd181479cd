package app.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabManager;
import t3.schedule.RemoveShortcutListener;
import t3.schedule.model.ItemType;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.icons.IconName;
import t3.utils.properties.AbstractPropertyBag;
import t3.utils.state.PropertyBag;

/**
 * An item of the task tree: a saved task or a folder. Items are kept by TaskRepository as the maps
 * toMap gives and rebuilt through their map constructors.
 */
public abstract class SavedItem {
	private UUID id = UUID.randomUUID();
	private String name;
	private UUID parentId;
	private int position;
	private RemoveShortcutListener trigger;

	protected SavedItem(String name) {
		this.name = name;
	}

	protected SavedItem(Map data) {
		id = (UUID) data.get("id");
		name = (String) data.get("name");
		parentId = (UUID) data.get("parentId");
		position = (Integer) data.getOrDefault("position", 0);
		trigger = data.get("schedule") == null ? null : new RemoveShortcutListener((String) data.get("schedule"));
	}

	public abstract ItemType getCategory();

	/** Runs the task now; remotely means without asking the user anything. */
	public abstract void executeNow(boolean execRemotely);

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The folder holding the item, null at the top. */
	public UUID getParentId() {
		return parentId;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isFolder() {
		return getCategory() == ItemType.FOLDER;
	}

	/** The recurring schedule of the task, or null when it runs only on demand. */
	public RemoveShortcutListener getTrigger() {
		return trigger;
	}

	public void setTrigger(RemoveShortcutListener trigger) {
		this.trigger = trigger;
	}

	public IconName getGuiType() {
		return getCategory().getIcon();
	}

	public IconName getImageType() {
		return getGuiType();
	}

	public String getDescription() {
		return getCategory().getDescription();
	}

	/** The connections the task works on. */
	public List getUnitIds() {
		return List.of();
	}

	public SavedItem getTask() {
		return this;
	}

	/** The stored type of the item. */
	public PropertyBag createType() {
		return new AbstractPropertyBag() {
			@Override
			public String getType() {
				return getCategory().name();
			}
		};
	}

	public boolean confirmExecution(Shell shell) {
		return true;
	}

	public boolean confirmScheduling(Shell shell) {
		return true;
	}

	public boolean canOpen() {
		return checkFeature(getCategory().getAppFeature());
	}

	public boolean canExecute() {
		return checkFeature(Feature.TASKS) && checkFeature(getCategory().getAppFeature());
	}

	private static boolean checkFeature(Feature feature) {
		return feature == null || AppInfo.checkFeature(AppWindow.getInstance().getShell(), feature);
	}

	/** Folders hold no job to load. */
	public boolean isInvalid() {
		return isFolder();
	}

	/** True while the task is open in a tab, where loading it again would only show that tab. */
	public boolean isBusy() {
		return TabManager.getInstance().isOpen(this);
	}

	public boolean canLoad() {
		return !isInvalid() && !isBusy() && canOpen();
	}

	/** Opens the task in a tab of the given tab area. */
	public void addToQueue(t3.utils.ao.tabs.TabManager dockArea) {
		if (canOpen()) {
			TabManager.getInstance().openTab(dockArea, -1, this);
		}
	}

	/** A copy with the same id, rebuilt from the stored form. */
	public SavedItem duplicate() {
		return TaskRepository.fromMap(toMap());
	}

	protected Map toMap() {
		Map data = new HashMap();
		data.put("category", getCategory().name());
		data.put("type", createType().getType());
		data.put("id", id);
		data.put("name", name);
		data.put("parentId", parentId);
		data.put("position", position);
		data.put("schedule", trigger == null ? null : trigger.toString());
		return data;
	}

	@Override
	public String toString() {
		return name;
	}
}
