package network.morana.wallet.android;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's native side, the JNI class Rust that the Tauri app's Rust code provides:
 * it names the asset domain, answers requests from the pages it holds, and records each event it
 * is told.
 */
public final class Rust {
    /** The domain the app's assets are served on; null sends every request to the handler. */
    public static volatile String assetDomain = "tauri.localhost";
    /** Page bodies by url, answered as text/html. */
    public static final Map<String, String> pages = new ConcurrentHashMap<>();
    public static final List<String> events = new CopyOnWriteArrayList<>();

    private Rust() {}

    public static String assetLoaderDomain(int webViewId) {
        return assetDomain;
    }

    public static WebResourceResponse handleRequest(int webViewId, WebResourceRequest request, Object requestOptions) {
        String page = pages.get(request.getUrl().toString());
        return page == null ? null : new WebResourceResponse("text/html", "UTF-8",
            new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
    }

    public static boolean shouldOverride(int webViewId, String url) {
        events.add("shouldOverride " + url);
        return false;
    }

    public static void onPageLoading(int webViewId, String url) {
        events.add("pageLoading " + url);
    }

    public static void onPageLoaded(int webViewId, String url) {
        events.add("pageLoaded " + url);
    }

    public static void onFirstActivityCreate() {
        events.add("firstActivityCreate");
    }

    public static void onFirstActivityCreateWry() {
        events.add("firstActivityCreateWry");
    }
}
