/*
 * Persistable property bag holding an index manager tab's state, identified by the type name
 * IndexManagerTab and version 1. It can be restored from a map and also acts as a factory:
 * createComponent builds an IndexManagerView tied to this state and the given parameters.
 */
package t3.eldanex.gui.index;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class IndexManagerTab extends PropertyBag
{
	public IndexManagerTab()
	{
	}
	
	public IndexManagerTab(Map map)
	{
		super(map);
	}
	
	@Override
	public int getVersion()
	{
		return 1;
	}
	
	@Override
	public String getType()
	{
		return "IndexManagerTab";
	}
	
	public IndexManagerView createView(ParamMap params)
	{
		return new IndexManagerView(this, params);
	}
	
	@Override
	public CopyOperation createComponent(ParamMap params)
	{
		return createView(params);
	}
}
