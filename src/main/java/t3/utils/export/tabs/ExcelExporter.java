package t3.utils.export.tabs;

/**
 * Tab content that imports CSV files.
 */
public interface ExcelExporter {
}
