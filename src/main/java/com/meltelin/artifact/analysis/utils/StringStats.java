package com.meltelin.artifact.analysis.utils;

import java.util.Locale;

/**
 * Holds a text normalized for comparison: every run of whitespace is made one space.
 */
public class StringStats {

    private final String normalizedString;

    private StringStats(String normalizedString) {
        this.normalizedString = normalizedString;
    }

    /**
     * Text must not be null. "a \t\n b" becomes "a b"; leading or trailing whitespace becomes a
     * single space, not nothing. Locale.ROOT keeps lowercasing independent of the default locale.
     */
    public static StringStats normalize(String text, boolean lowerCase) {
        String normalized = text.replaceAll("\\s+", " ");
        if (lowerCase) {
            normalized = normalized.toLowerCase(Locale.ROOT);
        }
        return new StringStats(normalized);
    }

    public String getNormalizedString() {
        return normalizedString;
    }
}
