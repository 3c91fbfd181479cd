/*
 * Builds the body of a license message dialog explaining why the local license could not be
 * refreshed. The paragraphs are stacked in one column with spacers between them, followed by a
 * bulleted list of likely causes and a support link embedded in the text. The composite is
 * returned so the base dialog can place it.
 */
package t3.common.license.dialog;

import com.google.common.collect.Lists;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.BulletItem;
import t3.utils.gui.BulletList;
import t3.utils.gui.FormTextItem;

public class LicenseUpdateNotice extends LicenseMessageDialog {

  public LicenseUpdateNotice(Shell shell, String name) {
    super(shell, name);
  }

  @Override
  protected Control createControl(Composite parent) {

    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(LayoutBuilder.create().build());
    // The 500 pixel width hint caps the preferred width of the text block, while SWT.DEFAULT lets
    // the height follow the content.
    comp.setLayoutData(LayoutDataBuilder.create().hint(500, SWT.DEFAULT).build());

    addLabel(comp,
        "Studio 3T needs to keep your local license key up to date by periodically contacting the license portal where your license information is centrally stored. In this way Studio 3T can seamlessly pick up changes such as upgrades or extensions to your license, but also ensure that your license hasn't been revoked or your seat assigned to someone else.");
    addSpacer(comp, 10);

    // Only this sentence is bold. addLabel returns the label, so the font from the JFace registry
    // can be set on it directly.
    addLabel(comp,
        "You're seeing this message because it hasn't been possible to update the local license information for some time now.")
            .setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    addSpacer(comp, 10);

    addLabel(comp, "The most likely causes of this issue are:");
    // A smaller spacer of 5 keeps the bullet list closer to its lead-in line than the 10 used
    // between paragraphs.
    addSpacer(comp, 5);

    // The two causes are passed to BulletList as form-text items in a single list.
    BulletList.create(comp, Lists.newArrayList(new BulletItem[] {
        new FormTextItem("This machine cannot reach the Internet."),
        new FormTextItem(
            "A firewall, proxy or other entity is blocking communication with the license manager.")}));
    addSpacer(comp, 10);

    // toLink turns the tagged support link into link markup with the given caption, which is
    // concatenated into the sentence, so addLabel must render that markup for the link to work.
    addLabel(comp,
        "Please make sure that you have a working connection to the Internet and then press \"Refresh license info\". If that doesn't solve your issue, you can "
            + HelpLinks.LICENSE_SUPPORT.campaign("license-manager").medium("dialog").content("expired-usage-token").toLink(
                "reach our support team")
            + ".");
    addSpacer(comp, 10);

    addLabel(comp,
        "Note that an uninterrupted connection is not required for working with Studio 3T. However, occasional connectivity is necessary so that your license can be kept up to date.");

    return comp;

  }

}
