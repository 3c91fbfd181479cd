/*
 * Tree column provider whose cell text is each stage's description, fetched with the false flag.
 */
package t3.eldanex.gui.aggregation;

class DescriptionColumnProvider extends StageColumnProvider {
	final AggregationView panel;

	DescriptionColumnProvider(AggregationView panel) {
		super(panel);
		this.panel = panel;
	}


	@Override
	public String getText(Stage entry) {
		return entry.getDescription(false);
	}
}
