/*
 * Lays out a fixed-size dialog that compares three editions, with a centred title, two lines of
 * intro text and then one bordered section per edition listing its features. Subclasses supply all
 * wording through four abstract hooks, while the feature lists, icons and section styling are
 * fixed here. Each section is built by addSection, which draws a blue header and places the
 * features side by side, one FeatureRow per column.
 */
package t3.common.license.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.Edition;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Subclasses also define the button bar; this class only builds the dialog area.
 */
public abstract class EditionChoiceDialog extends BaseDialog {

  public EditionChoiceDialog(Shell parent) {
    super(parent);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(LayoutBuilder.create()
        .margins(14, 14, 10, 20)
        .build());

    Composite titleComp = new Composite(container, SWT.NONE);
    titleComp.setLayout(LayoutBuilder.create().spacing(0, 10).build());
    titleComp.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.FILL).build());
    Label title = new Label(titleComp, SWT.NONE);
    title.setText(getTitle());
    title.setFont(FontUtils.getFont(FontKey.DIALOG_SWITCH_TO_FREE_TITLE_FONT, WidgetUtils.getDisplay()));
    // The container is laid out straight after the title is added, before the text and sections
    // are created.
    WidgetUtils.layout(container);

    // Intro and detail are stacked as two centred labels with no spacing between them, so
    // subclasses can split one sentence across both.
    Composite textComp = new Composite(container, SWT.NONE);
    textComp.setLayout(LayoutBuilder.create()
        .margins(0, 0, 5, 10)
        .spacing(0, 0)
        .build());
    textComp.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.FILL).build());

    Label intro = new Label(textComp, SWT.NONE);
    intro.setText(getIntro());
    intro.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.FILL).build());

    Label detail = new Label(textComp, SWT.NONE);
    detail.setText(getDetail());
    detail.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.FILL).build());

    Composite comp = new Composite(container, SWT.NONE);
    comp.setLayout(LayoutBuilder.create()
        .spacing(0, 15)
        .build());
    comp.setLayoutData(LayoutDataBuilder.create().build());

    // Each entry pairs an icon with a caption that FeatureRow reads back; the objects serve here
    // only as data holders.
    ArrayList<ResetCategoryListener> items = new ArrayList<>(
        Arrays.asList(
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarCollection),
                "Collection viewer"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarVisualQueryBuilder),
                "Visual Query Builder"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarAggregation),
                "Aggregation editor"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarImport),
                "Advanced Import"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarExport),
                "Advanced Export"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarTasks),
                "Tasks and scheduler")
        ));
    // The sections are added in the order CORE, PRO, ENTERPRISE, and getEditionLabel is called
    // once per edition to produce each header.
    addSection(comp, getEditionLabel(Edition.CORE), items);

    // The list variable is reassigned rather than cleared, because the previous section keeps the
    // list it was given.
    items = new ArrayList<>(
        Arrays.asList(
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarSQLQuery),
                "SQL Query"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarSQLImportExport),
                "SQL Import and Export"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarQueryCode),
                "Query code"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarSchema),
                "Schema explorer"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarDCS),
                "Data Compare and Sync")
        ));
    addSection(comp, getEditionLabel(Edition.PRO), items);

    items = new ArrayList<>(
        Arrays.asList(
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarSQLMigration2),
                "Migration from SQL"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarSQLMigration),
                "Migration to SQL"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarDataMasking),
                "Data Masking"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarReschema),
                "Reschema"),
            new ResetCategoryListener(
                IconLoader.load(IconName.GlobalToolBarKerberos),
                "Kerberos / LDAP / AWS (IAM)")
        ));
    addSection(comp, getEditionLabel(Edition.ENTERPRISE), items);

    // Laying out the parent after all children exist lets the fixed-size dialog take its size from
    // the finished content.
    WidgetUtils.layout(parent);

    return container;
  }

  // Bordered box with a coloured header and one column per feature
  private static void addSection(Composite comp, String title, List<ResetCategoryListener> items) {
    Composite baseComp = new Composite(comp, SWT.NONE);
    baseComp.setLayout(LayoutBuilder.create()
        .spacing(1, 1)
        .build());
    baseComp.setLayoutData(LayoutDataBuilder.create().build());
    // The paint listener redraws the border on every paint, in the same blue as the header
    // background.
    baseComp.addPaintListener(e -> WidgetUtils.drawBorder(e.gc, baseComp,
        ColorUtils.rgb(0, 120, 215)));

    SectionComposite titleComp = new SectionComposite(baseComp, SWT.NONE);
    titleComp.setLayout(LayoutBuilder.create().spacing(0, 5).build());
    titleComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    // The header background, the label background and the border all use the same RGB value (0,
    // 120, 215), so they must be changed together.
    titleComp.setBackground(ColorUtils.rgb(0, 120, 215));
    Label top = new Label(titleComp, SWT.NONE);
    top.setText(title);
    top.setLayoutData(LayoutDataBuilder.create()
        .align(SWT.CENTER, SWT.FILL)
        .grab(true, false).build());
    top.setBackground(ColorUtils.rgb(0, 120, 215));
    // The header caption is drawn in white on the blue background. The system colour comes from
    // the display and is not disposed here.
    top.setForeground(WidgetUtils.getDisplay().getSystemColor(SWT.COLOR_WHITE));

    Composite page = new Composite(baseComp, SWT.NONE);
    page.setLayout(LayoutBuilder.create()
        .margins(5, 5, 10, 15)
        .spacing(15, 0)
        .columns(items.size())
        .build());
    page.setLayoutData(LayoutDataBuilder.create()
        .align(SWT.CENTER, SWT.FILL)
        .grab(true, false).build());
    // Each FeatureRow attaches itself to the page through its constructor, so no reference needs
    // to be kept.
    for (ResetCategoryListener item : items) {
      new FeatureRow(page, item);
    }
  }

  /**
   * The heading shown above the intro text, in the switch-to-free title font.
   */
  protected abstract String getTitle();

  protected abstract String getIntro();

  protected abstract String getDetail();

  /**
   * Returns the header text for the given edition's section. A null return is set directly as the
   * label text.
   */
  protected abstract String getEditionLabel(Edition edition);

  @Override
  protected boolean isResizable() {
    // The dialog cannot be resized, since its layout is computed once from its content.
    return false;
  }

}
