/*
 * Ties the text widget's focus to BracketHighlighter: gaining focus highlights at the current
 * caret, and losing it clears the highlights. It reads the highlighter's editor field, so it
 * relies on the highlighter being installed.
 */
package t3.utils.editor;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

class EditorFocusListener implements FocusListener {
    final BracketHighlighter highlighter;

    EditorFocusListener(BracketHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    @Override
    public void focusGained(FocusEvent e) {
        SourceViewer viewer = highlighter.editor.getSourceViewer();
        highlighter.highlightAt(viewer.getTextWidget().getCaretOffset());
    }

    @Override
    public void focusLost(FocusEvent e) {
        highlighter.clearHighlights();
    }
}
