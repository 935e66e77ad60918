/*
 * Tests the Storage helpers: syncTree and copyStream copy through ".part" files and report stops
 * as strings or exceptions, deleteTree and human cover cleanup and size text, and isGameTree and
 * exportToTree work through document tree URIs. The tree tests use the ContentResolver of the
 * Robolectric application. They also use files written under the per-test "shared" folder, which
 * they expect to see through SharedStorageProvider tree URIs. Each test gets fresh folders from
 * the TemporaryFolder rule, so no state carries between tests.
 */
package com.ut2004.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.documents.SharedStorageProvider;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File shared;
    /**
     * Taken from the Robolectric application, so the tree tests resolve SharedStorageProvider URIs
     * in-process.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        shared = tmp.newFolder("shared");
        // Runs before every test with a new empty folder, so files a tree test writes under shared
        // start from nothing.
        Host.setUp(shared);
    }

    private static String read(File f) throws IOException {
        // Decodes with the platform charset, which is enough for the ASCII contents these tests
        // write.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void syncTreeAddsAndOverwritesButSkipsEqualSizes() throws Exception {
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        Host.write(src, "System/Core.u", "new!");
        Host.write(src, "System/User.ini", "longer");
        Host.write(src, "Maps/DM-1.ut2", "map");
        Host.write(dst, "System/Core.u", "old!");
        Host.write(dst, "System/User.ini", "short");
        List<long[]> progress = new ArrayList<>();
        assertNull(Storage.syncTree(src, dst, (done, total, copied, rel) ->
                progress.add(new long[] {done, total, copied})));
        assertEquals("old!", read(new File(dst, "System/Core.u")));
        assertEquals("longer", read(new File(dst, "System/User.ini")));
        assertEquals("map", read(new File(dst, "Maps/DM-1.ut2")));
        // Sizes are Core.u 4, User.ini 6 and DM-1.ut2 3, so total is 13. Core.u is skipped because
        // both sides are 4 bytes, leaving copied at 6 + 3 = 9. Done still reaches 13, so skipped
        // bytes count toward done.
        assertArrayEquals(new long[] {13, 13, 9}, progress.get(progress.size() - 1));

        File missing = new File(src, "none");
        // A missing source gives a message rather than null, and the progress callback may be
        // null.
        assertEquals("Nothing to copy at " + missing, Storage.syncTree(missing, dst, null));
    }

    @Test
    public void syncTreeReportsOutOfSpaceAndOtherStops() throws Exception {
        File src = tmp.newFolder("src");
        Host.write(src, "a.u", "aa");
        Host.write(src, "b.u", "bbbbbb");
        File full = tmp.newFolder("full");
        // The pre-made b.u.part links to /dev/full, so writing b.u fails with no space. a.u is
        // skipped because it is 2 bytes on both sides, which is why the expected count is 0 B.
        Files.createSymbolicLink(new File(full, "b.u.part").toPath(), Paths.get("/dev/full"));
        Host.write(full, "a.u", "xx");
        String error = Storage.syncTree(src, full, null);
        assertTrue(error, error.startsWith("Out of space after copying 0 B"));

        File blocked = tmp.newFolder("blocked");
        // A directory sits where b.u must go. The pattern allows any byte count because a.u may or
        // may not be copied first.
        Host.write(blocked, "b.u/kept", "file where a file should go");
        error = Storage.syncTree(src, blocked, null);
        assertTrue(error, error.matches("Stopped after \\d+ B copied \\(cannot replace .*b.u\\)"));
    }

    @Test
    public void copyStreamGoesThroughAPartSibling() throws Exception {
        File dst = new File(tmp.getRoot(), "Core.u");
        Storage.copyStream(new ByteArrayInputStream("data".getBytes()), dst);
        assertEquals("data", read(dst));
        // After a successful copy the .part sibling must be gone.
        assertFalse(new File(dst.getPath() + ".part").exists());

        File dir = tmp.newFolder("dir");
        Host.write(dir, "inside", "x");
        try {
            Storage.copyStream(new ByteArrayInputStream("data".getBytes()), dir);
            fail();
        } catch (IOException e) {
            // A non-empty directory at the target cannot be replaced, and the IOException names
            // that target.
            assertEquals("cannot replace " + dir, e.getMessage());
        }
        // The failed copy must still leave no .part file behind.
        assertFalse(new File(dir.getPath() + ".part").exists());
    }

    @Test
    public void deleteTreeRemovesEverything() throws Exception {
        File root = tmp.newFolder("root");
        Host.write(root, "a/b/c.u", "c");
        assertTrue(Storage.deleteTree(root));
        assertFalse(root.exists());
        // Deleting a tree that no longer exists still counts as success.
        assertTrue(Storage.deleteTree(root));
    }

    @Test
    public void humanSizesUseBinaryUnits() {
        // Negative sizes print "?". 1536 bytes is 1.5 KB but prints "2 KB", so KB values are
        // rounded to whole numbers. MB values keep one decimal and GB values keep two.
        assertEquals("?", Storage.human(-1));
        assertEquals("1023 B", Storage.human(1023));
        assertEquals("2 KB", Storage.human(1536));
        assertEquals("5.0 MB", Storage.human(5L << 20));
        assertEquals("3.00 GB", Storage.human(3L << 30));
    }

    @Test
    public void treeNamesMatchWhateverTheirCase() throws Exception {
        Host.write(shared, "lower/system/core.u", "core");
        // Only lowercase "system/core.u" exists, so the check must match names without regard to
        // case.
        assertTrue(Storage.isGameTree(cr, SharedStorageProvider.treeUri("lower")));
        new File(shared, "empty").mkdirs();
        assertFalse(Storage.isGameTree(cr, SharedStorageProvider.treeUri("empty")));
    }

    @Test
    public void exportToTreeMakesOrReusesFoldersAndSkipsMissingSources() throws Exception {
        File src = tmp.newFolder("src");
        Host.write(src, "System/UT2004.ini", "ini");
        Host.write(src, "Save/Save1.uvx", "1");
        Host.write(src, "Save/Old/Save2.uvx", "2");
        new File(shared, "Games/system").mkdirs();
        Host.write(shared, "Games/Save/Save1.uvx", "a much longer old save");
        StringBuilder err = new StringBuilder();
        // Three files are exported: UT2004.ini, Save1.uvx and Save/Old/Save2.uvx. Missing.ini is
        // skipped without adding to err.
        assertEquals(3, Storage.exportToTree(cr, SharedStorageProvider.treeUri("Games"), src,
                new String[] {"System/UT2004.ini", "Save", "Missing.ini"}, err));
        assertEquals("", err.toString());
        assertEquals("ini", read(new File(shared, "Games/system/UT2004.ini")));
        // The existing lowercase "system" folder is reused instead of creating a second "System".
        assertFalse(new File(shared, "Games/System").exists());
        // The longer old save is replaced entirely, so the write truncates the target.
        assertEquals("1", read(new File(shared, "Games/Save/Save1.uvx")));
        assertEquals("2", read(new File(shared, "Games/Save/Old/Save2.uvx")));
        assertFalse(new File(shared, "Games/Missing.ini").exists());
    }
}
