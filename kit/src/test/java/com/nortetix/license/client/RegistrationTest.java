/*
 * Checks Registration's licence check: a fresh registration runs as a demo for this product, and a
 * stored error is rethrown until the name or key changes. A demo is refused once it has expired or
 * when it belongs to another product.
 */
package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RegistrationTest {

    @Test
    void demoLicenceRunsForItsTimeForThisProductUnlessAnErrorIsStored() throws Exception {
        Registration registration = new Registration(DeploymentInfo.getForClass(RegistrationTest.class));
        registration.checkLicense();
        assertTrue(registration.isDemo());
        assertEquals(12, registration.getLicense().getProductCode());
        assertEquals(registration.getLicense().getExpirationDate(), registration.getExpirationDate());
        assertTrue(registration.getExpirationDate() > System.currentTimeMillis());
        assertTrue(registration.getLicenseInfo().contains("Type: Demo"));

        // A stored error stands until the company name or key changes.
        InvalidLicenseException refusal = new InvalidLicenseException("refused", "KEY-1", "Acme");
        registration.storeLicenseError(refusal);
        assertSame(refusal, assertThrows(InvalidLicenseException.class, registration::checkLicense));
        // Setting the same name and key returns false and keeps the stored error; other values
        // return true and clear it.
        assertFalse(registration.setInfo("Acme", "KEY-1"));
        assertSame(refusal, assertThrows(InvalidLicenseException.class, registration::checkLicense));
        assertTrue(registration.setInfo("", ""));
        registration.checkLicense();

        Registration expired = new Registration((byte) 3, (byte) 0, "3.1", (short) 12, (Date) null, null);
        // A negative demo timeout makes the demo count as already expired.
        expired.setDemoTimeoutMillis(-1);
        assertTrue(assertThrows(ExpiredLicenseException.class, expired::checkLicense).getMessage().contains("DEMO mode expired"));

        // The demo licence is made for product code 13, while this registration expects 12.
        Registration otherProduct = new Registration((byte) 3, (byte) 0, "3.1", (short) 12, (Date) null, null) {
            @Override
            protected License createDemoLicense() {
                return new License(License.DEMO, (short) 13, (short) 3, (byte) 0, 0, Long.MAX_VALUE, 0, null, null);
            }
        };
        assertTrue(assertThrows(InvalidLicenseException.class, otherProduct::checkLicense).getMessage().contains("different product"));
    }
}
