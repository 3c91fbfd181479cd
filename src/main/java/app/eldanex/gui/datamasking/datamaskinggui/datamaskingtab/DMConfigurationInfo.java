/*
 * Contract shared by the masking option holders: copy their settings into a map, restore them from
 * one, and compare by value.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

import t3.utils.ConfigInfo;

public interface DMConfigurationInfo extends ConfigInfo {

    void toMap(Map map);
    void fromMap(Map map);
    @Override
    boolean equals(Object o);
}
