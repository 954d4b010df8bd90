import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.io.File;
import java.util.List;

import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.notice.engine.NoticeEngine;

/**
 * Renders the notice of a notice parameter YAML file in a language: NoticeExample FILE [en_US|de_DE].
 */
public class NoticeExample {

    public static void main(String[] args) throws Exception {
        final NoticeEngine noticeEngine = new NoticeEngine();
        final ProjectContext projectContext = new ProjectContext();
        // LanguageMode.valueOf accepts only the exact constant names en_US or de_DE; any other
        // text throws IllegalArgumentException.
        projectContext.setLanguageMode(ProjectContext.LanguageMode.valueOf(args.length > 1 ? args[1] : "en_US"));
        noticeEngine.setProjectContext(projectContext);

        // args[0] is required: with no arguments this line throws ArrayIndexOutOfBoundsException.
        System.out.println(noticeEngine.applyTemplate(new File(args[0]), createNormalizationMetaData()));
    }

    private static NormalizationMetaData createNormalizationMetaData() {
        final TermsMetaData apache = terms("Apache License 2.0");
        apache.setRequiresCopyright(false);
        apache.setLicenseTemplate("Licensed under the Apache License, Version 2.0.");

        final TermsMetaData mit = terms("MIT License");
        mit.setArticleRequired(true);
        // NormalizationMetaData maps each history entry to the canonical name, so resolving "MIT"
        // also finds this entry.
        mit.setCanonicalNameHistory(List.of("MIT"));

        final TermsMetaData bsd = terms("BSD 3-Clause License");
        // {{organization}} is a placeholder; its value comes from a component's variables map.
        bsd.setLicenseTemplate("Neither the name of {{organization}} nor the names of its contributors may be used "
                + "to endorse or promote products derived from this software without specific prior written permission.");

        final TermsMetaData lgpl = terms("GNU Lesser General Public License 2.1");
        lgpl.setRequiresSourceCodeProvision(true);

        return new NormalizationMetaData(List.of(apache, mit, bsd, lgpl));
    }

    private static TermsMetaData terms(String canonicalName) {
        final TermsMetaData termsMetaData = new TermsMetaData();
        termsMetaData.setCanonicalName(canonicalName);
        termsMetaData.setRequiresCopyright(true);
        termsMetaData.setRequiresLicenseText(true);
        return termsMetaData;
    }
}
