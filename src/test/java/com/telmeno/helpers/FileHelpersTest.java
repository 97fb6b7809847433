/*
 * Tests the file extension, name-filter, recursive-delete and zip helpers on real files inside a
 * JUnit temporary folder. The write helper creates a file whose content is its own name, making
 * any missing parent folders first. The entries helper reads a zip back and returns its entry
 * names sorted, so the assertions do not depend on the order the zip helpers write entries in.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File and zip helpers. */
public class FileHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Nested names such as "sub/three.kml" need their parent folder made before the stream can
     * open the file.
     */
    private File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    /**
     * Entry names are sorted so that a list compare works whatever order the archive holds them
     * in.
     */
    private List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void fileUtilsGivesExtensionsFiltersAndDeletesTrees() throws Exception {
        // Only the text after the last dot counts, so "a/b.tar.gz" gives "gz" and not "tar.gz".
        assertEquals("gz", FileUtils.getFileExtension("a/b.tar.gz"));
        // A dot inside a folder name is not an extension: "a.v2/readme" has none and gives the
        // empty string.
        assertEquals("", FileUtils.getFileExtension("a.v2/readme"));

        File dir = tmp.newFolder("logs");
        write(dir, "one.kml");
        write(dir, "two.txt");
        write(dir, "sub/three.kml");
        // File.list only looks at direct children, so "sub/three.kml" is never offered to the
        // filter, and "two.txt" and the "sub" folder fail the ".kml" suffix.
        String[] kml = dir.list(new FileUtils(".kml"));
        assertArrayEquals(new String[]{"one.kml"}, kml);

        assertTrue(FileUtils.deletePath(dir.getPath()));
        assertFalse(dir.exists());
        // A second delete of a tree that is already gone reports false.
        assertFalse(FileUtils.deleteRecursively(dir));
    }

    @Test
    public void zipDirectoryKeepsRelativeNamesAndSkipsArchives() throws Exception {
        File dir = tmp.newFolder("src");
        write(dir, "a.txt");
        write(dir, "sub/b.txt");
        // The upper-case "old.ZIP" checks that archives are skipped whatever the case of their
        // extension.
        write(dir, "old.ZIP");
        File zip = new File(tmp.getRoot(), "out.zip");

        ZipUtils.zipDirectory(dir.getPath(), zip.getPath());

        // Entries are named relative to the zipped folder with "/" separators, and the archive
        // itself is left out.
        assertEquals(Arrays.asList("a.txt", "sub/b.txt"), entries(zip));
    }

    @Test
    public void zipFilesNamesEntriesFromTheLastSlash() throws Exception {
        File dir = tmp.newFolder("files");
        File log = write(dir, "log.txt");
        File archive = write(dir, "previous.zip");
        File zip = new File(tmp.getRoot(), "files.zip");

        ZipUtils.zipFiles(new ArrayList<>(Arrays.asList(log.getPath(), archive.getPath())), zip.getPath());

        // The entry name keeps the leading slash from the last "/" of the path, and "previous.zip"
        // is skipped.
        assertEquals(Collections.singletonList("/log.txt"), entries(zip));
    }
}
