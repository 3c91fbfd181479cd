/*
 * Option panel for masking every substring that matches a regular expression. Two text fields hold
 * the pattern and its flags; they are seeded from the defaults, and focus listeners put the
 * defaults back when a field is left blank. load and save copy both strings between the fields and
 * the rule's RegexValueInfo, and edits to either field raise EXAMPLE_UPDATE.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.RegexValueInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import app.schedule.ColumnScanner;

class RegexEditor extends BaseOptionsPanel {

	// components
	Text patternText;
	Text flagsText;

	public RegexEditor(Composite parent, MaskingEvents updateNotifier_) {

		super(parent, updateNotifier_, true);

		actionType = MaskingType.MASK_STRING_BY_REGEX;
		
		ColumnScanner.addField(this, "RegEx Pattern:", parent_ -> {

			patternText = WidgetFactory.TEXT.create(parent_);
			patternText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			patternText.addFocusListener(new RegexPatternFocusListener(this));
			patternText.setText(PercentageDefaults.defaultPattern);
			return patternText;
		});

		ColumnScanner.addField(this, "RegEx Flags:", parent_ -> {

			flagsText = WidgetFactory.TEXT.create(parent_);
			flagsText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			flagsText.addFocusListener(new RegexFlagsFocusListener(this));
			flagsText.setText(PercentageDefaults.defaultFlags);

			return flagsText;
		});

	}

	@Override
	protected void save(MaskingRule rule) {

		super.save(rule);

		// The cast assumes the rule already holds a RegexValueInfo under MASK_STRING_BY_REGEX.
		// Both strings are saved as typed, and the pattern is not compiled here.
		RegexValueInfo info = (RegexValueInfo) rule.getOptions().get(actionType);
		info.setPatternValue(getPatternText());
		info.setFlagsValue(getFlagsValue());

	}

	@Override
	protected void load(MaskingRule rule) {

		super.load(rule);

		RegexValueInfo info = (RegexValueInfo) rule.getOptions().get(actionType);
		patternText.setText(info.getPatternValue());
		flagsText.setText(info.getFlagsValue());

	}

	@Override
	protected void setupControls() {

		// Both fields report EXAMPLE_UPDATE rather than the METHOD_UPDATE used by the numeric
		// editors in this package.
		patternText.addModifyListener(evt -> {
			updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE, null);
		});

		flagsText.addModifyListener(evt -> {
			updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE, null);
		});

		descriptionLabel.setText("This method masks all sequences of characters in a field that match the given RegEx.");

		layout();
	}

	/**
	 * Public, unlike getFlagsValue, and returns the raw field text, which may be blank until focus
	 * leaves the field.
	 */
	public String getPatternText() {
		return patternText.getText();
	}

	private String getFlagsValue() {
		return flagsText.getText();
	}

}
