/*
 * Runs a full-screen camera scanner, kept out of screenshots, that returns the first QR text it
 * decodes. onCreate builds the views in code and either starts the camera or asks for the camera
 * permission. startCamera then binds a preview and a latest-frame-only analysis to the back
 * camera, with frames analyzed on a single-thread decoder executor. Each frame's luma plane goes
 * to MoranaQrFrames, and a Text result is posted back to the UI thread. A scan, the cancel button,
 * a denial, a camera failure and a background stop all end through finishWith, whose atomic flag
 * lets only the first of them set the result.
 */
package network.morana.wallet.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Full-screen camera activity that scans a single QR code and returns its
 * text as the activity result, together with an outcome string.
 */
public final class QrScannerActivity extends AppCompatActivity {

    /**
     * The first four keys are optional caller strings read through text(), which falls back to
     * built-in English when they are missing or blank; the last two are keys of the result Intent.
     */
    public static final String EXTRA_TITLE = "network.morana.wallet.android.SCAN_TITLE";
    public static final String EXTRA_HINT = "network.morana.wallet.android.SCAN_HINT";
    public static final String EXTRA_CANCEL = "network.morana.wallet.android.SCAN_CANCEL";
    public static final String EXTRA_DENIED = "network.morana.wallet.android.SCAN_DENIED";
    public static final String EXTRA_OUTCOME = "network.morana.wallet.android.SCAN_OUTCOME";
    public static final String EXTRA_TEXT = "network.morana.wallet.android.SCANNED_TEXT";

    /**
     * onRequestPermissionsResult ignores any result that carries a different request code.
     */
    private static final int PERMISSION_REQUEST = 19793;

    /** QR-only reader that tries harder on every frame. */
    private final MultiFormatReader reader = new MultiFormatReader();
    {
        // Restricts ZXing to QR codes and turns on its slower, more thorough search; done in an
        // instance initializer so the reader is configured before any frame can arrive.
        reader.setHints(
            MapsKt.mapOf(
                new Pair<DecodeHintType, Object>(
                    DecodeHintType.POSSIBLE_FORMATS,
                    CollectionsKt.listOf(BarcodeFormat.QR_CODE)),
                new Pair<DecodeHintType, Object>(
                    DecodeHintType.TRY_HARDER,
                    Boolean.TRUE)));
    }

    /**
     * Set only by finishWith; analyze reads it to skip decoding once a result has been chosen.
     */
    private final AtomicBoolean delivered = new AtomicBoolean(false);
    /**
     * A single thread, so analyze and tally never run concurrently, which is why the tally
     * counters need no locking.
     */
    private ExecutorService decoder;
    private PreviewView preview;
    /**
     * Also written by the denial path just before the activity finishes.
     */
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        decoder = Executors.newSingleThreadExecutor();
        // Must precede startCamera: its listener reads the PreviewView's surface provider, and the
        // denial path writes status.
        setContentView(buildLayout());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(
                this,
                new String[] {Manifest.permission.CAMERA},
                PERMISSION_REQUEST);
        }
    }

    /** Leaving the scanner in the background locks the wallet and cancels the scan. */
    @Override
    public void onStop() {
        super.onStop();
        // Finishing or being recreated for a configuration change is not a trip to the background,
        // so only the remaining case locks.
        boolean finishing = isFinishing();
        boolean changingConfigurations = isChangingConfigurations();
        MoranaBackgroundGate.Verdict verdict;
        // Under the gate's monitor the verdict depends on these two lifecycle flags alone:
        // LOCK_NOW when the activity is neither finishing nor changing configurations.
        synchronized (MoranaBackgroundGate.INSTANCE) {
            verdict = !finishing && !changingConfigurations
                ? MoranaBackgroundGate.Verdict.LOCK_NOW
                : MoranaBackgroundGate.Verdict.NOTHING;
        }
        if (verdict == MoranaBackgroundGate.Verdict.LOCK_NOW) {
            // The static listener is read once into a local, so the null check and the call see
            // the same value.
            Function0<?> listener = MoranaBackgroundGate.listener;
            if (listener != null) listener.invoke();
            // The listener runs even if a result was already delivered; finishWith then does
            // nothing.
            finishWith(null, OUTCOME_CANCELLED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued analysis may still finish, but the executor accepts no new frames.
        decoder.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // An empty grantResults, as when the request is interrupted, is treated as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            status.setText(text(EXTRA_DENIED, "Morana has no camera permission"));
            finishWith(null, OUTCOME_PERMISSION_DENIED);
        }
    }

    private void startCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so binding
        // to this lifecycle happens on the main thread.
        ListenableFuture<ProcessCameraProvider> camera =
            ProcessCameraProvider.getInstance(this);
        camera.addListener(
                () -> {
                    ProcessCameraProvider provider;
                    try {
                        provider = camera.get();
                    } catch (Exception error) {
                        finishWith(null, OUTCOME_CAMERA_FAILED);
                        return;
                    }

                    // This local Preview use case shadows the PreviewView field, which is reached
                    // as this.preview.
                    Preview preview =
                        new Preview.Builder().build();
                    preview.setSurfaceProvider(this.preview.getSurfaceProvider());

                    ImageAnalysis.Builder analysisConfig =
                        new ImageAnalysis.Builder();
                    // Frames that arrive while the decoder is busy are dropped, so decoding
                    // follows the current view instead of working through a backlog of stale
                    // frames.
                    analysisConfig
                        .setBackpressureStrategy(
                            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                    ImageAnalysis analysis =
                        analysisConfig.build();
                    analysis.setAnalyzer(
                        decoder,
                        QrScannerActivity.this::analyze);

                    try {
                        // Clears any earlier use cases, so a repeated bind does not stack a second
                        // preview and analysis.
                        provider.unbindAll();
                        provider.bindToLifecycle(
                            this,
                            CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
                    } catch (Exception error) {
                        finishWith(null, OUTCOME_CAMERA_FAILED);
                    }
                },
                ContextCompat.getMainExecutor(this));
    }

    /**
     * All image work, including copying the luma plane, happens on the
     * decoder queue.
     */
    private void analyze(ImageProxy frame) {
        try {
            // Frames after delivery are skipped, but the finally block still closes them.
            if (delivered.get()) return;
            // Plane 0 of ImageAnalysis's default YUV_420_888 output is the Y (luma) plane.
            ImageProxy.PlaneProxy plane = frame.getPlanes()[0];
            java.nio.ByteBuffer buffer = plane.getBuffer();
            // Copies the whole buffer, including row padding: with a width of 640 and a row stride
            // of 704, each row holds 64 padding bytes, so the stride is passed on separately.
            byte[] luma = new byte[buffer.remaining()];
            buffer.get(luma);
            MoranaQrFrames.Result result =
                MoranaQrFrames.decodeFrame(
                    reader,
                    luma,
                    plane.getRowStride(),
                    frame.getWidth(),
                    frame.getHeight());
            // Runs before the Text check, so a decoded frame forces an immediate log line.
            tally(result, frame, plane.getRowStride());
            if (result instanceof MoranaQrFrames.Result.Text) {
                // Several frames can decode before the UI thread sets delivered; finishWith's
                // compareAndSet keeps only the first text.
                runOnUiThread(
                    () ->
                        finishWith(
                            ((MoranaQrFrames.Result.Text) result).text,
                            "scanned"));
            }
        } finally {
            // The image must be released on every path, or CameraX stops delivering new frames.
            frame.close();
        }
    }

    /**
     * The counters cover the frames since tallySince and are reset after each log line.
     */
    private int tallyFrames;
    private int tallyNotFound;
    private final java.util.Map<String, Integer> tallyFailed =
        new java.util.LinkedHashMap<>();
    private long tallySince;

    /**
     * DIAGNOSTIC: logs at most once every two seconds (or on a decoded code)
     * how many frames were seen, how many held no code and which failures
     * occurred, with the frame size, stride and rotation.
     * Only aggregates are logged, never decoded content.
     */
    private void tally(MoranaQrFrames.Result result, ImageProxy frame, int stride) {
        tallyFrames++;
        if (result instanceof MoranaQrFrames.Result.NotFound) {
            tallyNotFound++;
        } else if (result instanceof MoranaQrFrames.Result.Failed) {
            String kind = ((MoranaQrFrames.Result.Failed) result).kind;
            // Counted per failure kind; LinkedHashMap keeps the kinds in first-seen order in the
            // log.
            tallyFailed.put(kind, tallyFailed.getOrDefault(kind, 0) + 1);
        }

        long now = SystemClock.elapsedRealtime();
        // Zero marks "no window yet". For example, a first frame at 10000 ms starts the window, a
        // frame at 11500 returns early, and one at 12000 logs and restarts the window.
        if (tallySince == 0) tallySince = now;
        boolean decoded = result instanceof MoranaQrFrames.Result.Text;
        // Report early on the first decoded code, otherwise every two seconds.
        if (!decoded && now - tallySince < 2000) return;

        android.util.Log.d(
            "MoranaScanner",
            "frames=" + tallyFrames
                + " notFound=" + tallyNotFound
                + " failed=" + tallyFailed
                + " decoded=" + decoded
                + " size=" + frame.getWidth() + "x" + frame.getHeight()
                + " stride=" + stride
                + " rotation=" + frame.getImageInfo().getRotationDegrees());
        // Starts a new window after each log line, so each line reports only the frames since the
        // previous one.
        tallyFrames = 0;
        tallyNotFound = 0;
        tallyFailed.clear();
        tallySince = now;
    }

    private void finishWith(String text, String outcome) {
        // Exactly one resolution, even when the UI thread races the decoder queue.
        if (!delivered.compareAndSet(false, true)) return;

        // The outcome is always present, while the text is added only on a scan.
        Intent result =
            new Intent()
                .putExtra(EXTRA_OUTCOME, outcome);
        if (text != null) result.putExtra(EXTRA_TEXT, text);
        // Only a scan yields RESULT_OK; all other outcomes report RESULT_CANCELED with their
        // outcome string.
        setResult(text != null ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    private View buildLayout() {
        FrameLayout root =
            new FrameLayout(this);
        root.setBackgroundColor(
            Color.rgb(0x07, 0x10, 0x1D));

        PreviewView view =
            new PreviewView(this);
        view.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Scales the preview to fill the screen, cropping the edges rather than letterboxing.
        view.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        preview = view;
        root.addView(view);

        LinearLayout overlay =
            new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.setPadding(dp(24), dp(32), dp(24), dp(32));
        overlay.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView title =
            new TextView(this);
        title.setText(text(EXTRA_TITLE, "Scan a Morana QR code"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);

        status =
            new TextView(this);
        status.setText(text(EXTRA_HINT, "Point the camera at the code"));
        status.setTextColor(Color.rgb(0xB0, 0xC8, 0xE0));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, 0);

        View spacer =
            new View(this);
        // The spacer's weight of 1 takes the free height, which pushes the cancel button to the
        // bottom.
        spacer.setLayoutParams(
            new LinearLayout.LayoutParams(1, 0, 1));

        Button cancel =
            new Button(this);
        cancel.setText(text(EXTRA_CANCEL, "Cancel"));
        // Goes through finishWith like the other exits, so it cannot race a scan that has already
        // been delivered.
        cancel.setOnClickListener(_v -> finishWith(null, OUTCOME_CANCELLED));

        overlay.addView(title);
        overlay.addView(status);
        overlay.addView(spacer);
        overlay.addView(cancel);
        root.addView(overlay);
        return root;
    }

    private String text(String extra, String fallback) {
        String value = getIntent().getStringExtra(extra);
        // A missing extra and a whitespace-only extra both fall back to the default text.
        return value == null || StringsKt.isBlank(value) ? fallback : value;
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates: 24 dp at density 1.5 gives 36 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Values for EXTRA_OUTCOME; a successful scan instead uses the literal "scanned".
     */
    public static final String OUTCOME_CANCELLED = "cancelled";
    public static final String OUTCOME_PERMISSION_DENIED = "permission_denied";
    public static final String OUTCOME_CAMERA_FAILED = "camera_failed";
}
