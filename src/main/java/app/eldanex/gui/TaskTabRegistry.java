package app.eldanex.gui;

import app.schedule.SavedItem;
import t3.utils.ao.tabs.TabContent;

/**
 * Records which tab edits which saved task, so that opening the task again shows that tab; kept
 * by the TabManager.
 */
public final class TaskTabRegistry
{
	private static final TaskTabRegistry INSTANCE = new TaskTabRegistry();

	private TaskTabRegistry()
	{
	}

	public static TaskTabRegistry getInstance()
	{
		return INSTANCE;
	}

	public void register(TabContent tab, SavedItem task)
	{
		TabManager.getInstance().registerTab(tab, task);
	}
}
