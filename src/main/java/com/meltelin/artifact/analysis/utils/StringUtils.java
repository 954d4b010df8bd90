/*
 * Null-tolerant string checks: isEmpty treats only null or "" as empty, while hasText also rejects
 * whitespace-only strings such as "  ".
 */
package com.meltelin.artifact.analysis.utils;

public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean notEmpty(String string) {
        return !isEmpty(string);
    }

    public static boolean hasText(String string) {
        return string != null && !string.isBlank();
    }
}
