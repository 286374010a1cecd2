package network.morana.wallet.android;

/**
 * When the locked app went to the background and how many file tasks are still pending; the
 * process is ended only once it has stayed locked long enough with none. Guarded by the instance.
 */
public final class MoranaProcessLifetime {
    public static final MoranaProcessLifetime INSTANCE = new MoranaProcessLifetime();

    /** elapsedRealtime at the lock, or null while in the foreground. */
    public Long lockedAt;
    public int pendingTasks;

    public enum Verdict { KEEP, CHECK_AGAIN_LATER, END_PROCESS }

    /** Counts a file task as finished. */
    public synchronized void release() {
        pendingTasks--;
    }
}
