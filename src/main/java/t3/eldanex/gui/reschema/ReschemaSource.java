package t3.eldanex.gui.reschema;

import java.util.UUID;

/**
 * A source picked outside the reschema tab, such as from the connection tree.
 */
public class ReschemaSource extends SourceSpec {

	public ReschemaSource(UUID connectionId, String database, String collection)
	{
		super(connectionId, database, collection);
	}
}
