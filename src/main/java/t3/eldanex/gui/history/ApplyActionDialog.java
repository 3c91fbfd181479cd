/*
 * Collects how conflicting restored documents should be inserted. The conflict keys are copied
 * into ids once, and choices maps a key to the mode picked for it. The pager shows ids a page of
 * PAGE rows at a time and records choices from the mode buttons. In apply-to-all mode the combo
 * sets one scope for every key; in one-by-one mode the Apply button stays disabled until every key
 * has a choice. After the dialog closes, getMode, getScope and the IdSelection getters read the
 * outcome.
 */
package t3.eldanex.gui.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.connman.Connection3;
import t3.compare.model.ComparisonResult;
import t3.restore.ids.IdSelection;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Asks how to restore documents whose _id already exists in the collection: one insertion mode for
 * all of them, or a choice per document, made page by page. The conflicts are the _id keys found
 * by the conflict scan.
 */
class ApplyActionDialog extends BaseDialog {

  /**
   * Rows per page in the per-document table.
   */
  private static final int PAGE = 50;

  private final String collectionName;
  /**
   * Keys in scan order; page ranges index into this list.
   */
  private final List<Object> ids = new ArrayList<>();
  /**
   * Only keys decided one by one have an entry, and a missing entry shows as not decided.
   */
  private final Map<Object, IdInsertionMode> choices = new HashMap<>();
  private Combo modeCombo;
  private IdInsertionMode scope = IdInsertionMode.SKIP_CONFLICTED_DOCUMENTS;
  ApplyMode applyMode = ApplyMode.APPLY_TO_ALL;
  Button applyButton;
  int offset = PAGE;
  Pager pager;

  ApplyActionDialog(Shell shell, String collectionName, Connection3 connection, Object source, Object target,
                    Object comparison, ComparisonResult conflicts) {
    super(shell, "ApplyActionDialog_", true);
    this.collectionName = collectionName;
    // Without a scan result the list stays empty and the label reports 0 documents.
    if (conflicts != null) {
      conflicts.getConflicts().forEach(diff -> ids.add(diff.getKey()));
    }
    setDialogTitle("Apply Action");
    setInitialSize(640, 560);
  }

  /** The conflicting documents of one page, with the action chosen for each. */
  class Pager {
    private final Table table;
    private int begin;
    /**
     * The end is exclusive and clamped to the number of keys.
     */
    private int end;

    Pager(Composite parent) {
      table = (Table) WidgetFactory.TABLE.create(parent);
      table.setHeaderVisible(true);
      table.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
      for (String title : new String[] {"_id", "Action"}) {
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(title);
        column.setWidth(260);
      }
    }

    void showRange(int begin, int end) {
      this.begin = begin;
      // For example, with 120 keys showRange(100, 150) shows rows 100 to 119.
      this.end = Math.min(end, ids.size());
      refresh();
    }

    int getTotalCount() {
      return ids.size();
    }

    void prepareRefresh() {
      table.setRedraw(false);
    }

    void refresh() {
      table.removeAll();
      for (int i = begin; i < end; i++) {
        IdInsertionMode choice = choices.get(ids.get(i));
        new TableItem(table, SWT.NONE).setText(new String[] {String.valueOf(ids.get(i)),
            choice == null ? "(not decided)" : choice.label});
      }
      table.setRedraw(true);
      // In one-by-one mode, Apply waits until choices holds as many entries as there are keys.
      applyButton.setEnabled(applyMode == ApplyMode.APPLY_TO_ALL || choices.size() == ids.size());
    }

    /** Forgets the choices of the page shown. */
    void prepareReload() {
      // The subList end is exclusive, so begin 50 and end 100 clear keys 50 to 99, and choices on
      // other pages stay.
      ids.subList(begin, end).forEach(choices::remove);
    }

    void reload() {
      refresh();
    }

    /** Forgets every choice. */
    void prepareReset() {
      choices.clear();
    }

    void reset() {
      refresh();
    }

    void choose(IdInsertionMode mode) {
      for (int index : table.getSelectionIndices()) {
        // Selection indices count from the top of the page, so begin is added: row 3 on the page
        // starting at 50 is key 53.
        choices.put(ids.get(begin + index), mode);
      }
      // Refreshing redraws the action column and rechecks whether Apply may be enabled.
      refresh();
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(LayoutBuilder.create().margins(10, 10).build());
    new Label(area, SWT.WRAP).setText(ids.size() + " restored document(s) have an _id that already exists in collection '"
        + collectionName + "'.");

    Button applyAll = new Button(area, SWT.RADIO);
    applyAll.setText("Apply to all conflicted documents:");
    applyAll.setSelection(true);
    modeCombo = (Combo) WidgetFactory.COMBO_BOX_READONLY.create(area);
    // Combo items follow the order of values(), so the listener maps the selected index straight
    // back to a mode.
    for (IdInsertionMode mode : IdInsertionMode.values()) {
      modeCombo.add(mode.label);
    }
    modeCombo.select(0);
    modeCombo.addListener(SWT.Selection, e -> scope = IdInsertionMode.values()[modeCombo.getSelectionIndex()]);
    Button oneByOne = new Button(area, SWT.RADIO);
    oneByOne.setText("Decide for each conflicted document:");

    Composite host = new Composite(area, SWT.NONE);
    host.setLayout(LayoutBuilder.fillDefaults().build());
    host.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    Composite bar = new Composite(host, SWT.NONE);
    bar.setLayout(LayoutBuilder.fillDefaults().columns(3).build());
    ToolBar pages = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
    ToolItem first = item(pages, IconName.FirstPage, "First page");
    ToolItem prev = item(pages, IconName.PrevPage, "Previous page");
    ToolItem next = item(pages, IconName.NextPage, "Next page");
    Label pageLabel = new Label(bar, SWT.NONE);
    pageLabel.setText("0 - " + PAGE);
    ToolBar tools = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
    item(tools, IconName.Refresh, "Refresh").addSelectionListener(new RefreshListener(this));
    item(tools, IconName.Undo, "Undo the choices of this page").addSelectionListener(new ReloadListener(this));
    item(tools, IconName.Broom, "Undo all choices").addSelectionListener(new ResetListener(this));
    item(tools, IconName.ShowLegend, "Legend").addSelectionListener(new LegendListener(this));
    pager = new Pager(host);
    Composite actions = new Composite(host, SWT.NONE);
    actions.setLayout(LayoutBuilder.fillDefaults().columns(IdInsertionMode.values().length).build());
    for (IdInsertionMode mode : IdInsertionMode.values()) {
      Button button = new Button(actions, SWT.PUSH);
      // Button captions are the mode labels without the word documents.
      button.setText(mode.label.replace(" documents", ""));
      button.addListener(SWT.Selection, e -> pager.choose(mode));
    }
    first.addSelectionListener(new FirstPageListener(this, pageLabel, prev, next, first, host));
    prev.addSelectionListener(new PreviousPageListener(this, pageLabel, prev, next, first, host));
    next.addSelectionListener(new NextPageListener(this, pageLabel, prev, next, first, host));
    applyAll.addSelectionListener(new ApplyToAllListener(this, applyAll, oneByOne, host));
    oneByOne.addSelectionListener(new OneByOneListener(this, oneByOne, applyAll, host));
    prev.setEnabled(false);
    first.setEnabled(false);
    // Paging forward is possible only with more than one page; first and previous start disabled
    // on the first page.
    next.setEnabled(ids.size() > PAGE);
    // The per-document area starts disabled because apply to all is selected first.
    WidgetUtils.setEnabledRecursively(host, false);
    return area;
  }

  private static ToolItem item(ToolBar bar, IconName icon, String tip) {
    ToolItem item = new ToolItem(bar, SWT.PUSH);
    item.setImage(IconLoader.load(icon));
    item.setToolTipText(tip);
    return item;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    applyButton = createButton(parent, OK, "&Apply", true);
    createButton(parent, CANCEL, "&Cancel", false);
    // The first page is shown here, not in createDialogArea, because refresh enables applyButton,
    // which exists only once the button bar is built after the dialog area.
    pager.showRange(0, PAGE);
  }

  ApplyMode getMode() {
    return applyMode;
  }

  IdInsertionMode getScope() {
    return scope;
  }

  /** Apply to all: every conflicted _id; one by one: the skipped ones. */
  IdSelection getOptions() {
    return applyMode == ApplyMode.APPLY_TO_ALL ? IdSelection.of(ids) : chosen(IdInsertionMode.SKIP_CONFLICTED_DOCUMENTS);
  }

  /** One by one: the _ids inserted as new documents. */
  IdSelection getTarget() {
    return chosen(IdInsertionMode.ALWAYS_INSERT_AS_NEW_DOCUMENTS);
  }

  /** One by one: the _ids whose existing documents are overwritten. */
  IdSelection getFlags() {
    return chosen(IdInsertionMode.OVERWRITE_EXISTING_DOCUMENTS);
  }

  private IdSelection chosen(IdInsertionMode mode) {
    // Collects the keys whose choice equals mode; keys never decided are in none of these
    // selections.
    return IdSelection.of(choices.entrySet().stream().filter(e -> e.getValue() == mode).map(Map.Entry::getKey).toList());
  }
}
