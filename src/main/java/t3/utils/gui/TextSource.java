package t3.utils.gui;

import org.eclipse.swt.graphics.Point;

/**
 * Read access to a text shown by lines, as a StyledText gives it.
 */
public interface TextSource {
    int getCharCount();

    int getLineCount();

    int getLineStart(int lineIndex);

    String getTextRange(int start, int length);

    /** The first visible line and the line after the last visible one. */
    Point getVisibleRange();
}
