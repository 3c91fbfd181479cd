package app.eldanex.gui;

/**
 * Analyze Schema of the selected collection or view.
 */
class AnalyzeSchemaListener extends MenuRunListener
{
	AnalyzeSchemaListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openSolriNia());
	}
}
