/*
 * Models one node of a document tree: a name, a FieldType, a value, a parent link and a pointer to
 * the Document2 at its root, plus view state such as selection, check, match and sort settings. A
 * plain Field2 has no children. Tree walks go through getChildren and getChild, which subclasses
 * override, while resolve and resolvePath descend by name only through DocumentNode and SchemaType
 * instances. Paths are built by climbing parents up to the first Document2 ancestor, so isIdField
 * and the path methods share dotted names like "a.b.c". Extras sit in a class-keyed map created on
 * first write, and getExtra falls back through ancestors.
 */
package t3.utils.document;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pmw.tinylog.Logger;

import t3.utils.FieldAccessor;
import t3.utils.sorting.SortOrder;
import t3.utils.text.FieldTextExtractor;

public class Field2
{
    /**
     * Path element that resolvePath ignores, letting a path step over a level without naming it.
     */
    public static final String SKIPPED_PATH_ELEMENT = "$";
    /**
     * Keyed by the extra's class. It stays null until setExtra or getOrCreateExtra first needs it,
     * so readers treat null as holding no extras.
     */
    private Map extras;
    protected FieldType type;
    protected String name;
    protected Object value;
    /**
     * Document2 sets this to itself; the constructors here leave it null, and the document id
     * helpers return null while it is unset.
     */
    protected Document2 rootDocument;
    protected Field2 parent;
    protected boolean selected;
    protected boolean checked;
    protected String description;
    protected SchemaType schemaType;
    private MatchMode matchMode;
    private SortOrder sortOrder;
    private boolean matched;
    private Field2 linked;

    /**
     * Only the type description, name and value are written, and the value goes in as the same
     * object. Parent, root document, flags and extras are not kept.
     */
    public Map toMap()
    {
        Map m = new LinkedHashMap();
        m.put("type", type.getDescription());
        m.put("name", name);
        m.put("value", value);
        return m;
    }

    public static Field2 fromMap(Map m)
    {
        // Reads back the three entries toMap writes and builds a detached field with no parent or
        // root.
        FieldType type = FieldType.fromString((String) m.get("type"));
        String name = (String) m.get("name");
        Object value = m.get("value");
        return new Field2(name, type, value);
    }

    /**
     * The value stays null. As in every constructor, match mode starts as IDENTICAL and the
     * description as an empty string.
     */
    public Field2(String name, FieldType type)
    {
        extras = null;
        rootDocument = null;
        parent = null;
        selected = false;
        checked = false;
        description = "";
        schemaType = null;
        matchMode = MatchMode.IDENTICAL;
        this.name = name;
        this.type = type;
    }

    public Field2(String name, FieldType type, Object value)
    {
        this(name, type);
        this.value = value;
    }

    /**
     * The parent link is set, but rootDocument is not taken from the parent, so the document id
     * helpers return null for this field while it is unset.
     */
    public Field2(Field2 parent, String name, FieldType type)
    {
        extras = null;
        rootDocument = null;
        this.parent = null;
        selected = false;
        checked = false;
        description = "";
        schemaType = null;
        matchMode = MatchMode.IDENTICAL;
        this.parent = parent;
        this.name = name;
        this.type = type;
    }

    public Field2(Field2 parent, String name, FieldType type, Object value)
    {
        extras = null;
        rootDocument = null;
        this.parent = null;
        selected = false;
        checked = false;
        description = "";
        schemaType = null;
        matchMode = MatchMode.IDENTICAL;
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public void setParent(Field2 parent)
    {
        this.parent = parent;
    }

    public Optional getOwnExtra(Class extraClass)
    {
        Object extra = extras == null ? null : extras.get(extraClass);
        return Optional.ofNullable(extra);
    }

    /**
     * Checks this field first, then each ancestor in turn, and returns the nearest extra of that
     * class. An extra set only on a parent is found from any child that holds none of its own.
     */
    public Optional getExtra(Class extraClass)
    {
        for (Field2 field = this; field != null; field = field.getParent())
        {
            Optional extra = field.getOwnExtra(extraClass);
            if (extra.isPresent())
            {
                return extra;
            }
        }

        return Optional.empty();
    }

    public Object getOrCreateExtra(Class extraClass, Supplier generator)
    {
        initExtras();
        // ConcurrentHashMap.computeIfAbsent runs the generator at most once per key and stores its
        // result; a null result stores nothing and null is returned.
        return extras.computeIfAbsent(extraClass, clazz -> generator.get());
    }

    public void setExtra(Class extraClass, Object extra)
    {
        initExtras();
        extras.put(extraClass, extra);
    }

    /**
     * Synchronized so that two threads creating extras at once cannot each install a separate map
     * and lose the other's entries.
     */
    private synchronized void initExtras()
    {
        if (extras == null)
        {
            extras = new ConcurrentHashMap();
        }
    }

    public FieldType getType()
    {
        return type;
    }

    public void setType(FieldType type)
    {
        this.type = type;
    }

    public Object getValue()
    {
        return value;
    }

    public Object valueWith(FieldAccessor accessor)
    {
        // The accessor decides how the value is read; this field only passes itself in.
        return accessor.getValue(this);
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Field2 getParent()
    {
        return parent;
    }

    public Field2 getTop()
    {
        Field2 field;
        // Climbs until a field has no parent; a field without a parent returns itself.
        for (field = this; field != null && field.getParent() != null; field = field.getParent()) { }
        return field;
    }

    public boolean isCollection()
    {
        return false;
    }

    public boolean hasAncestor(Field2 field)
    {
        // Starts at the parent rather than this field and compares by identity.
        for (Field2 p = parent; p != null; p = p.parent)
        {
            if (p == field)
            {
                return true;
            }
        }

        return false;
    }

    public int getChildCount()
    {
        return 0;
    }

    public Field2 getChild(String name)
    {
        return null;
    }

    public Collection getSiblings()
    {
        Collection siblings = new ArrayList();
        // Needs parent to be set. The result holds each child of the parent except this one (by
        // identity), in the parent's child order.
        for (Iterator iterator = parent.getChildren().iterator(); iterator.hasNext();)
        {
            Field2 child = (Field2) iterator.next();
            if (child instanceof Field2 && child != this)
            {
                siblings.add(child);
            }
        }

        return siblings;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Document2 getRootDocument()
    {
        return rootDocument;
    }

    /**
     * Returns the document's id field, typed as Object here, or null when this field has no root
     * document.
     */
    public Object getDocumentIdField()
    {
        return rootDocument == null ? null : rootDocument.getIdField();
    }

    public Object getDocumentIdValue()
    {
        return rootDocument != null ? rootDocument.getIdValue() : null;
    }

    public Object documentValueWith(final FieldAccessor accessor)
    {
        final Document2 doc = this.rootDocument;
        if (doc != null)
        {
            return doc.idValueWith(accessor);
        }
        else
        {
            return null;
        }
    }

    public String getPath()
    {
        Field2 ancestor = parent;
        StringBuilder path;
        // Prepends each ancestor's name and a dot until a Document2 or the top is reached. A field
        // c under b under a under a document gives "a.b.c". Without a Document2 ancestor, every
        // ancestor's name is included.
        for (path = new StringBuilder(name); ancestor != null && !(ancestor instanceof Document2); ancestor = ancestor.parent)
        {
            path.insert(0, '.');
            path.insert(0, ancestor.name);
        }

        return path.toString();
    }

    public List getPathList()
    {
        // Same climb as getPath, but as a list of names; the c under b under a example gives [a,
        // b, c].
        List pathList = new ArrayList();
        pathList.add(name);
        Field2 ancestor = parent;
        for (; ancestor != null && !(ancestor instanceof Document2); ancestor = ancestor.parent)
        {
            pathList.add(0, ancestor.name);
        }

        return pathList;
    }

    public List getPathNodes()
    {
        // Same climb again, returning the field objects themselves, from the outermost
        // non-document ancestor down to this field.
        List path = new ArrayList();
        path.add(this);
        for (Field2 ancestor = parent; ancestor != null && !(ancestor instanceof Document2); ancestor = ancestor.parent)
        {
            path.add(0, ancestor);
        }

        return path;
    }

    public boolean parentIsDocument()
    {
        // Checks the parent's FieldType, not whether the parent is a Document2 instance.
        return parent != null && parent.getType() == FieldType.DOCUMENT;
    }

    public boolean isIdField()
    {
        // Compares the whole dotted path with the id field name. With "_id" as that name, only a
        // child named "_id" directly under the document matches, not a nested "a._id".
        String path = getPath();
        if (getRootDocument() == null)
        {
            return false;
        }
        else
        {
            return path.equals(getRootDocument().getIdFieldName());
        }
    }

    /**
     * Returns false for a parentless field. Otherwise it recurses up to the ancestor whose parent
     * has no parent and returns that ancestor's isIdField. For a document D holding _id, which
     * holds x, x.isTopLevel recurses to _id; _id's parent D has no parent, so the result is
     * _id.isIdField(), which is true.
     */
    public boolean isTopLevel()
    {
        if (getParent() == null)
        {
            return false;
        }
        if (getParent().getParent() == null)
        {
            return isIdField();
        }
        else
        {
            return getParent().isTopLevel();
        }
    }

    public boolean parentIsArray()
    {
        return parent != null && parent.getType() == FieldType.ARRAY;
    }

    public SchemaType getSchemaType()
    {
        return schemaType;
    }

    public Field2 getEnclosingArray()
    {
        Field2 field;
        // Stops at the first field, starting with this one, whose parent is an ARRAY, and returns
        // that element rather than the array. It returns null when there is no such field.
        for (field = this; field != null && !field.parentIsArray(); field = field.parent);
        return field;
    }

    public MatchMode getMatchMode()
    {
        return matchMode;
    }

    public void setMatchMode(MatchMode matchMode)
    {
        this.matchMode = matchMode;
    }

    public void setMatchModeDirect(MatchMode matchMode)
    {
        this.matchMode = matchMode;
    }

    public SortOrder getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public Field2 getLinked()
    {
        return linked;
    }

    public void setLinked(Field2 linked)
    {
        this.linked = linked;
    }

    public boolean isMatched()
    {
        return matched;
    }

    public void setMatched(boolean matched)
    {
        this.matched = matched;
    }

    public Field2 resolve(List objPath, int fromIndex)
    {
        return resolve(objPath, fromIndex, objPath.size());
    }

    public Field2 resolve(List objPath, int fromIndex, int toIndex)
    {
        // A null path resolves to this field itself, and so does a range where fromIndex is not
        // below toIndex.
        if (objPath == null)
        {
            return this;
        }
        Field2 field;
        int i;
        // The inner loop either finishes with i equal to toIndex, which ends the outer loop, or
        // breaks with field null, which also ends it; either way the path is walked once.
        for (field = this; fromIndex < toIndex && field != null; fromIndex = i)
        {
            toIndex = Math.min(objPath.size(), toIndex); //reduce the depth down if the object doesn't reach the toIndex yet as per objPath
            for (i = fromIndex; i < toIndex; i++)
            {
                // Each path element is a template field: its name picks the child and its type
                // must match. For a path [a OBJECT, b STRING], b is returned only if this has a
                // child a of type OBJECT that holds b of type STRING; any name or type mismatch
                // gives null.
                Field2 objField = (Field2) objPath.get(i);
                if (field instanceof DocumentNode)
                {
                    field = field.getChild(objField.name);
                }
                else if (field instanceof SchemaType)
                {
                    field = ((SchemaType) field).findChild(objField.name);
                }
                else
                {
                    // Fields that are neither DocumentNode nor SchemaType have no named children
                    // here, so the walk fails.
                    field = null;
                }
                if (field == null || field.getType() != objField.type)
                {
                    field = null;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * An empty path returns this field. Elements equal to SKIPPED_PATH_ELEMENT ("$") are skipped,
     * so "a.$.b" resolves like "a.b".
     */
    public Field2 resolvePath(List path)
    {
        if (path.isEmpty())
        {
            return this;
        }
        else
        {
            Field2 field = this;
            for (int i = 0; i < path.size(); i++)
            {
                // Elements are cast to String, so a non-String element raises ClassCastException.
                String pathElem = (String) path.get(i);
                if (pathElem.equals("$"))
                {
                    continue;
                }
                if (field instanceof DocumentNode)
                {
                    field = field.getChild(pathElem);
                }
                else if (field instanceof SchemaType)
                {
                    field = ((SchemaType) field).findChild(pathElem);
                }
                else
                {
                    field = null;
                }
                // A missing child at any step ends the walk with null.
                if (field == null)
                {
                    return null;
                }
            }

            return field;
        }
    }

    public Field2 findByPath(String path)
    {
        // Splits on literal dots. String.split drops trailing empty strings, so "a.b." resolves
        // like "a.b". A null path returns null.
        return path != null ? resolvePath(Arrays.asList(path.split("\\."))) : null;
    }

    public Object getValueByPath(String path)
    {
        if (path == null)
        {
            return null;
        }
        Field2 field = resolvePath(Arrays.asList(path.split("\\.")));
        // A missing field and a field whose value is null both yield null.
        return field != null ? field.getValue() : null;
    }

    public Field2 getOneSideAncestor()
    {
        // Only fields whose match mode belongs to ONE_SIDE_ONLY have a one-side ancestor; other
        // modes, and a null mode, give null.
        if (matchMode == null || !MatchMode.ONE_SIDE_ONLY.contains(matchMode))
        {
            return null;
        }
        Field2 result = this;
        do
        {
            // Climbs while the parent's match mode equals this field's own and returns the highest
            // field of that unbroken run. If the parent shares the mode but the grandparent does
            // not, the parent is returned.
            if (result.parent == null || !matchMode.equals(result.parent.matchMode))
            {
                break;
            }
            result = result.parent;
        }
        while (true);
        return result;
    }

    public boolean hasSameValue(Field2 field)
    {
        if (field == null)
        {
            return false;
        }
        // Patterns are compared by flags and source text because Pattern does not override equals;
        // a Pattern on only one side never matches.
        if (value instanceof Pattern)
        {
            if (field.value instanceof Pattern)
            {
                Pattern pattern1 = (Pattern) value;
                Pattern pattern2 = (Pattern) field.value;
                return pattern1.flags() == pattern2.flags() && pattern1.pattern().equals(pattern2.pattern());
            }
            else
            {
                return false;
            }
        }
        if (value instanceof byte[])
        {
            if (field.value instanceof byte[])
            {
                // Byte arrays are compared by content, since an array's own equals is identity.
                return Arrays.equals((byte[]) value, (byte[]) field.value);
            }
            else
            {
                return false;
            }
        }
        else
        {
            // Also covers two null values, which count as equal.
            return Objects.equals(value, field.value);
        }
    }

    public boolean isEmpty()
    {
        if (value == null)
        {
            return true;
        }
        if (value instanceof String)
        {
            return ((String) value).isEmpty();
        }
        // Only object arrays are checked by length; a primitive array such as byte[] goes to the
        // final branch.
        if (value instanceof Object[])
        {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Collection)
        {
            return ((Collection) value).isEmpty();
        }
        else
        {
            return false;
        }
    }

    public final boolean isNotEmpty()
    {
        return !isEmpty();
    }

    @Override
    public String toString()
    {
        if (value == null)
        {
            return "null";
        }
        else
        {
            return value.toString();
        }
    }

    // A plain field has no children.
    public List getChildren()
    {
        // A fresh list on each call, so changes a caller makes to it do not affect this field.
        return Lists.newArrayList();
    }


    public List getDescendants()
    {
        // Collects FieldTreeTraverser's pre-order walk, started at this field, into a new list.
        return Lists.newArrayList(new FieldTreeTraverser(this).preOrderTraversal(this));
    }

    public List leafFields()
    {
        List leafFields = new ArrayList();
        // Leaf status comes from the type through isLeaf, not from the child count. A DOCUMENT,
        // ARRAY or OBJECT field with no children contributes nothing, while a leaf-typed field
        // returns a one-element list holding itself.
        if (!isLeaf())
        {
            Field2 curChild;
            for (Iterator i = getChildren().iterator(); i.hasNext(); leafFields.addAll(curChild.leafFields()))
            {
                curChild = (Field2) i.next();
            }
        }
        else
        {
            leafFields.add(this);
        }

        return leafFields;
    }

    public boolean isRootDocument()
    {
        // True only when this object is its own root, which Document2's constructor and duplicate
        // arrange.
        return getRootDocument() == this;
    }

    public boolean isLeaf()
    {
        // Every type other than DOCUMENT, ARRAY and OBJECT counts as a leaf.
        return !getType().equals(FieldType.DOCUMENT) && !getType().equals(FieldType.ARRAY) && !getType().equals(FieldType.OBJECT);
    }

    public boolean containsText(String text, boolean matchCase)
    {
        String target = text;
        if (!matchCase)
        {
            // Without matchCase, both the search text and the extracted text are lowercased in the
            // default locale before the substring test.
            target = target.toLowerCase();
        }
        FieldTextExtractor extractor = new FieldTextExtractor();

        try
        {
            String result = extractor.extractText(this);
            if (!matchCase)
            {
                result = result.toLowerCase();
            }
            return result.contains(target);
        }
        catch (Exception e)
        {
            // Any exception during text extraction is reported as no match.
            return false;
        }
    }

    public boolean matchesRegex(String regex, boolean matchCase)
    {
        Pattern pattern;
        if (matchCase)
        {
            // Compiling happens outside the try, so an invalid regex throws PatternSyntaxException
            // to the caller instead of returning false.
            pattern = Pattern.compile(regex);
        }
        else
        {
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        FieldTextExtractor extractor = new FieldTextExtractor();
        try
        {
            String text = extractor.extractText(this);
            Matcher matcher = pattern.matcher(text);
            // find succeeds on a match anywhere in the extracted text; the whole text does not
            // have to match.
            return matcher.find();
        }
        catch (Exception e)
        {
            return false;
        }

    }


    //XStream Support

    public static void registerConverters(XStream xstream)
    {
        xstream.aliasType("t3.utils.document.h", Field2.class);

        try
        {
            // Each declared field gets three alias names. If a getDeclaredField call throws, that
            // alias and every alias after it are skipped, and the error is only logged.
            xstream.aliasField("bgh", Field2.class, Field2.class.getDeclaredField("SKIPPED_PATH_ELEMENT").getName());
            xstream.aliasField("bgi", Field2.class, Field2.class.getDeclaredField("extras").getName());
            xstream.aliasField("bgj", Field2.class, Field2.class.getDeclaredField("rootDocument").getName());
            xstream.aliasField("bgk", Field2.class, Field2.class.getDeclaredField("parent").getName());
            xstream.aliasField("bgl", Field2.class, Field2.class.getDeclaredField("selected").getName());
            xstream.aliasField("wB", Field2.class, Field2.class.getDeclaredField("checked").getName());
            xstream.aliasField("bgm", Field2.class, Field2.class.getDeclaredField("description").getName());
            xstream.aliasField("bgn", Field2.class, Field2.class.getDeclaredField("schemaType").getName());
            xstream.aliasField("bgo", Field2.class, Field2.class.getDeclaredField("matchMode").getName());
            xstream.aliasField("bgp", Field2.class, Field2.class.getDeclaredField("sortOrder").getName());
            xstream.aliasField("bgq", Field2.class, Field2.class.getDeclaredField("matched").getName());
            xstream.aliasField("bgr", Field2.class, Field2.class.getDeclaredField("linked").getName());

            xstream.aliasField("bhj", Field2.class, Field2.class.getDeclaredField("SKIPPED_PATH_ELEMENT").getName());
            xstream.aliasField("bhk", Field2.class, Field2.class.getDeclaredField("extras").getName());
            xstream.aliasField("bhl", Field2.class, Field2.class.getDeclaredField("rootDocument").getName());
            xstream.aliasField("bhm", Field2.class, Field2.class.getDeclaredField("parent").getName());
            xstream.aliasField("bhn", Field2.class, Field2.class.getDeclaredField("selected").getName());
            xstream.aliasField("wQ", Field2.class, Field2.class.getDeclaredField("checked").getName());
            xstream.aliasField("bho", Field2.class, Field2.class.getDeclaredField("description").getName());
            xstream.aliasField("bhp", Field2.class, Field2.class.getDeclaredField("schemaType").getName());
            xstream.aliasField("bhq", Field2.class, Field2.class.getDeclaredField("matchMode").getName());
            xstream.aliasField("bhr", Field2.class, Field2.class.getDeclaredField("sortOrder").getName());
            xstream.aliasField("bhs", Field2.class, Field2.class.getDeclaredField("matched").getName());
            xstream.aliasField("bht", Field2.class, Field2.class.getDeclaredField("linked").getName());

            xstream.aliasField("bhL", Field2.class, Field2.class.getDeclaredField("SKIPPED_PATH_ELEMENT").getName());
            xstream.aliasField("bhM", Field2.class, Field2.class.getDeclaredField("extras").getName());
            xstream.aliasField("bhN", Field2.class, Field2.class.getDeclaredField("rootDocument").getName());
            xstream.aliasField("bhO", Field2.class, Field2.class.getDeclaredField("parent").getName());
            xstream.aliasField("bhP", Field2.class, Field2.class.getDeclaredField("selected").getName());
            xstream.aliasField("wR", Field2.class, Field2.class.getDeclaredField("checked").getName());
            xstream.aliasField("bhQ", Field2.class, Field2.class.getDeclaredField("description").getName());
            xstream.aliasField("bhR", Field2.class, Field2.class.getDeclaredField("schemaType").getName());
            xstream.aliasField("bhS", Field2.class, Field2.class.getDeclaredField("matchMode").getName());
            xstream.aliasField("bhT", Field2.class, Field2.class.getDeclaredField("sortOrder").getName());
            xstream.aliasField("bhU", Field2.class, Field2.class.getDeclaredField("matched").getName());
            xstream.aliasField("bhV", Field2.class, Field2.class.getDeclaredField("linked").getName());
        }
        catch (NoSuchFieldException e)
        {
            Logger.error(e, "Field not found");
        }

    }

    public Field2 copy()
    {
        // Copies only name, type and value, and the value object is shared. Parent, root document,
        // flags, extras and sort order are not carried over, and match mode falls back to
        // IDENTICAL.
        Field2 clone = new Field2(name, type);
        clone.value = value;
        return clone;
    }
}
