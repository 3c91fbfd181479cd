package t3.eldanex.gui.aggregation;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The saved state of an aggregation editor tab. States written before version 2 have no
 * "version" entry.
 */
public class SavedState extends PropertyBag {

	public SavedState() {
		put("version", 2);
	}

	SavedState(Map map) {
		super(map);
	}

	@Override
	public int getVersion() {
		return (Integer) getOrDefault("version", 1);
	}

	@Override
	public String getType() {
		return "AggregationComposite";
	}

	@Override
	public CopyOperation createComponent(ParamMap params) {
		return new AggregationComposite(this, params);
	}
}
