/*
 * Rejects an invoke with the fixed "BIOMETRIC_ERROR:no-crypto-object" when a prompt succeeded
 * without a cipher. MoranaPromptCallback runs it through runOnce.
 */
package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PromptNoCryptoReport extends Lambda<Object> implements Function0<Object> {
    public final Invoke invoke;

    public PromptNoCryptoReport(Invoke invoke) {
        super(0);
        this.invoke = invoke;
    }

    @Override
    public final Object invoke() {
        invoke.reject("BIOMETRIC_ERROR:no-crypto-object");
        return Unit.INSTANCE;
    }
}
