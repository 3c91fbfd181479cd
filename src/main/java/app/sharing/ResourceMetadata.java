/*
 * Describes a shared resource by its id, specific type, folder flag and parent id, and round-trips
 * these through a JSON string. Once a Resource is linked through setResource, every getter answers
 * from that resource. The stored fields serve only while none is linked, so values parsed from
 * JSON give way to the resource's own after linking.
 */
package app.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

import t3.utils.json.JsonFields;

public class ResourceMetadata {
    private String resourceId;
    private String specificType;
    private boolean isFolder;
    private String parentId;
    private Resource resource;


    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public String getResourceId() {
        if (resource != null) {
            return resource.getResourceId();
        }
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getSpecificType() {
        if (resource != null) {
            return resource.getSpecificType();
        }
        return specificType;
    }

    public void setSpecificType(String specificType) {
        this.specificType = specificType;
    }

    /**
     * For example, after setFolder(true) with a linked resource whose isFolder is false, this
     * returns false.
     */
    public boolean isFolder() {
        if (resource != null) {
            return resource.isFolder();
        }
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public String getParentId() {
        if (resource != null) {
            return resource.getParentId();
        }
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    /**
     * Writes the getter values, so a linked resource's data is what gets serialized, not the
     * stored fields.
     */
    public String toJsonString() {
        JsonObject metadataJO = new JsonObject();
        metadataJO.addProperty("resourceId", this.getResourceId());
        metadataJO.addProperty("specificType", this.getSpecificType());

        metadataJO.addProperty("isFolder", this.isFolder());
        metadataJO.addProperty("parentId", this.getParentId());

        return metadataJO.toString();
    }

    /**
     * Parsing fails with a Gson exception if the string is not valid JSON or not an object.
     * Missing keys leave nulls, and a missing isFolder reads as false.
     */
    public static ResourceMetadata fromJsonString(String metadataS){
        JsonObject metadataJO = new JsonParser().parse(metadataS).getAsJsonObject();
        ResourceMetadata metadata = new ResourceMetadata();
        metadata.setResourceId(
                Optional.ofNullable(JsonFields.getElement(metadataJO, "resourceId")).map(JsonElement::getAsString).orElse(null)
        );
        metadata.setSpecificType(
            Optional.ofNullable(JsonFields.getElement(metadataJO, "specificType")).map(JsonElement::getAsString).orElse(null)
        );
        metadata.setFolder(
            Optional.ofNullable(JsonFields.getElement(metadataJO, "isFolder")).map(JsonElement::getAsBoolean).orElse(false)
        );
        metadata.setParentId(
            Optional.ofNullable(JsonFields.getElement(metadataJO, "parentId")).map(JsonElement::getAsString).orElse(null)
        );
        return metadata;
    }
}
