package t3.utils.connman.hosts;

/**
 * The address of a server the driver found as a member of the connected cluster, as opposed to
 * a configured seed.
 */
public class MemberHostPort extends HostPort {
	public MemberHostPort(String host, int port) {
		super(host, port);
	}
}
