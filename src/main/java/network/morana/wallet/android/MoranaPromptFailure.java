package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

/** Rejects the invoke when the biometric prompt could not be shown. */
final class MoranaPromptFailure extends K2.e_2 implements J2.a_2 {
    public final Invoke invoke;
    public final MoranaSecurePlugin plugin;
    public final Exception exception;

    public MoranaPromptFailure(Invoke invoke, MoranaSecurePlugin plugin, Exception exception) {
        super(0);
        this.invoke = invoke;
        this.plugin = plugin;
        this.exception = exception;
    }

    /**
     * Runs through runOnce, so it rejects only if no prompt outcome has settled the invoke first.
     */
    @Override
    public final Object a() {
        invoke.b(plugin.reason(
                "Android refused to show the biometric prompt", exception));
        return A2.h.c;
    }
}
