package t3.utils.connman.hosts;

/**
 * A member of a replica set, given by its address.
 */
public class ReplicaMember extends HostPort {
	public ReplicaMember(String host, int port) {
		super(host, port);
	}

	/**
	 * Parses "host[:port]"; an invalid address is an IllegalArgumentException.
	 */
	public ReplicaMember(String address) {
		this(parseOrFail(address));
	}

	private ReplicaMember(HostPort address) {
		super(address);
	}

	private static HostPort parseOrFail(String address) {
		try {
			return HostPort.parse(address);
		} catch (HostParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
