package app.sharing.notification;

import com.google.gson.annotations.SerializedName;

/**
 * Kinds of object an event concerns. No object-type switch in NotificationCenter matches SERVICE,
 * so such events are only logged.
 */
public enum ObjectType {

    @SerializedName("FOLDER")
    FOLDER,

    @SerializedName("INVITATION")
    INVITATION,

    @SerializedName("RESOURCE")
    RESOURCE,

    @SerializedName("QUICKSHARE")
    QUICKSHARE,

    @SerializedName("SERVICE")
    SERVICE

}
