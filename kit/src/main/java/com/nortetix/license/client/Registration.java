package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a product registration (license key and company name) and validates its license.
 */
public class Registration implements Serializable {
    private static final Logger log                     = Logger.getLogger(Registration.class.getName());
    /**
     * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
     */
    private static final long   DEMO_TIMEOUT_MILLIS    = 7200000; // 2 hours
    private static final String INIT_TIME               = "initTime";

    private final byte majorVersion;
    private final byte  minimumMajorVersion;
    private final short             storeNumber;
    private final Date                 majorReleaseDate;
    private final Date                 buildDate;
    private final String               versionName;

    private       String               licenseKey;
    private String companyName;
    private License cachedLicense;
    private long                     expirationDate             = 0L;
    private boolean                  requireLicenseKey          = false;
    private boolean portfolioAllowed = true;
    private boolean                  fbaPortfolioAllowed        = true;
    private InvalidLicenseException storedLicenseError;
    private boolean networkLicenseCheckRequired = true;
    /**
     * Changing this affects the demo expiration only before the first demo check sets
     * expirationDate.
     */
    private long demoTimeoutMillis = DEMO_TIMEOUT_MILLIS;

    /**
     * Constructs a new registration for the given product version.
     *
     * @param majorVersion      Major version number of the product. Must be greater than zero, and at most 127.
     * @param minimumMajorVersion Minimum acceptable version to associate the registration with (typically returned by
     *                          {@link DeploymentInfo#getMinimumMajorVersion()}; {@code majorVersion} will be used if
     *                            this parameter is 0 or less)
     * @param versionName The version name that the registration object is being created for; see the
     *                          documentation for {@link DeploymentInfo#getVersion()}
     * @param storeNumber       The product code. Between 1 and 32767.
     * @param majorReleaseDate  The 'major version' date. See {@link DeploymentInfo#getMajorReleaseDate()}
     * @param buildDate The build date (see {@link DeploymentInfo#getLicenseCutoffDate()})
     * @throws IllegalArgumentException if any parameter is out of range.
     */
    public Registration(byte majorVersion, byte minimumMajorVersion, String versionName, short storeNumber, Date majorReleaseDate, Date buildDate) {
        // Zero and negative product codes are rejected here; the upper bound below equals
        // Short.MAX_VALUE, the largest value a short can hold.
        if (storeNumber <= 0) {
            throw new IllegalArgumentException("storeNumber must be greater than zero."); //NON-NLS
        }

        // A byte cannot exceed 127, so this positivity test is the effective constraint on
        // majorVersion.
        if (majorVersion <= 0) {
            throw new IllegalArgumentException("majorVersion must be greater than zero."); //NON-NLS
        }

        if (storeNumber > 32767) {
            throw new IllegalArgumentException("productCode parameter must be between 0 and 32767"); //NON-NLS
        }

        if (majorVersion > 127) {
            throw new IllegalArgumentException("majorVersion parameter must be between 0 and 127"); //NON-NLS
        }

        this.majorVersion        = majorVersion;
        this.minimumMajorVersion = minimumMajorVersion;
        this.versionName         = versionName;
        this.storeNumber                = storeNumber;
        this.majorReleaseDate    = majorReleaseDate;
        this.buildDate = buildDate;
    }

    /**
     * Constructs a new registration for the given product version.
     *
     * @param majorVersion      Major version number of the product. Must be greater than zero, and at most 127.
     * @param minimumMajorVersion Minimum acceptable version to associate the registration with (typically returned by
     *                          {@link DeploymentInfo#getMinimumMajorVersion()}; {@code majorVersion} will be used if
     *                            this parameter is 0 or less)
     * @param versionName The version name that the registration object is being created for; see the
     *                          documentation for {@link DeploymentInfo#getVersion()}
     * @param storeNumber       The product code. Between 1 and 32767.
     * @param majorReleaseDate  The 'major version' date in US short date format. See {@link DeploymentInfo#getMajorReleaseDate()}
     * @param buildDate (see {@link DeploymentInfo#getLicenseCutoffDate()}) of the particular plug-in that will be checking the license
     * @throws IllegalArgumentException if any parameter is out of range.
     */
    public Registration(byte majorVersion, byte minimumMajorVersion, String versionName, short storeNumber, String majorReleaseDate, Date buildDate) {
        // The string is parsed with the US SHORT pattern (month/day/two-digit year). A
        // ParseException is rethrown unchecked, so bad input fails the constructor call.
        this( majorVersion,  minimumMajorVersion,  versionName, storeNumber,  dateFor(majorReleaseDate),  buildDate);
    }

    /**
     * Constructs a {@code Registration} object from the major version of the given deployment info
     * @param instance The deployment info
     */
    public Registration(DeploymentInfo instance) {
        // byteValue truncates silently: a major version of 200 becomes -56, which the majorVersion
        // check then rejects.
        this(
            instance.getMajorVersion().byteValue(),
            instance.getMinimumMajorVersion(),
            instance.getVersion(),
            instance.getStoreNumber(),
            instance.getMajorReleaseDate(),
            instance.getLicenseCutoffDate()
        );
    }

    private static Date dateFor(String majorReleaseDate) {
        try {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets registration info. If the values equal the current values, or equal those of a stored license error,
     * this method is a no-op and returns {@code false}. Otherwise the values are stored, {@code true} is returned,
     * and {@link #checkLicense()} should be called.
     *
     * @param registeredTo  The name of the company.
     * @param licenseKey License key
     * @return indication of whether any parameter was changed.
     */
    public boolean setInfo(String registeredTo, String licenseKey) {
        synchronized (this) {
            // A pair that already produced a stored error is ignored, so callers do not
            // re-validate a pair that is known to be bad. A null registeredTo throws
            // NullPointerException here.
            if (this.storedLicenseError != null) {
                if (registeredTo.equals(this.storedLicenseError.getLicensedTo())
                        &&
                    licenseKey.equals(this.storedLicenseError.getLicenseKey())
                ) {
                    return false;
                }
            }

            boolean updated = true;
            // The pair counts as unchanged only when both current values are non-null and equal; a
            // null current value always counts as a change.
            if (this.companyName != null && this.companyName.equals(registeredTo) && this.licenseKey != null && this.licenseKey.equals(licenseKey)) {
                updated = false;
            }

            if (updated) {
                // Each setter clears cachedLicense and storedLicenseError, so the next
                // checkLicense builds a new License from these values.
                setCompanyName(registeredTo);
                setLicenseKey(licenseKey);
            }
            return updated;
        }
    }

    public String getCompanyName() {
        return companyName;
    }

    /** Location to store company name. Should typically be called from within {@link #setInfo(String, String)}. */
    public void setCompanyName(String companyName) {
        this.companyName  = companyName;
        // Dropping the cached license forces checkLicense to re-create it. Only the error field is
        // cleared under the lock.
        this.cachedLicense = null;
        synchronized (this) {
            this.storedLicenseError = null;
        }
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /** Location to store license key. Should typically be called from within {@link #setInfo(String, String)}. */
    public void setLicenseKey(String key) {
        this.licenseKey    = key;
        this.cachedLicense = null;
        synchronized (this) {
            this.storedLicenseError = null;
        }
    }

    /**
     * The major version number of the deployment for which this registration was made. Corresponds to versions referenced
     * by {@link DeploymentInfo#getMajorVersion()}
     * @return The version number
     */
    public byte getMajorVersion() {
        return majorVersion;
    }

    public Date getMajorReleaseDate() {
        return majorReleaseDate;
    }

    public Date getBuildDate() { return buildDate;}

    /**
     * Returns the product code. Returned value will be greater than 0, and less than 32768.
     */
    public short getStoreNumber() {
        return storeNumber;
    }

    /** Returns the version name, e.g. from {@link DeploymentInfo#getVersion()} */
    public String getVersionName() {
        return versionName;
    }

    public long getDemoTimeoutMillis() {
        return demoTimeoutMillis;
    }

    public void setDemoTimeoutMillis(long demoTimeoutMillis) {
        this.demoTimeoutMillis = demoTimeoutMillis;
    }

    /**
     * Checks the stored license key and company name. Throws {@link InvalidLicenseException} on failure. The license
     * object is created only once until the key or company name changes.
     *
     * @throws InvalidLicenseException when the license is not valid
     */
    public void checkLicense() throws InvalidLicenseException {
        synchronized (this) {
            // A stored error is rethrown as the same instance before any key is examined.
            if (storedLicenseError != null) {
                throw storedLicenseError;
            }
        }

        String licenseKey = getLicenseKey();
        String companyName = getCompanyName();

        // Check for "must specify a key"
        if ((licenseKey == null || licenseKey.length() == 0) && requireLicenseKey) {
            throw new InvalidLicenseException("This product must be registered with a valid license key." , licenseKey);
        }

        if (cachedLicense == null) {
            // Demo mode needs both values empty; a company name with an empty key goes to
            // createLicense and is validated as a real key.
            if ((licenseKey == null || licenseKey.length() == 0) && (companyName == null || companyName.length() == 0)) {
                // demo mode
                cachedLicense = createDemoLicense();
            } else {
                cachedLicense = createLicense(licenseKey, companyName);
            }
            if (cachedLicense.getVariant() == License.DEMO) {
                log.info("Registered successfully with demo license; will run for two hours after launch. (Registration object " + System.identityHashCode(this) + ")");
                // Set this only once
                if (getExpirationDate() == 0) {
                    setExpirationDate(getInitTime() + getDemoTimeoutMillis());
                    log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
                }

                if (cachedLicense.getExpirationDate() < getExpirationDate()) {
                    setExpirationDate(cachedLicense.getExpirationDate());
                }
            } else {
                log.fine("Registered successfully.");
                // A real license replaces any demo deadline with its own expiration.
                setExpirationDate(cachedLicense.getExpirationDate());
            }
        }

        // Expiry is evaluated on every call against the stored deadline, so a cached demo expires
        // without the license being rebuilt.
        boolean isExpired = System.currentTimeMillis() > this.expirationDate;
        // A demo whose clock reads earlier than the init time is treated as expired as well.
        isExpired = isExpired || ((cachedLicense.getVariant() == License.DEMO) && (System.currentTimeMillis() < getInitTime())) ;

        // Portfolio licenses take only this branch of the chain. They skip the product code,
        // minimum version and expiry tests, but still face the release-date and blacklist checks
        // below.
        if (cachedLicense.isPortfolio()) {
            // variant 5 is the FBA Portfolio variant
            if (cachedLicense.getVariant() == 5 && !isFbaPortfolioAllowed()) {
                throw new InvalidLicenseException("This product is not covered by the FBA Portfolio license.", cachedLicense);
            } else if (cachedLicense.getVariant() != 5 && !isPortfolioAllowed()) {
                throw new InvalidLicenseException("This product is not covered by the Example Vendor Portfolio license.", cachedLicense);
            } else if (cachedLicense.getVariant() == License.DEMO) {
                throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants", cachedLicense);
            } else if (cachedLicense.getVersion() != 1) {
                throw new InvalidLicenseException(
                    "This Portfolio license has an embedded version of '" + cachedLicense.getVersion() + "'; version must be '1' for Portfolio licenses.",
                    cachedLicense
                );
            }
        } else if (storeNumber != cachedLicense.getProductCode()) {
            throw new InvalidLicenseException(
                "License key provided is for a different product (expected " + storeNumber + "; found " + cachedLicense.getProductCode() + ")",
                licenseKey,
                companyName
            );
        } else if (cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < getMinimumMajorVersion()) {
            throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);
		} else if (isExpired) {
			if (cachedLicense.getVariant() == License.DEMO) {
				throw new ExpiredLicenseException("DEMO mode expired! (" + storeNumber + ") You can continue to run in demo mode by restarting FileMaker, or you can register with a valid license key from http://www.vendor.example.", cachedLicense.getEncryptedKey());
			} else {
				throw new ExpiredLicenseException("This license key expired on " + new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
			}
		}
        final Date buildDate = this.buildDate;

        // A maxReleaseDate of 0 means no cap, and a null build date skips the test. Both sides are
        // compared in epoch milliseconds.
        if (buildDate != null && cachedLicense.getMaxReleaseDate() != 0 && (buildDate.getTime() > cachedLicense.getMaxReleaseDate())) {
            final DateFormat df = DateFormat.getDateInstance();
            throw new ExpiredLicenseException(
                "Your license covers products released up to " +
                    df.format(new Date(cachedLicense.getMaxReleaseDate())) +
                    ", but the release date is " +
                    df.format(buildDate) +
                    ". Renew your license at http://vendor.example/renew",
                cachedLicense.getEncryptedKey()
            );
        }

        // We only want to do the blacklist check if the license isn't already invalid.
        if (cachedLicense.getVariant() == License.BLACKLISTED) {
            throw new BlacklistedLicenseException("This license has been deactivated.", cachedLicense);
        }
    }

    /**
     * Factory method for creating a license. Called when a license key or company name is available.
     * @param licenseKey The key
     * @param companyName The registered company name
     * @return The license
     * @throws InvalidLicenseException if the {@link License} constructor throws an exception (generally for an invalid license)
     * @see #createDemoLicense()
     */
    protected License createLicense(String licenseKey, String companyName) throws InvalidLicenseException  {
        return new License(licenseKey, companyName);
    }

    /**
     * Generates a demo license; called during {@link #checkLicense()}
     * @return The demo license
     */
    protected License createDemoLicense() {
        long initTime = getInitTime();
        // The demo window uses the same JVM-wide init time as the deadline in checkLicense, so
        // both agree unless demoTimeoutMillis changed in between.
        return new License(License.DEMO, storeNumber, (short)majorVersion, (byte)0, initTime, initTime + getDemoTimeoutMillis(), Long.MAX_VALUE, null, null);
    }

    /**
     * Returns the system property key used for storing the init time (in milliseconds) for the first run.
     * @return The property key
     */
    private String initTimePrefKey() {
        // The key has no separator, e.g. "com.nortetix.license.client.RegistrationinitTime". It is
        // shared by every Registration in the JVM, so all demos count from the first call, and a
        // restart starts a new window.
        return Registration.class.getName() + INIT_TIME;
    }

    /**
     * Returns the time of the first request in this JVM, storing the current time as a system property if none is
     * stored yet.
     * @return The init time in milliseconds
     */
    private long getInitTime() {
    	final Properties p = System.getProperties();
        // The cast expects the Long stored below. A String under the same key, such as one set
        // with -D, throws ClassCastException.
        final Long initTime = (Long) p.get(initTimePrefKey());
        if (initTime == null) {
			final long currentTimeMillis = System.currentTimeMillis();
			p.put(initTimePrefKey(), currentTimeMillis);
			return currentTimeMillis;
		}
        return initTime;
    }

    /**
     * Returns the user-friendly string representing license data, or the error message if the license is invalid.
     * @return The user-friendly string for the current license data.
     */
    public final String getLicenseInfo() {
        try {
            checkLicense();
            // A successful checkLicense leaves cachedLicense non-null.
            return getLicenseInfo(cachedLicense, expirationDate);
        } catch (InvalidLicenseException e) {
            log.log(Level.WARNING, "Invalid license", e);
            return e.getMessage();
        }
    }

    /**
     * Returns the user-friendly string for a given license object. Generates a summary of the license based on the major
     * version, the license type, the person the license is registered to, and the license's expiration date.
     *
     * @param license the license
     * @param expirationDate  the expiration date of the license
     * @return The user-friendly string for the given license.
     *
     * @see DateFormat
     */
    public String getLicenseInfo(License license, long expirationDate) {
        final StringBuilder result = new StringBuilder();
        result.append("Major Version: ").append(getMajorVersion()).append(StringUtils.CR); //NON-NLS

        result.append("Type: ").append(license.getVariantName()).append(StringUtils.CR); //NON-NLS
        result.append("Registered To: ").append(license.getRegisteredTo()).append(StringUtils.CR); //NON-NLS

        // Long.MAX_VALUE stands for no expiry, so the expiration line is omitted.
        if (expirationDate != Long.MAX_VALUE) {
            final String expirationLabel = license.isPortfolio()
                    ? "Portfolio renewal date: " //NON-NLS
                    : "Expires on: "; //NON-NLS

            result.append(expirationLabel)
                    .append(DateFormat.getDateTimeInstance().format(new Date(expirationDate)))
                    .append(StringUtils.CR);
        }

        return result.toString();
    }

    /**
     * Returns the cached license, checking the license first if none is cached.
     *
     * @return the cached license object, <code>null</code> if no license could be created
     */
    public License getLicense() {
        // cachedLicense is assigned before the validity tests throw, so a non-null return does not
        // mean the license passed.
        if (cachedLicense == null) {
            try {
                checkLicense();
            } catch (InvalidLicenseException e) {
                log.log(Level.WARNING, "License is invalid: ", e);
            }
        }
        return cachedLicense;
    }

    /**
     * The expiration time of the license
     *
     * @return expirationDate
     */
    public long getExpirationDate() { return expirationDate; }

    /**
     * The absolute expiration time (in milliseconds since midnight GMT, January 1, 1970) of the license
     *
     * @param expirationDate The expiration date
     */
    private void setExpirationDate(long expirationDate) { this.expirationDate = expirationDate; }

    /**
     * Whether a key is absolutely required. If a key is required, a key must be passed in during the call to {@link
     * Registration#setInfo(String, String)}.
     *
     * @return requireLicenseKey in the current instance
     */
    public boolean isRequireLicenseKey() { return this.requireLicenseKey; }

    /**
     * Set whether a license key is always required.
     *
     * @param requireLicenseKey set the current instance's requireLicenseKey field
     */
    public void setRequireLicenseKey(boolean requireLicenseKey) {
        this.requireLicenseKey = requireLicenseKey;
    }

    /**
     * @return whether this product is allowed by the vendor Portfolio
     */
    private boolean isPortfolioAllowed() {
        return portfolioAllowed;
    }

    /**
     * Set the vendor Portfolio entitlements.
     *
     * @param portfolioAllowed whether this product is covered by the vendor Portfolio. If {@code true}, Portfolio
     *                         licenses will be considered valid. If instead {@code false}, Portfolio licenses will be
     *                         rejected, requiring the use of a valid site/standard license key. Default
     *                         is {@code true}.
     */
    public void setPortfolioAllowed(boolean portfolioAllowed) {
        this.portfolioAllowed = portfolioAllowed;
    }

    /**
     * @return whether this product is allowed by the FBA portfolio
     */
    public boolean isFbaPortfolioAllowed() {
        return fbaPortfolioAllowed;
    }

    public void setFbaPortfolioAllowed(boolean fbaPortfolioAllowed) {
        this.fbaPortfolioAllowed = fbaPortfolioAllowed;
    }

    /**
     * Remembers a license check error received elsewhere. When {@link #checkLicense()} is called after this method,
     * the method will short-circuit and throw the given exception.
     *
     * @param invalidLicenseException A failed license check exception, or {@code null} to clear the stored error
     */
    public synchronized void storeLicenseError(@Nullable InvalidLicenseException invalidLicenseException) {
        this.storedLicenseError = invalidLicenseException;
    }

    /**
     * Returns whether the current license is a demo license.
     * @return boolean indicating whether demo mode is active.
     */
    public boolean isDemo() {
        // This returns false until a license has been created by checkLicense or getLicense.
        return cachedLicense != null && cachedLicense.getVariant() == License.DEMO;
    }

    /**
     * Cached license, expiration, build date, demo timeout and stored error are left out, matching
     * hashCode. minimumMajorVersion is compared raw, so 0 and an explicit value equal to
     * majorVersion differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        Registration that = (Registration) o;

        if (fbaPortfolioAllowed != that.fbaPortfolioAllowed) return false;
        if (majorVersion != that.majorVersion) return false;
        if (minimumMajorVersion != that.minimumMajorVersion) return false;
        if (networkLicenseCheckRequired != that.networkLicenseCheckRequired) return false;
        if (portfolioAllowed != that.portfolioAllowed) return false;
        if (requireLicenseKey != that.requireLicenseKey) return false;
        if (storeNumber != that.storeNumber) return false;
        if (companyName != null ? !companyName.equals(that.companyName) : that.companyName != null) return false;
        if (licenseKey != null ? !licenseKey.equals(that.licenseKey) : that.licenseKey != null) return false;
        if (majorReleaseDate != null ? !majorReleaseDate.equals(that.majorReleaseDate) : that.majorReleaseDate != null)
            return false;
        if (versionName != null ? !versionName.equals(that.versionName) : that.versionName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) majorVersion;
        result = 31 * result + (int) minimumMajorVersion;
        result = 31 * result + (int) storeNumber;
        result = 31 * result + (majorReleaseDate != null ? majorReleaseDate.hashCode() : 0);
        result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
        result = 31 * result + (licenseKey != null ? licenseKey.hashCode() : 0);
        result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
        result = 31 * result + (requireLicenseKey ? 1 : 0);
        result = 31 * result + (portfolioAllowed ? 1 : 0);
        result = 31 * result + (fbaPortfolioAllowed ? 1 : 0);
        result = 31 * result + (networkLicenseCheckRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Registration{" +
                "storeNumber=" + storeNumber +
                ", majorVersion=" + majorVersion +
                ", versionName='" + versionName + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }

    /**
     * Whether a network license check is required.
     * @return value of the networkLicenseCheckRequired variable
     */
    public boolean isNetworkLicenseCheckRequired() {
        return networkLicenseCheckRequired;
    }

    /**
     * Set whether a network license check is required.
     *
     * @param networkLicenseCheckRequired set the current instance's networkLicenseCheckRequired field
     */
    public void setNetworkLicenseCheckRequired(boolean networkLicenseCheckRequired) {
        this.networkLicenseCheckRequired = networkLicenseCheckRequired;
    }

    public byte getMinimumMajorVersion() {
        // A minimum of 0 or less falls back to the major version, e.g. (majorVersion 5, minimum 0)
        // gives 5.
        return minimumMajorVersion <= 0 ? majorVersion : minimumMajorVersion;
    }
}
