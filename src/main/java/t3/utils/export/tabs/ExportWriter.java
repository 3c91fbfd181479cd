package t3.utils.export.tabs;

/**
 * Tab content that restores BSON dumps into a server.
 */
public interface ExportWriter {
}
