/*
 * Tree column provider that shows each stage's name as its cell text.
 */
package t3.eldanex.gui.aggregation;

class NameColumnProvider extends StageColumnProvider {
	final AggregationView panel;

	NameColumnProvider(AggregationView panel) {
		super(panel);
		this.panel = panel;
	}


	@Override
	public String getText(Stage entry) {
		return entry.getName();
	}
}
