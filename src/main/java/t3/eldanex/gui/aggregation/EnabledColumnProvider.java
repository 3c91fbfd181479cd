/*
 * Tree column provider that labels each stage as included in or excluded from the pipeline, based
 * on whether the stage is enabled.
 */
package t3.eldanex.gui.aggregation;

class EnabledColumnProvider extends StageColumnProvider {
	final AggregationView panel;

	EnabledColumnProvider(AggregationView panel) {
		super(panel);
		this.panel = panel;
	}


	@Override
	public String getText(Stage stage) {
		return stage.isEnabled() ? "Included in the pipeline" : "Excluded from the pipeline";
	}
}
