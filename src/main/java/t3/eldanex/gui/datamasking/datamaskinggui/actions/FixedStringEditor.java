/*
 * Builds the options panel that replaces a whole value with a fixed string: one text field, first
 * filled with AppWindow.DEFAULT_FIXED_STRING. load puts the rule's SubstitutionStringInfo text
 * into the field, and save copies the field back. Once setupControls has added its modify
 * listener, every edit sends a METHOD_UPDATE event. A focus listener refills the field with the
 * default whenever it is left blank.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SubstitutionStringInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.ui.FormControls;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutDataBuilder;

class FixedStringEditor extends BaseOptionsPanel {

    Text substitutionText;

    public FixedStringEditor(Composite container, MaskingEvents events) {
        super(container, events, false);

        actionType = MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE;

        FormControls.addLabeledControl(this, "New fixed string:", composite -> {
            substitutionText = new Text(composite, SWT.BORDER);
            substitutionText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            // The focus listener acts only when focus leaves the field; save itself copies
            // whatever text is present, blank included.
            substitutionText.addFocusListener(new FixedStringFocusListener(this));
            substitutionText.setText(AppWindow.DEFAULT_FIXED_STRING);
            return substitutionText;
        });
    }

    @Override
    protected void save(MaskingRule rule) {
        super.save(rule);
        SubstitutionStringInfo info =
                (SubstitutionStringInfo) rule.getOptions().get(MaskingType.MASK_ENTIRE_STRING_BY_FIXED_VALUE);
        // Copies the raw text, without trimming.
        info.setSubstitutionStringValue(getSubstitutionStringValue());
    }

    @Override
    protected void load(MaskingRule rule) {
        super.load(rule);
        SubstitutionStringInfo info = (SubstitutionStringInfo) rule.getOptions().get(actionType);
        // Setting the text here also fires the modify listener if setupControls has already added
        // it, so a load sends an update event.
        substitutionText.setText(info.getSubstitutionStringValue());
    }

    @Override
    protected void setupControls() {
        substitutionText.addModifyListener(e -> updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null));
        descriptionLabel.setText("This method replaces the field value with a fixed string. If left empty, "
                + AppInfo.getName() + " will replace the value with an empty string.");
    }

    public String getSubstitutionStringValue() {
        return substitutionText.getText();
    }
}
