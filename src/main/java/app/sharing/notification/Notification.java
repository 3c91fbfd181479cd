/*
 * Holds one server event as Gson reads it from the events array. Every event kind uses this one
 * flat shape, and each view class exposes only the fields its kind uses. The fields are
 * package-private so the views can read them directly. Any field the server omits stays null, and
 * an unrecognised type or objectType name also ends up null.
 */
package app.sharing.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.bson.types.ObjectId;

public class Notification {

    /**
     * Typed as a BSON ObjectId and left out of toString.
     */
    @Expose
    @SerializedName("id")
    ObjectId objectId;

    @Expose
    @SerializedName("type")
    NotificationType type;

    @Expose
    @SerializedName("objectType")
    ObjectType objectType;

    @Expose
    @SerializedName("folderId")
    String folderId;

    @Expose
    @SerializedName("folderName")
    String folderName;

    @Expose
    @SerializedName("invited")
    String invited;

    @Expose
    @SerializedName("inviter")
    String inviter;

    @Expose
    @SerializedName("invitationId")
    String invitationId;

    @Expose
    @SerializedName("resourceId")
    String resourceId;

    @Expose
    @SerializedName("resourceName")
    String resourceName;

    @Expose
    @SerializedName("resourceType")
    String resourceType;

    @Expose
    @SerializedName("sender")
    String sender;

    @Expose
    @SerializedName("user")
    String user;

    /**
     * NotificationCenter uses this to build a CONNECTED event locally; every other field stays
     * null.
     */
    public Notification(NotificationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Used in NotificationCenter's unhandled-notification warnings.
        return "TeamSharingNotification{" +
                "type=" + type +
                ", objectType=" + objectType +
                ", folderId='" + folderId + '\'' +
                ", folderName='" + folderName + '\'' +
                ", invited='" + invited + '\'' +
                ", inviter='" + inviter + '\'' +
                ", invitationId='" + invitationId + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", resourceName='" + resourceName + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", sender='" + sender + '\'' +
                ", user='" + user + '\'' +
                '}';
    }
}
