package t3.utils.connman.tls;

/**
 * The TLS protocol version a connection asks for.
 */
public enum SecurityProtocol {
	TLS("TLS"),
	TLS_1_2("TLSv1.2"),
	TLS_1_3("TLSv1.3");

	private final String protocol;

	SecurityProtocol(String protocol) {
		this.protocol = protocol;
	}

	/** The protocol name as the JSSE SSLContext knows it. */
	public String getProtocol() {
		return protocol;
	}

	/** The value with this protocol name (case ignored), or null for an unknown or empty one. */
	public static SecurityProtocol fromProtocol(String protocol) {
		for (SecurityProtocol value : values()) {
			if (value.protocol.equalsIgnoreCase(protocol)) {
				return value;
			}
		}
		return null;
	}
}
