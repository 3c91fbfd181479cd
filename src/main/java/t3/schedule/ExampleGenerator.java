package t3.schedule;

import org.bson.Document;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;

/**
 * An example value of a masked field, from the values sampled from its collection.
 */
public final class ExampleGenerator {

    private ExampleGenerator() {
    }

    /** The first value sampled for the field, as text; empty when none was seen. */
    public static String getExample(MaskingField field) {
        Object sample = field.getIdentifier() == null ? null : field.getIdentifier().getSample();
        return sample == null ? "" : sample instanceof Document ? ((Document) sample).toJson() : String.valueOf(sample);
    }
}
