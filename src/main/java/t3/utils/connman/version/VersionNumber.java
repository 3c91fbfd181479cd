/*
 * Holds three version parts and orders versions by major, then minor, then patch, so isAtLeast is
 * true for an equal or newer version.
 */
package t3.utils.connman.version;

/**
 * A program version: year, release and patch, compared part by part.
 */
public final class VersionNumber implements Comparable<VersionNumber> {
	private final int major;
	private final int minor;
	private final int patch;

	private VersionNumber(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public static VersionNumber of(int major, int minor, int patch) {
		return new VersionNumber(major, minor, patch);
	}

	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(VersionNumber o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			// E.g. 2023.1.5 against 2023.2.0: the majors tie, minor 1 < 2 gives -1, and patch is
			// never compared.
			c = Integer.compare(minor, o.minor);
		}
		return c != 0 ? c : Integer.compare(patch, o.patch);
	}
}
