/*
 * Bridges Tauri commands to Android: file commands run one after another on a single worker thread
 * through async, and confirmation dialogs are built on the main thread and answered once through
 * each confirmation's answered flag. Two process-wide singletons carry shared state, each guarded
 * by its own monitor: the background gate holds stopped and cover, and the process lifetime holds
 * lockedAt and pendingTasks. onStop chooses between locking now, locking after a 120-second picker
 * grace, or staying unlocked. notifyBackground then starts lifetimeCheck, which ends the process
 * after 30 locked seconds with no file task pending. onResume clears both states, cancels the
 * timers and expires overdue confirmations.
 */
package network.morana.wallet.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.Os;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** Tauri plugin that connects the wallet to Android: backup documents, bundled Sapling
 *  parameters, confirmation dialogs and the background lock.
 */
@TauriPlugin
public final class MoranaPlatformPlugin extends Plugin {
    /**
     * Expected name, exact byte length and SHA-256 hex digest of one bundled parameter file,
     * compared field by field.
     */
    public static final class Params {
        public final String name;
        public final long bytes;
        public final String sha256;

        public Params(String name, long bytes, String sha256) {
            this.name = name;
            this.bytes = bytes;
            this.sha256 = sha256;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Params)) {
                return false;
            }
            Params params = (Params) other;
            return name.equals(params.name) && bytes == params.bytes && sha256.equals(params.sha256);
        }

        @Override
        public final int hashCode() {
            int result = name.hashCode();
            // Mixes the fields in the same order equals compares them, so equal Params hash alike.
            result = result * 31 + Long.hashCode(bytes);
            return result * 31 + sha256.hashCode();
        }

        @Override
        public final String toString() {
            return "Params(name=" + name + ", bytes=" + bytes + ", sha256=" + sha256 + ")";
        }
    }

    /**
     * Source of the assets, content resolver, files directory and dialog context used below.
     */
    final Activity activity;
    /// Single thread that runs every file task in order.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that runs dialog setup, the picker timeout, the lifetime check and
     * expiry timers; ConfirmClosedAction removes expiry tasks from it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Within this class, the gate's stopped and cover fields are only read or written inside
     * synchronized(gate).
     */
    private final MoranaBackgroundGate gate = MoranaBackgroundGate.INSTANCE;
    /**
     * Posted by onStop with a 120-second delay while the document picker covers the app. If the
     * app is still stopped when it fires, the background lock goes ahead; backupPicked and
     * onResume cancel it.
     */
    private final Runnable pickerTimeout = () -> {
        boolean stopped;
        synchronized (gate) {
            stopped = gate.stopped;
        }
        if (stopped) {
            notifyBackground();
        }
    };
    /**
     * lockedAt and pendingTasks are read and written here only inside synchronized(lifetime).
     */
    private final MoranaProcessLifetime lifetime = MoranaProcessLifetime.INSTANCE;
    /// Ends the process once the app has stayed in the background for 30 seconds with no task
    /// running; checks again every 5 seconds until then.
    private final Runnable lifetimeCheck = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            boolean stopped;
            synchronized (gate) {
                stopped = gate.stopped;
            }
            MoranaProcessLifetime.Verdict verdict;
            synchronized (lifetime) {
                Long lockedAt = lifetime.lockedAt;
                // KEEP ends the chain without reposting, either when no lock was recorded or when
                // the app is no longer stopped.
                if (lockedAt == null || !stopped) {
                    verdict = MoranaProcessLifetime.Verdict.KEEP;
                } else if (lifetime.pendingTasks > 0) {
                    verdict = MoranaProcessLifetime.Verdict.CHECK_AGAIN_LATER;
                } else if (now < lockedAt) {
                    lifetime.lockedAt = now;
                    verdict = MoranaProcessLifetime.Verdict.CHECK_AGAIN_LATER;
                } else {
                    // Example: locked at 100000 ms and checked at 125000 gives 25000, so it checks
                    // again at 130000, where 30000 reaches the limit and the process ends.
                    verdict = now - lockedAt >= 30_000L
                        ? MoranaProcessLifetime.Verdict.END_PROCESS
                        : MoranaProcessLifetime.Verdict.CHECK_AGAIN_LATER;
                }
            }
            switch (verdict) {
                case KEEP:
                    return;
                case END_PROCESS:
                    endLockedProcess();
                    return;
                case CHECK_AGAIN_LATER:
                    // Reposts itself; onResume and notifyBackground remove any queued copy.
                    main.postDelayed(this, 5_000L);
                    return;
            }
        }
    };

    /**
     * Static, so it is shared by every plugin instance in the process, and compareAndSet lets only
     * the first constructor queue the cleanup.
     */
    private static final AtomicBoolean cleanedThisProcess = new AtomicBoolean(false);
    private final List<Params> parameters;
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; it caps the export source size and both backup
     * copies.
     */
    private final long maxBackupBytes = 512L * 1024 * 1024;
    /**
     * Used only on the main thread, by showConfirm, dismiss callbacks and onResume. Insertion
     * order makes the resume sweep visit dialogs in the order they opened.
     */
    final Map<MoranaConfirmation, Runnable> openConfirmations = new LinkedHashMap<>();

    public MoranaPlatformPlugin(Activity activity) {
        super(activity);
        this.activity = activity;

        // A static listener, so the most recently constructed plugin receives the gate's
        // callbacks, and each is posted to the main thread.
        MoranaBackgroundGate.listener = () -> {
            main.post(this::notifyBackground);
            return Unit.INSTANCE;
        };

        // Staging files left behind by an earlier process are removed once per process.
        if (cleanedThisProcess.compareAndSet(false, true)) {
            // Queued in the constructor, so on the single worker thread it runs ahead of every
            // file task this instance submits later.
            worker.execute(this::clearStaleBackups);
        }

        // prepareSapling checks and copies the files in this list order.
        this.parameters = Arrays.asList(
            new Params("sapling-spend.params", 47_958_396L,
                "8e48ffd23abb3a5fd9c5589204f32d9c31285a04b78096ba40a79b75677efc13"),
            new Params("sapling-output.params", 3_592_860L,
                "2f0ebbcbb9bb0bcffe95a397e7eba89c29eb4dde6191c339db88570e3f3fb0e4")
        );
    }

    /// Deletes regular files in the staging directory that are not reached through a link.
    private void clearStaleBackups() {
        try {
            File[] files = backupDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    // A file whose canonical path differs from its absolute path is reached
                    // through a symbolic link and is left alone; directories are skipped too.
                    if (file.isFile() && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Command
    public void confirm(Invoke invoke) {
        MoranaConfirmArgs args = invoke.parseArgs(MoranaConfirmArgs.class);
        // The start time is taken here, before the post, so time spent waiting for the main thread
        // counts toward the window.
        MoranaConfirmation confirmation = new MoranaConfirmation(
            SystemClock.elapsedRealtime(),
            args.getDeadlineMs()
        );

        // Android views must be built on the main thread, so the dialog is shown from there.
        main.post(new Runnable() {
            @Override
            public void run() {
                showConfirm(confirmation, args, invoke);
            }
        });
    }

    @Command
    public void pickBackup(Invoke invoke) {
        MoranaPickArgs args = invoke.parseArgs(MoranaPickArgs.class);

        // Saving creates a new document with a suggested name; loading opens an existing one of
        // any MIME type.
        Intent request = new Intent(args.getSave()
            ? Intent.ACTION_CREATE_DOCUMENT
            : Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType(args.getSave() ? "application/octet-stream" : "*/*");
        if (args.getSave()) {
            request.putExtra(Intent.EXTRA_TITLE, "morana-backup.morbak");
        }
        // The cover is claimed before launch, so onStop during picking grants the grace period
        // instead of locking at once. A failed acquireCover rejects the call.
        if (!gate.acquireCover(MoranaBackgroundGate.Cover.DOCUMENT_PICKER)) {
            invoke.reject("A document picker is already open");
            return;
        }
        try {
            startActivityForResult(invoke, request, "backupPicked");
        } catch (Exception e) {
            gate.releaseCover(MoranaBackgroundGate.Cover.DOCUMENT_PICKER);
            invoke.reject("No Android document picker is available");
        }
    }

    @ActivityCallback
    public void backupPicked(Invoke invoke, ActivityResult result) {
        // Releasing the cover and cancelling the timeout come first, so both happen even when the
        // URI is rejected below.
        gate.releaseCover(MoranaBackgroundGate.Cover.DOCUMENT_PICKER);
        main.removeCallbacks(pickerTimeout);
        // A URI is returned only for RESULT_OK with intent data that carries one; a cancel yields
        // JSON null.
        String uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
            ? result.getData().getData() != null ? result.getData().getData().toString() : null
            : null;
        JSObject response = new JSObject();
        if (uri == null) {
            response.put("uri", JSONObject.NULL);
        } else {
            try {
                // Called only to validate; a non-content scheme or blank authority rejects the
                // invoke.
                contentUri(uri);
            } catch (RuntimeException e) {
                invoke.reject("Invalid document URI");
                return;
            }
            response.put("uri", uri);
        }
        invoke.resolve(response);
    }

    @Command
    public void stagingDirectory(Invoke invoke) {
        // Run through async so that creating the directory and applying chmod happen on the worker
        // thread.
        async(invoke, () -> new JSObject().put("path", backupDirectory().getPath()));
    }

    @Command
    public void prepareSapling(Invoke invoke) {
        async(invoke, () -> {
            try {
                File target = privateDirectory("sapling");
                for (Params param : parameters) {
                    File file = new File(target, param.name);
                    // A file that already has the expected size and digest is kept, so repeated
                    // calls copy nothing.
                    if (MorbakFiles.verifySha256(file, param.bytes, param.sha256)) {
                        continue;
                    }
                    // Created in the target directory, so the later rename stays within one file
                    // system.
                    File temporary = File.createTempFile("params-", ".tmp", target);
                    try {
                        // Restricted to owner read and write before any bytes are written.
                        Os.chmod(temporary.getPath(), 0600);
                        try (InputStream input = activity.getAssets().open("resources/sapling/" + param.name);
                             FileOutputStream output = new FileOutputStream(temporary)) {
                            MorbakFiles.copyWithLimit(input, output, param.bytes);
                        }
                        // The copy is verified before it replaces anything, and a mismatch fails
                        // the whole command.
                        if (!MorbakFiles.verifySha256(temporary, param.bytes, param.sha256)) {
                            throw new IllegalArgumentException("Bundled Sapling parameters did not verify");
                        }
                        // rename swaps the file in one step, so readers see either the old file or
                        // the verified copy.
                        Os.rename(temporary.getPath(), file.getPath());
                    } finally {
                        // After a successful rename the temporary path is gone, so this delete
                        // only matters on failure.
                        temporary.delete();
                    }
                }
                return new JSObject().put("path", target.getPath());
            } catch (Exception e) {
                // Lets the checked exception escape the Function0 lambda; async turns it into a
                // rejection.
                throw sneakyThrow(e);
            }
        });
    }

    /** Copies a staged backup file into the chosen document. The source must be a regular file
     *  directly inside the staging directory and no larger than the backup limit; when the copy
     *  fails, a target document that is still empty is removed.
     */
    @Command
    public void exportBackup(Invoke invoke) {
        MoranaExportArgs args = invoke.parseArgs(MoranaExportArgs.class);
        async(invoke, () -> {
            try {
                // Resolved before the checks so the cleanup below can reach the document.
                MorbakFiles.NewDocument document = pickedDocument(contentUri(args.getUri()));
                try {
                    File source = new File(args.getPath());
                    File sourceDirectory = source.getParentFile();
                    // The source must reach no symbolic link, its parent must equal
                    // backupDirectory() as a path string (so a relative path fails), it must be a
                    // regular file, and it must be at most 512 MiB.
                    if (!source.getAbsoluteFile().equals(source.getCanonicalFile())
                            || !backupDirectory().equals(sourceDirectory)
                            || !source.isFile()
                            || source.length() > maxBackupBytes) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    MorbakFiles.writeToDocument(source, document, maxBackupBytes);
                } catch (Exception e) {
                    try {
                        Long size = document.queryLength();
                        // Only an empty target is deleted; a document holding any bytes, or of
                        // unknown size, stays.
                        if (size != null && size == 0L) {
                            document.deleteDocument();
                        }
                    } catch (Exception ignored) {}
                    // The original failure is rethrown, and a cleanup error never replaces it.
                    throw e;
                }
                return new JSObject();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        });
    }

    @Command
    public void importBackup(Invoke invoke) {
        String uri = invoke.parseArgs(MoranaUriArgs.class).getUri();
        async(invoke, () -> {
            try {
                // Staged under a random name in the staging directory; the returned path has that
                // directory as its parent.
                File temporary = File.createTempFile("import-", ".morbak.stage", backupDirectory());
                try {
                    Os.chmod(temporary.getPath(), 0600);
                    try (InputStream input = activity.getContentResolver()
                        .openInputStream(contentUri(uri))) {
                        // openInputStream may return null for some providers, and that is treated
                        // as a failure.
                        if (input == null) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        try (FileOutputStream output = new FileOutputStream(temporary)) {
                            MorbakFiles.copyWithLimit(input, output, maxBackupBytes);
                        }
                    }
                    // The header is checked only after the full capped copy.
                    MorbakFiles.checkMorbakHeader(temporary);
                } catch (Exception e) {
                    // Any failure, including a bad header, deletes the partial stage file before
                    // rethrowing.
                    temporary.delete();
                    throw e;
                }
                return new JSObject().put("path", temporary.getPath());
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        });
    }

    @Command
    public void discardBackupDocument(Invoke invoke) {
        String uri = invoke.parseArgs(MoranaUriArgs.class).getUri();
        async(invoke, () -> {
            boolean removed = false;
            MorbakFiles.NewDocument document = pickedDocument(contentUri(uri));
            Long size = document.queryLength();
            // Deleted only when the reported size is exactly zero; a null size leaves the document
            // alone.
            if (size != null && size == 0L) {
                document.deleteDocument();
                removed = true;
            }
            return new JSObject().put("removed", removed);
        });
    }

    /// Runs the task on the worker thread and resolves the invoke with its result, or rejects it
    /// when the task fails. While the task is pending the process is not ended.
    private void async(Invoke invoke, Function0<Object> task) {
        // Counted before queuing, so lifetimeCheck cannot end the process between submission and
        // start.
        synchronized (lifetime) {
            lifetime.pendingTasks++;
        }
        try {
            worker.execute(() -> {
            try {
                // The result must be a JSObject; a ClassCastException is rejected like any other
                // failure.
                invoke.resolve((JSObject) task.invoke());
            } catch (Exception e) {
                // The caller always gets this fixed message, never the cause.
                invoke.reject("Android file operation failed. Check the selected document and available storage.");
            } finally {
                lifetime.release();
            }
            });
        } catch (RuntimeException e) {
            // execute throws once onDestroy has shut the worker down; the count is released so a
            // locked process can still end.
            lifetime.release();
            throw e;
        }
    }

    /// Private staging directory for backup files on their way in or out.
    private File backupDirectory() {
        return privateDirectory("morbak-transfer");
    }

    /// Restricts the directory to its owner on every call, whether or not it already existed.
    private File privateDirectory(String name) {
        try {
            File directory = MorbakFiles.ensurePrivateDirectory(activity.getFilesDir(), name);
            // Applied on every call: 0700 gives the owner read, write and search, and nobody else
            // anything.
            Os.chmod(directory.getPath(), 0700);
            return directory;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private Uri contentUri(String value) {
        Uri uri = Uri.parse(value);
        String authority = uri.getAuthority();
        if (!"content".equals(uri.getScheme()) || authority == null || authority.isBlank()) {
            throw new IllegalArgumentException("Expected document URI");
        }
        return uri;
    }

    private MorbakFiles.NewDocument pickedDocument(Uri uri) {
        return new MorbakFiles.NewDocument() {
            @Override public Long queryLength() {
                try (Cursor cursor = activity.getContentResolver().query(
                    uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                    // Yields the first row's SIZE column, or null for no cursor, no row or a null
                    // size; any query error also yields null.
                    return cursor == null || !cursor.moveToFirst() || cursor.isNull(0)
                        ? null : cursor.getLong(0);
                } catch (Exception unreadable) {
                    return null;
                }
            }
            @Override public OutputStream openOutputStream() throws IOException {
                // Mode "wt" opens the document for writing and truncates existing content.
                return activity.getContentResolver().openOutputStream(uri, "wt");
            }
            @Override public void deleteDocument() {
                try {
                    DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
                } catch (Exception e) {
                    throw sneakyThrow(e);
                }
            }
        };
    }

    @Override
    public void onStop() {
        MoranaBackgroundGate.Verdict verdict;
        synchronized (gate) {
            // stopped is set even when staying unlocked, so a later pickerTimeout or lifetimeCheck
            // sees the app as stopped.
            gate.stopped = true;
            MoranaBackgroundGate.Cover cover = gate.cover;
            // No cover locks now, the picker cover locks after a 120-second grace, and any other
            // cover stays unlocked.
            if (cover == null) {
                verdict = MoranaBackgroundGate.Verdict.LOCK_NOW;
            } else if (cover == MoranaBackgroundGate.Cover.DOCUMENT_PICKER) {
                verdict = MoranaBackgroundGate.Verdict.LOCK_AFTER_GRACE;
            } else {
                verdict = MoranaBackgroundGate.Verdict.STAY_UNLOCKED;
            }
        }
        if (verdict == MoranaBackgroundGate.Verdict.LOCK_AFTER_GRACE) {
            main.postDelayed(pickerTimeout, 120_000L);
        } else if (verdict == MoranaBackgroundGate.Verdict.LOCK_NOW) {
            notifyBackground();
        }
    }

    @Override
    public void onResume() {
        // The foreground event is sent first; the gate and lifetime state are then cleared and
        // both timers removed.
        trigger("background", new JSObject().put("foreground", true));
        synchronized (gate) {
            gate.stopped = false;
            // Any cover is dropped on return, so a cover from an earlier stop never carries over.
            gate.cover = null;
        }
        main.removeCallbacks(pickerTimeout);
        synchronized (lifetime) {
            lifetime.lockedAt = null;
        }
        main.removeCallbacks(lifetimeCheck);
        long now = SystemClock.elapsedRealtime();
        List<Map.Entry<MoranaConfirmation, Runnable>> expired = new ArrayList<>();
        // Overdue entries are collected first and run afterwards, so work they set off cannot
        // change the map during iteration.
        for (Map.Entry<MoranaConfirmation, Runnable> open : openConfirmations.entrySet()) {
            if (open.getKey().isOutsideWindow(now)) {
                expired.add(open);
            }
        }
        for (Map.Entry<MoranaConfirmation, Runnable> open : expired) {
            // This runs the same expiry as the scheduled timer; the answered flag lets only the
            // first of them settle.
            open.getValue().run();
        }
    }

    /// The activity is gone: the worker finishes the tasks already queued and then ends.
    @Override
    public void onDestroy() {
        // After shutdown, commands reaching async get the exception from execute and release their
        // count.
        worker.shutdown();
    }

    void notifyBackground() {
        trigger("background", new JSObject().put("foreground", false));
        boolean stopped;
        synchronized (gate) {
            stopped = gate.stopped;
        }
        if (stopped) {
            long now = SystemClock.elapsedRealtime();
            synchronized (lifetime) {
                // The first notice fixes lockedAt, so repeated notices do not push the 30-second
                // limit back.
                if (lifetime.lockedAt == null) {
                    lifetime.lockedAt = now;
                }
            }
            // Removing before posting leaves only the fresh check queued.
            main.removeCallbacks(lifetimeCheck);
            main.postDelayed(lifetimeCheck, 30_000L);
        }
    }

    /// Ends the app's process after it stayed locked in the background too long.
    private void endLockedProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Shows the confirmation dialog and answers the invoke once with the outcome. */
    private void showConfirm(
        MoranaConfirmation confirmation,
        MoranaConfirmArgs args,
        Invoke invoke
    ) {
        ConfirmSettleAction settle = new ConfirmSettleAction(invoke);
        ConfirmPressAction press = new ConfirmPressAction(settle, confirmation);

        if (confirmation.isOutsideWindow(SystemClock.elapsedRealtime())) {
            // A window that passed while waiting for the main thread is answered EXPIRED without
            // showing a dialog.
            settle.invoke(confirmation.answered.compareAndSet(false, true)
                ? MoranaConfirmation.Outcome.EXPIRED
                : null);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(args.getTitle())
            .setMessage(args.getMessage())
            .setPositiveButton(args.getOk(), new ClickDispatcher(0, press))
            .setNegativeButton(args.getCancel(), new ClickDispatcher(1, press))
            .setOnCancelListener(new CancelDispatcher(0, press));
        AlertDialog dialog = builder.create();
        // Settles EXPIRED unless already answered, then dismisses; the dismiss listener's later
        // refusal is dropped because answered is already set.
        Runnable expire = () -> {
            settle.invoke(confirmation.answered.compareAndSet(false, true)
                ? MoranaConfirmation.Outcome.EXPIRED
                : null);
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {}
        };
        ConfirmClosedAction closed = new ConfirmClosedAction(this, expire, confirmation);
        // Every close path ends here: press with FALSE records a result only if nothing answered
        // first, and closed cancels the timer and drops the map entry.
        dialog.setOnDismissListener(dismissed -> {
            press.invoke(Boolean.FALSE);
            closed.invoke();
        });
        /// Keeps the dialog out of screenshots and screen recordings.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }
        /// Settles the confirmation as expired once its deadline passes.
        openConfirmations.put(confirmation, expire);
        // The delay is the remaining window, never negative. Example: endMs 70000 and now 40000
        // give 30000 ms, while a now of 75000 fires at once.
        main.postDelayed(expire, Math.max(0L, confirmation.endMs - SystemClock.elapsedRealtime()));
        try {
            dialog.show();
        } catch (Exception unavailable) {
            /// A dialog that cannot be shown is answered as declined.
            press.invoke(Boolean.FALSE);
            closed.invoke();
        }
    }

    /// Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the original exception is thrown unchanged; the return type only lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /** The dialog's OK: an acceptance. */
    static void onPositiveClick(Function1<Object, Object> press, DialogInterface dialog, int which) {
        // press turns this into EXPIRED if the window has passed, and ignores it after an earlier
        // answer.
        press.invoke(Boolean.TRUE);
    }

    /** The dialog's Cancel: a refusal. */
    static void onNegativeClick(Function1<Object, Object> press, DialogInterface dialog, int which) {
        press.invoke(Boolean.FALSE);
    }

    /** A back press or a touch outside the dialog: a refusal. */
    static void onDialogDismissed(Function1<Object, Object> press, DialogInterface dialog) {
        press.invoke(Boolean.FALSE);
    }
}
