package t3.eldanex.gui.reschema;

/**
 * Which documents of a source are read: all, the first or last ones by _id, or a random sample.
 */
public enum ScanMode {
	ALL("All documents"), FIRST("First documents"), LAST("Last documents"), RANDOM("Random documents");

	private final String description;

	ScanMode(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
