package t3.eldanex.gui.aggregation;

/**
 * Which output a run produces: the whole pipeline, or a stage's input or output.
 */
public enum OutputKind {
	FullPipeline, Input, Output
}
