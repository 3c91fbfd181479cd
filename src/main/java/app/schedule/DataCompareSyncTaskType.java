package app.schedule;

import t3.utils.properties.AbstractPropertyBag;

class DataCompareSyncTaskType extends AbstractPropertyBag {
	final DataCompareSyncTask owner;

	// Constructor
	DataCompareSyncTaskType(DataCompareSyncTask owner) {
		this.owner = owner;
	}

	/**
	 * Return the type of Property this is.
	 */
	@Override
	public String getType() {
		// Same text as TYPE_NAME in DataCompareSyncTask, repeated here as a literal.
		return "DCSTask";
	}
}
