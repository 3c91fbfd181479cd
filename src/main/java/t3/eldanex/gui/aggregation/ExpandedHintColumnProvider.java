package t3.eldanex.gui.aggregation;

/**
 * Column showing a stage's hint; its tooltip comes from the input entry's tooltip field.
 */
class ExpandedHintColumnProvider extends StageColumnProvider {
	final AggregationView panel;

	ExpandedHintColumnProvider(AggregationView panel) {
		super(panel);
		this.panel = panel;
	}


	@Override
	public String getText(Stage element) {
		// the hint is only shown while the stage is collapsed
		return panel.treeViewer.getExpandedState(element) ? null : element.getHint();
	}


	@Override
	public String getToolTip(StageInput entry) {
		return entry.tooltip;
	}
}
