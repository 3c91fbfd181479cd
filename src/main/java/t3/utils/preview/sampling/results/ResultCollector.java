package t3.utils.preview.sampling.results;

import t3.utils.documents.pipeline.sinks.DocumentBuffer;

/**
 * Keeps the documents a schema sample produced.
 */
public class ResultCollector extends DocumentBuffer {
}
