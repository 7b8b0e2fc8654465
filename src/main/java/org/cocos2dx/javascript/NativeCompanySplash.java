/*
 * Covers the activity with a web view that plays a startup animation from bundled assets and
 * removes it once both the page and the game have finished starting. One instance is current at a
 * time. It is held weakly in a static field so that the static entry points the game calls can
 * reach it. Page signals arrive through LocalLifecycle, while the game sets firstFramePending or
 * reports failure. Signals may come in any order, so each handler re-checks the combined flags on
 * the UI thread before calling into the page or disposing.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;

/** Owns the brand splash web view through the complete startup sequence. */
public final class NativeCompanySplash {
    /**
     * The only page the view may navigate to. Every request is answered by assetResponse or the
     * 403 response, never left to the network.
     */
    private static final String ENTRY =
        "https://appassets.androidplatform.net/novaplay/index.html";
    /**
     * A weak reference, so this static field alone does not keep the splash or its activity
     * reachable.
     */
    private static WeakReference<NativeCompanySplash> current = new WeakReference<>(null);
    /**
     * Volatile because gameFirstFrame may set it from any thread. It records the frame until the
     * page can receive it; install and destroy clear it.
     */
    private static volatile boolean firstFramePending = false;

    private final Activity activity;
    private WebView view;
    private boolean documentReady = false;
    private boolean finished = false;
    private boolean failed = false;

    private NativeCompanySplash(Activity activity) {
        this.activity = activity;
    }

    /**
     * Disposes any previous splash first and clears the first-frame flag, then builds a fresh
     * view. The caller must be on the UI thread because a WebView is created here.
     */
    public static void install(Activity activity) {
        NativeCompanySplash old = current.get();
        if (old != null) old.dispose();
        firstFramePending = false;
        NativeCompanySplash splash = new NativeCompanySplash(activity);
        current = new WeakReference<>(splash);
        splash.show();
    }

    private void show() {
        view = new WebView(activity);
        view.setBackgroundColor(Color.rgb(7, 10, 18));
        WebSettings settings = view.getSettings();
        // Script is on for the page and its bridge. File, content and DOM storage access, mixed
        // content and extra windows are all off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The bridge is exposed as window.NativeCompanyHost.
        view.addJavascriptInterface(new LocalLifecycle(), "NativeCompanyHost");
        view.setWebViewClient(new WebViewClient() {
            private boolean disallow(String url) {
                // Any URL other than ENTRY, or null, makes shouldOverrideUrlLoading return true,
                // which cancels that navigation.
                return url == null || !url.equals(ENTRY);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return disallow(url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return disallow(request.getUrl().toString());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                return assetResponse(url);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                // Only GET may read an asset; every other method gets the empty 403.
                return "GET".equals(request.getMethod())
                        ? assetResponse(request.getUrl().toString()) : blocked();
            }

            @Override public void onReceivedError(WebView v, int code, String desc, String url) {
                // Any main load error is treated like a game failure.
                fail();
            }
        });
        // The view covers the whole content area.
        activity.addContentView(view, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.loadUrl(ENTRY);
    }

    /**
     * A response is returned instead of null, because null would let the WebView load the URL
     * itself.
     */
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403,
            "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private WebResourceResponse assetResponse(String url) {
        final String prefix = "https://appassets.androidplatform.net/novaplay/";
        // Maps six exact file names under the prefix to the same folder in the APK assets, each
        // with its content type. Any other name, subpath or query string is blocked. For example
        // "…/logo.webp" opens asset "novaplay/logo.webp" as image/webp, but "…/logo.webp?x=1" no
        // longer matches and gets the 403.
        if (url == null || !url.startsWith(prefix)) return blocked();
        String name = url.substring(prefix.length());
        String contentType;
        if (name.equals("index.html")) contentType = "text/html";
        else if (name.equals("logo.webp")) contentType = "image/webp";
        else if (name.equals("novaplay-splash.css")) contentType = "text/css";
        else if (name.equals("novaplay-fx.js")
            || name.equals("novaplay-splash.js")
            || name.equals("native-entry.js")) contentType = "application/javascript";
        else return blocked();
        try {
            InputStream input = activity.getAssets().open("novaplay/" + name);
            return new WebResourceResponse(contentType, "UTF-8", 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), input);
        } catch (Exception error) {
            // A missing asset throws on open and gets the blocked response.
            return blocked();
        }
    }

    public static void gameFirstFrame() {
        // The flag is set before the thread hop. If the page is not ready yet, documentReady
        // forwards the frame later.
        firstFramePending = true;
        NativeCompanySplash splash = current.get();
        if (splash != null) splash.activity.runOnUiThread(splash::deliverFirstFrame);
    }

    private void deliverFirstFrame() {
        // The script checks that the page defines NovaNativeStartup before calling it.
        if (!finished && !failed && documentReady && firstFramePending && view != null) {
            view.evaluateJavascript("window.NovaNativeStartup&&window.NovaNativeStartup.firstFrame();", null);
        }
    }

    public static void gameFailure() {
        NativeCompanySplash splash = current.get();
        if (splash != null) splash.activity.runOnUiThread(splash::fail);
    }

    private void fail() {
        // failed is recorded even before the page is ready, and documentReady re-sends it. A
        // failed splash is never removed by animationComplete; only destroy or a new install
        // removes it.
        failed = true;
        if (documentReady && !finished && view != null) {
            view.evaluateJavascript("window.NovaNativeStartup&&window.NovaNativeStartup.fail();", null);
        }
    }

    public static void pause() {
        NativeCompanySplash s = current.get();
        if (s != null && s.view != null) s.view.onPause();
    }

    public static void resume() {
        NativeCompanySplash s = current.get();
        if (s != null && s.view != null) s.view.onResume();
    }

    public static void destroy(Activity activity) {
        NativeCompanySplash s = current.get();
        // Only the activity that owns the splash may tear it down. A destroy from an older
        // activity leaves a newer splash alone.
        if (s != null && s.activity == activity) {
            s.dispose();
            current.clear();
            firstFramePending = false;
        }
    }

    private void dispose() {
        // finished makes dispose run once and makes the bridge callbacks ignore later signals.
        if (finished) return;
        finished = true;
        if (view != null) {
            // view is nulled after destroy, so later pause, resume and page calls skip it.
            view.removeJavascriptInterface("NativeCompanyHost");
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.stopLoading();
            view.destroy();
            view = null;
        }
    }

    /**
     * Bridge methods run on a WebView thread, not the UI thread. Each one posts its work to the UI
     * thread, where the splash flags are read and written.
     */
    public final class LocalLifecycle {
        @JavascriptInterface public void documentReady() {
            activity.runOnUiThread(() -> {
                if (finished) return;
                documentReady = true;
                // A failure that came before the page was ready is delivered now. Otherwise any
                // pending first frame is.
                if (failed) fail();
                else deliverFirstFrame();
            });
        }

        @JavascriptInterface public void animationComplete() {
            activity.runOnUiThread(() -> {
                // The splash removes itself only once the animation has ended, the page is ready
                // and the game's first frame has arrived, and never after a failure.
                if (!failed && firstFramePending && documentReady) dispose();
            });
        }
    }
}
