/*
 * Exercises the WebView side against the Rust stub. It covers the launcher's startup calls and
 * asset interception on the asset domain. It also covers the native handler path when no domain is
 * set, script injection when a page starts, and the single reload after a connection error. The
 * After hook restores the stub's static domain and pages, so the tests do not affect one another.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @After
    public void reset() {
        Rust.assetDomain = "tauri.localhost";
        Rust.pages.clear();
    }

    private static WebResourceRequest request(String url) {
        // getUrl gives the parsed url and every other method answers Boolean.TRUE, so boolean
        // queries read true, and a method with another return type would fail with
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    @Test
    public void theLauncherStartsTheWebViewSide() {
        Rust.events.clear();
        MainActivity activity = new Host().activity;
        // Building the launcher must call both first-activity hooks on the native side.
        assertTrue(Rust.events.containsAll(java.util.List.of("firstActivityCreate", "firstActivityCreateWry")));
        assertTrue(activity.webView.isAccessibilityDataSensitive());
    }

    @Test
    public void assetsAreServedOverHttpsOnTheAssetDomainOnly() throws Exception {
        RustWebView view = new RustWebView(RuntimeEnvironment.getApplication(), new String[0]);
        RustWebViewClient client = new RustWebViewClient(view, view.getContext());
        WebResourceResponse page = client.shouldInterceptRequest(view, request("https://tauri.localhost/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html>"));
        // A missing asset still gets a response, one without a body. A wrong scheme or host gives
        // null, which lets the WebView load the url itself.
        assertNull(client.shouldInterceptRequest(view, request("https://tauri.localhost/missing.js")).getData());
        assertNull(client.shouldInterceptRequest(view, request("http://tauri.localhost/index.html")));
        assertNull(client.shouldInterceptRequest(view, request("https://example.org/index.html")));
    }

    @Test
    public void withoutAnAssetDomainTheNativeHandlerAnswers() {
        // With no asset domain every request goes to Rust.handleRequest, and only urls held in
        // pages are answered.
        Rust.assetDomain = null;
        Rust.pages.put("https://app/answered", "<p>native</p>");
        RustWebView view = new RustWebView(RuntimeEnvironment.getApplication(), new String[] {"window.morana = 1"});
        RustWebViewClient client = new RustWebViewClient(view, view.getContext());
        WebResourceResponse answered = client.shouldInterceptRequest(view, request("https://app/answered"));
        // Native answers are expected to carry Cache-Control: no-store.
        assertEquals("no-store", answered.getResponseHeaders().get("Cache-Control"));
        assertNull(client.shouldInterceptRequest(view, request("https://app/unanswered")));

        // A page the handler answered gets no injected script; starting any other page evaluates
        // the initialization scripts given to the view.
        client.onPageStarted(view, "https://app/answered", null);
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        client.onPageStarted(view, "https://app/unanswered", null);
        assertEquals("window.morana = 1", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void aConnectErrorReloadsOnce() {
        RustWebView view = new RustWebView(RuntimeEnvironment.getApplication(), new String[0]);
        RustWebViewClient client = new RustWebViewClient(view, view.getContext());
        // A connect error on the app url makes the client load that url again straight away.
        client.onReceivedError(view, request("https://tauri.localhost/"), new WebResourceError() {
            @Override public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }
            @Override public CharSequence getDescription() {
                return "refused";
            }
        });
        assertEquals("https://tauri.localhost/", shadowOf(view).getLastLoadedUrl());
        view.loadUrl("about:blank");
        // After the error, the next intercepted request returns null and posts one more load of
        // the app url to the main looper. The request after that posts none, leaving about:blank
        // as the last url.
        assertNull(client.shouldInterceptRequest(view, request("https://tauri.localhost/app.js")));
        Host.idle();
        assertEquals("https://tauri.localhost/", shadowOf(view).getLastLoadedUrl());
        view.loadUrl("about:blank");
        client.shouldInterceptRequest(view, request("https://tauri.localhost/app.js"));
        Host.idle();
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
