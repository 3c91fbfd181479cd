/*
 * Adapts a plain ILabelProvider to IStyledLabelProvider so it can be used where a styled cell
 * label provider is required. The text and image come straight from the wrapped provider.
 */
package t3.utils.opentree;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Gives a plain label provider's text and image to a styled cell label provider.
 */
public class LabelProviderWrapper extends BaseLabelProvider implements IStyledLabelProvider {

    private final ILabelProvider provider;

    public LabelProviderWrapper(ILabelProvider provider) {
        this.provider = provider;
    }

    @Override
    public StyledString getStyledText(Object element) {
        String text = provider.getText(element);
        // A null text becomes an empty styled string, so the cell shows blank and no StyledString
        // is built from null.
        return new StyledString(text == null ? "" : text);
    }

    @Override
    public Image getImage(Object element) {
        return provider.getImage(element);
    }
}
