package t3.utils.docsview;

/**
 * What the Edit menu copies from the selected field of a documents view.
 */
public enum CopyKind {
    VALUE,
    FIELD,
    FIELD_PATH
}
