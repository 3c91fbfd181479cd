/*
 * Lists the five outcomes of comparing one document by key, each with a short label, a
 * one-sentence description and a colour. DiffLegendDialog shows the label and description next to
 * a swatch of the colour.
 */
package t3.compare.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * How a document of the source compares with the document of the same key in the target.
 */
public enum DiffStatus {
    NO_DIFF("Equal", "The documents are equal.", new RGB(255, 255, 255)),
    DIFFERING("Differing", "The documents have different values in compared fields.", new RGB(255, 226, 180)),
    MATCH_FIELDS("Equal in compared fields", "The documents differ only in fields that are not compared.", new RGB(222, 240, 255)),
    SOURCE_ONLY("Source only", "The document exists only in the source.", new RGB(214, 245, 214)),
    TARGET_ONLY("Target only", "The document exists only in the target.", new RGB(255, 214, 214));

    private final String label;
    private final String description;
    /**
     * The colour is held as a plain RGB value rather than an SWT Color, so the enum holds no
     * display resource; a user such as DiffLegendDialog creates and disposes its own Color from
     * it.
     */
    private final RGB color;

    DiffStatus(String label, String description, RGB color) {
        this.label = label;
        this.description = description;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public RGB getColor() {
        return color;
    }
}
