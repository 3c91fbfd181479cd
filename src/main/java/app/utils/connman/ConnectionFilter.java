package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.Feature;

/**
 * Connections that sign in through LDAP or Kerberos need an Enterprise licence; without one they
 * are greyed and connecting shows the licence notice instead.
 */
public class ConnectionFilter implements ConnectionAction {

    @Override
    public boolean matches(ConnectionItem connection) {
        return connection instanceof ConnectionConfig && ((ConnectionConfig) connection).requiresEnterprise()
                && !AppInfo.getLicense().isEnterprise();
    }

    @Override
    public String getTooltip(ConnectionItem connection) {
        return "LDAP and Kerberos authentication need an Enterprise licence.";
    }

    @Override
    public void perform(Shell shell, ConnectionItem connection) {
        AppInfo.checkFeature(shell, Feature.ENTERPRISE_URI);
    }

    @Override
    public String describe(ConnectionItem connection) {
        return "Requires Enterprise";
    }
}
