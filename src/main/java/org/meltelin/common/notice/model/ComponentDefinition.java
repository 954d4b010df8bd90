package org.meltelin.common.notice.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The notice relevant information of a component or subcomponent.
 */
@Data
public class ComponentDefinition {

    private String name;

    private List<String> associatedLicenses;

    private List<String> effectiveLicenses;

    private List<String> copyrights;

    /**
     * Marks that the copyrights are known to be missing.
     */
    private boolean missingCopyrights;

    private String note;

    /**
     * The values of the <code>{{placeholders}}</code> in a license template.
     */
    private Map<String, String> variables;

    private String componentStatus;

    public boolean hasCopyrights() {
        return copyrights != null && !copyrights.isEmpty();
    }

    /**
     * @return <code>true</code> if a note is given, even an empty one
     */
    @JsonIgnore
    public boolean isNoteSet() {
        // Separates an absent note from an empty one; "" counts as set. @JsonIgnore keeps this out
        // of the YAML.
        return note != null;
    }
}
