/*
 * The example start: it plays the device and the engine around AppActivity and does what the
 * game's scripts do for one bundle, printing each answer. The README's example command runs it
 * with -Dtest=BundleInstallExample, a request JSON file as -Dexample.request and the folder that
 * the game's server stand-in serves as -Dexample.serve; its name keeps it out of mvn test.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.gamehost.stubs.DeviceCaStore;
import org.gamehost.stubs.GameServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleInstallExample {
    @Test
    public void run() throws Exception {
        String request = Files.readString(Path.of(System.getProperty("example.request")));
        Server server = GameServer.start(Path.of(System.getProperty("example.serve")));
        try {
            DeviceCaStore.register();
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            WebView splash = (WebView) content.getChildAt(content.getChildCount() - 1);

            String key = NativeBundleArchive.begin(request);
            System.out.println("begin: \"" + key + "\"");
            String phase = key.isEmpty() ? "ERROR" : "";
            String last = "";
            while (!phase.equals("READY") && !phase.equals("ERROR")) {
                String status = NativeBundleArchive.status(key);
                if (!status.equals(last)) System.out.println("status: " + status);
                last = status;
                phase = new JSONObject(status).getString("phase");
                Thread.sleep(20);
            }
            System.out.println("readyPath: \"" + NativeBundleArchive.readyPath(request) + "\"");

            // The game's first frame, then the page's side of the splash as its scripts would play it.
            NativeCompanySplash.LocalLifecycle page =
                (NativeCompanySplash.LocalLifecycle) shadowOf(splash).getJavascriptInterface("NativeCompanyHost");
            NativeCompanySplash.gameFirstFrame();
            page.documentReady();
            page.animationComplete();
            System.out.println("splash gone: " + (splash.getParent() == null));
        } finally {
            server.stop();
        }
    }
}
