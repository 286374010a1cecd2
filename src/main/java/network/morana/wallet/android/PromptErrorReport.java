package network.morana.wallet.android;

import app.tauri.plugin.Invoke;

final class PromptErrorReport extends K2.e_2 implements J2.a_2 {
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
    public final Object a() {
        // The rejection text is "BIOMETRIC_ERROR:" followed by the code and message, separated by
        // a colon.
        invoke.b("BIOMETRIC_ERROR:" + errorCode + ":" + message);
        return A2.h.c;
    }
}
