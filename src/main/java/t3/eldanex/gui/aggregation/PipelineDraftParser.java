package t3.eldanex.gui.aggregation;

import t3.eldanex.gui.aggregation.pipeline.PipelineParser;

/**
 * Reads an aggregation script into a draft for the editor.
 */
class PipelineDraftParser extends PipelineParser {

	PipelineDraftParser(String script) {
		super(script);
	}

	PipelineDraft parseDraft() {
		return parse();
	}
}
