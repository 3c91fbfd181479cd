package app.sharing.notification;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import app.sharing.FolderShare;
import app.sharing.Message;
import app.sharing.ShareableResourceContainer;
import app.sharing.SharedFolderLoader;
import t3.common.http.HttpResult;

public class NotificationUtils {

    /**
     * Logs the status code and the full response body as a warning.
     */
    private static void logFailedResponse(HttpResult response) {
        Logger.warn("Status code: {}, body: {}", response.getStatusCode(), response.getBody());
    }

    /**
     * Returns a new mutable list on every call, so callers never share one instance.
     */
    public static List newNotificationList(){
        return new ArrayList();
    }

    public static SharedFolderLoader findInvitee(String id){
        return null;
    }

    public static SharedFolderLoader findInvitation(String id){
        return null;
    }

    public static SharedFolderLoader findInvitationByFolder(String email, String folderId){
        return null;
    }

    public static boolean isFolderShared(String id){
        return false;
    }

    public static boolean isResourceShared(String folderId){
        return false;
    }

    /**
     * Returns a new mutable list on every call, so no instance is shared.
     */
    public static List newSharedFolderList(){
        return new ArrayList();
    }

    public static FolderShare findRecipient(String email){
        return null;
    }

    public static boolean isInviteePending(String email){
        return false;
    }

    public static boolean isInviteeAccepted(String receiverId){
        return false;
    }

    /**
     * The id argument is not read; the result is always a new empty list.
     */
    public static List newInviteeList(String id){
        return new ArrayList();
    }

    public static boolean containsInvitee(String ownerId, List invitees){
        return false;
    }

    public static ShareableResourceContainer findFolder(String folderId,String sender){
        return null;
    }

    public static ShareableResourceContainer addFolder(String sender,ShareableResourceContainer folder){
        return null;
    }

    public static ShareableResourceContainer updateFolder(String sender,ShareableResourceContainer folder){
        return null;
    }

    public static boolean canEdit(String recipient,String folderId){
        return false;
    }

    public static boolean canView(String recipient,String folderId){
        return false;
    }

    public static boolean canShare(String recipient,String folderId){
        return false;
    }

    /**
     * Returns a new mutable list on every call, so no instance is shared.
     */
    public static List newResourceList(){
        return new ArrayList();
    }

    public static boolean isValid(Message resource){
        return false;
    }

    public static Message findResource(String id){
        return null;
    }

    public static  Message findResourceById(String id){
        return null;
    }

    public static boolean isResourceActive(String id){
        return false;
    }

}
