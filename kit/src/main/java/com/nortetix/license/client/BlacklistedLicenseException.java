package com.nortetix.license.client;

/**
 * Thrown when a licence has been deactivated.
 */
public class BlacklistedLicenseException extends InvalidLicenseException {
    public BlacklistedLicenseException(String message, License license) {
        // The whole licence is passed, so its key and company name travel with the exception.
        super(message, license);
    }
}
