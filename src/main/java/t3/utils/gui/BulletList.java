/*
 * Lays the items out in a two-column grid: a "•" label in the left column and the item's own
 * control in the right, one row per item in list order. The grid takes the parent's full width,
 * sits at the top and has no side margin, so bullets line up with the parent's edge.
 */
package t3.utils.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A list of bullet points, each a "•" beside its item's wrapping content.
 */
public final class BulletList {

    private BulletList() {
    }

    public static Composite create(Composite parent, List<BulletItem> items) {
        Composite list = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        list.setLayout(layout);
        list.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        for (BulletItem item : items) {
            Label bullet = new Label(list, SWT.NONE);
            bullet.setText("\u2022");
            bullet.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
            // Each item gets a fresh GridData, and the width hint gives wrapping controls a width
            // to wrap at rather than growing into one long line.
            data.widthHint = 400;
            item.create(list, data);
        }
        return list;
    }
}
