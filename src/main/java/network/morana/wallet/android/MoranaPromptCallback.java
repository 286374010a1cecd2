package network.morana.wallet.android;

import D0.B_2;

import app.tauri.plugin.Invoke;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

import p.s_2;

/** Settles the invoke with the biometric prompt's outcome, once. */
public final class MoranaPromptCallback extends V2.a_2 {
    public final Invoke invoke;
    public final AtomicBoolean done;
    public final J2.l_2 callback;
    public final MoranaSecurePlugin plugin;

    public MoranaPromptCallback(Invoke invoke, AtomicBoolean done, J2.l_2 callback, MoranaSecurePlugin plugin) {
        this.invoke = invoke;
        this.done = done;
        this.callback = callback;
        this.plugin = plugin;
    }

    @Override
    public final void B(int errorCode, CharSequence message) {
        PromptErrorReport report = new PromptErrorReport(invoke, errorCode, message);
        MoranaSecurePlugin.runOnce(done, report);
    }

    /**
     * Every outcome goes through runOnce with the shared flag, so the invoke is settled once.
     */
    @Override
    public final void C(s_2 result) {
        B_2 crypto = result.a;
        Cipher authenticated = crypto != null ? (Cipher) crypto.V : null;

        Invoke currentInvoke = invoke;
        AtomicBoolean currentDone = done;

        // Without the authenticated cipher the secret can be neither sealed nor opened, so the
        // invoke is rejected.
        if (authenticated == null) {
            PromptNoCryptoReport report = new PromptNoCryptoReport(currentInvoke);
            MoranaSecurePlugin.runOnce(currentDone, report);
            return;
        }

        PromptUnlockReport report = new PromptUnlockReport(currentInvoke, callback, authenticated, plugin);
        MoranaSecurePlugin.runOnce(currentDone, report);
    }
}
