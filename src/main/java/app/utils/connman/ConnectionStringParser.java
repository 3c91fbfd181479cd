/*
 * Converts saved connections to MongoDB connection strings and back, plus helpers that parse
 * host-and-port text. toConfig lets the driver's ConnectionString parse and validate, chooses the
 * server kind from the scheme, host count and replica set name, then copies credential, TLS and
 * retry settings. format goes the other way, writing scheme, user info, hosts, a path and an
 * options query. Both directions map mechanisms through the same two parallel arrays.
 */
package app.utils.connman;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

import com.mongodb.AuthenticationMechanism;
import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;

import t3.utils.connman.hosts.HostParseException;
import t3.utils.connman.hosts.HostPort;
import t3.utils.ssh.SshTunnel;

/**
 * Turns saved connections into MongoDB connection strings and back.
 */
public final class ConnectionStringParser {
    /**
     * MECHANISMS and MECHANISM_NAMES are parallel: entry i of one pairs with entry i of the other,
     * so both must keep the same length and order; LDAP is written as PLAIN and KERBEROS as
     * GSSAPI.
     */
    private static final AuthMechanism[] MECHANISMS = {AuthMechanism.SHA1, AuthMechanism.SHA256, AuthMechanism.LDAP,
            AuthMechanism.KERBEROS, AuthMechanism.X509, AuthMechanism.MONGODB_AWS};
    private static final String[] MECHANISM_NAMES = {"SCRAM-SHA-1", "SCRAM-SHA-256", "PLAIN", "GSSAPI", "MONGODB-X509", "MONGODB-AWS"};

    private ConnectionStringParser() {
    }

    /**
     * Parses "host[:port][/database]"; the database is null when not given.
     */
    public static Pair<HostPort, String> parse(String text) throws HostParseException {
        // A null text is treated as empty, leaving HostPort.parse to decide whether an empty host
        // is acceptable.
        String s = text == null ? "" : text.trim();
        // Only the first slash splits: "db1:27017/admin/x" gives host "db1:27017" and database
        // "admin/x", and "db1/" gives an empty database rather than null.
        int slash = s.indexOf('/');
        return new Pair<>(HostPort.parse(slash < 0 ? s : s.substring(0, slash)), slash < 0 ? null : s.substring(slash + 1));
    }

    /**
     * Parses a list of host addresses separated by commas or blanks.
     *
     * @throws IllegalArgumentException for an address that can't be parsed
     */
    public static List<HostPort> splitHosts(String hosts) {
        List<HostPort> result = new ArrayList<>();
        // Runs of commas and blanks count as one separator, so "a:1, b:2" yields two hosts; a
        // leading comma still gives an empty first token, which the next line skips, and an empty
        // input gives an empty list.
        for (String host : hosts.trim().split("[,\\s]+")) {
            if (host.isEmpty()) continue;
            try {
                result.add(HostPort.parse(host));
            } catch (HostParseException e) {
                // The checked parse failure is rethrown unchecked, so toConfig callers see it like
                // the driver's own IllegalArgumentException.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * A new connection from a "mongodb://" or "mongodb+srv://" connection string.
     *
     * @throws IllegalArgumentException when the string is not a valid connection string
     */
    public static ConnectionConfig toConfig(String uri) {
        // A malformed string makes the driver throw here, before any config exists.
        ConnectionString cs = new ConnectionString(uri.trim());
        ConnectionConfig config = new ConnectionConfig();
        // A missing replica set name becomes "" so the isEmpty checks below can choose the kind.
        String set = cs.getRequiredReplicaSetName() == null ? "" : cs.getRequiredReplicaSetName();
        // The driver's read preference is mapped to the program's own enum by name; none given
        // means the program default.
        ReadPreference preference = cs.getReadPreference() == null ? ReadPreference.DEFAULT : ReadPreference.fromString(cs.getReadPreference().getName());
        // For a seed list the single host is the DNS name to resolve, so only the first entry is
        // kept.
        if (cs.isSrvProtocol()) {
            config.setKind(ConnectionKind.DNS_SEEDLIST);
            config.setType(ConnectionType.SRV);
            config.srvServer = cs.getHosts().get(0);
            config.srvReplicaSet = set;
            config.srvReadPreference = preference;
        } else if (cs.getHosts().size() == 1 && set.isEmpty()) {
            config.setKind(ConnectionKind.STANDALONE);
            config.setStandaloneAddress(splitHosts(cs.getHosts().get(0)).get(0));
            config.readPreference = preference;
        } else {
            config.setKind(set.isEmpty() ? ConnectionKind.SHARDED_CLUSTER : ConnectionKind.REPLICA_SET);
            config.setHosts(splitHosts(String.join(",", cs.getHosts())).toArray(new HostPort[0]));
            config.replicaSet = set;
            config.readPreference = preference;
            // The same preference goes into both the replica set and sharded cluster fields,
            // whichever kind was chosen.
            config.shardedClusterReadPreference = preference;
        }
        MongoCredential credential = cs.getCredential();
        if (credential != null) {
            AuthenticationMechanism mechanism = credential.getAuthenticationMechanism();
            // SCRAM-SHA-256 is the fallback when the driver reports no mechanism or one missing
            // from the table; a matching name replaces it.
            config.authenticationMode = AuthMechanism.SHA256;
            for (int i = 0; mechanism != null && i < MECHANISMS.length; i++) {
                if (MECHANISM_NAMES[i].equals(mechanism.getMechanismName())) config.authenticationMode = MECHANISMS[i];
            }
            config.setUsername(credential.getUserName());
            if (credential.getPassword() != null) config.setPassword(credential.getPassword(), true);
            // The credential's source database becomes the authentication database.
            config.authSettings.setDatabase(credential.getSource());
        }
        // Boolean.TRUE.equals turns an option absent from the string (null) into false.
        config.useSsl = Boolean.TRUE.equals(cs.getSslEnabled());
        config.sslAllowInvalidHostnames = Boolean.TRUE.equals(cs.getSslInvalidHostnameAllowed());
        // retryWrites is only overwritten when the string sets it, otherwise the config's default
        // stays.
        if (cs.getRetryWritesValue() != null) config.retryWrites = cs.getRetryWritesValue();
        // The name is the comma-joined host list, e.g. "a:27017,b:27017".
        config.setName(String.join(",", cs.getHosts()));
        return config;
    }

    /**
     * The connection string of a connection.
     *
     * @param hidePwd leave the password out
     * @param hideUser leave the user (and with it the password) out
     * @param useDb put the authentication database in the path instead of authSource
     * @param tunnel address the servers through the connection's SSH tunnel, at the ports it
     *            forwards, while the tunnel is open
     */
    public static String format(ConnectionConfig c, Function<UUID, ConnectionConfig> resolver,
                                boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel) {
        // Either the seed list kind or the SRV type selects the mongodb+srv scheme.
        boolean srv = c.getServerKind() == ConnectionKind.DNS_SEEDLIST || c.getType() == ConnectionType.SRV;
        StringBuilder b = new StringBuilder(srv ? "mongodb+srv://" : "mongodb://");
        // User info needs authentication on, the user not hidden and not empty; hiding the user
        // therefore drops the password too.
        boolean user = c.getAuthenticationMode() != AuthMechanism.NONE && !hideUser && !c.getUser().isEmpty();
        if (user) {
            // Percent-encoding keeps characters such as '@', ':' or '/' in credentials from
            // breaking the URI.
            b.append(encode(c.getUser()));
            String password = c.getAuthSettings().getPassword().getPlainText();
            if (!hidePwd && !password.isEmpty()) b.append(':').append(encode(password));
            b.append('@');
        }
        // When no tunnel is found for this connection id, the connection's own address is written.
        SshTunnel open = tunnel ? SshTunnel.find(c.getId()) : null;
        b.append(open == null ? c.getAddress(true) : open.address(c.getHosts())).append('/');
        List<String> options = new ArrayList<>();
        if (c.getAuthenticationMode() != AuthMechanism.NONE) {
            if (useDb) b.append(encode(c.getDatabase()));
            else options.add("authSource=" + encode(c.getDatabase()));
            // Reverse lookup in the parallel arrays; a mode missing from the table adds no
            // authMechanism option.
            for (int i = 0; i < MECHANISMS.length; i++) {
                if (MECHANISMS[i] == c.getAuthenticationMode()) options.add("authMechanism=" + MECHANISM_NAMES[i]);
            }
        }
        // Seed list connections keep their replica set in a separate field.
        String set = srv ? c.srvReplicaSet : c.replicaSet;
        // A standalone connection never gets a replicaSet option, even when one is stored.
        if (c.getServerKind() != ConnectionKind.STANDALONE && !set.isEmpty()) options.add("replicaSet=" + encode(set));
        if (c.isSslEnabled()) options.add("tls=true");
        if (c.isSslEnabled() && c.sslAllowInvalidHostnames) options.add("tlsAllowInvalidHostnames=true");
        ReadPreference preference = c.getReadPreferenceSettings().getPreference();
        // PRIMARY is left out; any other preference is written under the driver's name.
        if (preference != ReadPreference.PRIMARY) options.add("readPreference=" + preference.toDriverPreference().getName());
        // Only the false value is written; true is left implied.
        if (!c.retryWrites) options.add("retryWrites=false");
        return options.isEmpty() ? b.toString() : b.append('?').append(String.join("&", options)).toString();
    }

    /**
     * The connection strings of the connections, one a line.
     */
    public static String format(Collection<ConnectionConfig> connections, Function<UUID, ConnectionConfig> resolver,
                                boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel) {
        // Every connection uses the same flags; an empty collection gives "".
        return connections.stream().map(c -> format(c, resolver, hidePwd, hideUser, useDb, tunnel))
                .collect(Collectors.joining(System.lineSeparator()));
    }

    private static String encode(String text) {
        // URLEncoder does form encoding, where a space becomes '+'; a literal '+' was already
        // encoded as %2B, so this replace only turns spaces into %20 as a URI needs.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
