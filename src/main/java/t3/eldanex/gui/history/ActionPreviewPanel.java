/*
 * A tab page in a docking tab folder that switches between a centred hint message and a document
 * table, using a StackLayout. The constructor builds both children, starts on the hint, adds a tab
 * holding this panel, selects it and fires a Selection event. Callers then use showPreview with a
 * list of documents, or showPlaceholder to return to the hint.
 */
package t3.eldanex.gui.history;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.AnalysisService;
import t3.utils.docsview.DocsViewPanel;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.settings.AppSettings;

public class ActionPreviewPanel extends Composite {

  final CollectionHistoryTab tab;

  private final Composite placeholder;
  private final DocsViewPanel previewTable;

  /**
   * A StackLayout sizes every child to the panel but paints only topControl, so switching views
   * needs no re-creation of widgets.
   */
  private final StackLayout layoutStack = new StackLayout();

  public ActionPreviewPanel(
          CollectionHistoryTab from, BaseTabFolder folder, int bits) {

    super(folder, bits);
    this.tab = from;

    this.setLayout(layoutStack);

    this.previewTable = createPreviewTable(this);
    this.placeholder = createPlaceholder(this);

    // The hint is shown until showPreview is first called.
    layoutStack.topControl = placeholder;

    // Index 0 puts this tab first in the folder.
    final CTabItem planTabItem = WidgetUtils.createTabItem(folder, 0);
    planTabItem.setText("Action preview");
    planTabItem.setControl(this);
    folder.setSelection(planTabItem);
    // Setting the selection in code sends no event in SWT, so listeners on the folder are notified
    // by hand to react to the new tab.
    folder.notifyListeners(SWT.Selection, null);
  }

  public void showPlaceholder() {
    showControl(placeholder);
  }

  /**
   * The documents are loaded and the results made visible before the table becomes the top
   * control.
   */
  public void showPreview(List docs) {
    previewTable.setDocuments(docs);
    previewTable.setResultsVisible(true);

    showControl(previewTable);
  }

  private void showControl(Control control) {
    layoutStack.topControl = control;
    // Changing topControl does not relayout on its own; both flags flush cached sizes in all
    // descendants, so the new top child is resized.
    this.layout(true, true);
  }

  private Composite createPlaceholder(Composite host) {
    Composite container = new Composite(host, SWT.V_SCROLL);
    container.setLayout(LayoutBuilder.fillDefaults()
            .columns(1)
            .equalWidth(false)
            .margins(0, 0)
            .spacing(0, 0)
            .margins(0, 0, 0, 0)
            .build());
    container.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .span(1, 1)
            .grab(true, true)
            .build());
    container.getVerticalBar().setVisible(false);

    // The empty labels topSpacer and bottomSpacer take the spare height above and below, which
    // keeps the icon and text vertically centred.
    Label topSpacer = new Label(container, SWT.NONE);
    topSpacer.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build());

    Label icon = new Label(container, SWT.NONE);
    icon.setImage(IconLoader.load(IconName.Info));
    icon.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build());
    icon.setAlignment(SWT.CENTER);

    // WRAP lets the message break across lines when the panel is narrow.
    Label text = new Label(container, SWT.WRAP);
    text.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.CENTER, SWT.CENTER)
            .grab(true, false)
            .build());
    text.setText("Please select an action from the list to see its preview.");
    text.setAlignment(SWT.CENTER);

    Label bottomSpacer = new Label(container, SWT.NONE);
    bottomSpacer.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build());

    return container;
  }

  private DocsViewPanel createPreviewTable(Composite host) {

    // The view gets this panel and the host composite, plus the shared controller, view options
    // and page size read at creation time.
    FindValueDocsView view = new FindValueDocsView(this, host,
            AnalysisService.DEFAULT,
            AppWindow.getInstance().getController(),
            AppSettings.getInstance().getViewOptions(),
            AppSettings.getInstance().getPageSize());

    return view;
  }
}
