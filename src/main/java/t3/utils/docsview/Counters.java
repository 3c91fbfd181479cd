/*
 * Mutable tallies of rows, columns and lines, each starting at zero.
 */
package t3.utils.docsview;

public final class Counters {
    public int rowCount = 0;
    public int columnCount = 0;
    public int lineCount = 0;
}
