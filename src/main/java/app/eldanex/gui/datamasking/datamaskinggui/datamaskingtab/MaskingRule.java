package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * How the values of one BSON type of a field are masked: the method, whether an unchanged value
 * is reported, and the settings of every method (kept when the method changes).
 */
public class MaskingRule {
    private final SqlIdentifierKind mongoType;
    private MaskingType maskingType = MaskingType.NOT_MASKED;
    private boolean warnOnUnchanged;
    private final Map<MaskingType, DMConfigurationInfo> options = new EnumMap<>(MaskingType.class);

    public MaskingRule(SqlIdentifierKind mongoType) {
        this.mongoType = mongoType;
        for (MaskingType type : MaskingType.values()) {
            DMConfigurationInfo info = type.createSettings();
            if (info != null) {
                options.put(type, info);
            }
        }
    }

    public SqlIdentifierKind getMongoType() {
        return mongoType;
    }

    /** Null counts as not masked. */
    public MaskingType getMaskingType() {
        return maskingType == null ? MaskingType.NOT_MASKED : maskingType;
    }

    public void setMaskingType(MaskingType maskingType) {
        this.maskingType = maskingType;
    }

    public boolean isWarnOnUnchanged() {
        return warnOnUnchanged;
    }

    public void setWarnOnUnchanged(boolean warnOnUnchanged) {
        this.warnOnUnchanged = warnOnUnchanged;
    }

    /** The settings of each method that has some. */
    public Map<MaskingType, DMConfigurationInfo> getOptions() {
        return options;
    }

    public MaskingRule copy() {
        return fromMap(toMap());
    }

    /** The settings of all methods share one map; their keys differ. */
    public Map toMap() {
        Map map = new HashMap();
        Map settings = new HashMap();
        options.values().forEach(info -> info.toMap(settings));
        map.put("mongoType", mongoType.name());
        map.put("maskingType", getMaskingType().name());
        map.put("warnOnUnchanged", warnOnUnchanged);
        map.put("options", settings);
        return map;
    }

    public static MaskingRule fromMap(Map map) {
        MaskingRule rule = new MaskingRule(SqlIdentifierKind.valueOf((String) map.get("mongoType")));
        rule.maskingType = MaskingType.valueOf((String) map.get("maskingType"));
        rule.warnOnUnchanged = Boolean.TRUE.equals(map.get("warnOnUnchanged"));
        Map settings = (Map) map.get("options");
        if (settings != null) {
            rule.options.values().forEach(info -> info.fromMap(settings));
        }
        return rule;
    }
}
