/*
 * Contract for checking that a named file in a folder is valid.
 */
package com.elvomex.license.devicelib.verifier;

public interface DeviceLibVerifier {

    public boolean verify(String filename, String folder);
}
