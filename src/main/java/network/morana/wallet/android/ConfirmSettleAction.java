package network.morana.wallet.android;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

/** Resolves the invoke with the outcome's label; a null outcome means the confirmation was
 *  already answered. */
final class ConfirmSettleAction extends K2.e_2 implements J2.l_2 {
    private final Invoke invoke;

    ConfirmSettleAction(Invoke invoke) {
        super(1);
        this.invoke = invoke;
    }

    public final Object d(Object value) {
        MoranaConfirmation.Outcome outcome = (MoranaConfirmation.Outcome) value;
        // Skipping null means the invoke is resolved at most once for a confirmation, with the
        // outcome's label.
        if (outcome != null) {
            JSObject response = new JSObject().put("outcome", outcome.label);
            this.invoke.resolve(response);
        }
        return A2.h.c;
    }
}
