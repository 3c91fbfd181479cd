/*
 * Holds an ordered list of Document2 items together with a display name, an optional styled label,
 * a visibility flag and an optional storage token. Items entering through setItems, addItem or
 * addAllItems get their id field name set to "_id" when their current id field is not found.
 * Lookups scan the list in order: by identity in indexOf and by id value in the find methods.
 * Containers come from the static factories. create and createEmpty give no storage token, while
 * forConnection derives one from the connection, database and collection.
 */
package t3.utils.document;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.Connection3;
import t3.utils.FieldAccessor;

public class DocumentContainer
{
    protected String name;
    protected StyledString styledName;
    /**
     * Raw list whose elements are cast to Document2 on read. setItems keeps the caller's list
     * object itself, so later changes to that list show up here.
     */
    protected List items;
    protected boolean visible = false;
    /**
     * Null for containers made by create or createEmpty; storageTokenOptional wraps it.
     */
    private final String storageToken;

    private DocumentContainer(final String name, final String uniqueStorageToken)
    {
        this.name = name;
        this.storageToken = uniqueStorageToken;
        items = new ArrayList();
    }

    private DocumentContainer(final String name,
                              final String uniqueStorageToken,
                              final StyledString styledName)
    {
        this(name, uniqueStorageToken);
        this.styledName = styledName;
    }

    public List getItems()
    {
        return items;
    }

    public void setItems(List items)
    {
        // Ids are assigned before the list is stored. Each element is cast to Document2, so an
        // element of another type raises ClassCastException before items changes.
        assignIds(items);
        this.items = items;
    }

    public void addItem(Document2 doc)
    {
        assignIdIfAbsent(doc);
        items.add(doc);
    }

    public void addAllItems(Collection docs)
    {
        assignIds(docs);
        items.addAll(docs);
    }

    private void assignIds(Collection docs)
    {
        for (final Document2 doc : (Collection<Document2>) docs)
        {
            assignIdIfAbsent(doc);
        }
    }

    private void assignIdIfAbsent(Document2 doc)
    {
        // Only the id field name changes and no field is created. A document without an "_id"
        // child still has getIdField return null afterwards.
        if (doc.getIdField() == null)
        {
            // use _id as default id field name
            doc.setIdFieldName("_id");
        }
    }

    public String getName()
    {
        return name;
    }

    public StyledString getStyledName()
    {
        return styledName;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStyledName(StyledString styledName)
    {
        this.styledName = styledName;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public Document2 getFirst()
    {
        return items.isEmpty() ? null : (Document2) items.get(0);
    }

    public int indexOf(Document2 doc)
    {
        int n = items.size();
        for (int i = 0; i < n; i++)
        {
            // Compares by identity, whereas removeItem uses List.remove, which goes by equals.
            if (items.get(i) == doc)
            {
                return i;
            }
        }
        return -1;
    }

    public void setItem(int index, Document2 doc)
    {
        // List.set rejects an index outside 0 to size-1 with IndexOutOfBoundsException.
        items.set(index, doc);
    }

    public Document2 getItem(int i)
    {
        // Indexes at or past the end give null, but a negative index still reaches List.get and
        // throws.
        return i >= items.size() ? null : (Document2) items.get(i);
    }

    @Deprecated
    public Document2 findByValue(Object value)
    {
        if (value == null)
        {
            return null;
        }
        else
        {
            int n = items.size();
            for (int i = 0; i < n; i++)
            {
                Document2 doc = (Document2) items.get(i);
                // equals is called on the argument, so a document whose id value is null never
                // matches. The first match in list order wins.
                if (value.equals(doc.getIdValue()))
                {
                    return doc;
                }
            }
            return null;
        }
    }

    public Document2 findByAccessor(Object value, FieldAccessor accessor)
    {
        if (value == null)
        {
            return null;
        }
        else
        {
            int n = items.size();
            for (int i = 0; i < n; ++i)
            {
                Document2 doc = (Document2) items.get(i);
                // Same first-match scan as findByValue, but the id value is read through the
                // accessor instead of getValue.
                if (value.equals(doc.idValueWith(accessor)))
                {
                    return doc;
                }
            }

            return null;
        }
    }

    public boolean removeItem(Document2 doc)
    {
        return items.remove(doc);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public Object[] toArray()
    {
        return items.toArray();
    }

    /**
     * A type takes the lead only when its count strictly exceeds the leader's, so ties keep STRING
     * or the earlier leader. With no matching field, the result is STRING. Example: INT, INT,
     * STRING records INT as 1 then 2 and STRING as 1, and INT wins.
     */
    public FieldType getMostCommonType(String fieldName)
    {
        Map typeCounts = new HashMap();
        // Seeding STRING with 0 gives the initial leader a count to compare against before any
        // field has been seen.
        typeCounts.put(FieldType.STRING, 0);
        FieldType mostCommon = FieldType.STRING;

        for (Document2 doc : (List<Document2>) items)
        {
            // fieldName is a dotted path resolved through Field2.findByPath; documents where it
            // resolves to nothing are skipped.
            Field2 field = doc.findByPath(fieldName);
            if (field != null)
            {
                Integer count = (Integer) typeCounts.get(field.getType());
                count = count == null ? 1 : count + 1;
                typeCounts.put(field.getType(), count);
                if (count > (Integer) typeCounts.get(mostCommon))
                {
                    mostCommon = field.getType();
                }
            }
        }

        return mostCommon;
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * @return the unique storage token identifying this container, empty if it has none.
     */
    public Optional storageTokenOptional()
    {
        return Optional.ofNullable(storageToken);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        builder.append("T3DocsContainer{");

        builder.append("uniqueStorageToken=").
               append(storageToken);

        builder.append("}");

        return builder.toString();
    }

    public static DocumentContainer createEmpty()
    {
        return create("");
    }

    public static DocumentContainer create(final String name)
    {
        return new DocumentContainer(name, null);
    }

    public static DocumentContainer forConnection(final Connection3 connection,
                                                  final String database,
                                                  final String collection)
    {
        // The connection id, database and collection are joined with NUL separators, each null
        // contributing an empty part. The joined string is hashed with MD5 into a hex token, so
        // equal triples give the same token.
        final String rawToken = Optional.ofNullable(connection).map(conn -> conn.getId().toString()).orElse("") +
                                "\0" + Strings.nullToEmpty(database) +
                                "\0" + Strings.nullToEmpty(collection);
        final String storageToken = Hashing.md5().hashString(rawToken, StandardCharsets.UTF_8).toString();
        // The collection name becomes the container name, and the styled label comes from
        // Connection3.collectionLabel.
        return new DocumentContainer(collection, storageToken, Connection3.collectionLabel(connection, database, collection));
    }
}
