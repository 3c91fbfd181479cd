/*
 * Converts connection configuration objects to and from an XStream hierarchical stream. marshal
 * lets the base converter write its nodes and then writes each connection field as a named child
 * node, in a fixed order. readItem maps each node name back onto a ConnectionConfig, or onto the
 * ConnectionSettingsLoader for legacy names, whose finish step turns them into current settings.
 * Several reads also fill a companion V2 field or a flag that a later node depends on, so the node
 * order written by marshal matters when reading.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.connection.ClusterConnectionMode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.crypto.EncryptionKey;
import t3.utils.shell.ToolLocator;
import t3.utils.shell.ShellVersion;
import t3.utils.ssl.CertificateTrust;
import t3.utils.tools.ToolVersion;
import t3.utils.tools.DumpToolLocator;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.connman.hosts.HostPort;
import t3.utils.TextUtils2;
import t3.utils.shortcuts.Action2;

public class ConnectionSettingsConverter extends AbstractSettingsConverter {
	/**
	 * Protected, so it can only be built from this package or a subclass.
	 */
	protected ConnectionSettingsConverter() {
		super();
	}

	@Override
	public boolean canConvert(final Class type) {
		// this converter is used only for connection settings objects
		return type.equals(ConnectionConfig.class);
	}

	@Override
	public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
		final ConnectionConfig connection = (ConnectionConfig) value;
		// The base converter writes its shared nodes first, so they come before every CI node in
		// the output.
		super.marshal(connection, writer, context);
		writer.startNode( "CI6" );
		writer.setValue( connection.legacyCi6 );
		writer.endNode();
		writer.startNode( "CIuseSSL" );
		// convertAnother hands the value to the XStream converter registered for its runtime type;
		// readItem reads such nodes back with convertAnother against the same type, or with
		// Boolean.parseBoolean for some boolean nodes.
		context.convertAnother( connection.useSsl );
		writer.endNode();
		writer.startNode( "CIadvancedMaxConnectionIdleTime" );
		context.convertAnother( connection.maxConnectionIdleTime );
		writer.endNode();
		writer.startNode( "CIvisibleDBs" );
		context.convertAnother( connection.visibleDbs );
		writer.endNode();
		writer.startNode( "CIauthenticationMode" );
		// The enum text must be something AuthMechanism.fromString accepts on reading; a null mode
		// would throw a NullPointerException here.
		writer.setValue( connection.authenticationMode.toString() );
		writer.endNode();
		writer.startNode( "CIkerberosKDC" );
		writer.setValue( connection.kerberosKdc );
		writer.endNode();
		writer.startNode( "CIkerberosRealm" );
		writer.setValue( connection.kerberosRealm );
		writer.endNode();
		writer.startNode( "CIkerberosServiceName" );
		writer.setValue( connection.kerberosServiceName );
		writer.endNode();
		writer.startNode( "CIclientCertPath" );
		writer.setValue( connection.clientCertPath );
		writer.endNode();
		writer.startNode( "CIuseClientCertPassword" );
		context.convertAnother( connection.useClientCertPassword );
		writer.endNode();
                // The same node name is written in both branches. ConnectionSettingsLoader.finish
                // sets the store flag from clientCertPassword.isSet(), so an empty credential
                // written here reads back as not stored.
                if ( connection.isStoreClientCertPassword() ) {
		writer.startNode( "CIclientCertPassword_v2" );
		context.convertAnother( connection.clientCertPassword );
		writer.endNode(); 
                }else{
                // write an empty password when the password is not stored
                writer.startNode("CIclientCertPassword_v2");
                context.convertAnother(new EncryptedCredentials());
                writer.endNode();              
                } 
		writer.startNode( "CIrootCACertPath" );
		writer.setValue( connection.rootCaCertPath );
		writer.endNode();
		writer.startNode( "CIcertificateUsagePreference" );
		writer.setValue( TextUtils2.convert( connection.certificateUsagePreference ) );
		writer.endNode();
		writer.startNode( "CIreadPreference" );
		writer.setValue( connection.readPreference.toString() );
		writer.endNode();
		writer.startNode( "CIsslAllowInvalidHostnames" );
		context.convertAnother( connection.sslAllowInvalidHostnames );
		writer.endNode();
		writer.startNode( "CIadvancedServerSelectionTimeout" );
		context.convertAnother( connection.serverSelectionTimeout );
		writer.endNode();
		writer.startNode( "CIadvancedSocketTimeout" );
		context.convertAnother( connection.socketTimeout );
		writer.endNode();
		writer.startNode( "CIadvancedConnectTimeout" );
		context.convertAnother( connection.connectTimeout );
		writer.endNode();
		writer.startNode( "CIsniHostName" );
		// A null SNI host is written as an empty string, and readItem turns an empty value back
		// into null, so null survives a round trip.
		writer.setValue( Strings.nullToEmpty( connection.sniHostName ) );
		writer.endNode();
		writer.startNode( "CIkerberosHostnameCanonicalization" );
		context.convertAnother( connection.isKerberosHostnameCanonicalization() );
		writer.endNode();
		writer.startNode( "CIreadLock" );
		context.convertAnother( connection.readLock );
		writer.endNode();
		writer.startNode( "CIconnectionType" );
		// connectionType is written again below as CIconnStringFormat; readItem assigns
		// connectionType from both nodes, and the later one wins, which here carries the same
		// value.
		writer.setValue( connection.connectionType.toString() );
		writer.endNode();
		writer.startNode( "CIsrvServer" );
		context.convertAnother( connection.srvServer );
		writer.endNode();
		writer.startNode( "CIreplicaSet" );
		context.convertAnother( connection.replicaSet );
		writer.endNode();
		writer.startNode( "CIretryWrites" );
		context.convertAnother( connection.retryWrites );
		writer.endNode();
		writer.startNode( "CIuseGlobalMongoToolSettings" );
		context.convertAnother( connection.useGlobalMongoToolSettings );
		writer.endNode();
		writer.startNode( "CIdefaultBundledToolVersion" );
		context.convertAnother( connection.defaultBundledToolVersion );
		writer.endNode();
		writer.startNode( "CImongoTool" );
		// Tool locators are stored by path only, with an empty string for null; readItem rebuilds
		// them with ToolLocator.fromPath.
		context.convertAnother( connection.mongoTool == null ? "" : connection.mongoTool.getPath() );
		writer.endNode();
		writer.startNode( "CImongodumpTool" );
		context.convertAnother( connection.mongodumpTool == null ? "" : connection.mongodumpTool.getPath() );
		writer.endNode();
		writer.startNode( "CImongorestoreTool" );
		context.convertAnother( connection.mongorestoreTool == null ? "" : connection.mongorestoreTool.getPath() );
		writer.endNode();
		writer.startNode( "CIuseMongoCRFile" );
		context.convertAnother( connection.useMongoRcFile );
		writer.endNode();
		writer.startNode( "CImongoRCFilePath" );
		context.convertAnother( connection.mongoRcFilePath );
		writer.endNode();
		writer.startNode( "CIconnType" );
		// Read back with ConnectionKind.valueOf, so this text must match what valueOf accepts.
		writer.setValue( connection.connectionKind.toString() );
		writer.endNode();
		writer.startNode( "CIconnStringFormat" );
		writer.setValue( connection.connectionType.toString() );
		writer.endNode();
                // the host addresses are written as a plain ArrayList copy
                writer.startNode("CIhostAddresses");
                context.convertAnother( new ArrayList(connection.getHostAddresses()) );
                writer.endNode();
		writer.startNode( "CIshardedClusterReadPreference" );
		writer.setValue( connection.shardedClusterReadPreference.toString() );
		writer.endNode();
		writer.startNode( "CIstandaloneAddress" );
		// Read back with HostPort.parse; on a parse failure readItem logs the error and uses an
		// empty HostPort instead.
		writer.setValue( connection.standaloneAddress.toString() );
		writer.endNode();
		writer.startNode( "CIsrvReplicaSet" );
		context.convertAnother( connection.srvReplicaSet );
		writer.endNode();
		writer.startNode( "CIsrvReadPreference" );
		writer.setValue( connection.srvReadPreference.toString() );
		writer.endNode();
		writer.startNode( "CIshowDBsFromUserRoles" );
		context.convertAnother( connection.showDbsFromUserRoles );
		writer.endNode();
		writer.startNode( "CIshowAuthDB" );
		context.convertAnother( connection.showAuthDb );
		writer.endNode();
		writer.startNode( "CIsslTlsVersion" );
		// An unset TLS version is written as an empty string; otherwise only the protocol text is
		// kept.
		writer.setValue( connection.getSslTlsVersion() == null ? "" : connection.getSslTlsVersion().getProtocol() );
		writer.endNode();
		writer.startNode( "CIquickConnectShortcut" );
		// The enum constant name is written, so Action2.valueOf can read it back; an empty value
		// reads back as no shortcut.
		writer.setValue( connection.getQuickConnectShortcut() == null ? "" : connection.getQuickConnectShortcut().name() );
		writer.endNode();
		writer.startNode( "CIuseGlobalMongoShellSettings" );
		context.convertAnother( connection.useGlobalMongoShellSettings );
		writer.endNode();
                if(connection.defaultBundledShellVersion != null){ // the legacy shell version is written only when set
                    writer.startNode( "CIdefaultBundledShellVersion" );
                    context.convertAnother( connection.defaultBundledShellVersion );
                    writer.endNode();
                }
                // On reading, CIdefaultBundledShellVersion sets both shell version fields, and
                // this V2 node then overrides the V2 field, so it must stay after the legacy node.
                writer.startNode( "CIdefaultBundledShellVersionV2" );
                context.convertAnother( connection.defaultBundledShellVersionV2 );
                writer.endNode();
		writer.startNode( "CImongoShell" );
		context.convertAnother( connection.mongoShell == null ? "" : connection.mongoShell.getPath() );
		writer.endNode();
		// As with the shell version, applyBundledToolVersion sets both tool version fields and
		// this V2 node overrides only the V2 one, so the V2 node must follow. The V2 dump and
		// restore paths likewise overwrite the values copied from the legacy tool nodes.
		writer.startNode( "CIdefaultBundledToolVersionV2" );
		context.convertAnother( connection.defaultBundledToolVersionV2 );
		writer.endNode();
		writer.startNode( "CImongodumpToolV2" );
		context.convertAnother( connection.mongodumpToolV2 == null ? "" : connection.mongodumpToolV2.getPath() );
		writer.endNode();
		writer.startNode( "CImongorestoreToolV2" );
		context.convertAnother( connection.mongorestoreToolV2 == null ? "" : connection.mongorestoreToolV2.getPath() );
		writer.endNode();
		writer.startNode("CIreadPreferenceTagSets");
                // The tag sets are written as an ArrayList copy and read back as a raw List.
                context.convertAnother(new ArrayList(connection.readPreferenceTagSets));
                writer.endNode();
		writer.startNode( "CIuseGlobalInitDocNum" );
		context.convertAnother( connection.useGlobalInitDocNum );
		writer.endNode();
		writer.startNode( "CIinitDocNum" );
		context.convertAnother( connection.initDocNum );
		writer.endNode();
		// An unset token is omitted, so an absent token stays absent across a round trip. The
		// token is written encrypted; readItem still reads the clear CIawsSessionToken of older files.
		if ( connection.awsSessionToken.isSet() ) {
			writer.startNode( "CIawsSessionToken_v2" );
			context.convertAnother( connection.awsSessionToken );
			writer.endNode();
		}
		// A null value writes no node; when the node is absent on reading, the field keeps
		// whatever ConnectionConfig starts with.
		if ( connection.autoRunQueries != null ) {
			writer.startNode( "CIautoRunQueries" );
			context.convertAnother( connection.autoRunQueries );
			writer.endNode();
		}
		writer.startNode( "CIenableQueryAssist" );
		context.convertAnother( connection.enableQueryAssist );
		writer.endNode();
		writer.startNode( "CIsrvServiceName" );
		context.convertAnother( connection.srvServiceName );
		writer.endNode();
		writer.startNode( "CIadvancedMaxConnectionPoolSize" );
		context.convertAnother( connection.maxConnectionPoolSize );
		writer.endNode();
		writer.startNode( "CIhistorySetting" );
		context.convertAnother( connection.historySetting );
		writer.endNode();
	}

	@Override
	protected ToolBarMouseTracker newLoader(final String version) {
		// The loader must be a ConnectionSettingsLoader, because readItem casts it to that type.
		return createLoader(version);
	}
	/**
	 * Subclasses can override this factory to supply a different loader, as long as it still
	 * extends ConnectionSettingsLoader.
	 */
	protected ConnectionSettingsLoader createLoader(final String version) {
            return new ConnectionSettingsLoader(this, version);
        }        
	@SuppressWarnings("unchecked")
	@Override
	protected boolean readItem(final String itemName, final HierarchicalStreamReader reader, final UnmarshallingContext context,
			final ToolBarMouseTracker loader) {
		// Names the base converter recognises never reach the switch below.
		if ( super.readItem( itemName, reader, context, loader ) ) {
			return true;
		} 
		// The loader holds legacy values until its finish step, and getSettings returns the
		// configuration being filled.
		final ConnectionSettingsLoader cl = (ConnectionSettingsLoader) loader;
		final ConnectionConfig connection = (ConnectionConfig) loader.getSettings();

		switch ( itemName ) {
		// Unknown names return false so the caller can handle them; every other case breaks to
		// return true.
		default: return false;
		// Legacy values go into loader fields, not the configuration;
		// ConnectionSettingsLoader.finish maps them according to the file's version number.
		case "CI3": cl.standaloneHost = reader.getValue(); break;
		case "CI4": cl.standaloneAuthSource = reader.getValue(); break;
		case "CI5": cl.sha1Auth = (Boolean) context.convertAnother( connection, Boolean.class ); break;
		case "CI6": connection.legacyCi6 = reader.getValue(); break;
		// Recognised but ignored: the node is consumed and reported as handled without changing
		// anything.
		case "CI9": break;
		case "CIuseSSL": connection.useSsl = (Boolean) context.convertAnother( connection, Boolean.class ); break;
		case "CIreplicaUse": cl.replicaUse = (Boolean) context.convertAnother( connection, Boolean.class ); break;
		case "CIreplicaReadPrefs": cl.replicaReadPrefs = ReadPreference.fromString( reader.getValue() ); break;
		case "CIreplicaSeeds": cl.replicaSeeds = (String[]) context.convertAnother( connection, String[].class ); break;
		case "CIreplicaMembers": cl.replicaMembers = (ReplicaMember[]) context.convertAnother( connection, ReplicaMember[].class ); break;
		case "CIadvancedMaxConnectionIdleTime": connection.maxConnectionIdleTime = (Integer) context.convertAnother( connection, Integer.class ); break;
		case "CIacceptSelfSignedCerts": break;
		case "CIconnectionMode":
			// Matching is case-insensitive. "ReplicaSet" sets replicaSetMode true and MULTIPLE;
			// "Direct" sets false and SINGLE; any other text gives false and MULTIPLE, which
			// finish treats as the shard server path.
			final String mode = reader.getValue().toLowerCase();
			cl.replicaSetMode = "replicaset".equals( mode );
			cl.connectionMode = "direct".equals( mode ) ? ClusterConnectionMode.SINGLE : ClusterConnectionMode.MULTIPLE;
			break;
		case "CIreplicaName": break;
		case "CIshardAdvancedReplicaReadPrefs": cl.shardReadPrefs = ReadPreference.fromString( reader.getValue() ); break;
		case "CIshardServer": cl.shardServer = reader.getValue(); break;
		case "CIshardPort": cl.shardPort = (Integer) context.convertAnother( connection, Integer.class ); break;
		case "CIvisibleDBs":
			// If the conversion does not yield a String array, visibleDbs keeps its current value.
			final Object oList = context.convertAnother( connection, String[].class );
			if ( oList instanceof String[] ) connection.visibleDbs = (String[]) oList;
			break;
		case "CIauthenticationMode": connection.authenticationMode = AuthMechanism.fromString( reader.getValue() ); break;
		case "CIkerberosKDC": connection.kerberosKdc = reader.getValue(); break;
		case "CIkerberosRealm": connection.kerberosRealm = reader.getValue(); break;
		case "CIkerberosServiceName": connection.kerberosServiceName = reader.getValue(); break;
		// The older x509 node names fall through to the same assignment as their current names.
		case "CIx509ClientCertPath":
		case "CIclientCertPath": connection.clientCertPath = reader.getValue(); break;
		case "CIx509UseClientCertPassword":
		case "CIuseClientCertPassword": connection.useClientCertPassword = (Boolean) context.convertAnother( connection, Boolean.class ); break;

		case "CIx509ClientCertPassword":
		// The legacy password is stored as bytes encrypted with the default key; it is decrypted
		// and wrapped in EncryptedCredentials, while the v2 node is converted to
		// EncryptedCredentials directly.
		case "CIclientCertPassword": connection.clientCertPassword = new EncryptedCredentials(
                        EncryptionKey.defaultKey().decrypt((byte[]) context.convertAnother(connection, byte[].class)));
                break;
		case "CIclientCertPassword_v2": connection.clientCertPassword = (EncryptedCredentials) context.convertAnother( connection, EncryptedCredentials.class ); break;
		case "CIx509ServerCACertPath":
		case "CIrootCACertPath": connection.rootCaCertPath = reader.getValue(); break;
		case "CIcertificateUsagePreference": connection.certificateUsagePreference = CertificateTrust.fromString( reader.getValue() ); break;
		case "CIreadPreference": connection.readPreference = ReadPreference.fromString( reader.getValue() ); break;
		case "CIsslAllowInvalidHostnames": connection.sslAllowInvalidHostnames = (Boolean) context.convertAnother( connection, Boolean.class ); break;
		case "CIadvancedServerSelectionTimeout": connection.serverSelectionTimeout = (Integer) context.convertAnother( connection, Integer.class ); break;
		case "CIadvancedSocketTimeout": connection.socketTimeout = (Integer) context.convertAnother( connection, Integer.class ); break;
		case "CIadvancedConnectTimeout": connection.connectTimeout = (Integer) context.convertAnother( connection, Integer.class ); break;
		case "CIsniHostName":
			connection.sniHostName = reader.getValue();
			// Turns an empty value back into null, matching the nullToEmpty used when writing.
			if ( connection.sniHostName.isEmpty() ) connection.sniHostName = null;
			break;
		case "CIkerberosHostnameCanonicalization": connection.kerberosHostnameCanonicalization = Boolean.parseBoolean( reader.getValue() ); break;
		case "CIreadLock": connection.readLock = Boolean.parseBoolean( reader.getValue() ); break;
		case "CIconnectionType":
			connection.connectionType = ConnectionType.fromString( reader.getValue() );
			break;
		case "CIsrvServer":
			connection.srvServer = reader.getValue();
			// Keeps the field non-null; finish calls replicaSet.isEmpty() on files older than
			// version 28.
			if ( connection.srvServer == null ) connection.srvServer = "";
			break;
		case "CIreplicaSet":
			connection.replicaSet = reader.getValue();
			if ( connection.replicaSet == null ) connection.replicaSet = "";
			break;
		case "CIretryWrites":
			connection.retryWrites = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CIuseGlobalMongoToolSettings":
			connection.useGlobalMongoToolSettings = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CIdefaultBundledToolVersion":
                        // String.valueOf turns a null value into the text "null", which is not
                        // "V1005" and so triggers the reset branch.
                        applyBundledToolVersion(connection, String.valueOf(reader.getValue()));
                        break;
		case "CImongoTool":
                        // The second argument depends on toolVersionReset, which is set by the
                        // CIdefaultBundledToolVersion node; marshal writes that node before the
                        // tool paths. The shell field is filled from this locator only when no
                        // CImongoShell node has been read yet.
                        connection.mongoTool = ToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        if (connection.mongoShell == null) {
                            connection.mongoShell = connection.mongoTool;
                        }
                        break;
		case "CImongodumpTool":
                        connection.mongodumpTool = DumpToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        // Copied into the V2 field only if it is still null; a later
                        // CImongodumpToolV2 node overwrites it.
                        if (connection.mongodumpToolV2 == null) {
                            connection.mongodumpToolV2 = connection.mongodumpTool;
                        }
                        break;
		case "CImongorestoreTool":
                        connection.mongorestoreTool = DumpToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        if (connection.mongorestoreToolV2 == null) {
                            connection.mongorestoreToolV2 = connection.mongorestoreTool;
                        }
                        break;
		case "CIuseMongoCRFile":
			connection.useMongoRcFile = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CImongoRCFilePath":
			connection.mongoRcFilePath = String.valueOf( reader.getValue() );
			break;
		case "CIconnType":
			// valueOf is called without a fallback, so the text must match a constant name
			// exactly, as marshal writes it.
			connection.connectionKind = ConnectionKind.valueOf( reader.getValue() );
			break;
		case "CIconnStringFormat":
			// Writes the same field as CIconnectionType, so whichever of the two nodes is read
			// last decides the value.
			connection.connectionType = ConnectionType.fromString( reader.getValue() );
			break;
		case "CIhostAddresses":
                        connection.setHostAddresses((List)context.convertAnother(connection, List.class));
                        break;
		case "CIshardedClusterReadPreference":
			connection.shardedClusterReadPreference = ReadPreference.fromString( reader.getValue() );
			break;
		case "CIstandaloneAddress":
                        try {
                            // A value that cannot be parsed is logged and replaced by an empty
                            // HostPort, so loading continues.
                            connection.standaloneAddress = HostPort.parse(reader.getValue());
                        } catch (Exception ex) { // for corrupted host address
                            Logger.error(ex);
                            connection.standaloneAddress = new HostPort();
                        }
                        break;
		case "CIsrvReplicaSet":
			connection.srvReplicaSet = reader.getValue();
			if ( connection.srvReplicaSet == null ) connection.srvReplicaSet = "";
			break;
		case "CIsrvReadPreference":
			connection.srvReadPreference = ReadPreference.fromString( reader.getValue() );
			break;
		case "CIshowDBsFromUserRoles":
			connection.showDbsFromUserRoles = (Boolean) context.convertAnother( connection, Boolean.class );
			break;
		case "CIshowAuthDB":
			connection.showAuthDb = (Boolean) context.convertAnother( connection, Boolean.class );
			break;
		case "CIsslTlsVersion":
			connection.setSslTlsVersion( reader.getValue() );
			break;
		case "CIquickConnectShortcut":
                        final String value = reader.getValue();
                        // An empty or null value clears the shortcut; a name that Action2 does not
                        // know is logged and also clears it.
                        if (StringUtils.isEmpty(value)) {
                            connection.setQuickConnectShortcut(null);
                        } else {
                            try {
                                connection.setQuickConnectShortcut(Action2.valueOf(value));
                            } catch (IllegalArgumentException ex) {
                                Logger.error(ex, "Could not parse CIquickConnectShortcut value: " + value);
                                connection.setQuickConnectShortcut(null);
                            }
                        }
			break;
		case "CIuseGlobalMongoShellSettings":
			connection.useGlobalMongoShellSettings = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CIdefaultBundledShellVersion":
                        connection.defaultBundledShellVersion = ShellVersion.getFromValueOrDefault(reader.getValue());
                        // The legacy shell version is copied into the V2 field so files without a
                        // V2 node keep it; a later CIdefaultBundledShellVersionV2 node replaces
                        // it.
                        connection.defaultBundledShellVersionV2 = connection.defaultBundledShellVersion;
                        break;
		case "CIdefaultBundledShellVersionV2":
                        connection.defaultBundledShellVersionV2 = ShellVersion.getFromValueOrDefault(reader.getValue());
                        break;
		case "CImongoShell":
                        connection.mongoShell = ToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        break;
		case "CIdefaultBundledToolVersionV2":
                        applyBundledToolVersionV2(connection, String.valueOf(reader.getValue()));
                        break;
		case "CImongodumpToolV2":
                        connection.mongodumpToolV2 = DumpToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        break;
		case "CImongorestoreToolV2":
                        connection.mongorestoreToolV2 = DumpToolLocator.fromPath(String.valueOf(reader.getValue()), !connection.toolVersionReset);
                        break;
		case "CIreadPreferenceTagSets":
			connection.readPreferenceTagSets = (List) context.convertAnother( connection,
                                List.class);
			break;
		case "CIuseGlobalInitDocNum":
			// Boolean.valueOf, like parseBoolean, yields true only for "true" ignoring case, and
			// false for anything else, including null.
			connection.useGlobalInitDocNum = Boolean.valueOf( reader.getValue() );
			break;
		case "CIinitDocNum":
			connection.initDocNum = (Integer) context.convertAnother( connection, Integer.class );
			break;
		case "CIawsSessionToken":
			// The legacy clear token is only applied when non-empty; an empty node leaves the
			// current token as it is.
			final String sessionToken = Strings.emptyToNull( reader.getValue() );
			if ( sessionToken != null ) connection.setAwsSessionToken(sessionToken);
			break;
		case "CIawsSessionToken_v2": connection.awsSessionToken = (EncryptedCredentials) context.convertAnother( connection, EncryptedCredentials.class ); break;
		case "CIautoRunQueries":
			connection.autoRunQueries = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CIenableQueryAssist":
			connection.enableQueryAssist = Boolean.parseBoolean( reader.getValue() );
			break;
		case "CIsrvServiceName":
			connection.srvServiceName = reader.getValue();
			if( connection.srvServiceName == null ) connection.srvServiceName = "";
			break;
		case "CIadvancedMaxConnectionPoolSize":
			connection.maxConnectionPoolSize = (Integer) context.convertAnother( connection, Integer.class );
			break;
		case "CIhistorySetting":
			connection.historySetting = HistorySetting.fromString( reader.getValue() );
			break;
		}
		return true;
	}

	/**
	 * For example, "V1005" is looked up and stored in both fields without a reset. Any other text
	 * sets both fields to ToolVersion.DEFAULT and sets modified and toolVersionReset, so the tool
	 * paths read later are passed false as their second argument.
	 */
	private void applyBundledToolVersion(final ConnectionConfig connection, final String itemValue) {
            // any value other than V1005 resets the bundled tool version to the default
            if (isModernVersion(itemValue)) {
                connection.modified = true;
                connection.toolVersionReset = true;
                connection.defaultBundledToolVersion = ToolVersion.DEFAULT;
                connection.defaultBundledToolVersionV2 = connection.defaultBundledToolVersion;
            } else {
                connection.defaultBundledToolVersion = ToolVersion.getFromValueOrDefault(itemValue);
                connection.defaultBundledToolVersionV2 = connection.defaultBundledToolVersion;
            }
	}

	/**
	 * Follows the same rule as applyBundledToolVersion but only touches the V2 field; it also sets
	 * toolVersionReset, which affects tool paths read after this node.
	 */
	private void applyBundledToolVersionV2(final ConnectionConfig connection, final String itemValue) {
            if (isModernVersion(itemValue)) {
                connection.modified = true;
                connection.toolVersionReset = true;
                connection.defaultBundledToolVersionV2 = ToolVersion.DEFAULT;
            } else {
                connection.defaultBundledToolVersionV2 = ToolVersion.getFromValueOrDefault(itemValue);
            }
	}

	/**
	 * True for every value except exactly "V1005", compared case-sensitively; callers pass
	 * String.valueOf results, so itemValue is never null here.
	 */
	private boolean isModernVersion(final String itemValue) {
		return !itemValue.equals( "V1005" );
	}
}
