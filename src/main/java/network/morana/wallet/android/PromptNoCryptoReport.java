package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

final class PromptNoCryptoReport extends K2.e_2 implements J2.a_2 {
    public final Invoke invoke;

    public PromptNoCryptoReport(Invoke invoke) {
        super(0);
        this.invoke = invoke;
    }

    @Override
    public final Object a() {
        // Used when the prompt succeeded but returned no cipher.
        invoke.b("BIOMETRIC_ERROR:no-crypto-object");
        return A2.h.c;
    }
}
