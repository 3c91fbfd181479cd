/*
 * Backs ConnectionProvider.EMPTY: it supplies no connections and describes itself with an empty
 * string.
 */
package app.utils.connman;

import java.util.Collections;
import java.util.List;

class EmptyConnectionProvider implements ConnectionProvider
{
	@Override
	public List<ConnectionItem> getConnections()
	{
		return Collections.emptyList();
	}

	@Override
	public String describe()
	{
		return "";
	}
}
