/*
 * Test fixture that resets the app's process-wide background and lock state, sends every plugin
 * event into a list, and builds the launcher activity through Robolectric's full lifecycle.
 * Commands go through call. It hands the plugin an Invoke whose callback stores either the data or
 * the error, then drains the main looper. Answer.settled then waits until exactly one answer has
 * arrived.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher activity as the Tauri runtime does, runs commands through the plugins and
 *  keeps their answers and events. */
final class Host {
    final List<String> events = new CopyOnWriteArrayList<>();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Host() {
        // These singletons are static and persist between tests in one JVM, so they are reset
        // before the activity starts.
        MoranaBackgroundGate.INSTANCE.cover = null;
        MoranaBackgroundGate.INSTANCE.stopped = false;
        MoranaProcessLifetime.INSTANCE.lockedAt = null;
        // Installed before setup so that events raised while the activity starts are also caught.
        Plugin.events = (event, data) -> events.add(event + " " + data);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drops events raised during startup, so tests see only those their own commands trigger.
        events.clear();
    }

    /** One command's answers: each resolved object, or the rejection message. */
    static final class Answer {
        final List<Object> all = new CopyOnWriteArrayList<>();

        JSObject data() throws InterruptedException {
            return (JSObject) settled();
        }

        String error() throws InterruptedException {
            return (String) settled();
        }

        Object settled() throws InterruptedException {
            // Polls for up to ten seconds, draining the main looper each round, since an answer
            // may be posted to the looper after call has returned.
            for (long end = System.currentTimeMillis() + 10_000; all.isEmpty() && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(5);
            }
            // Fails on no answer (the timeout ran out), and also when a command resolved or
            // rejected more than once.
            assertTrue("no answer", all.size() == 1);
            return all.get(0);
        }
    }

    Answer platform(String command, String json) throws Exception {
        return call(activity.platformPlugin, command, json);
    }

    Answer secure(String command, String json) throws Exception {
        return call(activity.securePlugin, command, json);
    }

    static Answer call(Plugin plugin, String command, String json) throws Exception {
        Answer answer = new Answer();
        // The callback keeps the error if there is one, else the data, so a rejection reads as a
        // String and a resolve as a JSObject.
        plugin.handle(command, new Invoke(json, (data, error) -> answer.all.add(error == null ? data : error)));
        idle();
        return answer;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
