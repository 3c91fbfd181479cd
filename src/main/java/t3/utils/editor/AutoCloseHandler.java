package t3.utils.editor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.VerifyEvent;

import t3.utils.docking.WidgetUtils;

public class AutoCloseHandler {

    private HighlightableEditor editor = null;
    private ProjectionViewer viewer;
    private StyledText textWidget;
    private boolean closingPending;

    private final VerifyKeyListener keyListener = this::handleVerifyKey;
    private final DisposeListener disposeListener = e -> uninstall();

    private static final Map pairMap = new PairMap();
    private static final List quoteChars = Arrays.asList("'", "\"", "`");

    public void install(HighlightableEditor editor) {
        uninstall();
        this.editor = editor;
        viewer = editor.getSourceViewer();
        textWidget = viewer.getTextWidget();
        textWidget.addVerifyKeyListener(keyListener);
        this.editor.addDisposeListener(disposeListener);
    }

    public void uninstall() {
        if (WidgetUtils.isDisposed(editor) || WidgetUtils.isDisposed(textWidget)) { return; }
        textWidget.removeVerifyKeyListener(keyListener);
        editor = null;
    }

    private boolean isProtectedAt(int caretOffset, String text) {
        if (caretOffset > 0 && text.charAt(caretOffset - 1) != '\n') {
            // At the very end of the text, check the last character instead.
            if (caretOffset == text.length()) {
                caretOffset--;
            }
        }

        return isProtectedOffset(caretOffset);
    }

    private boolean isProtectedOffset(int textOffset) {
        try {
            String partitionType = editor.getDocument().getPartition(textOffset).getType();

            return (partitionType.equals("__string_closed")
                || partitionType.equals("__singleline_comment")
                || partitionType.equals("__multiline_comment"));
        }
        catch (Exception ignored) {}

        return false;
    }

    private boolean isBalanced(String c, String text) {
        int positionsOutside = 0;

        for (int i = 0; i < text.length(); i++) {
            if (isProtectedOffset(i)) {
                continue;
            }

            String currentChar = String.valueOf(text.charAt(i));

            if (currentChar.equals(c)) {
                positionsOutside++;
            }
            else if (currentChar.equals(pairMap.get(c))) {
                if (positionsOutside == 0) {
                    return false;
                }
                positionsOutside--;
            }
        }

        return positionsOutside == 0;
    }

    private void handleVerifyKey(VerifyEvent e) {
        if (viewer == null
            || !viewer.isEditable()
            || !e.doit
            || e.character == '\u0000'
            || textWidget.getSelectionText().length() > 1) {

            return;
        }

        String insertedChar = String.valueOf(e.character);
        String text = textWidget.getText();
        int caretOffset = textWidget.getCaretOffset();
        boolean isBackspace = insertedChar.equals(String.valueOf('\b'));
        boolean caretProtected = isProtectedAt(caretOffset, text);
        String before, after;

        if (!isBackspace && caretProtected) {
            closingPending = false;
            return;
        }

        if (caretOffset > 0 && text.length() > caretOffset) {
            before = text.substring(caretOffset - 1, caretOffset);
            after = text.substring(caretOffset, caretOffset + 1);

            if (pairMap.containsKey(before) && ((String) pairMap.get(before)).equals(after)) {
                if (closingPending && ((String) pairMap.get(before)).equals(insertedChar)) {
                    textWidget.setCaretOffset(caretOffset + 1);
                    closingPending = false;
                    e.doit = false;
                    return;
                }

                closingPending = false;

                if (isBackspace
                    && caretProtected
                    && (isProtectedOffset(caretOffset - 2) || isProtectedOffset(caretOffset + 1) || !quoteChars.contains(before) || !quoteChars.contains(after))) {

                    // Don't allow other processing.
                    return;
                }

                // Backspace between a balanced pair removes both characters.
                if (isBackspace && isBalanced(before, text)) {
                    textWidget.setSelection(caretOffset - 1, caretOffset + 1);
                    return;
                }

                // Enter between a pair inserts the system default line separator.
                if (!editor.isAutoIndentEnabled() && insertedChar.equals(String.valueOf('\r'))) {
                    textWidget.insert(System.getProperty("line.separator"));
                    return;
                }
            }
        }

        closingPending = false;

        // Insert matching pair.
        if (pairMap.containsKey(insertedChar) && isBalanced(insertedChar, text)) {
            textWidget.insert(insertedChar + pairMap.get(insertedChar));
            textWidget.setCaretOffset(caretOffset + 1);
            closingPending = true;
            e.doit = false;
        }
    }
}
