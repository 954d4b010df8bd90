package org.meltelin.common.notice.model;

import lombok.Data;

/**
 * The context of the project for which notices are produced.
 */
@Data
public class ProjectContext {

    /**
     * The language of the notice; selects the template folder <code>notice-template/&lt;name&gt;/</code>.
     */
    private LanguageMode languageMode = LanguageMode.en_US;

    /**
     * Whether source notices are appended to curated notices.
     */
    private SourceMode sourceMode = SourceMode.NONE;

    /**
     * The constant names appear in template folder paths and in column names such as "Notice
     * (de_DE)"; renaming one changes both.
     */
    public enum LanguageMode {
        en_US,
        de_DE
    }

    public enum SourceMode {
        NONE,
        INCLUDED
    }
}
