/*
 * The company splash job through AppActivity's own splash. The web view runs no script under
 * Robolectric, so each test plays the page by calling the bridge object that the splash
 * registered, and reads the scripts that the view was asked to evaluate.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test launches a new AppActivity in start(). The static signal calls gameFirstFrame and
 * gameFailure are expected to reach that activity's splash.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCompanySplashTest {
    /**
     * The origin and folder the page is served under. Asset names are appended to it both to
     * request them and to test navigation.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/novaplay/";
    /**
     * The exact scripts the view is expected to evaluate. Each checks that the page's startup
     * object exists before calling it.
     */
    private static final String FIRST_FRAME = "window.NovaNativeStartup&&window.NovaNativeStartup.firstFrame();";
    private static final String FAIL = "window.NovaNativeStartup&&window.NovaNativeStartup.fail();";

    private ActivityController<AppActivity> controller;
    private ViewGroup content;
    private WebView view;
    private NativeCompanySplash.LocalLifecycle page;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        content = controller.get().findViewById(android.R.id.content);
        // The splash is the content's last child. Its bridge is the object registered as
        // NativeCompanyHost, and its methods are called directly, as the page's scripts would call
        // them.
        view = (WebView) content.getChildAt(content.getChildCount() - 1);
        page = (NativeCompanySplash.LocalLifecycle) shadowOf(view).getJavascriptInterface("NativeCompanyHost");
    }

    @Test
    public void splashLeavesOnceThePageIsReadyTheGameDrewAndTheAnimationEnded() {
        // With the page ready, the first frame is evaluated at once. The animation's end then
        // removes the view and destroys it.
        page.documentReady();
        NativeCompanySplash.gameFirstFrame();
        assertEquals(FIRST_FRAME, shadowOf(view).getLastEvaluatedJavascript());
        page.animationComplete();
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void signalsBeforeThePageIsReadyWaitForIt() {
        // Signals that arrive before documentReady evaluate nothing, and the view stays.
        // documentReady then sends the held first frame.
        NativeCompanySplash.gameFirstFrame();
        page.animationComplete();
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        assertSame(content, view.getParent());
        page.documentReady();
        assertEquals(FIRST_FRAME, shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void aFailureBeforeThePageIsReadyIsResentAndTheSplashStays() {
        // A failure is held until the page is ready and then sent. After it, neither the first
        // frame nor the animation's end is forwarded or removes the splash, so the last script
        // stays FAIL.
        NativeCompanySplash.gameFailure();
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        page.documentReady();
        assertEquals(FAIL, shadowOf(view).getLastEvaluatedJavascript());
        NativeCompanySplash.gameFirstFrame();
        page.animationComplete();
        assertEquals(FAIL, shadowOf(view).getLastEvaluatedJavascript());
        assertSame(content, view.getParent());
    }

    @Test
    public void onlyTheOwningActivityDestroysTheSplash() {
        // A destroy from any activity other than the one that installed the splash is ignored.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        NativeCompanySplash.destroy(other);
        assertSame(content, view.getParent());
        // Destroying the owner through the controller runs AppActivity.onDestroy, which passes
        // itself to NativeCompanySplash.destroy.
        controller.pause().stop().destroy();
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void servesOnlyTheSixAssetsAndOnlyByGet() throws Exception {
        // The client the splash registered on its view answers both the asset requests and the
        // navigation checks below.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The six served names paired with the MIME type each must be answered with.
        String[][] served = {{"index.html", "text/html"}, {"logo.webp", "image/webp"},
            {"novaplay-splash.css", "text/css"}, {"novaplay-fx.js", "application/javascript"},
            {"novaplay-splash.js", "application/javascript"}, {"native-entry.js", "application/javascript"}};
        for (String[] asset : served) {
            WebResourceResponse response = client.shouldInterceptRequest(view, request("GET", PAGE + asset[0]));
            assertEquals(asset[0], 200, response.getStatusCode());
            assertEquals(asset[1], response.getMimeType());
            // The body must equal the packaged asset under novaplay/, byte for byte.
            try (InputStream expected = controller.get().getAssets().open("novaplay/" + asset[0])) {
                assertArrayEquals(expected.readAllBytes(), response.getData().readAllBytes());
            }
        }
        // An unlisted name, a listed name with a query, and another host are all answered 403
        // rather than passed to the network.
        for (String url : new String[] {PAGE + "other.js", PAGE + "logo.webp?x=1", "https://elsewhere.example/index.html"}) {
            assertEquals(url, 403, client.shouldInterceptRequest(view, request("GET", url)).getStatusCode());
        }
        // A POST to a served name is refused with 403 and an empty body, so only GET reaches the
        // assets.
        WebResourceResponse posted = client.shouldInterceptRequest(view, request("POST", PAGE + "index.html"));
        assertEquals(403, posted.getStatusCode());
        assertEquals(0, posted.getData().readAllBytes().length);
    }

    @Test
    public void navigationAwayFromTheEntryPageIsCancelled() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false lets the load go ahead. Only index.html under the page folder is allowed, so even
        // a served asset is cancelled as a navigation, as is the older String overload.
        assertFalse(client.shouldOverrideUrlLoading(view, request("GET", PAGE + "index.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("GET", PAGE + "logo.webp")));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
    }

    /**
     * Only the method and URL vary. The request is always a main-frame load with no redirect, no
     * gesture and no headers.
     */
    private static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
