package network.morana.wallet.android;

import androidx.lifecycle.v_2;

/** Forwards the lifecycle callback of the first activity to the native side. */
public final class WryLifecycleObserver implements androidx.lifecycle.f_2 {
  /**
   * One shared instance serves every registration.
   */
  public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

  @Override
  public final void e(final v_2 owner) {
    // The generic hook runs before the Wry-specific one.
    Rust.onFirstActivityCreate();
    Rust.onFirstActivityCreateWry();
  }
}
