package t3.utils.connman.readpref;

import java.util.Optional;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionKind;
import app.utils.connman.ReadPreference;

/**
 * The read preference of a saved connection, where one applies.
 */
public final class ReadPreferences {
	private ReadPreferences() {
	}

	/** The read preference of the connection; empty for a standalone server, which has no choice. */
	public static Optional<ReadPreference> forConfig(ConnectionConfig config) {
		if (config.getServerKind() == ConnectionKind.STANDALONE) {
			return Optional.empty();
		}
		return Optional.of(config.getReadPreferenceSettings().getPreference());
	}
}
