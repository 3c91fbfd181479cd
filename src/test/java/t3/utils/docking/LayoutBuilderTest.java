package t3.utils.docking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.junit.jupiter.api.Test;

class LayoutBuilderTest {

    @Test
    void defaultValueKeepsTheCurrentSetting() {
        GridLayout layout = LayoutBuilder.fillDefaults().margins(8, SWT.DEFAULT).spacing(SWT.DEFAULT, 10).columns(3).build();
        assertArrayEquals(new int[] { 8, 0, 5, 10, 3 },
                new int[] { layout.marginWidth, layout.marginHeight, layout.horizontalSpacing, layout.verticalSpacing, layout.numColumns });
    }

    @Test
    void createFillsItsCellAndSwtDefaultsDoesNot() {
        GridData fill = LayoutDataBuilder.create().grab(true, false).span(2, 1).build();
        GridData plain = LayoutDataBuilder.swtDefaults().build();
        assertArrayEquals(new int[] { SWT.FILL, SWT.FILL, 2 }, new int[] { fill.horizontalAlignment, fill.verticalAlignment, fill.horizontalSpan });
        assertEquals(SWT.BEGINNING, plain.horizontalAlignment);
    }

    @Test
    void savedTabColourSurvivesTheIntRoundTrip() {
        assertEquals(new RGB(18, 52, 86), WidgetUtils.toRGB(WidgetUtils.toInt(new RGB(18, 52, 86))));
    }
}
