package t3.utils.pipeline.documents.sinks;

import t3.utils.documents.pipeline.sinks.DocumentBuffer;

/**
 * Keeps the documents an import preview read.
 */
public class ResultSink extends DocumentBuffer {
}
