package t3.output.format;

/**
 * Tab content that formats documents for output; found in a tab manager by its type.
 */
public interface Formatter {
}
