/*
 * Wraps one resource stored in a shared folder with its server-side details: id, creator, lock
 * holder, lock time and version, plus a folder id fixed at construction. The container and its
 * resource point at each other, and the metadata is kept pointed at the current resource;
 * setResource maintains these links. Name and type come from the attached resource when there is
 * one. JSON conversion matches Message: metadata as a nested string, content as base64 of UTF-8
 * text, and the resource rebuilt through its type on reading.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;

import org.bson.types.ObjectId;

import t3.common.lic2.CryptoUtils;
import t3.utils.json.JsonFields;

public class ShareableResourceContainer {
    /**
     * Final, so fromJsonObject takes it from the caller rather than from the JSON.
     */
    private final String folderId;

    private ObjectId id;

    private String name;
    private ResourceType type;
    private ResourceMetadata metadata;
    private Resource resource;

    private String creator;
    private String lockedBy;
    private Instant lockedAt;

    private long version;

    public ShareableResourceContainer(String folderId) {
        this.folderId = folderId;
    }

    public String getFolderId() {
        return folderId;
    }

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        if (resource != null) {
            return resource.getName();
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceType getType() {
        if (resource != null) {
            return resource.getType2();
        }
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    public ResourceMetadata getMetadata() {
        return metadata;
    }

    /**
     * Links the metadata to the current resource, which may still be null; setResource relinks it
     * when a resource arrives.
     */
    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
        if (metadata != null) {
            metadata.setResource(resource);
        }
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
        // Sets the back reference so resource.getContainer() finds this container, which
        // ResourceSync relies on when wrapping a bare resource.
        if (resource != null) {
            resource.setContainer(this);
        }
        if (metadata != null) {
            metadata.setResource(resource);
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Instant getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(Instant lockedAt) {
        this.lockedAt = lockedAt;
    }

    /**
     * Position is not stored here; it is handed to ResourcePositionManager together with this
     * container.
     */
    public void setPosition(int position){
        ResourcePositionManager.INSTANCE.setResourcePositionOnTree(this, position);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public JsonObject toJsonObject(){
        JsonObject containerJO = new JsonObject();
        // Only name, type, metadata, version and content are written; id, creator and the lock
        // fields are read by fromJsonObject but not written here.
        containerJO.addProperty("name", this.getName());
        containerJO.addProperty("type", this.getType().getJsonType());

        containerJO.addProperty("metadata", this.getMetadata().toJsonString());
        containerJO.addProperty("version", this.getVersion());

        if (this.getResource() != null) {
            containerJO.addProperty("content", CryptoUtils.base64(this.getResource().getContentText().getBytes(StandardCharsets.UTF_8)));
        }

        return containerJO;
    }
    public static ShareableResourceContainer fromJsonObject(String folderId, JsonObject resourcesJO) {
        ShareableResourceContainer resource = new ShareableResourceContainer(folderId);
        resource.setId(
            Optional.ofNullable(JsonFields.getElement(resourcesJO, "id"))
                    .map(JsonElement::getAsString)
                    .map(ObjectId::new)
                    .orElse(null)
        );
        resource.setName(Optional.ofNullable(JsonFields.getElement(resourcesJO, "name")).map(JsonElement::getAsString).orElse(null));
        // Type and metadata are set before content because the resource is built from both.
        resource.setType(
            Optional.ofNullable(JsonFields.getElement(resourcesJO,"type"))
                    .map(JsonElement::getAsString)
                    .map(ResourceType::fromJsonString)
                    .orElse(null)
        );
        resource.setMetadata(
            Optional.ofNullable(JsonFields.getElement(resourcesJO, "metadata"))
                .map(JsonElement::getAsString)
                .map(ResourceMetadata::fromJsonString)
                .orElse(null)
        );
        resource.setResource(
                Optional.ofNullable(JsonFields.getElement(resourcesJO, "content"))
                        .map(JsonElement::getAsString)
                        .map(content -> new String(CryptoUtils.fromBase64(content), StandardCharsets.UTF_8))
                        .map(contentT -> {
                            Resource resourceT = resource.getType().getConstructor().createResource(contentT, resource.getMetadata());
                            // The back link is set here and again by setResource, so the resource
                            // points at this container either way.
                            resourceT.setContainer(resource);
                            return resourceT;
                        })
                        .orElse(null)
        );

        resource.setCreator(Optional.ofNullable(JsonFields.getElement(resourcesJO, "creator")).map(JsonElement::getAsString).orElse(null));
        resource.setLockedBy(Optional.ofNullable(JsonFields.getElement(resourcesJO, "lockedBy")).map(JsonElement::getAsString).orElse(null));
        // lockedAt arrives as whole epoch seconds, e.g. 3600 becomes one hour past the epoch.
        resource.setLockedAt(Optional.ofNullable(JsonFields.getElement(resourcesJO, "lockedAt"))
                .map(JsonElement::getAsLong)
                .map(Instant::ofEpochSecond)
                .orElse(null)
        );
        // An absent version reads as 0.
        resource.setVersion(Optional.ofNullable(JsonFields.getElement(resourcesJO, "version")).map(JsonElement::getAsLong).orElse(0L));
        return resource;
    }

    @Override
    public String toString() {
        // Prints the stored name and type fields, not the getters, so a container with an attached
        // resource may show null for them.
        return "ShareableResourceContainer{" +
                "folderId='" + folderId + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", creator='" + creator + '\'' +
                ", lockedBy='" + lockedBy + '\'' +
                ", lockedAt=" + lockedAt +
                ", version=" + version +
                '}';
    }
}
