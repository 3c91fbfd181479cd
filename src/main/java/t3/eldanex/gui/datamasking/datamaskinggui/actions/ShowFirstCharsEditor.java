/*
 * Option panel for masking all but the first n characters of a value. A digits-only text field
 * holds n; load writes a rule's stored count into it, and save parses it back into the rule's
 * ShowFirstCharsInfo. Edits raise METHOD_UPDATE.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ShowFirstCharsInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import app.schedule.ColumnScanner;

class ShowFirstCharsEditor extends BaseOptionsPanel {

	Text charCountText;

	public ShowFirstCharsEditor(Composite parent, MaskingEvents updateNotifier_) {

		super(parent, updateNotifier_, true);

		actionType = MaskingType.SHOW_ONLY_FIRST_CHARACTERS;
		
		// LAYOUT
		ColumnScanner.addField(this, "Number of characters", parent_ -> {

			charCountText = WidgetFactory.TEXT.create(parent_);
			charCountText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			// Any insertion containing a non-digit is refused whole, so '-' and '+' cannot be
			// typed and n cannot become negative by typing.
			charCountText.addVerifyListener(evt -> {

				String text = evt.text;
				char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);

				for (char character : chars) {
					if (('0' <= character && character <= '9') == false) {
						evt.doit = false;
						return;
					}

				}


			});

			// The default is set after the verify listener is attached, so it passes through the
			// same digit filter.
			charCountText.setText(Integer.toString(PercentageDefaults.defaultCharCount));
			charCountText.addFocusListener(new ShowFirstCharsFocusListener(this));

			return charCountText;
		});

	}

	@Override
	protected void save(MaskingRule rule) {

		super.save(rule);

		// The cast assumes the rule already maps SHOW_ONLY_FIRST_CHARACTERS to a
		// ShowFirstCharsInfo.
		ShowFirstCharsInfo info = (ShowFirstCharsInfo) rule.getOptions().get(MaskingType.SHOW_ONLY_FIRST_CHARACTERS);
		info.setShowFirstCharsValue(getCharCount());

	}

	@Override
	protected void load(MaskingRule rule) {

		super.load(rule);

		ShowFirstCharsInfo info = (ShowFirstCharsInfo) rule.getOptions().get(actionType);
		charCountText.setText(Integer.toString(info.getShowFirstCharsValue()));

	}

	@Override
	protected void setupControls() {

		charCountText.addModifyListener(evt -> {

			updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null);

		});

		descriptionLabel.setText("This method masks all the characters of a field value excluding the first n characters.");
		
		layout();
	}

	/**
	 * Blank text gives the default count. Digit strings too large for an int, such as
	 * "99999999999", throw NumberFormatException, so the field is reset to the default and the
	 * default is returned.
	 */
	public int getCharCount() {

		String text = charCountText.getText();

		if (StringUtils.isBlank(text)) {
			return PercentageDefaults.defaultCharCount;
		}

		try {

			return Integer.parseInt(text);

		} catch (NumberFormatException e) {

			charCountText.setText(Integer.toString(PercentageDefaults.defaultCharCount));
			return PercentageDefaults.defaultCharCount;

		}

	}

}
