package t3.common.account;

/**
 * An account signed in to the licence/account server.
 */
public final class Account {

    private final String email;
    private final String userName;

    Account(String email, String userName) {
        this.email = email;
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }
}
