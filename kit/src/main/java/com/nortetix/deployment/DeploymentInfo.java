package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The deployment properties of a product: name, store number, versions and dates. They are read from the
 * resource {@code <SimpleClassName>.deployment.properties} beside the product's class, so classes sharing a
 * package each have their own. Dates are in US short date format (for example {@code 1/31/25}).
 */
public class DeploymentInfo {
    private final Properties properties;

    private DeploymentInfo(Properties properties) {
        this.properties = properties;
    }

    /**
     * Reads the deployment properties of the given class.
     *
     * @param aClass The product's class
     * @return The deployment info
     * @throws IllegalStateException if the class has no deployment properties, or they cannot be read
     */
    public static DeploymentInfo getForClass(Class<?> aClass) {
        // The name has no leading slash, so it is looked up in the class's own package; for
        // example, class Foo reads Foo.deployment.properties beside Foo.class.
        final String resource = aClass.getSimpleName() + ".deployment.properties";
        // A missing resource gives null, not an exception. try-with-resources does not close a
        // null stream, so the check below is reached.
        try (InputStream in = aClass.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(aClass.getName() + " has no " + resource);
            }
            final Properties properties = new Properties();
            properties.load(in);
            return new DeploymentInfo(properties);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource + " of " + aClass.getName(), e);
        }
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getShortName() {
        return properties.getProperty("shortName");
    }

    public String getProductCode() {
        return properties.getProperty("productCode");
    }

    /** Returns a one-line summary: the version name, major version and store number. */
    public String getSummary() {
        // Throws NumberFormatException if storeNumber or majorVersion is absent or not a number.
        return getVersion() + " (major version " + getMajorVersion() + ", store number " + getStoreNumber() + ")";
    }

    /** Returns the store number (the product code that licences name), between 1 and 32767. */
    public short getStoreNumber() {
        // Throws NumberFormatException if the property is absent or outside -32768..32767.
        return Short.parseShort(properties.getProperty("storeNumber"));
    }

    public Integer getMajorVersion() {
        // Throws NumberFormatException if the property is absent.
        return Integer.valueOf(properties.getProperty("majorVersion"));
    }

    /** Returns the oldest major version whose licences are accepted, or 0 if that is the major version. */
    public byte getMinimumMajorVersion() {
        // An absent property gives 0; a present one must fit in -128..127.
        return Byte.parseByte(properties.getProperty("minimumMajorVersion", "0"));
    }

    /** Returns the version name shown to users, such as {@code 1.0}. */
    public String getVersion() {
        return properties.getProperty("version");
    }

    /** Returns the date of the major version, or {@code null} if none is given. */
    public Date getMajorReleaseDate() {
        return date("majorReleaseDate");
    }

    /** Returns the build date that licences' release limits are checked against, or {@code null} if none is given. */
    public Date getLicenseCutoffDate() {
        return date("licenseCutoffDate");
    }

    private Date date(String key) {
        final String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }
        try {
            // The US short pattern is M/d/yy, so "1/31/25" is January 31 at midnight in the
            // default time zone. A two-digit year is placed within 80 years before and 20 after
            // the present.
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(value);
        } catch (ParseException e) {
            throw new IllegalStateException("Deployment property " + key + " is not a US short date: " + value, e);
        }
    }
}
