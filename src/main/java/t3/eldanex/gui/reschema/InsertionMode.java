/*
 * Each mode has a short label, returned by toString and shown in the unit table's combo, and a
 * longer explanation.
 */
package t3.eldanex.gui.reschema;

/**
 * How reshaped documents go into a target collection.
 */
public enum InsertionMode {
	/**
	 * Declaration order is the combo order, since the editing support maps a combo index to
	 * values()[index].
	 */
	INSERT("Insert", "Insert documents (documents whose _id exists fail)"),
	UPSERT("Upsert", "Replace documents of the same _id, insert the others"),
	DROP_AND_INSERT("Drop and insert", "Drop the target collection, then insert documents");

	private final String description;
	private final String longDescription;

	InsertionMode(String description, String longDescription)
	{
		this.description = description;
		this.longDescription = longDescription;
	}

	public String toLongDescription()
	{
		return longDescription;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
