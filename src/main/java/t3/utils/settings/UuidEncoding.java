package t3.utils.settings;

/**
 * The byte order in which legacy (subtype 0x03) UUIDs are read, stored and displayed.
 */
public enum UuidEncoding {
    CSHARP_LEGACY("Legacy .NET / C# Encoding"),
    JAVA_LEGACY("Legacy Java Encoding"),
    PYTHON_LEGACY("Legacy Python Encoding"),
    NONE("No Encoding / Raw Data");

    private final String label;

    UuidEncoding(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
