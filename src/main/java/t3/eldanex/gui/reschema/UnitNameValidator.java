package t3.eldanex.gui.reschema;

import org.eclipse.jface.dialogs.IInputValidator;

import t3.utils.MongoNameValidator;

/**
 * Checks the target database name of a reschema unit; blank means the source's database.
 */
public class UnitNameValidator implements IInputValidator
{
	@Override
	public String isValid(String name)
	{
		if (name == null || name.isBlank())
			return null;
		var problems = MongoNameValidator.validateDatabaseName(name);
		return problems.isEmpty() ? null : problems.get(0);
	}
}
