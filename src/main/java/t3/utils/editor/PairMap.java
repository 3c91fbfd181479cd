package t3.utils.editor;

import java.util.HashMap;

/**
 * The characters that the editor closes automatically, each mapped to its closing character.
 */
class PairMap extends HashMap<String, String> {

    PairMap() {
        put("{", "}");
        put("[", "]");
        put("(", ")");
        put("\"", "\"");
        put("'", "'");
        put("`", "`");
    }
}
