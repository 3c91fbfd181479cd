/*
 * Opens the purchase page, with fixed tracking query parameters appended, each time the success
 * page's link is clicked, whichever part of the text was selected.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class SuccessPageLinkListener extends SelectionAdapter {

    final SuccessPage page;

    SuccessPageLinkListener(SuccessPage p) {
        this.page = p;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {

        Program.launch(HelpLinks.BUY.getUrl() + "?utm_source=enterprise-install&utm_medium=dialog&utm_campaign=in-app");
    }
}
