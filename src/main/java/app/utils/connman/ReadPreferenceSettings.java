package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

/**
 * The read preference a connection uses for its kind of deployment, with its tag sets.
 */
public class ReadPreferenceSettings extends ConnectionItem.Settings
{
	final ReadPreference	preference;

	final List<?>			tagSets;

	ReadPreferenceSettings(final ReadPreference preference, final List<?> tagSets)
	{
		this.preference = preference;
		this.tagSets = new ArrayList<>(tagSets);
	}

	public ReadPreference getPreference()
	{
		return preference;
	}
}
