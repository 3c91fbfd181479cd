package t3.eldanex.gui.index.language;

/**
 * The languages of MongoDB text indexes. The constant names are the names the server takes.
 */
public enum IndexLanguage {
    danish("da"), dutch("nl"), english("en"), finnish("fi"), french("fr"), german("de"), hungarian("hu"),
    italian("it"), norwegian("nb"), portuguese("pt"), romanian("ro"), russian("ru"), spanish("es"),
    swedish("sv"), turkish("tr"), none("none");

    private final String code;

    IndexLanguage(String code) {
        this.code = code;
    }

    /** E.g. "English (en)". */
    public String getFullText() {
        return Character.toUpperCase(name().charAt(0)) + name().substring(1) + " (" + code + ")";
    }

    /** The language for a stored name or code, e.g. "english" or "en"; null when unknown. */
    public static IndexLanguage getLanguageFromName(String name) {
        for (IndexLanguage language : values()) {
            if (language.name().equalsIgnoreCase(name) || language.code.equalsIgnoreCase(name)) {
                return language;
            }
        }
        return null;
    }

    public static IndexLanguage fromFullText(String text) {
        for (IndexLanguage language : values()) {
            if (language.getFullText().equals(text)) {
                return language;
            }
        }
        return null;
    }
}
