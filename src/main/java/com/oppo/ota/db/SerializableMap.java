/*
 * Carries maps inside a Bundle through Java serialization, so every value put in must itself be
 * Serializable or marshalling fails. Preference and strategy data share one field, which makes
 * getSpMap/getStrategyMap and setSpMap/setStrategyMap aliases for each other. DCS data and data
 * items each have their own map. The put methods re-create a map that a setter has set to null.
 */
package com.oppo.ota.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于跨进程传输数据使用
 */
public class SerializableMap implements Serializable {

    /**
     * 用于传输SharedPreference或策略的条目数据
     */
    private Map<String, Object> mSpOrStrategyMap;

    /**
     * 用于传输上报给dcs的map数据
     */
    private Map<String, String> mDcsMap;

    /**
     * Its values are typed Object, but putKeyAndValueForDataItem only adds String values.
     */
    private Map<String, Object> mDataItemMap;


    /**
     * All three maps start empty, so the getters return non-null until a setter is given null.
     */
    public SerializableMap() {
        mSpOrStrategyMap = new HashMap<>();
        mDcsMap = new HashMap<>();
        mDataItemMap = new HashMap<>();
    }

    public void putKeyAndValueForSp(String key, Object value) {
        // This check restores a map after setSpMap or setStrategyMap has set it to null.
        if (mSpOrStrategyMap == null) {
            mSpOrStrategyMap = new HashMap<>();
        }
        this.mSpOrStrategyMap.put(key, value);
    }

    public void putKeyAndValueForStrategy(String key, Object value) {
        if (mSpOrStrategyMap == null) {
            mSpOrStrategyMap = new HashMap<>();
        }
        this.mSpOrStrategyMap.put(key, value);
    }

    public void putKeyAndValueForDcs(String key, String value) {
        if (mDcsMap == null) {
            mDcsMap = new HashMap<>();
        }
        this.mDcsMap.put(key, value);
    }

    public void putKeyAndValueForDataItem(String key, String value) {
        if (mDataItemMap == null) {
            mDataItemMap = new HashMap<>();
        }
        this.mDataItemMap.put(key, value);
    }

    public Map<String, Object> getSpMap() {

        // Returns the live shared map, so writes through it are also seen by getStrategyMap.
        return mSpOrStrategyMap;
    }

    public Map<String, Object> getStrategyMap() {

        return mSpOrStrategyMap;
    }

    public Map<String, String> getDcsMap() {

        return mDcsMap;
    }

    public Map<String, Object> getDataItemMap() {
        return mDataItemMap;
    }

    public void setSpMap(Map<String, Object> spMap) {
        // Stores the given map by reference, replacing the map used by both the preference and the
        // strategy accessors.
        this.mSpOrStrategyMap = spMap;
    }

    public void setStrategyMap(Map<String, Object> strategyMap) {
        this.mSpOrStrategyMap = strategyMap;
    }

    public void setDcsMap(Map<String, String> dcsMap) {
        // Keeps the caller's map itself, not a copy.
        this.mDcsMap = dcsMap;
    }

    public void setDataItemMap(Map<String, Object> dataItemMap) {
        this.mDataItemMap = dataItemMap;
    }

    @Override
    public String toString() {
        return "SerializableMap{" +
                "mSpOrStrategyMap=" + mSpOrStrategyMap +
                ", mDcsMap=" + mDcsMap +
                ", mDataItemMap=" + mDataItemMap +
                '}';
    }
}
