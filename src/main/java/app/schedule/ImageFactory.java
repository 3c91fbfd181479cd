package app.schedule;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * The layout of a task tree: filling its cell, with a preferred size (0 for none) and indent.
 */
public final class ImageFactory {

	private ImageFactory() {
	}

	public static GridData create(int width, int height, int indent) {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = width > 0 ? width : SWT.DEFAULT;
		data.heightHint = height > 0 ? height : SWT.DEFAULT;
		data.horizontalIndent = indent;
		return data;
	}
}
