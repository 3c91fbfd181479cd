package t3.eldanex.gui.aggregation;

/**
 * A line of a stage's specification, shown below the stage when it is expanded in the stage tree.
 */
public class StageInput {
	final Stage stage;
	final String text;
	final String tooltip;

	StageInput(Stage stage, String text, String tooltip) {
		this.stage = stage;
		this.text = text;
		this.tooltip = tooltip;
	}
}
