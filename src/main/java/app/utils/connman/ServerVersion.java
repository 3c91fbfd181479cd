package app.utils.connman;

import java.util.Arrays;
import java.util.List;

/**
 * A MongoDB server version (major.minor.patch), compared part by part.
 */
public final class ServerVersion implements Comparable<ServerVersion>
{
	private final int[] parts;

	private ServerVersion(final int... parts)
	{
		this.parts = parts;
	}

	public static ServerVersion of(final int major, final int minor)
	{
		return new ServerVersion(major, minor, 0);
	}

	public static ServerVersion of(final int major, final int minor, final int patch)
	{
		return new ServerVersion(major, minor, patch);
	}

	/**
	 * Reads the leading numbers of a version text such as "7.0.2" or "6.0.0-rc1"; missing parts
	 * are 0
	 */
	public static ServerVersion parse(final String version)
	{
		final int[] numbers = Release.numbers(version);
		return new ServerVersion(numbers[0], numbers[1], numbers[2]);
	}

	/**
	 * True when this version is the given one or later
	 */
	public boolean supports(final ServerVersion required)
	{
		return compareTo(required) >= 0;
	}

	public List<Integer> toList()
	{
		return Arrays.asList(parts[0], parts[1], parts[2]);
	}

	public String getVersionString()
	{
		return parts[0] + "." + parts[1] + "." + parts[2];
	}

	@Override
	public int compareTo(final ServerVersion o)
	{
		return Arrays.compare(parts, o.parts);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof ServerVersion && Arrays.equals(parts, ((ServerVersion) o).parts);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString()
	{
		return getVersionString();
	}

	/**
	 * A program release (year.release.patch). It is stored in the settings through Gson; an empty
	 * one ({}) has all parts 0 and compares as the lowest release.
	 */
	public static final class Release
	{
		private int year;
		private int release;
		private int patch;

		public static Release parse(final String version)
		{
			final int[] numbers = numbers(version);
			final Release result = new Release();
			result.year = numbers[0];
			result.release = numbers[1];
			result.patch = numbers[2];
			return result;
		}

		public boolean isAtLeast(final Release other)
		{
			return Arrays.compare(new int[] { year, release, patch }, new int[] { other.year, other.release, other.patch }) >= 0;
		}

		@Override
		public String toString()
		{
			return year + "." + release + "." + patch;
		}

		static int[] numbers(final String version)
		{
			final int[] numbers = new int[3];
			final String[] tokens = (version == null ? "" : version).split("[^0-9]+", -1);
			int i = 0;
			for (final String token : tokens)
			{
				if (i == 3 || (token.isEmpty() && i > 0)) break;
				if (!token.isEmpty()) numbers[i++] = Integer.parseInt(token);
			}
			return numbers;
		}
	}
}
