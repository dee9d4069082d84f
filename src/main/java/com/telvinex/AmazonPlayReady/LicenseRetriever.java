package com.telvinex.AmazonPlayReady;

/**
 * retrieves PlayReady licenses from a license server
 */
public interface LicenseRetriever {
    /**
     * @param prHeader the PlayReady protection header
     * @param licChlg  the license challenge
     * @return the license response, or null on failure
     */
    String acquireLicense(String prHeader, byte[] licChlg);

    /**
     * @return 0, or the error code of the last failure
     */
    int getErrorCode();

    /**
     * @return the error message of the last failure
     */
    String getErrorMessage();
}
