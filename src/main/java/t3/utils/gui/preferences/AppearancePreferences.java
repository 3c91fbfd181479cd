/*
 * Builds the appearance page of the preferences dialog: a theme chooser, a notification duration
 * chooser, checkboxes for what the connection tree lists, and six colour slots that each pair a
 * colour with a document field type. The constructor copies the stored values from AppSettings
 * into fields, widget listeners update those fields while the page is open, and validate writes
 * them all back in one pass. validate does nothing until createControl has run, because it checks
 * for themeCombo first. The slot arrays line up by position, so entry i of each array describes
 * the same slot.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.ColorConverter;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.document.FieldType;
import t3.utils.docking.Images;
import t3.utils.docking.WidgetFactory;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.theming.UiTheme;

class AppearancePreferences implements PreferencePage {

    private ChoiceCombo themeCombo;
    /**
     * Duration in milliseconds, seeded from settings and then replaced by the duration combo's
     * change callback.
     */
    private long notificationDuration;

    /**
     * Field types offered in every slot combo. Arrays.asList gives a fixed-size list, which still
     * allows the in-place sort in createControl. Slot type indexes point into this list after that
     * sort, so its order must not change once the combos are filled.
     */
    private List fieldTypes;

    private static final int SLOT_COUNT = 6;
    /**
     * Parallel per-slot arrays, each SLOT_COUNT long: the colour as an int for ColorConverter, the
     * index into fieldTypes, the swatch label and the type combo. They are package-private, so
     * same-package classes given this page can reach them.
     */
    int[] slotColors;
    int[] slotTypeIndexes;
    Label[] slotLabels;
    Combo[] slotCombos;

    /**
     * When their checkboxes are not built, showUsers and showRoles keep the values loaded in the
     * constructor, and validate writes them back unchanged.
     */
    private boolean showStoredFunctions;
    private boolean showUsers;
    private boolean showRoles;

    AppearancePreferences() {
        notificationDuration = AppSettings.getInstance().getNotificationDuration();

        fieldTypes = Arrays.asList(
                FieldType.UNKNOWN,
                FieldType.NULL,
                FieldType.OBJECT_ID,
                FieldType.DBREF,
                FieldType.OBJECT,
                FieldType.ARRAY,
                FieldType.STRING,
                FieldType.NUMBER,
                FieldType.NUMBER_INT,
                FieldType.NUMBER_LONG,
                FieldType.NUMBER_DECIMAL,
                FieldType.BOOLEAN,
                FieldType.DATE,
                FieldType.TIMESTAMP,
                FieldType.CODE,
                FieldType.CODE_WITH_SCOPE,
                FieldType.REGEX,
                FieldType.BINARY,
                FieldType.SYMBOL,
                FieldType.MIN_KEY,
                FieldType.MAX_KEY);

        slotColors = new int[SLOT_COUNT];
        slotTypeIndexes = new int[SLOT_COUNT];
        slotLabels = new Label[SLOT_COUNT];
        slotCombos = new Combo[SLOT_COUNT];

        showStoredFunctions = AppSettings.getInstance().isShowStoredFunctions();
        showUsers = AppSettings.getInstance().isShowUsers();
        showRoles = AppSettings.getInstance().isShowRoles();
    }

    @Override
    public Composite createControl(Composite composite) {
        Composite root = new Composite(composite, SWT.NONE);
        root.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        root.setLayout(LayoutBuilder.create().equalWidth(true).margins(10, 10).spacing(10, 10).build());

        Composite themeContainer = new Composite(root, SWT.NONE);
        themeContainer.setLayout(LayoutHelper.gridLayout(2));
        themeContainer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        Label label = new Label(themeContainer, SWT.NONE);
        label.setText("Theme (requires restart):");

        // drop down menu with list of themes
        themeCombo = new ChoiceCombo<>(
                themeContainer,
                new ArrayList<>(Arrays.asList(UiTheme.values())),
                AppSettings.getInstance().getTheme(),
                UiTheme::getName);
        themeCombo.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .build());

        // drop down menu with list of durations for the notifications
        Composite notifContainer = new Composite(root, SWT.NONE);
        notifContainer.setLayout(LayoutHelper.gridLayout(2));
        notifContainer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        label = new Label(notifContainer, SWT.NONE);
        label.setText("Notifications duration:");

        // The offered values are milliseconds, shown through formatDuration, so 5000 appears as "5
        // secs". The current setting is passed as the initial choice.
        ChoiceCombo<Long> durationCombo = new ChoiceCombo<>(
                notifContainer,
                Arrays.asList(
                        Long.valueOf(3000L),
                        Long.valueOf(5000L),
                        Long.valueOf(10000L)),
                Long.valueOf(notificationDuration),
                this::formatDuration);

        // Only the field changes here; nothing reaches AppSettings until validate.
        durationCombo.setOnChange(duration -> notificationDuration = duration.longValue());

        Button button = new Button(root, SWT.CHECK);
        button.setText("Show stored functions in the \"Open Connections\" tree");
        button.setSelection(showStoredFunctions);
        button.addSelectionListener(
                SelectionListener.widgetSelectedAdapter(event -> showStoredFunctions =
                        button.getSelection()));

        // The users and roles checkboxes are built only when the GlobalToolbar setting holds
        // exactly "A".
        if (AppSettings.getInstance().get(SettingKey.GlobalToolbar).equals("A")) {
            // "Show users in the "Open Connections" tree
            Button usersButton = new Button(root, SWT.CHECK);
            usersButton.setText("Show users in the \"Open Connections\" tree");
            usersButton.setSelection(showUsers);
            usersButton.addSelectionListener(
                    SelectionListener.widgetSelectedAdapter(event -> showUsers =
                            usersButton.getSelection()));

            // "Show roles in the "Open Connections" tree
            Button rolesButton = new Button(root, SWT.CHECK);
            rolesButton.setText("Show roles in the \"Open Connections\" tree");
            rolesButton.setSelection(showRoles);
            rolesButton.addSelectionListener(
                    SelectionListener.widgetSelectedAdapter(event -> showRoles =
                            rolesButton.getSelection()));
        }
        // 3 columns of type color
        Composite colorComp = new Composite(root, SWT.NONE);
        colorComp.setLayout(LayoutBuilder.create()
                .spacing(0, 0)
                .margins(0, 0, 5, 0)
                .build());
        colorComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        label = new Label(colorComp, SWT.NONE);
        label.setText("Configure colors to be used in the tree or table view:");

        // Each slot adds a swatch label, a combo and an edit button, filling one row of the three
        // columns.
        ThreeColumnComposite columnComp = new ThreeColumnComposite(colorComp, SWT.NONE);

        // The sort must come before the loop. Saved types are turned into indexes with indexOf and
        // the combos are filled in this sorted order. getSelectedFieldTypes maps the indexes back
        // through the same list.
        fieldTypes.sort(Comparator.comparing(FieldType::getDescription));

        AppSettings appSettings = AppSettings.getInstance();
        List savedSlotColors = appSettings.getSlotColors();
        List savedSlotTypes = appSettings.getSlotFieldTypes();

        // When fewer values are saved than there are slots, the remaining slots keep what the
        // arrays already hold. On the first build that is colour 0 and type index 0, which after
        // sorting is the first type by description.
        for (int i = 0; i < SLOT_COUNT; i++) {
            final int index = i;

            if (i < savedSlotColors.size()) {
                Integer saved = (Integer) savedSlotColors.get(i);

                slotColors[i] = saved;
            }

            if (i < savedSlotTypes.size()) {
                FieldType savedType = (FieldType) savedSlotTypes.get(i);

                slotTypeIndexes[i] = fieldTypes.indexOf(savedType);
            }

            Label slotLabel = new Label(columnComp, SWT.NONE);

            slotLabel.setText("    ");
            // The four-space text gives the swatch its width, and its background shows the slot
            // colour converted to RGB.
            slotLabel.setBackground(ColorUtils.getColor(ColorConverter.toRgb(slotColors[i])));
            slotLabels[i] = slotLabel;

            slotCombos[i] = (Combo) WidgetFactory.COMBO.create(columnComp);
            slotCombos[i].setLayoutData(LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER)
                    .grab(true, false)
                    .build());
            // Combo item n is fieldTypes element n, so a combo's selection index can be used
            // directly as a fieldTypes index.
            fieldTypes.forEach((Consumer<FieldType>) type -> slotCombos[index].add(type.toString()));
            slotCombos[i].select(slotTypeIndexes[i]);
            // The listener gets the slot index, so each combo acts only on its own slot.
            slotCombos[i].addSelectionListener(new SelectionSyncListener(this, index));

            Button editButton = new Button(columnComp, SWT.NONE);
            editButton.setImage(Images.getEditIcon());
            editButton.setToolTipText("Edit the type color for this slot");
            editButton.addSelectionListener(new ColorButtonListener(this, columnComp, index));
        }

        // Spans all three columns. The spacer grabs the spare width, which pushes the Apply
        // button, with its 100-pixel width hint, to the right edge.
        Composite applyRow = new Composite(columnComp, SWT.NONE);
        applyRow.setLayout(LayoutBuilder.fillDefaults()
                .spacing(0, 0)
                .columns(2)
                .build());
        applyRow.setLayoutData(LayoutDataBuilder.create()
                .span(3, 1)
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        Composite spacer = new Composite(applyRow, SWT.NONE);
        spacer.setLayout(LayoutBuilder.fillDefaults().build());
        spacer.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true).build());

        Button applyButton = new Button(applyRow, SWT.NONE);
        applyButton.setText("Apply");
        applyButton.setLayoutData(LayoutDataBuilder.create().hint(100, SWT.DEFAULT).build());

        applyButton.addSelectionListener(new ApplyButtonListener(this));
        return root;
    }

    /**
     * Copies combo i's live selection index into slotTypeIndexes, keeping the array in step with
     * the widget.
     */
    final void updateSlotType(int i) {
        slotTypeIndexes[i] = slotCombos[i].getSelectionIndex();
    }

    @Override
    public void refresh() {}

    @Override
    public ValidationError validate() {
        // A null themeCombo means createControl never ran, so there are no widget choices and
        // nothing is written.
        if (themeCombo != null) {
            UiTheme theme = (UiTheme) themeCombo.getSelection();

            AppSettings.getInstance().setTheme(theme);
            AppSettings.getInstance().setNotificationDuration(notificationDuration);

            // AppSettings takes a List<Integer>, so the int array is boxed while keeping slot
            // order.
            List<Integer> colors = Arrays.stream(slotColors)
                    .boxed()
                    .collect(Collectors.toList());

            AppSettings.getInstance().setSlotColors(colors);
            AppSettings.getInstance().setSlotFieldTypes(getSelectedFieldTypes());
            AppSettings.getInstance().setShowStoredFunctions(showStoredFunctions);
            AppSettings.getInstance().setShowUsers(showUsers);
            AppSettings.getInstance().setShowRoles(showRoles);
        }
        // Null reports no validation error, so this page always accepts its values.
        return null;
    }

    /**
     * Maps each stored index through the sorted fieldTypes list, giving one type per slot in slot
     * order.
     */
    private List getSelectedFieldTypes() {
        List list = new ArrayList();

        for (int i : slotTypeIndexes) {
            list.add(fieldTypes.get(i));
        }

        return list;
    }

    /**
     * Integer division drops the remainder: 3000 becomes "3 secs", and 1500 would show as "1
     * secs".
     */
    private String formatDuration(long millis) {
        return millis / 1000l + " secs";
    }
}
