/*
 * Tests NoticeParameterProcessor on in-memory inventories and on a generated Excel file. The
 * shared processor knows MIT License and Apache License 2.0. The tests expect notices to be
 * written into license metadata from explicit or derived notice parameters, and existing and
 * curated notices to be kept. They also expect parse failures to be logged per artifact, and
 * inventory cells with dot indentation and non-breaking spaces to read like plain YAML.
 */
package org.meltelin.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.notice.TestTerms.terms;

import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.model.LicenseMetaData;

class NoticeParameterProcessorTest {

    private final NoticeParameterProcessor processor = new NoticeParameterProcessor(new NormalizationMetaData(List.of(
            terms("MIT License", true, true), terms("Apache License 2.0", false, true))));

    @Test
    void updateNoticeFromNoticeParameterWritesNoticesIntoInventory() {
        final Inventory inventory = new Inventory();
        final Artifact withParameter = artifact(inventory, "alpha-1.0.jar", "Alpha", "1.0", "MIT License");
        withParameter.set("Notice Parameter", "component:\n  associatedLicenses:\n    - MIT License\n  copyrights:\n    - Copyright Alpha\n");
        final Artifact derived = artifact(inventory, "beta-2.0.jar", "Beta", "2.0", "Apache License 2.0");
        derived.set("Copyrights", "Copyright Beta\n\n");
        final Artifact versioned = artifact(inventory, "gamma-1.1.jar", "Gamma", "1.1", "MIT License");
        // With version "${project.version}", this artifact is expected to get a versionless "*"
        // entry. That entry also matches the 1.1 artifact, so four artifacts yield three metadata
        // entries.
        final Artifact versionless = artifact(inventory, "gamma.jar", "Gamma", "${project.version}", "MIT License");

        processor.updateNoticeFromNoticeParameter(inventory);

        // Three entries: Alpha, Beta and one "*" entry shared by both Gamma artifacts.
        assertEquals(3, inventory.getLicenseMetaData().size());
        assertTrue(inventory.findMatchingLicenseMetaData(withParameter).getNotice().contains("Copyright Alpha"));
        assertTrue(inventory.findMatchingLicenseMetaData(derived).getNotice().contains("Apache License 2.0 applies to Beta."));
        assertEquals(List.of("Copyright Beta"),
                processor.readNoticeParameter(derived.get("Derived Notice Parameter")).getComponent().getCopyrights());
        final LicenseMetaData gamma = inventory.findMatchingLicenseMetaData(versionless);
        assertEquals("*", gamma.getVersion());
        assertEquals("MIT License", gamma.get("License in Effect"));
        assertSame(gamma, inventory.findMatchingLicenseMetaData(versioned));
        assertTrue(gamma.getNotice().contains("applies to Gamma."));
    }

    @Test
    void updateNoticeFromNoticeParameterKeepsExistingAndCuratedNotices() {
        final Inventory inventory = new Inventory();
        final Artifact artifact = artifact(inventory, "alpha-1.0.jar", "Alpha", "1.0", "MIT License");
        // The metadata is created with a null parameter and added by hand, so the test sets the
        // notice before any processing.
        final LicenseMetaData licenseMetaData = processor.resolveOrCreateLicenseMetadata(inventory, artifact, null);
        inventory.getLicenseMetaData().add(licenseMetaData);
        licenseMetaData.setNotice("Existing notice");

        processor.updateNoticeFromNoticeParameter(inventory, new ProjectContext(), false);
        // An existing notice is expected to stay unchanged.
        assertEquals("Existing notice", licenseMetaData.getNotice());

        // Language-specific values live in columns with a language suffix, such as "Notice
        // (de_DE)".
        licenseMetaData.set("Notice (de_DE)", "Kuratierter Hinweis");
        licenseMetaData.set("Source Notice (de_DE)", "Quellcode-Hinweis");
        final ProjectContext projectContext = new ProjectContext();
        projectContext.setLanguageMode(ProjectContext.LanguageMode.de_DE);
        processor.updateNoticeFromNoticeParameter(inventory, projectContext);
        // The curated German notice is expected to become the notice, while the generated text
        // goes to "Derived Notice (de_DE)".
        assertEquals("Kuratierter Hinweis", licenseMetaData.getNotice());
        assertTrue(licenseMetaData.get("Derived Notice (de_DE)").contains("Die MIT License gilt für Alpha."));

        projectContext.setSourceMode(ProjectContext.SourceMode.INCLUDED);
        processor.updateNoticeFromNoticeParameter(inventory, projectContext);
        // With SourceMode.INCLUDED, the source notice is expected to be appended after a newline.
        assertEquals("Kuratierter Hinweis\nQuellcode-Hinweis", licenseMetaData.getNotice());
    }

    @Test
    void validateNoticeParameterLogsArtifactsWhoseParameterDoesNotParse(@TempDir Path folder) throws Exception {
        final File file = folder.resolve("inventory.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            final Sheet sheet = workbook.createSheet();
            row(sheet, 0, "Id", "Component", "Notice Parameter");
            // Dot indentation is read as spaces, as the cell-cleaning test below expects; the next
            // row's misspelled key "nmae" is expected to be reported.
            row(sheet, 1, "good.jar", "Good", "component:\n..name: Good");
            row(sheet, 2, "bad.jar", "Bad", "component:\n..nmae: Bad");
            // This row has no Notice Parameter cell and is expected to raise no error.
            row(sheet, 3, "plain.jar", "Plain");
            workbook.write(out);
        }

        // The test expects the error log to reach System.err; the original stream is restored in
        // finally so later tests keep their output.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            processor.validateNoticeParameter(file);
        } finally {
            System.setErr(err);
        }

        assertTrue(log.toString().contains("Error parsing artifact bad.jar."));
        assertFalse(log.toString().contains("Error parsing artifact good.jar."));
        assertFalse(log.toString().contains("Error parsing artifact plain.jar."));
    }

    @Test
    void readNoticeParameterCleansInventoryCell() {
        // The cell uses dots for indentation and has a space and a non-breaking space after the
        // license, with no line break before unassignedInformation. The result is expected to
        // equal the normally indented YAML below.
        final String cell = "component:\n..name: Alpha\n..associatedLicenses:\n....- MIT License \u00a0"
                + "unassignedInformation:\n..copyrights:\n....- Copyright Alpha";
        final NoticeParameters expected = NoticeParameters.readYaml("component:\n  name: Alpha\n  associatedLicenses:\n"
                + "    - MIT License\nunassignedInformation:\n  copyrights:\n    - Copyright Alpha\n");

        final NoticeParameters noticeParameters = processor.readNoticeParameter(cell);

        assertEquals(expected, noticeParameters);
        // A round trip through toYamlString must give an equal object, so serialization loses
        // nothing that parsing set.
        assertEquals(noticeParameters, NoticeParameters.readYaml(noticeParameters.toYamlString()));
        // The cell has no subcomponents, yet the list must be empty rather than null.
        assertNotNull(noticeParameters.getSubcomponents());
        assertTrue(noticeParameters.getSubcomponents().isEmpty());
    }

    private static Artifact artifact(Inventory inventory, String id, String component, String version, String license) {
        final Artifact artifact = new Artifact();
        artifact.set("Id", id);
        artifact.set("Component", component);
        artifact.set("Version", version);
        artifact.set("License", license);
        inventory.getArtifacts().add(artifact);
        return artifact;
    }

    /**
     * Writes values into consecutive cells from column 0; a row shorter than the header has no
     * cells in the remaining columns.
     */
    private static void row(Sheet sheet, int index, String... values) {
        final Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
