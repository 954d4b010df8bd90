package com.meltelin.artifact.terms.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the {@link TermsMetaData} of the known licenses by their current or former canonical names.
 */
public class NormalizationMetaData {

    private final Map<String, TermsMetaData> termsMetaDataMap = new HashMap<>();

    private final Map<String, String> historicalCanonicalNameMap = new HashMap<>();

    /**
     * A later entry with the same canonical name replaces an earlier one. A former name listed by
     * two terms maps to the last one.
     */
    public NormalizationMetaData(Collection<TermsMetaData> termsMetaData) {
        for (TermsMetaData tmd : termsMetaData) {
            termsMetaDataMap.put(tmd.getCanonicalName(), tmd);
            if (tmd.getCanonicalNameHistory() != null) {
                for (String historicalCanonicalName : tmd.getCanonicalNameHistory()) {
                    historicalCanonicalNameMap.put(historicalCanonicalName, tmd.getCanonicalName());
                }
            }
        }
    }

    /**
     * Resolves the terms metadata by canonical name or, if not found, by a former canonical name.
     *
     * @param name the current or a former canonical name of the license
     * @return the resolved terms metadata or <code>null</code>
     */
    public TermsMetaData resolveTermsMetaData(String name) {
        // Current names are checked before former names, so a name that is both resolves to its
        // own terms.
        final TermsMetaData termsMetaData = termsMetaDataMap.get(name);
        if (termsMetaData != null) {
            return termsMetaData;
        }
        // An unknown name gives null, unless some terms were registered under a null canonical
        // name, since HashMap accepts a null key.
        return termsMetaDataMap.get(historicalCanonicalNameMap.get(name));
    }

    /**
     * @return every former canonical name mapped to the current canonical name
     */
    public Map<String, String> getHistoricalCanonicalNameMap() {
        // Returns the live map; changes by a caller affect resolveTermsMetaData.
        return historicalCanonicalNameMap;
    }
}
