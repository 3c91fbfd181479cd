/*
 * Applies masking rules to documents. apply splits each path of a field and visit walks the
 * document tree along it, so mask is reached once for each value found; mask chooses the rule by
 * the value's kind and then removes the value, empties it, parks it for shuffling, or replaces it
 * with the result of maskValue. A batch runs as beginSession, apply for the fields, then
 * flushSession, which shuffles the parked values, and endSession. One SecureRandom serves all
 * random choices.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingSession;
import t3.utils.document.Document2;
import t3.utils.document.DocumentNode;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.sqlexport.model.MongoTypes;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * The masking methods: masks the values of a field in a document by the rule of each value's type.
 * Calls for different fields may run in parallel on one document. Shuffled values wait in the
 * session until it is flushed, which mixes them across the documents of the batch.
 */
public final class MaskingTypeLookup {
    /**
     * SecureRandom is thread-safe, so parallel calls can share this one instance.
     */
    private static final Random RANDOM = new SecureRandom();
    /**
     * The 62 characters random strings are drawn from.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private MaskingTypeLookup() {
    }

    public static Optional<MaskingType> fromString(String description) {
        // Matches the display text exactly; empty when no method has that text.
        return Arrays.stream(MaskingType.values()).filter(t -> t.getDescription().equals(description)).findFirst();
    }

    public static void beginSession(MaskingSession session) {
        // Clearing here keeps values parked by an earlier batch out of this one.
        session.getShufflePool().clear();
    }

    /** Shuffles the values held back for each field among the documents they came from. */
    public static void flushSession(MaskingSession session) {
        // Each pool entry holds one field's value nodes; their values are copied out, shuffled and
        // written back by index, so each node gets a value from the same field. For example three
        // documents holding a, b and c could end with c, a and b; a single node keeps its own
        // value.
        session.getShufflePool().values().forEach(fields -> {
            List<Object> values = new ArrayList<>();
            fields.forEach(f -> values.add(((Field2) f).getValue()));
            Collections.shuffle(values, RANDOM);
            for (int i = 0; i < fields.size(); i++) {
                replace((Field2) fields.get(i), values.get(i));
            }
        });
        // The pool is emptied so the next flush only mixes values of the next batch.
        session.getShufflePool().clear();
    }

    public static void endSession(MaskingSession session) {
        session.getShufflePool().clear();
    }

    /** Masks the values found under the field's paths; arrays on the way are walked element by element. */
    public static void apply(Document2 document, MaskingField field, MaskingSession session) {
        // An unmasked field leaves the document untouched, whatever its rules are.
        if (!field.isMasked()) {
            return;
        }
        for (String path : field.getPaths()) {
            // A path such as "a.b" becomes the parts "a" and "b", walked from the document root
            // starting at part 0.
            visit(document, path.split("\\."), 0, field, session);
        }
    }

    private static void visit(Field2 node, String[] parts, int index, MaskingField field, MaskingSession session) {
        // Once every part is consumed, the node reached is the value to mask.
        if (index == parts.length) {
            mask(node, field, session);
        } else if (node.getType() == FieldType.ARRAY && !parts[index].matches("\\d+")) {
            // The children are copied first because masking may remove an element while this loop
            // runs.
            for (Object element : new ArrayList<>(node.getChildren())) {
                visit((Field2) element, parts, index, field, session);
            }
        } else {
            Field2 child = node.getChild(parts[index]);
            // A missing child ends this branch without masking anything.
            if (child != null) {
                visit(child, parts, index + 1, field, session);
            }
        }
    }

    private static void mask(Field2 value, MaskingField field, MaskingSession session) {
        // Arrays count as ARRAY and sub-documents as OBJECT; other values get their kind from the
        // value itself, and findRule falls back to a rule of kind FIELD.
        SqlIdentifierKind kind = value.getType() == FieldType.ARRAY ? SqlIdentifierKind.ARRAY
                : value instanceof DocumentNode ? SqlIdentifierKind.OBJECT : SqlIdentifierKind.of(value.getValue());
        MaskingRule rule = field.findRule(kind);
        // A value without a matching rule is left as it is.
        MaskingType type = rule == null ? MaskingType.NOT_MASKED : rule.getMaskingType();
        switch (type) {
            case NOT_MASKED:
                // An array that is not masked itself has each element masked by its own kind with
                // the same field's rules, so a STRING rule also reaches strings inside arrays.
                if (kind == SqlIdentifierKind.ARRAY) {
                    for (Object element : new ArrayList<>(value.getChildren())) {
                        mask((Field2) element, field, session);
                    }
                }
                break;
            case EXCLUDE_FIELD:
                // Calls for other fields may change the same parent at the same time, so removal
                // locks the parent, as replace does.
                synchronized (value.getParent()) {
                    value.getParent().getChildren().remove(value);
                }
                break;
            case EMPTY_ARRAY:
                value.getChildren().clear();
                break;
            case SHUFFLE:
                // The pool is keyed by field and its lists are synchronized because parallel calls
                // may add to them; the value stays unchanged until flushSession.
                session.getShufflePool().computeIfAbsent(field, f -> Collections.synchronizedList(new ArrayList<>())).add(value);
                break;
            default:
                // A sub-document has no scalar value, so the method sees null; NULL_OUT, for one,
                // then replaces the whole sub-document with null.
                Object old = value instanceof DocumentNode ? null : value.getValue();
                Object masked = maskValue(old, rule);
                replace(value, masked);
                // The warning needs the option set and a result equal to the old value; for
                // example SHOW_ONLY_FIRST_CHARACTERS with 5 leaves "abc" as it is.
                if (rule.isWarnOnUnchanged() && Objects.equals(old, masked)) {
                    session.getLog().add("Value of field '" + value.getPath() + "' was not changed by " + type.getDescription());
                }
        }
    }

    /** Puts the value in place of the field's value, replacing a sub-document or array node. */
    private static void replace(Field2 field, Object value) {
        // The new field type follows the new value, so a null or a Date also changes the stored
        // type.
        FieldType type = MongoTypes.toFieldType(SqlIdentifierKind.of(value));
        if (field instanceof DocumentNode) {
            // A sub-document node cannot hold a scalar, so it is swapped for a plain Field2 with
            // the same name at the same position.
            List siblings = field.getParent().getChildren();
            synchronized (field.getParent()) {
                siblings.set(siblings.indexOf(field), new Field2(field.getParent(), field.getName(), type, value));
            }
        } else {
            field.setValue(value);
            field.setType(type);
        }
    }

    /** The masked form of one value; a value the method does not apply to is returned as it is. */
    public static Object maskValue(Object value, MaskingRule rule) {
        MaskingType type = rule.getMaskingType();
        // The settings of the chosen method, or null for a method that has none.
        Object info = rule.getOptions().get(type);
        switch (type) {
            // These methods ignore the input value and return the same kind of result for any
            // value.
            case NULL_OUT:
                return null;
            case GENERATE_NEW_OBJECT_ID:
                return new ObjectId();
            case FIXED_DATE:
                return ((FixedDateInfo) info).getFixedDate();
            case RANDOM_DATE: {
                long from = ((RandomDateInfo) info).getRandomInfDate().getTime();
                long to = ((RandomDateInfo) info).getRandomSupDate().getTime();
                // The date is spread over the range, e.g. bounds 0 and 1000 ms give a time from 0
                // up to below 1000; when the upper bound lies before the lower, the range is 0 and
                // the lower date is always returned.
                return new Date(from + (long) (RANDOM.nextDouble() * Math.max(0, to - from)));
            }
            case SUBSTITUTE_ENTIRE_BOOLEAN_VALUE:
                return ((BooleanSubstitutionInfo) info).getBooleanSubstitutionVal();
            case SUBSTITUTE_ENTIRE_NUMERIC_VALUE:
                // A numeric original gets the fixed number in its own type through number; any
                // other value gets the setting as it is.
                return value instanceof Number ? number(((NumericSubstitutionInfo) info).getNumericSubstitutionValue(), value)
                        : ((NumericSubstitutionInfo) info).getNumericSubstitutionValue();
            default:
        }
        if (value instanceof Boolean && type == MaskingType.NEGATE_BOOLEAN_VALUE) {
            // nextInt(100) draws 0 to 99, so a factor of 30 negates when the draw is below 30,
            // about 30 percent of the time; 0 never negates and 100 always does.
            return RANDOM.nextInt(100) < ((NegateBoolValInfo) info).getRandomnessFactor() ? !(Boolean) value : value;
        }
        if (value instanceof Number && (type == MaskingType.ADD_PERCENTAGE_TO_NUMBER || type == MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER)) {
            // The percentage scales the value, e.g. 200 with 10 percent added gives 200 times 1.1,
            // 220, and with 10 percent subtracted gives 180.
            return number(((Number) value).doubleValue() * (1 + percentage(type, info) / 100.0), value);
        }
        // Strings go to maskString; any other value comes back unchanged.
        return value instanceof String ? maskString((String) value, type, info) : value;
    }

    private static double percentage(MaskingType type, Object info) {
        if (type == MaskingType.ADD_PERCENTAGE_TO_NUMBER) {
            AddNumericValueInfo add = (AddNumericValueInfo) info;
            return add.isUseAddFixedPercentage() ? add.getAddFixedPercentage()
                    : between(add.getAddRandomPercentage1(), add.getAddRandomPercentage2());
        }
        SubtractNumericValueInfo sub = (SubtractNumericValueInfo) info;
        // The result is negated so maskValue's single formula subtracts for this method.
        return -(sub.isUseSubtractFixedPercentage() ? sub.getSubtractFixedPercentage()
                : between(sub.getSubtractRandomPercentage1(), sub.getSubtractRandomPercentage2()));
    }

    private static double between(int a, int b) {
        // A value from the smaller bound up to below the larger, e.g. 5 and 15 give 5 to under 15;
        // equal bounds give exactly that value.
        return Math.min(a, b) + RANDOM.nextDouble() * Math.abs(b - a);
    }

    /** The number in the type of the original value. */
    private static Object number(double number, Object like) {
        if (like instanceof Integer) {
            // Rounded to the nearest integer, e.g. 219.6 becomes 220.
            return (int) Math.round(number);
        }
        if (like instanceof Long) {
            return Math.round(number);
        }
        // Decimal128 stays Decimal128; any other number type comes back as a Double.
        return like instanceof Decimal128 ? new Decimal128(BigDecimal.valueOf(number)) : (Object) number;
    }

    private static String maskString(String value, MaskingType type, Object info) {
        switch (type) {
            case MASK_ENTIRE_STRING:
                // The length is kept, e.g. "secret" becomes "******".
                return "*".repeat(value.length());
            case MASK_ENTIRE_STRING_BY_FIXED_VALUE:
                return ((SubstitutionStringInfo) info).getSubstitutionStringValue();
            case MASK_WITH_RANDOM_STRING: {
                StringBuilder sb = new StringBuilder();
                // The length comes from the settings, not from the original value.
                for (int i = 0; i < ((RandomStringInfo) info).getNumberOfCharacters(); i++) {
                    sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
                }
                return sb.toString();
            }
            case SHOW_ONLY_FIRST_CHARACTERS: {
                // The count is capped at the length, e.g. "123456789" with 4 gives "1234*****",
                // and a value shorter than the count is returned unchanged.
                int n = Math.min(value.length(), ((ShowFirstCharsInfo) info).getShowFirstCharsValue());
                return value.substring(0, n) + "*".repeat(value.length() - n);
            }
            case SHOW_ONLY_LAST_CHARACTERS: {
                int n = Math.min(value.length(), ((ShowLastCharsInfo) info).getShowLastCharsValue());
                // For example "123456789" with 4 gives "*****6789".
                return "*".repeat(value.length() - n) + value.substring(value.length() - n);
            }
            case SCRAMBLE_CHARACTERS: {
                List<Character> chars = new ArrayList<>();
                value.chars().forEach(c -> chars.add((char) c));
                Collections.shuffle(chars, RANDOM);
                StringBuilder sb = new StringBuilder();
                chars.forEach(sb::append);
                return sb.toString();
            }
            case MASK_STRING_BY_REGEX:
                return maskByRegex(value, (RegexValueInfo) info);
            default:
                return value;
        }
    }

    /** Flags: g all matches (else the first), i, m, s and x as in JavaScript and Java. */
    private static String maskByRegex(String value, RegexValueInfo info) {
        // Null flags count as no flags.
        String flags = info.getFlagsValue() == null ? "" : info.getFlagsValue();
        int options = (flags.contains("i") ? Pattern.CASE_INSENSITIVE : 0) | (flags.contains("m") ? Pattern.MULTILINE : 0)
                | (flags.contains("s") ? Pattern.DOTALL : 0) | (flags.contains("x") ? Pattern.COMMENTS : 0);
        Matcher matcher = Pattern.compile(info.getPatternValue(), options).matcher(value);
        StringBuilder sb = new StringBuilder();
        boolean found = matcher.find();
        while (found) {
            // Each match becomes as many stars as it has characters; stars hold no $ or backslash,
            // so appendReplacement takes them literally.
            matcher.appendReplacement(sb, "*".repeat(matcher.group().length()));
            // Without g the loop stops after the first match, e.g. pattern \d on "a1b2" gives
            // "a*b2", and with g it gives "a*b*".
            found = flags.contains("g") && matcher.find();
        }
        // Copies the text after the last match, or the whole value when nothing matched.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
