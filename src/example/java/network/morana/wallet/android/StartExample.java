package network.morana.wallet.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.security.Security;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as the Tauri runtime plays it: starts the launcher activity under Robolectric,
 * with the Keystore stand-in in place of the device's, and runs the plugin commands given in
 * -Dmorana.run ("platform|secure command {json}", separated by ";"), printing what each resolves
 * or rejects and every event the plugins trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Security.addProvider(new StandInKeyStore());
        Plugin.events = (event, data) -> System.out.println("event " + event + " " + data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(new AtomicBoolean(false), 1_500);
        for (String call : System.getProperty("morana.run", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            Plugin plugin = parts[0].equals("secure") ? activity.securePlugin : activity.platformPlugin;
            AtomicBoolean answered = new AtomicBoolean(false);
            plugin.handle(parts[1], new Invoke(parts.length > 2 ? parts[2] : "{}", (data, error) -> {
                System.out.println(parts[0] + " " + parts[1] + " -> "
                    + (error == null ? "resolve " + data : "reject " + error));
                answered.set(true);
            }));
            settle(answered, 10_000);
            if (!answered.get()) {
                System.out.println(parts[0] + " " + parts[1] + " -> no answer yet");
            }
        }
        Security.removeProvider("AndroidKeyStore");
    }

    /** Runs the main looper, as Android would, until the answer came or the time is up. */
    private static void settle(AtomicBoolean answered, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !answered.get() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
