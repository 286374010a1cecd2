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
    // Example: posted at 1000 ms and run at 1700 ms gives 700, which is over 500, so longStalls
    // grows and a warning is logged.
    final long elapsed = SystemClock.uptimeMillis() - postedAt;
    long delay = elapsed;
    int overBudget = 0;
    synchronized (stalls) {
      if (delay < 0) {
        delay = 0;
      }
      // shortStalls counts every probe, totalStalls keeps the latest delay, and mediumStalls keeps
      // the largest.
      stalls.shortStalls++;
      stalls.totalStalls = delay;
      if (delay > stalls.mediumStalls) {
        stalls.mediumStalls = delay;
      }
      if (delay > 500) {
        overBudget = 1;
      }
      if (overBudget != 0) {
        stalls.longStalls++;
      }
    }
    if (overBudget != 0) {
      Log.w(
          "MoranaMainThread",
          "main thread blocked " + elapsed + " ms (budget 500 ms)");
    }
  }
}
