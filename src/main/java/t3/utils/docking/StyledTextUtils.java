/*
 * Static helpers for SWT StyledText widgets and JFace StyledString values, with no state of their
 * own. toggleLinePrefix widens the selection to whole lines, uses allLinesMatchPrefix to choose
 * between removeLinePrefixes and addLinePrefix for a regex-matched prefix, and then restores a
 * shifted selection. abbreviateMiddle and truncateToWidth shorten styled strings around a
 * three-dot ellipsis. clipRangesBefore and shiftRangesAfter carry style ranges over to the shorter
 * text and edit the StyleRange objects they receive in place. Other helpers read line ends through
 * TextSource and join, copy, compare and wrap styled strings.
 */
package t3.utils.docking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

import t3.utils.TextUtils2;
import t3.utils.gui.TextSource;

public class StyledTextUtils {


    private static final String ELLIPSIS = "...";

    public static boolean isNullOrEmpty(StyledString string){
        return string == null || string.isEmpty();
    }

    public static Pattern compileLinePrefix(String prefix){
        // The prefix is concatenated unquoted, so it is read as a regular expression; ^ without
        // MULTILINE anchors at the start of the input, and whitespace may come before the prefix.
        return Pattern.compile("^\\s*" + prefix);
    }

    public static void toggleLinePrefix(StyledText control, String prefix){
        String fullText = control.getText();
        if(fullText.isEmpty()){
            return;
        }
        Point sel = control.getSelection();
        long caret = control.getCaretOffset();
        boolean singleCaret = sel.x == sel.y;
        boolean caretOnNonEmptyLastLine = singleCaret && (sel.x > 0 && sel.x == fullText.length()) && fullText.charAt(sel.x-1) == '\n';
        if(caretOnNonEmptyLastLine){
            // caret at the very end, right after a trailing line break: leave the text alone
            return;
        }
        // Clamping to length-1 keeps charAt in range when the caret sits at the end of the text.
        int left = Math.min(sel.x, fullText.length()-1);
        int right = sel.y;
        boolean singleLine = true;
        // The first character is always taken, then the scan stops at the previous '\n', so left
        // ends at the start of the first selected line.
        for(int i = left; i >= 0; i--){
            if((singleLine || fullText.charAt(i) != '\n')){
                left = i;
            } else {
                break;
            }
            singleLine = false;
        }
        singleLine = true;
        int len = fullText.length();
        // Scans forward to just past the next '\n' or to the end of the text. A selection whose
        // end already follows a '\n' stops at once, which leaves out a line the selection only
        // touches at column 0; a bare caret always advances at least one step.
        for(int j = right; j <= len; j++){
            right = j;
            if((!singleLine || !singleCaret) && (j > 0 && fullText.charAt(j-1) == '\n')){
                break;
            }
            singleLine = false;
        }
        // Example: text "ab\ncd" with the caret at 4 gives left 3 and right 5, so the slice is
        // "cd"; with prefix "//" it becomes "//cd", the difference is 2 and the caret moves to 6.
        String slice = fullText.substring(left, right);
        String newSlice;
        // The prefix is stripped only when every line already has it; a mix of prefixed and plain
        // lines gets it added to all.
        if(allLinesMatchPrefix(slice, prefix)){
            newSlice = removeLinePrefixes(slice, prefix);
        } else {
            newSlice = addLinePrefix(slice, prefix);
        }
        int difference = newSlice.length() - slice.length();
        control.replaceTextRange(left, slice.length(), newSlice);
        int newStart;
        int newEnd;
        // A difference of zero or more means a prefix was added. The start moves by one prefix
        // length and the end by the whole change. When the caret sat at sel.x, the value derived
        // from sel.y is passed to setSelection first.
        if(difference >= 0){
            if(sel.y != caret){
                newStart = sel.y + difference;
                newEnd = sel.x + prefix.length();
            } else{
                newStart = sel.x + prefix.length();
                newEnd = sel.y + difference;
            }
        } else{
            if(sel.y != caret){
                newStart = sel.y + difference;
                // On removal the start moves back one prefix length, but never before the first
                // line's start.
                newEnd = Math.max(left, sel.x - prefix.length());
            } else{
                newStart = Math.max(left, sel.x - prefix.length());
                newEnd = sel.y + difference;
            }
        }
        control.setSelection(newStart, newEnd);
    }

    private static boolean allLinesMatchPrefix(String selectedText, String prefix){
        Pattern p = compileLinePrefix(prefix);
        // Text shorter than two characters never counts as prefixed. The first check runs on the
        // whole text; each later line is matched with its '\n', and a text ending in '\n' has no
        // empty last line to check.
        if(selectedText != null && selectedText.length() >= 2){
            Matcher m = p.matcher(selectedText);
            if(!m.find()){
                return false;
            }
            int lineLeft = selectedText.indexOf('\n');
            if(lineLeft < 0){
                return true;
            } else{
                lineLeft++;
            }
            while(lineLeft < selectedText.length()){
                int lineRight = selectedText.indexOf('\n', lineLeft);
                if(lineRight < 0){
                    lineRight = selectedText.length();
                } else{
                    lineRight++;
                }
                String line = selectedText.substring(lineLeft, lineRight);
                m = p.matcher(line);
                if(!m.find()){
                    return false;
                }
                lineLeft = lineRight;
            }
            return true;
        }
        return false;
    }

    public static String addLinePrefix(String text, String prefix){
        boolean endsWithNewline = TextUtils2.endsWithLineBreak(text);
        // Example: "a\nb" with "# " becomes "# a\n# b". A '\n' is appended when
        // TextUtils2.endsWithLineBreak reported one for the original text.
        return prefix + TextUtils2.stripTrailingLineBreak(text).replace("\n", "\n" + prefix) + (endsWithNewline ? "\n" : "");
    }

    public static String removeLinePrefixes(String text, String prefix){
        // Each line keeps its own '\n' and is stripped separately, so the line count does not
        // change.
        boolean singleLine = text.indexOf('\n') < 0;
        if(singleLine){
            return removeFirstPrefix(text, prefix);
        }
        StringBuilder sb = new StringBuilder();
        int lineLeft = 0;
        while(lineLeft < text.length()){
            // just push right to the end of the text if no more line breaks occur
            int lineRight = text.indexOf('\n', lineLeft);
            if(lineRight < 0){
                lineRight = text.length();
            } else{
                // push right past the line break to the beginning of the next line
                lineRight++;
            }
            String line = text.substring(lineLeft, lineRight);
            sb.append(removeFirstPrefix(line, prefix));
            lineLeft = lineRight;
        }
        return sb.toString();
    }

    public static String removeFirstPrefix(String line, String prefix){
        Pattern p = compileLinePrefix(prefix);
        Matcher m = p.matcher(line);
        if(m.find()){
            String matchedString = m.group();
            // The match spans the indentation plus the prefix, and replaceFirst removes only the
            // prefix, so "  // x" with "//" gives "   x".
            return matchedString.replaceFirst(prefix, "") + line.substring(matchedString.length());
        }
        return line;
    }

    public static void installDragListener(StyledText control){
        control.addMouseListener(new StyledTextDragListener(control));
    }

    /**
     * Line end offset for the line. It steps back by one when the character just before it is
     * '\r', the first half of a "\r\n" ending.
     */
    static int lineEndExcludingCrlf(TextSource text, int lineIndex){
        int lineEnd = nextLineEnd(text, lineIndex);
        String ending = textBetween(text, lineEnd - 1, lineEnd);
        if(ending.equals("\r")){
            lineEnd--;
        }
        return lineEnd;
    }

    private static String textBetween(TextSource text, int start, int end){
        int s = Math.max(start, 0);
        // The end is clamped to one below the character count, so a range that reaches the final
        // character comes back shortened or as "".
        int e = Math.min(end, text.getCharCount() - 1);
        if(e <= s){
            return "";
        }
        return text.getTextRange(s, e - s);
    }

    private static int nextLineEnd(TextSource text, int lineIndex){
        if(lineIndex >= (text.getLineCount() - 1)){
            return text.getCharCount();
        } else{
            // One before the next line's start, which is the line's final break character.
            return text.getLineStart(lineIndex + 1) - 1;
        }
    }

    static boolean isWithinVisibleRange(TextSource textSource, int line){
        Point range = textSource.getVisibleRange();
        // The range is half-open: x is the first visible line and y is excluded.
        return line >= range.x && line < range.y;
    }

    public static StyledString interleaveSeparator(String str, String regex, StyledString separator){
        if(separator == null){
            return null;
        }
        // Limit -1 keeps trailing empty parts, so "a,b," split on "," gives three parts and two
        // separators.
        String[] parts = str.split(regex, -1);
        StyledString string = new StyledString();
        for(int i = 0; i < parts.length-1; i++){
            string.append(parts[i]);
            string.append(separator);
        }
        string.append(parts[parts.length-1]);
        return string;
    }

    public static StyleRange[] cloneRanges(StyleRange[] ranges){
        List<StyleRange> l = new ArrayList<>();
        for(StyleRange range : ranges){
            // Each range is cloned so that later in-place edits do not reach the caller's objects.
            l.add((StyleRange)range.clone());
        }
        return l.toArray(new StyleRange[0]);
    }

    public static void applyStyle(StyledString string, StyleRange style){
        RangeStyle s = new RangeStyle(style);
        string.setStyle(style.start, style.length, s);
    }

    public static void applyStyles(StyledString string, StyleRange[] styles){
        for(StyleRange range : styles){
            applyStyle(string, range);
        }
    }

    public static StyledString copyStyled(StyledString original){
        StyledString copy = new StyledString(original.getString());
        applyStyles(copy, original.getStyleRanges());
        return copy;
    }

    public static StyleRange[] concatRanges(StyleRange[]... rangeGrps){
        List<StyleRange> l = new ArrayList<>();
        for(StyleRange[] array : rangeGrps){
            l.addAll(Arrays.asList(array));
        }
        return l.toArray(new StyleRange[0]);
    }

    public static StyledString truncateToWidth(GC gc, StyledString string, int width){
        if(string == null){
            return null;
        }
        // Width is measured in pixels with the GC's current font; text that fits is returned
        // unchanged.
        if(width >= gc.textExtent(string.getString()).x){
            return string;
        }
        int take = string.length();
        int diff = 0;
        StyledString trunc = abbreviateMiddle(string, take - diff);
        int tw = gc.textExtent(trunc.getString()).x;
        // Drops one more character per pass, abbreviating again from the full string and
        // measuring, until the width is at most width - 2 or every character is gone. The first
        // pass uses the full length, so it returns the string as it is.
        while(tw > width - ELLIPSIS.length() + 1 && diff < string.length()){
            diff++;
            trunc = abbreviateMiddle(string, string.length() - diff);
            tw = gc.textExtent(trunc.getString()).x;
        }
        return trunc;
    }

    public static StyledString abbreviateMiddle(StyledString styledString, int maxLength){
        if(styledString == null || styledString.isEmpty() || styledString.length() <= maxLength){
            return styledString;
        } else{
            // Example: maxLength 10 gives halfLeft 5 and halfRight 4, so a 20-character string
            // keeps characters 0-4, "..." and 16-19. An odd maxLength of 11 keeps 5 characters on
            // each side.
            int halfLeft = maxLength / 2;
            int halfRight = maxLength / 2;
            if(halfLeft + halfRight == maxLength){
                halfRight--; // to make room for ellipsis
            }
            String original = styledString.getString();
            int rightStart = original.length() - halfRight;
            // A cut that would fall inside a surrogate pair is moved so that the whole pair is
            // dropped rather than split.
            if(isInsideSurrogatePair(original, halfLeft)){
                halfLeft--;
            }
            if(isInsideSurrogatePair(original, rightStart)){
                halfRight--;
                rightStart++;
            }
            StyledString outputString = new StyledString();
            outputString.append(StringUtils.left(original, halfLeft));
            outputString.append(ELLIPSIS);
            outputString.append(StringUtils.right(original, halfRight));
            StyleRange[] ranges = styledString.getStyleRanges();
            StyleRange[] left = clipRangesBefore(cloneRanges(ranges), halfLeft);
            // The move maps rightStart to just after the ellipsis: with the numbers above it is 16
            // - 5 - 3 = 8, so a range starting at 16 lands at 8.
            StyleRange[] right = shiftRangesAfter(ranges, rightStart, rightStart - halfLeft - ELLIPSIS.length());
            applyStyles(outputString, concatRanges(left, right));
            return outputString;
        }
    }

    public static boolean isInsideSurrogatePair(String str, int i){
        if(i > 0 && i < str.length()){
            char[] bytes = str.toCharArray();
            // True when index i holds the low half of a pair that starts at i-1.
            return Character.isSurrogatePair(bytes[i - 1], bytes[i]);
        } else{
            return false;
        }
    }

    public static StyleRange[] clipRangesBefore(StyleRange[] ranges, int point){
        List<StyleRange> l = new ArrayList<>();
        for(StyleRange range : ranges){
            // Ranges that end at or before the point are kept, and ranges that cover it are cut to
            // end there; a range starting exactly at the point ends with length 0. Ranges starting
            // later are dropped.
            if(range.start < point && range.start + range.length <= point){
                l.add(range);
            } else if(range.start <= point && range.start + range.length > point){
                range.length = point - range.start;
                l.add(range);
            }
        }
        return l.toArray(new StyleRange[0]);
    }

    public static StyleRange[] shiftRangesAfter(StyleRange[] ranges, int borderline, int move){
        List<StyleRange> l = new ArrayList<>();
        for(StyleRange range : ranges){
            // Ranges that reach the borderline from before are trimmed to start at it, and ranges
            // starting at or after it stay whole. Every kept range moves left by move; ranges
            // ending before the borderline are dropped.
            if(range.start < borderline && range.start + range.length >= borderline){
                range.length = range.start + range.length - borderline;
                range.start = borderline - move;
                l.add(range);
            } else if(range.start >= borderline && range.start + range.length >= borderline){
                range.start -= move;
                l.add(range);
            }
        }
        return l.toArray(new StyleRange[0]);
    }

    public static StyledString wrapText(StyledString str, int wrapLength, boolean wrapLongWords){
        StyleRange[] ranges = str.getStyleRanges();
        StyledString ss;
        // WordUtils.wrap with a null newline string inserts the system line separator, while the
        // original lines are joined again with '\n'.
        String[] lines = str.getString().split("\r?\n|\r");
        List<String> newLines = new ArrayList<>();
        for(String line : lines){
            newLines.add(WordUtils.wrap(line, wrapLength, (String) null, wrapLongWords));
        }
        ss = new StyledString(String.join("\n", newLines));
        // Style offsets are not shifted for inserted breaks; they are only clipped to the new
        // length.
        applyStyles(ss, clipRangesBefore(ranges, ss.length()));
        return ss;
    }

    public static boolean equalsWithStyles(StyledString a, StyledString b){
        // Objects.equals settles identical and both-null values; otherwise the text is compared,
        // and then the style ranges, with Arrays.equals calling StyleRange.equals on each element.
        if(Objects.equals(a, b)){
            return true;
        }
        else {
            if(a == null || b == null){
                return false;
            }
            if(!a.getString().equals(b.getString())){
                return false;
            }
            return Arrays.equals(a.getStyleRanges(), b.getStyleRanges());
        }
    }
}
