package network.morana.wallet.android;

import D0.q_2;

import F.D0_2;
import F.D_2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * RustWebViewClient
 *
 * <p>Reports page events of a RustWebView to the native side and serves its requests either from
 * the app assets or through the native request handler.
 */
public final class RustWebViewClient extends WebViewClient {
  public static final int FLAG_NONE = 0x00;

  public final D0_2 assetLoaders;

  public String currentUrl;
  public Uri lastRequestUrl;
  /**
   * Per url, true when the native handler returned a response for it and false when it returned
   * null. onPageStarted reads this map.
   */
  public final LinkedHashMap responseStatusByUrl;
  public String pendingReloadUrl;

  public RustWebViewClient(final RustWebView webView, final Context context) {
    super();
    this.currentUrl = "about:blank";
    this.responseStatusByUrl = new LinkedHashMap();

    D0_2 loaders = null;

    // Without an asset domain, assetLoaders stays null and every request goes to the native
    // handler instead.
    final String authority = Rust.assetLoaderDomain(webView.getId());
    if (authority != null) {
      final X0.a_2 inner = new X0.a_2(context);
      final ArrayList matchers = new ArrayList();
      matchers.add(new t0.b_2("/", inner));

      // bind every path handler to the asset domain
      ArrayList matchers2 = new ArrayList();
      for (Object next : matchers) {
        t0.b_2 pair = (t0.b_2) next;
        String first = (String) pair.a;
        X0.a_2 second = (X0.a_2) pair.b;
        matchers2.add(new X0.b_2(authority, first, second));
      }
      loaders = new D0_2(matchers2);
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
      handler.post(new D_2(21, view, pendingReloadUrl));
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
    WebResourceResponse response = null;

    final Uri url = request.getUrl();
    boolean processed = false;
    for (Object next : assetLoaders.a) {
      X0.b_2 matcher = (X0.b_2) next;
      String prefix = matcher.b;

      X0.a_2 handler = null;
      // Only https urls on the loader's authority and under its path prefix are served from
      // assets.
      if (url.getScheme().equals("http")
          || (!url.getScheme().equals("http") && !url.getScheme().equals("https"))
          || !url.getAuthority().equals(matcher.a)
          || !url.getPath().startsWith(prefix)) {
        handler = null;
      } else {
        handler = matcher.c;
      }
      if (handler == null) continue;

      // The prefix is treated as a regex. With prefix "/", the path "/js/app.js" becomes
      // "js/app.js".
      String handlerPath = url.getPath().replaceFirst(prefix, "");
      try {
        q_2 loader = handler.a;

        // asset paths are relative, drop a leading slash
        String pathToGuess = handlerPath;
        if (pathToGuess.length() > 1 && pathToGuess.charAt(0) == '/') {
          pathToGuess = pathToGuess.substring(1);
        }

        AssetManager assets = loader.a.getAssets();
        InputStream stream = assets.open(pathToGuess, AssetManager.ACCESS_STREAMING);

        // if path ends with svgz, open input stream backed by GZIPInputStream
        InputStream responseStream = stream;
        if (pathToGuess.endsWith(".svgz")) {
          responseStream = new GZIPInputStream(stream);
        }

        // The mime type is guessed from handlerPath, which still has any leading slash.
        String mime = q_2.b(handlerPath);

        response = new WebResourceResponse(mime, null, responseStream);
      } catch (IOException ex) {
        Log.e("WebViewAssetLoader", "Error opening asset path: " + handlerPath, ex);
        // A missing or unreadable asset still yields a response with no data, so the request does
        // not reach the network.
        response = new WebResourceResponse(null, null, null);
      }
      processed = true;
      break;
    }
    if (!processed) {
      // No loader matched, so null lets the WebView load the url itself.
      return null;
    }
    return response;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(
      final WebView view, final WebResourceRequest request) {
    return Rust.shouldOverride(((RustWebView) view).getId(), request.getUrl().toString());
  }
}
