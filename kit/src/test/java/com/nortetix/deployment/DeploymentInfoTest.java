package com.nortetix.deployment;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeploymentInfoTest {

    @Test
    void readsThePropertiesBesideTheClassAndRefusesAClassWithout() throws Exception {
        DeploymentInfo info = DeploymentInfo.getForClass(DeploymentInfoTest.class);
        assertEquals(40, info.getStoreNumber());
        assertEquals(0, info.getMinimumMajorVersion());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-01-15"), info.getMajorReleaseDate());
        assertNull(info.getLicenseCutoffDate());

        assertThrows(IllegalStateException.class, () -> DeploymentInfo.getForClass(Object.class));
    }
}
