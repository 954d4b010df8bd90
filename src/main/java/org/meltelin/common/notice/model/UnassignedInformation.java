package org.meltelin.common.notice.model;

import java.util.List;

import lombok.Data;

/**
 * Information that cannot be assigned to a component.
 */
@Data
public class UnassignedInformation {

    /**
     * Null when the YAML has none; such a null is not written back out.
     */
    private List<String> copyrights;
}
