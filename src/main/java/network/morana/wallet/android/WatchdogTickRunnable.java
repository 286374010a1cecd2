package network.morana.wallet.android;

import android.os.SystemClock;

/**
 * WatchdogTickRunnable
 *
 * <p>Posts a stall probe carrying the current uptime to the main thread.
 */
public final class WatchdogTickRunnable implements Runnable {
  public final int kind;

  public WatchdogTickRunnable(int i) {
    this.kind = i;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          long uptimeMillis = SystemClock.uptimeMillis();
          // The timestamp is taken on the probe thread. How long the main thread waits before
          // running the report is the measured stall.
          MoranaMainThreadWatchdog.mainHandler.post(new StallReportRunnable(uptimeMillis));
          return;
        }
      default:
        // Any kind other than 0 does nothing.
        return;
    }
  }
}
