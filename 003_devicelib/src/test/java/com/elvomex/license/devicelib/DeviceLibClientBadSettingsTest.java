/*
 * Starts the client twice in one test: first with a settings path that does not exist, which
 * getInstance reports as an IllegalStateException naming the path, then with settings and a
 * licence that do load. The second start is expected to succeed, so a failed start must not block
 * a later call. The listing then shows that, with no local patch or sort-order pattern set, only
 * files matching the allowed pattern are returned.
 */
package com.elvomex.license.devicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client started with a settings file that can't be read, then with one that leaves out the
 * local patch pattern and the sort order.
 */
public class DeviceLibClientBadSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unreadableSettingsStopTheStartAndAbsentPatternsMatchNothing() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.properties").getPath();
        System.setProperty("mt-devicelib-client-config-file", missing);
        Exception e = assertThrows(IllegalStateException.class, DeviceLibClient::getInstance);
        assertEquals("Could not load settings file [" + missing + "].", e.getMessage());

        System.setProperty("mt-devicelib-client-config-file", DeviceLibClientTest.write(tmp.getRoot(), "settings.properties",
                "mt-devicelib-client-allowed-files-regex=wurfl.*\\\\.xml\n"
                + "mt-devicelib-service-url=http://localhost:9/test-devicelib\n").getPath());
        // The licence has no Licensee line; loading it is enough for the client to start.
        System.setProperty("frame-license-file", DeviceLibClientTest.write(tmp.getRoot(), "licence.properties",
                "Mode=DEMO\nExpires=20991231\nNumSites=1\nLicense=" + Base64.getEncoder().encodeToString(new byte[68])).getPath());
        File folder = tmp.newFolder("devicelib");
        DeviceLibClientTest.write(folder, "wurfl.xml", "");
        DeviceLibClientTest.write(folder, "local_patch.xml", "");

        // local_patch.xml fails the allowed pattern and no local pattern is set, so only wurfl.xml
        // is listed.
        assertEquals(Arrays.asList("wurfl.xml"), DeviceLibClient.getInstance().getFilenames(folder.getPath()));
    }
}
