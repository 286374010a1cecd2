/*
 * Checks the QR scanner both from the plugin side and as a screen on its own. scanQr is driven
 * through Host, and the activity result is replayed through the ShadowActivity. The scanner
 * activity is built with its text extras by screen, and outcome reads back how it finished. Camera
 * frames are forged with dynamic proxies over CameraX interfaces, drawn from real codes made by
 * ZXing, and fed to the private analyze method by reflection.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * Plugin arguments for scanQr; the assertions below check that the hint and denied texts reach
     * the started intent.
     */
    private static final String EXTRAS =
        "{\"title\":\"Scan a payment\",\"hint\":\"Hold still\",\"cancel\":\"Stop\",\"denied\":\"No camera\"}";

    @Test
    public void scanQrOpensOneScannerAndReportsItsOutcome() throws Exception {
        Host host = new Host();
        ShadowActivity shadow = shadowOf(host.activity);
        // Four replayed results, paired with outcomes by index: OK with text, OK without text,
        // cancelled with an explicit outcome extra, and cancelled with no intent at all.
        Intent[] results = {
            new Intent().putExtra(QrScannerActivity.EXTRA_TEXT, "zs1payee"), new Intent(),
            new Intent().putExtra(QrScannerActivity.EXTRA_OUTCOME, "permission_denied"), null};
        String[] outcomes = {"scanned", "empty", "permission_denied", "cancelled"};
        for (int i = 0; i < results.length; i++) {
            Host.Answer answer = host.secure("scanQr", EXTRAS);
            // Each pass must start one new scanner; getNextStartedActivityForResult consumes it,
            // so the next pass sees a fresh one.
            Intent started = shadow.getNextStartedActivityForResult().intent;
            assertEquals(QrScannerActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("Hold still", started.getStringExtra(QrScannerActivity.EXTRA_HINT));
            assertEquals("No camera", started.getStringExtra(QrScannerActivity.EXTRA_DENIED));
            // A second scanQr while the first is still pending is rejected at once, so only one
            // scanner is open at a time.
            assertEquals("Another Morana screen is already open", host.secure("scanQr", EXTRAS).error());
            // The first two results send RESULT_OK, the last two RESULT_CANCELED; for example i =
            // 3 sends RESULT_CANCELED with a null intent and expects cancelled with a null text.
            shadow.receiveResult(started, i < 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[i]);
            assertEquals(outcomes[i], answer.data().getString("outcome"));
            // Only the first case carries text. The others expect the key to be present with JSON
            // null, since get throws on a missing key.
            assertEquals(i == 0 ? "zs1payee" : JSONObject.NULL, answer.data().get("text"));
        }
    }

    private static ActivityController<QrScannerActivity> screen(String title) {
        // Builds the scanner and runs it through setup with fixed hint, cancel and denied texts,
        // varying only the title.
        return Robolectric.buildActivity(QrScannerActivity.class, new Intent()
            .putExtra(QrScannerActivity.EXTRA_TITLE, title)
            .putExtra(QrScannerActivity.EXTRA_HINT, "Hold still")
            .putExtra(QrScannerActivity.EXTRA_CANCEL, "Stop")
            .putExtra(QrScannerActivity.EXTRA_DENIED, "No camera")).setup();
    }

    @Test
    public void screenShowsItsTextsAndCancels() {
        QrScannerActivity activity = screen("Scan a payment").get();
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.containsAll(List.of("Scan a payment", "Hold still", "Stop")));
        // A blank title, here a single space, is expected to fall back to the default heading.
        assertTrue(texts(screen(" ").get().getWindow().getDecorView(), new ArrayList<>()).contains("Scan a Morana QR code"));

        // Clicks every touchable Button; the cancelled outcome that follows requires the cancel
        // button to be among them.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        assertEquals("cancelled", outcome(activity));
    }

    @Test
    public void refusedPermissionMissingCameraAndBackgroundEndTheScan() throws Exception {
        QrScannerActivity refused = screen("").get();
        // No camera grant exists yet in this test, so the screen is expected to have asked for the
        // permission.
        assertFalse(PermissionHelper.hasAllPermissions(refused, new String[] {Manifest.permission.CAMERA}));
        // Replays a denial with the request code the activity itself used, read from the shadow's
        // last permission request.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(texts(refused.getWindow().getDecorView(), new ArrayList<>()).contains("No camera"));
        assertEquals("permission_denied", outcome(refused));

        // A one-element array lets the lambda count calls; the listener is a Kotlin function, so
        // it must return Unit.INSTANCE.
        int[] locks = {0};
        MoranaBackgroundGate.listener = () -> {
            locks[0]++;
            return kotlin.Unit.INSTANCE;
        };
        ActivityController<QrScannerActivity> background = screen("");
        // Pausing and then stopping the screen must fire the background listener exactly once and
        // finish the scan as cancelled.
        background.pause().stop();
        assertEquals(1, locks[0]);
        assertEquals("cancelled", outcome(background.get()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity noCamera = screen("").get();
        // With the permission granted the scanner turns to CameraX, which finds no camera here.
        // The test waits up to 20 seconds, draining the main looper, for it to finish with
        // camera_failed.
        for (long end = System.currentTimeMillis() + 20_000; !noCamera.isFinishing() && System.currentTimeMillis() < end; ) {
            Host.idle();
            Thread.sleep(20);
        }
        assertEquals("camera_failed", outcome(noCamera));
        // Waits for the shared CameraX provider to shut down before the test ends.
        ProcessCameraProvider.getInstance(noCamera).get().shutdownAsync().get();
    }

    @Test
    public void permissionHelperReadsTheManifestAndTheGrants() {
        Context context = RuntimeEnvironment.getApplication();
        // declaresPermission reads the test manifest: CAMERA is declared, RECORD_AUDIO is not.
        assertTrue(PermissionHelper.declaresPermission(context, Manifest.permission.CAMERA));
        assertFalse(PermissionHelper.declaresPermission(context, Manifest.permission.RECORD_AUDIO));
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting one of the two is not enough; hasAllPermissions needs every permission in the
        // array.
        assertFalse(PermissionHelper.hasAllPermissions(context, both));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        assertTrue(PermissionHelper.hasAllPermissions(context, both));
    }

    /** A camera frame of width x height luma bytes, each row padded to stride. */
    private static ImageProxy frame(BitMatrix code, int width, int height, int stride) {
        // One byte per pixel with stride bytes per row; bytes from width up to stride - 1 stay
        // zero as padding. For 240 x 240 at stride 256 that is 61440 bytes.
        byte[] luma = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 and everything else 255; a null code gives an all-white
                // frame.
                luma[y * stride + x] = code != null && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        Object plane = fake(ImageProxy.PlaneProxy.class, Map.of("getBuffer", ByteBuffer.wrap(luma), "getRowStride", stride));
        return fake(ImageProxy.class, Map.of("getPlanes", new ImageProxy.PlaneProxy[] {(ImageProxy.PlaneProxy) plane},
            "getWidth", width, "getHeight", height, "getImageInfo", fake(ImageInfo.class, Map.of("getRotationDegrees", 0))));
    }

    /**
     * Implements an interface by method name alone, ignoring arguments. An unlisted method returns
     * null, which for a primitive return type makes the proxy throw NullPointerException.
     */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.get(method.getName())));
    }

    @Test
    public void analysisFinishesWithTheDecodedCode() throws Exception {
        QrScannerActivity activity = screen("").get();
        // analyze is private, so it is reached by reflection and runs on the test thread rather
        // than a camera executor.
        Method analyze = QrScannerActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        // A frame with no code must leave the scanner open.
        analyze.invoke(activity, frame(null, 240, 240, 256));
        assertFalse(activity.isFinishing());
        // Encodes a 240-pixel code with ZXing and feeds it in the same padded layout as the blank
        // frame.
        analyze.invoke(activity, frame(new QRCodeWriter().encode("zcash:zs1payee?amount=1", BarcodeFormat.QR_CODE, 240, 240), 240, 240, 256));
        assertEquals("scanned", outcome(activity));
        assertEquals("zcash:zs1payee?amount=1", shadowOf(activity).getResultIntent().getStringExtra(QrScannerActivity.EXTRA_TEXT));
    }

    private static List<String> texts(View view, List<String> into) {
        // Collects the text of every TextView depth-first; Buttons are included, since Button
        // extends TextView.
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static String outcome(Activity activity) {
        // The outcome is read only from a finishing activity, taken from the result intent the
        // shadow recorded.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra(QrScannerActivity.EXTRA_OUTCOME);
    }
}
