/*
 * The bundle install and ready-path jobs as the game's scripts run them: AppActivity under
 * Robolectric, the device's CA store stand-in, and the game's server stand-in serving archives
 * that each test makes, over TLS through NativeTls and the engine's Cocos2dxTls.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.gamehost.stubs.DeviceCaStore;
import org.gamehost.stubs.GameServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One server and one served folder are shared by every test and started once. Each test launches a
 * fresh AppActivity and makes its own archive, so the instance fields hold only the current test's
 * bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBundleArchiveTest {
    /**
     * The bootstrap script's name carries the request's version, abcde. A tree without the
     * version-named bootstrap files is refused as BOOTSTRAP_MISSING.
     */
    private static final String INDEX = "index.abcde.js";
    @ClassRule public static final TemporaryFolder served = new TemporaryFolder();
    private static Server server;

    /**
     * The folder under the activity's files directory where bundles are expected. Trees sit at
     * sha256/name and partial downloads at sha256.zip.part.
     */
    private File bundles;
    /**
     * Set by bundle(), so it always holds the archive of the last request that bundle() made.
     */
    private byte[] archive;

    @BeforeClass
    public static void startDeviceAndServer() throws Exception {
        // The AndroidCAStore type must be registered before any TLS connection, so NativeTls can
        // read the device's CA certificates when the first download starts.
        DeviceCaStore.register();
        server = GameServer.start(served.getRoot().toPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void launch() {
        // setup() runs onCreate, so the activity exists before NativeBundleArchive is called. Only
        // its files directory is kept, to find the bundles folder.
        bundles = new File(Robolectric.buildActivity(AppActivity.class).setup().get().getFilesDir(), "mmk95-bundles");
    }

    @Test
    public void installsAnArchiveAndReportsItsReadyPath() throws Exception {
        JSONObject request = bundle("main('installs');");
        serve(request, archive);
        // begin returns a job key, or "" when it refuses the body. The key is then polled through
        // status until READY or ERROR.
        String key = NativeBundleArchive.begin(request.toString());
        JSONObject status = await(key);
        assertEquals("READY", status.getString("phase"));
        File tree = new File(bundles, request.getString("sha256") + "/core");
        assertEquals(tree.getAbsolutePath(), status.getString("path"));
        assertEquals("main('installs');", Files.readString(new File(tree, INDEX).toPath()));
        assertEquals(tree.getAbsolutePath(), NativeBundleArchive.readyPath(request.toString()));
        // After a READY status has been read, the job is expected to be gone, so asking again
        // reports ARCHIVE_JOB_MISSING.
        assertEquals("ARCHIVE_JOB_MISSING", new JSONObject(NativeBundleArchive.status(key)).getString("error"));
        // A receipt written for another expanded size does not count as this request's tree.
        request.put("expanded", request.getLong("expanded") + 1);
        assertEquals("", NativeBundleArchive.readyPath(request.toString()));
    }

    @Test
    public void resumesAPartialDownloadByRange() throws Exception {
        // A schema-2 request carries a 64-character revision, and its URL takes the
        // archives/name/sha256.zip form instead of the release path.
        JSONObject request = bundle("main('resumes');").put("schema", 2).put("revision", "0123456789abcdef".repeat(4));
        request.put("url", "https://www.gamehost.example/bondle/archives/core/" + request.getString("sha256") + ".zip");
        // The server's copy differs in the part already on disk, so only a resumed download
        // (206 for the rest) gives the right SHA-256; a whole download would not.
        int half = archive.length / 2;
        // Example: for a 300-byte archive, half is 150. The server's first 150 bytes are zero, so
        // the digest only matches if the local 150 are kept and bytes 150 onward are fetched by
        // range.
        byte[] differentHead = archive.clone();
        Arrays.fill(differentHead, 0, half, (byte) 0);
        serve(request, differentHead);
        bundles.mkdirs();
        Files.write(new File(bundles, request.getString("sha256") + ".zip.part").toPath(), Arrays.copyOf(archive, half));

        JSONObject status = await(NativeBundleArchive.begin(request.toString()));
        assertEquals("READY", status.getString("phase"));
        assertEquals("main('resumes');", Files.readString(Path.of(status.getString("path"), INDEX)));
    }

    @Test
    public void aServedArchiveThatDoesNotMatchItsSha256EndsInError() throws Exception {
        JSONObject request = bundle("main('tampered');");
        byte[] tampered = archive.clone();
        // Flipping the lowest bit of the last byte keeps the length equal to the request's bytes,
        // so only the SHA-256 check can catch it.
        tampered[tampered.length - 1] ^= 1;
        serve(request, tampered);
        JSONObject status = await(NativeBundleArchive.begin(request.toString()));
        assertEquals("ERROR", status.getString("phase"));
        assertEquals("ARCHIVE_SHA256_MISMATCH", status.getString("error"));
    }

    @Test
    public void beginRefusesABodyOrUrlThatFailsTheChecks() throws Exception {
        JSONObject good = bundle("main('refused');");
        String url = good.getString("url");
        String sha = good.getString("sha256");
        JSONObject missing = new JSONObject(good.toString());
        missing.remove("files");
        // In order: no files count, another host, an explicit port 443, a query string, a release
        // path other than r7, schema 2 with the schema-1 URL, and schema 2 with the revision
        // "ABC".
        JSONObject[] refused = {
            missing,
            new JSONObject(good.toString()).put("url", url.replace("www.gamehost.example", "cdn.gamehost.example")),
            new JSONObject(good.toString()).put("url", url.replace("example/", "example:443/")),
            new JSONObject(good.toString()).put("url", url + "?v=1"),
            new JSONObject(good.toString()).put("url", url.replace("/releases/r7/", "/releases/r8/")),
            new JSONObject(good.toString()).put("schema", 2).put("revision", "0123456789abcdef".repeat(4)),
            new JSONObject(good.toString()).put("schema", 2).put("revision", "ABC")
                .put("url", "https://www.gamehost.example/bondle/archives/core/" + sha + ".zip"),
        };
        // Each body is the assertion message, so a failure shows which body began a job instead of
        // returning "".
        for (JSONObject body : refused) assertEquals(body.toString(), "", NativeBundleArchive.begin(body.toString()));
    }

    /** Makes a two-file bundle "core" and its schema-1 request for release r7. */
    private JSONObject bundle(String script) throws Exception {
        // expanded is 2 + script length because the entries hold "{}" and the script. For example,
        // main('installs'); has 17 characters, giving 19.
        archive = BundleArchiveStoreTest.zip("config.abcde.json", "{}", INDEX, script);
        String sha = sha256(archive);
        return new JSONObject().put("name", "core").put("version", "abcde").put("sha256", sha)
            .put("bytes", archive.length).put("expanded", 2 + script.length()).put("files", 2)
            .put("schema", 1).put("release", "r7")
            .put("url", "https://www.gamehost.example/bondle/releases/r7/zip/core." + sha + ".zip");
    }

    /** Puts bytes where the server stand-in serves the request's URL. */
    private static void serve(JSONObject request, byte[] bytes) throws Exception {
        // The URL's path, without its leading slash, is resolved under the served root. So
        // /bondle/releases/r7/zip/core.sha.zip becomes that relative file.
        Path file = served.getRoot().toPath().resolve(new URL(request.getString("url")).getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    /** Polls status as the game does until READY or ERROR, for at most a minute. */
    private static JSONObject await(String key) throws Exception {
        // Sleeps before each poll so the job's thread can run. After a minute the last status is
        // returned whatever its phase, and the caller's phase assertion then fails.
        long end = System.currentTimeMillis() + 60_000;
        JSONObject status;
        do {
            Thread.sleep(20);
            status = new JSONObject(NativeBundleArchive.status(key));
        } while (!status.getString("phase").matches("READY|ERROR") && System.currentTimeMillis() < end);
        return status;
    }

    /**
     * The lowercase-hex SHA-256 used for the request's sha256 field and for the folder and
     * part-file names derived from it.
     */
    static String sha256(byte[] bytes) throws Exception {
        return BundleArchiveStore.hex(BundleArchiveStore.sha().digest(bytes));
    }
}
