package t3.sqlnosql;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts MongoDB values, one method per value type, into what an SQL target takes.
 */
abstract class ValueConverter {

    public abstract Object convertString(String value);

    public abstract Object convertBoolean(Boolean value);

    public abstract Object convertBytes(byte[] value);

    public abstract Object convertDate(Date value);

    public abstract Object convertDouble(Double value);

    public abstract Object convertInteger(Integer value);

    public abstract Object convertJson(JsonElement value);

    public abstract Object convertLong(Long value);

    public abstract Object convertDecimal(BigDecimal value);

}
