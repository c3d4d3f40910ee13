package com.nortetix.license.client;

/**
 * Thrown when a licence check fails. Carries the company name and licence key that failed, so that
 * {@link Registration#setInfo(String, String)} can tell the same pair from a new one.
 */
public class InvalidLicenseException extends Exception {
    private final String licensedTo;
    private final String licenseKey;

    /**
     * @param message The reason
     * @param license The licence that failed its check, or {@code null}
     */
    public InvalidLicenseException(String message, License license) {
        // With a null licence both key and company name are null. The key comes before the company
        // name in the three-argument constructor.
        this(message, license == null ? null : license.getEncryptedKey(), license == null ? null : license.getRegisteredTo());
    }

    public InvalidLicenseException(String message, String licenseKey) {
        // No company name is known here, so getLicensedTo returns null.
        this(message, licenseKey, null);
    }

    public InvalidLicenseException(String message, String licenseKey, String companyName) {
        super(message);
        this.licenseKey = licenseKey;
        this.licensedTo = companyName;
    }

    /** Returns the company name that failed, or {@code null} if none is known. */
    public String getLicensedTo() {
        return licensedTo;
    }

    /** Returns the licence key that failed, or {@code null} if none is known. */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Whether checking again after reloading the registration may succeed. This is {@code false}: the
     * same key and company name fail the same way.
     */
    public boolean isPossibleToRetry() {
        // Subclasses can override this with true for a failure that a later check may pass.
        return false;
    }
}
