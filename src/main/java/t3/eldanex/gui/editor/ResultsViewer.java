package t3.eldanex.gui.editor;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

/**
 * Shell output text, optionally followed by a prompt and an input region at the end: only the
 * input region can be edited. Output lines longer than 64000 characters are truncated.
 */
public class ResultsViewer extends HighlightableEditor {

    private static final int MAX_LINE = 64000;

    private final Label header;
    private final Label footer;
    private int outputEnd;
    private int outputStart;
    private String prompt;

    public ResultsViewer(Composite parent, int style) {
        super(parent, style, AnalysisService.JAVA_JSON, 10);
        header = new Label(this, SWT.NONE);
        header.setText("Shell output");
        header.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        header.moveAbove(null);
        footer = new Label(this, SWT.NONE);
        footer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        setEditable(false);
        getTextWidget().addVerifyListener(e -> e.doit = isInputReady() && e.start >= getRegionStart());
    }

    public ProjectionViewer getTextViewer() {
        return getSourceViewer();
    }

    public void setHeaderVisible(boolean visible) {
        show(header, visible);
    }

    public void setFooterVisible(boolean visible) {
        show(footer, visible);
    }

    private void show(Label label, boolean visible) {
        label.setVisible(visible);
        ((org.eclipse.swt.layout.GridData) label.getLayoutData()).exclude = !visible;
        layout(true);
    }

    /** "welcome" text is highlighted as script, shell "output" is shown plain. */
    public void setStyle(String style) {
        setHighlighting(!"output".equals(style));
    }

    public void setContentType(String type) {
        setStyle(type);
    }

    /** Adds the lines to the output; true when a line had to be truncated. */
    public boolean appendLines(List lines, boolean reveal) {
        StringBuilder text = new StringBuilder();
        boolean truncated = false;
        for (Object line : lines) {
            String value = String.valueOf(line);
            if (value.length() > MAX_LINE) {
                value = value.substring(0, MAX_LINE);
                truncated = true;
            }
            text.append(value).append('\n');
        }
        writeText(text.toString(), reveal);
        return truncated;
    }

    /** Adds result lines; the first batch of a run starts on a fresh line. */
    public boolean appendResults(List results, boolean first) {
        if (first && outputEnd > 0) {
            appendSeparator("\n");
        }
        return appendLines(results, true);
    }

    public void setResults(List results) {
        clearOutput();
        appendLines(results, false);
    }

    /** Adds the separator unless the output is empty. */
    public void appendSeparator(String separator) {
        if (outputEnd > 0) {
            appendText(separator);
        }
    }

    public void appendText(String text) {
        writeText(text, false);
    }

    public void appendText(String text, boolean reveal) {
        writeText(text, reveal);
    }

    /** Inserts the text at the end of the output, before any prompt; with reveal it is scrolled to. */
    public void writeText(String text, boolean reveal) {
        outputStart = outputEnd;
        replace(outputEnd, 0, text);
        outputEnd += text.length();
        footer.setText(getTextWidget().getLineCount() + " lines");
        if (reveal) {
            getSourceViewer().revealRange(outputEnd, 0);
        }
    }

    /** Shows the prompt after the output and opens an empty input region behind it. */
    public void setPrompt(String prompt) {
        replace(outputEnd, getDocument().getLength() - outputEnd, prompt);
        this.prompt = prompt;
        setEditable(true);
    }

    private void replace(int offset, int length, String text) {
        try {
            getDocument().replace(offset, length, text);
        } catch (BadLocationException e) {
            Logger.error(e);
        }
    }

    /** Removes the output, keeping prompt and input. */
    public void clearOutput() {
        replace(0, outputEnd, "");
        outputEnd = 0;
        outputStart = 0;
    }

    /** Removes everything, including the prompt. */
    public void clearAll() {
        prompt = null;
        reset();
        setEditable(false);
    }

    /** Removes output and input; a prompt stays. */
    public void reset() {
        outputEnd = 0;
        outputStart = 0;
        setText(prompt == null ? "" : prompt);
    }

    public boolean isInputReady() {
        return prompt != null;
    }

    public int getOutputStart() {
        return outputStart;
    }

    public int getRegionStart() {
        return prompt == null ? -1 : outputEnd + prompt.length();
    }

    public int getRegionEnd() {
        return prompt == null ? -1 : getDocument().getLength();
    }

    public String getInput() {
        return prompt == null ? "" : getText().substring(getRegionStart());
    }

    /** Replaces the input region's text. */
    public void setInput(String text) {
        if (prompt != null) {
            replace(getRegionStart(), getDocument().getLength() - getRegionStart(), text);
        }
    }

    public int getCaretOffset() {
        return getTextWidget().getCaretOffset();
    }

    public int getSelectionEnd() {
        return getTextWidget().getSelection().y;
    }

    public void moveCaret(int offset, boolean reveal) {
        StyledText text = getTextWidget();
        text.setCaretOffset(Math.min(offset, text.getCharCount()));
        if (reveal) {
            text.showSelection();
        }
    }

    public boolean isCaretAtLineStart() {
        StyledText text = getTextWidget();
        return text.getOffsetAtLine(text.getLineAtOffset(getCaretOffset())) == getCaretOffset();
    }

    public boolean isCaretAtEnd() {
        return getCaretOffset() == getTextWidget().getCharCount();
    }

    /** True while the caret is on the first line of the input, where up goes back in history. */
    public boolean canGoOlder() {
        StyledText text = getTextWidget();
        return isInputReady() && text.getLineAtOffset(getCaretOffset()) == text.getLineAtOffset(getRegionStart());
    }

    public boolean canGoNewer() {
        StyledText text = getTextWidget();
        return isInputReady() && text.getLineAtOffset(getCaretOffset()) == text.getLineCount() - 1;
    }

    /** Gives the characters from start to end the text colour. */
    public void colorRange(Color color, int start, int end) {
        StyleRange range = new StyleRange(start, end - start, color, null);
        getTextWidget().setStyleRange(range);
    }

    /** Off clears the undo history, so undo can't reach text from before. */
    public void setUndoTracking(boolean tracking) {
        if (!tracking && getSourceViewer().getUndoManager() != null) {
            getSourceViewer().getUndoManager().reset();
        }
    }
}
