package t3.utils.bracket;

import java.util.Set;

/**
 * Scans text to look for paired elements that need some UI treatment in the editor.
 */
public interface PairFinder {

    /**
     * Given some text (opened in the editor), find pairs of things that need editor treatment.
     * @param text the text to search in
     * @return a set of positions indicating where the relevant pairs are.
     */
    Set findPairs(String text);
}
