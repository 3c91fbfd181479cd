/*
 * Carries one shared resource between users as a message: a name, type, metadata, sender,
 * addressees and, optionally, the resource itself, with conversion to and from a Gson JsonObject.
 * When a resource is attached, the name and type it reports come from that resource rather than
 * the stored fields. Metadata is kept pointed at the current resource whichever of the two setters
 * runs last. Serialising base64-encodes the resource's UTF-8 content text, and reading decodes it
 * and rebuilds the resource through the message's type, so type and metadata must be set first.
 */
package app.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.types.ObjectId;

import t3.common.lic2.CryptoUtils;
import t3.utils.json.JsonFields;

public class Message {
    private ObjectId id;

    private String name;
    private ResourceType type;
    private ResourceMetadata metadata;
    private String sender;
    /**
     * Raw list of addressee strings; fromJsonObject fills it with an ArrayList, or with an empty
     * list when the key is absent.
     */
    private List addressees;
    private Resource resource;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        // An attached resource wins over the stored name, so setName has no visible effect while a
        // resource is set.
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

    public void setMetadata(ResourceMetadata metadata) {
        this.metadata = metadata;
        // Links the new metadata to the resource held now, possibly null; setResource repeats the
        // link, so the order of the two setters does not matter.
        if (metadata != null) {
            metadata.setResource(resource);
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List getAddressees() {
        return addressees;
    }

    public void setAddressees(List addressees) {
        this.addressees = addressees;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
        if (metadata != null) {
            metadata.setResource(resource);
        }
    }

    public JsonObject toJsonObject(){
        JsonObject messageJO = new JsonObject();
        // Name and type go through the getters, so an attached resource's values are sent; id and
        // sender are not written.
        messageJO.addProperty("name", this.getName());
        messageJO.addProperty("type", this.getType().getJsonType());

        JsonArray addresseesJA = new JsonArray();
        // The cast feeds the raw list to JsonArray.add(String), so every addressee must be a
        // String.
        this.addressees.forEach((Consumer<String>) addresseesJA::add);
        messageJO.add("addressees", addresseesJA);
        // Metadata travels as a JSON string nested inside the object, not as a child object.
        messageJO.addProperty("metadata", this.getMetadata().toJsonString());
        if (this.getResource() != null) {
            // Content is the resource text as UTF-8 bytes, then base64, e.g. "hi" gives bytes 0x68
            // 0x69 and then "aGk=".
            messageJO.addProperty("content", CryptoUtils.base64(this.getResource().getContentText().getBytes(StandardCharsets.UTF_8)));
            // Dates go as whole seconds since the epoch, as a container's lockedAt is read.
            Optional.ofNullable(this.getResource().getCreatedAt()).ifPresent(t -> messageJO.addProperty("createdAt", t.getEpochSecond()));
            Optional.ofNullable(this.getResource().getLockedAt()).ifPresent(t -> messageJO.addProperty("lockedAt", t.getEpochSecond()));
        }


        return messageJO;
    }
    public static Message fromJsonObject(JsonObject messageJO){
        Message message = new Message();
        // Each key is read through Optional, so an absent key leaves the field null; a present id
        // must be a valid ObjectId hex string.
        message.setId(Optional.ofNullable(JsonFields.getElement(messageJO, "id"))
                .map(JsonElement::getAsString)
                .map(ObjectId::new)
                .orElse(null)
        );
        message.setName(Optional.ofNullable(JsonFields.getElement(messageJO, "name")).map(JsonElement::getAsString).orElse(null));
        message.setType(
            Optional.ofNullable(JsonFields.getElement(messageJO,"type"))
                    .map(JsonElement::getAsString)
                    .map(ResourceType::fromJsonString)
                    .orElse(null)
        );
        // Type and metadata are set before the resource because the content step below reads both
        // back from this message.
        message.setMetadata(
            Optional.ofNullable(JsonFields.getElement(messageJO, "metadata"))
                .map(JsonElement::getAsString)
                .map(ResourceMetadata::fromJsonString)
                .orElse(null)
        );
        message.setSender(Optional.ofNullable(JsonFields.getElement(messageJO, "sender")).map(JsonElement::getAsString).orElse(null));
        message.setAddressees(
            Optional.ofNullable(JsonFields.getElement(messageJO, "addressees"))
                    .map(JsonElement::getAsJsonArray)
                    .map(addressees -> {
                        List result = new ArrayList();
                        addressees.forEach(addressee -> result.add(addressee.getAsString()));
                        return result;
                    })
                .orElse(Collections.emptyList())
        );
        message.setResource(
            Optional.ofNullable(JsonFields.getElement(messageJO, "content"))
                    .map(JsonElement::getAsString)
                    .map(content -> new String(CryptoUtils.fromBase64(content), StandardCharsets.UTF_8))
                    .map(contentT -> message.getType().getConstructor().createResource(contentT, message.getMetadata()))
                    .orElse(null)
        );
        // Timestamps live on the resource, so they are restored only when one was built; whole
        // seconds become Instants, e.g. 60 is one minute past the epoch.
        if (message.getResource() != null) {
            message.getResource().setCreatedAt(Optional.ofNullable(JsonFields.getElement(messageJO, "createdAt")).map(JsonElement::getAsLong).map(Instant::ofEpochSecond).orElse(null));
            message.getResource().setLockedAt(Optional.ofNullable(JsonFields.getElement(messageJO, "lockedAt")).map(JsonElement::getAsLong).map(Instant::ofEpochSecond).orElse(null));
        }

        return message;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message message = (Message) o;
        // Identity is the id alone, so two messages with a null id compare equal whatever they
        // hold.
        return Objects.equals(id, message.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
