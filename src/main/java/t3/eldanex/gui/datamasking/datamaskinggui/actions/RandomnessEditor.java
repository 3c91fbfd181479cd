/*
 * Option panel for randomly negating boolean values, where a spinner from 0 to 100 sets the
 * percent chance that each value is flipped. RandomnessSpinnerListener copies every spinner change
 * into randomnessFactor, which save writes into the rule's NegateBoolValInfo. load sets both the
 * field and the spinner.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NegateBoolValInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.utils.docking.LayoutBuilder;
import app.schedule.ColumnScanner;

class RandomnessEditor extends BaseOptionsPanel {
	// components
	Spinner randomnessSpinner;
	// data
	int randomnessFactor = 100;

	public RandomnessEditor(Composite parent, MaskingEvents updateNotifier_) {

		super(parent, updateNotifier_, true);

		actionType = MaskingType.NEGATE_BOOLEAN_VALUE;

		ColumnScanner.addField(this, "Randomness factor:", parent_ -> {

			Composite panel = new Composite(parent_, SWT.NONE);
			panel.setLayout(LayoutBuilder.create().columns(2).build());

			randomnessSpinner = new Spinner(panel, SWT.NONE);
			randomnessSpinner.setMinimum(0);
			randomnessSpinner.setMaximum(100);
			// The listener that keeps randomnessFactor in step is attached before the initial
			// selection of 100, which matches the field's starting value.
			randomnessSpinner.addModifyListener(new RandomnessSpinnerListener(this));
			randomnessSpinner.setSelection(100);

			new Label(panel, SWT.NONE).setText("%");

			return panel;
		});

	}

	@Override
	protected void save(MaskingRule rule) {

		super.save(rule);

		// Save reads the cached randomnessFactor rather than the spinner, so it relies on the
		// modify listener having run.
		NegateBoolValInfo opts = (NegateBoolValInfo) rule.getOptions().get(actionType);
		opts.setRandomnessFactor(randomnessFactor);

	}

	@Override
	protected void load(MaskingRule rule) {

		super.load(rule);

		NegateBoolValInfo opts = (NegateBoolValInfo) rule.getOptions().get(actionType);
		randomnessFactor = opts.getRandomnessFactor();
		randomnessSpinner.setSelection(randomnessFactor);

	}

	@Override
	protected void setupControls() {

		// A second modify listener on the same spinner reports METHOD_UPDATE to the panel's
		// notifier.
		randomnessSpinner.addModifyListener(evt -> {
			updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null);
		});
		descriptionLabel.setText("This method randomly negates boolean values. Each individual field has a chance of being negated based on the specified randomness factor.");

		layout();
	}
}
