package t3.utils.syntax;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Buffered scanner that returns the given text attribute by default.
 */
class ScannerImpl extends BufferedRuleBasedScanner {

    final ScannerConfig config;

    /**
     * Text matched by no rule is returned with these attributes. The config is only stored here.
     */
    public ScannerImpl(ScannerConfig config, TextAttribute defaultTextAttributes) {
        this.config = config;

        // Default token for most stuff.
        setDefaultReturnToken(new Token(defaultTextAttributes));
    }

}
