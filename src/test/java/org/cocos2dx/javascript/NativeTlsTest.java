/*
 * The system CA bundle job: NativeTls reads the device's CA store stand-in and writes its
 * built-in CA certificates, and no others, as one PEM file whose path it keeps.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import org.gamehost.stubs.DeviceCaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTlsTest {
    @Test
    public void writesOnlyTheSystemCaCertificatesSortedAsPemAndKeepsThePath() throws Exception {
        DeviceCaStore.register();
        Robolectric.buildActivity(AppActivity.class).setup();
        String path = NativeTls.getSystemCaBundle();

        // The store lists system:gamehost first, and also holds user:added (a CA the user added)
        // and system:leaf (no CA): only the two system CAs are written, in alias order.
        KeyStore device = KeyStore.getInstance("AndroidCAStore");
        device.load(null, null);
        Base64.Encoder lines = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder expected = new StringBuilder();
        for (String alias : new String[] {"system:another", "system:gamehost"}) {
            expected.append("-----BEGIN CERTIFICATE-----\n")
                .append(lines.encodeToString(device.getCertificate(alias).getEncoded()))
                .append("\n-----END CERTIFICATE-----\n");
        }
        assertEquals(expected.toString(), Files.readString(Path.of(path)));
        assertSame(path, NativeTls.getSystemCaBundle());
    }
}
