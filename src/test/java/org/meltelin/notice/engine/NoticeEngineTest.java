package org.meltelin.notice.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.notice.TestTerms.terms;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.notice.engine.utils.NoticeUtils;

class NoticeEngineTest {

    /**
     * The engine calls and noticeUtils share this instance, so both resolve names the same way.
     */
    private final NormalizationMetaData normalizationMetaData = createNormalizationMetaData();

    private final NoticeUtils noticeUtils = new NoticeUtils(normalizationMetaData);

    @Test
    void applyTemplateRendersEnglishNotice() {
        assertNotice(new NoticeEngine(),
                "<p>The MIT License, and Apache License 2.0 apply to Alpha.</p>",
                "<lines><line>Copyright Alpha &amp; Co.</line></lines>",
                "<p>Alpha bundles icons.</p>",
                "<p>The license text of MIT License is provided with this product.</p>",
                "<p>The BSD License applies to Beta.</p>",
                "<p>Neither the name of Beta &lt;Authors&gt; nor its contributors may endorse this product.</p>");
    }

    @Test
    void applyTemplateRendersGermanNotice() {
        final NoticeEngine noticeEngine = new NoticeEngine();
        final ProjectContext projectContext = new ProjectContext();
        projectContext.setLanguageMode(ProjectContext.LanguageMode.de_DE);
        noticeEngine.setProjectContext(projectContext);

        assertNotice(noticeEngine,
                "<p>Die MIT License, und die Apache License 2.0 gelten für Alpha.</p>",
                "<lines><line>Copyright Alpha &amp; Co.</line></lines>",
                "<p>Alpha bundles icons.</p>",
                "<p>Der Lizenztext von MIT License liegt diesem Produkt bei.</p>",
                "<p>Die BSD License gilt für Beta.</p>");
    }

    @Test
    void getLicenseTemplateNameSearchesTheTemplateFolderInOrder(@TempDir Path folder) throws Exception {
        // Builds a template folder with a template-id template and custom license templates for
        // four names, then gives the folder to the engine.
        final Path templates = folder.resolve("notice-template/en_US");
        Files.createDirectories(templates.resolve("license-templates"));
        Files.createDirectories(templates.resolve("template-id"));
        Files.writeString(templates.resolve("template-id/permissive.vm"), "<p>Permissive terms of $license.</p>");
        for (String name : List.of("MIT License", "Apache License 2.0", "Old BSD", "Base License")) {
            Files.writeString(templates.resolve("license-templates/" + name + ".vm"), "<p>Custom</p>");
        }
        final NoticeEngine noticeEngine = new NoticeEngine(folder.toFile());
        final NoticeParameters noticeParameters = createNoticeParameters();

        final String notice = noticeEngine.applyTemplate(noticeParameters, normalizationMetaData);

        // MIT has noticeTemplateId "permissive", so its template-id file is expected to win over
        // its custom license template, with $license filled with the canonical name.
        assertTrue(notice.contains("<p>Permissive terms of MIT License.</p>"), notice);
        assertEquals("notice-template/en_US/template-id/permissive.vm", noticeUtils.getLicenseTemplateName("MIT License", noticeEngine));
        assertEquals("notice-template/en_US/license-templates/Apache License 2.0.vm", noticeUtils.getLicenseTemplateName("Apache License 2.0", noticeEngine));
        // BSD License has no file of its own, but the file for its former name "Old BSD" exists
        // and is picked.
        assertEquals("notice-template/en_US/license-templates/Old BSD.vm", noticeUtils.getLicenseTemplateName("BSD License", noticeEngine));
        // Variant License has no file, so the file of its baseTerms "Base License" is expected.
        assertEquals("notice-template/en_US/license-templates/Base License.vm", noticeUtils.getLicenseTemplateName("Variant License", noticeEngine));
        // Complete License is a known terms entry with no file and no base terms and is expected
        // to map to "Generate Template.vm"; a name missing from the metadata maps to "Default
        // Template.vm".
        assertEquals("notice-template/en_US/license-templates/Generate Template.vm", noticeUtils.getLicenseTemplateName("Complete License", noticeEngine));
        assertEquals("notice-template/en_US/license-templates/Default Template.vm", noticeUtils.getLicenseTemplateName("Unknown License", noticeEngine));

        // Once a file with the license's own name exists, it is expected to win over the base
        // terms file.
        Files.writeString(templates.resolve("license-templates/Variant License.vm"), "<p>Custom</p>");
        assertEquals("notice-template/en_US/license-templates/Variant License.vm", noticeUtils.getLicenseTemplateName("Variant License", noticeEngine));
    }

    @Test
    void enumerateAddsArticlesAndOptions() {
        // "A + B" is expected to read "Either A or the B". The article appears only before MIT and
        // BSD, which require it, and the conjunction joins the list items.
        assertEquals("Either Apache License 2.0 or the MIT License, and the BSD License",
                noticeUtils.enumerateX(List.of("Apache License 2.0 + MIT License", "BSD License"), "and", "the", "en_US"));
        // In de_DE, the name unknown to the metadata is expected to be preceded by "von", and MIT
        // by the given article "der".
        assertEquals("von Permission Terms Alpha, und der MIT License",
                noticeUtils.enumerate(List.of("Permission Terms Alpha", "MIT License"), "und", "der", "de_DE"));
    }

    @Test
    void getLicenseTemplateFillsInVariables() throws Exception {
        final ComponentDefinition component = new ComponentDefinition();
        // Without variables, the BSD template is expected to give an empty string rather than text
        // with unfilled placeholders.
        assertEquals("", noticeUtils.getLicenseTemplate("BSD License", component));

        component.setVariables(Map.of("owner", "A & B"));
        // Variable values are expected to be XML-escaped when filled in: "A & B" appears as "A
        // &amp; B".
        assertEquals("Neither the name of A &amp; B nor its contributors may endorse this product.",
                noticeUtils.getLicenseTemplate("BSD License", component));
        // Dated License's template also contains {{year}} and a line break; with only owner
        // supplied, the result is expected to be empty.
        assertEquals("", noticeUtils.getLicenseTemplate("Dated License", component));
    }

    /**
     * Checks containment only, so the order of paragraphs and any extra output go untested.
     */
    private void assertNotice(NoticeEngine noticeEngine, String... paragraphs) {
        final String notice = noticeEngine.applyTemplate(createNoticeParameters(), normalizationMetaData);
        for (String paragraph : paragraphs) {
            assertTrue(notice.contains(paragraph), notice);
        }
    }

    private static NoticeParameters createNoticeParameters() {
        final ComponentDefinition main = new ComponentDefinition();
        main.setName("Alpha");
        main.setAssociatedLicenses(List.of("MIT License", "Apache License 2.0"));
        main.setCopyrights(List.of("Copyright Alpha & Co."));
        main.setNote("Alpha bundles icons.");
        final ComponentDefinition subcomponent = new ComponentDefinition();
        subcomponent.setName("Beta");
        subcomponent.setAssociatedLicenses(List.of("BSD License"));
        subcomponent.setVariables(Map.of("owner", "Beta <Authors>"));

        final NoticeParameters noticeParameters = new NoticeParameters();
        noticeParameters.setComponent(main);
        noticeParameters.getSubcomponents().add(subcomponent);
        return noticeParameters;
    }

    private static NormalizationMetaData createNormalizationMetaData() {
        final TermsMetaData mit = terms("MIT License", true, true);
        mit.setArticleRequired(true);
        mit.setNoticeTemplateId("permissive");
        final TermsMetaData bsd = terms("BSD License", true, false);
        bsd.setArticleRequired(true);
        bsd.setCanonicalNameHistory(List.of("Old BSD"));
        bsd.setLicenseTemplate("Neither the name of {{owner}} nor its contributors may endorse this product.");
        final TermsMetaData variant = terms("Variant License", true, true);
        variant.setBaseTerms("Base License");
        variant.setCanonicalNameHistory(List.of("Former Variant"));
        final TermsMetaData dated = terms("Dated License", true, true);
        dated.setLicenseTemplate("Provided by {{owner}}\nin {{year}}.");
        return new NormalizationMetaData(List.of(mit, bsd, variant, dated,
                terms("Apache License 2.0", false, false), terms("Complete License", true, true)));
    }
}
