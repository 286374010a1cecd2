package network.morana.wallet.android;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Resolves the invoke with the outcome's label; a null outcome means the confirmation was
 *  already answered. */
final class ConfirmSettleAction extends Lambda<Object> implements Function1<Object, Object> {
    private final Invoke invoke;

    ConfirmSettleAction(Invoke invoke) {
        super(1);
        this.invoke = invoke;
    }

    public final Object invoke(Object value) {
        MoranaConfirmation.Outcome outcome = (MoranaConfirmation.Outcome) value;
        // Skipping null means the invoke is resolved at most once for a confirmation, with the
        // outcome's label.
        if (outcome != null) {
            JSObject response = new JSObject().put("outcome", outcome.label);
            this.invoke.resolve(response);
        }
        return Unit.INSTANCE;
    }
}
