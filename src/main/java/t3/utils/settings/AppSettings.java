/*
 * Holds the program's settings as a flat key-to-value map. read() fills it from the settings file,
 * and save() writes it back sorted, with the shown-messages map nested under its own key. Typed
 * getters turn raw stored values into booleans, numbers, text, enums, instants and releases, and
 * fall back to a default when a value is missing or of another type. Setters go through set(),
 * which stores enums by name, removes keys set to null, and marks and reports only real changes.
 * The inner ShellOptions and KeyManager classes read and write the same map.
 */
package t3.utils.settings;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.google.gson.Gson;

import app.utils.connman.ServerVersion;
import t3.common.net.proxy.ProxySettings;
import t3.eldanex.gui.notices.MessageKey;
import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;
import t3.utils.connman.version.VersionNumber;
import t3.utils.crypto.EncryptionAlgorithm;
import t3.utils.crypto.EncryptionKey;
import t3.utils.crypto.KeyStoreType;
import t3.utils.document.FieldType;
import t3.utils.gui.theming.UiTheme;
import t3.utils.security.credentials.CredentialsReencryptor;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The settings of the program, kept in app.settings in the settings folder: load() reads them,
 * save() writes them. Each change is reported to the change listeners under its key; changes not
 * saved when the program ends are saved then.
 */
public class AppSettings implements Options {

    private static final String FILE_NAME = "app.settings";
    /**
     * The key under which the shown messages are nested in the file; read() takes it out before
     * the remaining entries become plain values.
     */
    private static final String SHOWN_MESSAGES = "shownMessages";
    /**
     * The proxy password and its IV are kept as Base64 text, and both must be present for
     * getProxySettings() to build credentials from them.
     */
    private static final String PROXY_PASSWORD = "proxyPassword";
    private static final String PROXY_IV = "proxyPasswordIv";
    /**
     * Created by the first getInstance() or load() call, both guarded by the class lock.
     */
    private static AppSettings instance;

    /**
     * Raw values as read from the file or given to set(), with enums held by name.
     * ConcurrentHashMap holds no null values, so a null is kept as a missing key.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    /**
     * Kept apart from values: it is loaded from and saved to the nested shown-messages entry, and
     * keys unknown to MessageKey are dropped on read.
     */
    private final Map<MessageKey, String> shownMessages = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without
     * disturbing the loop.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final UUID sessionId = UUID.randomUUID();
    /**
     * Computed once when the instance is built, before read(). It keeps telling whether the file
     * existed at first load, even after a later save creates it.
     */
    private final boolean firstRun = !hasSettings();
    private final ShellOptions shellSettings = new ShellOptions();
    private final KeyManager keyManager = new KeyManager();
    /**
     * Set by a real change in set() and cleared by read() and by a successful save(). It is
     * volatile because the shutdown hook thread reads it.
     */
    private volatile boolean dirty;

    AppSettings() {
    }

    public static synchronized AppSettings getInstance() {
        // Only the first call loads the file; later calls return the same instance without reading
        // again.
        if (instance == null) {
            load();
        }
        return instance;
    }

    /**
     * Reads the settings file into the program's settings.
     */
    public static synchronized void load() {
        // Calling load() on an existing instance reads the file again, which drops every value not
        // yet saved.
        if (instance == null) {
            instance = new AppSettings();
        }
        instance.read();
    }

    /**
     * Takes in the settings of an earlier install once they are copied into the settings folder.
     */
    public static void clearLegacyPending() {
        // Reads the whole file again through load(), replacing whatever values are held in memory.
        load();
    }

    void read() {
        // The shown-messages entry is removed before the loop so it does not land among the plain
        // values. Null values are skipped because the ConcurrentHashMap rejects them.
        Map<String, Object> stored = SettingsFiles.read(file());
        values.clear();
        shownMessages.clear();
        if (stored != null) {
            Object messages = stored.remove(SHOWN_MESSAGES);
            stored.forEach((k, v) -> {
                if (v != null) {
                    values.put(k, v);
                }
            });
            if (messages instanceof Map) {
                ((Map<?, ?>) messages).forEach((k, v) -> {
                    // A message name unknown to MessageKey gives null from enumOf and is skipped.
                    // Each version value is turned into text with String.valueOf.
                    MessageKey key = enumOf(MessageKey.class, k);
                    if (key != null) {
                        shownMessages.put(key, String.valueOf(v));
                    }
                });
            }
        }
        // What was just read matches the file, so the shutdown hook has nothing to save.
        dirty = false;
    }

    public void save() {
        // The TreeMap copy takes a snapshot of the concurrent map and writes its keys in sorted
        // order. Message keys are written by enum name, the reverse of what read() does. The merge
        // function never runs because the source keys are distinct, but toMap needs one in order
        // to take a map supplier.
        Map<String, Object> out = new TreeMap<>(values);
        out.put(SHOWN_MESSAGES, shownMessages.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().name(), Map.Entry::getValue, (a, b) -> a, TreeMap::new)));
        // When the write fails, dirty stays set, so the shutdown hook tries again.
        if (SettingsFiles.write(file(), out)) {
            dirty = false;
        }
    }

    /**
     * Saves the changes that are not saved yet when the program ends.
     */
    public void initialize() {
        // Each call registers another hook. The hook saves only when a change is still pending at
        // exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (dirty) {
                save();
            }
        }, "settings-save"));
    }

    /**
     * Whether the settings file exists.
     */
    public boolean hasSettings() {
        Path file = file();
        // Also false when the settings folder gives no path.
        return file != null && Files.isRegularFile(file);
    }

    /**
     * Whether there were no settings when the program started.
     */
    public boolean isFirstRun() {
        return firstRun;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    void fireChanged(String... keys) {
        // Set.of rejects duplicate and null keys. Listeners run one after another on the thread
        // that made the change.
        Set<String> changed = Set.of(keys);
        listeners.forEach(l -> l.settingsChanged(changed));
    }

    /**
     * The variant, "A" or "B", the user is in for the setting; drawn at random the first time.
     */
    public String get(SettingKey key) {
        // The drawn variant is stored under the key's name through set(). It is therefore marked
        // unsaved and reported to listeners, and once saved it stays the same across runs.
        String variant = text(key.name(), null);
        if (variant == null) {
            variant = ThreadLocalRandom.current().nextBoolean() ? "A" : "B";
            set(key.name(), variant);
        }
        return variant;
    }

    public SettingsKey getStore() {
        // These nodes come from SettingsRegistry; nothing of them is held in values or written by
        // save().
        return SettingsRegistry.getInstance().node("store");
    }

    public SettingsKey getPreferences() {
        return SettingsRegistry.getInstance().node("preferences");
    }

    public SettingsKey getLayoutStore() {
        return SettingsRegistry.getInstance().node("layout");
    }

    /**
     * The "don't show this message again" answers.
     */
    public SettingsKey getWarnings() {
        return SettingsRegistry.getInstance().node("warnings");
    }

    public SettingsKey getKeymapSettings() {
        return SettingsRegistry.getInstance().node("shortcutManager");
    }

    public ShellOptions getShellSettings() {
        return shellSettings;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public Options getViewOptions() {
        // Both option views return this same instance, so they share its values and its change
        // listeners.
        return this;
    }

    public Options getJsonFormatOptions() {
        return this;
    }

    /**
     * The one-time messages already shown, with the version that showed them.
     */
    public Map<MessageKey, String> getShownMessages() {
        // The live map is returned. Entries put into it are written by the next save(), but
        // because they bypass set(), they neither mark the settings unsaved nor notify listeners.
        return shownMessages;
    }

    /**
     * Identifies this run of the program.
     */
    public UUID getSessionId() {
        return sessionId;
    }

    // Proxy

    public boolean useCustomProxy() {
        return bool("useCustomProxy", false);
    }

    public void setUseCustomProxy(boolean value) {
        set("useCustomProxy", value);
    }

    public ProxySettings getProxySettings() {
        // The password and IV are decoded from Base64 only when both are stored; otherwise an
        // empty EncryptedCredentials is used. The other fields default to the HTTP type, an empty
        // host and username, and port 8080.
        String password = text(PROXY_PASSWORD, null);
        String iv = text(PROXY_IV, null);
        EncryptedCredentials credentials = password == null || iv == null ? new EncryptedCredentials()
                : new EncryptedCredentials(Base64.getDecoder().decode(password), Base64.getDecoder().decode(iv));
        return new ProxySettings(choice(Proxy.Type.class, "proxyType", Proxy.Type.HTTP), text("proxyHost", ""),
                number("proxyPort", 8080), text("proxyUsername", ""), credentials);
    }

    public void setProxySettings(ProxySettings proxy) {
        // When the password is not set, both Base64 keys are set to null, which set() turns into
        // removal, so getProxySettings() then finds no credentials.
        EncryptedCredentials password = proxy.getPassword();
        set("proxyType", proxy.getType());
        set("proxyHost", proxy.getHost());
        set("proxyPort", proxy.getPort());
        set("proxyUsername", proxy.getUsername());
        set(PROXY_PASSWORD, password.isSet() ? Base64.getEncoder().encodeToString(password.getEncryptedPassword()) : null);
        set(PROXY_IV, password.isSet() ? Base64.getEncoder().encodeToString(password.getIv()) : null);
    }

    /**
     * The proxy given to the JVM by the http.proxyHost and http.proxyPort properties, else none.
     */
    public Proxy getDefaultProxy() {
        String host = System.getProperty("http.proxyHost");
        if (StringUtils.isBlank(host)) {
            return Proxy.NO_PROXY;
        }
        // The port falls back to 80 when the property is missing or is not a number.
        // createUnresolved leaves the host name unresolved, so no lookup happens here.
        int port = NumberUtils.toInt(System.getProperty("http.proxyPort"), 80);
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    // Setup, encryption and licence

    public boolean isSetupComplete() {
        return bool("setupComplete", false);
    }

    public void setSetupComplete(boolean value) {
        set("setupComplete", value);
    }

    /**
     * The stored key store type, or null when none is stored yet.
     */
    public KeyStoreType getKeyStoreType() {
        // Unlike most getters here, a missing or unknown name gives null rather than a default.
        return choice(KeyStoreType.class, "keyStoreType", null);
    }

    public void setKeyStoreType(KeyStoreType value) {
        set("keyStoreType", value);
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return choice(EncryptionAlgorithm.class, "encryptionAlgorithm", EncryptionAlgorithm.AES_GCM);
    }

    public void setEncryptionAlgorithm(EncryptionAlgorithm value) {
        set("encryptionAlgorithm", value);
    }

    public String getLicenseKey() {
        return text("licenseKey", "");
    }

    public void setLicenseKey(String value) {
        set("licenseKey", value);
    }

    /**
     * Whether the stored licence key is the given product id.
     */
    public boolean isLicenseValid(String productId) {
        return productId != null && productId.equals(getLicenseKey());
    }

    public String getLicenseOwner() {
        return text("licenseOwner", "");
    }

    public void setLicenseOwner(String value) {
        set("licenseOwner", value);
    }

    public String getLicenseEmail() {
        return text("licenseEmail", "");
    }

    public void setLicenseEmail(String value) {
        set("licenseEmail", value);
    }

    public String getLicenseCompany() {
        return text("licenseCompany", "");
    }

    public Instant getLastLicenseCheck() {
        // The setter stores Instant.toString() text, which is parsed back here with Instant.parse;
        // text in any other form makes the parse throw DateTimeParseException.
        return instant("lastLicenseCheck");
    }

    public void setLastLicenseCheck(Instant value) {
        set("lastLicenseCheck", value == null ? null : value.toString());
    }

    public String getFirstName() {
        return text("firstName", "");
    }

    public String getLastName() {
        return text("lastName", "");
    }

    public String getEmail() {
        return text("email", "");
    }

    // Install, trial and news

    /**
     * The time the feature splash was shown, or null when it never was.
     */
    public Instant getSplashShownTime() {
        return instant("splashShownTime");
    }

    public void setSplashShownTime(Instant value) {
        set("splashShownTime", value == null ? null : value.toString());
    }

    /**
     * The first installed app, as "edition name$version".
     */
    public String getInstalledAppVersion() {
        return text("installedAppVersion", "");
    }

    public void setInstalledAppVersion(String value) {
        set("installedAppVersion", value);
    }

    /**
     * The version part of the installed app, 0.0.0 when none is stored.
     */
    public VersionNumber getInstalledVersion() {
        // Takes the text after "$", splits it on runs of non-digits, drops empty pieces and keeps
        // at most three numbers; copyOf then pads with zeros. For "Edition$2.5.1" the result is
        // 2.5.1. For "Edition$v10.2-beta" the pieces are "", "10" and "2", giving 10.2.0. Without
        // a "$" the text is empty and the result is 0.0.0.
        int[] parts = Arrays.stream(StringUtils.substringAfter(getInstalledAppVersion(), "$").split("\\D+"))
                .filter(s -> !s.isEmpty()).limit(3).mapToInt(Integer::parseInt).toArray();
        int[] version = Arrays.copyOf(parts, 3);
        return VersionNumber.of(version[0], version[1], version[2]);
    }

    public String getFreeEditionDate() {
        return text("freeEditionDate", "");
    }

    public void setFreeEditionDate(String value) {
        set("freeEditionDate", value);
    }

    public String getLimitedOfferDate() {
        return text("limitedOfferDate", "");
    }

    public void setLimitedOfferDate(String value) {
        set("limitedOfferDate", value);
    }

    /**
     * The release whose news was last seen, or null.
     */
    public ServerVersion.Release getLastNewsRelease() {
        return release("lastNewsRelease");
    }

    public void setLastNewsRelease(ServerVersion.Release release) {
        set("lastNewsRelease", release);
    }

    /**
     * The release up to which the news was dismissed; an empty release when none was.
     */
    public ServerVersion.Release getNewsDismissedRelease() {
        ServerVersion.Release release = release("newsDismissedRelease");
        // Gson builds a Release from an empty JSON object with no field set from JSON, so callers
        // never get null.
        return release != null ? release : new Gson().fromJson("{}", ServerVersion.Release.class);
    }

    // Online

    public boolean isCheckForUpdates() {
        return bool("checkForUpdates", true);
    }

    public void setCheckForUpdates(boolean value) {
        set("checkForUpdates", value);
    }

    public boolean isNotifyAboutUpdates() {
        return bool("notifyAboutUpdates", true);
    }

    public void setNotifyAboutUpdates(boolean value) {
        set("notifyAboutUpdates", value);
    }

    public boolean isAutoDownloadUpdates() {
        return bool("autoDownloadUpdates", false);
    }

    public void setAutoDownloadUpdates(boolean value) {
        set("autoDownloadUpdates", value);
    }

    public boolean isTelemetryEnabled() {
        return bool("telemetryEnabled", false);
    }

    public void setTelemetryEnabled(boolean value) {
        set("telemetryEnabled", value);
    }

    public boolean isQuickstartEnabled() {
        return bool("quickstartEnabled", true);
    }

    public void setQuickstartEnabled(boolean value) {
        set("quickstartEnabled", value);
    }

    public boolean isQuickstartSeen() {
        return bool("quickstartSeen", false);
    }

    public boolean isAlwaysShowQuickstart() {
        return bool("alwaysShowQuickstart", false);
    }

    public void setAlwaysShowQuickstart(boolean value) {
        set("alwaysShowQuickstart", value);
    }

    public boolean isShowWhatsNew() {
        return bool("showWhatsNew", true);
    }

    public void setShowWhatsNew(boolean value) {
        set("showWhatsNew", value);
    }

    /**
     * Session restore: true, false, or null when undecided.
     */
    public Boolean getSessionRestore() {
        Object value = values.get("sessionRestore");
        return value instanceof Boolean ? (Boolean) value : Boolean.FALSE;
    }

    public void setSessionRestore(Boolean value) {
        set("sessionRestore", value);
    }

    // Window and startup

    public boolean isShowConnectionManager() {
        return bool("showConnectionManager", true);
    }

    public void setShowConnectionManager(boolean value) {
        set("showConnectionManager", value);
    }

    public boolean isShowStartupDialog() {
        return bool("showStartupDialog", true);
    }

    public void setShowStartupDialog(boolean value) {
        set("showStartupDialog", value);
    }

    public boolean isConfirmOnExit() {
        return bool("confirmOnExit", false);
    }

    public UiTheme getTheme() {
        // Defaults to the first declared UiTheme constant.
        return choice(UiTheme.class, "theme", UiTheme.values()[0]);
    }

    public void setTheme(UiTheme value) {
        set("theme", value);
    }

    public long getNotificationDuration() {
        Object value = values.get("notificationDuration");
        // Any stored numeric type is accepted and widened to long; anything else gives 5000.
        return value instanceof Number ? ((Number) value).longValue() : 5000L;
    }

    public void setNotificationDuration(long value) {
        set("notificationDuration", value);
    }

    public int getToolbarIconSize() {
        return number("toolbarIconSize", 32);
    }

    public void setToolbarIconSize(int value) {
        set("toolbarIconSize", value);
    }

    public boolean isToolbarLabelsShown() {
        return bool("toolbarLabelsShown", true);
    }

    public void setToolbarLabelsShown(boolean value) {
        set("toolbarLabelsShown", value);
    }

    public int getRecentConnectionCount() {
        return number("recentConnectionCount", 0);
    }

    public void setRecentConnectionCount(int value) {
        set("recentConnectionCount", value);
    }

    public boolean isReadLockEnabled() {
        return bool("readLockEnabled", false);
    }

    public boolean isShowStoredFunctions() {
        return bool("showStoredFunctions", true);
    }

    public void setShowStoredFunctions(boolean value) {
        set("showStoredFunctions", value);
    }

    public boolean isShowUsers() {
        return bool("showUsers", true);
    }

    public void setShowUsers(boolean value) {
        set("showUsers", value);
    }

    public boolean isShowRoles() {
        return bool("showRoles", true);
    }

    public void setShowRoles(boolean value) {
        set("showRoles", value);
    }

    /** The colours of the type slots of the tree and table views; unset, one of its own for each default type. */
    public List<Integer> getSlotColors() {
        List<?> saved = list("slotColors");
        // An absent or empty list gives the six default values. Entries that are not numbers are
        // dropped, and the rest are cut to int by intValue.
        return (saved.isEmpty() ? List.of(0x008000, 0x0000C0, 0x0080C0, 0x800080, 0xC06000, 0x808080) : saved).stream()
                .filter(Number.class::isInstance).map(n -> ((Number) n).intValue()).collect(Collectors.toList());
    }

    public void setSlotColors(List<Integer> colors) {
        set("slotColors", colors);
    }

    /** The types of the slots; unset, the types a document holds most. */
    public List<FieldType> getSlotFieldTypes() {
        List<?> saved = list("slotFieldTypes");
        // Both stored and default names go through enumOf, so a name unknown to FieldType is
        // dropped from either. setSlotFieldTypes stores names so that this round trip works.
        return (saved.isEmpty() ? List.of("STRING", "NUMBER", "NUMBER_INT", "BOOLEAN", "DATE", "OBJECT_ID") : saved).stream()
                .map(n -> enumOf(FieldType.class, n)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public void setSlotFieldTypes(List<FieldType> types) {
        set("slotFieldTypes", types.stream().map(FieldType::name).collect(Collectors.toList()));
    }

    // Collections, queries and documents

    public DefaultView getDefaultOpenMode() {
        return choice(DefaultView.class, "defaultView", DefaultView.COLLECTION_VIEW);
    }

    public void setDefaultOpenMode(DefaultView value) {
        set("defaultView", value);
    }

    public ViewMode getViewMode() {
        return choice(ViewMode.class, "viewMode", ViewMode.TABLE_VIEW);
    }

    public int getPageSize() {
        return number("pageSize", 50);
    }

    public void setPageSize(int value) {
        set("pageSize", value);
    }

    public boolean isMultipleTabs() {
        return bool("multipleTabs", false);
    }

    public void setMultipleTabs(boolean value) {
        set("multipleTabs", value);
    }

    public boolean isSelectionSyncEnabled() {
        return bool("selectionSync", false);
    }

    public void setSelectionSyncEnabled(boolean value) {
        set("selectionSync", value);
    }

    public boolean isShowDbInCollectionTabs() {
        return bool("showDbInCollectionTabs", false);
    }

    public void setShowDbInCollectionTabs(boolean value) {
        set("showDbInCollectionTabs", value);
    }

    public boolean isVisualQueryBuilder() {
        return bool("visualQueryBuilder", false);
    }

    public void setVisualQueryBuilder(boolean value) {
        set("visualQueryBuilder", value);
    }

    public boolean isSearchBarVisible() {
        return bool("searchBarVisible", false);
    }

    public boolean isQualifiedNames() {
        return bool("qualifiedNames", false);
    }

    public boolean isAutomaticProposals() {
        return bool("automaticProposals", true);
    }

    public void setAutomaticProposals(boolean value) {
        set("automaticProposals", value);
    }

    public int getMaxHistorySize() {
        return number("maxHistorySize", 100);
    }

    public void setMaxHistorySize(int value) {
        set("maxHistorySize", value);
    }

    @Override
    public int getChildNodeCount() {
        return number("childNodeCount", 50);
    }

    public void setChildNodeCount(int value) {
        set("childNodeCount", value);
    }

    @Override
    public int getMaxColumns() {
        return number("maxColumns", 100);
    }

    public void setMaxColumns(int value) {
        set("maxColumns", value);
    }

    @Override
    public boolean isKeyOrderAlphabetical() {
        return bool("keyOrderAlphabetical", false);
    }

    public void setKeyOrderAlphabetical(boolean value) {
        set("keyOrderAlphabetical", value);
    }

    @Override
    public boolean isShowEmbeddedFields() {
        return bool("showEmbeddedFields", false);
    }

    public void setShowEmbeddedFields(boolean value) {
        set("showEmbeddedFields", value);
    }

    @Override
    public boolean isAutoExpandFirst() {
        return bool("autoExpandFirst", true);
    }

    public void setAutoExpandFirst(boolean value) {
        set("autoExpandFirst", value);
    }

    public boolean isAutoCompleteBrackets() {
        return bool("autoCompleteBrackets", true);
    }

    public void setAutoCompleteBrackets(boolean value) {
        set("autoCompleteBrackets", value);
    }

    @Override
    public String getTimeZone() {
        return text("dateDisplayTimeZone", "Local Time Zone");
    }

    public void setTimeZone(String value) {
        // Only a real change is stored: a change of the date display closes the session.
        if (!value.equals(getTimeZone())) {
            set("dateDisplayTimeZone", value);
        }
    }

    @Override
    public DateFormatOption getDateFormat() {
        return choice(DateFormatOption.class, "dateDisplayFormat", DateFormatOption.ISO);
    }

    public void setDateFormat(DateFormatOption value) {
        // Enum constants compare by identity; as with setTimeZone, only a different value is
        // stored.
        if (value != getDateFormat()) {
            set("dateDisplayFormat", value);
        }
    }

    public IdType getIdType() {
        return choice(IdType.class, "idType", IdType.OBJECT_ID);
    }

    public void setIdType(IdType value) {
        set("idType", value);
    }

    public ScanDataOption getScanData() {
        return choice(ScanDataOption.class, "scanData", ScanDataOption.FIRST_DOCUMENTS);
    }

    public void setScanData(ScanDataOption value) {
        set("scanData", value);
    }

    @Override
    public UuidEncoding getUuidEncoding() {
        return choice(UuidEncoding.class, "uuidEncoding", UuidEncoding.JAVA_LEGACY);
    }

    public void setUuidEncoding(UuidEncoding value) {
        set("uuidEncoding", value);
    }

    @Override
    public int getTabWidth() {
        return number("editorTabWidth", 4);
    }

    public void setTabWidth(int value) {
        set("editorTabWidth", value);
    }

    public void setFontName(String value) {
        set("editorFontName", value);
    }

    public void setFontStyle(int value) {
        set("editorFontStyle", value);
    }

    public void setFontHeight(int value) {
        set("editorFontHeight", value);
    }

    // Collection history and tasks

    public boolean isCollectionHistoryEnabled() {
        return bool("collectionHistoryEnabled", true);
    }

    public void setCollectionHistoryEnabled(boolean value) {
        set("collectionHistoryEnabled", value);
    }

    public boolean isPurgeHistoryByAge() {
        return bool("purgeHistoryByAge", false);
    }

    public void setPurgeHistoryByAge(boolean value) {
        set("purgeHistoryByAge", value);
    }

    public boolean isPurgeHistoryBySize() {
        return bool("purgeHistoryBySize", false);
    }

    public void setPurgeHistoryBySize(boolean value) {
        set("purgeHistoryBySize", value);
    }

    public String getHistoryAgeLimit() {
        return text("historyAgeLimit", "");
    }

    public void setHistoryAgeLimit(String value) {
        set("historyAgeLimit", value);
    }

    public String getHistorySizeLimit() {
        return text("historySizeLimit", "");
    }

    public void setHistorySizeLimit(String value) {
        set("historySizeLimit", value);
    }

    public int getMaxParallelOperations() {
        return number("maxParallelOperations", 4);
    }

    public void setMaxParallelOperations(int value) {
        set("maxParallelOperations", value);
    }

    /**
     * Whether a task must be saved before it runs.
     */
    public boolean isSaveRequired() {
        return bool("saveRequired", false);
    }

    // In-app tutorials

    public boolean isAggregationTutorialHidden() {
        return bool("aggregationTutorialHidden", false);
    }

    public void setAggregationTutorialHidden(boolean value) {
        set("aggregationTutorialHidden", value);
    }

    public boolean isDataMaskingTutorialHidden() {
        return bool("dataMaskingTutorialHidden", false);
    }

    public void setDataMaskingTutorialHidden(boolean value) {
        set("dataMaskingTutorialHidden", value);
    }

    public boolean isMigrationToSqlTutorialHidden() {
        return bool("migrationToSqlTutorialHidden", false);
    }

    public void setMigrationToSqlTutorialHidden(boolean value) {
        set("migrationToSqlTutorialHidden", value);
    }

    public boolean isMigrationFromSqlTutorialHidden() {
        return bool("migrationFromSqlTutorialHidden", false);
    }

    public void setMigrationFromSqlTutorialHidden(boolean value) {
        set("migrationFromSqlTutorialHidden", value);
    }

    public boolean isReschemaTutorialHidden() {
        return bool("reschemaTutorialHidden", false);
    }

    public void setReschemaTutorialHidden(boolean value) {
        set("reschemaTutorialHidden", value);
    }

    /**
     * The settings of the shell editor.
     */
    public class ShellOptions {

        public boolean isShowAutomaticProposals() {
            // This inner class uses the outer instance's map, so shell options are saved and
            // reported like any other key.
            return bool("shellAutomaticProposals", true);
        }

        public void setShowAutomaticProposals(boolean value) {
            set("shellAutomaticProposals", value);
        }
    }

    /**
     * Moves the secrets kept in the settings, the proxy password, to another key.
     */
    public class KeyManager {

        public void reencrypt(EncryptionKey oldKey, EncryptionKey newKey) {
            // The stored proxy password is read through getProxySettings(), so when none is stored
            // the credentials are empty. The two keys are rewritten only when the re-encrypted
            // credentials are set; otherwise they are left untouched.
            EncryptedCredentials credentials = CredentialsReencryptor.reencrypt(getProxySettings().getPassword(), oldKey, newKey);
            if (credentials.isSet()) {
                set(PROXY_PASSWORD, Base64.getEncoder().encodeToString(credentials.getEncryptedPassword()));
                set(PROXY_IV, Base64.getEncoder().encodeToString(credentials.getIv()));
            }
        }
    }

    private void set(String key, Object value) {
        // Enums are stored by name so they are written as text and choice() can read them back. A
        // null value removes the key, since the map holds no nulls. The state is marked unsaved
        // and the key reported only when the new value differs by equals from the old one; setting
        // pageSize to 50 twice notifies once.
        Object stored = value instanceof Enum ? ((Enum<?>) value).name() : value;
        Object old = stored == null ? values.remove(key) : values.put(key, stored);
        if (!Objects.equals(old, stored)) {
            dirty = true;
            fireChanged(key);
        }
    }

    private boolean bool(String key, boolean defaultValue) {
        Object value = values.get(key);
        // A value of another type, such as the text "true", yields the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    private int number(String key, int defaultValue) {
        Object value = values.get(key);
        // Numbers of any type are cut to int, so 50.7 gives 50. Text such as "50" gives the
        // default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private String text(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    private List<?> list(String key) {
        Object value = values.get(key);
        // A missing value, or one that is not a List, gives an empty immutable list.
        return value instanceof List ? (List<?>) value : List.of();
    }

    private Instant instant(String key) {
        String value = text(key, null);
        // A missing or non-text value gives null instead of a parse.
        return value == null ? null : Instant.parse(value);
    }

    private ServerVersion.Release release(String key) {
        Object value = values.get(key);
        Gson gson = new Gson();
        // A Release given to set() and a generic map read back from the file both pass through a
        // JSON tree, so either form converts to a Release.
        return value == null ? null : gson.fromJson(gson.toJsonTree(value), ServerVersion.Release.class);
    }

    private <E extends Enum<E>> E choice(Class<E> type, String key, E defaultValue) {
        // A stored name that no constant matches, such as "FOO", makes enumOf return null, and the
        // default is used.
        E value = enumOf(type, values.get(key));
        return value == null ? defaultValue : value;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, Object name) {
        try {
            // The value's toString() is looked up as a constant name. A name that matches no
            // constant gives null instead of an exception.
            return name == null ? null : Enum.valueOf(type, name.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Path file() {
        return AppDirectories.getSettingsPath(FILE_NAME);
    }
}
