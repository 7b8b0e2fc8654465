/*
 * The rules of BundleArchiveStore.install that the bundle job rests on: entry names stay inside
 * the tree, an entry may not inflate past its declared size, and a tree needs its bootstrap
 * files. A refused archive leaves neither a staging folder nor a tree behind.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleArchiveStoreTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusesAnEntryNameOutsideTheTree() throws Exception {
        assertRefused(zip("config.abcde.json", "{}", "../index.abcde.js", "main();"), 9, "UNSAFE_ARCHIVE_PATH");
    }

    @Test
    public void refusesAnEntryThatInflatesPastItsSize() throws Exception {
        byte[] archive = zip("config.abcde.json", "{}", "index.abcde.js", "main();".repeat(100));
        // The central directory's uncompressed size of the second entry (offset 24 of its
        // header) is lowered from 700 to 7, so inflating it runs past the declared size.
        int header = lastIndexOf(archive, new byte[] {'P', 'K', 1, 2});
        archive[header + 24] = 7;
        archive[header + 25] = 0;
        assertRefused(archive, 9, "ARCHIVE_EXPANSION_LIMIT");
    }

    @Test
    public void refusesATreeWithoutItsBootstrapFiles() throws Exception {
        assertRefused(zip("config.abcde.json", "{}", "main.js", "main();"), 9, "BOOTSTRAP_MISSING");
    }

    private void assertRefused(byte[] archive, long expanded, String code) throws Exception {
        BundleArchiveStore store = new BundleArchiveStore(folder.getRoot());
        String sha = NativeBundleArchiveTest.sha256(archive);
        BundleArchiveStore.Request request = new BundleArchiveStore.Request("core", "abcde", sha, archive.length, expanded, 2);
        try {
            store.install(request, (part, wanted, progress) -> Files.write(part.toPath(), archive), (stage, done, total) -> { });
            fail("installed");
        } catch (IOException refused) {
            assertEquals(code, refused.getMessage());
        }
        assertFalse(new File(folder.getRoot(), sha + ".extracting").exists());
        assertFalse(store.destination(request).exists());
    }

    /** A ZIP archive of name and content pairs, e.g. zip("main.js", "main();", ...). */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (int index = 0; index < namesAndContents.length; index += 2) {
                output.putNextEntry(new ZipEntry(namesAndContents[index]));
                output.write(namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static int lastIndexOf(byte[] data, byte[] pattern) {
        for (int start = data.length - pattern.length; start >= 0; start--) {
            int matched = 0;
            while (matched < pattern.length && data[start + matched] == pattern[matched]) matched++;
            if (matched == pattern.length) return start;
        }
        return -1;
    }
}
