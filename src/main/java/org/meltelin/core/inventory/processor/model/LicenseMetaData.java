/*
 * Stores the license metadata of one row. Its setters write the same column keys that
 * AbstractModelBase's getters read, so a value set here comes back from getComponent, getVersion,
 * getLicense or getNotice.
 */
package org.meltelin.core.inventory.processor.model;

/**
 * The license metadata (notice) of a component, version and license.
 */
public class LicenseMetaData extends AbstractModelBase {

    public void setComponent(String component) {
        set("Component", component);
    }

    public void setVersion(String version) {
        set("Version", version);
    }

    public void setLicense(String license) {
        set("License", license);
    }

    /**
     * "License in Effect" has no typed getter; read it with get("License in Effect").
     */
    public void setLicenseInEffect(String licenseInEffect) {
        set("License in Effect", licenseInEffect);
    }

    public String getNotice() {
        return get("Notice");
    }

    public void setNotice(String notice) {
        set("Notice", notice);
    }
}
