/*
 * Describes a shared folder (id, name, permission, creator) and guards its list of resource ids
 * with a lock on that list, so readers get copies and writers change it only inside
 * withResourceIds.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.bson.types.ObjectId;

public class SharedFolder {
    @Expose(serialize = false)
    @SerializedName("id")
    private ObjectId id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose(serialize = false)
    @SerializedName("permission")
    private Permission permission;

    @Expose(serialize = false)
    @SerializedName("creator")
    private String creator;

    private final List<String> resourceIds = new ArrayList<>();

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public List<String> getResourceIds() {
        // Returns a copy made under the lock, so callers may iterate it while others edit the
        // list.
        synchronized (resourceIds) {
            return new ArrayList<>(resourceIds);
        }
    }

    // gives synchronized access to the live id list
    public void withResourceIds(Consumer c) {
        // The lock covers only the consumer call, so the list must not be kept and used after it
        // returns.
        synchronized (resourceIds) {
            c.accept(resourceIds);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, unlike Message's instanceof check, then compares ids only.
        if (o == null || getClass() != o.getClass()) return false;
        SharedFolder that = (SharedFolder) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isWritable() {
        // Any permission other than READONLY, null included, counts as writable.
        return ! Objects.equals(permission, Permission.READONLY);
    }
}
