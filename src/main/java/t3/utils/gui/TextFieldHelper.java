/*
 * Records each change of a StyledText as an edit on an undo stack and replays edits backwards or
 * forwards from key presses or calls. The helper stores itself in the widget's data under its
 * class name, so of and install return the existing helper and add the listeners only once per
 * widget. Each replay applies an edit's inverse and pushes that inverse onto the opposite stack,
 * while the replaying flag keeps the replayed change from being recorded as a new edit.
 */
package t3.utils.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.StyledText;

/**
 * Undo and redo (Ctrl/Cmd+Z, Ctrl/Cmd+Y or Shift+Ctrl/Cmd+Z) for a StyledText.
 */
public final class TextFieldHelper {

    private static final String KEY = TextFieldHelper.class.getName();

    private final StyledText text;
    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();
    private boolean replaying;

    private record Edit(int start, String removed, String inserted) {
    }

    private TextFieldHelper(StyledText text) {
        this.text = text;
        text.setData(KEY, this);
        text.addExtendedModifyListener(this::modified);
        text.addListener(SWT.KeyDown, e -> {
            // MOD1 is Ctrl, or Cmd on macOS; Y or Shift+Z redoes, plain Z undoes, and doit false
            // keeps the widget from also handling the key.
            if ((e.stateMask & SWT.MOD1) != 0 && (e.keyCode == 'z' || e.keyCode == 'y')) {
                if (e.keyCode == 'y' || (e.stateMask & SWT.SHIFT) != 0) {
                    replay(redo, undo);
                } else {
                    replay(undo, redo);
                }
                e.doit = false;
            }
        });
    }

    /** Adds undo and redo to the text, once. */
    public static TextFieldHelper install(StyledText text) {
        return of(text);
    }

    public static TextFieldHelper of(StyledText text) {
        Object helper = text.getData(KEY);
        return helper instanceof TextFieldHelper h ? h : new TextFieldHelper(text);
    }

    /** Forgets the edits made so far, so that undo cannot bring back older text. */
    public void resetUndoHistory() {
        undo.clear();
        redo.clear();
    }

    public void undo() {
        replay(undo, redo);
    }

    public void redo() {
        replay(redo, undo);
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    private void modified(ExtendedModifyEvent e) {
        if (!replaying) {
            // The inserted text is read back from the widget over the changed range. A new edit
            // clears the redo stack, whose entries no longer match the text.
            undo.push(new Edit(e.start, e.replacedText, text.getTextRange(e.start, e.length)));
            redo.clear();
        }
    }

    private void replay(Deque<Edit> from, Deque<Edit> to) {
        Edit edit = from.poll();
        if (edit == null) {
            return;
        }
        replaying = true;
        try {
            // Typing "ab" at offset 5 records Edit(5, "", "ab"); undo replaces 2 characters at 5
            // with "", puts the caret at 5 and pushes Edit(5, "ab", "") for redo, which restores
            // "ab" with the caret at 7.
            text.replaceTextRange(edit.start(), edit.inserted().length(), edit.removed());
            text.setCaretOffset(edit.start() + edit.removed().length());
        } finally {
            replaying = false;
        }
        to.push(new Edit(edit.start(), edit.inserted(), edit.removed()));
    }
}
