/*
 * Settles an invoke after a successful prompt. It hands the authenticated cipher to the seal or
 * open callback and resolves with the JSObject that callback returns. An Exception from the
 * callback, including checked ones passed through sneakyThrow, becomes a rejection naming only its
 * class. For example, an IOException gives "The unlock key did not open (IOException)".
 */
package network.morana.wallet.android;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import javax.crypto.Cipher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromptUnlockReport extends Lambda<Object> implements Function0<Object> {
    public final Invoke invoke;
    public final Function1<Object, Object> callback;
    public final Cipher cipher;
    public final MoranaSecurePlugin plugin;

    public PromptUnlockReport(Invoke invoke, Function1<Object, Object> callback, Cipher cipher, MoranaSecurePlugin plugin) {
        super(0);
        this.invoke = invoke;
        this.callback = callback;
        this.cipher = cipher;
        this.plugin = plugin;
    }

    @Override
    public final Object invoke() {
        try {
            invoke.resolve((JSObject) callback.invoke(cipher));
        } catch (Exception failure) {
            invoke.reject(plugin.reason("The unlock key did not open", failure));
        }
        return Unit.INSTANCE;
    }
}
