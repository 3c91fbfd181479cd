/*
 * Offers one text field for the maximum number of parallel background operations and a wrapping
 * hint label. The field is filled from AppSettings and checked on focus loss by
 * MaxOperationsFocusListener. validate parses the value and saves it only when it lies between 1
 * and MAX_OPERATIONS. refresh fills in the hint text after the controls exist.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.settings.AppSettings;

class ParallelOperationsPage implements PreferencePage {

    /**
     * Upper bound shared by the range check in validate, both messages and the hint;
     * MaxOperationsFocusListener repeats it as the literal 25.
     */
    private static final int MAX_OPERATIONS = 25;
    Text maxOperationsField;
    private Label hintLabel;

    @Override
    public Composite createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutBuilder.fillDefaults().columns(2).equalWidth(false).margins(10, 10).spacing(10, 10).build());

        Label label = new Label(composite, SWT.NONE);
        label.setText("Maximum number of parallel background operations:");

        maxOperationsField = (Text) WidgetFactory.TEXT.create(composite);
        maxOperationsField.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        maxOperationsField.setText(String.valueOf(AppSettings.getInstance().getMaxParallelOperations()));
        maxOperationsField.addFocusListener(new MaxOperationsFocusListener(this));

        hintLabel = new Label(composite, SWT.WRAP);
        hintLabel.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());

        return composite;
    }

    @Override
    public ValidationError validate() {
        int value;
        try {
            // Blank or non-numeric text (including "" or "2.5") raises NumberFormatException and
            // returns an error whose action refocuses the field.
            value = Integer.parseInt(maxOperationsField.getText());
        } catch (NumberFormatException e) {
            return new ValidationError("Background", "Please specify a valid number of parallel background operations.", () -> maxOperationsField.setFocus());
        }
        // Inclusive range: 1 and 25 are saved, while 0 or 26 return the range error and store
        // nothing.
        if (value >= 1 && value <= MAX_OPERATIONS) {
            AppSettings.getInstance().setMaxParallelOperations(value);
            return null;
        } else {
            return new ValidationError("Background", "Please specify a number of parallel background operations between 1 and " + MAX_OPERATIONS + ".", () -> maxOperationsField.setFocus());
        }
    }

    @Override
    public void refresh() {
        // Guarded because refresh may run before createControl has created the label.
        if (hintLabel != null) {
            hintLabel.setText("You can specify a number between 1 and " + MAX_OPERATIONS + ". This will determine " +
                    "the maximum number of background operations that can be running in parallel at any given time.\n\n" +
                    "For example, if you specify 5 here and you export 10 collections at once, the first 5 exports will " +
                    "start in parallel (provided no other previous operations are running), and the other 5 are queued " +
                    "and will wait for the next available slot.\n\n" +
                    "You will need to restart " + AppInfo.getName() + " for your changes to take effect.");
        }
    }

}
