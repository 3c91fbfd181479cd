package t3.utils;

/**
 * A choice shown to the user by its display name.
 */
public interface DisplayableOption {

    String getDisplayName();
}
