/*
 * Runs WurflVerifier.verify over small files in one temporary folder, passing a file name and a
 * folder path. In the cases here a file passes when its last_updated tag holds a month-name date
 * on one line and the file ends with the closing tag of its root, whether that root is wurfl or
 * wurfl_patch. A missing file yields false rather than an exception.
 */
package com.elvomex.license.devicelib.verifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WurflVerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call creates its file in the same temporary root, so the folder it returns is the same
     * for each file within a test.
     */
    private String write(String name, String content) throws IOException {
        File file = tmp.newFile(name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(content);
        }
        return file.getParent();
    }

    @Test
    public void acceptsBaseAndPatchFiles() throws IOException {
        String folder = write("wurfl.xml", "<wurfl>\n<last_updated>Dec 1, 2026</last_updated>\n<devices/>\n</wurfl>\n");
        write("wurfl_patch.xml", "<wurfl_patch>\n<last_updated>Jan 15, 2026</last_updated>\n</wurfl_patch>\n");

        assertTrue(new WurflVerifier().verify("wurfl.xml", folder));
        assertTrue(new WurflVerifier().verify("wurfl_patch.xml", folder));
    }

    @Test
    public void rejectsBadDateMissingTagAndMissingFile() throws IOException {
        String folder = write("bad_date.xml", "<wurfl>\n<last_updated>2026-12-01</last_updated>\n</wurfl>\n");
        // This is the only case whose root element is never closed; its date is in the accepted
        // form.
        write("no_tag.xml", "<wurfl>\n<last_updated>Dec 1, 2026</last_updated>\n<devices/>\n");
        write("open_date.xml", "<wurfl>\n<last_updated>Dec 1, 2026\n</last_updated>\n</wurfl>\n");

        assertFalse(new WurflVerifier().verify("bad_date.xml", folder));
        assertFalse(new WurflVerifier().verify("no_tag.xml", folder));
        assertFalse(new WurflVerifier().verify("open_date.xml", folder));
        assertFalse(new WurflVerifier().verify("missing.xml", folder));
    }
}
