package t3.utils.connman.intellishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.preferences.ValidationError;
import t3.utils.gui.preferences.PreferencePage;
import t3.utils.settings.AppSettings;

/**
 * The IntelliShell tab of the preferences: whether the editor offers completions while typing.
 */
public class IntelliShellPreferenceSection implements PreferencePage {
	private Button automaticProposals;

	@Override
	public Composite createControl(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(1, false));
		automaticProposals = new Button(page, SWT.CHECK);
		automaticProposals.setText("Show completion proposals automatically while typing");
		refresh();
		return page;
	}

	@Override
	public void refresh() {
		automaticProposals.setSelection(AppSettings.getInstance().getShellSettings().isShowAutomaticProposals());
	}

	/** Writes the choice to the settings; the dialog saves them. */
	@Override
	public ValidationError validate() {
		AppSettings.getInstance().getShellSettings().setShowAutomaticProposals(automaticProposals.getSelection());
		return null;
	}
}
