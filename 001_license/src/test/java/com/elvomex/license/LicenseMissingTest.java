/*
 * Points the licence lookup at a file that does not exist and checks that License.getInstance
 * fails with an IOException naming every path it tried: the property's value first, then two fixed
 * names.
 */
package com.elvomex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class LicenseMissingTest {

    @Test
    public void noLicenceFileNamesTheCandidates() {
        System.setProperty("frame-license-file", "no-such-license.properties");

        Throwable e = assertThrows(IOException.class, License::getInstance);

        assertEquals("Could not load any license file "
                + "[no-such-license.properties, elvomex-license.properties, frame-license.properties]", e.getMessage());
    }
}
