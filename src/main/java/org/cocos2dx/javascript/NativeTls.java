/*
 * Writes the device's system CA certificates into one PEM file and returns its path, which
 * NativeBundleArchive passes to Cocos2dxTls for its downloads. The path is cached after the first
 * success. Any failure returns "" without caching, so the next call rebuilds from scratch.
 */
package org.cocos2dx.javascript;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Exports the system CA certificates to a PEM file in the app's files
 * directory, written through a temporary file and then renamed. CA aliases
 * are sorted to make the output stable.
 */
public final class NativeTls {
    /**
     * Set only after a successful rename. It stays null until then.
     */
    private static String systemCaBundle;

    private NativeTls() {}

    public static synchronized String getSystemCaBundle() {
        if (systemCaBundle != null) return systemCaBundle;
        File temporary = null;
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            List<String> aliases = Collections.list(store.aliases());
            Collections.sort(aliases);

            StringBuilder pem = new StringBuilder();
            int root = 0;
            for (String alias : aliases) {
                // AndroidCAStore names built-in certificates "system:" and user-added ones
                // "user:", so only built-in ones are kept.
                if (!alias.startsWith("system:")) continue;
                Certificate item = store.getCertificate(alias);
                if (!(item instanceof X509Certificate)) continue;
                // getBasicConstraints returns -1 for certificates that are not CAs, so those are
                // skipped.
                if (((X509Certificate) item).getBasicConstraints() < 0) continue;
                String body = Base64.encodeToString(item.getEncoded(), Base64.NO_WRAP);
                pem.append("-----BEGIN CERTIFICATE-----\n");
                // Splits the base64 text into 64-character lines, as PEM expects.
                for (int index = 0; index < body.length(); index += 64) {
                    pem.append(body, index, Math.min(index + 64, body.length())).append('\n');
                }
                pem.append("-----END CERTIFICATE-----\n");
                root++;
            }
            // With no CA found, no file is written and the empty result is not cached.
            if (root == 0) return "";

            File directory = Cocos2dxHelper.getActivity().getFilesDir().getCanonicalFile();
            File target = new File(directory, "mmk95-system-ca.pem");
            temporary = new File(directory, "mmk95-system-ca.pem.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(pem.toString().getBytes(StandardCharsets.US_ASCII));
                output.getFD().sync();
            }
            // If the rename fails, "" is returned and the finally block deletes the temporary
            // file. After a successful rename the temporary no longer exists.
            if (!temporary.renameTo(target)) return "";
            systemCaBundle = target.getAbsolutePath();
            return systemCaBundle;
        } catch (Exception error) {
            return "";
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }
}
