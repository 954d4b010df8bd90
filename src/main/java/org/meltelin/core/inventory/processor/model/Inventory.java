package org.meltelin.core.inventory.processor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An inventory: its artifacts and the license metadata of their components.
 */
public class Inventory {

    /**
     * Both lists are returned as is; callers add to them directly.
     */
    private final List<Artifact> artifacts = new ArrayList<>();

    private final List<LicenseMetaData> licenseMetaData = new ArrayList<>();

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public List<LicenseMetaData> getLicenseMetaData() {
        return licenseMetaData;
    }

    /**
     * Finds the license metadata with the artifact's component and license; the one with the artifact's version
     * takes precedence over the versionless one (version "*").
     *
     * @param artifact the artifact
     * @return the matching license metadata or <code>null</code>
     * @throws IllegalStateException if several license metadata match at the same step
     */
    public LicenseMetaData findMatchingLicenseMetaData(Artifact artifact) {
        // Objects.equals lets a missing component or license match another missing one.
        final List<LicenseMetaData> candidates = licenseMetaData.stream()
                .filter(lmd -> Objects.equals(lmd.getComponent(), artifact.getComponent()))
                .filter(lmd -> Objects.equals(lmd.getLicense(), artifact.getLicense()))
                .collect(Collectors.toList());

        // An exact version wins over "*"; "*" is consulted only when no exact entry exists.
        final LicenseMetaData versionMatch = findSingle(candidates, artifact.getVersion(), artifact);
        return versionMatch != null ? versionMatch : findSingle(candidates, "*", artifact);
    }

    private LicenseMetaData findSingle(List<LicenseMetaData> candidates, String version, Artifact artifact) {
        final List<LicenseMetaData> matches = candidates.stream()
                .filter(lmd -> Objects.equals(lmd.getVersion(), version))
                .collect(Collectors.toList());
        // Duplicates at one step throw rather than pick one. An ambiguous exact step throws even
        // when a "*" entry exists.
        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple license metadata match artifact " + artifact.deriveQualifier() + ".");
        }
        return matches.isEmpty() ? null : matches.get(0);
    }
}
