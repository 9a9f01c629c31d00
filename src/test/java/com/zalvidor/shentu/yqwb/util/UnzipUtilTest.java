/*
 * Tests UnzipUtil.unZip on archives built in a temporary folder. With the third argument true,
 * entries land in a subfolder named after the zip without its extension. An entry whose path
 * climbs out of the target makes the call return false, and nothing is written outside.
 */
package com.zalvidor.shentu.yqwb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.yqwb.testutil.TestFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry's content is its own name, so reading an unpacked file shows which entry produced
     * it.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void unpacksIntoAFolderNamedAfterTheZip() throws Exception {
        File out = tmp.newFolder("out");
        assertTrue(UnzipUtil.unZip(zip("pack.zip", "a/b.txt").getPath(), out.getPath(), true));
        // For "pack.zip" and out, the entry a/b.txt must appear at out/pack/a/b.txt.
        assertEquals("a/b.txt", TestFiles.read(new File(out, "pack/a/b.txt")));
    }

    @Test
    public void refusesAnEntryThatLeavesTheTargetFolder() throws Exception {
        File out = tmp.newFolder("out");
        // The harmless entry comes first, so the false result comes from the escaping entry and
        // not from an empty archive.
        assertFalse(UnzipUtil.unZip(zip("evil.zip", "ok.txt", "../../escaped.txt").getPath(), out.getPath(), false));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        // From out, "../../escaped.txt" resolves to the parent of the temporary root. That folder
        // is checked here, and the line above checks the temporary root itself.
        assertFalse(new File(out.getParentFile().getParentFile(), "escaped.txt").exists());
    }
}
