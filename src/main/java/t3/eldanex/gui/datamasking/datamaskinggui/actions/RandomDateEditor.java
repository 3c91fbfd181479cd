/*
 * Options panel for the random-date masking type, with date and time pickers for the inf and sup
 * bounds of a RandomDateInfo. The constructor adds two labelled rows through
 * ColumnScanner.addField, then seeds the pickers from PercentageDefaults. load copies a rule's
 * stored bounds into the pickers through a GMT+0 calendar, and save reads the pickers back into
 * the rule. The pickers are assigned inside the addField lambdas, and the seeding code
 * dereferences them right afterwards, so it relies on addField running each lambda before
 * returning. setupControls attaches listeners that report picker changes back through the editor
 * and the update notifier.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.RandomDateInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import app.schedule.ColumnScanner;

class RandomDateEditor extends BaseOptionsPanel {

	// COMPONENTS
	private DateTime supTimePicker;
	private DateTime infTimePicker;
	private DateTime supDatePicker;
	private DateTime infDatePicker;

	public RandomDateEditor(Composite parent, MaskingEvents updateNotifier_) {

		super(parent, updateNotifier_, true);

		// load uses actionType as the key into the rule's options, so it must match the
		// RandomDateInfo entry.
		actionType = MaskingType.RANDOM_DATE;

		ColumnScanner.addField(this, "New date interval:", parent_ -> {

			Composite panel = new Composite(parent_, SWT.NONE);
			panel.setLayout(LayoutBuilder.create().columns(3).equalWidth(false).build());
			panel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

			infDatePicker = new DateTime(panel, 8470532);
			infDatePicker.setLayoutData(LayoutDataBuilder.create().grab(false, false).align(SWT.FILL, SWT.CENTER).build());

			new Label(panel, SWT.NONE).setText(" - ");

			supDatePicker = new DateTime(panel, 8404996);
			supDatePicker.setLayoutData(LayoutDataBuilder.create().grab(false, false).align(SWT.FILL, SWT.CENTER).build());

			return panel;
		});

		ColumnScanner.addField(this, "New time interval:", parent_ -> {

			Composite panel = new Composite(parent_, SWT.NONE);
			panel.setLayout(LayoutBuilder.create().columns(3).equalWidth(false).build());
			panel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

			infTimePicker = new DateTime(panel, SWT.TIME);
			infTimePicker.setLayoutData(LayoutDataBuilder.create().grab(false, false).align(SWT.FILL, SWT.CENTER).build());

			new Label(panel, SWT.NONE).setText(" - ");

			supTimePicker = new DateTime(panel, SWT.TIME);
			supTimePicker.setLayoutData(LayoutDataBuilder.create().grab(false, false).align(SWT.FILL, SWT.CENTER).build());

			return panel;
		});

		// update default values
		Calendar calendar = Calendar.getInstance();

		// This calendar uses the default time zone, while load and save read and write fields in
		// GMT+0.
		calendar.setTime(PercentageDefaults.defaultInfDate);

		// Calendar.MONTH is zero-based, as is the month argument of SWT DateTime.setDate, so the
		// value passes through unchanged; for example, January is 0 in both.
		infDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		infTimePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

		calendar.setTime(PercentageDefaults.defaultSupDate);
		supDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		supTimePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

	}

	@Override
	protected void save(MaskingRule rule) {

		// The base class saves its shared options before this method adds the date bounds.
		super.save(rule);

		// The cast assumes the rule's options hold a RandomDateInfo under RANDOM_DATE.
		RandomDateInfo info = (RandomDateInfo) rule.getOptions().get(MaskingType.RANDOM_DATE);

		// Picker fields are set on a GMT+0 calendar, so a picker showing 10:00:00 becomes 10:00:00
		// UTC.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		SimpleDateFormat outFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		outFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		// UPDATE RandomInfDate
		calendar.set(infDatePicker.getYear(), infDatePicker.getMonth(), infDatePicker.getDay(), infTimePicker.getHours(), infTimePicker.getMinutes(), infTimePicker.getSeconds());

		Date date = calendar.getTime();

		date.toInstant().atZone(ZoneOffset.UTC);

		try {
			info.setRandomInfDate(outFormat.parse(date.toString()));
		} catch (ParseException e) {
			// On a parse failure the error is only logged, and the rule keeps its previous inf
			// date.
			Logger.error(e);
		}

		// UPDATE RandomSupDate
		calendar.set(supDatePicker.getYear(), supDatePicker.getMonth(), supDatePicker.getDay(), supTimePicker.getHours(), supTimePicker.getMinutes(), supTimePicker.getSeconds());

		info.setRandomSupDate(calendar.getTime());

	}

	@Override
	protected void load(MaskingRule rule) {

		super.load(rule);

		RandomDateInfo info = (RandomDateInfo) rule.getOptions().get(actionType);

		// Reading fields in GMT+0 shows each stored instant as its UTC wall-clock time, matching
		// how save builds the sup date.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));

		calendar.setTime(info.getRandomInfDate());
		infDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		infTimePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

		calendar.setTime(info.getRandomSupDate());
		supDatePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		supTimePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

	}

	@Override
	protected void setupControls() {

		// Each listener gets this editor so it can react to a change in its own picker.
		infDatePicker.addSelectionListener(new InfDateSelectionListener(this));
		supDatePicker.addSelectionListener(new SupDateSelectionListener(this));
		infTimePicker.addSelectionListener(new InfTimeSelectionListener(this));
		supTimePicker.addSelectionListener(new SupTimeSelectionListener(this));

		// Only the sup time picker also posts EXAMPLE_UPDATE to the notifier on Modify, with a
		// null payload.
		supTimePicker.addListener(SWT.Modify, evt -> {
			updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE, null);
		});

		descriptionLabel.setText(
				"This method replaces the field value with a date and time in a given interval. In case the date is not set explicitly, " + AppInfo.getName() + " will use default values.");

		// Lays out again after the description text is set, so the label is sized to the new text.
		layout();
	}
}
