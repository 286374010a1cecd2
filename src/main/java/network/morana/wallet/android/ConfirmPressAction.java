package network.morana.wallet.android;

import android.os.SystemClock;

/** Turns a button press into an outcome, expired once the confirmation's window has passed,
 *  and settles it only if no answer was recorded yet. */
final class ConfirmPressAction extends K2.e_2 implements J2.l_2 {
    private final J2.l_2 settle;
    private final MoranaConfirmation confirmation;

    ConfirmPressAction(J2.l_2 settle, MoranaConfirmation confirmation) {
        super(1);
        this.settle = settle;
        this.confirmation = confirmation;
    }

    /**
     * The outcome depends on the press time: OK after the deadline is reported as expired. Only
     * the first of press, dismissal or expiry settles; later ones pass null.
     */
    public final Object d(Object value) {
        boolean accepted = ((Boolean) value).booleanValue();
        long now = SystemClock.elapsedRealtime();
        MoranaConfirmation confirmation = this.confirmation;
        MoranaConfirmation.Outcome result = confirmation.isOutsideWindow(now)
            ? MoranaConfirmation.Outcome.EXPIRED
            : (accepted
                ? MoranaConfirmation.Outcome.ACCEPTED
                : MoranaConfirmation.Outcome.REFUSED);
        ((ConfirmSettleAction) this.settle).d(
            confirmation.answered.compareAndSet(false, true) ? result : null);
        return A2.h.c;
    }
}
