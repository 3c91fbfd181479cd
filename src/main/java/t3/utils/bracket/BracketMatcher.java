/*
 * Finds multi-line bracket pairs in plain text. For each pair it returns a region from the start
 * of the opener's line to the line break after the closer, for use as editor markers. findPairs
 * first calls indexComments to record where string literals and comments start and end. It then
 * walks the text once, jumping over those ranges, and matches openers to closers with a stack. The
 * range maps are fields of the single shared instance and are rebuilt on every findPairs call.
 */
package t3.utils.bracket;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.text.Position;

/**
 * Utility to index all bracket pairs in a document for easy marker displays in the editor.
 */
public class BracketMatcher implements PairFinder {
    private static BracketMatcher instance;

    /**
     * Only braces and square brackets are paired. Keys and values are boxed Characters, so
     * isOpener and isCloser autobox their char argument.
     */
    private static final Map closerByOpener = ImmutableMap.of(
        '{', '}',
        '[', ']'
    );

    /**
     * Matches of these patterns become ranges that findPairs jumps over. The string pattern's '.'
     * does not match line breaks, so a literal never spans lines, while the block comment pattern
     * uses [\s\S] to span them.
     */
    private static final Pattern stringPattern = Pattern.compile("\".*?\"");
    private static final Pattern lineCommentPattern = Pattern.compile("//.*?\n");
    private static final Pattern blockCommentPattern = Pattern.compile("/\\*[\\s\\S]*?\\*/");

    /**
     * Each map goes from a match's start offset to its exclusive end offset. A lookup jumps past a
     * range only when the walk lands exactly on its start.
     */
    private Map stringRanges;
    private Map lineCommentRanges;
    private Map blockCommentRanges;

    private BracketMatcher() {}

    public static BracketMatcher getInstance() {
        if (instance == null) {
            instance = new BracketMatcher();
        }

        return instance;
    }

    /**
     * Update internal maps of where things can be safely ignored in
     * the text (ranges of strings and commented text). These ranges will
     * tell us how to jump around to index the rest of the text.
     */
    private void indexComments(String text) {
        Matcher stringMatcher = stringPattern.matcher(text);
        Matcher lineMatcher = lineCommentPattern.matcher(text);
        Matcher blockMatcher = blockCommentPattern.matcher(text);

        stringRanges = new HashMap<>();
        lineCommentRanges = new HashMap<>();
        blockCommentRanges = new HashMap<>();

        while (stringMatcher.find()) {
            stringRanges.put(stringMatcher.start(), stringMatcher.end());
        }

        while (lineMatcher.find()) {
            lineCommentRanges.put(lineMatcher.start(), lineMatcher.end());
        }

        while (blockMatcher.find()) {
            blockCommentRanges.put(blockMatcher.start(), blockMatcher.end());
        }
    }

    private boolean isOpener(char c) {
        return closerByOpener.containsKey(c);
    }

    private boolean isCloser(char c) {
        return closerByOpener.containsValue(c);
    }

    /**
     * Returns the offset of the line break that ends the closer's line. It returns -1 if anything
     * other than spaces, tabs, commas, closers or carriage returns follows the closer on that
     * line. Running off the end of the text yields the last index; for example, "}\n" with start 0
     * gives 1.
     */
    private int findLineEndAfter(String text, int start) {
        Map skipMap = new HashMap<>();
        skipMap.putAll(lineCommentRanges);
        skipMap.putAll(blockCommentRanges);

        int pos = start;

        for (; pos < text.length(); ) {
            char c = text.charAt(pos);

            if (c == ' ' || c == '\t' || c == ',' || isCloser(c) || c == '\r') {
                pos = (int) skipMap.getOrDefault(pos, pos + 1);
            }
            else if (c == '\n') {
                break;
            }
            else {
                return -1;
            }
        }

        return Math.min(pos, text.length() - 1);
    }

    public Set findPairs(String text) {
        Map pairs = new HashMap<>();

        if (text != null) {
            indexComments(text);
            Map ranges = new HashMap<>();
            ranges.putAll(stringRanges);
            ranges.putAll(lineCommentRanges);
            ranges.putAll(blockCommentRanges);
            Stack openers = new Stack<>();
            int index = 0;
            // A lastNewline of -1 stands for the first line, so openerLine + 1 gives offset 0
            // there.
            int lastNewline = -1;

            // If the text opens with a string or comment, the walk starts just past it.
            index = (int) ranges.getOrDefault(index, 0);

            for (; index < text.length(); index = (int) ranges.getOrDefault(index, index + 1)) {
                char ch = text.charAt(index);

                if (ch == '\n') {
                    lastNewline = index;
                }
                else if (isOpener(ch)) {
                    // The opener's line is recorded as the offset of the newline before it, so a
                    // later closer can tell whether the pair spans lines.
                    openers.push(new Pair(lastNewline, index));
                }
                else if (isCloser(ch) && !openers.isEmpty()) {
                    Pair opener = (Pair) openers.pop();
                    int openerLine = (int) opener.getFirst();
                    int openerIndex = (int) opener.getSecond();

                    // A pair on a single line gets no region, and the popped opener is dropped
                    // even if its kind differs from this closer.
                    if (openerLine != lastNewline) {
                        char openerChar = text.charAt(openerIndex);

                        // On a kind mismatch across lines, the opener is pushed back and this
                        // closer is ignored.
                        if (((Character) closerByOpener.get(openerChar)).charValue() == ch) {
                            int start = openerLine + 1;
                            int end = findLineEndAfter(text, index);

                            // Worked example: in "a {\n b\n}\n", the '{' at 2 is pushed with line
                            // -1 and the '}' at 7 sees lastNewline 6. End is then 8, so
                            // Position(0, 9) covers all nine characters. When several pairs open
                            // on one line, only the first to close keeps its region.
                            if (end > 0 && !pairs.containsKey(start)) {
                                pairs.put(start, new Position(start, end - start + 1));
                            }
                        }
                        else {
                            openers.push(opener);
                        }
                    }
                }
            }
        }

        return new HashSet<>(pairs.values());
    }
}
