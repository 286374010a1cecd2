/*
 * Runs the secure plugin's biometric commands through Host with a provider registered under the
 * name AndroidKeyStore and with two shadows. One shadow captures the prompt's CryptoObject and
 * callback so that touch() can report a successful authentication with them; the other performs
 * Os.rename as an atomic file move. The tests cover the seal, open and clear cycle with its
 * status, the status on a device without hardware, and rejections for an empty or oversized
 * secret, for opening before anything is sealed, and for a prompt error.
 */
package network.morana.wallet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.system.Os;

import app.tauri.plugin.JSObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BiometricTest.Finger.class, BiometricTest.Rename.class})
public class BiometricTest {
    // The prompt texts, spliced into each command's JSON after its other fields.
    private static final String PROMPT = "\"title\":\"Unlock Morana\",\"cancel\":\"Use password\"";
    private Host host;

    /** The fingerprint sensor: keeps the prompt's own CryptoObject so a touch can hand it back. */
    @Implements(BiometricPrompt.class)
    public static class Finger extends ShadowBiometricPrompt {
        /**
         * Static so the test can reach the latest prompt's objects; start() clears crypto before
         * each test.
         */
        static BiometricPrompt.CryptoObject crypto;
        static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            Finger.crypto = crypto;
            Finger.callback = callback;
            super.authenticate(crypto, cancel, executor, callback);
        }

        static void touch() {
            // Succeeds with the same CryptoObject the prompt received, so the plugin gets back the
            // cipher it set up; clearing it afterwards means a second touch would hand back null.
            callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, 2));
            crypto = null;
        }
    }

    /** The device's rename(2), which Robolectric leaves undone. */
    @Implements(Os.class)
    public static class Rename {
        @Implementation
        protected static void rename(String from, String to) throws IOException {
            // ATOMIC_MOVE makes the target appear in one step, as rename(2) does.
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    @Before
    public void start() {
        // The provider is added before Host is built so it is present from the first command, and
        // stop() removes it by that name so it does not carry over into other tests.
        Security.addProvider(new StandInKeyStore());
        Finger.crypto = null;
        host = new Host();
    }

    @After
    public void stop() {
        Security.removeProvider("AndroidKeyStore");
    }

    private JSObject status() throws Exception {
        return host.secure("biometricStatus", "{}").data();
    }

    @Test
    public void sealOpenAndClearThroughThePrompt() throws Exception {
        assertEquals("not_enrolled_in_wallet", status().getString("state"));
        // The seal resolves only after touch() completes the prompt.
        Host.Answer sealed = host.secure("biometricSeal", "{\"secret\":\"abandon ability able\"," + PROMPT + "}");
        Finger.touch();
        assertEquals("ready", sealed.data().getString("state"));

        JSObject status = status();
        assertEquals("ready", status.getString("state"));
        assertTrue(status.getBoolean("can_unlock") && status.getBoolean("can_enroll"));
        // With this setup the key reports neither a device-credential fallback nor StrongBox.
        assertFalse(status.getBoolean("device_credential_allowed") || status.getBoolean("strongbox"));

        Host.Answer opened = host.secure("biometricOpen", "{" + PROMPT + "}");
        Finger.touch();
        assertEquals("abandon ability able", opened.data().getString("secret"));

        // Clearing resolves with the state back at not_enrolled_in_wallet.
        assertEquals("not_enrolled_in_wallet", host.secure("biometricClear", "{}").data().getString("state"));
    }

    @Test
    public void statusWithoutHardware() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(host.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertEquals("no_hardware", status().getString("state"));
    }

    @Test
    public void refusalsAndPromptErrors() throws Exception {
        // Opening with nothing sealed rejects with the state after a BIOMETRIC_STATE: prefix.
        assertEquals("BIOMETRIC_STATE:not_enrolled_in_wallet", host.secure("biometricOpen", "{" + PROMPT + "}").error());
        assertEquals("The value offered for biometric unlock is empty or too large",
            host.secure("biometricSeal", "{\"secret\":\"\"," + PROMPT + "}").error());
        // A 4097-character secret gets the same refusal as an empty one.
        assertEquals("The value offered for biometric unlock is empty or too large",
            host.secure("biometricSeal", "{\"secret\":\"" + "x".repeat(4097) + "\"," + PROMPT + "}").error());
        // Neither refused seal reached the prompt, so no CryptoObject was captured.
        assertNull(Finger.crypto);

        Host.Answer failed = host.secure("biometricSeal", "{\"secret\":\"words\"," + PROMPT + "}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        // A prompt error reaches the caller as BIOMETRIC_ERROR:code:message.
        assertEquals("BIOMETRIC_ERROR:7:Too many attempts", failed.error());
    }
}
