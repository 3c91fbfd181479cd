/*
 * Builds a Resource from its decoded text and its metadata.
 */
package app.sharing;

@FunctionalInterface
public interface ResourceFactory {
    Resource createResource(String content, ResourceMetadata resourceMetadata);
}
