/*
 * Two modes, source and target, whose toString returns the lowercase label instead of the constant
 * name.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

public enum SelectionMode {
	SOURCE("source"), TARGET("target");

	private final String description;

	private SelectionMode(final String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
