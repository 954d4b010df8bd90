package org.meltelin.core.inventory;

import java.util.List;

public class InventoryUtils {

    /**
     * Separates the effective licenses in an inventory cell.
     */
    public static final String SEPARATOR_EFFECTIVE_LICENSES = "|";

    /**
     * No escaping is done: ["A", "B"] gives "A|B", and a license containing "|" cannot be split
     * back.
     */
    public static String joinEffectiveLicenses(List<String> effectiveLicenses) {
        return String.join(SEPARATOR_EFFECTIVE_LICENSES, effectiveLicenses);
    }
}
