package t3.sqlnosql.c;

/**
 * A column of a result: its label and the database's name for its type.
 */
public class Column {

    private final String name;
    private final String typeName;

    public Column(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

}
