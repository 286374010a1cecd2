package network.morana.wallet.android;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Turns a button press into an outcome, expired once the confirmation's window has passed,
 *  and settles it only if no answer was recorded yet. */
final class ConfirmPressAction extends Lambda<Object> implements Function1<Object, Object> {
    private final Function1<Object, Object> settle;
    private final MoranaConfirmation confirmation;

    ConfirmPressAction(Function1<Object, Object> settle, MoranaConfirmation confirmation) {
        super(1);
        this.settle = settle;
        this.confirmation = confirmation;
    }

    /**
     * The outcome depends on the press time: OK after the deadline is reported as expired. Only
     * the first of press, dismissal or expiry settles; later ones pass null.
     */
    public final Object invoke(Object value) {
        boolean accepted = ((Boolean) value).booleanValue();
        long now = SystemClock.elapsedRealtime();
        MoranaConfirmation confirmation = this.confirmation;
        MoranaConfirmation.Outcome result = confirmation.isOutsideWindow(now)
            ? MoranaConfirmation.Outcome.EXPIRED
            : (accepted
                ? MoranaConfirmation.Outcome.ACCEPTED
                : MoranaConfirmation.Outcome.REFUSED);
        this.settle.invoke(
            confirmation.answered.compareAndSet(false, true) ? result : null);
        return Unit.INSTANCE;
    }
}
