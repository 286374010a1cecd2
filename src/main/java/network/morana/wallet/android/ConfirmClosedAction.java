/*
 * Cleans up after a confirmation dialog closes. It removes the confirmation's expiry task from the
 * plugin's main handler queue and drops the confirmation's entry from the plugin's map of open
 * confirmations.
 */
package network.morana.wallet.android;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Cancels a confirmation's timeout and drops it from the open confirmations once its dialog
 *  closes. */
final class ConfirmClosedAction extends Lambda<Object> implements Function0<Object> {
    private final MoranaPlatformPlugin plugin;
    private final Runnable timeoutTask;
    private final MoranaConfirmation confirmation;

    ConfirmClosedAction(
        MoranaPlatformPlugin plugin,
        Runnable timeoutTask,
        MoranaConfirmation confirmation
    ) {
        super(0);
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.confirmation = confirmation;
    }

    public final Object invoke() {
        MoranaPlatformPlugin plugin = this.plugin;
        plugin.main.removeCallbacks(this.timeoutTask);
        // Returns the expiry task that was removed, or null when the entry was already gone.
        return plugin.openConfirmations.remove(this.confirmation);
    }
}
