/*
 * Covers DeviceLibClient and ConfigManager after settingsAndLicence has pointed both system
 * properties at files in a class-wide temporary folder. The tests read settings back, check the
 * page-impression guard, confirm that an update with a licence that is not valid leaves the folder
 * untouched, trace the file ordering and format a file time. Every test goes through the shared
 * getInstance entry points, so the properties must be set before the first call.
 */
package com.elvomex.license.devicelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvomex.license.devicelib.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client as a caller gets it, with settings from a file named by the system property and a
 * licence file that is not valid.
 */
public class DeviceLibClientTest {

    /**
     * Static and class-scoped so the settings and licence files outlive each test and stay
     * readable for every getInstance call in the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 bytes, replacing any existing file, and returns the file so callers can take
     * its path; the other client tests reuse it.
     */
    static File write(File folder, String name, String content) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @BeforeClass
    public static void settingsAndLicence() throws IOException {
        // Backslashes are halved twice: Java turns each four into two in the file, and reading the
        // settings turns two into one, leaving the regex wurfl.*\.xml, as
        // readsSettingsFromTheNamedFile shows for the sort order.
        System.setProperty("mt-devicelib-client-config-file", write(tmp.getRoot(), "test-settings.properties",
                "mt-devicelib-client-allowed-files-regex=wurfl.*\\\\.xml\n"
                + "mt-devicelib-client-local-patchfiles-regex=local.*\\\\.xml\n"
                + "mt-devicelib-client-sort-order-regex=wurfl\\\\.xml,wurfl_patch.*\\\\.xml\n"
                + "mt-devicelib-service-url=http://localhost:9/test-devicelib\n"
                + "mt-deviclib-client-server-error-timeout=1000\n"
                + "mt-deviclib-client-max-server-errors=2\n").getAbsolutePath());
        System.setProperty("frame-license-file", write(tmp.getRoot(), "test-license.properties",
                "Licensee=Test Caller\nMode=DEMO\nExpires=20991231\nNumSites=1\nLicense="
                + "bm90IGEgbGljZW5jZSBrZXk6IGl0cyBmaWVsZHMgbWF0Y2ggbm9uZSBvZiB0aG9zZSBpbiB0aGUgZmlsZSwgc28gaXQgaXMgbm90IHZhbGlk\n")
                .getAbsolutePath());
    }

    @Test
    public void readsSettingsFromTheNamedFile() {
        assertEquals("http://localhost:9/test-devicelib",
                ConfigManager.getInstance().getSetting(DeviceLibClientSettings.DEVICELIB_SERVICE_URL_SETTING));
        assertEquals("wurfl\\.xml,wurfl_patch.*\\.xml",
                ConfigManager.getInstance().getSetting(DeviceLibClientSettings.SORT_ORDER_REGEX_SETTING));
    }

    @Test
    public void refusesNegativePageImpressions() {
        Exception e = assertThrows(Exception.class, () -> DeviceLibClient.getInstance(-1));
        assertEquals("Page impressions cannot be less than zero", e.getMessage());
    }

    @Test
    public void updateIsDeniedWithoutValidLicence() throws Exception {
        File folder = tmp.newFolder("update", "devicelib-files");
        write(folder, "wurfl.xml", "<wurfl>\n<last_updated>Dec 1, 2026</last_updated>\n</wurfl>\n");

        // Without a valid licence the update returns false, and the two listings show nothing was
        // written beside or inside the folder.
        assertFalse(DeviceLibClient.getInstance().requestDevicelibUpdate(folder.getPath()));
        assertArrayEquals(new String[] {"devicelib-files"}, folder.getParentFile().list());
        assertArrayEquals(new String[] {"wurfl.xml"}, folder.list());
    }

    @Test
    public void listsFilesInSortOrderThenTheRest() throws Exception {
        File folder = tmp.newFolder("sorted");
        for (String name : new String[] {"local_patch.xml", "wurfl_extra.xml", "wurfl_patch_1.xml", "readme.txt", "wurfl.xml"}) {
            write(folder, name, "<wurfl/>\n");
        }
        DeviceLibClient client = DeviceLibClient.getInstance(5);

        // Files matching the sort-order patterns come first in pattern order, then other allowed
        // files, then local patch files; readme.txt matches no pattern and is left out.
        assertEquals(Arrays.asList("wurfl.xml", "wurfl_patch_1.xml", "wurfl_extra.xml", "local_patch.xml"),
                client.getFilenames(folder.getPath()));
        assertTrue(client.getFilenames(tmp.newFolder("empty").getPath()).isEmpty());
    }

    @Test
    public void timestampIsAnRfc1123Date() throws Exception {
        File file = write(tmp.getRoot(), "dated.xml", "<wurfl/>\n");
        // The millisecond value holds no fraction of a second, so a file system that keeps whole
        // seconds still yields the exact time asserted below, formatted in GMT.
        assertTrue(file.setLastModified(784111777000L));

        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DeviceLibClient.getInstance().getTimestamp("dated.xml", tmp.getRoot().getPath()));
    }
}
