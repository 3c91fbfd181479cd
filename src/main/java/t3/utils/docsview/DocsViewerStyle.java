package t3.utils.docsview;

/**
 * Look of a DocsViewer: DEFAULT is the full view with the view-mode toolbar of the owner.
 */
public enum DocsViewerStyle {
    DEFAULT
}
