package com.meltelin.artifact.analysis.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Utilities to analyze the license information of inventory artifacts.
 */
public class InventoryUtils {

    /**
     * Separates several licenses in the text of an associated license.
     */
    public static final String SEPARATOR_LICENSES = ", ";

    /**
     * Checks whether the artifact names a component, a version and a license.
     *
     * @param artifact the artifact to check
     * @return <code>true</code> if license metadata can be assigned to the artifact
     */
    public static boolean canCarryLicenseMetaData(Artifact artifact) {
        // hasText rejects null and whitespace-only cells, so a Version of "  " counts as missing.
        return StringUtils.hasText(artifact.getComponent())
                && StringUtils.hasText(artifact.getVersion())
                && StringUtils.hasText(artifact.getLicense());
    }

    /**
     * Returns the raw License cell, including null when the column is absent.
     */
    public static String extractAssociatedLicense(Artifact artifact) {
        return artifact.getLicense();
    }

    /**
     * @param artifact the artifact
     * @return the non-blank lines of the artifact's copyrights; an empty list when there are none
     */
    public static List<String> extractCopyrights(Artifact artifact) {
        final String copyrights = artifact.get("Copyrights");
        if (copyrights == null) {
            return Collections.emptyList();
        }
        return copyrights.lines().map(String::trim).filter(StringUtils::hasText).collect(Collectors.toList());
    }

    public static NoticeParameters createDefaultNoticeParameter(String associatedLicense, List<String> copyrights) {
        final ComponentDefinition component = new ComponentDefinition();
        component.setAssociatedLicenses(splitLicenses(associatedLicense));
        component.setCopyrights(copyrights);

        final NoticeParameters noticeParameters = new NoticeParameters();
        noticeParameters.setComponent(component);
        return noticeParameters;
    }

    /**
     * @param associatedLicenses the associated licenses
     * @return the licenses joined with "|"; <code>null</code> when there are none
     */
    public static String deriveEffectiveLicenses(List<String> associatedLicenses) {
        // Null rather than "" for no licenses. For example, ["MIT License", "Apache License 2.0"]
        // gives "MIT License|Apache License 2.0".
        if (associatedLicenses == null || associatedLicenses.isEmpty()) {
            return null;
        }
        return org.meltelin.core.inventory.InventoryUtils.joinEffectiveLicenses(associatedLicenses);
    }

    public static String deriveEffectiveLicenses(String associatedLicense) {
        return deriveEffectiveLicenses(splitLicenses(associatedLicense));
    }

    /**
     * split takes a regex, but ", " has no metacharacters and matches literally. "MIT License, BSD
     * License" gives two entries; "A,B" stays one. The result is a fixed-size list.
     */
    private static List<String> splitLicenses(String associatedLicense) {
        if (!StringUtils.hasText(associatedLicense)) {
            return null;
        }
        return Arrays.asList(associatedLicense.trim().split(SEPARATOR_LICENSES));
    }
}
