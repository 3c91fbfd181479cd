package t3.utils.online;

/**
 * Web pages of the program that are opened in the browser.
 */
public final class WebLinks {

    private static final WebLinks INSTANCE = new WebLinks();

    private WebLinks() {
    }

    public static WebLinks getInstance() {
        return INSTANCE;
    }

    public String getFeedbackUrl() {
        return "https://feedback.example/";
    }
}
