package network.morana.wallet.android;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import javax.crypto.Cipher;

final class PromptUnlockReport extends K2.e_2 implements J2.a_2 {
    public final Invoke invoke;
    public final J2.l_2 callback;
    public final Cipher cipher;
    public final MoranaSecurePlugin plugin;

    public PromptUnlockReport(Invoke invoke, J2.l_2 callback, Cipher cipher, MoranaSecurePlugin plugin) {
        super(0);
        this.invoke = invoke;
        this.callback = callback;
        this.cipher = cipher;
        this.plugin = plugin;
    }

    @Override
    public final Object a() {
        try {
            // Runs the seal or unseal step. Its result resolves the invoke, and failures reject it
            // with only the exception's class name.
            invoke.d((JSObject) callback.d(cipher));
        } catch (Exception failure) {
            invoke.b(plugin.reason("The unlock key did not open", failure));
        }
        return A2.h.c;
    }
}
