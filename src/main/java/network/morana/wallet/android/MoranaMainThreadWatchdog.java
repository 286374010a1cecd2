package network.morana.wallet.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The main-thread probe: a daemon thread posts a StallReportRunnable to the main thread every
 *  second, and each one records how long it waited. */
public final class MoranaMainThreadWatchdog {
    public static final Stalls stalls = new Stalls();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ScheduledExecutorService probe;

    /** The figures, guarded by this object: probes counted, the latest and the worst wait in ms,
     *  and probes over the 500 ms budget. */
    public static final class Stalls {
        public long probes;
        public long lastMs;
        public long worstMs;
        public long overBudget;
    }

    /** Starts the probe; later calls find it running. */
    public static synchronized void start() {
        if (probe == null) {
            probe = Executors.newSingleThreadScheduledExecutor(new WatchdogThreadFactory());
            probe.scheduleAtFixedRate(new WatchdogTickRunnable(0), 0, 1_000L, TimeUnit.MILLISECONDS);
        }
    }
}
