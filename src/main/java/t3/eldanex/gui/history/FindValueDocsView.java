/*
 * A DocsViewPanel for the action preview that keeps a back reference to its ActionPreviewPanel. It
 * renames the find tool item to "Find value". It overrides export so that it asks the main
 * application window to refresh its views instead.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.utils.docsview.AnalysisService;
import t3.utils.docsview.DocsViewPanel;
import t3.utils.export.Exporter;
import t3.utils.rendering.Renderer;
import t3.utils.settings.Options;

class FindValueDocsView  extends DocsViewPanel {
  
  final ActionPreviewPanel panel;

  FindValueDocsView(
          ActionPreviewPanel from, Composite host, AnalysisService depth,
          Renderer renderer, Options options, int maxQc
  ) {

    super(host, depth, renderer, options, maxQc);
    this.panel = from;
  }
  
  @Override
  public void export(Exporter exporter) {
    AppWindow mw = AppWindow.getInstance();
    mw.refreshViews();
  }

  @Override
  public ToolItem createFindItem(ToolBar toolBar) {
    // The superclass builds and places the tool item; only its label is changed here.
    ToolItem tmp = super.createFindItem(toolBar);
    tmp.setText("Find value");
    return tmp;
  }
}
