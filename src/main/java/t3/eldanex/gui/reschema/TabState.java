package t3.eldanex.gui.reschema;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.StateMap;

/**
 * Saved form of a reschema tab; it builds the tab back. Mode 1 marks a state taken to open a copy
 * of the tab, which gets a job of its own.
 */
public class TabState extends StateMap {

	public TabState()
	{
	}

	public TabState(Map map)
	{
		super(map);
	}

	public int getMode()
	{
		return ((Number) getOrDefault("mode", 0)).intValue();
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public String getType()
	{
		return "ReschemaTab";
	}

	@Override
	public Feature getAppFeature()
	{
		return Feature.RESCHEMA;
	}

	@Override
	public CopyOperation createComponent(ParamMap params)
	{
		return new ReschemaTab(this, params);
	}
}
