package t3.eldanex.gui.reschema;

import org.eclipse.swt.custom.CTabItem;

/**
 * A reschema unit of the tab: its number, its definition and the tab it is open in, if any.
 */
public class ResetCategoryListener {
	private int number;
	private final RemoveAllListener definition;
	private CTabItem tab;

	public ResetCategoryListener(int number, RemoveAllListener definition)
	{
		this.number = number;
		this.definition = definition;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public RemoveAllListener getDefinition()
	{
		return definition;
	}

	public CTabItem getTab()
	{
		return tab;
	}

	public void setTab(CTabItem tab)
	{
		this.tab = tab;
	}
}
