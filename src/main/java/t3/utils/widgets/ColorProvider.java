package t3.utils.widgets;

import org.eclipse.swt.graphics.Color;

/**
 * Tab content that gives the colour its tab is marked with; null for none.
 */
public interface ColorProvider {

    Color getColor();
}
