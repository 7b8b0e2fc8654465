/*
 * Installs bundle archives described by JSON requests on background threads and lets callers poll
 * each install as JSON. begin checks the request and its URL, records a Job under "name-sha256",
 * then queues a task that hands BundleArchiveStore.install two callbacks: download as the fetcher
 * and Job.update as the progress sink. The worker writes the Job's fields and status reads them
 * from other threads, which is why they are volatile. readyPath needs no job: it answers from the
 * store alone. Both it and the worker build the returned path through enginePath.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxTls;
import org.json.JSONObject;

/** Downloads and installs bundle archives in the background and reports their progress. */
public final class NativeBundleArchive {
    /**
     * An entry stays until status has reported it READY, so a failed job stays visible until begin
     * replaces it.
     */
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Two low-priority threads, so at most two archives install at once and later requests wait in
     * the queue.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(2, task -> {
        Thread worker = new Thread(task, "GameHost-bundle");
        worker.setPriority(Thread.MIN_PRIORITY);
        return worker;
    });

    private NativeBundleArchive() {}

    /**
     * Returns the job key, or "" when the body cannot be parsed or the URL fails validateUrl. It
     * is synchronized so two callers with the same key cannot both find no live job and queue two
     * installs.
     */
    public static synchronized String begin(String body) {
        try {
            JSONObject input = new JSONObject(body);
            BundleArchiveStore.Request request = request(input);
            URL url = new URL(input.getString("url"));
            validateUrl(url, request, input.optInt("schema", 1), input.optString("release", ""), input.optString("revision", ""));

            String key = request.name + "-" + request.sha256;
            Job existing = jobs.get(key);
            // A queued, running or not-yet-reported READY job is reused and its key returned. Only
            // an ERROR job is replaced by a fresh attempt.
            if (existing != null && !existing.phase.equals("ERROR")) return key;

            Job job = new Job();
            // The job is registered before the task is queued, so a status call made as soon as
            // begin returns already finds it.
            jobs.put(key, job);
            workers.execute(() -> {
                try {
                    File destination = store().install(request, (source, expected, progress) -> download(url, source, expected, progress), job::update);
                    // path, done and total are written before phase becomes READY. status reads
                    // phase first, so a poller that sees READY also sees the final path.
                    job.path = enginePath(Cocos2dxHelper.getActivity().getFilesDir(), destination, request);
                    job.done = 1;
                    job.total = 1;
                    job.phase = "READY";
                } catch (Exception failure) {
                    String code = failure.getMessage();
                    // Only messages that are upper-case codes of 1 to 64 characters are passed
                    // through. For example "ARCHIVE_SHA256_MISMATCH" is kept, while "Connection
                    // reset" or a null message becomes ARCHIVE_TRANSFER_FAILED.
                    job.error = code != null && code.matches("[A-Z0-9_]{1,64}") ? code : "ARCHIVE_TRANSFER_FAILED";
                    job.phase = "ERROR";
                }
            });
            return key;
        } catch (Exception error) {
            return "";
        }
    }

    public static String status(String key) {
        Job job = jobs.get(key);
        try {
            JSONObject value = new JSONObject();
            // An unknown key, including one already reported READY, yields phase ERROR with
            // ARCHIVE_JOB_MISSING.
            if (job == null) return value.put("phase", "ERROR").put("error", "ARCHIVE_JOB_MISSING").toString();
            // phase is read once, so the READY check below matches the phase put into the JSON.
            String phase = job.phase;
            String json = value.put("phase", phase).put("done", job.done).put("total", job.total)
                    .put("path", job.path).put("error", job.error).toString();
            if (phase.equals("READY")) {
                // A READY job is dropped after its first report. The two-argument remove deletes
                // the entry only if it still maps to this same job.
                jobs.remove(key, job);
            }
            return json;
        } catch (Exception error) {
            return "{}";
        }
    }

    public static String readyPath(String body) {
        try {
            BundleArchiveStore.Request request = request(new JSONObject(body));
            BundleArchiveStore store = store();
            // Returns "" when the store does not report the archive ready, and also for any body
            // or path error.
            return store.ready(request) ? enginePath(Cocos2dxHelper.getActivity().getFilesDir(), store.destination(request), request) : "";
        } catch (Exception error) {
            return "";
        }
    }

    private static BundleArchiveStore store() throws IOException {
        return new BundleArchiveStore(new File(Cocos2dxHelper.getActivity().getFilesDir(), "mmk95-bundles"));
    }

    static String enginePath(File filesDirectory, File destination, BundleArchiveStore.Request request) throws IOException {
        // The expected location is filesDir/mmk95-bundles/<sha256>/<name>; for sha256 "ab" and
        // name "core" it ends in "mmk95-bundles/ab/core". The store's destination must resolve to
        // the same canonical file, which also resolves links and ".." segments. Otherwise
        // ARCHIVE_RUNTIME_PATH_MISMATCH is thrown.
        File expected = new File(new File(new File(filesDirectory, "mmk95-bundles"), request.sha256), request.name);
        if (!expected.getCanonicalFile().equals(destination.getCanonicalFile())) throw new IOException("ARCHIVE_RUNTIME_PATH_MISMATCH");
        return expected.getAbsolutePath();
    }

    private static BundleArchiveStore.Request request(JSONObject input) throws Exception {
        // All six fields are required. A missing or mistyped one throws, and every caller turns
        // that into "".
        return new BundleArchiveStore.Request(input.getString("name"), input.getString("version"),
                input.getString("sha256"), input.getLong("bytes"), input.getLong("expanded"), input.getInt("files"));
    }

    static void validateUrl(URL url, BundleArchiveStore.Request request, int schema, String release, String revision) throws IOException {
        // The schema and request decide the only accepted path. Schema 2 also requires a
        // 64-character lowercase hex revision. Schema 1 requires a release of 1 to 80 letters,
        // digits, '_' or '-'. For example, schema 1 with release "r7", name "core" and sha256 "ab"
        // expects "/bondle/releases/r7/zip/core.ab.zip".
        String expectedPath;
        if (schema == 2) {
            if (!revision.matches("[a-f0-9]{64}")) throw new IOException("ARCHIVE_REVISION_INVALID");
            expectedPath = "/bondle/archives/" + request.name + "/" + request.sha256 + ".zip";
        } else if (schema == 1 && release.matches("[A-Za-z0-9_-]{1,80}")) {
            expectedPath = "/bondle/releases/" + release + "/zip/" + request.name + "." + request.sha256 + ".zip";
        } else {
            throw new IOException("ARCHIVE_CATALOG_SCHEMA_INVALID");
        }
        // getPort returns -1 only when no port is written, so even an explicit ":443" is rejected.
        // User info, a query or a fragment are rejected the same way.
        if (!url.getProtocol().equals("https") || !url.getHost().equals("www.gamehost.example")
                || url.getPort() != -1 || url.getUserInfo() != null || url.getQuery() != null
                || url.getRef() != null || !url.getPath().equals(expectedPath)) {
            throw new IOException("ARCHIVE_URL_INVALID");
        }
    }

    /**
     * Tries up to three times, sleeping 500 ms and then 1000 ms between attempts, and finally
     * rethrows the last failure. A file that already has exactly request.bytes bytes is accepted
     * without any request.
     */
    private static void download(URL url, File destination, BundleArchiveStore.Request request, BundleArchiveStore.Progress progress) throws IOException {
        if (destination.isFile() && destination.length() == request.bytes) return;
        IOException lastFailure = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpsURLConnection connection = null;
            try {
                // The offset is re-read on every attempt, so bytes written by a failed attempt are
                // kept and the next attempt resumes after them.
                long offset = destination.isFile() ? destination.length() : 0;
                // A file longer than the archive cannot be a prefix of it, so it is deleted and
                // the transfer restarts from zero.
                if (offset > request.bytes) {
                    if (!destination.delete()) throw new IOException("PARTIAL_INVALID");
                    offset = 0;
                }
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                // Redirects are not followed: a 3xx response fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "GameHost-Android/1.0.2");
                // For example, with 1000 of 5000 bytes already on disk this sends "bytes=1000-".
                if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
                Cocos2dxTls.apply(connection, NativeTls.getSystemCaBundle());

                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // A 200 carries the whole file, so the offset resets and the file is
                    // overwritten instead of appended to.
                    offset = 0;
                } else if (status != HttpURLConnection.HTTP_PARTIAL
                        || !("bytes " + offset + "-" + (request.bytes - 1) + "/" + request.bytes).equals(connection.getHeaderField("Content-Range"))) {
                    // Any status other than 200 fails here, and so does a 206 whose Content-Range
                    // is not exactly the resumed span. With offset 1000 of 5000 bytes the header
                    // must read "bytes 1000-4999/5000".
                    throw new IOException("ARCHIVE_HTTP_RESPONSE_INVALID");
                }
                String lengthHeader = connection.getHeaderField("Content-Length");
                long expectedPayload = lengthHeader == null ? -1 : Long.parseLong(lengthHeader);
                // A Content-Length header, when present, must equal the bytes still missing.
                if (expectedPayload != -1 && expectedPayload != request.bytes - offset) throw new IOException("ARCHIVE_SIZE_MISMATCH");

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(destination, offset > 0)) {
                    byte[] buffer = new byte[128 * 1024];
                    // Job.update may throw its timeout here. That IOException is caught like any
                    // other, so the remaining attempts fail the same way.
                    progress.update("DOWNLOADING", offset, request.bytes);
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        offset += read;
                        // The size is checked before writing, so the file never grows past
                        // request.bytes.
                        if (offset > request.bytes) throw new IOException("ARCHIVE_SIZE_MISMATCH");
                        output.write(buffer, 0, read);
                        progress.update("DOWNLOADING", offset, request.bytes);
                    }
                    output.getFD().sync();
                }
                // A stream that ends early counts as a failed attempt, and the next attempt
                // resumes from what was written.
                if (offset != request.bytes) throw new IOException("ARCHIVE_DOWNLOAD_INCOMPLETE");
                return;
            } catch (IOException error) {
                lastFailure = error;
                if (attempt < 2) {
                    try {
                        Thread.sleep((attempt + 1) * 500L);
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored before giving up, so the worker thread
                        // still reports the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("ARCHIVE_CANCELLED");
                    }
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw lastFailure == null ? new IOException("ARCHIVE_TRANSFER_FAILED") : lastFailure;
    }

    /**
     * Progress record for one install. phase starts at QUEUED, takes the stage names the store
     * reports but READY, and ends at READY, set by the worker after path, or at ERROR.
     */
    private static final class Job {
        volatile String phase = "QUEUED";
        volatile String path = "";
        volatile String error = "";
        volatile long done = 0;
        volatile long total = 1;
        final long started = System.currentTimeMillis();

        void update(String stage, long current, long expected) throws IOException {
            // The 20-minute limit counts from when the Job was created, so time spent waiting in
            // the queue counts too.
            if (System.currentTimeMillis() - started > 20 * 60 * 1000L) {
                throw new IOException("ARCHIVE_DOWNLOAD_TIMEOUT");
            }
            done = current;
            total = expected;
            // The store reports READY before the worker has written path, so READY is left to
            // the worker: a poller that sees it also sees the path.
            if (!stage.equals("READY")) phase = stage;
        }
    }
}
