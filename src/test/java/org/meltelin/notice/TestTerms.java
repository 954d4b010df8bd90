/*
 * Builds TermsMetaData for tests with a canonical name and the two nullable requirement flags.
 * Passing null leaves a requirement unknown, and all other fields keep their defaults.
 */
package org.meltelin.notice;

import com.meltelin.artifact.terms.model.TermsMetaData;

/**
 * Builds terms metadata for the tests.
 */
public class TestTerms {

    public static TermsMetaData terms(String canonicalName, Boolean requiresCopyright, Boolean requiresLicenseText) {
        final TermsMetaData termsMetaData = new TermsMetaData();
        termsMetaData.setCanonicalName(canonicalName);
        termsMetaData.setRequiresCopyright(requiresCopyright);
        termsMetaData.setRequiresLicenseText(requiresLicenseText);
        return termsMetaData;
    }
}
