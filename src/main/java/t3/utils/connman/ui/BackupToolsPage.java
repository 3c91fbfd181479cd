/*
 * Builds one tab per tool, each with a path field and a browse button, and keeps the fields in a
 * map by tool, saved under preference keys formed from the tool name. validate() checks every
 * non-empty path before it writes any, so one bad path leaves all saved paths unchanged.
 * setObserver switches the visible tab and also brings the tab with an error into view.
 */
package t3.utils.connman.ui;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.preferences.ValidationError;
import t3.utils.gui.preferences.PreferencePage;
import t3.utils.gui.preferences.PreferenceTab;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;

/**
 * The MongoDB Tools tab of the preferences: the mongodump and mongorestore executables used when a
 * connection takes the global tool settings. An empty path means the bundled tool.
 */
public class BackupToolsPage implements PreferencePage {
	/**
	 * A tool's index here is the index of its tab, which setObserver relies on.
	 */
	private static final PreferenceTab[] TOOLS = { PreferenceTab.MONGODUMP, PreferenceTab.MONGORESTORE };

	private final Map<PreferenceTab, Text> paths = new EnumMap<>(PreferenceTab.class);
	private TabFolder folder;
	/**
	 * Remembered so that a tab chosen before createControl is shown once the folder exists.
	 */
	private PreferenceTab selected = PreferenceTab.MONGODUMP;

	/** The preference key holding the path of a tool, e.g. "mongodumpPath". */
	private static String key(PreferenceTab tool) {
		return tool.getName() + "Path";
	}

	@Override
	public Composite createControl(Composite parent) {
		folder = new TabFolder(parent, SWT.NONE);
		for (PreferenceTab tool : TOOLS) {
			Composite page = new Composite(folder, SWT.NONE);
			page.setLayout(new GridLayout(3, false));
			new Label(page, SWT.NONE).setText(tool.getName() + " executable:");
			Text path = new Text(page, SWT.BORDER);
			path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			path.setMessage("bundled " + tool.getName());
			Button browse = new Button(page, SWT.PUSH);
			browse.setText("Browse...");
			browse.addListener(SWT.Selection, e -> {
				FileDialog dialog = new FileDialog(page.getShell(), SWT.OPEN);
				// The dialog opens in the folder of the current path; an empty field gives it no
				// folder.
				dialog.setFilterPath(path.getText().isEmpty() ? null : new File(path.getText()).getParent());
				String chosen = dialog.open();
				// The dialog gives null when cancelled, and the field then keeps its text.
				if (chosen != null) {
					path.setText(chosen);
				}
			});
			paths.put(tool, path);
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(tool.getName());
			item.setControl(page);
		}
		refresh();
		setObserver(selected);
		return folder;
	}

	/** Shows the tab of the given tool (MONGODUMP or MONGORESTORE). */
	public void setObserver(PreferenceTab tool) {
		selected = tool;
		// Before createControl the folder is null, so only the choice is kept; a tool that is not
		// in TOOLS selects no tab.
		for (int i = 0; folder != null && i < TOOLS.length; i++) {
			if (TOOLS[i] == tool) {
				folder.setSelection(i);
			}
		}
	}

	@Override
	public void refresh() {
		SettingsKey preferences = AppSettings.getInstance().getPreferences();
		// A missing key shows as an empty field, which stands for the bundled tool.
		paths.forEach((tool, text) -> text.setText(preferences.get(key(tool), "")));
	}

	/** Writes the paths to the settings; a path that is no file is an error. */
	@Override
	public ValidationError validate() {
		for (PreferenceTab tool : TOOLS) {
			String path = paths.get(tool).getText().trim();
			// Only non-empty paths are checked: " " trims to empty and passes as the bundled tool.
			if (!path.isEmpty() && !new File(path).isFile()) {
				setObserver(tool);
				// The error's action puts the focus on the bad field, whose tab was just made
				// visible.
				return new ValidationError(tool.getName() + " not found", "The file " + path + " does not exist.", () -> paths.get(tool).setFocus());
			}
		}
		SettingsKey preferences = AppSettings.getInstance().getPreferences();
		// Paths are saved trimmed, and an empty one is put as null.
		paths.forEach((tool, text) -> preferences.put(key(tool), text.getText().trim().isEmpty() ? null : text.getText().trim()));
		return null;
	}
}
