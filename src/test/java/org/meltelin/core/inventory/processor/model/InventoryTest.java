/*
 * Tests Inventory.findMatchingLicenseMetaData using metadata entries for component Alpha under MIT
 * License that differ only in version.
 */
package org.meltelin.core.inventory.processor.model;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InventoryTest {

    @Test
    void findMatchingLicenseMetaDataPrefersExactVersionOverVersionless() {
        final Inventory inventory = new Inventory();
        final LicenseMetaData versionless = add(inventory, "*");
        final LicenseMetaData exact = add(inventory, "1.0");

        assertSame(exact, inventory.findMatchingLicenseMetaData(artifact("1.0")));
        assertSame(versionless, inventory.findMatchingLicenseMetaData(artifact("2.0")));

        final Artifact otherLicense = artifact("1.0");
        otherLicense.set("License", "Apache License 2.0");
        // The component matches but the license does not, so neither lookup step has a candidate
        // and the result is null.
        assertNull(inventory.findMatchingLicenseMetaData(otherLicense));

        // A second "1.0" entry gives findSingle two matches and makes it throw. This step comes
        // last because it leaves the inventory ambiguous.
        add(inventory, "1.0");
        assertThrows(IllegalStateException.class, () -> inventory.findMatchingLicenseMetaData(artifact("1.0")));
    }

    private static LicenseMetaData add(Inventory inventory, String version) {
        final LicenseMetaData licenseMetaData = new LicenseMetaData();
        licenseMetaData.setComponent("Alpha");
        licenseMetaData.setLicense("MIT License");
        licenseMetaData.setVersion(version);
        inventory.getLicenseMetaData().add(licenseMetaData);
        return licenseMetaData;
    }

    private static Artifact artifact(String version) {
        final Artifact artifact = new Artifact();
        artifact.set("Component", "Alpha");
        artifact.set("License", "MIT License");
        artifact.set("Version", version);
        return artifact;
    }
}
