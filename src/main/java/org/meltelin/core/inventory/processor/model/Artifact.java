package org.meltelin.core.inventory.processor.model;

/**
 * An artifact of an inventory.
 */
public class Artifact extends AbstractModelBase {

    public String getId() {
        return get("Id");
    }

    /**
     * @return a one-line name of the artifact for log messages
     */
    public String deriveQualifier() {
        // Missing cells print as "null", e.g. "a.jar (Alpha, null)".
        return getId() + " (" + getComponent() + ", " + getVersion() + ")";
    }
}
