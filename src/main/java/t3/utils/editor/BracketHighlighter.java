/*
 * Shows bracket matching in an editor by reacting to caret moves. install attaches listeners to
 * the editor's text widget and viewer, and each caret move calls highlightAt, which looks for a
 * bracket right at or right before the caret, finds its partner and paints both characters. The
 * two painted offsets are kept in fields so that the next caret move, a selection change or
 * uninstall can clear them first. The body of highlightAt runs through WidgetUtils.runSynchronized
 * with a private lock object.
 */
package t3.utils.editor;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.TextUtils2;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;

/**
 * Bracket highlighting service that triggers on the caret's position.
 */
public class BracketHighlighter {

    HighlightableEditor editor = null;
    /**
     * Document offset of the painted bracket at the caret, or -1 when none is painted;
     * clearHighlights resets it only after clearing an offset that still lies inside the document.
     */
    private int highlightOffset = -1;
    /**
     * Offset of the painted partner bracket, with the same -1 convention as highlightOffset.
     */
    private int matchOffset = -1;
    private final Color matchColor;
    private final Color unmatchedColor;
    /**
     * Monitor object passed to WidgetUtils.runSynchronized in highlightAt.
     */
    private final Object lock = new Object();

    private final CaretListener caretListener;
    private final FocusListener focusListener;
    private final ISelectionChangedListener selectionListener;
    private final DisposeListener disposeListener;

    /**
     * Open and close characters that highlightAt checks in this order; index 0 is the opener and
     * index 1 the closer.
     */
    private static final char[][] BRACKET_PAIRS = new char[][]{
        new char[]{'{', '}'},
        new char[]{'(', ')'},
        new char[]{'[', ']'}
    };

    public BracketHighlighter() {
        matchColor = Theme.getColor("editor.bracket-highlight", new RGB(0x99, 0xCC, 0xFF));
        unmatchedColor = Theme.getColor("editor.unmatched-bracket-highlight", new RGB(0xFF, 0xDC, 0xDC));
        // Listeners are created once here, so install and uninstall add and remove the very same
        // instances; a caret move re-runs highlightAt at the new caret offset.
        caretListener = e -> highlightAt(e.caretOffset);
        focusListener = new EditorFocusListener(this);
        // Any selection change drops the highlights, in line with highlightAt, which paints
        // nothing while text is selected.
        selectionListener = e -> clearHighlights();
        disposeListener = e -> uninstall();
    }

    public void install(HighlightableEditor editor) {
        // Detaches from any previously installed editor first, so one highlighter serves at most
        // one editor at a time.
        uninstall();

        this.editor = editor;
        SourceViewer viewer = editor.getSourceViewer();

        viewer.getTextWidget().addCaretListener(caretListener);
        viewer.getTextWidget().addFocusListener(focusListener);
        viewer.addSelectionChangedListener(selectionListener);
        this.editor.addDisposeListener(disposeListener);
    }

    public void uninstall() {
        if (editor == null) {
            return;
        }

        this.clearHighlights();
        SourceViewer viewer = editor.getSourceViewer();
        viewer.getTextWidget().removeCaretListener(caretListener);
        viewer.getTextWidget().removeFocusListener(focusListener);
        viewer.removeSelectionChangedListener(selectionListener);
        // With the field cleared, later calls to uninstall and highlightAt return at once.
        editor = null;
    }

    /**
     * Removes the painted highlight at each stored offset that still lies inside the current
     * document and resets that offset to -1; an offset past the end, e.g. after text was deleted,
     * keeps its value. Returns without change when the text widget is missing or disposed.
     */
    public void clearHighlights() {
        SourceViewer viewer = editor.getSourceViewer();
        StyledText styledText = viewer.getTextWidget();

        if (styledText == null || styledText.isDisposed()) {
            return;
        }

        int docLength = editor.getDocument().getLength();

        if (highlightOffset >= 0 && highlightOffset < docLength) {
            editor.clearHighlight(styledText,highlightOffset);
            highlightOffset = -1;
        }

        if (matchOffset >= 0 && matchOffset < docLength) {
            editor.clearHighlight(styledText,matchOffset);
            matchOffset = -1;
        }
    }

    public void highlightAt(int __charOffset) {
        // Finds the bracket at or just before the offset and highlights it with its match.
        WidgetUtils.runSynchronized(lock, () -> {
            if (editor == null) { return; }
            if (editor.isDisposed()) { return; }
            StyledText styledText = ((SourceViewer) editor.getSourceViewer()).getTextWidget();

            if (styledText == null || styledText.isDisposed()) {
                return;
            }

            // With an active selection no brackets are painted, and existing ones are left for the
            // selection listener to clear.
            if (styledText.getSelectionCount() > 0) {
                return;
            }

            int docLength = styledText.getCharCount();

            // The caret may sit at docLength, after the last character, so only offsets above that
            // are rejected.
            if (__charOffset < 0 || __charOffset > docLength) {
                return;    // index out of bounds
            }

            // Old highlights are removed before searching, so a caret moving away from a bracket
            // leaves nothing painted.
            clearHighlights();

            // Determine the start of the partition containing this bracket.
            int part = editor.getSegmentIndex(__charOffset);
            // The search text runs from the start of the segment that holds the caret to the end
            // of the widget text, so indexes in it are relative to partOffset and are shifted back
            // before painting.
            int partOffset = editor.getSegmentStart(part);
            String txt = styledText.getText();

            if (partOffset < 0 || partOffset > txt.length()) {
                return;
            }

            String text = txt;

            if (partOffset != 0) {
                text = text.substring(partOffset);
            }

            int n = text.length();
            // Example: partOffset 10 and caret 12 give relativePos 2; if text.charAt(2) is '(' and
            // the search returns 4, highlightPair(12, 14) is called.
            int relativePos = __charOffset - partOffset;

            for (char[] charPair : BRACKET_PAIRS) {
                char openBracket = charPair[0];
                char closeBracket = charPair[1];
                // An opener counts only when it is the character just after the caret; the
                // relativePos < n check covers a caret at the very end.
                boolean open = (relativePos < n && text.charAt(relativePos) == openBracket);
                int matchOffset;

                if (open) {
                    // open bracket, find closer
                    matchOffset = TextUtils2.findMatchingBracket(relativePos, text);

                    if (matchOffset >= 0) {
                        // paint matched brackets
                        highlightPair(__charOffset, partOffset + matchOffset);
                    }

                }

                // A closer counts only when it is the character just before the caret, and
                // relativePos > 0 keeps a caret at the segment start from reading index -1. If
                // both checks succeed, as with the caret between ")(", the later highlightPair
                // call replaces the earlier pair because highlightPair clears first.
                boolean close = (relativePos > 0 && text.charAt(relativePos - 1) == closeBracket);

                if (close) {
                    // close bracket, find opener
                    matchOffset = __charOffset - 1;
                    // The closer's absolute offset is made segment-relative for the search, and
                    // the result is made absolute again below; e.g. caret 15 and partOffset 10
                    // search from index 4.
                    matchOffset = TextUtils2.findMatchingBracket(matchOffset - partOffset, text);

                    if (matchOffset >= 0) {
                        // paint matched brackets
                        highlightPair(__charOffset - 1, partOffset + matchOffset);
                    }
                }
            }
        });
    }

    /**
     * Paints the two given offsets and records them so clearHighlights can undo them later; a
     * negative offset is recorded but not painted.
     */
    private void highlightPair(int open, int close) {
        SourceViewer viewer = editor.getSourceViewer();
        StyledText styledText = viewer.getTextWidget();

        if (styledText == null || styledText.isDisposed()) {
            return;
        }

        // paint matched or unmatched pair
        Color color = (open >= 0 && close >= 0) ? matchColor : unmatchedColor;
        // Clears the previous pair while its offsets are still in the fields, before they are
        // overwritten.
        clearHighlights();
        highlightOffset = open;
        matchOffset = close;
        int[] offsets = {highlightOffset, matchOffset};

        for (int offset : offsets) {
            // guard against unmatched open or unmatched closer
            if (offset >= 0) {
                // Each highlight covers exactly one character, from offset to offset + 1.
                editor.highlightRange(color, offset, offset + 1);
            }
        }
    }
}
