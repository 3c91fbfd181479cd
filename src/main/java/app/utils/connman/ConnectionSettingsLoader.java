package app.utils.connman;

import com.mongodb.connection.ClusterConnectionMode;

import java.util.ArrayList;
import java.util.Arrays;

import org.pmw.tinylog.Logger;

import t3.utils.ssl.CertificateTrust;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.connman.hosts.HostPort;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.connman.tls.SecurityProtocol;

/** this class collects legacy connection settings parameters during xstream de-serialization
 * and maps them onto the current connection configuration
 */
public class ConnectionSettingsLoader extends ToolBarMouseTracker {

    /**
     * A fresh config per loader; each load produces its own ConnectionSettings object.
     */
    private final ConnectionConfig settings = new ConnectionConfig();
    /**
     * Legacy values staged by readItem. A null means the node was absent. They are used only in
     * finish().
     */
    protected boolean sha1Auth = false;
    protected ClusterConnectionMode connectionMode = ClusterConnectionMode.SINGLE;
    protected ReadPreference replicaReadPrefs = null;
    protected ReadPreference shardReadPrefs = null;
    protected Boolean replicaSetMode = null;
    protected String[] replicaSeeds = null;
    protected Boolean replicaUse = null;
    protected String standaloneHost = null;
    protected String standaloneAuthSource = null;
    protected String shardServer = null;
    protected Integer shardPort = null;
    protected ReplicaMember[] replicaMembers = null;
    final ConnectionSettingsConverter converter;

    public ConnectionSettingsLoader(final ConnectionSettingsConverter converter, final String version) {
        super(converter, version);
        this.converter = converter;
    }

    @Override
    public ConnectionItem getSettings() {
        return settings;
    }

    /**
     * The migration steps run in ascending version order, and later steps use earlier results.
     * Seeds become members before the version 14 step reads them. The version 9 step sets
     * connectionMode first. The version 25 step forces STANDARD, so for files older than 25 the
     * SRV branch of the version 28 step is never taken.
     */
    @Override
    public void finish() {
        super.finish();
        // versions 6 and 7 stored replica seeds as a String[]
        if ( (6 == versionNumber || 7 == versionNumber) && replicaSeeds != null ) {
            final ArrayList<ReplicaMember> seedMembers = new ArrayList<>();
            for ( final String seed : replicaSeeds ) {
                try {
                    seedMembers.add( new ReplicaMember( seed ) );
                } catch ( final Exception ex ) {
                    Logger.error( ex );
                }
            }
            replicaMembers = seedMembers.toArray( new ReplicaMember[seedMembers.size()] );
        }
        // before version 9 the replica flag selected the multiple hosts mode
        if ( versionNumber < 9 && replicaUse != null && replicaUse ) {
            connectionMode = ClusterConnectionMode.MULTIPLE;
        }
        // from 11 and up version SHA1 authentication becomes one of the authentication mechanisms
        if ( versionNumber < 11 && sha1Auth ) {
            settings.authenticationMode = AuthMechanism.SHA1;
        }
        if ( versionNumber < 13 ) {
            // a root CA path means the certificate is trusted from file
            if ( !settings.rootCaCertPath.isEmpty() ) settings.certificateUsagePreference = CertificateTrust.FROM_FILE;
            // fall back to accepting any certificate when trusting from file isn't supported
            if ( CertificateTrust.FROM_FILE.equals( settings.certificateUsagePreference ) && !AppInfo.getInstance().isCertificateFileTrustSupported() ) {
                settings.certificateUsagePreference = CertificateTrust.ACCEPT_ANY;
            }
            // SSL must always be enabled if the X509 authentication mode is checked
            if ( AuthMechanism.X509.equals( settings.authenticationMode ) ) {
                settings.useSsl = true;
            }
        }
        // before version 14 the host addresses and read preference come from the legacy fields
        if ( versionNumber < 14 ) {
            switch ( connectionMode ) {
                case MULTIPLE:
                    // Members are used only when replicaSetMode is true and members exist;
                    // otherwise a shard server is used if present. With neither, no addresses are
                    // set.
                    if ( replicaSetMode != null && replicaSetMode && replicaMembers != null ) {
                        final ArrayList addressesList = new ArrayList( Arrays.asList( replicaMembers ) );
                        settings.setReplicaMembers( addressesList );
                    }else if(shardServer != null){ // sharding server, convert it into the host address list
                        // 27017 is the standard MongoDB port, used when the file gave no shard
                        // port.
                        settings.setShardServer(shardServer, shardPort == null ? 27017 : shardPort);
                    }
                    break;
                case SINGLE:
                    settings.setStandaloneServer( standaloneHost, standaloneAuthSource);
                    break;
                default:
                    break;
            }
            // legacy fields are used to obtain the default read preference setting for the sharded cluster and replSet.
            if ( replicaSetMode != null && replicaSetMode && replicaReadPrefs != null ) {
                settings.applyReadPreference( replicaReadPrefs );
            } else if ( replicaSetMode != null && !replicaSetMode && shardReadPrefs != null ) {
                settings.applyReadPreference( shardReadPrefs );
            } else {
                settings.applyReadPreference( ReadPreference.DEFAULT );
            }
        }
        // before version 24 the read lock comes from the application settings
        if ( versionNumber < 24 ) {
            // Takes the application-wide setting as it stands at load time.
            settings.readLock = AppSettings.getInstance().isReadLockEnabled();
        }
        // older versions default to the standard connection string
        if ( versionNumber < 25 ) {
            settings.connectionType = ConnectionType.STANDARD;
        }
        // before version 28 the connection kind and its read preference are derived from the other fields
        if ( versionNumber < 28 ) {
            if ( settings.connectionType == ConnectionType.SRV ) {
                settings.connectionKind = ConnectionKind.DNS_SEEDLIST;
                settings.srvReplicaSet = settings.replicaSet;
                settings.replicaSet = "";
                // it's necessary to replace connection settings read preference field with the srv address read preference.
                settings.srvReadPreference = settings.readPreference;
                settings.readPreference = ReadPreference.DEFAULT;
            } else if ( !settings.replicaSet.isEmpty() ) {
                settings.connectionKind = ConnectionKind.REPLICA_SET;
            } else if ( settings.getLegacyHosts().size() == 1 ) {
                settings.connectionKind = ConnectionKind.STANDALONE;
                settings.setStandaloneAddress( settings.getLegacyHosts().get( 0 ) );
                settings.clearLegacyHosts();
            // otherwise the sharded cluster kind is used
            } else {
                settings.connectionKind = ConnectionKind.SHARDED_CLUSTER;
                settings.setHostAddresses( settings.getLegacyHosts() );
                settings.clearLegacyHosts();
                // it's necessary to replace connection settings read preference field with the shard read preference.
                settings.shardedClusterReadPreference = settings.readPreference;
                settings.readPreference = ReadPreference.DEFAULT;
            }
        }
        
        // Only SSL connections with no protocol chosen get TLS; an existing choice is kept.
        if (versionNumber < 30 && settings.useSsl && settings.sslTlsVersion == null) {
            // older SSL connections default to TLS
            settings.sslTlsVersion = SecurityProtocol.TLS;
        }

        // Derived on every load, which pairs with marshal writing an unset credential when the
        // password isn't stored.
        settings.setStoreClientCertPassword( settings.clientCertPassword.isSet() );
    }
}
