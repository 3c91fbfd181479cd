package app.utils.connman;

/**
 * The kind of deployment a connection points at.
 */
public enum ConnectionKind
{
	STANDALONE,
	REPLICA_SET,
	SHARDED_CLUSTER,
	DNS_SEEDLIST
}
