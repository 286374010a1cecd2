package network.morana.wallet.android;

import android.content.Context;
import android.webkit.WebView;

/** The app's WebView: the scripts to run as each page starts, and the options handed with each
 *  request to the native handler. */
public class RustWebView extends WebView {
    private final String[] initScripts;
    public Object requestOptions;

    public RustWebView(Context context, String[] initScripts) {
        super(context);
        this.initScripts = initScripts;
    }

    public String[] getInitScripts() {
        return initScripts;
    }
}
