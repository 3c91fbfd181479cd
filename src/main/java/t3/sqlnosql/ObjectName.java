/*
 * Immutable, serializable name of a database object, made of an optional database, an optional
 * schema and a required name, with value equality over all three parts.
 */
package t3.sqlnosql;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class ObjectName implements Serializable {

    private final String database;
    private final String schema;
    private final String name;

    public ObjectName(String database, String schema, String name) {
        // Throws NullPointerException for a null name; database and schema may be null.
        Preconditions.checkNotNull(name);
        this.database = database;
        this.schema = schema;
        this.name = name;
    }

    /**
     * Blank parts become null, e.g. (" sales ", "", "orders") gives ("sales", null, "orders"); a
     * name that is blank after trimming makes the constructor throw.
     */
    public ObjectName trimmed() {
        return new ObjectName(StringUtils.trimToNull(database), StringUtils.trimToNull(schema), StringUtils.trimToNull(name));
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * Qualifier built from database and schema, followed by a dot and the object name.
     */
    public String getQualifiedName() {
        return SqlNames.qualifier(getDatabase(), getSchema()) + "." + getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectName that = (ObjectName) o;

        // Each part is compared with null allowed, so a null schema equals only another null
        // schema.
        return new EqualsBuilder()
                .append(database, that.database)
                .append(schema, that.schema)
                .append(name, that.name)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(database)
                .append(schema)
                .append(name)
                .toHashCode();
    }
}
