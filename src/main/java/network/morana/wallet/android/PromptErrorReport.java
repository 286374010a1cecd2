/*
 * Rejects an invoke with the biometric prompt's error as "BIOMETRIC_ERROR:" followed by code and
 * message. For example, code 7 with message "X" yields "BIOMETRIC_ERROR:7:X". MoranaPromptCallback
 * creates it in onAuthenticationError.
 */
package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PromptErrorReport extends Lambda<Object> implements Function0<Object> {
    public final Invoke invoke;
    public final int errorCode;
    public final CharSequence message;

    public PromptErrorReport(Invoke invoke, int errorCode, CharSequence message) {
        super(0);
        this.invoke = invoke;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public final Object invoke() {
        invoke.reject("BIOMETRIC_ERROR:" + errorCode + ":" + message);
        return Unit.INSTANCE;
    }
}
