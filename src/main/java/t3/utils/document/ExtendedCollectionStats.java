package t3.utils.document;

import java.util.Date;
import java.util.Iterator;

/**
 * The collStats result of a collection together with the time it was fetched.
 */
public class ExtendedCollectionStats extends Document2
{
    private final Date fetchedAt = new Date();

    /** A copy of the given stats, fetched now. */
    public ExtendedCollectionStats(Document2 stats)
    {
        for (Iterator i = stats.getChildren().iterator(); i.hasNext();)
        {
            addChild(((Field2) i.next()).copy());
        }
    }

    public Date getFetchedAt()
    {
        return fetchedAt;
    }
}
