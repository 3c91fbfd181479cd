package t3.utils.escape;

import com.google.common.escape.Escaper;

/**
 * Escapers for text put into generated code.
 */
public final class Escapers {

    /**
     * For text inside a single- or double-quoted JavaScript string literal.
     */
    public static final Escaper JS_STRING = com.google.common.escape.Escapers.builder()
            .addEscape('\\', "\\\\").addEscape('\'', "\\'").addEscape('"', "\\\"")
            .addEscape('\n', "\\n").addEscape('\r', "\\r").addEscape('\t', "\\t")
            .build();

    private Escapers() {
    }
}
