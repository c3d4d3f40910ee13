package com.nortetix.license.client;

/**
 * Thrown by {@link LicenseConflictChecker#checkForConflicts()} when another copy on the network uses the
 * same licence.
 */
public class LicenseConflictException extends Exception {
    /**
     * Carries only a message. The conflicting address goes to the checker's listener.
     */
    public LicenseConflictException(String message) {
        super(message);
    }
}
