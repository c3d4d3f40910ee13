package com.nortetix.license.client;

/**
 * Thrown when a licence, or the demo period, has expired, or the licence does not cover this release.
 */
public class ExpiredLicenseException extends InvalidLicenseException {
    /**
     * @param message The reason
     * @param encryptedKey The expired licence's key, or {@code null} for a demo licence
     */
    public ExpiredLicenseException(String message, String encryptedKey) {
        // Only the key is kept, so getLicensedTo returns null for this exception.
        super(message, encryptedKey);
    }
}
