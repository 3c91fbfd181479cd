/*
 * Lists the masking methods a rule can choose. Each constant carries its display text, which
 * MaskingTypeLookup.fromString matches to find it back, the set of value kinds it applies to, and
 * a factory for its settings object. MaskingRule calls createSettings on every constant and keeps
 * one settings object per method that returns one, so methods without a factory have no entry in a
 * rule's options.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static t3.utils.sqlexport.model.SqlIdentifierKind.*;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * A masking method, the value types it applies to and the settings it keeps.
 */
public enum MaskingType {
    /**
     * The first four methods have no kind set, so appliesTo accepts them for a value of any kind.
     */
    NOT_MASKED("Not masked", null, null),
    EXCLUDE_FIELD("Exclude field", null, null),
    NULL_OUT("Null out", null, null),
    SHUFFLE("Shuffle values", null, null),
    /**
     * Methods with a null factory take no settings; maskValue then receives null settings for
     * them.
     */
    MASK_ENTIRE_STRING("Mask entire string", EnumSet.of(STRING), null),
    MASK_ENTIRE_STRING_BY_FIXED_VALUE("Replace with fixed string", EnumSet.of(STRING), SubstitutionStringInfo::new),
    MASK_STRING_BY_REGEX("Mask by regular expression", EnumSet.of(STRING), RegexValueInfo::new),
    MASK_WITH_RANDOM_STRING("Replace with random string", EnumSet.of(STRING), RandomStringInfo::new),
    SHOW_ONLY_FIRST_CHARACTERS("Show only first characters", EnumSet.of(STRING), ShowFirstCharsInfo::new),
    SHOW_ONLY_LAST_CHARACTERS("Show only last characters", EnumSet.of(STRING), ShowLastCharsInfo::new),
    SCRAMBLE_CHARACTERS("Scramble characters", EnumSet.of(STRING), null),
    ADD_PERCENTAGE_TO_NUMBER("Add percentage", EnumSet.of(INT32, INT64, DOUBLE, DECIMAL128), AddNumericValueInfo::new),
    SUBTRACT_PERCENTAGE_FROM_NUMBER("Subtract percentage", EnumSet.of(INT32, INT64, DOUBLE, DECIMAL128), SubtractNumericValueInfo::new),
    SUBSTITUTE_ENTIRE_NUMERIC_VALUE("Replace with fixed number", EnumSet.of(INT32, INT64, DOUBLE, DECIMAL128), NumericSubstitutionInfo::new),
    NEGATE_BOOLEAN_VALUE("Negate boolean", EnumSet.of(BOOLEAN), NegateBoolValInfo::new),
    SUBSTITUTE_ENTIRE_BOOLEAN_VALUE("Replace with fixed boolean", EnumSet.of(BOOLEAN), BooleanSubstitutionInfo::new),
    FIXED_DATE("Replace with fixed date", EnumSet.of(DATE), FixedDateInfo::new),
    RANDOM_DATE("Replace with random date", EnumSet.of(DATE), RandomDateInfo::new),
    EMPTY_ARRAY("Empty array", EnumSet.of(ARRAY), null),
    GENERATE_NEW_OBJECT_ID("Generate new ObjectId", EnumSet.of(OBJECT_ID), null);

    private final String description;
    /** Null for every type. */
    private final Set<SqlIdentifierKind> kinds;
    private final Supplier<DMConfigurationInfo> settings;

    /**
     * The factory is stored, not called, so the constants hold no settings object themselves.
     */
    MaskingType(String description, Set<SqlIdentifierKind> kinds, Supplier<DMConfigurationInfo> settings) {
        this.description = description;
        this.kinds = kinds;
        this.settings = settings;
    }

    public String getDescription() {
        return description;
    }

    /** A field of yet unknown type (FIELD) takes every method. */
    public boolean appliesTo(SqlIdentifierKind kind) {
        // For example MASK_ENTIRE_STRING gives false for INT32 and true for STRING or FIELD, while
        // NULL_OUT gives true for every kind.
        return kinds == null || kind == FIELD || kinds.contains(kind);
    }

    /** New default settings of this method, or null when it has none. */
    public DMConfigurationInfo createSettings() {
        // Each call builds a new object, so two rules never share the settings of a method.
        return settings == null ? null : settings.get();
    }
}
