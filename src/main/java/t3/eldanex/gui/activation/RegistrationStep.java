/*
 * Ordered steps drawn as bullets at the top of every page, each carrying its display label.
 */
package t3.eldanex.gui.activation;

public enum RegistrationStep {
    GetStarted("Get started"),
    LoginRegister("Login / Register"),
    Finish("Finish");

    private String text;

    RegistrationStep(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
