/*
 * Minimal ViewerElement that shows one fixed text and carries an ExportUnitItem as its payload.
 * The same text serves as the name, the plain text and the styled text. Help, icon, secondary,
 * detail and placeholder values are null, and the styled detail is an empty StyledString. The
 * element is always a leaf and never a group, and it keeps the interface's no-children defaults.
 */
package t3.utils.export.incremental;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.export.gui.incremental.ExportUnitItem;

public class ResumePointElement implements ViewerElement
{
    private String text;
    private ExportUnitItem data;

    public ResumePointElement(String text, ExportUnitItem data)
    {
        this.text = text;
        this.data = data;
    }


    public String getName()
    {
        return this.text;
    }

    @Override
    public String getText()
    {
        return this.text;
    }

    @Override
    public StyledString getStyledText()
    {
        return new StyledString(this.text);
    }

    @Override
    public String getHelpText()
    {
        return null;
    }

    @Override
    public String getIconKey()
    {
        return null;
    }

    @Override
    public String getSecondaryText()
    {
        return null;
    }

    @Override
    public String getDetailText()
    {
        return null;
    }

    @Override
    public StyledString getStyledDetail()
    {
        return new StyledString();
    }

    @Override
    public String getPlaceholder()
    {
        return null;
    }

    public ExportUnitItem getData()
    {
        return this.data;
    }

    @Override
    public boolean isGroup()
    {
        return false;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

}
