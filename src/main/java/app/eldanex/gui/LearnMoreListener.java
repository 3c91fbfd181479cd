package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.program.Program;

import t3.utils.HelpLinks;

class LearnMoreListener extends MouseAdapter {
    /**
     * Parent object owning this listener.
     */
    final HoverPopup popup;

    /**
     * Listen to mouse events on a hover popup.
     *
     * @param p The parent object.
     */
    LearnMoreListener(HoverPopup p) {
        popup = p;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        // The help link is handed to the system's default handler, and then the popup is closed.
        Program.launch(HelpLinks.LEARN_MORE.getUrl());
        popup.dispose();
    }
}
