package t3.utils.export.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import t3.utils.HelpLinks;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Tells a user of a restricted license what an upgrade offers. Whenever the dialog becomes active
 * again (for instance after a license change) the callback lets the page rebuild itself.
 */
public class FeatureTeaser extends Composite {

    public FeatureTeaser(Composite parent, String text, Runnable onReturn) {
        super(parent, SWT.NONE);
        setLayout(new org.eclipse.swt.layout.FillLayout());
        setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Link link = new Link(this, SWT.WRAP);
        link.setText("<a>Upgrade your license</a> to " + text + ".");
        link.addListener(SWT.Selection, e -> Program.launch(HelpLinks.UPGRADE.source("export-wizard").getUrl()));
        ShellListener listener = new ShellAdapter() {
            @Override
            public void shellActivated(ShellEvent event) {
                onReturn.run();
            }
        };
        getShell().addShellListener(listener);
        addDisposeListener(e -> getShell().removeShellListener(listener));
    }
}
