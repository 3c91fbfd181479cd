/*
 * Abstract shell-script editor composite that builds a toolbar, a message and results panel, and a
 * split pane. The split pane holds the text editor on one side and a stacked side pane with either
 * the visual query builder or the AI helper on the other. A debounced parser re-parses the
 * subclass-supplied query text and notifies, in order, the proposal controller, the subclass's
 * onContentChanged hook and the error count in the hint bar. Content assist, file and saved-script
 * load/save, query assist and side-pane toggling all go through the ShellController host.
 * Subclasses supply the editor widget, query text, current region, server connection and file
 * saving. saveState and loadState move auto-proposal, side-pane and split-weight state through a
 * PropertyBag.
 */
package t3.eldanex.gui.editor;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.ContentAssistantFacade;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.MenuUtils;
import t3.eldanex.gui.aihelper.AiHelperPanel;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.bookmark.RecentFiles;
import t3.eldanex.gui.bookmark.ToolTab;
import t3.eldanex.gui.editor.binding.ToolItemBinder;
import t3.eldanex.gui.output.DefaultOutputPanel;
import t3.eldanex.gui.notices.MessageKey;
import t3.eldanex.gui.output.OutputPanel;
import t3.eldanex.mongodb.shell.completion.CompletionProcessor;
import t3.eldanex.mongodb.shell.completion.CompletionContext;
import t3.eldanex.mongodb.shell.layout.SplitWeights;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.HelpLinks;
import t3.utils.opentree.NamedItem;
import t3.utils.FileDialogFilters;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;
import t3.utils.settings.SettingsRegistry;
import t3.utils.settings.SettingsKey;
import t3.utils.state.PropertyBag;
import t3.utils.analytics.ActivityLogger;
import t3.utils.query.model.QueryDescription;
import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.editor.DebouncedQueryParser;
import t3.utils.editor.ErrorTracker;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.shell.parser.model.ParsedQuery;
import t3.utils.shell.parser.model.QueryStatement;
import t3.utils.shell.schema.CollectionInfo;
import t3.utils.shell.schema.session.DatabaseSession;
import t3.utils.shell.schema.session.QueryProvider;

public abstract class ShellQueryEditor extends Composite {
   static final BookmarkManager shellKind;
   private final static String s_autoProposals;
   private final static String s_queryBuilderCollapsed;
   private final static String s_editorWeight;
   private final static String s_queryBuilderWeight;
   private static final int DEFAULT_EDITOR_WEIGHT;
   private static final int DEFAULT_QUERY_BUILDER_WEIGHT;
   private final ShellController host;
   private final boolean singleStatement;
   final HighlightableEditor editor;
   /**
    * Shows one child of stackHost at a time. Its topControl is the visual query builder or the AI
    * helper, whichever was opened last, and is null until either is opened.
    */
   private final StackLayout stackLayout;
   private final Composite stackHost;
   private final Composite queryBuilderPane;
   private ToolItem newScriptItem;
   ToolItem loadItem;
   ToolItem saveItem;
   ToolBar toolBar;
   /**
    * Run button plus the subclass's createToolItems result, enabled or disabled together by
    * updateToolItems according to host.canExecute().
    */
   private final List toolItems;
   private ToolItem historyItem;
   private OutputPanel resultsView;
   private CompletionProcessor completionProcessor;
   private CompletionListener completionListener;
   private final Cursor busyCursor;
   private final Cursor defaultCursor;
   private final IDocumentListener documentListener;
   /**
    * Keys of messages currently added to resultsView through showMessage, so isMessageShown can
    * answer without asking the panel. hideMessage removes a key from both places.
    */
   private final Set shownMessages;
   private final ProposalController proposalController;
   private final ErrorTracker errorTracker;
   final DebouncedQueryParser queryParser;
   private HintBar hintBar;
   ToolItem queryAssistItem;
   public List queryAssistItems;
   final SplitPane splitPane;
   private ToolBar secondaryToolBar;
   private ToolItem visQueryItem;
   private ToolItem aiHelperItem;
   /**
    * Set by loadState when the saved state recorded the visual query builder as not collapsed.
    * applyPendingCollapse then toggles the builder once and clears this flag.
    */
   private boolean pendingCollapse;
   /**
    * True while the visual query builder is the visible side pane. It is forced to false when the
    * AI helper is toggled.
    */
   boolean visQueryVisible;
   private boolean aiHelperVisible;
   private final VisualQueryBuilder visualQueryBuilder;
   private final AiHelperPanel aiHelper;
   /**
    * Refreshes the hint bar's auto-proposal toggle from autoProposals. It is set in setupHints and
    * run after every change of that flag.
    */
   private Runnable assistUpdater;
   /**
    * Refreshes the query-assist check item from the host's enabled state. It stays null in a raw
    * shell, where that item is never created, so runQueryAssistUpdater checks it.
    */
   private Runnable queryAssistUpdater;
   private boolean autoProposals;
   /**
    * Guards suspendUpdates and resumeUpdates so each runs its body only on a real state change.
    * While it is set, updateContentAssist builds no completion context.
    */
   private boolean suspended;
   /**
    * When true, both key listeners on the text widget skip the shortcut registry, so keys reach
    * the editor unchanged.
    */
   boolean suppressKeys;
   private String scriptName;
   final SettingsKey settingsKey;

   /**
    * Order matters here. host, singleStatement and the collections are assigned before
    * buildToolBar and createShortcutRegistry read them. The results view is created before the
    * split pane so it precedes it among this composite's children. The parser, error tracker and
    * proposal controller exist before resetEditor attaches them.
    */
   ShellQueryEditor(final Composite parent, final ShellController host, final boolean singleStatement, final int style) {
      super(parent, style);
      this.settingsKey = SettingsRegistry.getInstance().node("IntelliShellQB");
      this.toolItems = new ArrayList<Object>();
      this.queryAssistItems = new ArrayList<ToolItem>();
      this.host = host;
      this.singleStatement = singleStatement;
      this.shownMessages = new HashSet<Object>();
      this.autoProposals = AppSettings.getInstance().getShellSettings().isShowAutomaticProposals();
      this.setLayout(LayoutBuilder.create().build());
      // At this point queryAssistItem is still null, so the resetQueryAssist call inside
      // buildToolBar returns at once. buildToolBar then creates the item and sets
      // queryAssistUpdater.
      this.buildToolBar(host.getPanel().getToolBarParent());
      this.createResultsView(this);
      (this.splitPane = new SplitPane(this, SWT.HORIZONTAL | SWT.SMOOTH)).setLayout(LayoutBuilder.fillDefaults().build());
      this.splitPane.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
      final Composite editorPane = new Composite(this.splitPane, SWT.NONE);
      editorPane.setLayout(LayoutBuilder.create().margins(1, 1, 1, 1).build());
      editorPane.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).margins(1, 1, 1, 1).build());
      editorPane.addPaintListener(paintEvent -> WidgetUtils.drawBorder(paintEvent.gc, editorPane));
      this.editor = this.createEditor(editorPane);
      this.editor.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
      // The hint bar sits under the editor in the same bordered pane. updateErrors, setupHints and
      // setupReferenceLink all write to it.
      this.hintBar = new HintBar(editorPane, this.editor, 15);
      final SourceViewer viewer = this.editor.getSourceViewer();
      final ShortcutRegistry shortcutRegistry = this.createShortcutRegistry();
      // A key bound in the registry is consumed by setting doit to false, so the shortcut does not
      // also type into the document. Events already cancelled by another listener are left alone.
      viewer.getTextWidget().addVerifyKeyListener(verifyEvent -> {
         if (!this.suppressKeys) {
            if (verifyEvent.doit) {
               if (shortcutRegistry.processKeyDown(verifyEvent.keyCode, verifyEvent.stateMask)) {
                  verifyEvent.doit = false;
               }
            }
         }
      });
      // Traversal keys such as Tab get the same treatment as key-down events, so bindings on them
      // win over focus traversal.
      viewer.getTextWidget().addTraverseListener(traverseEvent -> {
         if (!this.suppressKeys) {
            if (traverseEvent.doit) {
               if (shortcutRegistry.processTraverse(traverseEvent.keyCode, traverseEvent.stateMask)) {
                  traverseEvent.doit = false;
               }
            }
         }
      });
      // The parser pulls text through getQueryText rather than reading the document directly, so
      // subclasses decide what counts as the query. Parsing honours singleStatement. The parser is
      // disposed together with the editor widget.
      this.queryParser = new DebouncedQueryParser(() -> this.getQueryText(), text -> ParsedQuery.parse(text, singleStatement), 350L);
      this.editor.addDisposeListener(disposeEvent -> this.queryParser.dispose());
      this.errorTracker = new ErrorTracker(this.queryParser, () -> this.getCurrentRegion());
      // Proposals are offered for elevation only when isElevatable agrees for the statement. That
      // requires the host's query assist to be on and the host to accept that statement.
      this.proposalController = new ProposalController(this.queryParser, this::getCurrentRegion, (Function<QueryStatement, Boolean>) this::isElevatable);
      // Parse listeners are registered in this order: the proposal controller first, then the
      // subclass hook, then the error count in the hint bar.
      this.queryParser.addListener(this.proposalController::onQueryParsed);
      this.queryParser.addListener(this::onContentChanged);
      this.queryParser.addListener(this::updateErrors);
      this.documentListener = this.createDocumentListener();
      // resetEditor removes and re-adds documentListener, so the listener must exist before this
      // first call.
      this.resetEditor();
      (this.queryBuilderPane = new Composite(this.splitPane, SWT.NONE)).setLayout(LayoutBuilder.fillDefaults().margins(10, 0, 0, 0).build());
      this.queryBuilderPane.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
      this.stackHost = new Composite(this.queryBuilderPane, SWT.NONE);
      this.stackHost.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
      this.stackLayout = new StackLayout();
      this.stackHost.setLayout(this.stackLayout);
      // Without the AI_HELPER feature, or in a raw shell, aiHelper stays null. toggleAiHelper and
      // setAiHelperContext check for that.
      if (AppInfo.hasFeature(Feature.AI_HELPER) && !host.isRawShell()) {
         this.aiHelper = new AiHelperPanel(this.stackHost, 2048, (Consumer<String>) this.editor::setText, this::toggleAiHelper);
         this.aiHelper.setVisible(false);
      } else {
         this.aiHelper = null;
      }
      if (AppInfo.hasFeature(Feature.VISUAL_QUERY_BUILDER) && !host.isRawShell()) {
         (this.visualQueryBuilder = VisualQueryBuilder.create(this.stackHost, (Supplier<QueryProvider>) host::getSession, this::applyVisualQuery, (Consumer<String>) s -> this.insertVisualQueryText(), (Consumer<String>) s2 -> this.insertVisualQueryText(), this::toggleVisualQueryBuilder)).setVisible(false);
         new ShortcutRegistry().bind(Action2.MAIN_MENU_COLLECTION_TOGGLE_VQB).then(this::toggleVisualQueryBuilder);
         // Lets the shortcuts in the editor's registry also work while focus is in the visual
         // query builder.
         ShortcutBinder.bind(this.visualQueryBuilder, shortcutRegistry);
         this.visualQueryBuilder.addControlListener(new ControlResizeListener(this));
      } else {
         this.visualQueryBuilder = null;
      }
      // The side pane starts hidden with no top control. Only toggleVisualQueryBuilder or
      // toggleAiHelper pick one and show the pane.
      this.queryBuilderPane.setVisible(false);
      this.stackLayout.topControl = null;
      // Installs the first completion processor and applies the tab width. toggleAutoProposals and
      // loadState rely on completionProcessor being set by this call.
      this.reloadEditor();
      final AppSettings settings = AppSettings.getInstance();
      // Only a change to editorTabWidth rebuilds the editor configuration. Other settings changes
      // are ignored here.
      final ChangeListener changeListener = changedSettings -> {
         if (changedSettings.contains("editorTabWidth")) {
            this.reloadEditor();
         }
      };
      settings.addChangeListener(changeListener);
      // Unregistering on dispose stops the settings singleton from calling reloadEditor on a
      // disposed editor.
      this.addDisposeListener(disposeEvent -> settings.removeChangeListener(changeListener));
      // Restores the saved editor/side-pane split, falling back to 60 and 40, the same values as
      // DEFAULT_EDITOR_WEIGHT and DEFAULT_QUERY_BUILDER_WEIGHT.
      this.splitPane.setWeights(SplitWeights.load(this.settingsKey, 60, 40));
      viewer.getTextWidget().addFocusListener(new EditorFocusListener(this));
      // Captured before any busy cursor is applied, so restoreCursor and the finally blocks in
      // suspendUpdates and resumeUpdates return to the widget's original cursor.
      this.defaultCursor = viewer.getTextWidget().getCursor();
      this.busyCursor = this.editor.getDisplay().getSystemCursor(1);
      this.initializeEditors();
      // The results view refreshes whenever the parent is resized.
      parent.addListener(SWT.Resize, event -> this.resultsView.refresh());
   }

   protected DebouncedQueryParser getQueryParser() {
      return this.queryParser;
   }

   /**
    * Focus goes to the visual query builder while it is shown, otherwise to the text editor.
    * Returns false when the editor is already disposed.
    */
   public boolean focusEditor() {
      if (this.visQueryVisible) {
         return this.visualQueryBuilder.setFocus();
      }
      final HighlightableEditor editor = this.getEditor();
      if (WidgetUtils.isDisposed(editor)) {
         return false;
      }
      return editor.setFocus();
   }

   private void initializeEditors() {
      this.setupHints();
      this.setupReferenceLink();
      this.updateErrors();
   }

   /**
    * The hint bar shows the parser's current error count and is flagged when the count is above
    * zero. For example, 3 gives "3 errors" and 0 gives "No errors". Skipped once the hint bar is
    * gone.
    */
   private void updateErrors() {
      if (WidgetUtils.isAlive(this.hintBar)) {
         final int errorCount = this.errorTracker.getErrorCount();
         this.hintBar.setStatus((errorCount > 0) ? (errorCount + " errors") : "No errors", errorCount > 0);
      }
   }

   /**
    * All three host checks must pass. The first false one stops the evaluation, so canElevate is
    * only asked when query assist is enabled and elevation is possible at all.
    */
   private Boolean isElevatable(final QueryStatement queryStatement) {
      final ShellController host = this.getHost();
      return host.isQueryAssistEnabled() && host.canElevateQueries() && host.canElevate(queryStatement);
   }

   HighlightableEditor getEditor() {
      return this.editor;
   }

   void setScriptName(final String scriptName) {
      this.scriptName = scriptName;
   }

   String getScriptName() {
      return this.scriptName;
   }

   ShellController getHost() {
      return this.host;
   }

   protected abstract void onContentChanged();

   protected abstract String getQueryText();

   protected abstract IRegion getCurrentRegion();

   protected abstract HighlightableEditor createEditor(final Composite parent);

   protected abstract Connection3 getServerConnection();

   /**
    * Hook for subclasses, called by applyQuery before proposals are hidden and the query is
    * executed. Empty by default.
    */
   protected void beforeQueryChange() {
   }

   /**
    * The flag is passed through unchanged to the host's execute.
    */
   public void applyQuery(final ParsedQuery parsedQuery, final boolean b) {
      this.beforeQueryChange();
      this.clearProposals();
      this.getHost().execute(parsedQuery, b);
   }

   public void applyCurrentQuery(final boolean b) {
      this.applyQuery(this.getCurrentQuery(), b);
   }

   /**
    * Redraw is turned off while the document is cleared and listeners are re-attached, and turned
    * back on in finally even if resetEditor throws.
    */
   void resetDocument() {
      this.editor.getSourceViewer().setRedraw(false);
      try {
         this.resetEditor();
      } finally {
         this.editor.getSourceViewer().setRedraw(true);
      }
   }

   void enableEditor() {
      this.toolBar.setEnabled(true);
      this.hintBar.setEnabled(true);
   }

   /**
    * Sets the hint text and binds the toggle item to autoProposals, running the binder once so the
    * item starts in sync. Toggling the item flips the setting through toggleAutoProposals.
    */
   void setupHints() {
      if (WidgetUtils.isAlive(this.hintBar)) {
         this.hintBar.setHint("Use IntelliShell to auto-suggest hints as you type");
         (this.assistUpdater = ToolItemBinder.bind(this.hintBar.getToolItem(), () -> this.autoProposals)).run();
         this.hintBar.addToggleListener(13, event -> this.toggleAutoProposals());
      }
   }

   void clearProposals() {
      if (this.proposalController != null) {
         this.proposalController.hideProposals();
      }
   }

   void showProposals() {
      if (this.proposalController != null) {
         this.proposalController.showProposals();
      }
   }

   /**
    * The status panel's indicator is enabled only while the host has no results.
    */
   void syncSettingsView() {
      if (!WidgetUtils.isDisposed(this.host.getPanel().getStatusPanel())) {
         this.host.getPanel().getStatusPanel().getIndicator().setEnabledState(!this.getHost().hasResults());
      }
   }

   /**
    * Detaches nothing and returns when not suspended. Otherwise it re-attaches highlighting,
    * proposals and error tracking, rebuilds content assist with a live context through
    * reloadEditor, and only then resumes the parser, so the first new parse reaches attached
    * listeners. The busy cursor is always restored in finally.
    */
   void resumeUpdates() {
      if (!this.suspended) {
         return;
      }
      this.suspended = false;
      this.editor.setCursor(this.busyCursor);
      try {
         this.editor.resumeHighlighting();
         this.proposalController.attach(this.editor);
         this.errorTracker.attach(this.editor);
         this.reloadEditor();
         this.queryParser.resume();
      } finally {
         this.editor.setCursor(this.defaultCursor);
      }
   }

   /**
    * Mirror of resumeUpdates. Because suspended is already true when reloadEditor runs,
    * updateContentAssist installs a processor with a null context. The parser is suspended last.
    */
   void suspendUpdates() {
      if (this.suspended) {
         return;
      }
      this.suspended = true;
      this.editor.setCursor(this.busyCursor);
      try {
         this.editor.suspendHighlighting();
         this.proposalController.detach();
         this.errorTracker.detach();
         this.reloadEditor();
         this.queryParser.suspend();
      } finally {
         this.editor.setCursor(this.defaultCursor);
      }
   }

   ParsedQuery getCurrentQuery() {
      // The parser's last result, which may lag behind the text by the debounce delay.
      return (ParsedQuery) this.queryParser.getParsedQuery();
   }

   void hideMessage(final MessageKey messageKey) {
      this.resultsView.removeMessage(messageKey);
      this.shownMessages.remove(messageKey);
   }

   boolean isMessageShown(final MessageKey messageKey) {
      return this.shownMessages.contains(messageKey);
   }

   /**
    * Appends the message at the end of the results view.
    */
   void showMessage(final MessageKey messageKey, final String message) {
      this.showMessage(messageKey, message, false);
   }

   /**
    * Any earlier message with the same key is removed first, so a key appears at most once. With
    * first set, it goes to the top instead of the end. Redraw is restored and the view refreshed
    * in finally.
    */
   void showMessage(final MessageKey messageKey, final String message, final boolean first) {
      this.setRedraw(false);
      try {
         this.resultsView.removeMessage(messageKey);
         if (first) {
            this.resultsView.addMessageFirst(messageKey, message);
         } else {
            this.resultsView.addMessage(messageKey, message);
         }
         this.shownMessages.add(messageKey);
      } finally {
         this.setRedraw(true);
         this.resultsView.refresh();
      }
   }

   void setBusyCursor() {
      this.editor.getSourceViewer().getTextWidget().setCursor(this.busyCursor);
   }

   void restoreCursor() {
      this.editor.getSourceViewer().getTextWidget().setCursor(this.defaultCursor);
   }

   /**
    * Delegates to supportsElevation, which is true in this class. newScript and openFile consult
    * it when the host has unsaved changes.
    */
   public boolean isElevationAllowed() {
      return this.supportsElevation();
   }

   public boolean supportsElevation() {
      return true;
   }

   /**
    * With unsaved changes, a new script is started only if elevation is allowed.
    */
   final void newScript() {
      if (!this.host.isModified() || this.isElevationAllowed()) {
         this.host.newScript();
      }
   }

   /**
    * Files the app window reports as too large are refused with an error dialog. detectBinary
    * returns a pair whose first value says whether the file looks binary and whose second names
    * the type. Non-binary files pass; binary ones need the user's confirmation.
    */
   private boolean confirmFileOpen(final File file) {
      if (AppWindow.getInstance().isFileTooLarge(file)) {
         MessageDialog.openError(this.getShell(), "Unsupported file", "The selected file is bigger than 20MB and could not be opened. Please select another file.");
         return false;
      }
      final Pair fileTypeCheck = AppWindow.getInstance().detectBinary(file);
      return !(Boolean) fileTypeCheck.getFirst() || MessageDialogs.confirm(this.getShell(), "Unsupported file", "The selected file is of file type '%s' and might not be supported. Do you still want to open it?".formatted(fileTypeCheck.getSecond()));
   }

   /**
    * A raw shell needs the INTELLISHELL_SCRIPT_TASK feature. A modified non-raw editor is refused
    * only when supportsElevation is false. A cancelled dialog gives a null file and false. The
    * file tracker is reset before the host opens the file, and success means the host returned a
    * non-null result.
    */
   boolean openFile() {
      if (this.host.isRawShell() && !AppInfo.checkFeature(this.getShell(), Feature.INTELLISHELL_SCRIPT_TASK)) {
         return false;
      }
      if (this.host.isModified() && !this.host.isRawShell() && !this.supportsElevation()) {
         return false;
      }
      final File file = new FileDialogBuilder(this.getShell(), "Select Script File").withFilters(FileDialogFilters.SCRIPT_FILES, FileDialogFilters.ALL_FILES).open();
      if (file == null) {
         return false;
      }
      if (this.confirmFileOpen(file)) {
         this.getHost().getPanel().getFileTracker().reset();
         return this.host.openFile(file) != null;
      }
      return false;
   }

   String getOpenLabel() {
      return "Open Script";
   }

   protected abstract boolean saveFile();

   protected abstract String getFileSummary();

   protected abstract boolean saveFileAs();

   protected abstract String getFileDescription();

   /**
    * Writes the text as UTF-8. On IOException the error dialog is shown through syncExec, so this
    * works from a non-UI thread and returns false only after the dialog has been run on the UI
    * thread.
    */
   boolean saveToFile(final File file, final String s) {
      try {
         FileUtils.writeStringToFile(file, s, "UTF-8");
         return true;
      } catch (IOException ex) {
         this.getDisplay().syncExec(() -> this.showSaveError(file, ex));
         return false;
      }
   }

   private void showSaveError(final File file, final IOException ex) {
      MessageDialog.openError(this.getShell(), "Error Saving File", "Could not save file '" + file.getName() + "':\n\n" + ex.getMessage());
   }

   /**
    * Receives every message from the results view, as registered in createResultsView. Empty by
    * default.
    */
   void onMessage(final String s) {
   }

   protected abstract void populateToolBar(final ToolBar toolBar);

   protected abstract void decorateToolItem(final ToolItem item);

   protected abstract void configureMenuItems(final MenuItem primaryItem, final MenuItem secondaryItem);

   protected abstract void styleToolItem(final ToolItem item);

   abstract void setTitle(final String title);

   protected abstract void configureToolItem(final ToolItem item);

   protected abstract List createToolItems(final ToolBar toolBar);

   void onFileOpened() {
   }

   /**
    * Does nothing in a raw shell, where no query-assist item or updater exists.
    */
   void runQueryAssistUpdater() {
      if (null == this.queryAssistUpdater) {
         return;
      }
      this.queryAssistUpdater.run();
   }

   private ShortcutRegistry createShortcutRegistry() {
      final ShortcutRegistry shortcutRegistry = new ShortcutRegistry();
      this.registerShortcuts(shortcutRegistry);
      return shortcutRegistry;
   }

   /**
    * Called from the constructor after host is assigned. In a non-raw shell, the query-assist
    * shortcut passes the item's current selection to setQueryAssist, so a checked item asks to
    * disable and an unchecked one enables. The visual builder toggle and result clearing are bound
    * in every mode.
    */
   void registerShortcuts(final ShortcutRegistry shortcutRegistry) {
      if (null != this.host && !this.host.isRawShell()) {
         shortcutRegistry.bind(Action2.INTELLISHELL_TOGGLE_QUERY_ASSIST).then(() -> {
            if (this.queryAssistItem == null) {
               return;
            }
            else {
               this.setQueryAssist(this.queryAssistItem.getSelection());
               return;
            }
         });
         shortcutRegistry.bind(Action2.INTELLISHELL_NEW_SCRIPT).then(() -> this.newScript());
      }
      shortcutRegistry.bind(Action2.MAIN_MENU_COLLECTION_TOGGLE_VQB).then(this::toggleVisualQueryBuilder);
      shortcutRegistry.bind(Action2.INTELLISHELL_CLEAR_RESULT_VIEW).then(() -> this.getHost().clearResultView());
   }

   /**
    * The context is null while suspended or when there is no server connection. With b true, the
    * installed processor is kept and only its context is replaced, provided it is a
    * CompletionProcessor. Otherwise a fresh processor is created and installed. The completion
    * listener is re-registered either way.
    */
   public void updateContentAssist(final boolean b) {
      CompletionContext completionContext;
      if (this.suspended) {
         completionContext = null;
      } else {
         completionContext = this.createQueryContext();
      }
      final IContentAssistProcessor processor = this.editor.getContentAssistProcessor();
      if (b) {
         if (processor instanceof CompletionProcessor) {
            (this.completionProcessor = (CompletionProcessor) processor).setContext(completionContext);
         }
      } else {
         this.completionProcessor = this.createCompletionProcessor(completionContext);
         this.editor.setContentAssistProcessor(this.completionProcessor);
      }
      this.registerCompletionListener();
   }

   /**
    * Rebuilds content assist, then applies the current tab width to the editor and the visual
    * builder. The viewer's existing undo manager is fetched first and then connected and set again
    * on the same viewer before the editor's settings are applied.
    */
   void reloadEditor() {
      this.updateContentAssist(false);
      final IUndoManager undoManager = this.editor.getSourceViewer().getUndoManager();
      final int tabWidth = AppSettings.getInstance().getTabWidth();
      this.editor.setTabWidth(tabWidth);
      if (this.visualQueryBuilder != null) {
         this.visualQueryBuilder.setTabWidth(tabWidth);
      }
      undoManager.connect(this.editor.getSourceViewer());
      this.editor.getSourceViewer().setUndoManager(undoManager);
      this.editor.applySettings();
   }

   /**
    * Builds the toolbar in this order: the run item, the subclass items, New, Load, Save, history,
    * Query Assist and host contributions. The AI helper and visual builder toggles go on a second
    * toolbar. A raw shell gets no New, Save or Query Assist items. The SAVED_QUERIES_AND_HISTORY
    * feature decides between script and file labels and whether a history item exists.
    */
   private void buildToolBar(final Composite composite) {
      (this.toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(composite)).setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).grab(true, false).build());
      this.resetQueryAssist();
      final ToolItem toolItem = new ToolItem(this.toolBar, SWT.PUSH);
      toolItem.setImage(IconLoader.load(this.host.isRawShell() ? IconName.RunRawShell : IconName.Run));
      this.configureToolItem(toolItem);
      // The run item is the first entry of toolItems, so updateToolItems switches it together with
      // the subclass items.
      this.toolItems.add(toolItem);
      this.toolItems.addAll(this.createToolItems(this.toolBar));
      WidgetUtils.addSeparator(this.toolBar);
      if (!this.host.isRawShell()) {
         (this.newScriptItem = new ToolItem(this.toolBar, SWT.PUSH)).setText("New");
         this.newScriptItem.setImage(IconLoader.load(IconName.DocumentAdd));
         ShortcutHints.setToolTip(this.newScriptItem, "New script", Action2.INTELLISHELL_NEW_SCRIPT);
         this.newScriptItem.addSelectionListener(new NewScriptSelectionListener(this));
      }
      WidgetUtils.addSpacer(this.toolBar, 4);
      // Both menus are disposed with this composite and registered on the toolbar. The load and
      // save tool items receive them and open them through their selection listeners.
      final Menu menu = new Menu(this.getShell(), 8);
      this.addDisposeListener(disposeEvent -> menu.dispose());
      WidgetUtils.registerMenu(this.toolBar, menu);
      final boolean b = AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY);
      if (b) {
         menu.addMenuListener(new SaveMenuListener(this, menu));
      }
      final Menu saveMenu = new Menu(this.getShell(), 8);
      this.addDisposeListener(disposeEvent2 -> saveMenu.dispose());
      WidgetUtils.registerMenu(this.toolBar, saveMenu);
      // In a raw shell the save menu is disabled, although the load item still works.
      if (this.host.isRawShell()) {
         saveMenu.setEnabled(false);
      }
      saveMenu.addMenuListener(new FileMenuListener(this, saveMenu, b));
      (this.loadItem = new ToolItem(this.toolBar, b ? 4 : 8)).setText(b ? "Load script" : "Load file");
      this.loadItem.setImage(IconLoader.load(b ? IconName.Open : IconName.OpenFile));
      this.loadItem.addSelectionListener(new LoadMenuSelectionListener(this, menu, b));
      ShortcutHints.setToolTip(this.loadItem, b ? "Open saved script manager" : "Open file", Action2.MAIN_MENU_QUERY_LOAD_QUERY);
      WidgetUtils.addSpacer(this.toolBar, 4);
      if (!this.host.isRawShell()) {
         (this.saveItem = new ToolItem(this.toolBar, SWT.DROP_DOWN)).setText(b ? "Save script" : "Save file");
         this.saveItem.setImage(IconLoader.load(IconName.Save));
         this.saveItem.addSelectionListener(new SaveMenuSelectionListener(this, saveMenu, b));
         ShortcutHints.setToolTip(this.saveItem, "Save the current script", Action2.MAIN_MENU_QUERY_SAVE_QUERY);
         WidgetUtils.addSpacer(this.toolBar, 4);
      }
      if (b) {
         (this.historyItem = new ToolItem(this.toolBar, SWT.PUSH)).setImage(IconLoader.load(IconName.History));
         this.historyItem.setText("Script history");
         this.historyItem.setToolTipText("Search script history");
         this.historyItem.addSelectionListener(new HistorySelectionListener(this));
      }
      if (!this.host.isRawShell()) {
         WidgetUtils.addSeparator(this.toolBar);
         (this.queryAssistItem = new ToolItem(this.toolBar, SWT.CHECK)).setText("Enable Query Assist");
         ShortcutHints.setToolTip(this.queryAssistItem, "Elevate simple shell queries and run them as powerful " + AppInfo.getName() + " queries", Action2.INTELLISHELL_TOGGLE_QUERY_ASSIST, "\n \nSimple queries are find and aggregate queries that would create a cursor on the shell:\n \n> db.collection.find( ... )\n> db.collection.find( ... ).sort( ... )\n> db.collection.find( ... ).sort( ... ).skip( ... ) etc.\n> db.collection.aggregate( ... ) etc.\n \nA query will not be elevated if its result is being consumed:\n \n> db.collection.find( ... ).count()\n> db.collection.find( ... ).explain()\n> db.collection.find( ... ).forEach(document => ... ) etc.\n");
         this.queryAssistItem.setImage(IconLoader.load(IconName.Wand));
         this.queryAssistItems.add(this.queryAssistItem);
         (this.queryAssistUpdater = ToolItemBinder.bind(this.queryAssistItem, () -> this.getHost().isQueryAssistEnabled())).run();
         this.queryAssistItem.addSelectionListener(new QueryAssistSelectionListener(this));
      } else {
         this.queryAssistItem = null;
         this.queryAssistUpdater = null;
      }
      WidgetUtils.addSeparator(this.toolBar);
      if (this.getHost() != null) {
         this.getHost().getPanel().contributeToolItems(this.toolBar);
      }
      this.secondaryToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(composite);
      this.secondaryToolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
      if (AppInfo.hasFeature(Feature.AI_HELPER) && !this.host.isRawShell()) {
         this.aiHelperItem = this.createAiHelperItem(this.secondaryToolBar);
      }
      if (AppInfo.hasFeature(Feature.VISUAL_QUERY_BUILDER) && !this.host.isRawShell()) {
         this.visQueryItem = VisualQueryBuilder.createToolItem(this.secondaryToolBar, this);
      }
   }

   protected ToolBar getSecondaryToolBar() {
      return this.secondaryToolBar;
   }

   protected ToolItem getVisQueryItem() {
      return this.visQueryItem;
   }

   protected ToolItem getAiHelperItem() {
      return this.aiHelperItem;
   }

   protected ToolBar getToolBar() {
      return this.toolBar;
   }

   /**
    * A true argument means a request to disable. It is carried out only if the user confirms,
    * otherwise it turns into enable. For example, true plus "Yes" gives item unchecked and host
    * disabled, while true plus a refusal, or false, gives item checked and host enabled. An enable
    * is logged only when false was passed.
    */
   final void setQueryAssist(boolean confirmDisableQueryAssist) {
      if (confirmDisableQueryAssist && this.confirmDisableQueryAssist()) {
         ActivityLogger.INSTANCE.logDisabledQueryAssist();
      } else if (confirmDisableQueryAssist) {
         confirmDisableQueryAssist = false;
      } else {
         ActivityLogger.INSTANCE.logEnabledQueryAssist();
      }
      this.queryAssistItem.setSelection(!confirmDisableQueryAssist);
      this.host.setQueryAssistEnabled(!confirmDisableQueryAssist);
   }

   private boolean confirmDisableQueryAssist() {
      return MessageDialogs.confirm(this.getShell(), "Disable Query Assist", "You are disabling an essential feature of QueryDesk which enables features such as paginated result views, and adding, removing and editing of documents.\n\nAre you really sure that you would like to disable it?", "Yes");
   }

   private ToolItem createAiHelperItem(final ToolBar parent) {
      final ToolItem toolItem = new ToolItem(parent, SWT.CHECK);
      toolItem.setImage(IconLoader.load(IconName.AiHelper));
      toolItem.setText("AI Helper");
      toolItem.addSelectionListener(new AiHelperSelectionListener(this));
      return toolItem;
   }

   /**
    * Absent without the SAVED_QUERIES_AND_HISTORY feature, leaving the Load menu with only the
    * file item.
    */
   private void addLoadScriptItem(final Menu menu) {
      if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
         return;
      }
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setImage(IconLoader.load(IconName.Open));
      acceleratorMenuItem.setText("&Load script");
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.loadScriptFromSaved());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_QUERY_LOAD_QUERY);
   }

   final void loadScriptFromSaved() {
      this.getHost().getPanel().openSavedScriptManager();
   }

   final void addLoadFileItem(final Menu menu) {
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setText("&Load file");
      acceleratorMenuItem.setImage(IconLoader.load(IconName.OpenFile));
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.loadFile());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_FILE_OPEN_FILE);
   }

   /**
    * onFileOpened runs only in a raw shell and only when openFile reported success.
    */
   final void loadFile() {
      final boolean openFile = this.openFile();
      if (this.host.isRawShell() && openFile) {
         this.onFileOpened();
      }
   }

   private void addSaveScriptItem(final Menu menu) {
      if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
         return;
      }
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setText("&Save script");
      acceleratorMenuItem.setImage(IconLoader.load(IconName.Save));
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.saveScript());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY);
   }

   /**
    * A null entry from createScriptEntry aborts with false. When the panel already has a current
    * entry, it is updated in place; otherwise the new entry is saved as new.
    */
   public boolean saveScript() {
      final QueryBuilderPanel panel = this.host.getPanel();
      final BookmarkDataTableDefaults entry = panel.createScriptEntry();
      final BookmarkDataTableDefaults bookmarkDataTableDefaults = (BookmarkDataTableDefaults) panel.getCurrentEntry();
      if (entry == null) {
         return false;
      }
      if (bookmarkDataTableDefaults != null) {
         return this.getHost().getPanel().updateEntry(bookmarkDataTableDefaults, entry, QueryActionSource.QUERY_SAVE_BUTTON);
      }
      return this.getHost().getPanel().saveEntry(entry, false, QueryActionSource.QUERY_SAVE_BUTTON);
   }

   final void addSaveScriptAsItem(final Menu menu) {
      if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
         return;
      }
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setText("&Save script as");
      acceleratorMenuItem.setImage(IconLoader.load(IconName.SaveAs));
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.saveScriptAs());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY_AS);
   }

   /**
    * Unlike saveScript, this always goes through saveEntry. When a current entry exists, its
    * folder and name are copied onto the new entry and the flag passed to saveEntry is true.
    */
   public boolean saveScriptAs() {
      final QueryBuilderPanel panel = this.host.getPanel();
      final BookmarkDataTableDefaults entry = panel.createScriptEntry();
      final BookmarkDataTableDefaults bookmarkDataTableDefaults = (BookmarkDataTableDefaults) panel.getCurrentEntry();
      if (entry == null) {
         return false;
      }
      if (bookmarkDataTableDefaults != null) {
         entry.setFolder(bookmarkDataTableDefaults.getFolder());
         entry.setName(bookmarkDataTableDefaults.getName());
      }
      return this.getHost().getPanel().saveEntry(entry, bookmarkDataTableDefaults != null, QueryActionSource.QUERY_SAVE_AS_BUTTON);
   }

   final void addSaveFileItem(final Menu menu) {
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setText("&Save file");
      acceleratorMenuItem.setImage(IconLoader.load(IconName.SaveAsFile));
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.saveFile());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_FILE_SAVE_FILE);
   }

   final void addSaveFileAsItem(final Menu menu) {
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.NONE);
      acceleratorMenuItem.setText("&Save file as");
      acceleratorMenuItem.setImage(IconLoader.load(IconName.SaveAsFile));
      acceleratorMenuItem.addListener(SWT.Selection, event -> this.saveFileAs());
      ShortcutHints.applyShortcut(acceleratorMenuItem, Action2.MAIN_MENU_FILE_SAVE_FILE_AS);
   }

   /**
    * Adds Save and Load cascades after a separator. Save lists the script items, which depend on a
    * feature, then a separator and the file items, and it is disabled in a raw shell. Load lists
    * the script item, which depends on a feature, and the file item.
    */
   protected void buildFileMenu(final Menu menu) {
      MenuUtils.appendSeparator(menu);
      final Menu saveMenu = new Menu(menu);
      final AcceleratorMenuItem acceleratorMenuItem = new AcceleratorMenuItem(menu, SWT.CASCADE);
      acceleratorMenuItem.setImage(IconLoader.load(IconName.Save));
      acceleratorMenuItem.setText("&Save");
      acceleratorMenuItem.setMenu(saveMenu);
      if (this.host.isRawShell()) {
         acceleratorMenuItem.setEnabled(false);
      }
      this.addSaveScriptItem(saveMenu);
      this.addSaveScriptAsItem(saveMenu);
      MenuUtils.appendSeparator(saveMenu);
      this.addSaveFileItem(saveMenu);
      this.addSaveFileAsItem(saveMenu);
      final Menu loadMenu = new Menu(menu);
      final AcceleratorMenuItem loadMenuItem = new AcceleratorMenuItem(menu, SWT.CASCADE);
      loadMenuItem.setImage(IconLoader.load(IconName.Open));
      loadMenuItem.setText("&Load");
      loadMenuItem.setMenu(loadMenu);
      this.addLoadScriptItem(loadMenu);
      this.addLoadFileItem(loadMenu);
   }

   /**
    * Flips only the host's state. The query-assist item is refreshed separately through
    * runQueryAssistUpdater.
    */
   protected void toggleQueryAssist() {
      final boolean enabled = this.getHost().isQueryAssistEnabled();
      this.getHost().setQueryAssistEnabled(!enabled);
   }

   boolean isToolsEnabled() {
      return this.getHost().canExecute();
   }

   /**
    * Each item is enabled or disabled by the same host.canExecute() check, which is evaluated once
    * per item.
    */
   void updateToolItems() {
      this.toolItems.forEach((Consumer<ToolItem>) toolItem -> toolItem.setEnabled(this.isToolsEnabled()));
   }

   private void createResultsView(final Composite composite) {
      // Created before the split pane. Every message it emits is forwarded to onMessage.
      this.resultsView = new DefaultOutputPanel(composite, 0, false);
      this.addMessageListener((Consumer<String>) this::onMessage);
   }

   protected void addMessageListener(final Consumer consumer) {
      this.resultsView.addMessageListener(consumer);
   }

   private void setupReferenceLink() {
      if (WidgetUtils.isAlive(this.hintBar)) {
         this.hintBar.setLabel("Shell Methods Reference");
         this.hintBar.addLinkListener(13, event -> Program.launch(HelpLinks.SHELL_METHODS_REFERENCE.getUrl()));
      }
   }

   /**
    * Flips the flag and writes it to the shell settings. It updates the live processor's auto
    * activation, refreshes the toggle item, and notifies the subclass.
    */
   private void toggleAutoProposals() {
      this.autoProposals = !this.autoProposals;
      AppSettings.getInstance().getShellSettings().setShowAutomaticProposals(this.autoProposals);
      this.completionProcessor.setAutoActivation(this.autoProposals);
      this.assistUpdater.run();
      this.onContentChanged();
   }

   /**
    * Clears the editor with the document listener removed, so the empty text does not reach
    * EditorDocumentListener. The tracker and controller are re-attached before the listener is
    * added back. The null checks cover calls made before those two fields are assigned.
    */
   private void resetEditor() {
      this.editor.clear();
      this.editor.getDocument().removeDocumentListener(this.documentListener);
      this.editor.setText("");
      if (this.errorTracker != null) {
         this.errorTracker.attach(this.editor);
      }
      if (this.proposalController != null) {
         this.proposalController.attach(this.editor);
      }
      this.editor.getDocument().addDocumentListener(this.documentListener);
   }

   private IDocumentListener createDocumentListener() {
      return new EditorDocumentListener(this);
   }

   private RecentFiles createIntellishellStore() {
      return new RecentFiles(ToolTab.INTELLISHELL.getStoreKey());
   }

   /**
    * Returns null without a server connection, which leaves completion without a context. The
    * session is passed as the host returns it.
    */
   private CompletionContext createQueryContext() {
      final DatabaseSession session = this.getHost().getSession();
      final Connection3 serverConnection = this.getServerConnection();
      if (serverConnection == null) {
         return null;
      }
      return new CompletionContext(session, serverConnection);
   }

   /**
    * The offset supplier gives the current region's start, or 0 when no region exists, for example
    * for a region starting at 120 it yields 120.
    */
   private CompletionProcessor createCompletionProcessor(final CompletionContext completionContext) {
      return new ShellCompletionProcessor(this, completionContext, this.autoProposals, () -> {
         final IRegion currentRegion = this.getCurrentRegion();
         if (currentRegion == null) {
            return 0;
         }
         else {
            return currentRegion.getOffset();
         }
      });
   }

   /**
    * Removes the previous listener before adding a new one, so repeated reloads keep exactly one
    * CompletionListener on the facade. Nothing happens when the viewer has no content assistant
    * facade.
    */
   private void registerCompletionListener() {
      final ContentAssistantFacade contentAssistantFacade = this.editor.getSourceViewer().getContentAssistantFacade();
      if (contentAssistantFacade == null) {
         return;
      }
      if (this.completionListener != null) {
         contentAssistantFacade.removeCompletionListener(this.completionListener);
      }
      this.completionListener = new CompletionListener(this);
      contentAssistantFacade.addCompletionListener(this.completionListener);
   }

   /**
    * Returns early without the builder or feature, and also when the host is busy, after the open
    * has been logged. Otherwise it resets the builder inside an undo group and loads the statement
    * at the caret, if any, through describeQuery. It then starts fetching collections when there
    * is a connection and a database name.
    */
   private void openVisualQueryBuilder() {
      if (this.visualQueryBuilder == null) {
         return;
      }
      if (!AppInfo.checkFeature(this.getShell(), Feature.VISUAL_QUERY_BUILDER)) {
         return;
      }
      ActivityLogger.INSTANCE.logOpenedVisualQueryBuilder("Intellishell");
      final QueryStatement currentStatement = this.getCurrentStatement(true);
      final Connection3 connection = this.getHost().getConnection();
      String databaseName = null;
      final CollectionInfo collectionInfo = this.getHost().getCollectionInfo();
      if (collectionInfo != null) {
         databaseName = collectionInfo.getDatabaseName();
      }
      if (this.host.isBusy()) {
         return;
      }
      this.beginUndoGroup();
      this.visualQueryBuilder.reset();
      if (databaseName != null) {
         this.visualQueryBuilder.setDatabase(databaseName);
      }
      QueryDescription description = null;
      if (currentStatement != null) {
         try {
            description = this.getHost().describeQuery(currentStatement);
            if (description != null) {
               final String nullToEmpty = Strings.nullToEmpty(description.getCollectionName());
               // A statement written with getCollection makes the builder keep that style when it
               // renders its query text.
               this.visualQueryBuilder.setUseGetCollection(this.containsGetCollection(currentStatement.getExpression().getText()));
               // Sync is switched off while the description is loaded and the collection selected,
               // and back on before the builder's text is written into the editor.
               this.visualQueryBuilder.setSyncEnabled(false);
               this.visualQueryBuilder.load(description);
               this.visualQueryBuilder.selectCollection(nullToEmpty);
               this.visualQueryBuilder.setSyncEnabled(true);
               this.insertVisualQueryText();
            }
         } catch (QueryParseException ex) {
            this.visualQueryBuilder.clear();
            this.visualQueryBuilder.showErrors(Collections.singletonList("The query could not be parsed: " + ex.getMessage()));
         }
      }
      if (connection != null && databaseName != null) {
         this.fetchCollections(databaseName, description);
      }
      this.visualQueryBuilder.setFocus();
      this.endUndoGroup();
   }

   /**
    * True only for non-blank text containing ".getCollection", e.g.
    * db.getCollection("orders").find() but not db.orders.find().
    */
   private boolean containsGetCollection(final String s) {
      return !StringUtils.isBlank(s) && s.contains(".getCollection");
   }

   // Collections are loaded off the UI thread and handed back to the builder on it.
   private void fetchCollections(final String s, final QueryDescription queryDescription) {
      if (this.visualQueryBuilder == null) {
         return;
      }
      // Without a session nothing is fetched. The "Fetching collections ..." and failure messages
      // appear only when no query description is loaded, so they do not overwrite a collection
      // already chosen from the statement.
      final DatabaseSession session = this.getHost().getSession();
      if (session != null) {
         this.visualQueryBuilder.setDatabase(s);
         if (queryDescription == null) {
            this.visualQueryBuilder.setCollectionMessage("Fetching collections ...");
         }
         final String failureMessage = "Failed to fetch collections";
         // listCollections runs on the common fork-join pool. The result is mapped on another pool
         // thread, and all builder calls are posted to the UI thread through asyncExec.
         CompletableFuture.supplyAsync(() -> session.listCollections(s)).thenAcceptAsync(collections -> {
            if (collections != null) {
               final List<String> list = collections;
               WidgetUtils.asyncExec((Runnable) () -> {
                  // Keys are namespace strings built from the connection, the database and each
                  // name, and values are the bare collection names. Without a description the
                  // first collection is selected; otherwise the described one is, with null
                  // treated as an empty name.
                  final Map<String, String> bookmarks = new HashMap<>();
                  for (final String name : list) {
                     bookmarks.put(Connection3.createNamespace(this.host.getConnection(), s, name).toString(), name);
                  }
                  this.visualQueryBuilder.setCollections(bookmarks);
                  if (queryDescription == null) {
                     this.visualQueryBuilder.selectFirstCollection();
                  } else {
                     final String nullToEmpty = Strings.nullToEmpty(queryDescription.getCollectionName());
                     this.visualQueryBuilder.selectCollection(nullToEmpty);
                  }
               });
            } else {
               WidgetUtils.asyncExec((Runnable) () -> {
                  if (queryDescription == null) {
                     this.visualQueryBuilder.setCollectionMessage("Failed to fetch collections");
                  }
               });
            }
         }).exceptionally(throwable -> {
            Logger.error(throwable);
            WidgetUtils.asyncExec((Runnable) () -> {
               if (queryDescription == null) {
                  this.visualQueryBuilder.setCollectionMessage("Failed to fetch collections");
               }
            });
            return null;
         });
      }
   }

   /**
    * Brackets the edits made while opening the builder so they form one compound undo change. It
    * is a no-op when the viewer has no undo manager.
    */
   private void beginUndoGroup() {
      final IUndoManager undoManager = this.getEditor().getSourceViewer().getUndoManager();
      if (undoManager != null) {
         undoManager.beginCompoundChange();
      }
   }

   private void endUndoGroup() {
      final IUndoManager undoManager = this.getEditor().getSourceViewer().getUndoManager();
      if (undoManager != null) {
         undoManager.endCompoundChange();
      }
   }

   /**
    * Used after loadState. If the saved state recorded the builder as visible, a single toggle
    * shows it, and the flag is cleared so the toggle happens only once.
    */
   void applyPendingCollapse() {
      if (this.pendingCollapse) {
         this.toggleVisualQueryBuilder();
         this.pendingCollapse = false;
      }
   }

   /**
    * The feature check is made only when opening; closing is always allowed. Opening forces the AI
    * helper closed, makes the builder the stack's top control and loads the current statement into
    * it. Redraw stays off until the split pane has been laid out again, and is restored in
    * finally.
    */
   public void toggleVisualQueryBuilder() {
      if (!this.visQueryVisible && !AppInfo.checkFeature(this.getShell(), Feature.VISUAL_QUERY_BUILDER)) {
         return;
      }
      if (this.visualQueryBuilder == null) {
         return;
      }
      this.splitPane.setRedraw(false);
      try {
         this.visQueryItem.setSelection(this.visQueryVisible = !this.visQueryVisible);
         if (this.aiHelperItem != null) {
            this.aiHelperItem.setSelection(this.aiHelperVisible = false);
            this.aiHelper.setVisible(false);
         }
         // The toolbars' parent is laid out again so the changed check states are shown at once.
         this.visQueryItem.getParent().getParent().layout(true, true);
         this.visualQueryBuilder.setVisible(this.visQueryVisible);
         if (this.visQueryVisible) {
            this.stackLayout.topControl = this.visualQueryBuilder;
            this.openVisualQueryBuilder();
         }
         this.queryBuilderPane.setVisible(this.visQueryVisible);
         this.splitPane.layout(true, true);
         this.onContentChanged();
      } finally {
         this.splitPane.setRedraw(true);
      }
   }

   /**
    * Unlike the builder toggle, the feature is checked on both opening and closing. Showing the
    * helper hides the visual query builder and makes the helper the stack's top control. The side
    * pane follows the helper's visibility.
    */
   public void toggleAiHelper() {
      if (!AppInfo.checkFeature(this.getShell(), Feature.AI_HELPER)) {
         return;
      }
      if (this.aiHelper == null) {
         return;
      }
      this.splitPane.setRedraw(false);
      try {
         this.aiHelperItem.setSelection(this.aiHelperVisible = !this.aiHelperVisible);
         if (this.visQueryItem != null) {
            this.visQueryItem.setSelection(this.visQueryVisible = false);
            this.visualQueryBuilder.setVisible(false);
         }
         this.aiHelperItem.getParent().getParent().layout(true, true);
         this.aiHelper.setVisible(this.aiHelperVisible);
         if (this.aiHelperVisible) {
            ActivityLogger.INSTANCE.logAiHelperOpened();
            this.stackLayout.topControl = this.aiHelper;
         }
         this.queryBuilderPane.setVisible(this.aiHelperVisible);
         this.splitPane.layout(true, true);
         this.onContentChanged();
      } finally {
         this.splitPane.setRedraw(true);
      }
   }

   public boolean isVisualQueryBuilderVisible() {
      return this.visQueryVisible;
   }

   /**
    * Unchecks and disables the query-assist item and switches assist off in the host. Without an
    * item, as in a raw shell, nothing changes.
    */
   public void resetQueryAssist() {
      if (this.queryAssistItem == null) {
         return;
      }
      this.queryAssistItem.setSelection(false);
      this.queryAssistItem.setEnabled(false);
      this.getHost().setQueryAssistEnabled(false);
   }

   /**
    * Acts only when the item exists and is currently disabled, so an already enabled item keeps
    * whatever selection the user gave it.
    */
   public void enableQueryAssist() {
      if (this.queryAssistItem == null || this.queryAssistItem.getEnabled()) {
         return;
      }
      this.queryAssistItem.setSelection(true);
      this.queryAssistItem.setEnabled(true);
      this.getHost().setQueryAssistEnabled(true);
   }

   /**
    * Renders the builder's query at width 80 and parses it with this editor's singleStatement
    * flag. The result goes straight to the host's runQuery and does not pass through the editor
    * text.
    */
   private void applyVisualQuery() {
      if (this.visualQueryBuilder == null) {
         return;
      }
      this.getHost().runQuery(ParsedQuery.parse(this.visualQueryBuilder.toQueryString(80), this.singleStatement), false);
   }

   /**
    * Writes the builder's query into the editor in place of the current statement, or at the caret
    * when there is none. A caret outside the current region is first moved to the region start.
    * Builder output that parses into more than one statement is not inserted.
    */
   private void insertVisualQueryText() {
      if (this.visualQueryBuilder == null) {
         return;
      }
      final IRegion currentRegion = this.getCurrentRegion();
      if (currentRegion == null) {
         return;
      }
      final StyledText textWidget = this.editor.getSourceViewer().getTextWidget();
      int caretOffset = textWidget.getCaretOffset();
      int offset = currentRegion.getOffset();
      final int n = offset + currentRegion.getLength();
      if (caretOffset < offset || caretOffset > n) {
         textWidget.setCaretOffset(offset);
         caretOffset = textWidget.getCaretOffset();
      }
      final String queryText = this.visualQueryBuilder.toQueryString(80);
      if (ParsedQuery.parse(queryText, false).getStatements().size() > 1) {
         return;
      }
      final QueryStatement currentStatement = this.getCurrentStatement(false);
      try {
         final IDocument document = this.editor.getSourceViewer().getDocument();
         IRegion region;
         if (currentStatement != null) {
            // Statement offsets are relative to the region start. For a region at 100 holding
            // "db.c.find({});  " from 0 to 16, the end steps back past the two spaces and ";" to
            // 113, giving Region(100, 13).
            int statementEnd = offset + currentStatement.getEndOffset();
            int statementStart = offset + currentStatement.getStartOffset();
            // Trailing semicolons and whitespace are left in place.
            while (statementEnd > statementStart) {
               final char char1 = document.getChar(statementEnd - 1);
               if (char1 != ';' && !Character.isWhitespace(char1)) {
                  break;
               }
               --statementEnd;
            }
            region = new Region(statementStart, statementEnd - statementStart);
         } else {
            region = new Region(caretOffset, 0);
         }
         offset = region.getOffset();
         this.replaceTextRange(offset, region.getLength(), queryText);
         // Scrolls so the range from the start of the first changed line to the end of the
         // inserted text is visible.
         final int offsetAtLine = textWidget.getOffsetAtLine(textWidget.getLineAtOffset(offset));
         this.editor.getSourceViewer().revealRange(offsetAtLine, offset - offsetAtLine + queryText.length());
      } catch (BadLocationException ex) {}
   }

   protected abstract void applyDisplaySettings(final HistoryItem historyItem);

   /**
    * Shown through the editor's own message area, not the results view used by showMessage.
    */
   void showWarmingUp() {
      this.getEditor().showMessage(MessageKey.TYPESCRIPTENGINE_WARMING_UP, "The services necessary for auto-completion and code formatting are still starting. These features will be unavailable until the services have started.");
   }

   void hideWarmingUp() {
      this.getEditor().hideMessage(MessageKey.TYPESCRIPTENGINE_WARMING_UP);
   }

   /**
    * The caret is converted to an offset within its segment before the lookup. With b true, only a
    * statement containing that offset is returned; with b false, the nearest statement is. Returns
    * null before the first parse.
    */
   protected QueryStatement getCurrentStatement(final boolean b) {
      final ParsedQuery currentQuery = this.getCurrentQuery();
      if (currentQuery == null) {
         return null;
      }
      final int caretOffset = this.editor.getSourceViewer().getTextWidget().getCaretOffset();
      final int segment = this.editor.getSegmentIndex(caretOffset);
      final int segmentStart = this.editor.getSegmentStart(segment);
      // Statements are only looked up when the caret's segment reaches the end of the document.
      if (this.editor.getSegmentEnd(segment) != this.editor.getDocument().getLength()) {
         return null;
      }
      if (b) {
         return currentQuery.findStatementAt(caretOffset - segmentStart);
      }
      return currentQuery.findStatementNear(caretOffset - segmentStart);
   }

   // Replaces only the part between the common prefix and the common suffix of the old and new text.
   private void replaceTextRange(final int n, final int oldLength, final String s) {
      final IDocument document = this.editor.getDocument();
      try {
         // n is an absolute document offset and oldLength a length. An out-of-range pair is only
         // logged and leaves the document unchanged.
         final String existing = document.get(n, oldLength);
         // For "db.a.find({x:1})" replaced by "db.a.find({x:2})", the prefix is 13 characters and
         // the suffix "})" is 2.
         final String commonPrefix = StringUtils.getCommonPrefix(new String[] {
                 existing,
                 s
         });
         final String commonSuffix = StringUtils.getCommonPrefix(new String[] {
                 StringUtils.reverse(existing),
                 StringUtils.reverse(s)
         });
         final int length = commonPrefix.length();
         // The suffix is capped so it never overlaps the prefix in either string. For "aa"
         // replaced by "aaa", the prefix is 2 and the raw suffix is 2, but the cap is min(0, 1) =
         // 0, so the call inserts one "a" at n+2.
         final int min = Math.min(commonSuffix.length(), Math.min(existing.length() - length, s.length() - length));
         final int newEnd = s.length() - min;
         final int oldEnd = existing.length() - min;
         // Only the differing middle is replaced, so the caret and unchanged text around the edit
         // keep their positions. For the first example this replaces 1 character at n+13 with "2".
         this.editor.getDocument().replace(n + length, oldEnd - length, s.substring(length, newEnd));
      } catch (BadLocationException ex) {
         Logger.error(ex);
      }
   }

   /**
    * The collapsed key stores the inverse of visQueryVisible. The split weights are stored only
    * when the pane has exactly two; otherwise the 60/40 defaults are written. The builder's own
    * state is added when it exists.
    */
   void saveState(final PropertyBag propertyBag) {
      propertyBag.put(ShellQueryEditor.s_autoProposals, this.autoProposals);
      propertyBag.put(ShellQueryEditor.s_queryBuilderCollapsed, !this.visQueryVisible);
      final int[] weights = this.splitPane.getWeights();
      if (weights.length == 2) {
         propertyBag.put(ShellQueryEditor.s_editorWeight, weights[0]);
         propertyBag.put(ShellQueryEditor.s_queryBuilderWeight, weights[1]);
      } else {
         propertyBag.put(ShellQueryEditor.s_editorWeight, ShellQueryEditor.DEFAULT_EDITOR_WEIGHT);
         propertyBag.put(ShellQueryEditor.s_queryBuilderWeight, ShellQueryEditor.DEFAULT_QUERY_BUILDER_WEIGHT);
      }
      if (this.visualQueryBuilder != null) {
         propertyBag.store(this.visualQueryBuilder);
      }
   }

   /**
    * The completion processor and assist updater set up in the constructor must already exist. A
    * false collapsed value schedules applyPendingCollapse instead of toggling here. Any exception
    * while reading or applying the weights leaves the current split unchanged.
    */
   void loadState(final PropertyBag propertyBag) {
      this.autoProposals = (Boolean) propertyBag.get(ShellQueryEditor.s_autoProposals);
      this.completionProcessor.setAutoActivation(this.autoProposals);
      this.assistUpdater.run();
      if (Boolean.FALSE.equals(propertyBag.get(ShellQueryEditor.s_queryBuilderCollapsed))) {
         this.pendingCollapse = true;
      }
      try {
         this.splitPane.setWeights(new int[] {
                 (Integer) propertyBag.get(ShellQueryEditor.s_editorWeight),
                 (Integer) propertyBag.get(ShellQueryEditor.s_queryBuilderWeight)
         });
      } catch (Exception ex) {}
   }

   static {
      shellKind = BookmarkManager.TABLES;
      s_autoProposals = "showAutomaticProposals";
      s_queryBuilderCollapsed = "queryBuilder.collapsed";
      s_editorWeight = "intellishellWeight";
      s_queryBuilderWeight = "visQueryWeight";
      DEFAULT_EDITOR_WEIGHT = 60;
      DEFAULT_QUERY_BUILDER_WEIGHT = 40;
   }

   /**
    * Passes the source connection, database and collection to the AI helper. Ignored when the
    * helper was never created or is disposed.
    */
   public void setAiHelperContext(final Connection3 connection3, final String database, final String collection) {
      if (WidgetUtils.isAlive(this.aiHelper)) {
         this.aiHelper.setSourceCollection(connection3, database, collection);
      }
   }
}
