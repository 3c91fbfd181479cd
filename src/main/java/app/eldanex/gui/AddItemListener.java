package app.eldanex.gui;

/**
 * Add Field/Value: adds a field, an array element or a column, as the selection allows.
 */
class AddItemListener extends DocumentEditListener
{
	AddItemListener(MainMenuBuilder owner)
	{
		super(owner);
	}
}
