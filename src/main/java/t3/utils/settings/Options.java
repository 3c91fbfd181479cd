package t3.utils.settings;

/**
 * The settings that shape how documents are displayed and formatted.
 */
public interface Options {

    boolean isKeyOrderAlphabetical();

    boolean isShowEmbeddedFields();

    boolean isAutoExpandFirst();

    int getMaxColumns();

    int getChildNodeCount();

    int getTabWidth();

    String getTimeZone();

    DateFormatOption getDateFormat();

    UuidEncoding getUuidEncoding();
}
