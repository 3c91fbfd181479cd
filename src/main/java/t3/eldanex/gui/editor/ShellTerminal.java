/*
 * An interactive shell terminal panel: one ResultsViewer holds both the shell output and an
 * editable prompt region, and the prompt text is run through the inherited query machinery. A
 * newest-first history list, indexed by historyIndex, lets the arrow keys recall earlier commands;
 * slot 0 holds the command being edited. Callbacks from the host shell (start, connect,
 * disconnect, termination, output) clear and rebuild the viewer, switch undo tracking on or off,
 * and show or hide status notices keyed by MessageKey. The restart links in those notices come
 * back through onMessage, and the prompt text is saved in state under "content".
 */
package t3.eldanex.gui.editor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.AppInfo;
import t3.utils.FileDialogFilters;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.docking.Alerts;
import t3.utils.docking.WidgetUtils;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.theming.Theme;
import app.utils.connman.Connection3;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.notices.MessageKey;

/**
 * Shell Terminal
 *
 */
@SuppressWarnings( "rawtypes" )
public class ShellTerminal extends ShellQueryEditor implements ShellPanelCallbacks, CopyOperation
{
    /**
     * Caps both the number of commands loadHistory copies from ShellHistory and the list size
     * recordHistory trims to. After loading, the list can hold 51 entries (the empty slot plus 50
     * commands) until recordHistory runs.
     */
    private static final int HISTORY_LIMIT = 50;

    /**
     * Newest first: slot 0 is the prompt being edited (empty after a command is recorded), and
     * higher indices are older commands stored as strings.
     */
    private List        history;
    /**
     * Snapshot taken by saveCaret and put back by restoreCaret when the shell reconnects; a blank
     * value means there is nothing to restore.
     */
    private String      savedText;
    /**
     * restoreCaret adds the region start to this value, so it is treated as an offset within the
     * prompt, not within the whole document.
     */
    private int         savedCaret;
    /**
     * 0 means the user is editing live input; a positive value is the history slot currently shown
     * in the prompt.
     */
    private int         historyIndex;

    /**
     * Used by refreshHighlight to grey out a recalled history entry; falls back to the system dark
     * gray when the theme does not define the key.
     */
    private final Color inactiveColor = Theme.getColor("editor.inactive-text", getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

    /**
     * Reuses the panel that CopyOperation.find returns for this parent and controller; only when
     * it returns null is a new terminal built and registered.
     */
    public static ShellTerminal create(CTabFolder parent, ShellController controller)
    {
        ParamMap paramMap = new ParamMap( "parent", parent, "controller", controller );
        ShellTerminal panel = CopyOperation.find( ShellTerminal.class, paramMap);
        if ( panel == null) {
            panel = new ShellTerminal( parent, controller);
            panel.registerInstance();
        }
        return panel;
    }

    /**
     * The super constructor builds the editor through createEditor, so every later cast to
     * ResultsViewer depends on buildResultsViewer. History must be loaded here, before the key
     * bindings and modify listener can read it.
     */
    public ShellTerminal(Composite parent, ShellController controller)
    {
        super(parent, controller, true, 0);

        loadHistory();
        runQueryAssistUpdater();

        updateToolItems();

        StyledText control = ((ResultsViewer)getEditor()).getSourceViewer().getTextWidget();
        control.addVerifyKeyListener(event -> {
            // Any printable key press dismisses the interrupt notice that ESC can raise; control
            // keys such as arrows leave it in place.
            if ( !Character.isISOControl( (char)event.keyCode ) ) // typing dismisses the interrupt notice
            {
                if ( isInterruptShown() )
                    hideInterruptWarning();
            }
        });
    }

    private static final String TYPE_NAME = "ShellTerminal";

    @Override
    protected HighlightableEditor createEditor( Composite parent ) {
        return buildResultsViewer(parent);
    }

    /**
     * Rebuilds a panel from saved state. The "content" value written by getState is stored as the
     * script name, and onShellStarted later places it in the prompt and clears it.
     */
    public ShellTerminal(ToolItemData state, ParamMap paramMap)
    {
        this( (Composite)paramMap.get( "parent" ), (ShellController)paramMap.get( "controller" ) );
        loadState( state );
        String fileName = (String)state.get( "content" );
        if (null != fileName ) {
            setScriptName( fileName );
        }
    }

    @Override
    public void onReset()
    {
        resetDocument();
    }

    @Override
    public ResultsViewer getResultsViewer()
    {
        return (ResultsViewer)getEditor();
    }

    public void clearOutput()
    {
        ((ResultsViewer)getEditor()).clearOutput();
    }

    /**
     * Runs the prompt without ignoring errors; bound to the default run shortcut and to MOD1 key
     * combinations.
     */
    final void runPrompt()
    {
        applyCurrentQuery( false );
    }

    @Override
    public void applyCurrentQuery(boolean ignoreErrors)
    {
        // A negative region start means no prompt region exists yet, so there is nothing to run.
        ResultsViewer  viewer = ((ResultsViewer)getEditor());
        if ( viewer.getRegionStart() < 0 )
            return;
        super.applyCurrentQuery(ignoreErrors);
    }

    public void saveCaret()
    {
        ResultsViewer viewer = (ResultsViewer)getEditor();
        savedText = getQueryText();
        savedCaret = viewer.getCaretOffset();
    }

    /**
     * Does nothing for blank saved text. Otherwise it refills the prompt and places the caret at
     * savedCaret plus the region start, but only if that falls inside the document. For example,
     * region start 120 and saved caret 5 put the caret at 125. The snapshot is then cleared so it
     * is used once.
     */
    private void restoreCaret()
    {
        if ( StringUtils.isBlank(savedText) ) {
            return;
        }
        showCommand(savedText);
        ResultsViewer viewer = (ResultsViewer)getEditor();
        StyledText styledText = viewer.getSourceViewer().getTextWidget();
        int newOffset = savedCaret + viewer.getRegionStart();
        if ( newOffset >= 0 && newOffset <= styledText.getCharCount() ) {
            styledText.setCaretOffset( newOffset );
        }
        clearSaved();
    }

    private void clearSaved()
    {
        savedText = null;
        savedCaret = 0;
    }

    public void showCommand(String text) {
        showCommandAt(text, text.length());
    }

    /**
     * Replaces the prompt input and makes it editable, then reveals everything from the output
     * start up to the caret so the prompt scrolls into view. For example, text "db.x" with caret 4
     * and region start 200 moves the caret to 204. The highlight is refreshed last, so a recalled
     * history entry is painted grey.
     */
    private void showCommandAt( String text, int caretPos )
    {
        clearProposals();
        ResultsViewer promptViewer = getResultsViewer();
        promptViewer.setInput(text);
        promptViewer.setEditable(true);
        int revealPos = caretPos+promptViewer.getRegionStart();
        int revealStart = promptViewer.getOutputStart();
        promptViewer.getSourceViewer().revealRange(revealStart, revealPos );
        promptViewer.moveCaret(revealPos, true);
        refreshHighlight();
    }

    public void setEditable( boolean flag )
    {
        ((ResultsViewer)getEditor()).setEditable( flag );
    }

    /**
     * A null list signals that no output has arrived, which raises the frozen notice once. Real
     * output hides that notice, and when appendLines reports true the truncation notice is shown
     * unless it is already visible.
     */
    @Override
    public void onOutput( @SuppressWarnings( "rawtypes" ) List output )
    {
        if ( output != null )
        {
            if ( isFrozenShown() )
                hideFrozenWarning();
            if ( ((ResultsViewer) getEditor()).appendLines( output, false ) && !isTruncatedShown() )
                showTruncatedWarning();
        }
        else if ( ! isFrozenShown() )
            showFrozenWarning();
    }

    @Override
    protected void onContentChanged()
    {
        // Content-change events can still arrive after the widget is disposed; they are ignored.
        if (isDisposed())
            return;
        applyPendingCollapse();
    }

    @Override
    protected String getQueryText() {
        ResultsViewer promptViewer = getResultsViewer();
        return promptViewer.getInput();
    }

    /**
     * Returns null when the prompt has no valid start or end, or while a history entry is
     * displayed, so region-based features see no current command. For example, start 100 and end
     * 112 give Region(100, 12).
     */
    @Override
    protected IRegion getCurrentRegion()
    {
        ResultsViewer r = ((ResultsViewer)getEditor());
        int regionStart = r.getRegionStart();
        if ( regionStart < 0 )
            return null;
        int regionEnd = r.getRegionEnd();
        if ( regionEnd < 0 )
            return null;
        if ( isBrowsingHistory() )
            return null;
        return new Region( regionStart, regionEnd - regionStart );
    }

    protected ResultsViewer buildResultsViewer(Composite parent){
        ResultsViewer promptViewer = new ResultsViewer(parent, SWT.BORDER);
        // Any text modification leaves history browsing, so editing a recalled entry turns it into
        // the current draft in slot 0.
        promptViewer.getSourceViewer().getTextWidget().addModifyListener( event -> leaveHistory());
        Menu contextMenu = promptViewer.getContextMenu();
        contextMenu.addMenuListener( new PromptMenuListener(this, contextMenu) );
        return promptViewer;
    }

    @Override
    protected Connection3 getServerConnection()
    {
        return getHost().getConnection();
    }

    /**
     * Writes the whole viewer text, output included, while saveFileAs writes only the prompt. A
     * null dialog result means the user cancelled, which returns false.
     */
    @Override
    protected boolean saveFile()
    {
        Alerts w = new Alerts( getShell(), getFileDescription() )
                .withFilters( FileDialogFilters.SCRIPT_FILES, FileDialogFilters.ALL_FILES );
        String fileName = w.open();
        if ( fileName == null )
            return false;

        ResultsViewer viewer = (ResultsViewer)getEditor();
        return saveToFile( new File(fileName), viewer.getText());
    }

    @Override
    protected String getFileDescription()
    {
        return "Save Shell Content As ...";
    }

    @Override
    protected boolean saveFileAs() {
        Alerts w = new Alerts(getShell(), getFileSummary() )
                .withFilters( FileDialogFilters.SHELL_FILES, FileDialogFilters.ALL_FILES );
        String fileName = w.open();
        if (fileName == null) {
            return false;
        }
        return saveToFile(new File(fileName), getQueryText());
    }

    @Override
    protected String getFileSummary()
    {
        return "Save Prompt Content As ...";
    }

    @Override
    protected void populateToolBar( ToolBar toolBar )
    {
        // intentionally empty
    }

    @Override
    protected void decorateToolItem(ToolItem toolItem )
    {
        ShortcutHints.setToolTip( toolItem, "Save the current shell as ...", Action2.MAIN_MENU_FILE_SAVE_FILE);
    }
    @Override
    protected void configureMenuItems( MenuItem saveShell, MenuItem savePrompt )
    {
        saveShell.setText("Save the complete shell as ...");
        savePrompt.setText("Save the current prompt as ...");
    }

    @Override
    protected void styleToolItem(ToolItem toolItem )
    {
        // intentionally empty
    }

    @Override
    void setTitle( String text )
    {
        // intentionally empty
    }

    @Override
    protected void configureToolItem(ToolItem runButton )
    {
        runButton.setToolTipText( "Run prompt (ENTER)" );
        // Tags the run button with a component id and wires it to submit the prompt.
        runButton.setData( "@@_3T_COMPONENT_ID_@@", "RUN_INTELLISHELL_SCRIPT_BUTTON" );
        runButton.addSelectionListener( new SubmitSelectionListener(this) );
    }

    @Override
    protected List createToolItems(ToolBar parent)
    {
        return Collections.emptyList();
    }

    /**
     * On leaving live input, slot 0 is first overwritten with the current prompt so historyNewer
     * can return to it. It then steps one entry older if there is one; at the oldest entry nothing
     * changes. For example, with ["", "a", "b"] and prompt "x", slot 0 becomes "x" and "a" is
     * shown.
     */
    private void historyOlder()
    {
        if ( historyIndex == 0 ) {
            history.remove(0);
            history.add(0, getQueryText());
        }
        if (historyIndex < history.size()-1) {
            historyIndex++;
            showCommand((String)history.get(historyIndex));
        }
    }

    /**
     * Steps toward slot 0; reaching 0 shows the saved draft, and at 0 the call does nothing.
     */
    private void historyNewer()
    {
        if (historyIndex==0)
            return;
        historyIndex--;
        showCommand((String)history.get(historyIndex));
    }

    private void refreshHighlight()
    {
        ResultsViewer viewer = ((ResultsViewer)getEditor());
        SourceViewer sourceViewer = viewer.getSourceViewer();
        int regionStart = viewer.getRegionStart();
        int regionEnd = viewer.getRegionEnd();
        // At slot 0, invalidating the region lets normal presentation repaint the prompt; a
        // recalled entry is instead painted entirely in the inactive colour.
        if ( historyIndex == 0 )  // history not used
            sourceViewer.invalidateTextPresentation(regionStart,regionEnd-regionStart);
        else {
            viewer.colorRange( inactiveColor, regionStart, regionEnd );
        }
    }

    private void loadHistory()
    {
        // ShellHistory is reversed so the newest command comes first; then at most HISTORY_LIMIT
        // entries are kept and converted to strings.
        List commands = new ArrayList<>(ShellHistory.getInstance().getHistory());
        Collections.reverse(commands);
        List prevCommands = (List)commands
            .subList(0, Math.min(commands.size(), HISTORY_LIMIT))
            .stream()
            .map(c -> c.toString())
            .collect(Collectors.toList());

        history = new LinkedList();
        history.add(0, ""); // Latest is empty
        history.addAll(prevCommands);
        historyIndex = 0;
    }

    /**
     * Makes the displayed text the draft in slot 0 and ends browsing; the older entry it was
     * recalled from stays in place.
     */
    @Override
    protected void beforeQueryChange()
    {
        history.remove(0);
        String query = getQueryText();
        history.add(0,query);
        historyIndex = 0;
        refreshHighlight();
    }

    private boolean isBrowsingHistory()
    {
        return historyIndex != 0;
    }

    private void leaveHistory()
    {
        if ( isBrowsingHistory() )
            beforeQueryChange();
    }

    /**
     * Called each time a prompt is applied. An empty slot 0 means nothing new was entered, so
     * nothing is recorded. Otherwise a new empty slot pushes the entered text to slot 1, and an
     * identical neighbour is dropped: ["db.a()", "db.a()", "x"] becomes ["", "db.a()", "x"]. The
     * oldest entries are then trimmed to the limit.
     */
    private void recordHistory()
    {
        if (!history.isEmpty() && ((String)history.get(0)).isEmpty())
            return;

        history.add(0, "");
        if (history.size() > 2) {
            if (((String)history.get(1)).equals(((String)history.get(2))))
                history.remove(1);
        }
        while(history.size() > HISTORY_LIMIT)
            history.remove(history.size()-1);
    }

    @Override
    public void onStart() {
        clearStatusMessages();
    }

    /**
     * Rebuilds the terminal from scratch: notices are cleared and the document reset, then the
     * welcome text and the host banner are printed, and then the prompt is applied. A script name
     * left by the state constructor is shown once and then cleared.
     */
    @Override
    public void onShellStarted() {
        restoreCursor();
        clearStatusMessages();
        hideTruncatedWarning();
        reloadEditor();
        resetDocument();
        enableEditor();
        printWelcome();
        printSessionOutput();
        clearSaved();
        applyPrompt( true );
        String pendingShell = getScriptName();
        if ( pendingShell!=null ) {
            showCommand(pendingShell);
            setScriptName(null);
        }
    }

    @Override
    public void warnReplicaSetSsh()
    {
        // No notice when there is no host or the host allows SSH replica sets.
        if ( getHost() == null || getHost().isSshReplicaSetAllowed() )
            return;

        showMessage(
            MessageKey.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH,
            "Connections to replica sets using SSH tunnelling are not fully supported by the Mongo shell. " +
                "Some of the replica set features like \"read preference\" and \"read preference tag sets\" are only available with direct connections.",
            true

        );
    }

    @Override
    public void onTerminated()
    {
        // If the host already reports itself terminated, nothing is reset or shown here.
        if ( getHost().isTerminated() )
            return;
        resetSession();
        showTerminatedWarning();
    }

    @Override
    public void onDisconnected()
    {
        clearStatusMessages();
        hideTruncatedWarning();
        setBusyCursor();
        resetSession();
    }

    /**
     * Clears the viewer and disconnects undo tracking so the cleared content cannot be undone;
     * onConnected reconnects and resets the undo manager.
     */
    private void resetSession() {
        ResultsViewer viewer = (ResultsViewer) getEditor();
        viewer.clearAll();
        viewer.setUndoTracking(false);
        updateToolItems();
        SourceViewer sourceViewer = viewer.getSourceViewer();
        sourceViewer.getUndoManager().reset();
        sourceViewer.getUndoManager().disconnect();
    }

    @Override
    public void onConnected()
    {
        // The cursor is restored before the readiness check, so the busy cursor set by
        // onDisconnected does not stay when the host is not ready.
        restoreCursor();
        if ( !getHost().isReady() )
            return;
        clearStatusMessages();
        // Output is cleared only when the visual query builder is hidden.
        applyPrompt(!isVisualQueryBuilderVisible());
        updateToolItems();
        ResultsViewer viewer = (ResultsViewer)getEditor();
        viewer.setUndoTracking(true);
        ProjectionViewer sourceViewer = viewer.getSourceViewer();
        ((SourceViewer)sourceViewer).getUndoManager().connect(sourceViewer);
        ((SourceViewer)sourceViewer).getUndoManager().reset();
        restoreCaret();
    }

    @Override
    public void applyDisplaySettings(HistoryItem historyItem)
    {
        showCommand(historyItem.toString());
    }

    @Override
    public void toggleVisualQueryBuilder()
    {
        // Leaving history first turns a recalled entry into the draft before the builder is
        // toggled.
        if ( isBrowsingHistory() )
            leaveHistory();
        super.toggleVisualQueryBuilder();
    }

    @Override
    protected void onMessage( String link ) {
        // The frozen, terminated and interrupt notices link to restart-shell; other link values
        // are ignored.
        if ( "restart-shell".equals( link ) ) {
            clearStatusMessages();
            getHost().restartShell();
        }
    }

    @Override
    void registerShortcuts( ShortcutRegistry registry )
    {
        super.registerShortcuts( registry );
        // ESC only raises the interrupt notice when the host allows interrupting.
        registry.forKey( SWT.ESC ).when(e -> getHost().isInterruptAllowed() ).then( this::showInterruptWarning );
        registry.bind( Action2.INTELLISHELL_SWITCH_TERMINAL_SCRIPT ).then( () -> getHost().toggleScriptTab() );
        // The two up-arrow bindings differ in their conditions: this one walks history while
        // browsing or when the viewer can go older; the next one jumps the caret to the region
        // start when it sits at both a line start and the end.
        registry.forKey( SWT.ARROW_UP ).when(e -> getResultsViewer().isInputReady() && (isBrowsingHistory() || getResultsViewer().canGoOlder())).then( this::historyOlder );
        registry.forKey( SWT.ARROW_UP ).when(e -> getResultsViewer().isInputReady() && getResultsViewer().isCaretAtLineStart() && getResultsViewer().isCaretAtEnd()).then(() -> getResultsViewer().moveCaret(getResultsViewer().getRegionStart(), true));
        registry.forKey( SWT.ARROW_DOWN ).when(e -> getResultsViewer().isInputReady() && (isBrowsingHistory() || getResultsViewer().canGoNewer())).then( this::historyNewer );
        // Besides testing whether the caret is at offset 0, this condition leaves history browsing
        // as a side effect.
        registry.forKey( SWT.ARROW_LEFT ).when(e -> getResultsViewer().isInputReady()).when(() -> {
            if ( isBrowsingHistory() ) // refresh input area when navigating from history
                leaveHistory();
            return getResultsViewer().getCaretOffset() == 0;
        });
        // Leaves history browsing, then tests whether the selection ends at the end of the prompt
        // region.
        registry.forKey( SWT.ARROW_RIGHT ).when(e -> getResultsViewer().isInputReady()).when(() -> {
            if ( isBrowsingHistory() ) // refresh input area when navigating from history
                leaveHistory();
            return getResultsViewer().getSelectionEnd() == getResultsViewer().getRegionEnd();
        });
        registry.bind( ShortcutHints.getDefault() ).when(e -> getResultsViewer().isInputReady() ).then( this::runPrompt );
        // Any key combined with MOD1 that matches the registered hint modifier also runs the
        // prompt while input is ready.
        registry.onMatch( (mod, key) -> ShortcutHints.hasModifier( SWT.MOD1, key ) && WidgetUtils.isModifierPressed( mod ) )
            .when(e -> getResultsViewer().isInputReady() ).then( this::runPrompt );
    }

    /**
     * Uses "> " when the host supplies no prompt, and records history each time, which closes the
     * entry just submitted.
     */
    private void applyPrompt(boolean clear) {
        String prompt = getHost().getPrompt();
        if ( prompt == null )
            prompt = "> ";
        ResultsViewer viewer = (ResultsViewer)getEditor();
        viewer.setPrompt(prompt);
        if (clear)
            viewer.clearOutput();
        recordHistory();
        updateToolItems();
    }

    /**
     * Prints the host banner in the output style on a fresh line.
     */
    private void printSessionOutput()
    {
        ResultsViewer viewer = (ResultsViewer)getEditor();
        viewer.setStyle("output");
        viewer.appendText("\n");
        viewer.writeText(getHost().getBanner().getText(),false);
    }

    private void printWelcome()
    {
        String welcome = welcomeText();
        ResultsViewer viewer = (ResultsViewer)getEditor();
        viewer.setStyle("welcome");
        viewer.writeText(welcome,false);
    }

    private void showTruncatedWarning()
    {
        showMessage(
            MessageKey.SHELL_LINES_TRUNCATED,
            "Some output lines with more than 64000 characters have been truncated in the text output."
        );
    }

    private void hideTruncatedWarning()
    {
        hideMessage(MessageKey.SHELL_LINES_TRUNCATED);
    }

    private boolean isTruncatedShown()
    {
        return isMessageShown(MessageKey.SHELL_LINES_TRUNCATED);
    }

    private void showFrozenWarning()
    {
        showMessage(MessageKey.SHELL_PROCESS_SEEMS_FROZEN,
            AppInfo.getName() + " hasn't seen output from the MongoDB Shell for a while. It might have frozen. <a href=\"studio3t-action://restart-shell\">Click here</a> to restart it.");
    }

    private void hideFrozenWarning()
    {
        hideMessage(MessageKey.SHELL_PROCESS_SEEMS_FROZEN);
    }

    private boolean isFrozenShown()
    {
        return isMessageShown(MessageKey.SHELL_PROCESS_SEEMS_FROZEN);
    }

    private void showTerminatedWarning()
    {
        showMessage(
            MessageKey.SHELL_PROCESS_HAS_TERMINATED,
            "The MongoDB Shell has terminated. <a href=\"studio3t-action://restart-shell\">Click here</a> to restart it."
        );
    }

    private void hideTerminatedWarning()
    {
        hideMessage(MessageKey.SHELL_PROCESS_HAS_TERMINATED);
    }

    private void showInterruptWarning()
    {
        showMessage(
            MessageKey.SHELL_INTERRUPT_REQUESTED,
            "<a href=\"studio3t-action://restart-shell\">Click here</a> to restart the shell."
        );
    }

    private boolean isInterruptShown()
    {
        return isMessageShown(MessageKey.SHELL_INTERRUPT_REQUESTED);
    }

    private void hideInterruptWarning()
    {
        hideMessage(MessageKey.SHELL_INTERRUPT_REQUESTED);
    }

    private void hideReplicaSetWarning()
    {
        hideMessage(MessageKey.SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH);
    }

    /**
     * Hides the frozen, terminated and interrupt notices only; callers hide the truncation notice
     * separately, and the replica-set notice is left alone.
     */
    private void clearStatusMessages() {
        hideFrozenWarning();
        hideTerminatedWarning();
        hideInterruptWarning();
    }

    /**
     * Builds the welcome banner, inserting the application name and the first key combination
     * bound to switching between terminal and script.
     */
    private static String welcomeText()
    {
        StringBuilder welcome = new StringBuilder();
        welcome.append("// ============================ INTELLISHELL ================================\n");
        welcome.append( "// Commands and scripts will be executed on your configured MongoDB Shell.\n");
        welcome.append( "// \n" );
        welcome.append( "// On top, IntelliShell adds some powerful tools to the regular shell:\n" );
        welcome.append( "//   - TAB opens a convenient code auto completion popup\n" );
        welcome.append( "//   - ENTER runs a command, SHIFT-ENTER inserts a new line\n" );
        welcome.append( "//   - ARROW-UP and ARROW-DOWN walks through the command history\n" );
        welcome.append( "//   - Run Shell Queries via ").append(AppInfo.getName()).append(", for full access to query results\n" );
        welcome.append( "//   - ").append(Action2.INTELLISHELL_SWITCH_TERMINAL_SCRIPT.formatFirstKeyCombination()).append(" switches to the most recent script editor tab and back\n" );
        welcome.append( "// --------------------------------------------------------------------------\n" );
        return welcome.toString();
    }

    public static String getSubordinateStateKey()
    {
        return "shellTerminal";
    }

    /**
     * Stores the prompt text under "content" next to the base state, so the state constructor can
     * place it back in the prompt.
     */
    @Override
    public PropertyBag getState() {
        ToolItemData state = new ToolItemData();
        saveState( state );
        if ( getQueryText() != null )
            state.put( "content", getQueryText() );
        return state;
    }
}
