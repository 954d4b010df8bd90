package com.meltelin.artifact.terms.model;

import java.util.List;

import lombok.Data;

/**
 * The terms metadata of a license: its names, its requirements and its notice template.
 */
@Data
public class TermsMetaData {

    /**
     * Key under which NormalizationMetaData stores these terms.
     */
    private String canonicalName;

    /**
     * The former canonical names of the license.
     */
    private List<String> canonicalNameHistory;

    private String displayName;

    private String representedAs;

    private String baseTerms;

    /**
     * The type of the terms; for example "exception", "expression" or "marker".
     */
    private String type;

    private boolean unspecific;

    private boolean requiresNote;

    /**
     * Whether the license requires copyrights; <code>null</code> when unknown.
     */
    private Boolean requiresCopyright;

    private boolean missingCopyrightNotAllowed;

    /**
     * Whether the license requires the provision of its license text; <code>null</code> when unknown.
     */
    private Boolean requiresLicenseText;

    private boolean requiresSourceCodeProvision;

    private boolean articleRequired;

    private List<String> noteChecklist;

    /**
     * The license template text with <code>{{variable}}</code> placeholders.
     */
    private String licenseTemplate;

    private String noticeTemplateId;

    private boolean temporaryLMD;

    /**
     * Comparison is exact and case-sensitive; a null type makes all three checks false.
     */
    public boolean isException() {
        return "exception".equals(type);
    }

    public boolean isExpression() {
        return "expression".equals(type);
    }

    public boolean isMarker() {
        return "marker".equals(type);
    }
}
