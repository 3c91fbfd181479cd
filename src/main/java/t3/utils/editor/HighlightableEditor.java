/*
 * Builds a source editor composite around a JFace ProjectionViewer on one Document. The
 * constructor wires an annotation model whose changes repaint the error line ruler, plus keyboard
 * shortcuts, a context menu and a settings listener. configure splits the text into string, line
 * comment and block comment partitions, and createReconciler gives each partition its scanner.
 * setService reruns configure, so a language switch rebuilds both. The reconciler field is filled
 * when the viewer asks its configuration for it, and setHighlighting installs or uninstalls that
 * same instance. segmentStarts divides the text into segments that the segment methods look up.
 */
package t3.utils.editor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.notices.MessageKey;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;

/**
 * A source editor for JSON/JavaScript or SQL: syntax colours, line numbers that mark error lines,
 * error and query-assist annotations, bracket highlighting, auto-closed pairs, content assist,
 * undo and notices shown above the text.
 */
public class HighlightableEditor extends Composite {

    /**
     * Partition type names: the same strings are given to the partitioner, listed as configured
     * content types and used as reconciler keys, so all three places must agree.
     */
    private static final String STRING = "__string_closed";
    private static final String LINE_COMMENT = "__singleline_comment";
    private static final String BLOCK_COMMENT = "__multiline_comment";
    /**
     * Space-separated lists that createReconciler splits; SQL words match ignoring case,
     * JavaScript words only exactly.
     */
    private static final String SQL_KEYWORDS = "select from where and or not in like order by group having limit offset"
            + " as asc desc join left right inner outer on is null between distinct count sum avg min max";
    private static final String JS_KEYWORDS = "true false null undefined var let const function return new this"
            + " if else for while do break continue typeof";
    /**
     * Parallel to MENU_LABELS: entry i of one array pairs with entry i of the other, so both need
     * the same length and order.
     */
    private static final int[] MENU_OPERATIONS = {ITextOperationTarget.UNDO, ITextOperationTarget.REDO,
        ITextOperationTarget.CUT, ITextOperationTarget.COPY, ITextOperationTarget.PASTE, ITextOperationTarget.SELECT_ALL};
    /**
     * The letter after & is the menu mnemonic.
     */
    private static final String[] MENU_LABELS = {"&Undo", "&Redo", "Cu&t", "&Copy", "&Paste", "Select &All"};

    /** Offsets where the segments after the first begin, ascending; editors that show several parts add them. */
    protected final List<Integer> segmentStarts = new ArrayList<>();

    private final ProjectionViewer viewer;
    private final Document document = new Document();
    /**
     * Line number column that colours error lines; it is repainted on every annotation model
     * change and told the caret line.
     */
    private final ErrorLineRuler lineRuler = new ErrorLineRuler();
    private final ContentAssistant assistant = new ContentAssistant();
    /**
     * Installed or uninstalled by applySettings, following the bracket auto-complete setting.
     */
    private final AutoCloseHandler autoClose = new AutoCloseHandler();
    /**
     * One label per key, created on the first showMessage and disposed by hideMessage.
     */
    private final Map<MessageKey, Label> messages = new EnumMap<>(MessageKey.class);
    private final Menu contextMenu;
    /**
     * Line count used for the preferred height when the caller gives no height hint.
     */
    private final int visibleLines;
    /**
     * Replaced on each configure; setHighlighting needs it to install or uninstall.
     */
    private PresentationReconciler reconciler;
    private AnalysisService service;
    /**
     * Remembers the off state so configure can uninstall the fresh reconciler it creates.
     */
    private boolean highlighting = true;

    public HighlightableEditor(Composite parent, int style, AnalysisService service, int visibleLines) {
        // The cast picks the Toggleable constructor; a bare null would match the
        // IContentAssistProcessor one as well.
        this(parent, style, service, visibleLines, (Toggleable) null);
    }

    public HighlightableEditor(Composite parent, int style, AnalysisService service, int visibleLines,
            IContentAssistProcessor proposals) {
        this(parent, style, service, visibleLines, (Toggleable) null);
        // Set after the main constructor has configured the viewer with the shared assistant.
        setContentAssistProcessor(proposals);
    }

    /**
     * The preferred height shows visibleLines lines. A non-null owner is asked to rebuild the
     * editor (setActive(true)) when editor settings change; other editors apply them in place.
     */
    public HighlightableEditor(Composite parent, int style, AnalysisService service, int visibleLines, Toggleable owner) {
        super(parent, style);
        this.service = service;
        this.visibleLines = visibleLines;
        setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).build());

        AnnotationModel annotations = new AnnotationModel();
        // Each annotation change, such as ErrorTracker adding errors, repaints the ruler so error
        // lines follow the annotations.
        annotations.addAnnotationModelListener(model -> lineRuler.update());
        AnnotationRulerColumn annotationColumn = new AnnotationRulerColumn(16, new AnnotationAccessImpl());
        // Only error and query-assist annotations are drawn in the 16-pixel column.
        annotationColumn.addAnnotationType(ErrorAnnotation.errorType);
        annotationColumn.addAnnotationType(QueryAssistAnnotation.queryAssistType);
        CompositeRuler ruler = new CompositeRuler();
        // Index 0 puts the annotation column left of the line numbers.
        ruler.addDecorator(0, annotationColumn);
        ruler.addDecorator(1, lineRuler);
        lineRuler.setCurrentLineColor(Theme.getColor("text", new RGB(30, 30, 30)));
        lineRuler.setErrorLineColor(getDisplay().getSystemColor(SWT.COLOR_RED));
        lineRuler.setCaretErrorColor(getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

        viewer = new ProjectionViewer(this, ruler, null, false, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getControl().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Connecting the annotation model with the document lets annotation positions follow
        // edits.
        viewer.setDocument(document, annotations);
        assistant.enableAutoActivation(true);
        // Needs the viewer and document in place, since it sets the document's partitioner and
        // calls viewer.configure.
        configure();

        StyledText text = viewer.getTextWidget();
        // Keeps the ruler's caret line current so it can pick the caret error colour.
        text.addCaretListener(e -> lineRuler.setCaretLine(text.getLineAtOffset(e.caretOffset)));
        text.addVerifyKeyListener(e -> {
            // Only with MOD1 held: Z is undo, Shift+Z and Y are redo, Space asks for content
            // assist, anything else gives -1. Example: Ctrl+Shift+Z has MOD1 and SHIFT with
            // keyCode 'z', so REDO.
            int operation = (e.stateMask & SWT.MOD1) == 0 ? -1
                    : e.keyCode == 'z' ? ((e.stateMask & SWT.SHIFT) != 0 ? ITextOperationTarget.REDO : ITextOperationTarget.UNDO)
                    : e.keyCode == 'y' ? ITextOperationTarget.REDO
                    : e.keyCode == ' ' ? ISourceViewer.CONTENTASSIST_PROPOSALS : -1;
            // Keys another listener already consumed are left alone; clearing doit stops the
            // widget also handling a key the viewer just handled.
            if (e.doit && operation != -1 && viewer.canDoOperation(operation)) {
                viewer.doOperation(operation);
                e.doit = false;
            }
        });
        // Rebuilt on each show, before other listeners add their own items.
        contextMenu = new Menu(text);
        contextMenu.addListener(SWT.Show, e -> {
            // Old items are disposed so items don't pile up across shows; enablement is read
            // afresh from canDoOperation each time.
            for (MenuItem item : contextMenu.getItems()) {
                item.dispose();
            }
            for (int i = 0; i < MENU_OPERATIONS.length; i++) {
                // Copied to a local so each item's listener captures its own operation.
                int operation = MENU_OPERATIONS[i];
                MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
                item.setText(MENU_LABELS[i]);
                item.setEnabled(viewer.canDoOperation(operation));
                item.addListener(SWT.Selection, event -> viewer.doOperation(operation));
            }
        });
        text.setMenu(contextMenu);

        new BracketHighlighter().install(this);
        // Applied once here; afterwards only when a relevant setting changes.
        applySettings();
        ChangeListener settingsListener = keys -> {
            // Only keys starting with "editor" and the autoCompleteBrackets key cause a reaction;
            // others are ignored.
            if (keys.stream().anyMatch(key -> key.startsWith("editor") || key.equals("autoCompleteBrackets"))) {
                WidgetUtils.runIfAlive(this, owner != null ? () -> owner.setActive(true) : this::applySettings);
            }
        };
        AppSettings.getInstance().addChangeListener(settingsListener);
        // Removing the listener on dispose stops the application-wide settings from holding and
        // calling a disposed editor.
        addDisposeListener(e -> AppSettings.getInstance().removeChangeListener(settingsListener));
    }

    /** Partitions the document and configures colours, content assist and indenting for the language. */
    private void configure() {
        RuleBasedPartitionScanner partitions = new RuleBasedPartitionScanner();
        partitions.setPredicateRules(new IPredicateRule[] {
            new EndOfLineRule(service == AnalysisService.SQL ? "--" : "//", new Token(LINE_COMMENT)),
            new MultiLineRule("/*", "*/", new Token(BLOCK_COMMENT), (char) 0, true),
            new SingleLineRule("\"", "\"", new Token(STRING), '\\'),
            new SingleLineRule("'", "'", new Token(STRING), '\\')});
        // configure runs again on setService, so the previous partitioner is disconnected before
        // the new one connects.
        IDocumentPartitioner old = document.getDocumentPartitioner();
        if (old != null) {
            old.disconnect();
        }
        IDocumentPartitioner partitioner = new FastPartitioner(partitions, new String[] {STRING, LINE_COMMENT, BLOCK_COMMENT});
        partitioner.connect(document);
        document.setDocumentPartitioner(partitioner);

        // Unconfiguring first lets a repeated configure replace the previous configuration.
        viewer.unconfigure();
        viewer.configure(new SourceViewerConfiguration() {
            @Override
            public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
                return new String[] {IDocument.DEFAULT_CONTENT_TYPE, STRING, LINE_COMMENT, BLOCK_COMMENT};
            }

            @Override
            public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
                // Stored so setHighlighting can later install or uninstall the same reconciler.
                return reconciler = createReconciler();
            }

            @Override
            public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
                return assistant;
            }

            @Override
            public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
                // Auto edit strategies, such as keeping the indent, only when isAutoIndentEnabled;
                // SQL gets none.
                return isAutoIndentEnabled() ? super.getAutoEditStrategies(sourceViewer, contentType) : new IAutoEditStrategy[0];
            }
        });
        // configure installs a fresh reconciler, so with highlighting off it is removed again and
        // a language switch does not bring colours back.
        if (!highlighting) {
            reconciler.uninstall();
        }
    }

    private PresentationReconciler createReconciler() {
        PresentationReconciler result = new PresentationReconciler();
        WordRule keywords = new WordRule(new IWordDetector() {
            @Override
            public boolean isWordStart(char c) {
                return Character.isJavaIdentifierStart(c);
            }

            @Override
            public boolean isWordPart(char c) {
                return Character.isJavaIdentifierPart(c);
            }
        }, Token.UNDEFINED, service == AnalysisService.SQL);
        IToken keyword = token("editor.keyword", new RGB(127, 0, 85), SWT.BOLD);
        for (String word : (service == AnalysisService.SQL ? SQL_KEYWORDS : JS_KEYWORDS).split(" ")) {
            keywords.addWord(word, keyword);
        }
        RuleBasedScanner code = new RuleBasedScanner();
        code.setRules(new IRule[] {keywords, new NumberRule(token("editor.number", new RGB(125, 125, 125), SWT.NORMAL))});
        repairer(result, IDocument.DEFAULT_CONTENT_TYPE, code);
        // String and comment partitions have no rules: the scanner's default token styles the
        // whole partition.
        repairer(result, STRING, colourScanner(token("editor.string", new RGB(42, 0, 255), SWT.NORMAL)));
        IToken comment = token("editor.comment", new RGB(63, 127, 95), SWT.ITALIC);
        repairer(result, LINE_COMMENT, colourScanner(comment));
        repairer(result, BLOCK_COMMENT, colourScanner(comment));
        return result;
    }

    private static IToken token(String themeKey, RGB rgb, int style) {
        return new Token(new TextAttribute(Theme.getColor(themeKey, rgb), null, style));
    }

    private static RuleBasedScanner colourScanner(IToken token) {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setDefaultReturnToken(token);
        return scanner;
    }

    private static void repairer(PresentationReconciler reconciler, String contentType, RuleBasedScanner scanner) {
        DefaultDamagerRepairer repairer = new DefaultDamagerRepairer(scanner);
        // One object serves as damager and repairer, so the damaged region it computes is the one
        // it restyles.
        reconciler.setDamager(repairer, contentType);
        reconciler.setRepairer(repairer, contentType);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Example: 10 visible lines at line height 17 give a height hint of 170; an explicit hint
        // is kept.
        return super.computeSize(wHint, hHint == SWT.DEFAULT ? visibleLines * getLineHeight() : hHint, changed);
    }

    @Override
    public boolean setFocus() {
        StyledText text = getTextWidget();
        // Focus goes to the text widget so typing reaches the text, not the composite.
        return text != null ? text.setFocus() : super.setFocus();
    }

    /** Font (the JFace text font), tab width and auto-closing of pairs from the settings. */
    public void applySettings() {
        getTextWidget().setFont(JFaceResources.getTextFont());
        setTabWidth(AppSettings.getInstance().getTabWidth());
        if (AppSettings.getInstance().isAutoCompleteBrackets()) {
            // Runs at construction and on every relevant settings change, so install and uninstall
            // can be called repeatedly.
            autoClose.install(this);
        } else {
            autoClose.uninstall();
        }
    }

    public ProjectionViewer getSourceViewer() {
        return viewer;
    }

    public StyledText getTextWidget() {
        return viewer.getTextWidget();
    }

    public IDocument getDocument() {
        return document;
    }

    public Menu getContextMenu() {
        return contextMenu;
    }

    public AnalysisService getService() {
        return service;
    }

    public void setService(AnalysisService service) {
        this.service = service;
        // Rebuilds partitions, colours, comment syntax and indenting for the new language.
        configure();
    }

    public String getText() {
        return document.get();
    }

    public void setText(String text) {
        document.set(text);
    }

    /** Sets the text as the unmodified base that undo starts from. */
    public void loadText(String text) {
        setText(text);
        // Resetting after the set means the loaded text itself can't be undone away.
        setModified(false);
    }

    /** Replaces the whole text as one undoable change; with select the new text is selected. */
    public void replaceText(String text, boolean select) {
        // Read before the set, then clamped: caret 50 with a new text of 20 characters ends at 20.
        int caret = getTextWidget().getCaretOffset();
        document.set(text);
        if (select) {
            select(0, text.length());
        } else {
            getTextWidget().setCaretOffset(Math.min(caret, text.length()));
        }
    }

    public void clear() {
        document.set("");
    }

    /** False makes the current text the base: the undo history is cleared. */
    public void setModified(boolean modified) {
        // Only false has an effect, and only when the viewer has an undo manager; true leaves the
        // history as it is.
        if (!modified && viewer.getUndoManager() != null) {
            viewer.getUndoManager().reset();
        }
    }

    public void addModifyListener(ModifyListener listener) {
        getTextWidget().addModifyListener(listener);
    }

    /** Selects from start to end and scrolls it into view. */
    public void select(int start, int end) {
        // Turns the end offset into a length: select(3, 10) selects 7 characters from 3.
        viewer.setSelectedRange(start, end - start);
        viewer.revealRange(start, end - start);
    }

    public int[] getSelectionRanges() {
        return getTextWidget().getSelectionRanges();
    }

    public void setSelectionRanges(int[] ranges) {
        getTextWidget().setSelectionRanges(ranges);
    }

    public void setEditable(boolean editable) {
        viewer.setEditable(editable);
    }

    public boolean isWordWrap() {
        return getTextWidget().getWordWrap();
    }

    public int getLineHeight() {
        return getTextWidget().getLineHeight();
    }

    public void setTabWidth(int width) {
        getTextWidget().setTabs(width);
    }

    /** JSON and JavaScript lines keep the indent of the line before; SQL lines do not. */
    public boolean isAutoIndentEnabled() {
        return service == AnalysisService.JAVA_JSON;
    }

    /** Colours by language, or plain text while off. */
    public void setHighlighting(boolean on) {
        // A repeated call with the same value returns early, so the reconciler is never installed
        // twice.
        if (on == highlighting) {
            return;
        }
        highlighting = on;
        if (on) {
            reconciler.install(viewer);
            // Installing does not repaint text already shown, so the presentation is invalidated
            // to recolour it now.
            viewer.invalidateTextPresentation();
        } else {
            reconciler.uninstall();
            // Uninstalling only stops future repairs; clearing the style ranges removes colours
            // already painted.
            getTextWidget().setStyleRanges(new StyleRange[0]);
        }
    }

    public void suspendHighlighting() {
        setHighlighting(false);
    }

    public void resumeHighlighting() {
        setHighlighting(true);
    }

    public IContentAssistProcessor getContentAssistProcessor() {
        return assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
    }

    public void setContentAssistProcessor(IContentAssistProcessor processor) {
        assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
    }

    /** Gives the characters from start to end the background colour. */
    public void highlightRange(Color color, int start, int end) {
        // An existing style at start is reused so foreground and font style keep, with only start,
        // length and background overwritten; start 4, end 9 gives length 5.
        StyleRange range = getTextWidget().getStyleRangeAtOffset(start);
        if (range == null) {
            range = new StyleRange();
        }
        range.start = start;
        range.length = end - start;
        range.background = color;
        getTextWidget().setStyleRange(range);
    }

    /** Removes the background colour of the character at the offset. */
    public void clearHighlight(StyledText text, int offset) {
        StyleRange range = text.getStyleRangeAtOffset(offset);
        if (range != null) {
            range.background = null;
            text.setStyleRange(range);
        }
    }

    public int getSegmentIndex(int offset) {
        int index = 0;
        // Counts the starts at or before the offset, so segmentStarts must be ascending. With
        // starts [10, 25], offset 9 gives 0, offset 10 gives 1, offset 30 gives 2.
        while (index < segmentStarts.size() && segmentStarts.get(index) <= offset) {
            index++;
        }
        return index;
    }

    public int getSegmentStart(int segment) {
        // Segment 0 begins at 0; segment n begins at segmentStarts[n-1].
        return segment == 0 ? 0 : segmentStarts.get(segment - 1);
    }

    public int getSegmentEnd(int segment) {
        // The last segment ends at the document length: with starts [10, 25], segment 1 is 10 to
        // 25 and segment 2 is 25 to the end.
        return segment < segmentStarts.size() ? segmentStarts.get(segment) : document.getLength();
    }

    /** Shows the message above the text; a key shows one message at a time. */
    public void showMessage(MessageKey key, String message) {
        // A second message for the same key reuses the label and replaces its text.
        Label label = messages.computeIfAbsent(key, k -> new Label(this, SWT.WRAP));
        label.setText(message);
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The label goes before the viewer in layout order, so it appears above the text;
        // layout(true) then makes room for it.
        label.moveAbove(viewer.getControl());
        layout(true);
    }

    public void hideMessage(MessageKey key) {
        Label label = messages.remove(key);
        if (label != null) {
            // Disposing and laying out again gives the label's space back to the text.
            label.dispose();
            layout(true);
        }
    }
}
