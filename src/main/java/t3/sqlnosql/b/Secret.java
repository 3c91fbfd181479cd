package t3.sqlnosql.b;

/**
 * A password kept out of toString and logs; reveal() hands back the plain text.
 */
public final class Secret {

    private final char[] value;

    public Secret(String value) {
        this.value = value == null ? new char[0] : value.toCharArray();
    }

    public String reveal() {
        return new String(value);
    }

    @Override
    public String toString() {
        return "******";
    }

}
