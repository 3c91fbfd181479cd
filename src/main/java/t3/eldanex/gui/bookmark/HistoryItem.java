/*
 * Models one bookmark or history entry as a shareable Resource, with text, an optional name, a
 * timestamp, its own id and a parent folder id. Items are stored as flat maps: toRawMap builds the
 * fields, toMap blanks parent ids that point to no known folder or to a top-level one, and
 * getContentText wraps that map as XStream XML. deserialize reverses this by picking a subclass
 * factory from the specific type, and getPayload uses that round trip to make a copy.
 */
package t3.eldanex.gui.bookmark;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import app.sharing.Resource;
import app.sharing.ResourceMetadata;
import app.sharing.ResourceType;
import t3.utils.JsonUtils;
import t3.utils.NounPair;
import t3.utils.TextUtils2;
import t3.utils.collectionview.JsonText;

public abstract class HistoryItem extends Resource{
	private UUID id = null;
	private UUID parentId = null;
	protected  String text;
	private Instant timestamp;
	protected String name;


	public abstract  String getType();

	public abstract HistoryStore getHistory();
	public abstract BoundedHistory getBoundedHistory();
	public abstract BookmarkManager getRegistry();

	public abstract void reset();

	public NounPair getXmlNames() {
		return new NounPair("query", "queries");
	}

	public static String getTimestampKey() {
		return "timestamp";
	}

	public static String getNameKey() {
		return "name";
	}


	public HistoryItem(String text, Instant ts, UUID parentId) {
		initialize(text, ts, parentId);
	}
	protected HistoryItem() {
		super();
	}

	private void initialize(String text, Instant ts, UUID parentId) {
		// Null text is rejected; for a FolderBookmark the same argument becomes the name and text
		// stays null.
		if (text == null) {
			throw new IllegalArgumentException("AbstractHistoryItem text cannot be null!");
		}

		if ( this instanceof FolderBookmark) {
			this.name = text;
		}
		else {
			this.text = text;
		}
		// Each item built this way gets a fresh random id; the protected no-argument constructor
		// leaves id null.
		setId(UUID.randomUUID());
		setTimestamp(ts);
		setParentId(parentId);
	}
	
	public UUID getId() {
		return id;
	}

	public static String getIdKey() {
		return "id";
	}
	
	public UUID getParentId2() {
		return parentId;
	}

	public static String getParentIdKey() {
		return "parentId";
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	public String getEscapedName() {
		return TextUtils2.escape( this.name);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimestamp(Instant timestamp) {
		this.timestamp = timestamp;
	}


	public Instant getTimestamp() {
		return this.timestamp;
	}

	public boolean containsText(String searchText) {
		if (searchText == null) {
			return false;
		}
		// Matching is case-sensitive and looks only at text, not at the name.
		return text.contains( searchText);
	}
	public boolean hasSameText(HistoryItem item) {
		if (item == null) {
			return false;
		}
		// Two null texts count as the same; otherwise texts are compared after trimming, so "a "
		// and " a" match.
		if (text == null && item.text == null) {
			return true;
		} else if (text == null || item.text == null) {
			return false;
		}
		return text.trim().equals( item.text.trim());
	}

	public Map toRawMap() {
		Map raw = new HashMap<>();
		raw.put(getNameKey(), name );
		// The text is stored under the key returned by getType, so each subclass writes it under
		// its own type name.
		raw.put(getType(), text);
		// The timestamp is written as epoch milliseconds and must be set before this call.
		raw.put(getTimestampKey(), getTimestamp().toEpochMilli());
		// A missing id is written as an empty string.
		raw.put(getIdKey(), id != null ? id.toString() : "");
		raw.put(getParentIdKey(), TextUtils2.convert(getParentId2()));
		return raw;
	}


	public Map toMap() {
		Map raw = toRawMap();

		Object value = raw.get( getParentIdKey());

		// a parent that is unknown or top level is stored as no parent
		if (  !StringUtils.isBlank((String)value) ) {
			UUID parentUuid = UUID.fromString((String) value);
			FolderBookmark folder = (FolderBookmark)BookmarkManager.FOLDERS.findById(parentUuid);
			if ( folder == null || folder.isTopLevel()) {
				raw.put( getParentIdKey(), "");
			}
		}
		return raw;
	}

	public String toString() {
		return text;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o != null && this.getClass() == o.getClass()) {
			HistoryItem that = (HistoryItem) o;
			// Equality needs the same runtime class and equal text, name, id and parent id.
			return Objects.equals(text, that.text) && Objects.equals( name, that.name) && Objects.equals( this.getId(), that.getId()) && Objects.equals( this.getParentId2(), that.getParentId2());
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Hashing only text stays consistent with equals, since equal items always have equal
		// text.
		return Objects.hash(text);
	}

	@Override
	public String getResourceId() {
		// Requires an id, which the no-argument constructor does not set.
		return id.toString();
	}

	@Override
	public String getParentId() {
		return parentId == null? null: parentId.toString();
	}
	@Override
	public ResourceType getType2() {
		return ResourceType.BOOKMARK;
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public String getContentText() {
		// Uses the map from toMap, so the content never points at an unknown or top-level folder.
		return JsonUtils.createXStream().toXML( toMap());
	}
	@Override
	public String getSpecificType() {
		return this.getType();
	}

	/** A copy with a new id, read back from the stored form. */
	@Override
	public Object getPayload() {
		// The specific type is taken from getType so that deserialize picks the factory for this
		// item's own kind; the new random id keeps the copy from equalling the original.
		ResourceMetadata metadata = new ResourceMetadata();
		metadata.setSpecificType(getType());
		HistoryItem copy = deserialize(getContentText(), metadata);
		copy.setId(UUID.randomUUID());
		return copy;
	}

	public static HistoryItem deserialize(String text, ResourceMetadata metadata) {
		Map map = (Map) JsonUtils.createXStream().fromXML( text);
		HistoryItem result = null;
		// A specific type matching no case falls through the empty default and yields null.
		switch( metadata.getSpecificType()) {
			case  "folder":
				result = FolderBookmark.fromMap(map, new AtomicBoolean());
				break;
			case "aggregation":
				result = AggregationBookmarkType.fromMap(map, new AtomicBoolean());
				break;
			case "query":
				result = JsonText.fromMap(map, new AtomicBoolean());
				break;
			case "script":
				result = BookmarkDataTableDefaults.fromMap( map, new AtomicBoolean());
				break;
			case "sqlquery":
				result = ChartBookmark.fromMap( map, new AtomicBoolean());
				break;
			default:
		}
		return result;
	}
}
