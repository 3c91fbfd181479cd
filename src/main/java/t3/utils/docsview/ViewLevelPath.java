/*
 * Models a path of named elements as a linked chain of nodes. Each node holds its parent, the root
 * node and the path length, and only the root carries a required field type, which untyped
 * elements fall back to. Every public factory goes through intern, which looks up a size-limited,
 * time-expiring cache using a per-thread scratch key and stores a fresh node on a miss, so equal
 * paths are normally shared. Value equality and the precomputed hash let cached and uncached
 * instances mix. Each node memoizes its derived strings, its typeless variant and its per-base
 * relative strings.
 */
package t3.utils.docsview;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import t3.utils.JsonUtils;
import t3.utils.document.FieldType;

/**
 * One node of a path of view element names, each with an optional field type. Every node points to its parent and
 * to the root node, which carries the root field type. Instances are shared through a cache, so equal paths are
 * usually the same object.
 */
public class ViewLevelPath {
    /**
     * Each entry weighs its name length plus 20, with a root's missing name counted as 0, against
     * a total of 64,000,000. Entries also drop out ten minutes after being written, after which an
     * equal path is built as a new object.
     */
    private static final Cache<ViewLevelPath, ViewLevelPath> weightCache =
        CacheBuilder.newBuilder()
            .maximumWeight(64L * 1000L * 1000L)
            .weigher((key, value) -> {
                String name = ((ViewLevelPath)key).name;
                return (name == null ? 0 : name.length()) + 20;
            }).expireAfterWrite(10, TimeUnit.MINUTES)
            .<ViewLevelPath, ViewLevelPath>build();
    /**
     * Holds one reusable lookup key per thread; it is never put in the cache, because init
     * rewrites it on every lookup.
     */
    private static final ThreadLocal scratchPath = new ThreadLocal();
    /**
     * Declared after the cache and the scratch key so that both are already initialized when this
     * static field calls intern.
     */
    public static final ViewLevelPath ROOT = intern(null, null, FieldType.UNKNOWN);
    public static final ViewLevelPath ID_PATH = childOfRoot("_id", null);
    public static final ViewLevelPath DOCUMENT_ID_PATH = childOfRoot("{Document id}", null);
    /**
     * Number of elements below the root; 0 for a root node.
     */
    private int size;
    private ViewLevelPath root;
    private String name;
    private FieldType type;
    private ViewLevelPath parent;
    private int hash;
    /**
     * These three fields memoize the results of pathRelativeTo and withoutTypes for this node.
     */
    private Map relativePathCache;
    private String rootPathString;
    private ViewLevelPath typelessPath;

    private ViewLevelPath(ViewLevelPath parent, String name, FieldType type) {
        init(parent, name, type);
    }

    /**
     * Shared by the constructor and the scratch-key reuse in intern. A child needs a name but may
     * have a null type, while a root needs a type and must have no name.
     */
    private void init(ViewLevelPath parent, String name, FieldType type) {
        if (parent != null) {
            Preconditions.checkNotNull(name);
            size = parent.size + 1;
            root = parent.root;
            // The hash folds in the parent's hash, so it reflects the whole chain, including the
            // root type, without walking it.
            hash = Objects.hash(parent.hash, name, type);
        } else {
            Preconditions.checkNotNull(type);
            if (name != null) {
                throw new IllegalArgumentException("Element name can not be specified for the root element.");
            } else {
                size = 0;
                root = this;
                hash = Objects.hash(type);
            }
        }

        this.name = name;
        this.type = type;
        this.parent = parent;
    }

    // Looks up the shared instance with a reusable per-thread key and caches a new one if none exists.
    private static ViewLevelPath intern(ViewLevelPath parent, String name, FieldType type) {
        // On a cache hit no node is allocated; the scratch key serves only hashCode and equals
        // during the lookup.
        ViewLevelPath scratch = (ViewLevelPath)scratchPath.get();
        if (scratch == null) {
            scratch = new ViewLevelPath(parent, name, type);
            scratchPath.set(scratch);
        } else {
            scratch.init(parent, name, type);
        }

        ViewLevelPath cached = weightCache.getIfPresent(scratch);
        if (cached != null) {
            return cached;
        } else {
            // The lookup and the put are separate calls, so two threads can each store an equal
            // node; equals still treats them as the same path.
            cached = new ViewLevelPath(parent, name, type);
            weightCache.put(cached, cached);
            return cached;
        }
    }

    /**
     * The type must be non-null, since init rejects a root without one.
     */
    public static ViewLevelPath rootOf(FieldType rootType) {
        return intern(null, null, rootType);
    }

    public static ViewLevelPath root() {
        return ROOT;
    }

    public static ViewLevelPath child(ViewLevelPath parent, String name) {
        return create(parent, name, null);
    }

    public static ViewLevelPath create(ViewLevelPath parent, String name, FieldType type) {
        return intern(parent, name, type);
    }

    public static ViewLevelPath parentOf(ViewLevelPath path) {
        return path.parent;
    }

    /**
     * Drops the first level elements and rebuilds the rest under ROOT, so the original root type
     * becomes UNKNOWN. For a.b.c and level 1 the result is b.c, and a level at or beyond the size
     * gives ROOT. A negative level returns the path itself.
     */
    public static ViewLevelPath fromLevel(ViewLevelPath path, int level) {
        if (level < 0) {
            return path;
        } else {
            List elements = path.elements();
            ViewLevelPath result = root();

            for(int i = level; i < elements.size(); ++i) {
                result = intern(result, ((PathElement)elements.get(i)).name,
                    ((PathElement)elements.get(i)).type);
            }

            return result;
        }
    }

    public String toString() {
        return "{" + this.pathRelativeTo(null) + "}";
    }

    /**
     * A null base gives the full dotted name list. The result is cached per base, in a map created
     * on first use.
     */
    public String pathRelativeTo(ViewLevelPath base) {
        if (base == null) {
            if (rootPathString != null) {
                return rootPathString;
            }
        } else {
            if (relativePathCache == null) {
                relativePathCache = new ConcurrentHashMap();
            }

            String cached = (String)relativePathCache.get(base);
            if (cached != null) {
                return cached;
            }
        }

        StringBuilder builder = new StringBuilder();
        List elements = elements();
        List baseElements = base != null ? base.elements() : null;
        boolean appended = false;

        // Names are matched position by position rather than as a prefix. For a.b.c relative to
        // x.b: index 0 differs and gives a, index 1 matches and is skipped, and index 2 lies
        // beyond the base and gives c, so the result is a.c. A root path gives an empty string.
        for(int i = 0; i < elements.size(); ++i) {
            if (baseElements == null || baseElements.size() <= i ||
                !Objects.equals(((PathElement)elements.get(i)).name,
                    ((PathElement)baseElements.get(i)).name)) {
                if (appended) {
                    builder.append(".");
                }
                builder.append(((PathElement)elements.get(i)).name);
                appended = true;
            }
        }

        String result = builder.toString();
        if (base == null) {
            rootPathString = result;
        } else {
            relativePathCache.put(base, result);
        }

        return result;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public FieldType getRootType() {
        FieldType rootType = root.type;
        return rootType;
    }

    /**
     * Untyped elements report the root's type.
     */
    public FieldType getType() {
        FieldType ownType = type;
        return ownType == null ? getRootType() : ownType;
    }

    public String getName() {
        String ownName = name;
        return ownName == null ? "" : ownName;
    }

    public ViewLevelPath getParent() {
        return hasParent() ? parentOf(this) : null;
    }

    public int size() {
        return size;
    }

    public static ViewLevelPath childOfRoot(String name, FieldType type) {
        return create(root(), name, type);
    }

    /**
     * Keeps the parent and name and swaps only this node's type; on a root it yields the root of
     * the new type.
     */
    public ViewLevelPath withType(FieldType newType) {
        return hasParent() ? create(getParent(), getName(), newType) : rootOf(newType);
    }

    /**
     * Appends the names and types of every element of second under first. The root type of second
     * is not carried over, so its untyped elements resolve against first's root.
     */
    public static ViewLevelPath concat(ViewLevelPath first, ViewLevelPath second) {
        ViewLevelPath result = first;

        PathElement element;
        for(Iterator iterator = second.elements().iterator(); iterator.hasNext(); result = intern(result, element.name, element.type)) {
            element = (PathElement)iterator.next();
        }

        return result;
    }

    public boolean isEmpty() {
        return !hasParent();
    }

    /**
     * Rebuilds the names under ROOT with null element types, so both the element types and the
     * root type are dropped; the result is memoized on this node.
     */
    public ViewLevelPath withoutTypes() {
        if (typelessPath != null) {
            return typelessPath;
        } else {
            ViewLevelPath result = root();

            PathElement element;
            for(Iterator iterator = elements().iterator(); iterator.hasNext(); result = intern(result, element.name, null)) {
                element = (PathElement)iterator.next();
            }

            return typelessPath = result;
        }
    }

    public static void registerConverters(XStream stream) {
        stream.registerConverter(new ViewLevelPathConverter());
        stream.aliasType("ViewLevelPath", ViewLevelPath.class);
    }

    /**
     * Index 0 is the element just below the root, and size minus one is this node. Out-of-range
     * indexes are clamped, so a large index gives this node and a negative one gives the first
     * element. For a.b.c, elementAt(0) walks to depth 2 and returns a. On a root it returns the
     * root's own element, which has no name.
     */
    public PathElement elementAt(int index) {
        return elementAtDepth(Math.max(0, Math.min(size() - 1, size() - index - 1)));
    }

    private PathElement elementAtDepth(int depth) {
        return depth == 0 ? new PathElement(name, type) : parent.elementAtDepth(depth - 1);
    }

    /**
     * Lists the elements from just below the root down to this node in a new list; the root is
     * excluded, so a root gives an empty list.
     */
    public List elements() {
        List list = new ArrayList();

        for(ViewLevelPath node = this; node.parent != null; node = node.parent) {
            list.add(new PathElement(node.name, node.type));
        }

        Collections.reverse(list);
        return list;
    }

    /**
     * Like equals, but compares only names, ignoring element types and the root type; the sizes
     * must match, so both walks reach their roots together.
     */
    public boolean sameNames(ViewLevelPath that) {
        if (this == that) {
            return true;
        } else if (that != null && this.getClass() == that.getClass()) {
            ViewLevelPath other = that;
            if (size != other.size) {
                return false;
            } else {
                ViewLevelPath current = this;

                for(ViewLevelPath otherCurrent = that;
                    current.parent != null;
                    otherCurrent = otherCurrent.parent) {
                    if (!Objects.equals(current.name, otherCurrent.name)) {
                        return false;
                    }

                    current = current.parent;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that != null && this.getClass() == that.getClass()) {
            ViewLevelPath other = (ViewLevelPath)that;
            // The hash check rejects most mismatches cheaply; the node walk below still confirms
            // names and types, because different paths can share a hash.
            if (hash != other.hash) {
                return false;
            } else if (root.type != other.root.type) {
                return false;
            } else if (size != other.size) {
                return false;
            } else {
                ViewLevelPath current = this;

                for(ViewLevelPath otherCurrent = other;
                    current.parent != null;
                    otherCurrent = otherCurrent.parent) {
                    if (!Objects.equals(current.name, otherCurrent.name) ||
                        !Objects.equals(current.type, otherCurrent.type)) {
                        return false;
                    }

                    current = current.parent;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return hash;
    }

    public static ViewLevelPath getIdPath() {
        return ID_PATH;
    }

    /**
     * Climbs this path until both have the same size, then compares name and type node by node
     * back to the root; root types are not compared. For a.b.c and prefix a.b, the first step
     * moves to a.b, then b and a match, and reaching the roots ends the recursion with true.
     */
    public boolean startsWith(ViewLevelPath prefix) {
        if (prefix.size() > size()) {
            return false;
        } else {
            return prefix.size() < size() ?
                parent.startsWith(prefix) : (isEmpty() ? true :
                    Objects.equals(name, prefix.name) &&
                    Objects.equals(type, prefix.type) &&
                    parent.startsWith(prefix.parent));
        }
    }

    public static ViewLevelPath getDocumentIdPath() {
        return DOCUMENT_ID_PATH;
    }

    /**
     * Both directions build a new XStream through JsonUtils on each call.
     */
    public static ViewLevelPath fromXml(String xml) {
        return (ViewLevelPath)JsonUtils.createXStream().fromXML(xml);
    }

    public String toXml() {
        return JsonUtils.createXStream().toXML(this);
    }

}
