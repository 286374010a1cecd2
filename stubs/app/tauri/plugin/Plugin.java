package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.annotation.Command;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Stand-in for Tauri's Android runtime class Plugin, which no registry here serves: the members
 * the Morana plugins call, and {@link #handle}, the way the runtime hands a command to a plugin.
 */
public abstract class Plugin {
    /** Where the runtime passes on each event a plugin triggers. */
    public static volatile BiConsumer<String, JSObject> events = (event, data) -> {};
    private static final AtomicInteger requests = new AtomicInteger();

    private final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {}

    public void onStop() {}

    public void onResume() {}

    public void onDestroy() {}

    public void trigger(String event, JSObject data) {
        events.accept(event, data);
    }

    /** Runs the {@code @Command} method named {@code command} with the invoke. */
    public final void handle(String command, Invoke invoke) throws ReflectiveOperationException {
        Method method = getClass().getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) {
            throw new NoSuchMethodException(command + " is not a command");
        }
        method.invoke(this, invoke);
    }

    /** Starts the activity and hands its result to the {@code @ActivityCallback} method named
     *  {@code callbackName}. */
    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<Intent> started = ((ComponentActivity) activity).getActivityResultRegistry()
            .register(callbackName + "#" + requests.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    try {
                        getClass().getMethod(callbackName, Invoke.class, ActivityResult.class)
                            .invoke(this, invoke, result);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
        launcher[0] = started;
        started.launch(intent);
    }
}
