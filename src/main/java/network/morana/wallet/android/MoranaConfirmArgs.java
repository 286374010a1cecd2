/*
 * Carries the confirm dialog's title, message and button labels plus a deadline in milliseconds,
 * with getters only. An absent deadlineMs reads as 0, so a MoranaConfirmation built from it has
 * endMs equal to startMs and is outside its window at once.
 */
package network.morana.wallet.android;

/** Arguments of the confirm command. */
public final class MoranaConfirmArgs {
    private String title;
    private String message;
    private String ok;
    private String cancel;
    private long deadlineMs;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getOk() {
        return ok;
    }

    public String getCancel() {
        return cancel;
    }

    public long getDeadlineMs() {
        return deadlineMs;
    }
}
