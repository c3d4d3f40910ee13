package com.nortetix.fmkit;

import java.util.Date;

/**
 * The version of a plug-in: the major version its licences are checked against, the oldest major
 * version whose licences it still accepts, the version name shown to users and the major release date.
 */
public class VersionInfo {
    /**
     * A byte, so version numbers range up to 127.
     */
    public final byte licenseVersion;
    public final byte minimumLicenseVersion;
    public final String stringVersion;
    /**
     * The caller's Date is kept as given, so changing it later changes this version.
     */
    public final Date majorReleaseDate;

    public VersionInfo(byte licenseVersion, byte minimumLicenseVersion, String stringVersion, Date majorReleaseDate) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }
}
