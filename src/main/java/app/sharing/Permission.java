/*
 * Lists the three access levels a folder share can grant, each with a label for display; Gson
 * reads and writes them by their constant names.
 */
package app.sharing;

import com.google.gson.annotations.SerializedName;

public enum Permission {
    @SerializedName("ADMIN")
    ADMIN("Manage"),
    @SerializedName("READWRITE")
    READWRITE("Edit"),
    @SerializedName("READONLY")
    READONLY("View");

    private final String displayName;

    Permission(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName(){
        return this.displayName;
    }
}
