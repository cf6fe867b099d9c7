/*
 * Checks LicenseParser.parse against property sets built by props, whose License value is Base64
 * text made by encode. A licence whose encoded fields disagree with the plain fields still parses
 * but is reported not valid. A missing License entry or a wrong digest makes parse throw, with the
 * file name in the message.
 */
package com.elvomex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class LicenseParserTest {

    private static final String INVALID = "The license file [test.properties] is invalid. Contact <support@northwind.example>";

    /**
     * getBytes with no charset uses the platform default, so only ASCII text gives the same
     * encoding on every machine; the tests pass ASCII only.
     */
    static String encode(String decoded) {
        return new String(Base64.encodeBase64(decoded.getBytes()));
    }

    private static Properties props(String mode, String expires, String numSites, String license) {
        Properties p = new Properties();
        p.setProperty("Licensee", "Test Caller");
        p.setProperty("Mode", mode);
        p.setProperty("Expires", expires);
        p.setProperty("NumSites", numSites);
        if (license != null) {
            p.setProperty("License", license);
        }
        return p;
    }

    @Test
    public void fieldsThatDontMatchTheEncodedLicenceAreNotValid() {
        // The encoded text says PROD and 5 sites against DEMO and 1 in the file; the returned info
        // keeps the file's values and is only flagged not valid.
        LicenseInfo info = new LicenseParser().parse(
                props("DEMO", "20991231", "1", encode("20991231PROD......000005" + "........................................................")),
                "test.properties");

        assertFalse(info.isValid());
        assertEquals("DEMO", info.getMode());
        assertEquals(Integer.valueOf(1), info.getNumSites());
    }

    @Test
    public void missingFieldOrWrongDigestIsInvalid() {
        LicenseParser parser = new LicenseParser();

        Exception missing = assertThrows(Exception.class,
                () -> parser.parse(props("DEMO", "20991231", "1", null), "test.properties"));
        assertEquals(INVALID, missing.getMessage());

        // expiry, mode and sites match the fields; the digest after position 68 does not
        String fields = "20991231" + "PROD" + "aaaaaa" + "000005" + "bbbbbb" + "cccccc" + "dddddddddddddddddddddddddddddddd";
        // The field text is 8+4+6+6+6+6+32 = 68 characters, so the appended text lands exactly
        // where the digest is read.
        Exception digest = assertThrows(Exception.class,
                () -> parser.parse(props("PROD", "20991231", "5", encode(fields + "not-the-digest")), "test.properties"));
        assertEquals(INVALID, digest.getMessage());
    }
}
