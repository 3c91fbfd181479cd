package t3.utils.export;

/**
 * The JSON dialects documents are written in: mongo shell syntax, mongoexport's relaxed extended
 * JSON, or the same spread over several indented lines.
 */
public enum JsonFormat {
    JSON_MONGO_SHELL,
    JSON_MONGOEXPORT,
    JSON_SIMPLE_MULTILINE
}
