package network.morana.wallet.android;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/** Forwards the lifecycle callback of the first activity to the native side. */
public final class WryLifecycleObserver implements DefaultLifecycleObserver {
  /**
   * One shared instance serves every registration.
   */
  public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

  @Override
  public final void onCreate(final LifecycleOwner owner) {
    // The generic hook runs before the Wry-specific one.
    Rust.onFirstActivityCreate();
    Rust.onFirstActivityCreateWry();
  }
}
