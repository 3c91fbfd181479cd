/*
 * Input-dialog validator that accepts text only when it parses as an integer of at least 1. For
 * example, "0" yields the minimum message and "abc" yields "Invalid input".
 */
package app.eldanex.gui;

import org.eclipse.jface.dialogs.IInputValidator;

class DocumentCountValidator implements IInputValidator {
    final AppWindow owner;

    DocumentCountValidator(AppWindow owner) {
        this.owner = owner;
    }

    @Override
    public String isValid(String newText) {
        try {
            int count = Integer.parseInt(newText);
            if (count <= 0) {
                return "At least 1 document needs to be loaded";
            }
        } catch (NumberFormatException e) {
            return "Invalid input";
        }

        // A null result marks the text as valid under the IInputValidator contract.
        return null;
    }


}
