package network.morana.wallet.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streaming file work for MORBAK wallet files.
 *
 * The bytes move through one 64 KiB buffer between a file and a content
 * provider. Private directories are resolved only below the canonical
 * app-private root that the caller passes in.
 */
public final class MorbakFiles {

    /** The picked document, reached through the activity's content resolver. */
    public interface NewDocument {
        /** The document's size, or null when it is unknown. */
        Long queryLength();

        /** Opens the document for writing, truncated. */
        OutputStream openOutputStream() throws IOException;

        void deleteDocument();
    }

    private static final String MORBAK_MAGIC = "MORBAK";

    /**
     * Copies the bytes, never more than [maxBytes]. The limit is checked
     * before each write, so an oversized input is never written in full.
     */
    public static long copyWithLimit(InputStream input, OutputStream output, long maxBytes)
            throws IOException {
        // The single 64 KiB buffer is reused for every chunk, so memory use stays the same
        // whatever the input size.
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The count includes the chunk just read. With maxBytes of 100 KiB and two full reads,
            // the second read brings the total to 128 KiB and throws, after 64 KiB were already
            // written. An input of exactly maxBytes passes.
            if (total > maxBytes)
                throw new IOException("Document exceeds size limit");
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Resolves an app-private directory by its RELATIVE name.
     *
     * A lowercase token, no separators, no traversal: the name can never
     * point outside the app-private root.
     */
    public static File ensurePrivateDirectory(File privateRoot, String relativeName)
            throws IOException {
        // The name must start with a lowercase letter and may then hold only lowercase letters,
        // digits and hyphens. This rejects "", ".", ".." and any separator. A null name throws
        // NullPointerException here.
        if (!relativeName.matches("[a-z][a-z0-9-]*")) {
            throw new IOException("Unsafe private directory name");
        }
        // The root is made canonical so that the absolute path of the child can be compared with
        // its canonical path below.
        File root = privateRoot.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("App-private root is unavailable");
        }
        File dir = new File(root, relativeName);
        // An existing directory is reused. Creation is only attempted when nothing exists at that
        // path.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create private directory");
        }
        // If the paths differ, the entry resolves elsewhere, for example through a symbolic link.
        // An existing entry that is not a directory is also rejected.
        if (!dir.getCanonicalFile().equals(dir.getAbsoluteFile()) || !dir.isDirectory()) {
            throw new IOException("Unsafe private directory");
        }
        return dir;
    }

    /**
     * Verifies the MORBAK envelope header (MORBAK01 to MORBAK04) before any
     * bytes reach a document.
     */
    public static void checkMorbakHeader(File file) throws IOException {
        // Eight bytes hold the six-character magic followed by a two-digit version.
        byte[] header = new byte[8];
        try (InputStream stream = new java.io.FileInputStream(file)) {
            int filled = 0;
            // A single read may return fewer bytes than asked for, so the loop runs until all
            // eight are filled. End of file before that counts as truncation.
            while (filled < header.length) {
                int read = stream.read(header, filled, header.length - filled);
                if (read < 0) throw new IOException("Truncated MORBAK header");
                filled += read;
            }
        }
        String envelope = new String(header, java.nio.charset.StandardCharsets.US_ASCII);
        boolean supported = envelope.equals(MORBAK_MAGIC + "01")
                || envelope.equals(MORBAK_MAGIC + "02")
                || envelope.equals(MORBAK_MAGIC + "03")
                || envelope.equals(MORBAK_MAGIC + "04");
        if (!supported) {
            throw new IOException("Expected encrypted MORBAK document");
        }
    }

    /**
     * Streams a private file into the granted document.
     *
     * On failure the document is DELETED before the error propagates, once
     * this session has opened it for writing or when it was proven empty.
     * Cleanup is skipped only when nothing was written and the target was not
     * proven empty.
     */
    public static void writeToDocument(
            File source,
            NewDocument document,
            long maxBytes
    ) throws IOException {
        // The header is checked before the document is opened, so an unsupported source leaves the
        // document untouched.
        checkMorbakHeader(source);
        long sourceLength = source.length();
        if (sourceLength > maxBytes) {
            throw new IOException("Document exceeds size limit");
        }
        // A null length means the size is unknown. Zero means the document is proven empty, and
        // any positive length is refused.
        Long existingLength = document.queryLength();
        if (existingLength != null && existingLength > 0) {
            throw new IOException("Refusing to overwrite a document that already holds data");
        }
        // Only a document PROVEN empty and untouched may be cleaned up without
        // `w`; anything else keeps the file — deleting on an unknown state could
        // destroy data we did not create this session.
        boolean createdIt = false;
        try (OutputStream output = document.openOutputStream()) {
            if (output == null) {
                throw new IOException("No output stream for the document");
            }
            // Past this point the session HAS written: even a failing flush or
            // close can leave the file changed behind our back, so cleanup is no
            // longer optional.
            createdIt = true;
            long streamed;
            try (InputStream input = new java.io.FileInputStream(source)) {
                streamed = copyWithLimit(input, output, maxBytes);
                // The flush sits inside the try, so a flush failure still reaches the cleanup
                // path.
                output.flush();
            }
            // A mismatch means the source changed size after its length was read.
            if (streamed != sourceLength) {
                throw new IOException("Short write into the document");
            }
        } catch (IOException | RuntimeException failure) {
            if (createdIt || (existingLength != null && existingLength == 0)) {
                try {
                    // A failed delete is swallowed so that the original failure is the one that
                    // propagates.
                    document.deleteDocument();
                } catch (Exception ignored) {
                }
            }
            throw failure;
        }
    }

    /**
     * Whether the file is a canonical regular file with the expected length
     * and the expected SHA-256 digest (lowercase hex).
     */
    public static boolean verifySha256(File file, long expectedLength, String expectedSha256)
            throws IOException {
        // This rejects paths that resolve elsewhere, such as symbolic links.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            return false;
        }
        // The cheap length check runs before any hashing, so a wrong-sized file is never read.
        if (!file.isFile() || file.length() != expectedLength) {
            return false;
        }
        java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        try (InputStream stream = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            // Formatter adds 2^8 to a negative byte, so each byte gives two lowercase digits, for
            // example -1 gives "ff". The full digest is 64 characters.
            hex.append(String.format("%02x", value));
        }
        // The comparison is exact, so an uppercase expected digest never matches.
        return hex.toString().equals(expectedSha256);
    }
}
