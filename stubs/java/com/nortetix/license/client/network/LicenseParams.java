/*
 * Stand-in for the network licence service's client parameters (com.nortetix.license.client.network.LicenseParams),
 * which can't be had here. It keeps only the registration, which LicensePluginModel's refusal names.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

public class LicenseParams {
    final Registration registration;

    /**
     * The stand-in ignores all but the registration; the last two flags are not named by the caller.
     *
     * @param registration The registration to check
     * @param extraInfo Extra information sent with a check, or {@code null}
     * @param keepConnectionOpen Whether the connection to the service stays open between checks
     * @param fmEnvironment The FileMaker environment, as XML elements
     * @param maxDaysOffline How many days the licence may go unchecked
     * @param updateFromDatabaseOnEveryRequest Whether every check asks the service anew
     */
    public LicenseParams(Registration registration, String extraInfo, boolean keepConnectionOpen, String fmEnvironment, int maxDaysOffline,
                         boolean updateFromDatabaseOnEveryRequest, boolean flag7, boolean flag8) {
        this.registration = registration;
    }
}
