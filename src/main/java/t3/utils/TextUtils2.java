package t3.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;

/**
 * Text helpers: plural forms, labels, styled strings, shortening and converting values to text.
 */
public final class TextUtils2 {

    private static final String BRACKETS = "()[]{}";

    private TextUtils2() {
    }

    /** The noun, or its plural unless count is 1: ("file", 2) gives "files". */
    public static String pluralize(String noun, int count) {
        return pluralize(noun, count == 1);
    }

    /** The noun itself when singular, otherwise its plural: "entry" gives "entries", "box" "boxes". */
    public static String pluralize(String noun, boolean singular) {
        if (singular || noun.isEmpty()) {
            return noun;
        }
        String lower = noun.toLowerCase(Locale.ROOT);
        if (lower.matches(".*[^aeiou]y")) {
            return noun.substring(0, noun.length() - 1) + "ies";
        }
        if (lower.matches(".*(s|x|z|ch|sh)")) {
            return noun + "es";
        }
        return noun + "s";
    }

    /** Cuts the text to at most maxLength characters, ending it with "..." when cut. */
    public static String abbreviate(String text, int maxLength) {
        return abbreviate(text, maxLength, "...");
    }

    public static String abbreviate(String text, int maxLength, String marker) {
        return StringUtils.abbreviate(convert(text), marker, maxLength);
    }

    /** Any value as text; null gives "". */
    public static String convert(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Doubles "&amp;" so SWT shows the text as is instead of a mnemonic. */
    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&&");
    }

    /** Text for a Link widget that opens the given address. */
    public static String asLink(String url) {
        return "<a href=\"" + url + "\">Learn more</a>";
    }

    /** E.g. "Pro, Team or Ultimate". */
    public static <T> String join(Collection<T> items, Function<T, String> toText) {
        List<String> texts = new ArrayList<>();
        items.forEach(item -> texts.add(toText.apply(item)));
        if (texts.size() < 2) {
            return String.join("", texts);
        }
        return String.join(", ", texts.subList(0, texts.size() - 1)) + " or " + texts.get(texts.size() - 1);
    }

    /** Unifies line breaks to "\n". */
    public static String normalize(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** A name on one line: runs of white space, line breaks included, become one space. */
    public static String normalizeName(String name) {
        return name == null ? "" : name.replaceAll("\\s+", " ");
    }

    public static boolean endsWithLineBreak(String text) {
        return text.endsWith("\n") || text.endsWith("\r");
    }

    /** Removes one trailing line break ("\r\n", "\n" or "\r"). */
    public static String stripTrailingLineBreak(String text) {
        if (text.endsWith("\r\n")) {
            return text.substring(0, text.length() - 2);
        }
        return endsWithLineBreak(text) ? text.substring(0, text.length() - 1) : text;
    }

    public static boolean isBlank(CharSequence text) {
        return StringUtils.isBlank(text);
    }

    /** True for blank text and for an empty document such as "{ }". */
    public static boolean isEmptyJson(String json) {
        return StringUtils.isBlank(json) || StringUtils.deleteWhitespace(json).equals("{}");
    }

    /** Null-safe comparison, null first. */
    public static int compare(String a, String b) {
        return StringUtils.compare(a, b);
    }

    public static boolean isValidEmail(String text) {
        return EmailValidator.getInstance().isValid(text);
    }

    /** Like 1.5 MB, with 1024 bytes to the KB. */
    public static String formatBytes(Number size) {
        long bytes = size.longValue();
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /** A tooltip line: the label styled as a qualifier, then the value. */
    public static StyledString formatLabel(String label, Object value) {
        return new StyledString(label + " ", StyledString.QUALIFIER_STYLER).append(convert(value));
    }

    /** Adds the line to the text, on a new line when the text is not empty; null or empty lines are skipped. */
    public static void append(StyledString text, StyledString line) {
        if (line == null || line.length() == 0) {
            return;
        }
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(line);
    }

    public static StyledString styled(String text, Styler styler) {
        return new StyledString(convert(text), styler);
    }

    /** The text in the colour registered in JFace's colour registry under the style name. */
    public static StyledString styled(String text, String style) {
        return styled(text, StringUtils.isBlank(style) ? null : StyledString.createColorRegistryStyler(style, null));
    }

    /** E.g. "collection orders", with the name styled. */
    public static StyledString styledName(String name, String typeLabel) {
        return new StyledString(convert(typeLabel) + " ").append(convert(name), StyledString.DECORATIONS_STYLER);
    }

    /** The described label of a database, or its plain name when there is no description. */
    public static StyledString buildDatabaseLabel(String database, Object described) {
        if (described instanceof StyledString styledLabel) {
            return styledLabel;
        }
        return new StyledString(described == null ? convert(database) : described.toString());
    }

    /** The name, followed by its alias in qualifier style when it has one: "orders (Orders 2024)". */
    public static StyledString decorate(String name, String alias) {
        StyledString label = new StyledString(convert(name));
        if (StringUtils.isNotBlank(alias) && !alias.equals(name)) {
            label.append(" (" + alias + ")", StyledString.QUALIFIER_STYLER);
        }
        return label;
    }

    public static void writeText(String path, String content) throws IOException {
        Files.writeString(Path.of(path), content);
    }

    /** Script text without a leading byte order mark and surrounding white space. */
    public static String unwrapScript(String script) {
        return StringUtils.removeStart(convert(script), "\uFEFF").trim();
    }

    /**
     * The offset of the bracket matching the one at the offset, searching forward from an opening
     * and backward from a closing bracket; -1 when there is none.
     */
    public static int findMatchingBracket(int offset, String text) {
        if (offset < 0 || offset >= text.length()) {
            return -1;
        }
        char bracket = text.charAt(offset);
        int index = BRACKETS.indexOf(bracket);
        if (index < 0) {
            return -1;
        }
        boolean opening = index % 2 == 0;
        char match = BRACKETS.charAt(opening ? index + 1 : index - 1);
        int step = opening ? 1 : -1;
        int depth = 0;
        for (int i = offset; i >= 0 && i < text.length(); i += step) {
            char c = text.charAt(i);
            if (c == bracket) {
                depth++;
            } else if (c == match && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
