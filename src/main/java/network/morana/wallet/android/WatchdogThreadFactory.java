package network.morana.wallet.android;

import java.util.concurrent.ThreadFactory;

/**
 * WatchdogThreadFactory
 *
 * <p>Creates the daemon thread that runs the main-thread probe.
 */
public final class WatchdogThreadFactory implements ThreadFactory {
  @Override
  public final Thread newThread(final Runnable r) {
    final Thread thread = new Thread(r, "morana-main-thread-probe");
    // As a daemon, the probe thread does not keep the process alive on exit.
    thread.setDaemon(true);
    return thread;
  }
}
