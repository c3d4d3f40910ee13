package com.nortetix.license.client;

import java.io.Serializable;

/**
 * A product licence: its variant, the product and major version it is for, its dates and whom it is
 * registered to. No licence key format is known to this build, so {@link #License(String, String)} refuses
 * every key; the only licences made are the demo licences of {@link Registration#createDemoLicense()}.
 */
public class License implements Serializable, Comparable<License> {
    /** The variant of a demo licence. */
    public static final byte DEMO = 0;
    /** The variant of a licence that has been deactivated. */
    public static final byte BLACKLISTED = -1;

    /**
     * All fields are final, so a licence does not change after it is constructed.
     */
    private final byte variant;
    private final short productCode;
    private final short version;
    private final byte portfolio;
    private final long issueDate;
    private final long expirationDate;
    private final long maxReleaseDate;
    private final String registeredTo;
    private final String encryptedKey;

    /**
     * Reads a licence from its key.
     *
     * @param licenseKey The licence key
     * @param companyName The company the key is registered to
     * @throws InvalidLicenseException always: no key format is known, so no key can be read
     */
    public License(String licenseKey, String companyName) throws InvalidLicenseException {
        throw new InvalidLicenseException("This license key cannot be accepted: no license key format is known to this build.", licenseKey, companyName);
    }

    /**
     * @param variant The variant, such as {@link #DEMO}
     * @param productCode The store number of the product the licence is for
     * @param version The major version the licence is for; 0 for any
     * @param portfolio Non-zero for a Portfolio licence
     * @param issueDate When the licence starts, in milliseconds since 1970
     * @param expirationDate When the licence ends, in milliseconds since 1970
     * @param maxReleaseDate The latest release date the licence covers, in milliseconds since 1970; 0 for no limit
     * @param registeredTo The company the licence is registered to, or {@code null}
     * @param encryptedKey The licence key, or {@code null}
     */
    public License(byte variant, short productCode, short version, byte portfolio, long issueDate, long expirationDate, long maxReleaseDate, String registeredTo, String encryptedKey) {
        this.variant = variant;
        this.productCode = productCode;
        this.version = version;
        this.portfolio = portfolio;
        this.issueDate = issueDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.registeredTo = registeredTo;
        this.encryptedKey = encryptedKey;
    }

    public byte getVariant() {
        return variant;
    }

    /** Returns the variant's name as shown to users. */
    public String getVariantName() {
        // Variants 5 and 8 have fixed names. Any other variant is named by isPortfolio or else by
        // its number, e.g. "Variant 3".
        switch (variant) {
            case DEMO: return "Demo";
            case BLACKLISTED: return "Deactivated";
            case 5: return "FBA Portfolio";
            case 8: return "Single-user";
            default: return isPortfolio() ? "Portfolio" : "Variant " + variant;
        }
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public boolean isPortfolio() {
        // Any non-zero portfolio byte, negative ones included, counts as a Portfolio licence.
        return portfolio != 0;
    }

    public short getVersion() {
        return version;
    }

    public short getProductCode() {
        return productCode;
    }

    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    /** Returns the order the licence was bought with; 0 for a licence not bought, such as a demo. */
    public int getOrderID() {
        return 0;
    }

    /** Orders licences by how long they run, then by when they start. */
    @Override
    public int compareTo(License other) {
        // Ascending order puts the licence that ends first at the start, and equal end dates fall
        // back to the earlier start. Two licences with the same dates compare as 0 even when they
        // differ otherwise, so a sorted set keeps only one of them.
        final int byExpiration = Long.compare(expirationDate, other.expirationDate);
        return byExpiration != 0 ? byExpiration : Long.compare(issueDate, other.issueDate);
    }
}
