package t3.eldanex.mongodb.sql.completion;

import java.util.List;

import t3.eldanex.mongodb.shell.completion.CompletionProcessor;

/**
 * Completes the word before the caret in an SQL editor.
 */
public class ProposalProvider extends CompletionProcessor {

    private final ProposalSource source;

    public ProposalProvider(ProposalSource source, boolean autoShow) {
        super(null, autoShow);
        this.source = source;
    }

    public void setAutoShow(boolean autoShow) {
        setAutoActivation(autoShow);
    }

    /** SQL names are completed as a whole, dotted field paths included. */
    @Override
    protected String getWord(String chain) {
        return chain;
    }

    @Override
    protected List<String> getCandidates(String chain) {
        return source.getWords();
    }
}
