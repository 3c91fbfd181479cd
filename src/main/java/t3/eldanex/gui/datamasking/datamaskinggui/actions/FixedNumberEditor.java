/*
 * Option panel for replacing every value of a field with one fixed number. A text field that
 * accepts only digits and dots shows the number; load writes a rule's stored value into it, and
 * save parses it back into the rule's numeric-substitution options. Edits notify the panel's
 * listener with METHOD_UPDATE.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NumericSubstitutionInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.utils.docking.LayoutDataBuilder;
import app.schedule.ColumnScanner;

class FixedNumberEditor extends BaseOptionsPanel {

	// components
	Text valueText;

	public FixedNumberEditor(Composite parent, MaskingEvents updateNotifier_) {

		super(parent, updateNotifier_, false);

		actionType = MaskingType.SUBSTITUTE_ENTIRE_NUMERIC_VALUE;

		ColumnScanner.addField(this, "New fixed number:", parent_ -> {

			valueText = new Text(parent_, SWT.BORDER);
			valueText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			// The whole insertion is refused if any typed or pasted character is not a digit or
			// '.', so text with several dots such as "1.2.3" can still get through and is dealt
			// with when parsing.
			valueText.addVerifyListener(evt -> {
				String text = evt.text;
				char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (char character : chars) {
					if (('0' <= character && character <= '9') || character == '.') {
						continue;
					} else {
						evt.doit = false;
						return;
					}
				}

			});
			valueText.addFocusListener(new FixedNumberFocusListener(this));

			double v = PercentageDefaults.defaultNumericValue;
			// Whole numbers are shown without a fraction, so 3.0 appears as "3" while 2.5 stays
			// "2.5".
			if (v == Math.floor(v)) {
				valueText.setText(Integer.toString((int) v));
			} else {
				valueText.setText(Double.toString(v));
			}
			return valueText;
		});

	}

	/**
	 * Blank text gives the default. Text that does not parse, such as "1.2.3", is replaced in the
	 * field by the default, and the default is returned.
	 */
	public double getNumericSubstitutionValue() {

		String text = valueText.getText();

		if (StringUtils.isBlank(text)) {
			return PercentageDefaults.defaultNumericValue;
		}
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			valueText.setText(Double.toString(PercentageDefaults.defaultNumericValue));
			return PercentageDefaults.defaultNumericValue;
		}

	}

	@Override
	protected void save(MaskingRule rule) {

		super.save(rule);

		// The options entry for this masking type is cast directly, so the rule must already hold
		// a NumericSubstitutionInfo under it.
		NumericSubstitutionInfo opts = (NumericSubstitutionInfo) rule.getOptions().get(MaskingType.SUBSTITUTE_ENTIRE_NUMERIC_VALUE);

		opts.setNumericSubstitutionValue(getNumericSubstitutionValue());

	}

	@Override
	protected void load(MaskingRule rule) {

		super.load(rule);

		NumericSubstitutionInfo opt = (NumericSubstitutionInfo) rule.getOptions().get(actionType);
		double v = opt.getNumericSubstitutionValue();

		if (v == Math.floor(v)) {
			valueText.setText(Integer.toString((int) v));
		} else {
			valueText.setText(Double.toString(v));
		}

	}

	@Override
	protected void setupControls() {

		valueText.addModifyListener(evt -> {
			updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null);
		});
		descriptionLabel.setText("This method masks all values of a field with a fixed number.");

		layout();
	}
}
