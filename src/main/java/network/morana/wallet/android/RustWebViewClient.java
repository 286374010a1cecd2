package network.morana.wallet.android;

import androidx.webkit.WebViewAssetLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * RustWebViewClient
 *
 * <p>Reports page events of a RustWebView to the native side and serves its requests either from
 * the app assets or through the native request handler.
 */
public final class RustWebViewClient extends WebViewClient {
  public static final int FLAG_NONE = 0x00;

  public final WebViewAssetLoader assetLoaders;

  public String currentUrl;
  public volatile Uri lastRequestUrl;
  /**
   * Per url, true when the native handler returned a response for it and false when it returned
   * null. onPageStarted reads this map.
   */
  public final Map responseStatusByUrl;
  public volatile String pendingReloadUrl;

  public RustWebViewClient(final RustWebView webView, final Context context) {
    super();
    this.currentUrl = "about:blank";
    this.responseStatusByUrl = Collections.synchronizedMap(new LinkedHashMap());

    WebViewAssetLoader loaders = null;

    // Without an asset domain, assetLoaders stays null and every request goes to the native
    // handler instead.
    final String authority = Rust.assetLoaderDomain(webView.getId());
    if (authority != null) {
      // https only, every path on the asset domain served from the app assets
      loaders =
          new WebViewAssetLoader.Builder()
              .setDomain(authority)
              .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(context))
              .build();
    }
    this.assetLoaders = loaders;
  }

  @Override
  public final void onPageFinished(final WebView view, final String url) {
    Rust.onPageLoaded(((RustWebView) view).getId(), url);
  }

  @Override
  public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    currentUrl = url;
    // Init scripts run only when this url's last request got no native response. An unseen url
    // maps to null and is skipped.
    if (Objects.equals(responseStatusByUrl.get(url), Boolean.FALSE)) {
      final String[] scripts = ((RustWebView) view).getInitScripts();
      for (final String script : scripts) {
        view.evaluateJavascript(script, null);
      }
    }
    Rust.onPageLoading(((RustWebView) view).getId(), url);
  }

  @Override
  public final void onReceivedError(
      final WebView view, final WebResourceRequest request, final WebResourceError error) {
    // on a main frame connection error for a new url, load it again and
    // remember it so the next intercepted request triggers a reload
    if (error.getErrorCode() == ERROR_CONNECT
        && request.isForMainFrame()
        && !Objects.equals(request.getUrl(), lastRequestUrl)) {
      view.stopLoading();
      view.loadUrl(request.getUrl().toString());
      pendingReloadUrl = request.getUrl().toString();
    } else {
      super.onReceivedError(view, request, error);
    }
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(
      final WebView view, final WebResourceRequest request) {
    if (pendingReloadUrl != null) {
      // reload the remembered url on the main thread and let this request pass
      final Handler handler = new Handler(Looper.getMainLooper());
      final String reloadUrl = pendingReloadUrl;
      handler.post(() -> view.loadUrl(reloadUrl));
      // Cleared so only one request triggers the reload. Returning null leaves this request to the
      // WebView, and lastRequestUrl is not updated.
      pendingReloadUrl = null;
      return null;
    }

    // Recorded before dispatch. onReceivedError retries a connect error only for a url other than
    // this one.
    lastRequestUrl = request.getUrl();
    if (assetLoaders == null) {
      final WebResourceResponse response =
          Rust.handleRequest(
              ((RustWebView) view).getId(), request, ((RustWebView) view).requestOptions);

      if (response != null) {
        if (response.getResponseHeaders() != null) {
          final Map headers = response.getResponseHeaders();
          // Natively served responses always carry Cache-Control: no-store, so the WebView does
          // not cache them.
          headers.put("Cache-Control", "no-store");
        } else {
          // no headers yet
          final Map headers2 = Collections.singletonMap("Cache-Control", "no-store");
          response.setResponseHeaders(headers2);
        }
      }
      final String urlString = request.getUrl().toString();
      responseStatusByUrl.put(urlString, response != null);
      return response;
    }
    // Only https urls on the asset domain are served from the assets, .svgz unzipped and typed by
    // their path; a missing asset gives an empty response. Any other url gives null, and the
    // WebView loads it itself.
    return assetLoaders.shouldInterceptRequest(request.getUrl());
  }

  @Override
  public final boolean shouldOverrideUrlLoading(
      final WebView view, final WebResourceRequest request) {
    return Rust.shouldOverride(((RustWebView) view).getId(), request.getUrl().toString());
  }
}
