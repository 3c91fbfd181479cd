/*
 * Attaches filtered word completion to a combo: as the user types, matching words pop up, and
 * accepting one replaces the combo's text.
 */
package t3.eldanex.mongodb.ui.completion;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Combo;

/**
 * Proposes the given words, filtered by what was typed, while typing into a combo.
 */
public class ComboCompletion {

    public ComboCompletion(Combo combo, String[] words) {
        SimpleContentProposalProvider proposals = new SimpleContentProposalProvider(words);
        proposals.setFiltering(true);
        // With no key stroke and no activation characters given, typing alphanumeric characters
        // opens the popup by itself.
        ContentProposalAdapter adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), proposals, null, null);
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        adapter.setAutoActivationDelay(200);
    }
}
