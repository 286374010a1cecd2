package network.morana.wallet.android;

import java.util.concurrent.atomic.AtomicBoolean;

/** One confirmation: its window from the command's arrival to its deadline, and whether it was
 *  answered. */
public final class MoranaConfirmation {
    public final long startMs;
    public final long endMs;
    /** Set by the first answer; later ones are ignored. */
    public final AtomicBoolean answered = new AtomicBoolean(false);

    public MoranaConfirmation(long startMs, long deadlineMs) {
        this.startMs = startMs;
        this.endMs = startMs + deadlineMs;
    }

    /** Whether now, in elapsedRealtime, lies outside the window from start to deadline. */
    public boolean isOutsideWindow(long now) {
        return now < startMs || now >= endMs;
    }

    public enum Outcome {
        ACCEPTED("accepted"), REFUSED("refused"), EXPIRED("expired");

        public final String label;

        Outcome(String label) {
            this.label = label;
        }
    }
}
