package t3.utils.editor;

/**
 * The language an editor highlights and partitions its text for.
 */
public enum AnalysisService {
    SQL,
    JAVA_JSON
}
