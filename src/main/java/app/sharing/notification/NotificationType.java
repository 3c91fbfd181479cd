package app.sharing.notification;

import com.google.gson.annotations.SerializedName;

public enum NotificationType {

    @SerializedName("CONNECTED")
    CONNECTED,

    @SerializedName("HEARTBEAT")
    HEARTBEAT,

    @SerializedName("NEW")
    NEW,

    @SerializedName("CHANGED")
    CHANGED,

    @SerializedName("DELETED")
    DELETED,

    @SerializedName("ACCEPTED")
    ACCEPTED,

    @SerializedName("EXPIRED")
    EXPIRED,

    @SerializedName("INVITATION")
    INVITATION

}
