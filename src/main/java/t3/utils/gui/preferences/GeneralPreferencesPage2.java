/*
 * Builds the general preferences page as a two-column SWT grid of labels and inputs. createControl
 * seeds most inputs from the AppSettings singleton, and refresh later fills the numeric text
 * fields, the child-node combo and the tab width, so createControl must run before either refresh
 * or validate. validate both checks and commits: it runs four field checks in order and returns
 * the first ValidationError, but each check that passes has already written its value to
 * AppSettings. Only after all four pass does it copy the remaining controls back and return null.
 * Font buttons, the restart note, the embedded-fields checkbox and the reset button hand their
 * work to separate listener classes that receive this page.
 */
package t3.utils.gui.preferences;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.TriState;
import t3.utils.docking.BooleanCheckbox;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docsview.KeyOrder;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.settings.DateFormatOption;
import t3.utils.settings.DefaultView;
import t3.utils.settings.IdType;
import t3.utils.settings.ScanDataOption;

public class GeneralPreferencesPage2 implements PreferencePage {
    /**
     * Choices for the time-zone combo in index order; entry 0 stands for the local zone and is
     * also the fallback selection when the stored zone matches no entry. validate stores the
     * selected text, not its index, so these strings must match what AppSettings.getTimeZone
     * returns for the stored value to be found again.
     */
    public static final String[] timeZoneOptions = {
        "Local Time Zone",
        "-12:00",
        "-11:00",
        "-10:00",
        "-09:30",
        "-09:00",
        "-08:00",
        "-07:00",
        "-06:00",
        "-05:00",
        "-04:30",
        "-04:00",
        "-03:30",
        "-03:00",
        "-02:00",
        "-01:00",
        "UTC",
        "+01:00",
        "+02:00",
        "+03:00",
        "+03:30",
        "+04:00",
        "+04:30",
        "+05:00",
        "+05:30",
        "+05:45",
        "+06:00",
        "+06:30",
        "+07:00",
        "+08:00",
        "+08:45",
        "+09:00",
        "+09:30",
        "+10:00",
        "+10:30",
        "+11:00",
        "+11:30",
        "+12:00",
        "+12:45",
        "+13:00",
        "+14:00",
    };
    private ChoiceCombo<ScanDataOption> schemaScanDataCombo;
    private Combo defaultViewCombo;
    private Combo timeZoneCombo;
    private Combo dateFormatCombo;
    private Combo idTypeCombo;
    /**
     * Font chosen during this session; while it is null, validate leaves the saved editor font
     * untouched. Nothing in this class assigns it, so only code given this page can set it.
     */
    FontData editorFontData;
    private Spinner tabWidthSpinner;
    private Text historySizeText;
    private Text initialPageSizeText;
    private Text maxColumnsText;
    private Combo childNodesCombo;
    /**
     * Combo entry that stands for a stored child-node count of -1; refresh and
     * validateChildNodeCount translate between the two, so the text must match exactly in both
     * places.
     */
    private static final String ALWAYS_LOAD_ALL_CHILDREN = "Always load all child nodes";
    /**
     * These controls start null and are only assigned in createControl; validate guards each of
     * them with a null check before copying its value to AppSettings.
     */
    private Button autoExpandFirstCheckbox = null;
    private Button autoCompleteBracketsCheckbox = null;
    private Button showEmbeddedFieldsCheckbox = null;
    private Button multipleTabsCheckbox = null;
    private ChoiceCombo<KeyOrder> keyOrderCombo = null;
    private Button alwaysShowDatabaseCheckbox = null;
    private BooleanCheckbox sessionRestoreCheckbox = null;
    private Button visualQueryBuilderCheckbox;
    private Button trackActiveTabCheckbox;

     /**
      * Resolved once when the page object is constructed, not each time a note is drawn;
      * addRestartNote applies it only under a custom theme and not on macOS.
      */
     Color primaryBackground = Theme.getColor("primary-background");

    @Override
    public Composite createControl(Composite parent) {

        // Two columns, so each setting adds a label and then its input; any block that adds a
        // different number of children shifts every later row, which is why the wide blocks below
        // use span(2,1).
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutBuilder.create()
                .columns(2)
                .equalWidth(false)
                .spacing(10, 10)
                .margins(10, 10)
                .build());

        final Shell shell = container.getShell();
        Label label = new Label(container, SWT.NONE);
        label.setText("Maximum history size:");
        // The text is left empty here; refresh fills it from AppSettings.
        historySizeText = (Text) WidgetFactory.TEXT.create(container);
        historySizeText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());

        // Disabled without the feature, but validate still checks and saves this field, so it must
        // still hold a valid positive number.
        if(!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            historySizeText.setEnabled(false);
        }

        label = new Label(container, SWT.NONE);
        label.setText("Initial page size when showing\nresult documents:");
        initialPageSizeText = (Text) WidgetFactory.TEXT.create(container);
        initialPageSizeText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        label = new Label(container, SWT.NONE);
        label.setText("Maximum number of columns displayed at once:");
        maxColumnsText = (Text) WidgetFactory.TEXT.create(container);
        maxColumnsText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        label = new Label(container, SWT.NONE);
        label.setText("Initial number of child nodes to load\nwhen expanding a node in tree view:");
        // Read-only, so the text can only be one of these five entries; validateChildNodeCount
        // still parses it and maps the last entry to -1.
        childNodesCombo = (Combo) WidgetFactory.COMBO_BOX_READONLY.create(container);
        childNodesCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        childNodesCombo.add("50");
        childNodesCombo.add("100");
        childNodesCombo.add("500");
        childNodesCombo.add("1000");
        childNodesCombo.add(ALWAYS_LOAD_ALL_CHILDREN);

        label = new Label(container, SWT.NONE);
        label.setText("Default view when opening a collection:");
        defaultViewCombo = (Combo) WidgetFactory.COMBO.create(container);
        defaultViewCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // i counts only the views actually added, so it tracks the combo index rather than the
        // enum ordinal: if the second of three views lacks its feature, the third gets index 1.
        // selectedIndex stays -1 when the stored default is not among the added views.
        int i = 0, selectedIndex = -1;
        for(DefaultView dv : DefaultView.values()) {
            if(AppInfo.hasFeature(dv.getAppFeature())) {
                defaultViewCombo.add(dv.toString());
                if(dv == AppSettings.getInstance().getDefaultOpenMode()) {
                    selectedIndex = i;
                }
                i++;
            }
        }

        // With one view only, the combo is locked on it; validate reads the default view only from
        // an enabled combo, so the stored setting is left as it was.
        if(defaultViewCombo.getItemCount() == 1) {
            defaultViewCombo.select(0);
            defaultViewCombo.setEnabled(false);
        } else {
            defaultViewCombo.select(selectedIndex);
        }

        label = new Label(container, SWT.NONE);
        label.setText("Default key order for Tree and Table views:");

        // Offers just the two listed orders, starting at KeyOrder.getGlobal; validate stores the
        // choice as a boolean, alphabetical or not.
        keyOrderCombo = new ChoiceCombo<>(
                container,
                Arrays.asList(KeyOrder.Natural, KeyOrder.Alphabetical),
                KeyOrder.getGlobal(),
                Enum::toString
        );
        keyOrderCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        keyOrderCombo.setOnChange(keyOrder -> {
            // Returns early for changes not made by the user, such as setting the initial value,
            // so the notice only follows a user's choice.
            if (!keyOrderCombo.isUserChange()) {
                return;
            }

            MessageDialogs.openNotice(shell, "Default key order",
                    "This changes how Table and Tree views behave by default.\n" +
                            "Views which are manually set will not be affected by this change.\n" +
                            "\n" +
                            "To apply the default order to a specific view:\n" +
                            "1. Open it\n" +
                            "2. Click the cog wheel and select 'Show keys in default order'",
                    MessageDialog.INFORMATION, "PropertiesDialog_sort_keys_alphabetically_by_default",
                    new String[]{IDialogConstants.OK_LABEL},
                    0,
                    -1);
        });

        label = new Label(container, SWT.NONE);
        label.setText("Local time zone to display date values in:");
        timeZoneCombo = (Combo) WidgetFactory.COMBO.create(container);
        timeZoneCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        for(String tz : timeZoneOptions) {
            timeZoneCombo.add(tz);
        }
        // Starts at the local-zone entry and moves to the first entry equal to the stored zone
        // string, if any matches.
        timeZoneCombo.select(0);
        for(int p = 0; p < timeZoneOptions.length; p++) {
            if(AppSettings.getInstance().getTimeZone().equals(timeZoneOptions[p])) {
                timeZoneCombo.select(p);
                break;
            }
        }

        label = new Label(container, SWT.NONE);
        label.setText("Format to display date values in:");
        dateFormatCombo = (Combo) WidgetFactory.COMBO.create(container);
        dateFormatCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        dateFormatCombo.add("ISO Date Format");
        dateFormatCombo.add("Default Locale");
        // Any stored format other than CURRENT_LOCALE shows as index 0, which validate maps back
        // to ISO.
        if(AppSettings.getInstance().getDateFormat() == DateFormatOption.CURRENT_LOCALE) {
            dateFormatCombo.select(1);
        } else {
            dateFormatCombo.select(0);
        }

        label = new Label(container, SWT.NONE);
        label.setText("Default type for auto-generated document _id:");
        idTypeCombo = (Combo) WidgetFactory.COMBO.create(container);
        idTypeCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).grab(true, false).build());
        idTypeCombo.add("None/Empty Document (I will enter the _id myself)");
        idTypeCombo.add("ObjectID");
        idTypeCombo.add("UUID");
        idTypeCombo.add("String of ObjectID");
        idTypeCombo.add("String of UUID");
        // Combo indices must mirror the item order above and the switch in validate; an unmatched
        // value falls back to index 0, the NONE entry. Adding an id type means updating all three
        // places.
        switch(AppSettings.getInstance().getIdType()) {
            case NONE: idTypeCombo.select(0); break;
            case OBJECT_ID: idTypeCombo.select(1); break;
            case UUID: idTypeCombo.select(2); break;
            case STRING_OBJECT_ID: idTypeCombo.select(3); break;
            case STRING_UUID: idTypeCombo.select(4); break;
            default: idTypeCombo.select(0);
        }

        label = new Label(container, SWT.NONE);
        label.setText("Data for preliminary document set schema scan:");
        // Every ScanDataOption value is offered, starting at the stored setting; validate stores
        // whatever is selected.
        schemaScanDataCombo = new ChoiceCombo<>(container, new ArrayList<ScanDataOption>(Arrays.asList(ScanDataOption.values())), AppSettings.getInstance().getScanData(), ScanDataOption::toString);
        schemaScanDataCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        // Disabled only when none of these six features is present; any one of them keeps the
        // choice enabled.
        if(Stream.of(Feature.DATA_MASKING, Feature.SQL_EXPORT, Feature.SQL_MIGRATION, Feature.EXPORT_TO_JSON, Feature.EXPORT_TO_CSV, Feature.EXPORT_TO_ANOTHER_COLLECTION).noneMatch(AppInfo::hasFeature)) {
            schemaScanDataCombo.setEnabled(false);
        }

        label = new Label(container, SWT.NONE);
        label.setText("Editor font:");
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());

        Composite fontComposite = new Composite(container, SWT.NONE);
        fontComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        fontComposite.setLayout(LayoutBuilder.create()
                .margins(0, 0)
                .equalWidth(false)
                .columns(2)
                .build());

        Button fontButton = new Button(fontComposite, SWT.PUSH);
        fontButton.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        Button fontResetButton = new Button(fontComposite, SWT.PUSH);
        fontResetButton.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        fontResetButton.setText("Back to default");

        // The first FontData of the current editor font seeds both the button caption and the
        // selection listener; the reset listener gets this page and the button so it can update
        // the caption too.
        FontData editorFont = FontUtils.getFont(FontKey.EDITOR_FONT, shell.getDisplay()).getFontData()[0];
        updateFontButtonText(editorFont, fontButton);
        fontButton.addSelectionListener(new EditorFontSelectionListener(this, shell, editorFont, fontButton));
        fontResetButton.addSelectionListener(new FontResetListener(this, fontButton));

        label = new Label(container, SWT.NONE);
        label.setText("Editor tab width:");
        // Range is 1 to 100; the initial 1 is replaced by the stored width when refresh runs.
        tabWidthSpinner = new Spinner(container, SWT.BORDER);
        tabWidthSpinner.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.TOP).minSize(50, SWT.DEFAULT).build());
        tabWidthSpinner.setMinimum(1);
        tabWidthSpinner.setMaximum(100);
        tabWidthSpinner.setSelection(1);
        tabWidthSpinner.setIncrement(1);

        // Spans both grid columns and holds the checkboxes in two equal-width columns that
        // columnBuilder creates.
        Composite optionsComposite = new Composite(container, SWT.NONE);
        optionsComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2,1).build());
        optionsComposite.setLayout(LayoutBuilder.fillDefaults()
                .equalWidth(true)
                .margins(0, 0)
                .margins(0, 0, 0, 0)
                .columns(2)
                .build());

        // Each call adds a new column composite to optionsComposite, so the first call yields the
        // left column and the second the right.
        Supplier<Composite> columnBuilder = () -> {
            Composite col = new Composite(optionsComposite, SWT.NONE);
            col.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            col.setLayout(LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .margins(0, 0, 0, 0)
                    .build());
            return col;
        };
        Composite leftColumn = columnBuilder.get();
        Composite rightColumn = columnBuilder.get();

        alwaysShowDatabaseCheckbox = new Button(leftColumn, SWT.CHECK);
        alwaysShowDatabaseCheckbox.setText(
                "Always show database in tabs");
        alwaysShowDatabaseCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        alwaysShowDatabaseCheckbox.setSelection(
                AppSettings.getInstance().isShowDbInCollectionTabs());

        autoExpandFirstCheckbox = new Button(leftColumn, SWT.CHECK);
        autoExpandFirstCheckbox.setText(
                "Auto-expand first document in tree view");
        autoExpandFirstCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        autoExpandFirstCheckbox.setSelection(
                AppSettings.getInstance().isAutoExpandFirst());

        // Session restore gets its own composite so that addRestartNote, which adds its label to
        // the checkbox's parent, places the note beside it.
        Composite sessionNoteComposite = new ZeroMarginComposite(leftColumn);
        sessionRestoreCheckbox = new BooleanCheckbox(sessionNoteComposite);
        // The second margin value is 8 on Linux and 0 on other platforms; the rest stay 0.
        sessionRestoreCheckbox.setLayout(LayoutBuilder.fillDefaults()
                .margins(0, 0)
                .margins(0, !Platform.isLinux() ? 0 : 8, 0, 0)
                .spacing(0, 0)
                .columns(1)
                .build());
        sessionRestoreCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        // The stored setting is converted to a TriState here; validate writes back toBoolean(),
        // which may be null.
        sessionRestoreCheckbox.setValue(TriState.fromBoolean(AppSettings.getInstance().getSessionRestore()));
        sessionRestoreCheckbox.getCheckbox().setText("Enable session restore");
        sessionRestoreCheckbox.onChange(v -> {
            // The experimental-feature notice appears only when the new value maps to true; null
            // or false shows nothing.
            if(v.toBoolean() != null && v.toBoolean() == true) {
                MessageDialog.openInformation(sessionRestoreCheckbox.getShell(), "Please send feedback",
                        "Session Restore is currently an experimental feature and may lead to some unexpected behavior. We welcome feedback and we look forward to hearing from you through the feedback toolbar button or via our support channels.");
            }
        });
        // Without the feature the checkbox is relabelled and disabled, but validate still writes
        // its current value back.
        if(!AppInfo.hasFeature(Feature.SESSION_RESTORE)) {
            sessionRestoreCheckbox.getCheckbox().setText(
                    sessionRestoreCheckbox.getCheckbox().getText() + " (not available in DataDesk Free)");
            sessionRestoreCheckbox.getCheckbox().setEnabled(false);
            sessionNoteComposite.setEnabled(false);
        }

        trackActiveTabCheckbox = new Button(leftColumn, SWT.CHECK);
        trackActiveTabCheckbox.setText("Track active tab path in connection tree");
        trackActiveTabCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        trackActiveTabCheckbox.setSelection(AppSettings.getInstance().isSelectionSyncEnabled());
        trackActiveTabCheckbox.setToolTipText("Tick this for the connection tree to always track the server, database, collection, etc of the currently active tab");

        addRestartNote(sessionRestoreCheckbox.getParent(), sessionRestoreCheckbox.getCheckbox());

        autoCompleteBracketsCheckbox = new Button(rightColumn, SWT.CHECK);
        autoCompleteBracketsCheckbox.setText(
                "Auto-complete bracket pairs");
        autoCompleteBracketsCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        autoCompleteBracketsCheckbox.setSelection(
                AppSettings.getInstance().isAutoCompleteBrackets());

        showEmbeddedFieldsCheckbox = new Button(rightColumn, SWT.CHECK);
        showEmbeddedFieldsCheckbox.setText(
                "Show all embedded fields in table view");
        showEmbeddedFieldsCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        showEmbeddedFieldsCheckbox.setSelection(
                AppSettings.getInstance().isShowEmbeddedFields());
        // The listener shows its notice on every toggle; the checkbox state itself is saved only
        // in validate.
        showEmbeddedFieldsCheckbox.addSelectionListener(new ExpandEmbeddedFieldsListener(this, shell));
        showEmbeddedFieldsCheckbox.setEnabled(AppInfo.hasFeature(Feature.SESSION_RESTORE));

        multipleTabsCheckbox = new Button(rightColumn, SWT.CHECK);
        multipleTabsCheckbox.setText(
                "Allow multiple tabs per collection");
        multipleTabsCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        multipleTabsCheckbox.setSelection(
                AppSettings.getInstance().isMultipleTabs());

        visualQueryBuilderCheckbox = new Button(rightColumn, SWT.CHECK);
        visualQueryBuilderCheckbox.setText(
                "Open Visual Query Builder in new Collection tabs");
        visualQueryBuilderCheckbox.setLayoutData(LayoutDataBuilder.create().build());
        visualQueryBuilderCheckbox.setSelection(
                AppSettings.getInstance().isVisualQueryBuilder());
        visualQueryBuilderCheckbox.setEnabled(AppInfo.hasFeature(Feature.VISUAL_QUERY_BUILDER));

        Composite buttonComposite = new Composite(container, SWT.NONE);
        buttonComposite.setLayoutData(LayoutDataBuilder.create().span(2,1).grab(true, false).build());
        buttonComposite.setLayout(LayoutBuilder.fillDefaults()
                .columns(1)
                .margins(0, 0, 0, 10)
                .build());

        Button resetDialogsButton = new Button(buttonComposite, SWT.PUSH);
        // In SWT button text a single ampersand marks a mnemonic, so the doubled one shows a
        // literal '&'.
        resetDialogsButton.setText("Reset \"Don't show this message again\" dialogs && warnings");
        resetDialogsButton.addSelectionListener(new ResetDialogsListener(this, shell));

        return container;
    }

    /**
     * Fills the controls that createControl leaves unset. A stored child-node count of -1 becomes
     * the 'always load all' entry; any other count is set as the combo text, e.g. 500 selects
     * '500'.
     */
    @Override
    public void refresh() {
        historySizeText.setText(Integer.toString(AppSettings.getInstance().getMaxHistorySize()));
        initialPageSizeText.setText(String.valueOf(AppSettings.getInstance().getPageSize()));
        maxColumnsText.setText(String.valueOf(AppSettings.getInstance().getMaxColumns()));

        if( AppSettings.getInstance().getChildNodeCount() == -1 ) {
            childNodesCombo.setText(ALWAYS_LOAD_ALL_CHILDREN);
        } else {
            childNodesCombo.setText(String.valueOf( AppSettings.getInstance().getChildNodeCount() ));
        }

        tabWidthSpinner.setSelection(AppSettings.getInstance().getTabWidth());
    }

    /**
     * Checks run in the order history size, page size, max columns, child nodes, and each stores
     * its value as soon as it passes; an error on page size therefore leaves the new history size
     * already saved. The controls after the checks are only stored once all four pass, and null
     * then means success.
     */
    @Override
    public ValidationError validate() {
        ValidationError error = validateHistorySize();
        if(error != null) {
            return error;
        }

        error = validateInitialPageSize();
        if(error != null) {
            return error;
        }

        error = validateMaxColumns();
        if(error != null) {
            return error;
        }

        error = validateChildNodeCount();
        if(error != null) {
            return error;
        }

        // The checkbox values below are stored as they are, each one skipped only when its control
        // was never built.
        if (keyOrderCombo != null) {
            AppSettings.getInstance().setKeyOrderAlphabetical(
                    keyOrderCombo.getSelection() == KeyOrder.Alphabetical);
        }

        if (showEmbeddedFieldsCheckbox != null) {
            AppSettings.getInstance().setShowEmbeddedFields(
                    showEmbeddedFieldsCheckbox.getSelection());
        }

        if (autoExpandFirstCheckbox != null) {
            AppSettings.getInstance().setAutoExpandFirst(
                    autoExpandFirstCheckbox.getSelection());
        }

        if (sessionRestoreCheckbox != null) {
            // toBoolean may yield null, which is passed to setSessionRestore unchanged.
            Boolean newVal = sessionRestoreCheckbox.getValue().toBoolean();
            AppSettings.getInstance().setSessionRestore(newVal);
        }

        if (autoCompleteBracketsCheckbox != null) {
            AppSettings.getInstance().setAutoCompleteBrackets(
                    autoCompleteBracketsCheckbox.getSelection());
        }

        if (multipleTabsCheckbox != null) {
            AppSettings.getInstance().setMultipleTabs(
                    multipleTabsCheckbox.getSelection());
        }

        if (visualQueryBuilderCheckbox != null) {
            AppSettings.getInstance().setVisualQueryBuilder(
                    visualQueryBuilderCheckbox.getSelection());
        }

        if (trackActiveTabCheckbox != null) {
            AppSettings.getInstance().setSelectionSyncEnabled(
                    trackActiveTabCheckbox.getSelection());
        }

        if (alwaysShowDatabaseCheckbox != null) {
            AppSettings.getInstance().setShowDbInCollectionTabs(
                    alwaysShowDatabaseCheckbox.getSelection());
        }

        // Stores the combo's text rather than its index, so createControl can only find it again
        // if it equals an entry of timeZoneOptions.
        AppSettings.getInstance().setTimeZone(timeZoneCombo.getText());

        // Index 0 means ISO; any other index, including -1 when nothing is selected, means the
        // current locale format.
        if(dateFormatCombo.getSelectionIndex() == 0) {
            AppSettings.getInstance().setDateFormat(DateFormatOption.ISO);
        } else {
            AppSettings.getInstance().setDateFormat(DateFormatOption.CURRENT_LOCALE);
        }

        // Indices follow the item order added in createControl; -1 or any unknown index falls back
        // to NONE.
        switch (idTypeCombo.getSelectionIndex()) {
            case 0: AppSettings.getInstance().setIdType(IdType.NONE);  break;
            case 1: AppSettings.getInstance().setIdType(IdType.OBJECT_ID);  break;
            case 2: AppSettings.getInstance().setIdType(IdType.UUID); break;
            case 3: AppSettings.getInstance().setIdType(IdType.STRING_OBJECT_ID);  break;
            case 4: AppSettings.getInstance().setIdType(IdType.STRING_UUID); break;
            default: AppSettings.getInstance().setIdType(IdType.NONE);
        }

        // Saves the font through FontUtils and also mirrors its name, style and height into
        // AppSettings.
        if(editorFontData != null) {
            FontUtils.save(FontKey.EDITOR_FONT, editorFontData);
            AppSettings.getInstance().setFontName(editorFontData.getName());
            AppSettings.getInstance().setFontStyle(editorFontData.getStyle());
            AppSettings.getInstance().setFontHeight(editorFontData.getHeight());
        }

        if(tabWidthSpinner != null) {
            AppSettings.getInstance().setTabWidth(tabWidthSpinner.getSelection());
        }

        // A disabled combo means only one view was offered; the text is turned back into a
        // DefaultView through fromString, so the combo labels must be the enum's toString values.
        if(defaultViewCombo.getEnabled()) {
            DefaultView dv = DefaultView.fromString(defaultViewCombo.getText());
            AppSettings.getInstance().setDefaultOpenMode(dv);
        }

        ScanDataOption scanType = schemaScanDataCombo.getSelection();
        AppSettings.getInstance().setScanData(scanType);

        return null;
    }

    /**
     *
     * @return  A ValidationError object if the validation failed.
     *          Returns null otherwise, or if the user entered "Always load all child nodes"
     */
    private ValidationError validateChildNodeCount() {
        // -100 stays as the value when parsing fails, so unparsable text is rejected below.
        // Example: '1' parses to 1 and is rejected, '50' is stored, and the 'always load all'
        // entry becomes -1 and is stored.
        int maxNodeCount = -100;
        String enteredText = childNodesCombo.getText().trim();

        if(enteredText.equals(ALWAYS_LOAD_ALL_CHILDREN)) {
            maxNodeCount = -1;
        } else {
            try {
                maxNodeCount = Integer.parseInt(enteredText);
            } catch (NumberFormatException nfe) { }
        }

        if(maxNodeCount > 1 || maxNodeCount == -1) {
            AppSettings.getInstance().setChildNodeCount(maxNodeCount);
        } else {
            return new ValidationError("Invalid Collection View Preference",
                    "The number of initially loaded child nodes in the tree view must be 2 or more. Currently, it is " + (enteredText.isEmpty() ? "empty" : "'" + enteredText + "'"),
                    () -> childNodesCombo.setFocus());
        }

        return null;
    }

    /**
     *
     * @return  A ValidationError object if the validation failed.
     *          Returns null otherwise.
     */
    private ValidationError validateHistorySize() {
        // The text is parsed again only after isValidHistorySize has confirmed it, so parseInt
        // cannot throw here.
        String maxHistorySize = historySizeText.getText();
        if(!isValidHistorySize(maxHistorySize)) {
            return new ValidationError("Invalid History Size",
                    "History size must be an integer in the range: 0 < size ≤ " + Integer.MAX_VALUE,
                    () -> historySizeText.setFocus());
        } else {
            AppSettings.getInstance().setMaxHistorySize(Integer.parseInt(maxHistorySize));
            return null;
        }
    }

    /**
     *
     * @param   value   The String to parse as an int.
     * @return          True if the String is a positive int written in its plain decimal form.
     */
    private boolean isValidHistorySize(String value) {
        // -1 stays when parsing fails, so that text fails the positivity test. The round-trip
        // comparison rejects text that parseInt accepts but would print differently: '+5' and
        // '007' fail, '5' passes, and '0' fails for not being positive.
        int history = -1;
        try {
            history = Integer.parseInt(value);
        } catch (NumberFormatException nfe) { }
        boolean equalToString = (Integer.toString(history).equals(value));
        if(history > 0 && equalToString) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @return  A ValidationError object if the validation failed.
     *          Returns null otherwise.
     */
    private ValidationError validateInitialPageSize() {
        // -1 stays when the text is not an integer, so it is rejected like 0 or a negative. Unlike
        // the history size, a leading '+' or zeros are accepted here, e.g. '+020' stores 20.
        int initialPageSize = -1;
        try {
            initialPageSize = Integer.parseInt(initialPageSizeText.getText());
        } catch (NumberFormatException nfe) { }

        if(initialPageSize > 0 ) {
            AppSettings.getInstance().setPageSize(initialPageSize);
        } else {
            // Trimmed only for the message; parsing used the raw text, so ' 5' with a leading
            // space is rejected and shown as '5'.
            String enteredText = Strings.nullToEmpty(initialPageSizeText.getText()).trim();
            return new ValidationError("Invalid Collection View Preference",
                    "The initial number of documents to load when opening a connection must be 1 or more. Currently, it is " + (enteredText.isEmpty() ? "empty" : "'" + enteredText + "'"),
                    () -> initialPageSizeText.setFocus());
        }
        return null;
    }

    /**
     *
     * @return  A ValidationError object if the validation failed.
     *          Returns null otherwise.
     */
    private ValidationError validateMaxColumns() {
        // Same rule as the page size: unparsable text leaves -1, and only values of 1 or more are
        // stored, e.g. '40' stores 40 and '0' is rejected.
        int maxColumns = -1;
        try {
            maxColumns = Integer.parseInt(maxColumnsText.getText());
        } catch (NumberFormatException nfe) { }

        if(maxColumns > 0 ) {
            AppSettings.getInstance().setMaxColumns(maxColumns);
        } else {
            String enteredText = Strings.nullToEmpty(maxColumnsText.getText()).trim();
            return new ValidationError("Invalid Collection View Preference",
                    "The maximum number of columns to display in a table must be 1 or more. Currently, it is " + (enteredText.isEmpty() ? "empty" : "'" + enteredText + "'"),
                    () -> maxColumnsText.setFocus());
        }
        return null;
    }

    /**
     * Caption is name, style label and height, e.g. 'Mono (Bold) - 11'. A style outside these four
     * cases leaves the label empty, which gives 'Mono  - 11'.
     */
    void updateFontButtonText(FontData editorFont, Button fontButton) {
        String styleName = "";
        switch (editorFont.getStyle()) {
            case SWT.NORMAL:
                styleName = "(Regular)";
                break;
            case SWT.BOLD:
                styleName = "(Bold)";
                break;
            case SWT.ITALIC:
                styleName = "(Italic)";
                break;
            case SWT.BOLD | SWT.ITALIC:
                styleName = "(Bold Italic)";
        }

        fontButton.setText(editorFont.getName() + " " + styleName + " - " + editorFont.getHeight());
    }

    /**
     * Adds a '(requires restart)' label to the given parent, in italics and two points smaller
     * than the checkbox font, colored to stand out less than the text, with a mouse listener that
     * gets the checkbox.
     */
    private void addRestartNote(Composite parent, Button checkbox) {
        Label textNode = new Label(parent, SWT.NONE);
        textNode.setLayoutData(LayoutDataBuilder.create().span(1, 1).align(SWT.LEFT, SWT.CENTER).grab(true, true).build());

        textNode.setText("(requires restart)");
        textNode.setFont(new Font(checkbox.getFont().getDevice(),
                checkbox.getFont().getFontData()[0].getName(),
                checkbox.getFont().getFontData()[0].getHeight() - 2,
                SWT.ITALIC));
        textNode.setForeground(restartNoteColor(textNode));
        // The page's primary background is applied only under a custom theme and not on macOS;
        // otherwise the label keeps its default background.
        if (Theme2.INSTANCE.isCustom() && !Platform.isMac()) {
            textNode.setBackground(primaryBackground);
        }
        textNode.addMouseListener(new RestartNoteMouseListener(this, checkbox));
    }

    /**
     * Mixes the label background with the theme text color and divides each channel by three.
     */
    private Color restartNoteColor(Label label) {
        Color bg = label.getBackground();
        Color fg = Theme.getColor("text");
        // On a light theme the modifier is 1, so a background channel of 255 with text 0 gives
        // 255/3 = 85. On a dark theme it is -1, so background 40 with text 220 gives (40 + 220)/3
        // = 86.
        int modifier = Theme2.INSTANCE.isDark() ? -1 : 1;
        return ColorUtils.rgb(
                (bg.getRed() - modifier * fg.getRed()) / 3,
                (bg.getGreen() - modifier * fg.getGreen()) / 3,
                (bg.getBlue() - modifier * fg.getBlue()) / 3
        );
    }
}
