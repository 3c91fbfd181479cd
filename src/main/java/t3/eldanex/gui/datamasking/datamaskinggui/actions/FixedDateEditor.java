/*
 * Edits the fixed date of a masking rule in an SWT panel with one date picker and one time picker.
 * The constructor builds both pickers and shows the application default. load copies a rule's
 * FixedDateInfo into the pickers, and save reads them back into that same options object.
 * setupControls attaches the change listeners and the description text. Picker values are split
 * and joined through Calendar in the JVM's default time zone.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FixedDateInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import t3.ui.FormControls;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

class FixedDateEditor extends BaseOptionsPanel {

    private DateTime timePicker;
    private DateTime datePicker;

    public FixedDateEditor(Composite container, MaskingEvents events) {
        super(container, events);

        // Marks the panel as the fixed-date editor; load uses this key to find the rule's
        // FixedDateInfo.
        actionType = MaskingType.FIXED_DATE;

        // Each picker gets its own small non-grabbing composite inside a labeled row, aligned left
        // and centered vertically.
        FormControls.addLabeledControl(this, "New date:", composite -> {
            Composite pickersComposite = new Composite(composite, SWT.NONE);
            pickersComposite.setLayout(LayoutBuilder.create().build());
            pickersComposite.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
            datePicker = new DateTime(pickersComposite, 8404996);
            datePicker.setLayoutData(
                    LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).build());
            return pickersComposite;
        });

        FormControls.addLabeledControl(this, "New time:", composite -> {
            Composite pickersComposite = new Composite(composite, SWT.NONE);
            pickersComposite.setLayout(LayoutBuilder.create().build());
            pickersComposite.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
            timePicker = new DateTime(pickersComposite, SWT.TIME);
            timePicker.setLayoutData(
                    LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).build());
            return pickersComposite;
        });

        // The pickers open on the default date until a rule is loaded; Calendar's zero-based month
        // passes straight into the picker's zero-based setDate.
        Calendar configurationDate = Calendar.getInstance();
        configurationDate.setTime(AppWindow.DEFAULT_FIXED_DATE);

        datePicker.setDate(configurationDate.get(Calendar.YEAR), configurationDate.get(Calendar.MONTH),
                configurationDate.get(Calendar.DATE));
        timePicker.setTime(
                configurationDate.get(Calendar.HOUR_OF_DAY),
                configurationDate.get(Calendar.MINUTE),
                configurationDate.get(Calendar.SECOND)
        );
    }

    @Override
    protected void save(MaskingRule rule) {
        super.save(rule);
        // The rule's options must already hold a FixedDateInfo under FIXED_DATE, or the cast or
        // the setter call below fails.
        FixedDateInfo info = (FixedDateInfo) rule.getOptions().get(MaskingType.FIXED_DATE);

        SimpleDateFormat sDF = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        sDF.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        // Calendar.set changes only the listed fields, so the milliseconds of the current time
        // remain until the string round trip below drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay(),
                timePicker.getHours(), timePicker.getMinutes(), timePicker.getSeconds());
        // Date.toString() shows whole seconds only, so the parsed date has second precision, like
        // a date read back through FixedDateInfo.fromMap; a parse failure is only logged and the
        // previous date stays.
        try {
            // The picked date goes through its string form, the same form used when it is stored
            info.setFixedDate(sDF.parse(calendar.getTime().toString()));
        } catch (ParseException e) {
            Logger.error(e);
        }
    }

    @Override
    protected void load(MaskingRule rule) {
        super.load(rule);
        // Looks up the options by actionType, the same FIXED_DATE key that save uses, and shows
        // the stored instant in the default zone.
        FixedDateInfo info = (FixedDateInfo) rule.getOptions().get(actionType);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(info.getFixedDate());

        datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        timePicker.setTime(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    @Override
    protected void setupControls() {
        datePicker.addSelectionListener(new DatePickerListener(this));
        timePicker.addSelectionListener(new TimePickerListener(this));
        descriptionLabel.setText("This method replaces the field value with a fixed date and time. In case the date "
                + "is not set explicitly, " + AppInfo.getName() + " will use default values.");
        // Lays the panel out again so the description label is sized to its new text.
        layout();
    }
}
