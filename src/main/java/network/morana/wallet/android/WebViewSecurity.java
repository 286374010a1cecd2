package network.morana.wallet.android;

import android.webkit.WebView;

/**
 * WebViewSecurity
 *
 * <p>Marks an Android WebView as containing sensitive data for accessibility services.
 */
public abstract class WebViewSecurity {
  public static void markAccessibilityDataSensitive(WebView webView) {
    // This call needs Android API level 34 or higher. Older releases lack this method.
    webView.setAccessibilityDataSensitive(WebView.ACCESSIBILITY_DATA_SENSITIVE_YES);
  }
}
