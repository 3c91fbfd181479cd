/*
 * Extends the line number ruler so that the number of the caret line and of each line touched by
 * an error annotation is drawn in its own foreground color. On every redraw the set of error lines
 * is rebuilt from the parent ruler's annotation model, and paintLine checks that set and the caret
 * line for each number it draws. The caret line is set from outside, and a change posts a redraw;
 * the colors come in through setters.
 */
package t3.utils.editor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * A line number ruler column that draws the numbers of the caret line and of lines
 * covered by error annotations in their own colors.
 */
public class ErrorLineRuler extends LineNumberRulerColumn {

    /**
     * Line whose number gets the current-line color; starts at 0.
     */
    private int caretLine = 0;
    /**
     * Integer indexes of lines covered by non-deleted error annotations, as returned by
     * IDocument.getLineOfOffset; replaced as a whole by collectErrorLines.
     */
    private Set errorLines = Collections.emptySet();
    private Color currentLineColor = null;
    private Color errorLineColor = null;
    private Color caretErrorColor;

    public void setCaretLine(int caretLine) {
        // An unchanged line posts no redraw.
        if (caretLine == this.caretLine) { return; }
        this.caretLine = caretLine;
        this.postRedraw();
    }

    public int getCaretLine() {
        return caretLine;
    }

    @Override
    public void redraw() {
        // Error lines are recomputed before painting so the colors follow the latest annotations.
        collectErrorLines();
        super.redraw();
    }

    public void update() {
        this.postRedraw();
    }

    @Override
    protected int computeNumberOfDigits() {
        CompositeRuler parent = this.getParentRuler();
        IDocument doc = null;
        int lines = 0;

        if (parent != null && parent.getTextViewer() != null) {
            doc = parent.getTextViewer().getDocument();
        }

        if (doc != null) {
            lines = doc.getNumberOfLines();
        }

        int digits = 1;

        while (lines > (Math.pow(10, digits) - 1)) {
            digits++;
        }

        // Digits needed for the line count, plus one; e.g. for 100 lines, 100 > 9 gives 2, 100 >
        // 99 gives 3, 100 > 999 fails, so 4 is returned. A missing or empty document counts as 0
        // lines and returns 2.
        return digits + 1;
    }

    private void collectErrorLines() {
        IAnnotationModel model;
        IDocument doc;
        CompositeRuler parentRuler = getParentRuler();

        if (parentRuler == null) {
            return;
        }

        model = parentRuler.getModel();
        doc = parentRuler.getTextViewer().getDocument();

        // Without a model or document, the previous set of error lines stays in place.
        if (model == null || doc == null) {
            return;
        }

        HashSet set = new HashSet<>();

        model.getAnnotationIterator().forEachRemaining(a -> {

            if (a.isMarkedDeleted()) {
                return;
            }

            if (ErrorAnnotation.errorType.equals(a.getType())) {
                try {
                    Position pos = model.getPosition(a);
                    int startLine = doc.getLineOfOffset(pos.offset);
                    // The last covered character is offset + length - 1, so a span ending exactly
                    // at a line start does not mark that next line, and a zero length uses the
                    // offset itself. E.g. offset 10 and length 5 mark the lines of offsets 10
                    // through 14.
                    int endLine = doc.getLineOfOffset(pos.offset + Math.max(pos.length - 1, 0));

                    for (int i = startLine; i <= endLine; i++) {
                        set.add(i);
                    }
                }
                catch (BadLocationException ignored) {}
            }
        });

        errorLines = set;
    }

    public void setCurrentLineColor(Color color) {
        currentLineColor = color;
    }

    public void setErrorLineColor(Color color) {
        errorLineColor = color;
    }

    public void setCaretErrorColor(Color color) {
        caretErrorColor = color;
    }

    @Override
    protected void paintLine(int line, int x, int y, GC gc, Display display) {
        Color color = null;
        Color oldForeground = null;

        if (line == caretLine) {
            color = currentLineColor;
        }

        // Error coloring takes precedence over the caret color, and caretErrorColor, when set,
        // takes precedence over both on a caret line that has an error.
        if (errorLines.contains(line)) {
            color = errorLineColor;

            if (line == caretLine && caretErrorColor != null) {
                color = caretErrorColor;
            }
        }

        if (color != null) {
            oldForeground = gc.getForeground();
            gc.setForeground(color);
        }

        super.paintLine(line, x, y, gc, display);

        // Restoring the previous foreground keeps the color from carrying over to the next painted
        // number.
        if (color != null) {
            gc.setForeground(oldForeground);
        }
    }
}
