package t3.utils.export.tabs;

/**
 * Tab content that shows the result of a task run.
 */
public interface XmlExporter {
}
