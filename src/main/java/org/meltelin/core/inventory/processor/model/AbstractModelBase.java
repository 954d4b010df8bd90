/*
 * Stores one inventory row as a map from column name to cell text. The typed getters read fixed
 * column names, so Artifact and LicenseMetaData are compared through the same keys.
 */
package org.meltelin.core.inventory.processor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of an inventory entry by column name.
 */
public abstract class AbstractModelBase {

    private final Map<String, String> attributes = new HashMap<>();

    /**
     * Returns null for any column that was never set.
     */
    public String get(String key) {
        return attributes.get(key);
    }

    public void set(String key, String value) {
        attributes.put(key, value);
    }

    public String getComponent() {
        return get("Component");
    }

    public String getVersion() {
        return get("Version");
    }

    public String getLicense() {
        return get("License");
    }
}
