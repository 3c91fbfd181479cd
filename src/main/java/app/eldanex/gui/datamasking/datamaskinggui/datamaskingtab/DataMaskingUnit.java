package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.session.MaskingSession;
import t3.utils.MongoNameValidator;
import t3.utils.ObservableModel;
import t3.utils.TableListener;
import app.utils.connman.Connection3;

/**
 * This class is our representation for data masking units: a source and a target namespace
 * together with the masking mapping applied between them.
 */
public class DataMaskingUnit implements TableListener, ObservableModel {
    private UUID id;
    private final DataMaskingJob job;

    NamespaceEndpoint source;
    NamespaceEndpoint target;
    private SourceCollectionRef mapping;

    private boolean included;
    private final List<TableListener> observers = new ArrayList<>();

    private final MaskingSession session;

    /**
     * The job is registered as a listener first, so the notification below reaches it. That
     * notification fires before source and target are set, and the id is generated last.
     */
    private DataMaskingUnit(DataMaskingJob job) {
        this.session = new MaskingSession();
        this.job = job;
        included = true;
        addListener(job);
        notifyListeners();

        generateId();
    }

    private DataMaskingUnit(DataMaskingJob job, String namespace, String collectionName) {
        this(job);
        setSource(
                new NamespaceEndpoint(namespace, collectionName, job.sourceConnectionId)
        );
        // The default target is the same database with "_masked" appended to the collection, e.g.
        // "orders" becomes "orders_masked", on the job's target connection.
        setTarget(
                new NamespaceEndpoint(namespace, collectionName + "_masked", job.targetConnectionId)
        );
    }

    public static DataMaskingUnit create(DataMaskingJob job, String namespace, String collectionName) {
        return new DataMaskingUnit(job, namespace, collectionName);
    }

    public void setSource(NamespaceEndpoint source) {
        this.source = source;
        notifyListeners();
    }

    public void setTarget(NamespaceEndpoint target) {
        this.target = target;
        notifyListeners();
    }

    public NamespaceEndpoint getSource() {
        return source;
    }

    public NamespaceEndpoint getTarget() {
        return target;
    }

    public SourceCollectionRef getMapping() {
        return mapping;
    }

    /**
     * Detaches from the previous mapping before subscribing to the new one, so the unit listens to
     * one mapping at a time.
     */
    public void setMapping(@Nonnull SourceCollectionRef mapping) {
        Objects.requireNonNull(mapping, "The data masking mapping must not be null");

        // Change internal listener structure: old mapping and this one
        if (this.mapping != null) {
            this.mapping.removeListener(this);
        }
        this.mapping = mapping;
        this.mapping.addListener(this);

        notifyListeners();
    }

    public void clearMapping() {
        // Change internal listener structure: old mapping and this one
        if (this.mapping != null) {
            this.mapping.removeListener(this);
        }
        this.mapping = null;

        notifyListeners();
    }

    public boolean isIncluded() {
        return this.included;
    }

    public void setIncluded(boolean value) {
        this.included = value;
        notifyListeners();
    }

    public DataMaskingJob getJob() {
        return job;
    }

    /** The source is on the job's source connection, which is set. */
    public boolean isSourceValid() {
        return job.getSourceConnectionId() != null && job.getSourceConnectionId().equals(source.getConnectionId());
    }

    /**
     * Validate this data masking unit's data.
     *
     * @param sourceConnection the source connection
     * @param targetConnection the target connection
     * @return a list of zero or more {@link ValidationIssue}
     */
    public List<ValidationIssue> validate(Connection3 sourceConnection,
                                          Connection3 targetConnection) {
        List<ValidationIssue> issues = new ArrayList<>();

        if (mapping == null) {
            issues.add(new ValidationIssue("No root configuration found",
                    "No root configuration found. Every data masking unit must have a root configuration"));
        }

        // Source and target must be set, or these calls throw NullPointerException. Units from
        // create() and fromMap() always have both.
        for (String s : MongoNameValidator.validateDatabaseName(source.getDatabase())) {
            issues.add(new ValidationIssue("Invalid MongoDB database name", s));
        }

        for (String s : MongoNameValidator.validateCollectionName(source.getCollection())) {
            issues.add(new ValidationIssue("Invalid MongoDB source collection name", s));
        }

        MongoNameValidator.checkNamespace(sourceConnection, source.getDatabase(),
                source.getCollection()).ifPresent(s -> issues
                .add(new ValidationIssue("Invalid collection name", s)));

        // Target
        if (StringUtils.isBlank(target.getDatabase())) {
            issues.add(new ValidationIssue("No target database name specified",
                    "No MongoDB database target has been specified for the data masking unit"));
        }
        for (String s : MongoNameValidator.validateCollectionName(target.getCollection())) {
            issues.add(new ValidationIssue("Invalid MongoDB target collection name", s));
        }
        MongoNameValidator.checkNamespace(targetConnection, target.getDatabase(),
                target.getCollection()).ifPresent(s -> issues
                .add(new ValidationIssue("Invalid MongoDB target collection name", s)));

        return issues;
    }

    /**
     * @return returns true if both source and target collections point to the same place on
     * the same server. That is, data masking a collection on itself will overwrite its contents.
     */
    public boolean isLinked() {
        String sourceCollection = this.source.getCollection();
        String sourceDatabase = this.source.getDatabase();
        String targetCollection = this.target.getCollection();
        String targetDatabase = this.target.getDatabase();

        // A null source name means the unit is never linked. A null target name cannot match
        // either, because equals returns false.
        if (sourceDatabase == null || sourceCollection == null) {
            return false;
        }

        // Only literal string equality of the namespace names is checked here.
        return sourceCollection.equals(targetCollection) && sourceDatabase.equals(targetDatabase)
                && this.job.hasSameConnections();
    }

    public MaskingSession getSession() {
        return session;
    }

    public DataMaskingUnit copy() {
        // The copy keeps the same id and parent job.
        return fromMap(this.job, toMap());
    }

    /**
     * Create a {@link Map} from this {@link DataMaskingUnit}
     * <p>
     * Mapping Style: <p>
     * <b>{@code version}</b>: Version of the serialization. INT.<br>
     * <b>{@code isIncludedInJob}</b>: This {@link DataMaskingUnit}'s inclusion status. BOOLEAN.<br>
     * <b>{@code sourceDatabase}</b>: Name of the source database. STRING.<br>
     * <b>{@code sourceCollection}</b>: Name of the source collection. STRING.<br>
     * <b>{@code sourceConnectionId}</b>: Unique ID of the source. UUID.<br>
     * <b>{@code targetDatabase}</b>: Name of the target database. STRING.<br>
     * <b>{@code targetCollection}</b>: Name of the target collection. STRING.<br>
     * <b>{@code targetConnectionId}</b>: Unique ID of the target. UUID.<br>
     * <b>{@code mongoDMMapping}</b>: {@link Map} presentation of this {@link SourceCollectionRef}. For details, see {@link SourceCollectionRef}<br>
     * <b>{@code _id}</b>: Unique ID of this {@link DataMaskingUnit}. UUID as STRING.<br>
     *
     * @return the serialized form of this unit
     */
    public Map toMap() {
        Map map = new HashMap();
        map.put("version", VERSION);
        map.put("isIncludedInJob", this.included);
        map.put("sourceDatabase", this.source.getDatabase());
        map.put("sourceCollection", this.source.getCollection());
        // Connection ids are stored as UUID objects here, unlike the job's string form, so fromMap
        // casts them back with (UUID).
        map.put("sourceConnectionId", this.source.getConnectionId());
        map.put("targetDatabase", this.target.getDatabase());
        map.put("targetCollection", this.target.getCollection());
        map.put("targetConnectionId", this.target.getConnectionId());

        if (this.mapping != null) {
            map.put("mongoDMMapping", this.mapping.toMap());
        }
        // The id is never null, since every constructor path generates one.
        map.put("_id", this.id.toString());
        return map;
    }

    private static final int VERSION = 2;

    public static DataMaskingUnit fromMap(DataMaskingJob job, Map lookup) {
        int version = (Integer) lookup.get("version");
        // Newer formats throw UnsupportedOperationException, which DataMaskingJob.fromMap turns
        // into DeserializationException.
        if (version > VERSION) {
            throw new UnsupportedOperationException();
        }

        DataMaskingUnit unit = new DataMaskingUnit(job);
        // Version 1 maps carry no _id, so the unit keeps a random id.
        if (version < 2) {
            unit.generateId();
        }
        // A missing flag leaves the default of true.
        Boolean isIncludedInJob = (Boolean) lookup.get("isIncludedInJob");
        if (isIncludedInJob != null) {
            unit.included = isIncludedInJob;
        }

        // setSource and setTarget notify the job while deserializing.
        unit.setSource(new NamespaceEndpoint((String) lookup.get("sourceDatabase"), (String) lookup
                .get("sourceCollection"), (UUID) lookup.get("sourceConnectionId")));
        unit.setTarget(new NamespaceEndpoint((String) lookup.get("targetDatabase"), (String) lookup
                .get("targetCollection"), (UUID) lookup.get("targetConnectionId")));


        Map masking_root = (Map) lookup.get("mongoDMMapping");
        if (masking_root != null) {
            try {
                // If SourceCollectionRef.fromMap throws, the mapping stays null and validate()
                // then reports "No root configuration found".
                unit.mapping = SourceCollectionRef.fromMap(masking_root);
                // Assigned directly instead of through setMapping, so no notification is sent
                // here.
                unit.mapping.addListener(unit);
            } catch (Exception e) {
                Logger.error(e, "Failed to deserialize 'mongoDMMapping': ");
            }
        }

        if (version >= 2) {
            try {
                // A missing or malformed _id is replaced by a fresh random id.
                unit.id = UUID.fromString((String) lookup.get("_id"));
            } catch (Exception e) {
                Logger.error(e, "Could not retrieve _id of the unit, generating a new one");
                unit.generateId();
            }
        }

        return unit;
    }

    /* TableListener part */

    @Override
    public void onChange(Object obj) {
        // A mapping other than the current one that reports a change is adopted through
        // setMapping, and listeners are then notified once more below.
        if (obj instanceof SourceCollectionRef) {
            if (obj != this.mapping) {
                setMapping((SourceCollectionRef) obj);
            }
        }

        notifyListeners();
    }

    @Override
    public void addListener(TableListener observer) {
        Objects.requireNonNull(observer, "Cannot add observer: observer is null");
        // Duplicates are ignored, so the parent job is registered only once.
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
    }

    @Override
    public void removeListener(TableListener observer) {
        Objects.requireNonNull(observer, "Cannot remove observer: observer is null");
        observers.remove(observer);
    }

    @Override
    public void notifyListeners() {
        for (TableListener observer : observers) {
            observer.onChange(this);
        }
    }

    public UUID getId() {
        return id;
    }

    private void generateId() {
        this.id = UUID.randomUUID();
    }
}
