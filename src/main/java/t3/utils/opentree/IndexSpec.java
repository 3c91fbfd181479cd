package t3.utils.opentree;

/**
 * The name of an index and whether it is hidden, as listed by the server.
 */
public class IndexSpec {

    private final String name;
    private final boolean hidden;

    public IndexSpec(String name, boolean hidden) {
        this.name = name;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }
}
