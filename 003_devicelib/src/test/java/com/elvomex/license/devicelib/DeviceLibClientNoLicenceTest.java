package com.elvomex.license.devicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The client built from the shipped settings.properties, with no licence file to be found.
 */
public class DeviceLibClientNoLicenceTest {

    @Test
    public void startFailsWithoutLicence() {
        System.setProperty("frame-license-file", "no-such-license.properties");

        Exception e = assertThrows(Exception.class, DeviceLibClient::getInstance);
        assertEquals("Could not load Elvomex license. Quitting the update process.", e.getMessage());
    }
}
