package com.nortetix.license.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {

    @Test
    void refusesAKeyNamingTheKeyAndCompany() {
        InvalidLicenseException e = assertThrows(InvalidLicenseException.class, () -> new License("ABCD-1234-EFGH", "Acme"));
        assertEquals("ABCD-1234-EFGH", e.getLicenseKey());
        assertEquals("Acme", e.getLicensedTo());
        assertFalse(e instanceof ExpiredLicenseException);
    }
}
