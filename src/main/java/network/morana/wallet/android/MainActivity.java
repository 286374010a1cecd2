/*
 * Builds the app's one WebView screen and its two plugins, and passes resume, stop and destroy to
 * both plugins after the superclass has handled each. Creation registers a lifecycle observer and
 * starts the main-thread watchdog before the view exists. The plugins are built only after
 * setContentView and are then loaded with the WebView, so the lifecycle calls always reach plugins
 * that are already loaded.
 */
package network.morana.wallet.android;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: creates the WebView and both plugins and hands them the activity's lifecycle, as
 *  the Tauri runtime does. */
public class MainActivity extends AppCompatActivity {
    RustWebView webView;
    MoranaPlatformPlugin platformPlugin;
    MoranaSecurePlugin securePlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        // MoranaMainThreadWatchdog.start schedules its probe only while none exists, so a
        // recreated activity does not add a second probe.
        MoranaMainThreadWatchdog.start();
        webView = new RustWebView(this, new String[0]);
        webView.setId(View.generateViewId());
        webView.setWebViewClient(new RustWebViewClient(webView, this));
        // The accessibility helper is called only on API 34 (UPSIDE_DOWN_CAKE) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WebViewSecurity.markAccessibilityDataSensitive(webView);
        }
        setContentView(webView);
        platformPlugin = new MoranaPlatformPlugin(this);
        securePlugin = new MoranaSecurePlugin(this);
        platformPlugin.load(webView);
        securePlugin.load(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        platformPlugin.onResume();
        securePlugin.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        platformPlugin.onStop();
        securePlugin.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platformPlugin.onDestroy();
        securePlugin.onDestroy();
    }
}
