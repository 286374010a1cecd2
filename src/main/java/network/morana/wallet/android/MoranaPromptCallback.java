/*
 * Turns the outcome of one biometric prompt into a single settlement of its Tauri invoke. Each
 * outcome is wrapped in a small Function0 report and handed to MoranaSecurePlugin.runOnce together
 * with the done flag that showPrompt created for this prompt. Whichever of error, success or a
 * launch failure claims the flag first settles the invoke, and any later outcome is dropped.
 */
package network.morana.wallet.android;

import androidx.biometric.BiometricPrompt;

import app.tauri.plugin.Invoke;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

import kotlin.jvm.functions.Function1;

/** Settles the invoke with the biometric prompt's outcome, once. */
public final class MoranaPromptCallback extends BiometricPrompt.AuthenticationCallback {
    public final Invoke invoke;
    public final AtomicBoolean done;
    public final Function1<Object, Object> callback;
    public final MoranaSecurePlugin plugin;

    public MoranaPromptCallback(Invoke invoke, AtomicBoolean done, Function1<Object, Object> callback, MoranaSecurePlugin plugin) {
        this.invoke = invoke;
        this.done = done;
        this.callback = callback;
        this.plugin = plugin;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        // The error code and the system's message text go into the rejection unchanged, and the
        // caller reads them from there.
        PromptErrorReport report = new PromptErrorReport(invoke, errorCode, message);
        MoranaSecurePlugin.runOnce(done, report);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
        // A success with no crypto object, or one holding no cipher, leaves nothing to seal or
        // open with, so it gets its own rejection and the success callback is not called.
        Cipher authenticated = crypto != null ? crypto.getCipher() : null;

        Invoke currentInvoke = invoke;
        AtomicBoolean currentDone = done;

        if (authenticated == null) {
            PromptNoCryptoReport report = new PromptNoCryptoReport(currentInvoke);
            MoranaSecurePlugin.runOnce(currentDone, report);
            return;
        }

        PromptUnlockReport report = new PromptUnlockReport(currentInvoke, callback, authenticated, plugin);
        MoranaSecurePlugin.runOnce(currentDone, report);
    }
}
