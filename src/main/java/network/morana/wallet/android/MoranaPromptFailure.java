/*
 * Rejects an invoke when BiometricPrompt.authenticate throws. showPrompt runs it through runOnce
 * on the prompt's done flag, so it cannot settle an invoke that the prompt callback has already
 * settled.
 */
package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Rejects the invoke when the biometric prompt could not be shown. */
final class MoranaPromptFailure extends Lambda<Object> implements Function0<Object> {
    public final Invoke invoke;
    public final MoranaSecurePlugin plugin;
    public final Exception exception;

    public MoranaPromptFailure(Invoke invoke, MoranaSecurePlugin plugin, Exception exception) {
        super(0);
        this.invoke = invoke;
        this.plugin = plugin;
        this.exception = exception;
    }

    @Override
    public final Object invoke() {
        // Only the exception's simple class name is added, never its message.
        invoke.reject(plugin.reason(
                "Android refused to show the biometric prompt", exception));
        return Unit.INSTANCE;
    }
}
