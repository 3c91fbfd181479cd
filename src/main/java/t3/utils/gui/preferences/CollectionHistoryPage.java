/*
 * Builds the Collection history preferences panel and writes its choices into the shared
 * AppSettings singleton. There are four groups: a master enable checkbox, an age-based purge row,
 * a size-based purge row and a clear-history button. Each row has a checkbox, a numeric field, a
 * unit hint label and a unit combo. The package-private fields are read and written by separate
 * listener classes, so a checkbox's dependents are enabled and disabled outside this class.
 * Nothing is persisted until validate runs; validate stores the checkbox flags first and then, if
 * the fields pass, the encoded age and size limits.
 */
package t3.utils.gui.preferences;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.core.history.HistoryLocations;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.settings.AppSettings;

public class CollectionHistoryPage implements PreferencePage {

    /**
     * Working copies of the three flags, initialised from settings when the page object is
     * constructed; listeners update them and validate persists them.
     */
    boolean collectionHistoryEnabled = AppSettings.getInstance().isCollectionHistoryEnabled();
    /**
     * Snapshot taken at construction that is never updated, so wasEnabledTo can tell whether the
     * user changed the master switch during this session.
     */
    private boolean initialHistoryEnabled = AppSettings.getInstance().isCollectionHistoryEnabled();
    boolean purgeByAgeEnabled = AppSettings.getInstance().isPurgeHistoryByAge();
    boolean sizeLimitEnabled = AppSettings.getInstance().isPurgeHistoryBySize();
    Button enableButton;
    Button purgeAgeButton;
    Button sizeLimitButton;
    Text ageValueText;
    Combo ageUnitCombo;
    Text sizeValueText;
    Combo sizeUnitCombo;
    private Label usageLabel;
    Label sizeUnitHintLabel;
    Label ageUnitHintLabel;

    @Override
    public Composite createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).build());
        enableButton = new Button(composite, SWT.CHECK);
        enableButton.setText("Enable Collection history");
        enableButton.setSelection(collectionHistoryEnabled);
        enableButton.addSelectionListener(new HistoryEnabledListener(this));
        enableButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).build());

        Composite historyComposite = new Composite(composite, SWT.NONE);
        historyComposite.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).margins(10, 10).margins(10, 0, 0, 0).build());

        Label historyUsageDescription = new Label(historyComposite, SWT.WRAP);
        historyUsageDescription.setText("Collection history allows you to revert deleted documents via the Delete dialog popup");

        WidgetUtils.addSpacer(historyComposite);

        usageLabel = new Label(historyComposite, SWT.WRAP);
        usageLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(300, -1).build());
        // The label must exist before setUsageText is called, because that method writes straight
        // into usageLabel.
        setUsageText(computeHistorySize());

        Composite purgeByAgeComposite = new Composite(historyComposite, SWT.NONE);
        purgeByAgeComposite.setLayout(LayoutBuilder.fillDefaults().columns(4).equalWidth(false).margins(5, 5).spacing(0, 0).build());
        purgeAgeButton = new Button(purgeByAgeComposite, SWT.CHECK);
        purgeAgeButton.setText("Purge Collection history items older than:");
        purgeAgeButton.setSelection(AppSettings.getInstance().isPurgeHistoryByAge());
        purgeAgeButton.addSelectionListener(new PurgeEnabledListener(this));
        ageValueText = new Text(purgeByAgeComposite, SWT.BORDER | SWT.RIGHT);
        ageValueText.setLayoutData(LayoutDataBuilder.swtDefaults().hint(50, -1).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        // Each dependent widget starts enabled only when its checkbox is both enabled and ticked;
        // the master enable button plays no part in this initial state.
        ageValueText.setEnabled(purgeAgeButton.getEnabled() && purgeAgeButton.getSelection());
        ageValueText.addVerifyListener(new DayInputVerifier(this));

        ageUnitHintLabel = new Label(purgeByAgeComposite, SWT.NONE);
        ageUnitHintLabel.setEnabled(purgeAgeButton.getEnabled() && purgeAgeButton.getSelection());
        ageUnitCombo = new Combo(purgeByAgeComposite, SWT.READ_ONLY);
        ageUnitCombo.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).build());
        // Combo item order matters: when no stored limit can be parsed, select(0) makes the first
        // unit (DAY here, MB below) the default.
        ageUnitCombo.setItems(new String[] { PeriodUnit.DAY.getValue(), PeriodUnit.MONTH.getValue()  });
        ageUnitCombo.setEnabled(purgeAgeButton.getEnabled() && purgeAgeButton.getSelection());
        ageUnitCombo.addSelectionListener(new ResetDayListener(this));

        Composite limitToSizeComposite = new Composite(historyComposite, SWT.NONE);
        limitToSizeComposite.setLayout(LayoutBuilder.fillDefaults().columns(4).equalWidth(false).margins(5, 5).spacing(0, 0).build());

        sizeLimitButton = new Button(limitToSizeComposite, SWT.CHECK);
        sizeLimitButton.setText("Purge old items to ensure Collection history never uses more than");
        sizeLimitButton.setSelection(AppSettings.getInstance().isPurgeHistoryBySize());
        sizeLimitButton.addSelectionListener(new ToggleDependentsListener(this));
        sizeValueText = new Text(limitToSizeComposite, SWT.BORDER | SWT.RIGHT);
        sizeValueText.setLayoutData(LayoutDataBuilder.swtDefaults().hint(50, -1).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        sizeValueText.setEnabled(sizeLimitButton.getEnabled() && sizeLimitButton.getSelection());
        sizeValueText.addVerifyListener(new CountInputVerifier(this));

        sizeUnitHintLabel = new Label(limitToSizeComposite, SWT.NONE);
        sizeUnitHintLabel.setEnabled(sizeLimitButton.getEnabled() && sizeLimitButton.getSelection());
        sizeUnitCombo = new Combo(limitToSizeComposite, SWT.READ_ONLY);
        sizeUnitCombo.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).build());
        sizeUnitCombo.setItems(new String[] {ProgressPanel.MB.getValue(), ProgressPanel.GB.getValue()});
        sizeUnitCombo.setEnabled(sizeLimitButton.getEnabled() && sizeLimitButton.getSelection());
        sizeUnitCombo.addSelectionListener(new ResetCountListener(this));

        // A null result means the stored age limit could not be parsed; the value field is then
        // left empty, and validate will refuse it while the purge checkbox is ticked.
        TimePeriod time = TimePeriod.parseSetting(AppSettings.getInstance().getHistoryAgeLimit());
        if (time != null) {
            ageUnitCombo.setText(time.unit.getValue());
            ageValueText.setText(String.valueOf(time.amount));
        } else {
            ageUnitCombo.select(0);
        }

        // Same restore logic for the size limit; a null result leaves the field empty and selects
        // the first unit.
        CountRules count = CountRules.parseSetting(AppSettings.getInstance().getHistorySizeLimit());
        if (count != null) {
            sizeUnitCombo.setText(count.unit.getValue());
            sizeValueText.setText(String.valueOf(count.value));
        } else {
            sizeUnitCombo.select(0);
        }

        // Called only after the combos hold their restored units, because each hint is chosen from
        // the combo's current text.
        this.updateSizeHint(sizeUnitHintLabel);
        this.updateAgeHint(ageUnitHintLabel);

        Button clearHistoryButton = new Button(historyComposite, SWT.NONE);
        clearHistoryButton.setText("Clear all Collection history items");
        clearHistoryButton.setEnabled(true);
        clearHistoryButton.addSelectionListener(new ClearHistoryListener(this, clearHistoryButton));

        return composite;
    }

    @Override
    public ValidationError validate() {
        // These flags are saved before the field checks, so they persist even when this method
        // goes on to return an error.
        AppSettings.getInstance().setCollectionHistoryEnabled(collectionHistoryEnabled);
        AppSettings.getInstance().setPurgeHistoryByAge(purgeByAgeEnabled);
        AppSettings.getInstance().setPurgeHistoryBySize(sizeLimitEnabled);

        // A ticked rule with a blank value is rejected; the age rule is checked first, so at most
        // one error is reported per call.
        if (purgeAgeButton.getSelection() && StringUtils.isBlank(ageValueText.getText())) {
            return new ValidationError("Collection history", "Purge collection setting for history wasn't set correctly", () -> {});
        } else if (sizeLimitButton.getSelection() && StringUtils.isBlank(sizeValueText.getText())) {
            return new ValidationError("Collection history", "Size limitation setting for files wasn't set correctly", () -> {});
        } else {
            // A non-blank value is stored even when its checkbox is unticked. For example, text
            // "3" with an unrecognised unit becomes TimePeriod(3, DAY) before encoding.
            if (!StringUtils.isBlank(ageValueText.getText())) {
                TimePeriod input = new TimePeriod(Integer.parseInt(ageValueText.getText()), PeriodUnit.fromString(ageUnitCombo.getText()).orElse(PeriodUnit.DAY));
                AppSettings.getInstance().setHistoryAgeLimit(TimePeriod.toSettingString(input));
            }
            if (!StringUtils.isBlank(sizeValueText.getText())) {
                // An unrecognised size unit falls back to MB, mirroring the DAY fallback used for
                // age.
                CountRules input = new CountRules(Integer.parseInt(sizeValueText.getText()), ProgressPanel.fromString(sizeUnitCombo.getText()).orElse(ProgressPanel.MB));
                AppSettings.getInstance().setHistorySizeLimit(CountRules.toSettingString(input));
            }
        }

        // Null signals that validation passed.
        return null;
    }

    /**
     * True only when the master switch now differs from its construction-time value and equals
     * targetState. For example, initially false and now true gives true for targetState true and
     * false for targetState false.
     */
    public boolean wasEnabledTo(final boolean targetState) {
        return collectionHistoryEnabled != initialHistoryEnabled && collectionHistoryEnabled == targetState;
    }


    final void setUsageText(String size) {
        this.usageLabel.setText("Collection history items currently use "
                + size
                + " of your local storage.\n\nTo save space, DataDesk can apply these rules to your Collection history items:");
    }

    /**
     * Returns the formatted size of the history directory, reporting 0 bytes through formatBytes
     * when the directory does not exist yet.
     */
    final String computeHistorySize() {
        long size = 0;
        if (Files.exists(HistoryLocations.HISTORY_DIRECTORY)) {
            size = FileUtils.sizeOfDirectory(HistoryLocations.HISTORY_DIRECTORY.toFile());
        }

        return TextUtils2.formatBytes(size);
    }

    /**
     * Creates the history directory and any missing parents; an IOException is only logged, so the
     * caller continues as if it succeeded.
     */
    final void createHistoryDirectory() {
        if (!Files.exists(HistoryLocations.HISTORY_DIRECTORY)) {
            try {
                Files.createDirectories(HistoryLocations.HISTORY_DIRECTORY);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Shows the permitted range for the selected size unit (1–1000 for megabytes, 1–50 for
     * gigabytes); for any other text the label keeps its previous value.
     */
    final void updateSizeHint(final Label label) {
        String value = this.sizeUnitCombo.getText();
        if (CountRules.isMegabyteUnit(value))
            label.setText("(1 - 1000)");
        else if (CountRules.isGigabyteUnit(value))
            label.setText("(1 - 50)");
    }

    /**
     * Age counterpart of updateSizeHint: 1–30 for days and 1–12 for months, with the label left
     * unchanged for unrecognised text.
     */
    final void updateAgeHint(final Label label) {
        String value = this.ageUnitCombo.getText();
        if (TimePeriod.isDayUnit(value))
            label.setText("(1 - 30)");
        else if (TimePeriod.isMonthUnit(value))
            label.setText("(1 - 12)");
    }

}
