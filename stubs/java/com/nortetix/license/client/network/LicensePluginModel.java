/*
 * Stand-in for the network licence service (com.nortetix.license.client.network.LicensePluginModel), which can't
 * be had here. It always refuses: checkLicense throws InvalidLicenseException, and registrationDidChange asks it,
 * so the caller stores the refusal on the registration.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;

public class LicensePluginModel {
    private final Registration registration;

    private LicensePluginModel(Registration registration) {
        this.registration = registration;
    }

    public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder settings) {
        return new LicensePluginModel(params.registration);
    }

    /** Asks the service about the changed registration. */
    public void registrationDidChange() throws InvalidLicenseException {
        checkLicense();
    }

    /** @throws InvalidLicenseException always: the network licence service can't be reached from here */
    public void checkLicense() throws InvalidLicenseException {
        throw new InvalidLicenseException("The network license service is not available, so this license cannot be confirmed.",
                registration.getLicenseKey(), registration.getCompanyName());
    }

    /** Nothing is open, so there is nothing to wait for. */
    public void close(long timeoutMillis) {
    }
}
