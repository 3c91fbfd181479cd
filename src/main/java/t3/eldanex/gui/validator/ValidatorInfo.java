package t3.eldanex.gui.validator;

import java.util.Objects;

import org.bson.Document;

/**
 * The document validation of a collection: the validator query, the validation level (off,
 * strict, moderate) and the validation action (error, warn). A failed read carries its error.
 */
public class ValidatorInfo {

    public static final String[] LEVELS = {"strict", "moderate", "off"};
    public static final String[] ACTIONS = {"error", "warn"};

    public final Document validator;
    public final String validationLevel;
    public final String validationAction;
    public final Throwable error;

    public ValidatorInfo(Document validator, String validationLevel, String validationAction) {
        this(validator, validationLevel, validationAction, null);
    }

    private ValidatorInfo(Document validator, String validationLevel, String validationAction, Throwable error) {
        this.validator = validator == null ? new Document() : validator;
        this.validationLevel = validationLevel == null ? LEVELS[0] : validationLevel;
        this.validationAction = validationAction == null ? ACTIONS[0] : validationAction;
        this.error = error;
    }

    /** The validation as the options of listCollections give it. */
    public static ValidatorInfo from(Object options) {
        Document document = options instanceof Document ? (Document) options : new Document();
        return new ValidatorInfo((Document) document.get("validator"), document.getString("validationLevel"),
                document.getString("validationAction"));
    }

    public static ValidatorInfo failed(Throwable error) {
        return new ValidatorInfo(null, null, null, error);
    }

    /** True when the collection has no validator and the default level and action. */
    public boolean isDefault() {
        return validator.isEmpty() && LEVELS[0].equals(validationLevel) && ACTIONS[0].equals(validationAction);
    }

    public boolean isSameAs(ValidatorInfo other) {
        return other != null && validator.toJson().equals(other.validator.toJson()) && Objects.equals(validationLevel, other.validationLevel)
                && Objects.equals(validationAction, other.validationAction);
    }

    /** The collMod command that gives the collection this validation. */
    public Document toCollMod(String collection) {
        return new Document("collMod", collection).append("validator", validator).append("validationLevel", validationLevel)
                .append("validationAction", validationAction);
    }
}
