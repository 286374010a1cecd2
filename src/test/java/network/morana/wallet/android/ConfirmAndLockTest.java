/*
 * Exercises the confirm dialog and the background lock through Host's activity controller, moving
 * the main looper's clock forward with pass() and reading emitted events from host.events. Each
 * confirmation must be answered once, as accepted, refused or expired, including after deep sleep.
 * A stop must emit the background event at once, unless a document picker covers it, in which case
 * the event waits for the grace period. The locked process must be killed only when no file task
 * is pending.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ConfirmAndLockTest {
    /**
     * The event a stop emits when no screen holds the cover.
     */
    private static final String BACKGROUND = "background {\"foreground\":false}";
    private Host host;

    @Before
    public void start() {
        host = new Host();
        // Clears the recorded killed pids so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
    }

    private Host.Answer confirm(long deadlineMs) throws Exception {
        return host.platform("confirm",
            "{\"title\":\"Send?\",\"message\":\"1 ZEC\",\"ok\":\"Send\",\"cancel\":\"Back\",\"deadlineMs\":" + deadlineMs + "}");
    }

    private static void pass(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void confirmAnswersOnceWithTheOutcome() throws Exception {
        Host.Answer accepted = confirm(60_000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Letting 61 s pass after the click shows that the deadline firing later does not replace
        // the accepted outcome.
        pass(61);
        assertEquals("accepted", accepted.data().getString("outcome"));

        Host.Answer refused = confirm(60_000);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("refused", refused.data().getString("outcome"));

        Host.Answer backPressed = confirm(60_000);
        // Pressing back counts as refusing.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        Host.idle();
        assertEquals("refused", backPressed.data().getString("outcome"));
    }

    @Test
    public void confirmExpiresOnItsDeadline() throws Exception {
        Host.Answer expired = confirm(10_000);
        // At the 10 s deadline the confirmation expires and its dialog is dismissed.
        pass(10);
        assertEquals("expired", expired.data().getString("outcome"));
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        assertFalse(shown.isShowing());

        // With a 0 ms deadline, endMs equals startMs, so isOutsideWindow is true at once: the
        // result is expired and no new dialog appears.
        assertEquals("expired", confirm(0).data().getString("outcome"));
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void resumeAfterDeepSleepExpiresTheOpenConfirmation() throws Exception {
        Host.Answer expired = confirm(10_000);
        host.controller.pause().stop();
        // Deep sleep moves elapsedRealtime 11 s forward while the activity is stopped, past the 10
        // s window, and the confirmation is found expired on resume.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(11));
        host.controller.restart().resume();
        assertEquals("expired", expired.data().getString("outcome"));
    }

    @Test
    public void stopLocksAtOnceOrAfterThePickerGrace() throws Exception {
        host.controller.pause().stop();
        // With no cover, a stop emits the background event at once, and the later resume emits the
        // foreground one.
        assertEquals(List.of(BACKGROUND), host.events);
        host.controller.restart().resume();
        assertEquals("background {\"foreground\":true}", host.events.get(1));

        host.events.clear();
        host.platform("pickBackup", "{}");
        host.controller.pause().stop();
        // An open picker holds the cover, so the lock waits: there is no event at 119 s and the
        // event arrives at 120 s.
        pass(119);
        assertTrue(host.events.isEmpty());
        pass(1);
        assertEquals(List.of(BACKGROUND), host.events);

        host.controller.restart().resume();
        host.platform("pickBackup", "{}");
        host.controller.pause().stop();
        host.controller.restart().resume();
        host.events.clear();
        // Resuming within the grace drops the pending lock, so nothing arrives even after 121 s.
        pass(121);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void theLockedProcessEndsOnlyWithNoFileTaskPending() throws Exception {
        host.controller.pause().stop();
        pass(30);
        // Locked with no pending task, the process is killed within 30 s.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        host.controller.restart().resume();
        synchronized (MoranaProcessLifetime.INSTANCE) {
            // The count is raised under the instance lock, which guards it; with one task pending
            // the process outlives 30 s, and after release() it is killed within 5 more seconds.
            MoranaProcessLifetime.INSTANCE.pendingTasks++;
        }
        host.controller.pause().stop();
        pass(30);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        MoranaProcessLifetime.INSTANCE.release();
        pass(5);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        host.controller.restart().resume();
        // In the foreground the process is not killed even after 60 s.
        pass(60);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
