package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;

/**
 * Word-wise moves and selections in a query editor; a word is a run of letters, digits, '_', '$'
 * and '.', so "address.city" counts as one word.
 */
class QueryEditorHelper {

    private final StyledText editor;

    QueryEditorHelper(final StyledText editor) {
        this.editor = editor;
    }

    private static boolean isWordChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }

    private int nextWordEnd(final int from) {
        final String text = editor.getText();
        int i = from;
        while (i < text.length() && !isWordChar(text.charAt(i))) {
            i++;
        }
        while (i < text.length() && isWordChar(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private int previousWordStart(final int from) {
        final String text = editor.getText();
        int i = from;
        while (i > 0 && !isWordChar(text.charAt(i - 1))) {
            i--;
        }
        while (i > 0 && isWordChar(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /** Selects the word under the caret. */
    void selectWordAt() {
        final int caret = editor.getCaretOffset();
        final String text = editor.getText();
        final int start = caret < text.length() && isWordChar(text.charAt(caret)) ? previousWordStart(caret + 1) : previousWordStart(caret);
        editor.setSelection(start, nextWordEnd(start));
    }

    void moveNextWord() {
        editor.setSelection(nextWordEnd(editor.getCaretOffset()));
    }

    void movePreviousWord() {
        editor.setSelection(previousWordStart(editor.getCaretOffset()));
    }

    /** Extends the selection to the end of the next word, keeping its anchor. */
    void selectNextWord() {
        final int anchor = editor.getSelection().x == editor.getCaretOffset() ? editor.getSelection().y : editor.getSelection().x;
        editor.setSelection(anchor, nextWordEnd(editor.getCaretOffset()));
    }

    void selectPreviousWord() {
        final int anchor = editor.getSelection().x == editor.getCaretOffset() ? editor.getSelection().y : editor.getSelection().x;
        editor.setSelection(anchor, previousWordStart(editor.getCaretOffset()));
    }
}
