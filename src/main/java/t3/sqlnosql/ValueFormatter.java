/*
 * Turns each supported value type into text: strings pass through with null made empty, bytes
 * become Base64, dates become UTC timestamps, and the remaining types are handed to
 * TextUtils2.convert.
 */
package t3.sqlnosql;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import t3.utils.TextUtils2;

class ValueFormatter extends ValueConverter {

    @Override
    public Object convertString(String value) {
        // Null becomes the empty string; any other string is returned unchanged.
        return Strings.nullToEmpty(value);
    }

    @Override
    public Object convertBoolean(Boolean value) {
        return TextUtils2.convert(value);
    }

    @Override
    public Object convertBytes(byte[] value) {
        // Standard Base64 alphabet with padding, e.g. bytes 1, 2, 3 give "AQID".
        return BaseEncoding.base64().encode(value);
    }

    @Override
    public Object convertDate(Date value) {
        // Formats in UTC at second precision, dropping milliseconds, so the epoch instant gives
        // "1970-01-01 00:00:00" whatever the local time zone.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.UTC)
                .format(value.toInstant());
    }

    @Override
    public Object convertDouble(Double value) {
        return TextUtils2.convert(value);
    }

    @Override
    public Object convertInteger(Integer value) {
        return TextUtils2.convert(value);
    }

    @Override
    public Object convertJson(JsonElement value) {
        return TextUtils2.convert(value);
    }

    @Override
    public Object convertLong(Long value) {
        return TextUtils2.convert(value);
    }

    @Override
    public Object convertDecimal(BigDecimal value) {
        return TextUtils2.convert(value);
    }
}
