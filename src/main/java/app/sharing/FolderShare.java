/*
 * Holds one share record for a folder: the share's own id, the shared folder's id and name, who
 * created it and the Permission it grants, with Gson names fixed by @SerializedName. Two records
 * are equal exactly when their ids are equal, so records with a null id equal each other, and no
 * other field affects equality or hashing.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.bson.types.ObjectId;

public class FolderShare {
    @Expose
    @SerializedName("id")
    private ObjectId id;

    @Expose
    @SerializedName("folderId")
    private ObjectId folderId;

    @Expose
    @SerializedName("folderName")
    private String folderName;


    @Expose
    @SerializedName("creator")
    private String creator;

    @Expose
    @SerializedName("right")
    private Permission right;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public ObjectId getFolderId() {
        return folderId;
    }

    public void setFolderId(ObjectId folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Permission getRight() {
        return right;
    }

    public void setRight(Permission right) {
        this.right = right;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * FolderShare, even with the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderShare that = (FolderShare) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
