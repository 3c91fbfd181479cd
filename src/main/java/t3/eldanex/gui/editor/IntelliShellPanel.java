/*
 * Shows the raw output of one shell session, with a toolbar row above a ResultsViewer that fills
 * the rest of the panel. The constructor wires session messages and a traverse-key shortcut
 * registry, builds the toolbar and viewer, and hands the viewer to attachContent. Shell lifecycle
 * events arrive through the callback methods at the end. These set the tab title, show or dismiss
 * session notices, clear or append text, and reset outputPrimed so the next batch of results is
 * appended as a first batch. Toolbar and menu listeners in this package reach back into
 * controller, legacyItem and pinRefresher through package-private fields.
 */
package t3.eldanex.gui.editor;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.editor.binding.ToolItemBinder;
import t3.eldanex.gui.notices.MessageKey;
import t3.utils.AppInfo;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.os.OsVersion;
import t3.utils.shell.output.ShellOutput;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;

class IntelliShellPanel extends ShellPanelBase implements IShellPanelCallbacks {

	/**
	 * Package-private so the toolbar and menu listeners can call the controller directly.
	 */
	final ShellController controller;
	private final ShellSession session;
	/**
	 * Holds the display's system wait cursor, while textCursor keeps the text widget's own cursor
	 * so restoreTextCursor can put it back.
	 */
	private final Cursor defaultCursor;
	private final Cursor textCursor;
	private final ResultsViewer output;
	private ToolBar toolBar;
	private ToolItem restartItem;
	
	/**
	 * Stays null when buildToolBar skips addLegacyShellItem, so the panel's own methods that touch
	 * it return early on null.
	 */
	ToolItem legacyItem;
	
	/**
	 * Comes from ToolItemBinder.bind with the controller's isPinNewResults supplier. buildToolBar
	 * runs it once, and PinResultsListener runs it again after each toggle.
	 */
	Runnable pinRefresher;
	
	/**
	 * While false, the next showResults call passes true to appendResults, marking a first batch.
	 * It is set back to true after every append.
	 */
	private boolean outputPrimed = false;

	IntelliShellPanel(Composite composite, ShellController controller, ShellSession session) {
		super(composite, SWT.NONE);
		
		this.controller = controller;
		this.session = session;
		// Session messages go to onShellMessage, which acts only on the restart-shell action.
		this.session.addMessageListener((Consumer<String>) this::onShellMessage);
		ShortcutRegistry registry = createKeyBindings();
		// The registry is asked only while doit is still true. A matched key sets doit to false,
		// so the keystroke is consumed instead of performing the traversal.
		session.getParent().addTraverseListener(e -> {
			if(e.doit) {
				if (registry.processTraverse(e.keyCode, e.stateMask)) {
					e.doit = false; 					
				}
			}
		});
		setLayout(LayoutBuilder.create()
				.margins(0, 0)
				.build());
		
		// The toolbar is built before the viewer so it comes first in the panel's layout.
		buildToolBar(this);
		output = createOutput(this);
		// Captured before anything else changes the text widget's cursor, so restoreTextCursor
		// returns to the original.
		textCursor = output.getTextViewer().getTextWidget().getCursor();
		defaultCursor = output.getDisplay().getSystemCursor(SWT.CURSOR_WAIT);
		
		attachContent(output);
	}

	private void buildToolBar(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(LayoutBuilder.create()
				.columns(3)
				.spacing(3, 3)
				.margins(5, 0)
				.margins(0, 0, 2, 2)
				.build());
		composite.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, false)
				.build());
		
		toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(composite);
		toolBar.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.BEGINNING, SWT.CENTER)
				.build());
		
		restartItem = new ToolItem(toolBar, SWT.PUSH);
		restartItem.setText("Restart mongo shell");
		restartItem.setToolTipText("Restart the underlying mongo shell process");
		restartItem.addSelectionListener(new RestartShellListener(this));
		restartItem.setImage(IconLoader.load(IconName.RestartMongoShell));
		
		WidgetUtils.addSpacer(toolBar, 4);
		
		// The legacy shell toggle is only added if IntelliShell is not using a custom executable.
		if (!controller.hasCustomExecutable()) {
			addLegacyShellItem(toolBar);			
			WidgetUtils.addSpacer(toolBar, 4);			
		}
		
		// Unlike the context-menu item and the shortcut, which call resetOutput, this button goes
		// through ClearOutputListener to controller.clearRawOutput.
		ToolItem clearItem = new ToolItem(toolBar, SWT.PUSH);
		clearItem.setImage(IconLoader.load(IconName.Broom));
		clearItem.setText("Clear raw shell output");
		ShortcutHints.setToolTip(clearItem, "Clears the raw shell output tab", Action2.INTELLISHELL_CLEAR_RESULT_VIEW, "");
		clearItem.addSelectionListener(new ClearOutputListener(this));
		
		WidgetUtils.pack(toolBar);
		
		ToolItem pinItem = new ToolItem(toolBar, SWT.CHECK);
		pinItem.setText("Pin new results");
		pinItem.setToolTipText("Pin new result tabs by default");
		pinItem.setImage(IconLoader.load(IconName.Pin));
		// The refresher is run once straight away so the check state matches the controller before
		// the user touches it.
		pinRefresher = ToolItemBinder.bind(pinItem, () -> controller.isPinNewResults());
		pinRefresher.run();
		pinItem.addSelectionListener(new PinResultsListener(this, pinItem));
	}

	private void addLegacyShellItem(ToolBar toolBar2) {
		legacyItem = new ToolItem(toolBar2, SWT.CHECK);
		legacyItem.setText("Use legacy shell");
		legacyItem.setImage(IconLoader.load(IconName.UseLegacyShell));
		// Starts disabled with an explanatory tooltip. setLegacyShellSelected later enables it,
		// and updateLegacyShellState keeps it disabled with a more specific reason.
		legacyItem.setEnabled(false);
		legacyItem.setToolTipText("Switching the mongo shell is not available, since the IntelliShell is using a custom executable"
				+ ".\n"
				+ "Please manually edit the \"IntelliShell\" settings on the global preferences instead and restart the shell.");
		legacyItem.addSelectionListener(new LegacyShellListener(this));
		
	}

	/**
	 * Enables the legacy shell toggle action
	 */
	public void setLegacyShellSelected(boolean selected) {
		// The tooltip names the shell a click switches to: with selected true it reads "Change to
		// mongosh", with false "Change to mongo".
		if (legacyItem == null) return;
		legacyItem.setSelection(selected);
		legacyItem.setEnabled(true);
		legacyItem.setToolTipText("Change to " + (selected ? "mongosh" : "mongo") + " shell and restart the shell process in this tab");
	}

	/**
	 * Updates the state of the legacy shell action in the IntelliShell toolbar if present.
	 * 
	 * @param globalCustom - <code>true</code> if global settings are configured for a custom executable, <code>false</code> if not.
	 * @param enableToggle - the selection state shown by the disabled action.
	 */
	public void updateLegacyShellState(final boolean globalCustom, final boolean enableToggle) {
		
		// With globalCustom true, the tooltip blames the global settings and points to the global
		// preferences. With false, it blames and points to the connection configuration.
		if (legacyItem == null) return;
		
		legacyItem.setSelection(enableToggle);
		legacyItem.setEnabled(false);
		legacyItem.setToolTipText("Switching the mongo shell is not available, since the " + 
				(globalCustom ? "global settings use a custom executable. " : "connection uses a custom configuration.")
				+ "\n"
				+ "Please manually edit the \"IntelliShell\" settings on "
				+ (globalCustom ? "the global preferences" : "your connection configuration")
				+ " instead and restart the shell.");
	}

	private boolean showResults(List results) {
		// appendResults gets true only for the first batch since outputPrimed was last reset. Its
		// boolean result is passed up so onResults can decide on the truncation notice.
		boolean truncated = output.appendResults(results, !outputPrimed);
		outputPrimed = true;
		if (OsVersion.BIGSUR.equals(Platform.get().getVersion())) {
			// Explicit redraw on Big Sur
			output.redraw();
		}
		return truncated;
	}
	
	private void clearOutputQuietly() {
		// Redraw is off across the three clearing steps so the viewer is not repainted between
		// them. The finally block turns it back on even if clearing throws.
		output.getTextViewer().setRedraw(false);
		try {
			clearOutput();
		} finally {
			output.getTextViewer().setRedraw(true);
		}
	}
	
	private void clearOutput() {
		// Resets the viewer, then empties its text and its result list.
		output.reset();
		output.setText("");
		output.setResults(Collections.emptyList());
	}

	private ResultsViewer createOutput(Composite parent) {
		ResultsViewer results = new ResultsViewer(parent, SWT.NONE);
		results.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, true)
				.build());
		results.setHeaderVisible(false);
		results.setFooterVisible(false);
		Menu menu = results.getContextMenu();
		// The listener appends its Clear item every time the context menu is shown.
		menu.addMenuListener(new ClearMenuListener(this, menu));
		return results;
	}

	private ShortcutRegistry createKeyBindings() {
		ShortcutRegistry registry = new ShortcutRegistry();

		// ESC interrupts only when the controller has an interrupter; otherwise the action does
		// nothing.
		registry.forKey(SWT.ESC).then(() -> {
			if (controller.interrupter != null) {
				controller.interrupter.interrupt();
			}
		});
		// Bound to the same action as the context-menu Clear item, and likewise clears this
		// panel's viewer.
		registry.bind(Action2.INTELLISHELL_CLEAR_RESULT_VIEW).then(() -> resetOutput());

		return registry;
	}

	public void setRestartEnabled(boolean enabled) {
		// Guarded because the tool item may already be disposed when the controller toggles
		// restart.
		if (!WidgetUtils.isDisposed(restartItem)) {
			restartItem.setEnabled(enabled);
		}
	}

	/**
	 * Dismisses the session notice for the key. All the hide methods and clearShellNotices go
	 * through here.
	 */
	private void setSession(MessageKey messageKey) {
		session.dismiss(messageKey);
	}

	private boolean isNoticeActive(MessageKey messageKey) {
		return session.isActive(messageKey);
	}

	private void showNotice(MessageKey messageKey, String text, boolean permanent) {
		session.show(messageKey, text, permanent);
	}
	
	/**
	 * The notices built below link to this action. Open notices are dismissed before the
	 * controller restarts the shell.
	 */
	private void onShellMessage(String action) {
		if ("restart-shell".equals(action)) { //$NON-NLS-1$
			clearShellNotices();
			controller.restartShell();
		}
	}

	private void showTruncatedNotice() {
		// Shown as non-permanent. onResults raises it only when it is not already active.
		showNotice(MessageKey.SHELL_LINES_TRUNCATED, "Some output lines with more than 64000 characters have been truncated in the text output.", false);
	}

	private void hideTruncatedNotice() {
		setSession(MessageKey.SHELL_LINES_TRUNCATED);
	}

	private boolean isTruncatedNoticeShown() {
		return isNoticeActive(MessageKey.SHELL_LINES_TRUNCATED);
	}

	private void showFrozenNotice() {
		showNotice(MessageKey.SHELL_PROCESS_SEEMS_FROZEN,
				  AppInfo.getName()
				+ " hasn't seen output from the MongoDB Shell for a while. It might have frozen. "
				+ "<a href=\"studio3t-action://restart-shell\">Click here</a> to restart it.",
				false);
	}

	private void hideFrozenNotice() {
		setSession(MessageKey.SHELL_PROCESS_SEEMS_FROZEN);
	}

	private boolean isFrozenNoticeShown() {
		return isNoticeActive(MessageKey.SHELL_PROCESS_SEEMS_FROZEN);
	}

	private void showTerminatedNotice() {
		showNotice(MessageKey.SHELL_PROCESS_HAS_TERMINATED,
				"The MongoDB Shell has terminated. "
				+ "<a href=\"studio3t-action://restart-shell\">Click here</a> to restart it.",
				false);
	}

	private void hideTerminatedNotice() {
		setSession(MessageKey.SHELL_PROCESS_HAS_TERMINATED);
	}

	private void showInterruptNotice() {
		showNotice(MessageKey.SHELL_INTERRUPT_REQUESTED, "<a href=\"studio3t-action://restart-shell\">Click here</a> to restart the shell.", false);
	}

	private boolean isInterruptNoticeShown() {
		return isNoticeActive(MessageKey.SHELL_INTERRUPT_REQUESTED);
	}

	private void hideInterruptNotice() {
		setSession(MessageKey.SHELL_INTERRUPT_REQUESTED);
	}

	/**
	 * Dismisses the SSH replica-set notice that onSshReplicaSetConnected shows.
	 */
	private void showReplicaSetSshNotice() {
		setSession(MessageKey.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH);
	}
	
	/**
	 * Dismisses the frozen, terminated, interrupt and SSH notices. The truncation notice is left
	 * alone, so callers that also want it gone call hideTruncatedNotice.
	 */
	private void clearShellNotices() {
		hideFrozenNotice();
		hideTerminatedNotice();
		hideInterruptNotice();
		showReplicaSetSshNotice();
	}

	/**
	 * Key combinations are read from Action2 on each call, so the text follows the current
	 * shortcut bindings.
	 */
	private String buildWelcomeText() {
		return "// ============================ INTELLISHELL ================================\n" //$NON-NLS-1$
			+ "// Commands and scripts will be run on your configured MongoDB Shell.\n" //$NON-NLS-1$
			+ "// All executed commands and scripts share one shell environment, including\n" //$NON-NLS-1$
			+ "// declared functions and variables, until the shell is restarted.\n" //$NON-NLS-1$
			+ "// \n" //$NON-NLS-1$
			+ "// On top, IntelliShell adds some powerful tools to the regular shell:\n" //$NON-NLS-1$
			+ "//   - " + Action2.INTELLISHELL_RUN_SCRIPT.formatFirstKeyCombination() + " runs the entire script\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "//   - " + Action2.INTELLISHELL_RUN_STATEMENT_AT_CURSOR.formatFirstKeyCombination() + " runs the statement at the current cursor position\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "//   - " + Action2.INTELLISHELL_RUN_SELECTION.formatFirstKeyCombination() + " runs the current selection\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "//   - " + Action2.INTELLISHELL_RUN_SELECTION_OR_SCRIPT.formatFirstKeyCombination() + " run the current selection, or the entire script\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "//     if nothing is selected\n" //$NON-NLS-1$
			+ "//   - " + Action2.INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR.formatFirstKeyCombination() + " runs the current selection, or the statement at the\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "//     current cursor position if nothing is selected\n" //$NON-NLS-1$
			+ "//   - ESC offers you to restart the shell should you want to cancel the\n" //$NON-NLS-1$
			+ "//     execution of the current command or script\n" //$NON-NLS-1$
			+ "//   - \"cls\" clears the raw shell output tab\n" //$NON-NLS-1$
			+ "//   - Run Shell Queries via " + AppInfo.getName() + " for full access to query results\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "// --------------------------------------------------------------------------\n"; //$NON-NLS-1$
	}

	private void showWelcome() {
		ResultsViewer out = getOutput();
		if (out == null) return;
		String text = buildWelcomeText();
		out.setContentType("welcome");
		out.appendText(text, false);
	}
	
	private void appendOutput(ShellOutput output) {
		ResultsViewer out = getOutput();
		if (out == null) return;
		// Marks the content as output and adds a newline separator so the startup text does not
		// run into the welcome banner.
		out.setContentType("output");
		out.appendSeparator("\n");
		out.appendText(output.getText(), false);
	}

	private void restoreTextCursor() {
		output.getTextViewer().getTextWidget().setCursor(textCursor);
	}

	@SuppressWarnings("restriction")
	private void setTabTitle(String title) {
		// When the direct parent is a CTabFolder, its items are searched for the one whose control
		// is this panel; otherwise WidgetUtils.findTabItem is used. After renaming, the folder is
		// laid out again so the tab fits the new title.
		CTabItem tabItem = getParent() instanceof CTabFolder ? java.util.Arrays.stream(((CTabFolder) getParent()).getItems()).filter(i -> i.getControl() == this).findFirst().orElse(null) : WidgetUtils.findTabItem(this);
		if (tabItem != null) {
			tabItem.setText(title);
			tabItem.getParent().layout(true, true);
		}
	}

	private void setTabRunning() {
		setTabTitle("Raw shell output - Running");
	}

	private void setTabIdle() {
		setTabTitle("Raw shell output");
	}

	// ====================================================================
	// Callbacks
	// ====================================================================
	
	@Override
	public void resetOutput() {
		clearOutputQuietly();
	}

	@Override
	public void clearNotices() {
		clearShellNotices();
	}
	
	@Override
	public void onShellStarted() {
		// Order on start: idle title, then all notices dismissed including truncation, then an
		// empty view and a reset outputPrimed flag, then the welcome banner followed by the
		// controller's startup output.
		setTabIdle();
		clearShellNotices();
		hideTruncatedNotice();
		clearOutputQuietly();
		outputPrimed = false;
		showWelcome();
		appendOutput(controller.getStartupOutput());
	}

	@Override
	public void onSshReplicaSetConnected() {
		// Returns early only when a controller exists and reports the SSH warning as dismissed.
		if (controller != null && controller.isSshWarningDismissed()) {
			return;
		}
		String message = "Connections to replica sets using SSH tunnelling are not fully supported by "
				+ "the Mongo shell. Some of the replica set features like \"read preference\" and "
				+ "\"read preference tag sets\" are only available with direct connections.";
		// Unlike the other notices, this one is shown as permanent.
		showNotice(MessageKey.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH, message, true);
	}

	@Override
	public void onShellTerminated() {
		// The flag is reset on every termination, but the terminated notice is shown only when the
		// controller is neither stopping nor restarting the shell.
		outputPrimed = false;
		if (controller.isShellStopping() || controller.isRestarting()) {
			return;
		}
		showTerminatedNotice();		
	}

	@Override
	public void onShellRunning() {
		// A new run dismisses stale notices, including truncation, before the tab title switches
		// to the running state.
		clearShellNotices();
		hideTruncatedNotice();
		controller.notifyShellRunning();
		setTabRunning();
	}

	@Override
	public void onShellFinished() {
		controller.notifyShellFinished();
		setTabIdle();
		outputPrimed = false;
		// Notices are cleared on finish only when the controller restarts automatically.
		if (controller.isAutoRestart()) {
			clearShellNotices();
		}
	}

	@Override
	public void onResults(List results) {
		// A null batch is ignored entirely. Any batch hides an active frozen notice, and the
		// truncation notice is shown only if this batch was truncated and the notice is not
		// already active.
		if (results != null) {
			if (isFrozenNoticeShown()) {
				hideFrozenNotice();
			}
			if (showResults(results) && !isTruncatedNoticeShown()) {
				showTruncatedNotice();
			}
		}
	}

	@Override
	public ResultsViewer getOutput() {
		return output;
	}
}
