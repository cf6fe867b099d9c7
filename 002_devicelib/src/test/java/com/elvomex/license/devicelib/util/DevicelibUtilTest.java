/*
 * Checks DevicelibUtil.calcMD5sum on a file holding the three bytes of "abc", expecting the
 * well-known MD5 of that text as 32 lowercase hex digits, and on a missing file, for which it
 * returns null instead of throwing.
 */
package com.elvomex.license.devicelib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DevicelibUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checksumsAFileInHex() throws IOException {
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());

        assertEquals("900150983cd24fb0d6963f7d28e17f72", new DevicelibUtil().calcMD5sum(file));
    }

    @Test
    public void unreadableFileHasNoChecksum() {
        assertNull(new DevicelibUtil().calcMD5sum(new File(tmp.getRoot(), "missing.txt")));
    }
}
