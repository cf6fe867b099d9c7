package com.elvomex.license.devicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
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
        System.setProperty("mt-devicelib-client-config-file", new File(tmp.getRoot(), "missing.properties").getPath());
        Exception e = assertThrows(IllegalStateException.class, DeviceLibClient::getInstance);
        assertEquals("Could not load settings file [" + new File(tmp.getRoot(), "missing.properties").getPath() + "].", e.getMessage());

        File settings = tmp.newFile("settings.properties");
        Files.write(settings.toPath(), ("mt-devicelib-client-allowed-files-regex=wurfl.*\\\\.xml\n"
                + "mt-devicelib-service-url=http://localhost:9/test-devicelib\n").getBytes("UTF-8"));
        File licence = tmp.newFile("licence.properties");
        Files.write(licence.toPath(), ("Mode=DEMO\nExpires=20991231\nNumSites=1\nLicense="
                + Base64.getEncoder().encodeToString(new byte[68])).getBytes("UTF-8"));
        System.setProperty("mt-devicelib-client-config-file", settings.getPath());
        System.setProperty("frame-license-file", licence.getPath());
        File folder = tmp.newFolder("devicelib");
        new File(folder, "wurfl.xml").createNewFile();
        new File(folder, "local_patch.xml").createNewFile();

        assertEquals(Arrays.asList("wurfl.xml"), DeviceLibClient.getInstance().getFilenames(folder.getPath()));
    }
}
