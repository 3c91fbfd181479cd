/*
 * Holds one person's access to a shared folder: their e-mail and permission. NotificationUtils
 * reads a list of these from a folder's access endpoint and writes such a list back to it. The
 * accepted flag and display name are filled only when reading.
 */
package app.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Invitee {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("right")
    private Permission right;

    @Expose(serialize = false)
    @SerializedName("accepted")
    private boolean accepted;

    @Expose(serialize = false)
    @SerializedName("name")
    private String name;

    public Invitee() {
    }

    public Invitee(String email, Permission right) {
        this.email = email;
        this.name = "";
        this.right = right;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Permission getRight() {
        return right;
    }

    public void setRight(Permission right) {
        this.right = right;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
