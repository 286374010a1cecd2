package network.morana.wallet.android;

import android.os.SystemClock;
import android.util.Log;

/**
 * StallReportRunnable
 *
 * <p>Runs on the main thread, measures how long it waited since it was posted, records that in
 * the watchdog statistics and logs waits above 500 ms.
 */
public final class StallReportRunnable implements Runnable {
  public final long postedAtMs;

  public StallReportRunnable(long postedAtMs) {
    this.postedAtMs = postedAtMs;
  }

  @Override
  public final void run() {
    final long postedAt = this.postedAtMs;
    final MoranaMainThreadWatchdog.Stalls stalls = MoranaMainThreadWatchdog.stalls;
    // Example: posted at 1000 ms and run at 1700 ms gives 700, which is over 500, so overBudget
    // grows and a warning is logged.
    final long elapsed = SystemClock.uptimeMillis() - postedAt;
    long delay = elapsed;
    int overBudget = 0;
    synchronized (stalls) {
      if (delay < 0) {
        delay = 0;
      }
      // probes counts every probe, lastMs keeps the latest delay, and worstMs keeps
      // the largest.
      stalls.probes++;
      stalls.lastMs = delay;
      if (delay > stalls.worstMs) {
        stalls.worstMs = delay;
      }
      if (delay > 500) {
        overBudget = 1;
      }
      if (overBudget != 0) {
        stalls.overBudget++;
      }
    }
    if (overBudget != 0) {
      Log.w(
          "MoranaMainThread",
          "main thread blocked " + elapsed + " ms (budget 500 ms)");
    }
  }
}
