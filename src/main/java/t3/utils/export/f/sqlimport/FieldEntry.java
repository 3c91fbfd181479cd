package t3.utils.export.f.sqlimport;

import t3.utils.document.FieldType;

/**
 * A field table row read from the table schema; it can be excluded, renamed and retyped.
 */
class FieldEntry extends FieldRow {

    FieldEntry(String column, String sqlType, String fieldName, FieldType mongoType) {
        super(column, sqlType, fieldName, mongoType);
    }

    @Override
    boolean isEditable() {
        return true;
    }

    void setIncluded(boolean included) {
        this.included = included;
    }
}
