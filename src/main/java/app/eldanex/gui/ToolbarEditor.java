package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;

/**
 * The part of an editor's toolbar that chooses what the editor works on: a connection, a database
 * and a collection.
 */
public abstract class ToolbarEditor extends Composite
{
	protected ToolbarEditor(Composite parent, int style)
	{
		super(parent, style);
	}

	public abstract Connection3 getConnection();

	public abstract String getDatabase();

	public abstract String getCollection();
}
