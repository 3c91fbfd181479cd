/*
 * Builds a unit's display label from its ScriptSource as a path of root, primary and secondary
 * names joined by " > ", in both plain and styled form. Each name and style is read from the
 * source on every call rather than stored.
 */
package t3.eldanex.gui.script.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.TextUtils2;
import t3.utils.export.ExportDescribable;
import t3.utils.export.source.ScriptSource;

public class UnitSourceLabel implements ExportDescribable {
    private final ScriptSource Rz;

    public UnitSourceLabel(ScriptSource source) {
        this.Rz = source;
    }

    /**
     * The secondary name is added only after a non-blank primary name. For root "db", primary
     * "users" and a blank secondary this gives "db > users"; with a blank primary, any secondary
     * is ignored and the result is just "db".
     */
    @Override // t3.utils.export.ExportDescribable
    public String describe() {
        StringBuilder desc = new StringBuilder(getRootName());
        if (StringUtils.isNotBlank(getPrimaryName())) {
            desc.append(" > ").append(getPrimaryName());
            if (StringUtils.isNotBlank(getSecondaryName())) {
                desc.append(" > ").append(getSecondaryName());
            }
        }
        return desc.toString();
    }

    /**
     * Follows the same rule as describe, but the primary and secondary names carry the source's
     * styles, while the root and the separators stay unstyled.
     */
    @Override // t3.utils.export.ExportDescribable
    public StyledString toStyledString() {
        StyledString desc = new StyledString(getRootName());
        if (StringUtils.isNotBlank(getPrimaryName())) {
            desc.append(" > ").append(TextUtils2.styled(getPrimaryName(), getPrimaryStyle()));
            if (StringUtils.isNotBlank(getSecondaryName())) {
                desc.append(" > ").append(TextUtils2.styled(getSecondaryName(), getSecondaryStyle()));
            }
        }
        return desc;
    }

    @Override // t3.utils.export.ExportDescribable
    public String getPrimaryName() {
        return this.Rz.getPrimaryElement();
    }

    @Override // t3.utils.export.ExportDescribable
    public String getSecondaryName() {
        return this.Rz.getSecondaryElement();
    }

    @Override // t3.utils.export.ExportDescribable
    public String getPrimaryStyle() {
        return this.Rz.getPrimaryStyle();
    }

    @Override // t3.utils.export.ExportDescribable
    public String getSecondaryStyle() {
        return this.Rz.getSecondaryStyle();
    }

    @Override // t3.utils.export.ExportDescribable
    public String getRootName() {
        return this.Rz.getRootName();
    }
}
