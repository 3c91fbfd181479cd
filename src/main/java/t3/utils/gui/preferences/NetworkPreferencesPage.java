/*
 * Builds the network preferences form from the stored proxy settings and, on validation, writes
 * the form back to AppSettings. createControl fills a two-column grid where each label is followed
 * by its field, and the checkbox listener keeps the proxy fields enabled only while the box is
 * checked. validate reads the widget fields, so it must run after createControl. It returns the
 * first problem it finds, and only a custom proxy that passes both checks replaces the stored
 * ProxySettings.
 */
package t3.utils.gui.preferences;

import java.net.Proxy;

import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.net.proxy.ProxySettings;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.settings.AppSettings;

/**
 * Page for the proxy used by the program's own web requests: the system proxy, or a custom HTTP or
 * SOCKS proxy with an optional login.
 */
class NetworkPreferencesPage implements PreferencePage {

    private Button customProxyButton;
    private Combo typeCombo;
    private Text hostText;
    private Text portText;
    private Text usernameText;
    private Text passwordText;

    @Override
    public Composite createControl(Composite parent) {
        ProxySettings proxy = AppSettings.getInstance().getProxySettings();
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutBuilder.fillDefaults().columns(2).equalWidth(false).margins(10, 10).spacing(10, 10).build());

        customProxyButton = new Button(composite, SWT.CHECK);
        customProxyButton.setText("Use a custom proxy (otherwise the system proxy settings apply)");
        customProxyButton.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        // The checkbox state comes from the separate useCustomProxy flag, not from the
        // ProxySettings read above.
        customProxyButton.setSelection(AppSettings.getInstance().useCustomProxy());

        typeCombo = new Combo(addLabel(composite, "Proxy type:"), SWT.READ_ONLY);
        typeCombo.setItems(Proxy.Type.HTTP.name(), Proxy.Type.SOCKS.name());
        // The items are in HTTP, SOCKS order, so index 1 is SOCKS, and any other stored type,
        // DIRECT included, shows as HTTP.
        typeCombo.select(proxy.getType() == Proxy.Type.SOCKS ? 1 : 0);
        hostText = addText(composite, "Host:", SWT.BORDER, proxy.getHost());
        portText = addText(composite, "Port:", SWT.BORDER, String.valueOf(proxy.getPort()));
        usernameText = addText(composite, "Username:", SWT.BORDER, proxy.getUsername());
        passwordText = addText(composite, "Password:", SWT.BORDER | SWT.PASSWORD, proxy.getPassword().getPlainText());

        customProxyButton.addListener(SWT.Selection, e -> updateEnabled());
        // Runs once here so that the fields' enabled state matches the loaded checkbox before any
        // click.
        updateEnabled();
        return composite;
    }

    private Composite addLabel(Composite composite, String text) {
        new Label(composite, SWT.NONE).setText(text);
        // Returns the same composite, so a control created on it lands in the grid cell right
        // after the label.
        return composite;
    }

    private Text addText(Composite composite, String label, int style, String value) {
        Text text = new Text(addLabel(composite, label), style);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        text.setText(value);
        return text;
    }

    private void updateEnabled() {
        for (Control control : new Control[] {typeCombo, hostText, portText, usernameText, passwordText}) {
            control.setEnabled(customProxyButton.getSelection());
        }
    }

    /**
     * A custom proxy needs a host and a port in 1..65535; the proxy fields are kept only then.
     */
    @Override
    public ValidationError validate() {
        boolean custom = customProxyButton.getSelection();
        if (custom) {
            // Unparsable text gives -1, so "abc" or an empty field fails the range check below,
            // while " 8080 " is trimmed and parses to 8080.
            int port = NumberUtils.toInt(portText.getText().trim(), -1);
            if (hostText.getText().isBlank()) {
                return new ValidationError("Network", "Please specify the proxy host.", hostText::setFocus);
            } else if (port < 1 || port > 65535) {
                return new ValidationError("Network", "Please specify a proxy port between 1 and 65535.", portText::setFocus);
            }
            String password = passwordText.getText();
            // The combo items are the enum names, so valueOf finds the type. An empty password is
            // stored as empty EncryptedCredentials, not as an empty char array.
            AppSettings.getInstance().setProxySettings(new ProxySettings(Proxy.Type.valueOf(typeCombo.getText()),
                    hostText.getText().trim(), port, usernameText.getText().trim(),
                    password.isEmpty() ? new EncryptedCredentials() : new EncryptedCredentials(password.toCharArray())));
        }
        // This line is reached only when there is no error, so a failed check leaves both the flag
        // and the proxy settings unchanged. Unchecking the box keeps the old proxy fields stored.
        AppSettings.getInstance().setUseCustomProxy(custom);
        return null;
    }
}
