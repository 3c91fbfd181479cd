/*
 * Saved state for a BookmarkTab, held as a property bag that reports type BookmarkTab and version
 * 2. Restoring goes through createComponent, which builds a QueryManagerTab from this bag and the
 * given parameters.
 */
package t3.eldanex.gui.query;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class BookmarkTabState extends PropertyBag {



	@Override
	public int getVersion()
	{
		return 2;
	}

	@Override
	public String getType() {
		return "BookmarkTab";
	}

	public BookmarkTabState(Map<String, Object> bag) {
		super(bag);
	}

	public BookmarkTab createTab(ParamMap params)
	{

		return new QueryManagerTab(this,params);
	}

	public BookmarkTabState() {
		super();
	}

	@Override
	public CopyOperation createComponent(ParamMap aManageSavedDialogList) {
		return this.createTab(aManageSavedDialogList);
	}
}
