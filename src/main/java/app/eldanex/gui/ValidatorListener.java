package app.eldanex.gui;

/**
 * Add / Edit Validator of the selected collection.
 */
class ValidatorListener extends MenuRunListener
{
	ValidatorListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openValidatorForSelection());
	}
}
