/*
 * Holds the possible export sources plus one switch per scope; each switch defaults to false, and
 * each source stays null until something assigns it.
 */
package t3.utils.export.dialog;

import java.util.function.Supplier;

import t3.utils.export.source.ExportSource;

public class ExportOptions {

    public ExportSource collectionSource;
    public ExportSource querySource;
    public ExportSource cursorSource;
    public ExportSource selectionSource;

    public Supplier<Boolean> enabledEntireCollection = () -> false;
    public Supplier<Boolean> enabledQuery = () -> false;
    public Supplier<Boolean> enabledCurrentCursor = () -> false;
    public Supplier<Boolean> enabledSelectedDocs = () -> false;

}
