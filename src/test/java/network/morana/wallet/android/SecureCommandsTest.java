/*
 * Drives three secure commands through a fresh Host for each test. The first hides the WebView
 * from accessibility depending on the API level. The second clears the clipboard only while it
 * still holds the copied value and the window has focus. The third reports main-thread stalls
 * measured by a probe thread.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.View;

import app.tauri.plugin.JSObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecureCommandsTest {
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    private String hide(boolean hidden) throws Exception {
        // Builds the JSON argument from the boolean and returns the command's answer string.
        return host.secure("setSecretsHiddenFromAccessibility", "{\"hidden\":" + hidden + "}").data().getString("answer");
    }

    @Test
    public void secretsHideFromAccessibilityBelowApi34Only() throws Exception {
        View webView = host.activity.webView;
        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // At the runner's SDK level the command answers unsupported and leaves the view's
        // accessibility setting untouched.
        assertEquals("unsupported", hide(true));
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, webView.getImportantForAccessibility());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched to 33 to reach the older branch, and restored in finally so later
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            assertEquals("hidden", hide(true));
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, webView.getImportantForAccessibility());
            assertEquals("shown", hide(false));
            assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, webView.getImportantForAccessibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // A plugin built on the activity whose load was never called has no WebView, so the
        // command rejects.
        assertEquals("Accessibility WebView is not ready", Host.call(new MoranaSecurePlugin(host.activity),
            "setSecretsHiddenFromAccessibility", "{\"hidden\":true}").error());
    }

    @Test
    public void clipboardIsClearedOnlyOfTheWalletsValue() throws Exception {
        // With window focus the clipboard can be read; the last case drops focus to get
        // unreadable, and the clip survives.
        host.controller.windowFocusChanged(true);
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("address", "zs1wallet"));
        assertEquals("clear", host.secure("clearCopiedClipboard", "{\"copied\":\"zs1wallet\"}").data().getString("verdict"));
        assertEquals(false, clipboard.hasPrimaryClip());

        clipboard.setPrimaryClip(ClipData.newPlainText("note", "other"));
        // A clip that no longer matches the copied value is left in place and reported as changed.
        assertEquals("changed", host.secure("clearCopiedClipboard", "{\"copied\":\"zs1wallet\"}").data().getString("verdict"));
        assertEquals("other", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        host.controller.windowFocusChanged(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("address", "zs1wallet"));
        assertEquals("unreadable", host.secure("clearCopiedClipboard", "{\"copied\":\"zs1wallet\"}").data().getString("verdict"));
        assertTrue(clipboard.hasPrimaryClip());
    }

    @Test
    public void mainThreadReportCountsTheStartedProbe() throws Exception {
        MoranaMainThreadWatchdog.Stalls stalls = MoranaMainThreadWatchdog.stalls;
        // The counters live in a static object that outlives each test, so they are zeroed under
        // its monitor first.
        synchronized (stalls) {
            stalls.probes = stalls.lastMs = stalls.worstMs = stalls.overBudget = 0;
        }
        assertEquals("UNMEASURED", host.secure("mainThreadReport", "{}").data().getString("verdict"));

        // The probe thread posts a probe each second; the main thread then stays busy past the budget.
        for (int tries = 0; tries < 5 && stalls.overBudget == 0; tries++) {
            // Each try lets real time pass for the probe thread, then advances the fake clock 600
            // ms and drains the looper so the probe is measured late. It gives up after five
            // tries.
            Thread.sleep(1_200);
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            Host.idle();
        }
        JSObject report = host.secure("mainThreadReport", "{}").data();
        assertEquals("OVER_BUDGET", report.getString("verdict"));
        // Every over-budget sample is also a probe, and the 600 ms clock jump sets the least worst
        // stall that can be recorded.
        assertTrue(report.getLong("probes") >= report.getLong("over_budget"));
        assertTrue(report.getLong("over_budget") >= 1);
        assertTrue(report.getLong("worst_ms") >= 600);
    }
}
