package t3.utils.gui.dialogs;

/**
 * Which credentials a connect-time authentication prompt asks for.
 */
public enum AuthDialogType {
    USER_AND_PASSWORD,
    MONGODB_AWS,
    CLIENT_CERTIFICATE
}
