/*
 * Drives the platform plugin's backup-file commands through Host against a content provider whose
 * documents are plain files in a temporary folder. Each test registers that provider under
 * morana.documents before building Host, so every content uri a command receives resolves to one
 * of those files. The tests cover the picker's one-at-a-time rule and its results, import of
 * MORBAK files into the private staging folder, export only from staging into empty documents,
 * deletion of empty documents only, and the rules in MorbakFiles for size limits, header versions,
 * directory names and SHA-256 checks.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupFilesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Static because Robolectric creates the provider, which can reach the folder only through
     * this field; start() points it at a fresh folder for each test.
     */
    static File documents;
    private Host host;

    /** The app that owns the picked documents: one file each, named by the uri's path. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(documents, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers only the SIZE column, with one row that holds the file's length, so an empty
            // document reports 0.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            cursor.addRow(new Object[] {new File(documents, uri.getLastPathSegment()).length()});
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Only the deleteDocument call that DocumentsContract.deleteDocument makes removes a
            // file, the one named by the uri in the extras; every other method returns an empty
            // bundle and does nothing.
            if (method.equals("android:deleteDocument")) {
                new File(documents, ((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI)).getLastPathSegment()).delete();
            }
            return new Bundle();
        }
        @Override public String getType(Uri uri) {
            return null;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() throws IOException {
        documents = folder.newFolder("documents");
        // Registering the authority before Host is built lets every command in the test resolve
        // these uris.
        Robolectric.buildContentProvider(Documents.class).create("morana.documents");
        host = new Host();
    }

    private static String document(String name, String content) throws IOException {
        Files.write(new File(documents, name).toPath(), content.getBytes(StandardCharsets.US_ASCII));
        // Returns the JSON object without its closing brace, so callers can append more fields
        // such as a path and then close it themselves.
        return "{\"uri\":\"content://morana.documents/" + name + "\"";
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    private File staging() {
        // The folder that stagingDirectory is expected to report: morbak-transfer under the
        // activity's private files directory.
        return new File(host.activity.getFilesDir(), "morbak-transfer");
    }

    @Test
    public void picksOneDocumentAtATime() throws Exception {
        ShadowActivity shadow = shadowOf(host.activity);
        Host.Answer saved = host.platform("pickBackup", "{\"save\":true}");
        // Each pickBackup starts an activity for a result, and the shadow hands that intent back
        // so the test can answer it.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("morana-backup.morbak", request.getStringExtra(Intent.EXTRA_TITLE));
        // While the first picker is still open, a second pickBackup is rejected with this error.
        assertEquals("A document picker is already open", host.platform("pickBackup", "{}").error());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://morana.documents/a")));
        assertEquals("content://morana.documents/a", saved.data().getString("uri"));

        Host.Answer cancelled = host.platform("pickBackup", "{\"save\":false}");
        request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled pick resolves with a JSON null uri and does not reject.
        assertEquals(JSONObject.NULL, cancelled.data().get("uri"));

        Host.Answer file = host.platform("pickBackup", "{}");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("file:///sdcard/a.morbak")));
        // A file uri returned by the picker is rejected, because only content uris are accepted.
        assertEquals("Invalid document URI", file.error());
    }

    @Test
    public void importsOnlyMorbakDocumentsIntoStaging() throws Exception {
        assertEquals(staging().getPath(), host.platform("stagingDirectory", "{}").data().getString("path"));
        // The imported copy lands directly in staging with its bytes unchanged.
        File imported = new File(host.platform("importBackup", document("good", "MORBAK02 sealed") + "}").data().getString("path"));
        assertEquals(staging(), imported.getParentFile());
        assertEquals("MORBAK02 sealed", read(imported));

        // A file without a MORBAK header is rejected, and the staging file count must not grow, so
        // no partial copy may remain.
        int before = staging().list().length;
        assertNotNull(host.platform("importBackup", document("bad", "PLAINTEXT wallet") + "}").error());
        assertEquals(before, staging().list().length);
    }

    @Test
    public void exportsOnlyIntoEmptyDocumentsFromStaging() throws Exception {
        File staged = new File(host.platform("stagingDirectory", "{}").data().getString("path"), "out.morbak");
        Files.write(staged.toPath(), "MORBAK04 sealed".getBytes(StandardCharsets.US_ASCII));
        String path = ",\"path\":\"" + staged.getPath() + "\"}";
        // An empty target document receives exactly the staged bytes.
        host.platform("exportBackup", document("empty", "") + path).data();
        assertEquals("MORBAK04 sealed", read(new File(documents, "empty")));

        // A document that already has content is refused and keeps its old bytes.
        assertNotNull(host.platform("exportBackup", document("full", "older") + path).error());
        assertEquals("older", read(new File(documents, "full")));

        File outside = new File(host.activity.getFilesDir(), "out.morbak");
        Files.copy(staged.toPath(), outside.toPath());
        // A file outside staging is refused even though its content is identical to the staged
        // file.
        assertNotNull(host.platform("exportBackup", document("spare", "") + ",\"path\":\"" + outside + "\"}").error());
    }

    @Test
    public void discardsOnlyEmptyDocuments() throws Exception {
        // removed is true only for the empty document, which the provider's delete call then takes
        // off disk; the document with content stays.
        assertTrue(host.platform("discardBackupDocument", document("empty", "") + "}").data().getBoolean("removed"));
        assertFalse(new File(documents, "empty").exists());
        assertFalse(host.platform("discardBackupDocument", document("full", "MORBAK01") + "}").data().getBoolean("removed"));
        assertTrue(new File(documents, "full").exists());
    }

    @Test
    public void saplingWithoutBundledParametersRejectsAndLeavesNoTemporaryFile() throws Exception {
        // Without bundled parameters the command rejects, and the sapling directory must exist
        // afterwards and be empty, since list() on a missing directory would give null.
        assertNotNull(host.platform("prepareSapling", "{}").error());
        assertEquals(0, new File(host.activity.getFilesDir(), "sapling").list().length);
    }

    @Test
    public void morbakFileRules() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copyWithLimit returns the byte count when the input exactly meets the limit (4 bytes,
        // limit 4) and throws once the input exceeds it (5 bytes, limit 4).
        assertEquals(4, MorbakFiles.copyWithLimit(new ByteArrayInputStream(new byte[4]), out, 4));
        assertThrows(IOException.class, () -> MorbakFiles.copyWithLimit(new ByteArrayInputStream(new byte[5]), out, 4));

        File header = folder.newFile();
        // Headers MORBAK01 through MORBAK04 pass the check; MORBAK05 is refused.
        for (String version : new String[] {"01", "02", "03", "04"}) {
            Files.write(header.toPath(), ("MORBAK" + version + "...").getBytes(StandardCharsets.US_ASCII));
            MorbakFiles.checkMorbakHeader(header);
        }
        Files.write(header.toPath(), "MORBAK05...".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> MorbakFiles.checkMorbakHeader(header));

        // A name of .. is refused so the result cannot leave the root, while an ordinary name
        // yields a directory.
        assertThrows(IOException.class, () -> MorbakFiles.ensurePrivateDirectory(folder.getRoot(), ".."));
        assertTrue(MorbakFiles.ensurePrivateDirectory(folder.getRoot(), "morbak-transfer").isDirectory());

        Files.write(header.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The digest is checked together with the length: changed hex, or a declared length of 4
        // for this 3-byte file, each gives false.
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertTrue(MorbakFiles.verifySha256(header, 3, sha));
        assertFalse(MorbakFiles.verifySha256(header, 3, sha.replace('b', 'c')));
        assertFalse(MorbakFiles.verifySha256(header, 4, sha));
    }
}
