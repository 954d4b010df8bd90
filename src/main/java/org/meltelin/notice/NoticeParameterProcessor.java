/*
 * Generates notice texts for inventory artifacts from their YAML notice parameters and stores them
 * in the inventory's license metadata. The update methods share one NoticeEngine across two
 * passes: artifacts with a placeholder ("${...") or "*" version go first, and all others are
 * deferred, so metadata added for versionless artifacts is already in the inventory when versioned
 * ones are matched. For each artifact, parameters are parsed or derived, effective licenses are
 * filled in, and matching license metadata is resolved or created and added. The template is then
 * applied, and the result becomes the notice or is kept beside a curated one. The validate methods
 * only check that each artifact's parameter YAML parses and change nothing.
 */
package org.meltelin.notice;

import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringStats;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.notice.engine.NoticeEngine;
import org.meltelin.notice.engine.utils.NoticeUtils;

@Slf4j
public class NoticeParameterProcessor {

    /**
     * Built from the normalization metadata; it hands that metadata to the template engine and
     * computes effective licenses for newly created metadata.
     */
    private final NoticeUtils noticeUtils;

    public NoticeParameterProcessor(NormalizationMetaData normalizationMetaData) {
        this.noticeUtils = new NoticeUtils(normalizationMetaData);
    }

    /**
     * Passes no project context, so the engine's default ProjectContext applies, and overwrites
     * existing notices.
     */
    public void updateNoticeFromNoticeParameter(Inventory inventory) {
        updateNoticeFromNoticeParameter(inventory, null, true);
    }

    public void updateNoticeFromNoticeParameter(Inventory inventory, ProjectContext projectContext) {
        updateNoticeFromNoticeParameter(inventory, projectContext, true);
    }

    /**
     * With overwrite false, artifacts whose matching license metadata already has a non-empty
     * notice are left alone. An exception on one artifact is logged and the loop moves on.
     */
    public void updateNoticeFromNoticeParameter(Inventory inventory, ProjectContext projectContext, boolean overwrite) {
        final NoticeEngine noticeEngine = new NoticeEngine();

        if (projectContext != null) {
            noticeEngine.setProjectContext(projectContext);
        }
        // Reads the context back so a null argument is replaced by the engine's default; the
        // language and source modes of this context name the metadata keys used later.
        projectContext = noticeEngine.getProjectContext();

        // The engine is created before this check, but a missing inventory or artifact list
        // returns without changing anything.
        if (inventory == null || inventory.getArtifacts() == null) {
            return;
        }
        final List<Artifact> secondPass = new ArrayList<>();

        for (Artifact artifact : inventory.getArtifacts()) {
            try {
                if (!InventoryUtils.canCarryLicenseMetaData(artifact)) {
                    continue;
                }

                if (!overwrite && checkNoticeExists(inventory, artifact)) {
                    log.info("Skipping notice update for artifact [{}]", artifact.deriveQualifier());
                    continue;
                }

                // Example: "${project.version}" or "*" is handled now; "1.2.3", or a null version,
                // is deferred to the second pass.
                if (artifact.getVersion() != null && (artifact.getVersion().startsWith("${") || artifact.getVersion().equals("*"))) {
                    // process versionless artifacts in first pass
                    final String noticeParameterYaml = artifact.get("Notice Parameter");
                    generateNoticeFromNoticeParameter(inventory, noticeEngine, artifact, noticeParameterYaml, projectContext);
                } else {
                    // postpone the processing of artifacts with a defined version
                    secondPass.add(artifact);
                }
            } catch (Exception e) {
                log.warn("Failed to generate notice for artifact {}.", artifact.deriveQualifier(), e);
            }
        }

        // The checks are repeated because a first-pass artifact may have set a notice on metadata
        // that a deferred artifact matches, and the overwrite check must see it.
        for (Artifact artifact: secondPass) {
            try {
                if (!InventoryUtils.canCarryLicenseMetaData(artifact)) {
                    continue;
                }

                if (!overwrite && checkNoticeExists(inventory, artifact)) {
                    log.info("Skipping notice update for artifact [{}]", artifact.deriveQualifier());
                    continue;
                }
                generateNoticeFromNoticeParameter(inventory, noticeEngine, artifact, artifact.get("Notice Parameter"), projectContext);
            } catch (Exception e) {
                log.warn("Failed to generate notice for artifact {}.", artifact.deriveQualifier(), e);
            }
        }
    }

    /**
     * True only when matching metadata exists and carries a non-empty notice.
     */
    private boolean checkNoticeExists(Inventory inventory, Artifact artifact) {
        final LicenseMetaData matchingLicenseMetaData = inventory.findMatchingLicenseMetaData(artifact);
        return matchingLicenseMetaData != null && !StringUtils.isEmpty(matchingLicenseMetaData.getNotice());
    }

    /**
     * Any exception is caught here and logged with its message only. Changes made before the
     * failure, such as a derived parameter or added metadata, stay in place.
     */
    private void generateNoticeFromNoticeParameter(Inventory inventory, NoticeEngine noticeEngine,
                                                   Artifact artifact, String noticeParameterYaml,
                                                   ProjectContext projectContext) {
        try {
            NoticeParameters noticeParameter = readNoticeParameter(noticeParameterYaml);
            if (noticeParameter == null) {
                noticeParameter = InventoryUtils.createDefaultNoticeParameter(InventoryUtils.extractAssociatedLicense(artifact), InventoryUtils.extractCopyrights(artifact));
                artifact.set("Derived Notice Parameter", noticeParameter.toYamlString());
            }

            // set the main component name if available
            if (StringUtils.notEmpty(artifact.getComponent())) {
                // The artifact's component name replaces any name given in the YAML.
                ComponentDefinition component = noticeParameter.getComponent();
                if (component == null) {
                    component = new ComponentDefinition();
                    noticeParameter.setComponent(component);
                }
                component.setName(artifact.getComponent());
            }

            // set effective licenses if not set
            final ComponentDefinition componentDefinition = noticeParameter.getComponent();

            // The component may still be null when neither the YAML nor the artifact supplies one;
            // the resulting exception ends up in the catch below.
            updateEffectiveLicense(componentDefinition);
            if (noticeParameter.getSubcomponents() != null) {
                for (ComponentDefinition subComponentDefinition : noticeParameter.getSubcomponents()) {
                    updateEffectiveLicense(subComponentDefinition);
                }
            }

            // resolve license metadata if available
            final LicenseMetaData licenseMetaData = resolveOrCreateLicenseMetadata(inventory, artifact, noticeParameter);

            // adds the new license metadata if not yet available
            addLicenseMetaData(inventory, artifact, licenseMetaData);

            // Rendered through the shared engine, so every artifact uses the same template and
            // project context.
            final String notice = noticeEngine.applyTemplate(noticeParameter, noticeUtils.getNormalizationMetaData());

            // The key carries the language mode's enum name; a mode named M gives "Notice (M)".
            final String noticeKey = "Notice (" + projectContext.getLanguageMode().name() + ")";

            final String curatedNotice = licenseMetaData.get(noticeKey);

            // Without a curated notice, the generated text becomes the notice. An empty result
            // leaves the metadata as it was and only warns.
            if (StringUtils.isEmpty(curatedNotice)) {
                if (StringUtils.notEmpty(notice)) {
                    licenseMetaData.setNotice(notice);
                } else {
                    log.warn("No notice parameter for artifact [{}]. Cannot create notice.", artifact.deriveQualifier());
                }
            } else {
                // With a curated notice, the generated text is kept only under "Derived Notice
                // (...)" and the curated text stays in effect; an empty result changes nothing.
                if (StringUtils.notEmpty(notice)) {
                    licenseMetaData.set("Derived " + noticeKey, notice);
                    // also consider sources
                    String finalNotice = curatedNotice;
                    // When sources are part of the project, a non-blank "Source Notice (...)" for
                    // the same language is appended after a line break.
                    if (projectContext.getSourceMode() != ProjectContext.SourceMode.NONE) {
                        final String sourceNoticeKey = "Source Notice (" + projectContext.getLanguageMode().name() + ")";
                        final String sourceNotice = licenseMetaData.get(sourceNoticeKey);
                        if (StringUtils.hasText(sourceNotice)) {
                            finalNotice = finalNotice + "\n" + sourceNotice;
                        }
                    }

                    licenseMetaData.setNotice(finalNotice);

                    // Both texts are trimmed and normalized only for this comparison. A match just
                    // warns, and the notice set above is unchanged.
                    final String normalizedCuratedNotice = StringStats.normalize(curatedNotice.trim(), false).getNormalizedString();
                    final String normalizedNotice = StringStats.normalize(notice.trim(), false).getNormalizedString();
                    if (normalizedCuratedNotice.equals(normalizedNotice)) {
                        log.warn("Detected equivalent notice on [{}]. " +
                                "Consider removing curated notice from reference inventory.", artifact.deriveQualifier());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Unable to process notice parameter for [{}]. Reason: [{}]", artifact.getId(), e.getMessage());
        }
    }

    /**
     * Adds the entry only when no metadata matches the artifact. A missing license or component
     * throws IllegalStateException, which the caller catches. After adding, the lookup is run
     * again; if it throws, the entry is removed again so later lookups behave as before.
     */
    private void addLicenseMetaData(Inventory inventory, Artifact artifact, LicenseMetaData licenseMetaData) {
        final LicenseMetaData matchingLicenseMetaData = inventory.findMatchingLicenseMetaData(artifact);
        if (matchingLicenseMetaData == null) {
            if (licenseMetaData.getLicense() == null) {
                throw new IllegalStateException("License not defined in " + artifact.getId() + ".");
            }
            if (licenseMetaData.getComponent() == null) {
                throw new IllegalStateException("Component not defined in " + artifact.getId() + ".");
            }

            log.debug("Adding license metadata for {}/{}/{}.", artifact.getComponent(), artifact.getLicense(), artifact.getVersion());
            inventory.getLicenseMetaData().add(licenseMetaData);

            try {
                inventory.findMatchingLicenseMetaData(artifact);
            } catch (Exception e) {
                inventory.getLicenseMetaData().remove(licenseMetaData);
                log.error("Inconsistency detected after creating license metadata for [{}].", artifact.deriveQualifier());
            }
        }
    }

    /**
     * Fills in effective licenses only when none are set. The derived string is split on "|", e.g.
     * "A|B" gives [A, B], and a null derivation leaves the list null. The list from Arrays.asList
     * is fixed-size.
     */
    private void updateEffectiveLicense(ComponentDefinition componentDefinition) {
        final List<String> effectiveLicenses = componentDefinition.getEffectiveLicenses();
        if (effectiveLicenses == null || effectiveLicenses.isEmpty()) {
            final List<String> associatedLicenses = componentDefinition.getAssociatedLicenses();
            final String effectiveLicense = InventoryUtils.deriveEffectiveLicenses(associatedLicenses);
            if (effectiveLicense != null) {
                componentDefinition.setEffectiveLicenses(Arrays.asList(effectiveLicense.split("\\|")));
            } else {
                componentDefinition.setEffectiveLicenses(null);
            }
        }
    }

    /**
     * An existing match is returned unchanged. A new entry is returned without being added to the
     * inventory, which is left to addLicenseMetaData. A version of "${...}" is stored as "*", and
     * every other version is copied as is. The license in effect joins the parameters' effective
     * licenses, or is derived from the artifact license when there are no parameters.
     */
    public LicenseMetaData resolveOrCreateLicenseMetadata(Inventory inventory, Artifact artifact, NoticeParameters noticeParameter) {
        LicenseMetaData licenseMetaData = inventory.findMatchingLicenseMetaData(artifact);

        if (licenseMetaData == null) {
            // we don't have a curated license metadata yet
            final String version = artifact.getVersion();

            licenseMetaData = new LicenseMetaData();
            licenseMetaData.setComponent(artifact.getComponent());
            licenseMetaData.setLicense(artifact.getLicense());

            if (version != null && version.startsWith("${")) {
                licenseMetaData.setVersion("*");
            } else {
                licenseMetaData.setVersion(version);
            }

            licenseMetaData.set("Type", "automatic");
            if (noticeParameter != null) {
                licenseMetaData.setLicenseInEffect(
                        org.meltelin.core.inventory.InventoryUtils.joinEffectiveLicenses(
                                noticeUtils.getEffectiveLicenses(noticeParameter)));
            } else {
                licenseMetaData.setLicenseInEffect(InventoryUtils.deriveEffectiveLicenses(artifact.getLicense()));
            }
        }
        return licenseMetaData;
    }

    /**
     * Reads the file and validates it; read errors propagate as IOException.
     */
    public void validateNoticeParameter(File inventoryFile) throws IOException {
        final InventoryReader inventoryReader = new InventoryReader();
        final Inventory inventory = inventoryReader.readInventory(inventoryFile);
        validateNoticeParameter(inventory);
    }

    /**
     * Artifacts with an empty parameter are skipped, and parse failures are only logged, so one
     * bad entry does not stop the rest.
     */
    public void validateNoticeParameter(Inventory inventory) {
        for (Artifact artifact : inventory.getArtifacts()) {
            final String noticeParameterYaml = artifact.get("Notice Parameter");

            if (StringUtils.notEmpty(noticeParameterYaml)) {
                try {
                    readNoticeParameter(noticeParameterYaml);
                } catch (Exception e) {
                    log.error("Error parsing artifact {}.", artifact.getId());
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns null for null input. Line-leading dots stand for indentation: "a:\n..b: 1" becomes
     * "a:\n  b: 1". Four dots are replaced before two, because after "\n...." became "\n  .." the
     * remaining dots no longer follow a line break. Character 160 becomes a line break. One
     * whitespace character just before a line break is removed per match, and since a line break
     * counts as whitespace, a pair of consecutive line breaks collapses into one.
     */
    public NoticeParameters readNoticeParameter(String noticeParameterYaml) {
        final String cleanedYaml;

        if (noticeParameterYaml == null) {
            return null;
        }
        cleanedYaml = noticeParameterYaml
                .replaceAll("\n\\.\\.\\.\\.", "\n    ")
                .replaceAll("\n\\.\\.", "\n  ")
                .replace((char) 160, '\n')
                .replaceAll("\\s\n", "\n");

        return NoticeParameters.readYaml(cleanedYaml);
    }

}
