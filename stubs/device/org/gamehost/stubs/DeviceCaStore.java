/*
 * Stand-in for the device's "AndroidCAStore" KeyStore, which Robolectric lacks; not Android's
 * code. It holds the certificates of the PKCS12 file that the system property gamehost.keystore
 * names, under that file's aliases, which begin "system:" for built-in CAs and "user:" for ones
 * the user added, as on a device. It is read-only and offers only what NativeTls calls.
 */
package org.gamehost.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The provider that plays the device's platform, registering the "AndroidCAStore" type. */
public final class DeviceCaStore extends Provider {
    /** The password of the file the build makes with keytool. */
    public static final String PASSWORD = "gamehost";

    private DeviceCaStore() {
        super("GameHostDeviceCaStore", "1.0", "Stand-in for the device's CA store");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    /** Registers the provider once, as the device's platform does at boot. */
    public static synchronized void register() {
        if (Security.getProvider("GameHostDeviceCaStore") == null) Security.addProvider(new DeviceCaStore());
    }

    /** The store itself: load(null, null) reads the file, in the file's own alias order. */
    public static final class Store extends KeyStoreSpi {
        private final Map<String, Certificate> certificates = new LinkedHashMap<>();

        @Override public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream input = new FileInputStream(System.getProperty("gamehost.keystore"))) {
                KeyStore file = KeyStore.getInstance("PKCS12");
                file.load(input, PASSWORD.toCharArray());
                for (String alias : Collections.list(file.aliases())) certificates.put(alias, file.getCertificate(alias));
            } catch (GeneralSecurityException error) {
                throw new IOException(error);
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certificates.keySet()); }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return certificates.containsKey(alias); }
        @Override public int engineSize() { return certificates.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return certificates.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { throw readOnly(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw readOnly(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw readOnly(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw readOnly(); }
        @Override public void engineDeleteEntry(String alias) { throw readOnly(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw readOnly(); }

        private static UnsupportedOperationException readOnly() {
            return new UnsupportedOperationException("the device's CA store stand-in is read-only");
        }
    }
}
