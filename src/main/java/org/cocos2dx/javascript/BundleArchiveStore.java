/*
 * Downloads a ZIP bundle through a caller-supplied Source into a ".zip.part" file, checks its
 * length and SHA-256 against a Request, extracts it into a staging directory, then renames that
 * directory into place at sha256/name under the root. The last file written into staging is a
 * properties receipt holding the identity, file count, expanded size and each file's name, size
 * and hash. ready trusts that receipt plus the bootstrap files, while verify rehashes every
 * recorded file. Every path is built by child, which rejects unsafe names and anything resolving
 * outside its parent. Progress receives a stage name with done/total counts.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Verifies identity, insulates every ZIP path, and atomically activates one bundle tree. */
public final class BundleArchiveStore {
    /**
     * Install rejects any archive entry starting with ".mmk95-", so a bundle can never ship its
     * own receipt under this name.
     */
    private static final String MARKER = ".mmk95-ready.properties";
    private final File root;
    /**
     * The root is canonicalized once so that later prefix checks in child and removeOwned compare
     * canonical paths.
     */
    public BundleArchiveStore(File root) throws IOException { this.root = root.getCanonicalFile(); if (!this.root.isDirectory() && !this.root.mkdirs()) throw new IOException("STORAGE_UNAVAILABLE"); }
    public static final class Request {
        public final String name, version, sha256; public final long bytes, expanded; public final int files;
        /**
         * Accepted ranges are 1 byte to 512 MiB compressed, 1 byte to 1 GiB expanded, and 2 to
         * 30000 files. The version and hash must be lowercase hex so they can be compared as plain
         * strings with the output of hex.
         */
        public Request(String name, String version, String sha256, long bytes, long expanded, int files) throws IOException { if (!name.matches("[A-Za-z0-9_-]{1,100}") || !version.matches("[a-f0-9]{5,64}") || !sha256.matches("[a-f0-9]{64}") || bytes < 1L || bytes > 512L*1024L*1024L || expanded < 1L || expanded > 1024L*1024L*1024L || files < 2 || files > 30000) throw new IOException("INVALID_ARCHIVE_IDENTITY"); this.name = name; this.version = version; this.sha256 = sha256; this.bytes = bytes; this.expanded = expanded; this.files = files; }
    }
    public interface Progress { void update(String stage, long done, long total) throws IOException; }
    /**
     * The implementation must leave the complete archive in part; install checks only its length
     * and hash afterwards.
     */
    public interface Source { void download(File part, Request request, Progress progress) throws IOException; }
    public File destination(Request request) throws IOException { return child(root, request.sha256 + "/" + request.name); }
    public File partial(Request request) throws IOException { return child(root, request.sha256 + ".zip.part"); }
    /**
     * These files must exist for a bundle to count as installed; for example, version "abc12"
     * requires config.abc12.json and index.abc12.js.
     */
    private static String[] bootstraps(Request request) { return request.name.equals("mmk95_lobby") ? new String[]{"main.js", "src/mmk95-lobby-version.json"} : new String[]{"config." + request.version + ".json", "index." + request.version + ".js"}; }
    /**
     * Rejects empty, absolute or odd-character names and any empty, "." or ".." component. For
     * example, "a//b", "a/b/" and "a/../b" all fail. The canonical result must then lie strictly
     * inside the parent, which also catches symlinked escapes.
     */
    static File child(File parent, String name) throws IOException { if (name.isEmpty() || name.startsWith("/") || !name.matches("[A-Za-z0-9_./-]+")) throw new IOException("UNSAFE_ARCHIVE_PATH"); for (String component : name.split("/", -1)) if (component.equals("..") || component.equals(".") || component.isEmpty()) throw new IOException("UNSAFE_ARCHIVE_PATH"); File result = new File(parent, name).getCanonicalFile(); if (!result.getPath().startsWith(parent.getCanonicalPath() + File.separator)) throw new IOException("UNSAFE_ARCHIVE_PATH"); return result; }
    private Properties receipt(Request request) throws IOException {
        // The 8 MiB cap keeps a corrupt marker from being loaded whole into memory.
        File dir = destination(request); Properties p = new Properties(); File marker = child(dir, MARKER); if (!marker.isFile() || marker.length() > 8L * 1024L * 1024L) throw new IOException("NOT_INSTALLED");
        try (InputStream in = new FileInputStream(marker)) { p.load(in); }
        // Counts are compared as decimal strings, so the receipt must hold exactly the text that
        // install wrote.
        if (!request.sha256.equals(p.getProperty("sha256")) || !request.version.equals(p.getProperty("version")) || !request.name.equals(p.getProperty("name")) || !Integer.toString(request.files).equals(p.getProperty("count")) || !Long.toString(request.expanded).equals(p.getProperty("expanded"))) throw new IOException("INVALID_RECEIPT");
        for (String bootstrap : bootstraps(request)) if (!child(dir, bootstrap).isFile()) throw new IOException("BOOTSTRAP_MISSING"); return p;
    }
    /**
     * Catches every Exception, so any failure, including a runtime one, simply means not ready.
     */
    public boolean ready(Request request) { try { receipt(request); return true; } catch (Exception expected) { return false; } }
    /**
     * A missing or mismatched receipt returns false, but errors from child or hashing still
     * propagate. Each recorded file must match both its length and its SHA-256, and progress
     * advances once per file, from 1 up to request.files.
     */
    public boolean verify(Request request, Progress progress) throws IOException { Properties p; try { p = receipt(request); } catch (IOException expected) { return false; } File dir = destination(request); for (int i = 0; i < request.files; i++) { String name = p.getProperty("f." + i + ".name"), size = p.getProperty("f." + i + ".size"), hash = p.getProperty("f." + i + ".sha256"); if (name == null || size == null || hash == null) return false; File file = child(dir, name); if (!file.isFile() || !Long.toString(file.length()).equals(size) || !digest(file).equals(hash)) return false; progress.update("VERIFYING_LOCAL", i + 1, request.files); } return true; }
    /**
     * An already valid install is returned untouched. Free space must cover the archive, the
     * expansion and 32 MiB; for 100 MiB plus 300 MiB, 432 MiB must be usable. Each entry is capped
     * by its declared size, the running total and the file count, then checked against its CRC.
     * Directory entries are only validated, since parent directories are created on demand. The
     * receipt is synced before the rename, so a destination only gets a receipt after full
     * extraction. An old destination is moved aside to a .invalid-<millis> name, and any failure
     * deletes the staging directory.
     */
    public File install(Request request, Source source, Progress progress) throws IOException { if (verify(request, progress)) return destination(request); File part = partial(request); long free = root.getUsableSpace(); if (free < request.bytes + request.expanded + 32L*1024L*1024L) throw new IOException("INSUFFICIENT_STORAGE"); source.download(part, request, progress); progress.update("VERIFYING_ZIP", 0, 1); if (part.length() != request.bytes || !digest(part).equals(request.sha256)) { if (!part.delete() && part.exists()) throw new IOException("BAD_ARCHIVE_CLEANUP_FAILED"); throw new IOException("ARCHIVE_SHA256_MISMATCH"); } File staging = child(root, request.sha256 + ".extracting"); if (staging.exists()) removeOwned(staging); if (!staging.mkdir()) throw new IOException("STORAGE_UNAVAILABLE"); Properties out = new Properties(); out.setProperty("name", request.name); out.setProperty("version", request.version); out.setProperty("sha256", request.sha256); out.setProperty("expanded", Long.toString(request.expanded)); Set<String> seen = new HashSet<>(); int files = 0; long total = 0; byte[] buffer = new byte[128 * 1024]; try (ZipFile zip = new ZipFile(part)) { Enumeration<? extends ZipEntry> entries = zip.entries(); while (entries.hasMoreElements()) { ZipEntry entry = entries.nextElement(); String name = entry.getName(); if (entry.isDirectory()) { if (name.endsWith("/")) name = name.substring(0, name.length() - 1); child(staging, name); continue; } File output = child(staging, name); if (name.startsWith(".mmk95-") || !seen.add(name) || entry.getSize() < 0L || entry.getSize() > request.expanded || ++files > request.files) throw new IOException("INVALID_ARCHIVE_CONTENTS"); if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) throw new IOException("STORAGE_UNAVAILABLE"); long written = 0; MessageDigest digest = sha(); CRC32 crc = new CRC32(); try (InputStream input = zip.getInputStream(entry); FileOutputStream fileOut = new FileOutputStream(output)) { int read; while ((read = input.read(buffer)) != -1) { written += read; total += read; if (written > entry.getSize() || total > request.expanded) throw new IOException("ARCHIVE_EXPANSION_LIMIT"); fileOut.write(buffer, 0, read); digest.update(buffer, 0, read); crc.update(buffer, 0, read); progress.update("EXTRACTING", total, request.expanded); } } if (written != entry.getSize() || crc.getValue() != entry.getCrc()) throw new IOException("ARCHIVE_CRC_MISMATCH"); int file = files - 1; out.setProperty("f." + file + ".name", name); out.setProperty("f." + file + ".size", Long.toString(written)); out.setProperty("f." + file + ".sha256", hex(digest.digest())); } if (files != request.files || total != request.expanded) throw new IOException("ARCHIVE_INCOMPLETE"); for (String bootstrap : bootstraps(request)) if (!child(staging, bootstrap).isFile()) throw new IOException("BOOTSTRAP_MISSING"); out.setProperty("count", Integer.toString(files)); try (FileOutputStream marker = new FileOutputStream(child(staging, MARKER))) { out.store(marker, "MMK95 verified bundle"); marker.getFD().sync(); } File destination = destination(request); if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) throw new IOException("STORAGE_UNAVAILABLE"); if (destination.exists() && !destination.renameTo(child(root, request.sha256 + ".invalid-" + System.currentTimeMillis()))) throw new IOException("CACHE_REPAIR_FAILED"); if (!staging.renameTo(destination)) throw new IOException("ATOMIC_ACTIVATION_FAILED"); part.delete(); progress.update("READY", 1, 1); return destination; } catch (IOException e) { if (staging.exists()) removeOwned(staging); throw e; } }
    /**
     * Deletes depth-first and refuses any path whose canonical form is not strictly below root. A
     * file that is already gone counts as removed.
     */
    private void removeOwned(File value) throws IOException { File canonical = value.getCanonicalFile(); if (!canonical.getPath().startsWith(root.getPath() + File.separator) || canonical.equals(root)) throw new IOException("UNSAFE_CLEANUP"); if (value.isDirectory()) { File[] children = value.listFiles(); if (children == null) throw new IOException("CLEANUP_FAILED"); for (File child : children) removeOwned(child); } if (!value.delete() && value.exists()) throw new IOException("CLEANUP_FAILED"); }
    /**
     * Any lookup failure is rethrown as IOException, so callers handle a single exception type.
     */
    static MessageDigest sha() throws IOException { try { return MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IOException("SHA256_UNAVAILABLE"); } }
    /**
     * Maps each byte to two lowercase digits; for example, 0xAB gives v=171, 171>>>4=10 ('a') and
     * 171&15=11 ('b').
     */
    static String hex(byte[] value) { char[] alpha = "0123456789abcdef".toCharArray(), out = new char[value.length*2]; for (int i = 0; i < value.length; i++) { int v = value[i] & 0xff; out[i*2] = alpha[v >>> 4]; out[i*2+1] = alpha[v & 15]; } return new String(out); }
    /**
     * Streams the file in 256 KiB chunks rather than loading it whole. The lowercase hex matches
     * both Request.sha256 and the hashes stored in the receipt.
     */
    public static String digest(File file) throws IOException { MessageDigest d = sha(); byte[] b = new byte[256 * 1024]; int r; try (InputStream in = new FileInputStream(file)) { while ((r = in.read(b)) != -1) d.update(b, 0, r); } return hex(d.digest()); }
}
