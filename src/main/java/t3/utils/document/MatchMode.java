package t3.utils.document;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.RGB;

/**
 * How a field of a compared document matches the other side.
 */
public enum MatchMode
{
    IDENTICAL(new RGB(0, 0, 0)),
    DIFFERENT(new RGB(204, 102, 0)),
    LEFT_ONLY(new RGB(0, 102, 204)),
    RIGHT_ONLY(new RGB(0, 153, 51));

    /** The modes of fields present in only one of the documents. */
    public static final Set<MatchMode> ONE_SIDE_ONLY = EnumSet.of(LEFT_ONLY, RIGHT_ONLY);

    private final RGB rgb;

    MatchMode(RGB rgb)
    {
        this.rgb = rgb;
    }

    /**
     * Registers each mode's colour in the JFace colour registry as "MatchMode.<name>", so views can
     * look it up by mode.
     */
    public static void initColours()
    {
        for (MatchMode mode : values())
        {
            JFaceResources.getColorRegistry().put("MatchMode." + mode.name(), mode.rgb);
        }
    }
}
