package t3.comparison.model;

/**
 * Which fields a comparison looks at; the same choices as t3.compare.model.FieldScope.
 */
public enum AnalysisOptions {
    ALL_FIELDS, SELECTED_FIELDS
}
