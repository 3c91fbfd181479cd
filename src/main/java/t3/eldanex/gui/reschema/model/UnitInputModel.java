package t3.eldanex.gui.reschema.model;

import t3.eldanex.gui.reschema.TargetSpec;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.eldanex.gui.reschema.dialogs.UnitTargetPage;

/**
 * The target page for a unit whose source is already chosen; its value is the target.
 */
public class UnitInputModel extends UnitTargetPage
{
	public UnitInputModel(String title, boolean collectionFixed, boolean databaseEditable, boolean connectionEditable, UnitNameValidator validator)
	{
		super(title, collectionFixed, databaseEditable, connectionEditable, new TargetSpec());
		this.validator = validator;
	}

	public TargetSpec getValue()
	{
		return getTarget();
	}
}
