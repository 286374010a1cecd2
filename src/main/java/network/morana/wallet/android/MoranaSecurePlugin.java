/*
 * Provides Android-side Tauri commands for biometric sealing and opening of one secret, clearing a
 * value the wallet copied, QR scanning, hiding the WebView from accessibility, and a main-thread
 * stall report. The biometric commands first prepare an AES-GCM cipher, and authenticate then
 * shows a BiometricPrompt on the UI thread. The prompt callback settles the invoke once through
 * runOnce and, on success, passes the authenticated cipher to a per-command Function1 that
 * encrypts or decrypts. stateNow merges the biometric manager's answer, the blob file and the
 * stored key into one state string, which the status, open, clear and seal replies use.
 */
package network.morana.wallet.android;

import androidx.activity.result.ActivityResult;

import androidx.biometric.BiometricManager;

import androidx.biometric.BiometricPrompt;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.system.Os;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

/**
 * Android-only features for the wallet: biometric unlock, clearing copied values from the
 * clipboard, QR scanning, hiding secrets from accessibility services and the main-thread report.
 */
@TauriPlugin
public final class MoranaSecurePlugin extends Plugin {
    /**
     * The host activity. It serves as the Context for key store and clipboard calls, feeds the
     * biometric manager, and hosts the prompt when it is a FragmentActivity.
     */
    private final Activity activity;
    /**
     * scanQr acquires the QR_SCANNER cover before launching the scanner. qrScanned releases it,
     * and so does a launch that throws.
     */
    private final MoranaBackgroundGate gate = MoranaBackgroundGate.INSTANCE;

    // The WebView's accessibility importance from before secrets were hidden, restored when they
    // are shown again.
    private Integer importanceBeforeHiding;
    /**
     * Set in load. Until then applySecretsHidden rejects, because there is no view to change.
     */
    private WebView webView;

    public MoranaSecurePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void load(WebView webView) {
        super.load(webView);
        this.webView = webView;
    }

    @Command
    public void setSecretsHiddenFromAccessibility(Invoke invoke) {
        boolean hidden = invoke.parseArgs(MoranaHiddenArgs.class).getHidden();
        // The view is read, changed and the invoke resolved all on the UI thread, which keeps
        // importanceBeforeHiding in step with the view.
        activity.runOnUiThread(() -> applySecretsHidden(this, invoke, hidden));
    }

    private static void applySecretsHidden(MoranaSecurePlugin plugin, Invoke invoke, boolean hidden) {
        View webView = plugin.webView;
        if (webView == null) {
            invoke.reject("Accessibility WebView is not ready");
            return;
        }
        int current = webView.getImportantForAccessibility();
        Integer saved = plugin.importanceBeforeHiding;
        MoranaSecretsAccessibility.Step step;
        // Below API 34 the importance is toggled. From API 34 the view is left alone, the saved
        // value is kept, and the reply is UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int restore;
            if (saved == null) {
                // A view that already hides its descendants is restored to the default.
                restore = current == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                        : current;
            } else {
                // A value saved by an earlier hide takes precedence, so hiding twice in a row does
                // not store NO_HIDE_DESCENDANTS as the value to return to.
                restore = saved;
            }
            // Example: the WebView is at AUTO. Hiding sets NO_HIDE_DESCENDANTS and remembers AUTO.
            // Showing then sets AUTO and forgets the saved value.
            if (hidden) {
                step = new MoranaSecretsAccessibility.Step(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS,
                        restore, MoranaSecretsAccessibility.Answer.HIDDEN);
            } else {
                step = new MoranaSecretsAccessibility.Step(restore, null, MoranaSecretsAccessibility.Answer.SHOWN);
            }
        } else {
            step = new MoranaSecretsAccessibility.Step(null, saved, MoranaSecretsAccessibility.Answer.UNSUPPORTED);
        }
        Integer importance = step.importance;
        // A null importance, which only the API 34+ branch produces, leaves the view untouched.
        if (importance != null) {
            webView.setImportantForAccessibility(importance.intValue());
        }
        // Stored after the view changes, so the next call starts from the value that matches this
        // step.
        plugin.importanceBeforeHiding = step.remembered;
        invoke.resolve(new JSObject().put("answer", step.answer.wire));
    }

    @Command
    public void biometricSeal(Invoke invoke) {
        MoranaSealArgs arguments = invoke.parseArgs(MoranaSealArgs.class);
        String secret = arguments.getSecret();
        MoranaPromptArgs prompt = invoke.parseArgs(MoranaPromptArgs.class);

        // The size is checked before any key work: empty or over 4096 UTF-8 bytes rejects without
        // resetting the enrolment. For example, a 5000-character ASCII secret is 5000 bytes and is
        // rejected.
        byte[] plaintext = secret.getBytes(Charsets.UTF_8);
        if (plaintext.length == 0 || plaintext.length > 4096) {
            invoke.reject("The value offered for biometric unlock is empty or too large");
            return;
        }

        Cipher cipher;
        try {
            Context context = activity;
            // The reset runs before the new key is made. A failure after this point rejects the
            // invoke and does not restore anything reset here.
            MoranaVaultKeyStore.resetVaultUnlock(context);

            SecretKey key;
            try {
                // StrongBox is requested only on API 28 and later when the device reports the
                // feature. If that attempt throws, the retry without StrongBox runs, and a throw
                // from the retry reaches the outer catch.
                key = MoranaVaultKeyStore.generateUnlockKey(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && context.getPackageManager()
                                        .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE));
            } catch (Exception strongBoxUnavailable) {
                // Fall back to a key outside StrongBox.
                key = MoranaVaultKeyStore.generateUnlockKey(false);
            }

            // The cipher is initialised for encryption before the prompt. The provider picks the
            // GCM nonce, which is read back later with getIV, and the prompt then authorises this
            // exact cipher object.
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            invoke.reject(reason("Android refused to create the unlock key", e));
            return;
        }

        // Runs only after a successful prompt, with the authenticated cipher. It encrypts the
        // secret and writes nonce plus ciphertext to the blob file, then reports the new state.
        final class SealCallback extends Lambda<Object> implements Function1<Object, Object> {
            SealCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object argument) {
                try {
                    Cipher authenticated = (Cipher) argument;
                    Context context = activity;
                    byte[] bytes = secret.getBytes(Charsets.UTF_8);
                    if (bytes.length == 0 || bytes.length > 4096) {
                        throw new IllegalArgumentException(
                                "Refusing to seal " + bytes.length + " bytes under the unlock key");
                    }
                    byte[] ciphertext = authenticated.doFinal(bytes);
                    byte[] iv = authenticated.getIV();
                    // UnsealCallback skips a fixed 12-byte prefix, so any other nonce length would
                    // leave a blob it could not split. For example, a 12-byte nonce and 40 bytes
                    // from doFinal give a 52-byte blob, and the opener decrypts bytes 12 to 51.
                    if (iv.length != 12) {
                        throw new IllegalArgumentException("Unexpected GCM nonce length");
                    }

                    // rename is atomic within a filesystem: an interrupted write leaves the previous
                    // blob in place, never half of the next one.
                    File target = MoranaVaultKeyStore.unlockBlobFile(context);
                    byte[] next = new byte[iv.length + ciphertext.length];
                    System.arraycopy(iv, 0, next, 0, iv.length);
                    System.arraycopy(ciphertext, 0, next, iv.length, ciphertext.length);

                    // The temporary file is created in the target's own directory, so the rename
                    // stays within one filesystem.
                    File temporary = File.createTempFile("seal-", ".tmp", target.getParentFile());
                    try {
                        // Permissions are restricted to the owner before any secret bytes are
                        // written.
                        Os.chmod(temporary.getPath(), 0600);
                        try (FileOutputStream stream = new FileOutputStream(temporary)) {
                            stream.write(next);
                            // Flush to disk before the rename.
                            stream.getFD().sync();
                        }
                        Os.rename(temporary.getPath(), target.getPath());
                    } finally {
                        // After a successful rename the temporary path no longer exists, so this
                        // delete only removes a leftover when writing or renaming failed.
                        temporary.delete();
                    }

                    // The reply carries the state recomputed after the write, not the state from
                    // before the prompt.
                    return new JSObject().put("state", stateNow());
                } catch (Throwable failure) {
                    // Checked exceptions leave unchanged through the Function1 signature, and
                    // PromptUnlockReport turns them into a rejection.
                    throw sneakyThrow(failure);
                }
            }
        }
        authenticate(invoke, prompt, cipher, new SealCallback());
    }

    @Command
    public void biometricOpen(Invoke invoke) throws IOException {
        MoranaPromptArgs prompt = invoke.parseArgs(MoranaPromptArgs.class);
        // Only the "ready" state may show a prompt. Any other state rejects as "BIOMETRIC_STATE:"
        // plus the state, for example "BIOMETRIC_STATE:not_enrolled_in_wallet".
        String state = stateNow();
        if (!state.equals("ready")) {
            invoke.reject("BIOMETRIC_STATE:" + state);
            return;
        }

        Cipher cipher;
        try {
            cipher = MoranaVaultKeyStore.createUnlockCipher(activity);
        } catch (Exception invalidated) {
            // The key can no longer open the blob; drop the stale enrolment.
            MoranaVaultKeyStore.resetVaultUnlock(activity);
            // This reports a fixed state string, whatever stateNow would answer after the reset.
            invoke.reject("BIOMETRIC_STATE:key_invalidated");
            return;
        }

        final class UnsealCallback extends Lambda<Object> implements Function1<Object, Object> {
            UnsealCallback() {
                super(1);
            }

            @Override
            public final Object invoke(Object argument) {
                try {
                    Cipher authenticated = (Cipher) argument;
                    byte[] blob = MoranaVaultKeyStore.readUnlockBlob(activity);
                    // Everything after the 12-byte nonce that SealCallback writes first is
                    // decrypted, and the GCM tag is checked inside doFinal.
                    byte[] plaintext = authenticated.doFinal(blob, 12, blob.length - 12);
                    return new JSObject().put("secret", new String(plaintext, Charsets.UTF_8));
                } catch (Throwable failure) {
                    throw sneakyThrow(failure);
                }
            }
        }
        authenticate(invoke, prompt, cipher, new UnsealCallback());
    }

    @Command
    public void biometricClear(Invoke invoke) throws IOException {
        // The reply reports the state computed after the reset.
        MoranaVaultKeyStore.resetVaultUnlock(activity);
        invoke.resolve(new JSObject().put("state", stateNow()));
    }

    @Command
    public void biometricStatus(Invoke invoke) throws IOException {
        String state = stateNow();
        // can_enroll is true for ready, not_enrolled_in_wallet and key_invalidated. Every
        // device-level state, such as no_hardware, makes both can_unlock and can_enroll false.
        invoke.resolve(new JSObject()
                .put("state", state)
                .put("can_unlock", state.equals("ready"))
                .put("can_enroll", state.equals("ready") || state.equals("not_enrolled_in_wallet")
                        || state.equals("key_invalidated"))
                // Only strong biometrics unlock the key; see allowedAuthenticators().
                .put("device_credential_allowed", false)
                .put("strongbox", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && activity.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)));
    }

    private String stateNow() throws IOException {
        // Status code from the biometric manager, -1 when it could not be asked.
        int status;
        try {
            // Any throw while asking the manager, of any type, becomes -1. The switch then reports
            // that as hardware_unavailable.
            status = manager().canAuthenticate(allowedAuthenticators());
        } catch (Throwable e) {
            status = -1;
        }
        // Enrolment here means only that the blob file exists; its contents are not checked.
        boolean enrolled = MoranaVaultKeyStore.unlockBlobFile(activity).isFile();
        boolean key = keyPresent();

        String device = switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS -> "ready";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "needs_security_update";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not_enrolled_on_device";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware";
            default -> "hardware_unavailable";
        };

        // Device readiness is checked first, then the blob, then the key. For example, ready
        // hardware with a blob present but no strong key gives "key_invalidated".
        if (!device.equals("ready")) {
            return device;
        }
        if (!enrolled) {
            return "not_enrolled_in_wallet";
        }
        if (!key) {
            return "key_invalidated";
        }
        return "ready";
    }

    private boolean keyPresent() {
        SecretKey key = MoranaVaultKeyStore.loadUnlockKey();
        // A key that exists but fails isUnlockKeyStrong counts as absent.
        return key != null && MoranaVaultKeyStore.isUnlockKeyStrong(key);
    }

    /** BIOMETRIC_STRONG alone: class 3 biometrics, no device credential. */
    private int allowedAuthenticators() {
        return BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }

    private BiometricManager manager() {
        Activity activity = this.activity;
        return BiometricManager.from(activity);
    }

    /**
     * The prompt needs a FragmentActivity host. Any other activity rejects the invoke without prompting.
     */
    private void authenticate(Invoke invoke, MoranaPromptArgs args, Cipher cipher, Function1<Object, Object> onSuccess) {
        FragmentActivity host = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
        if (host == null) {
            invoke.reject("This Android build cannot host a biometric prompt");
            return;
        }
        host.runOnUiThread(() -> showPrompt(this, host, args, cipher, invoke, onSuccess));
    }

    private static void showPrompt(MoranaSecurePlugin plugin, FragmentActivity host, MoranaPromptArgs args, Cipher cipher,
            Invoke invoke, Function1<Object, Object> onSuccess) {
        // Prompt callbacks run on the main executor, so every report settles the invoke on the
        // main thread.
        Executor executor = ContextCompat.getMainExecutor(plugin.activity);
        // Each prompt gets a fresh flag, shared by its callback and by the launch failure below.
        AtomicBoolean done = new AtomicBoolean(false);
        MoranaPromptCallback callback = new MoranaPromptCallback(invoke, done, onSuccess, plugin);
        if (host == null) {
            throw new IllegalArgumentException("FragmentActivity must not be null.");
        }
        BiometricPrompt prompt = new BiometricPrompt(host, executor, callback);

        String title = args.getTitle();
        // An empty subtitle is passed as null instead of as an empty string.
        String subtitle = args.getSubtitle().length() > 0 ? args.getSubtitle() : null;
        int authenticators = plugin.allowedAuthenticators();
        String cancel = args.getCancel();
        // build() refuses an empty title, a combination the API level lacks, and a cancel text
        // that is missing without device credential or present with it.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(cancel)
                .setAllowedAuthenticators(authenticators)
                .build();
        try {
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            runOnce(done, new MoranaPromptFailure(invoke, plugin, e));
        }
    }

    /** Runs the action only for the first outcome of a prompt; later ones are ignored. */
    static void runOnce(AtomicBoolean done, Function0<Object> action) {
        // compareAndSet checks and claims the flag in one step. Two outcomes racing on different
        // threads therefore run at most one action.
        if (done.compareAndSet(false, true)) {
            action.invoke();
        }
    }

    final String reason(String message, Exception e) {
        // Example: a KeyStoreException gives "Android refused to create the unlock key
        // (KeyStoreException)".
        return message + " (" + e.getClass().getSimpleName() + ")";
    }

    // Lets checked exceptions pass through Function1.invoke, which does not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves as itself whatever its type.
        // The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }

    /** Clears the clipboard if it still holds the value the wallet copied. */
    @Command
    public void clearCopiedClipboard(Invoke invoke) {
        String copied = invoke.parseArgs(MoranaCopiedArgs.class).getCopied();
        // The clipboard is read and cleared on the UI thread, where window focus is also checked.
        activity.runOnUiThread(() -> clearCopiedClipboardOnUi(this, invoke, copied));
    }

    private static void clearCopiedClipboardOnUi(MoranaSecurePlugin plugin, Invoke invoke, String copied) {
        ClipboardManager clipboard = plugin.activity.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            invoke.resolve(new JSObject().put("verdict", "unreadable"));
            return;
        }
        // Without window focus the clip is not read at all. The verdict becomes UNREADABLE and
        // nothing is cleared.
        boolean focused = plugin.activity.hasWindowFocus();
        String current = null;
        if (focused) {
            try {
                ClipData clip = clipboard.getPrimaryClip();
                // Only the first item is compared, after being coerced to text.
                if (clip != null && clip.getItemCount() != 0) {
                    CharSequence text = clip.getItemAt(0).coerceToText(plugin.activity);
                    if (text != null) {
                        current = text.toString();
                    }
                }
            } catch (Exception unreadable) {
                // A clip that cannot be read counts as changed.
            }
        }
        MoranaClipboard.Verdict verdict;
        if (!focused) {
            verdict = MoranaClipboard.Verdict.UNREADABLE;
        } else if (copied.length() > 0 && copied.equals(current)) {
            verdict = MoranaClipboard.Verdict.CLEAR;
        } else {
            verdict = MoranaClipboard.Verdict.CHANGED;
        }
        if (verdict == MoranaClipboard.Verdict.CLEAR) {
            // clearPrimaryClip exists only from API 28. Before that, the value is overwritten with
            // an empty plain-text clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboard.clearPrimaryClip();
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }
        invoke.resolve(new JSObject().put("verdict", verdict.wire));
    }

    @Command
    public void mainThreadReport(Invoke invoke) {
        MoranaMainThreadWatchdog.Stalls stalls = MoranaMainThreadWatchdog.stalls;
        long probes;
        long worstMs;
        long lastMs;
        long overBudget;
        // The four counters are copied under the stalls lock, so the report comes from one
        // consistent snapshot.
        synchronized (stalls) {
            probes = stalls.probes;
            worstMs = stalls.worstMs;
            lastMs = stalls.lastMs;
            overBudget = stalls.overBudget;
        }
        // With no probes the verdict is UNMEASURED. Otherwise any over-budget count decides:
        // probes 40 with overBudget 0 gives WITHIN_BUDGET, and probes 40 with overBudget 2 gives
        // OVER_BUDGET.
        String verdict = probes == 0L ? "UNMEASURED" : overBudget == 0L ? "WITHIN_BUDGET" : "OVER_BUDGET";
        JSObject report = new JSObject();
        report.put("verdict", verdict);
        report.put("probes", probes);
        report.put("worst_ms", worstMs);
        report.put("last_ms", lastMs);
        report.put("over_budget", overBudget);
        report.put("budget_ms", 500L);
        invoke.resolve(report);
    }

    @Command
    public void scanQr(Invoke invoke) {
        MoranaScanArgs args = invoke.parseArgs(MoranaScanArgs.class);
        // The scanner screen reads its texts from these extra keys.
        Intent intent = new Intent(activity, QrScannerActivity.class)
                .putExtra("network.morana.wallet.android.SCAN_TITLE", args.getTitle())
                .putExtra("network.morana.wallet.android.SCAN_HINT", args.getHint())
                .putExtra("network.morana.wallet.android.SCAN_CANCEL", args.getCancel())
                .putExtra("network.morana.wallet.android.SCAN_DENIED", args.getDenied());
        // The cover is acquired before launch. When it is refused, the scan is rejected and
        // nothing starts.
        if (!gate.acquireCover(MoranaBackgroundGate.Cover.QR_SCANNER)) {
            invoke.reject("Another Morana screen is already open");
            return;
        }
        try {
            startActivityForResult(invoke, intent, "qrScanned");
        } catch (Exception e) {
            // A launch that throws never reaches qrScanned, so the cover is released here instead.
            gate.releaseCover(MoranaBackgroundGate.Cover.QR_SCANNER);
            invoke.reject(reason("The Morana scanner screen did not start", e));
        }
    }

    @ActivityCallback
    public void qrScanned(Invoke invoke, ActivityResult result) {
        Intent data = result.getData();
        // The cover is released before any result is inspected, so the next scan can acquire it
        // whatever happened.
        gate.releaseCover(MoranaBackgroundGate.Cover.QR_SCANNER);
        JSObject answer = new JSObject();
        // RESULT_OK with no text gives outcome "empty". Any other result code yields null text,
        // with the scanner's SCAN_OUTCOME or else "cancelled".
        if (result.getResultCode() == Activity.RESULT_OK) {
            String text = data != null ? data.getStringExtra("network.morana.wallet.android.SCANNED_TEXT") : null;
            answer.put("text", text == null ? JSONObject.NULL : text);
            answer.put("outcome", text == null ? "empty" : "scanned");
        } else {
            String outcome = data != null ? data.getStringExtra("network.morana.wallet.android.SCAN_OUTCOME") : null;
            answer.put("text", JSONObject.NULL);
            answer.put("outcome", outcome == null ? "cancelled" : outcome);
        }
        invoke.resolve(answer);
    }
}
