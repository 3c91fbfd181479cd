/*
 * Dialog that records one key combination for a given action and warns when other visible actions
 * already use it. createDialogArea builds a read-only text field and a hidden conflict panel, and
 * attaches a ShortcutKeyListener to both the panel and the field. That listener writes each
 * pressed KeyStroke into shortcut and shortcutText. When a complete stroke is released, it enables
 * OK and calls refreshConflicts. OK starts disabled, and callers read the result through
 * getShortcut.
 */
package t3.utils.gui.preferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.shortcuts.Action2;
import t3.utils.actions.KeyStroke;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

class AddShortcutDialog extends BaseDialog {

	final KeymapPreferences     owner;
	private final Action2       action;
	/**
	 * Written directly by ShortcutKeyListener; it is null until the first key press, and while
	 * null findConflictingActions returns an empty list.
	 */
	KeyStroke          shortcut;
	Text               shortcutText;
	
	private Composite  conflictPanel;
	private Label      conflictLabel;

	
	protected AddShortcutDialog(KeymapPreferences owner, Shell parentShell, Action2 action) {
		super(parentShell);
		this.owner = owner;
		this.action = action;
		setDialogTitle("Add shortcut for " + action.getDescription());
	}
	

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite rootPanel = new Composite(parent, SWT.NONE);
		rootPanel.setLayout(LayoutBuilder.create().margins(10, 10, 10, 0).spacing(10, 10).build());
		rootPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		
		Label instructions = new Label(rootPanel, SWT.WRAP);
		instructions.setText("Choose a new shortcut. Once you have decided, press OK to confirm.");
		
		shortcutText = new Text(rootPanel, SWT.CENTER | SWT.BORDER | SWT.READ_ONLY);
		shortcutText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		ShortcutKeyListener keyListener = new ShortcutKeyListener(this);
		rootPanel.addKeyListener(keyListener);
		shortcutText.addKeyListener(keyListener);
		// Traversal keys (Tab, Enter, Esc) are recorded as shortcut keys instead of moving focus
		rootPanel.addTraverseListener(x -> x.doit = false);
		shortcutText.addTraverseListener(x -> x.doit = false);

		
		conflictPanel = new Composite(rootPanel, SWT.NONE);
		conflictPanel.setLayout(LayoutBuilder.create().columns(2).build());
		// The zero height hint keeps the hidden panel from reserving space; refreshConflicts
		// replaces it with -1 (no hint) once conflicts exist.
		conflictPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(-1, 0).build());
		conflictPanel.setVisible(false);
		
		Label conflictIcon = new Label(conflictPanel, SWT.NONE);
		conflictIcon.setImage(IconLoader.load(IconName.Warning));

		Label conflictCaption = new Label(conflictPanel, SWT.NONE);
		conflictCaption.setText("Already assigned to:");
		
		conflictLabel = new Label(conflictPanel, SWT.NONE);
		conflictLabel.setLayoutData(LayoutDataBuilder.swtDefaults().span(2, 1).build());
		
		return rootPanel;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK is only enabled by ShortcutKeyListener after a complete stroke is released, so the
		// dialog cannot confirm an empty or partial shortcut.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	// Lists the other visible actions that already use the chosen shortcut
	final void refreshConflicts() {
		List<Action2> conflictingActions = findConflictingActions();
		String conflictList = conflictingActions.stream()
				.map(x -> " - " + x.getDescription() + " (" + KeymapPreferences.categoryPath(x.getCategory()) + ")")
				.map(x -> x.replace("&", "&&"))
				.collect(Collectors.joining("\n"));
		conflictLabel.setText(conflictList);
		conflictPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(-1, conflictingActions.isEmpty() ? 0 : -1).build());
		conflictPanel.setVisible(!conflictingActions.isEmpty());
		// Laying out the parent and all of its descendants makes the changed height hint take
		// effect before adjustSize resizes the dialog to fit.
		conflictPanel.getParent().layout(true, true);
		
		adjustSize();
	}
	
	public KeyStroke getShortcut() { return shortcut; }

	/**
	 * Redeclared so that ShortcutKeyListener, in this package, can reach the OK button, which the
	 * inherited protected method would not allow.
	 */
	@Override
	protected Button getButton(int id) { return super.getButton(id); }
	


	/**
	 * Checks every Action2 value except this dialog's own action, skipping hidden ones. It keeps
	 * those whose current shortcuts in the owner's keymap contain the chosen stroke, so the match
	 * relies on KeyStroke equality.
	 */
	public List<Action2> findConflictingActions() {
		if (shortcut == null) return Collections.emptyList();
		return Arrays.stream(Action2.values())
				.filter(x -> x != action)
				.filter(Predicate.not(Action2::isHidden))
				.filter(x -> owner.keymap.getShortcuts(x).contains(shortcut))
				.collect(Collectors.toList());
	}
	


}
