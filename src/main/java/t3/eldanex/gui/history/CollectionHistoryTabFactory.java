/*
 * Describes and builds collection history tabs as a PropertyBag component of type
 * "CollectionHistoryTab" at version 2. createComponent delegates to newTab, which builds the tab
 * from the given parameters and rethrows its checked OperationException or TimeoutException
 * wrapped in an unchecked RuntimeException.
 */
package t3.eldanex.gui.history;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import t3.restore.common.errors.OperationException;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class CollectionHistoryTabFactory extends PropertyBag {

	public CollectionHistoryTabFactory() {
		super();
	}

	public CollectionHistoryTabFactory(Map src) {
		super(src);
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public String getType() {
		return "CollectionHistoryTab";
	}

	@Override
	public CopyOperation createComponent(ParamMap params) {
		return newTab(params);
	}

	public CollectionHistoryTab newTab(ParamMap params) {
		try {
			return new CollectionHistoryTab(this, params);
		} catch (OperationException | TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
}
