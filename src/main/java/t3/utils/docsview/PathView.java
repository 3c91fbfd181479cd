package t3.utils.docsview;

/**
 * Something that can be written as XML and may be empty.
 */
public interface PathView {
    String toXml();
    boolean isEmpty();
}
