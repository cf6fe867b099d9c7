/*
 * Writes a licence file to a temporary folder, names it through the frame-license-file property
 * and reads it back through License.getInstance. The plain fields come back as written. An encoded
 * key that matches none of them leaves the licence not valid, and an expiry in the past marks it
 * expired.
 */
package com.elvomex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheLicenceFileNamedBySystemProperty() throws Exception {
        File file = tmp.newFile("test-license.properties");
        Files.write(file.toPath(), ("Licensee=Test Caller\nMode=PROD\nExpires=20200131\nNumSites=3\n"
                + "License=" + LicenseParserTest.encode("a licence whose fields match none of those in the file, so it is never valid")).getBytes());
        System.setProperty("frame-license-file", file.getAbsolutePath());

        License license = License.getInstance();

        assertEquals("Test Caller", license.getLicensee());
        assertEquals("PROD", license.getMode());
        assertEquals(Integer.valueOf(3), license.getNumSites());
        // Expires is read as year, month and day digits; Calendar months count from zero, so
        // January is compared through the constant rather than as 1.
        assertEquals(2020, license.getExpiryDate().get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, license.getExpiryDate().get(Calendar.MONTH));
        assertFalse(license.isValid());
        assertTrue(license.isExpired());
    }
}
