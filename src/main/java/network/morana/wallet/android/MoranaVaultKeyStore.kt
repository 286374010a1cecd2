/*
 * Keeps a vault unlock secret as an AES-256 GCM key in the Android Keystore plus an encrypted blob
 * in the app's private "secure" directory. generateUnlockKey creates the key so that it needs user
 * authentication. createUnlockCipher reads and size-checks the blob, loads the key, rejects it
 * unless isUnlockKeyStrong passes, and returns a decrypt cipher set up with the blob's leading IV.
 * Both the blob and the key must exist first, or it throws. resetVaultUnlock removes both the file
 * and the key entry.
 */
@file:JvmName("MoranaVaultKeyStore")

package network.morana.wallet.android

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import authtype.Api30Compat
import devicelock.Api28Compat
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

private const val UNLOCK_KEY_ALIAS = "morana.vault.unlock.v1"
private const val AES_KEY_BITS = 256
private const val GCM_IV_LENGTH_BYTES = 12
private const val GCM_TAG_LENGTH_BITS = 128
/**
 * readUnlockBlob accepts only files of 1 to 5120 bytes, so an empty or larger file counts as no
 * blob.
 */
private const val MAX_UNLOCK_BLOB_BYTES = 5120L

internal fun unlockBlobFile(context: Context): File =
    File(MorbakFiles.ensurePrivateDirectory(context.filesDir, "secure"), "vault-unlock.v1.bin")

internal fun resetVaultUnlock(context: Context) {
    // The result of delete is ignored, so a missing file is not an error.
    unlockBlobFile(context).delete()
    // Failures while removing the Keystore entry are ignored.
    runCatching {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry(UNLOCK_KEY_ALIAS)
    }
}

internal fun generateUnlockKey(strict: Boolean): SecretKey {
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    val spec = KeyGenParameterSpec.Builder(
        UNLOCK_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(AES_KEY_BITS)
        .setUserAuthenticationRequired(true)
        .apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Api30Compat.applyAuthType(this)
            } else {
                // -1 means authentication is required for each operation rather than for a
                // time window.
                @Suppress("DEPRECATION")
                setUserAuthenticationValidityDurationSeconds(-1)
            }

            // Enrolling a new biometric makes the key permanently unusable, and isUnlockKeyStrong
            // requires this flag.
            setInvalidatedByBiometricEnrollment(true)
            // In strict mode, bind the key to an unlocked device where the platform supports it.
            if (strict && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Api28Compat.setUnlockedDeviceRequired(this)
            }
        }
        .build()
    generator.init(spec)
    return generator.generateKey()
}

/**
 * Returns null if the Keystore fails to load, the alias is missing, or the entry is not a secret
 * key.
 */
internal fun loadUnlockKey(): SecretKey? = runCatching {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)
    keyStore.getKey(UNLOCK_KEY_ALIAS, null) as? SecretKey
}.getOrNull()

/**
 * Any exception, including a key that is not backed by the Keystore, yields false.
 */
internal fun isUnlockKeyStrong(key: SecretKey): Boolean = runCatching {
    val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        .getKeySpec(key, KeyInfo::class.java) as KeyInfo
    @Suppress("DEPRECATION")
    val validitySeconds = info.userAuthenticationValidityDurationSeconds
    val authenticationType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        info.userAuthenticationType
    } else {
        // Legacy keys are created with per-operation biometric authentication.
        if (validitySeconds != -1) return@runCatching false
        KeyProperties.AUTH_BIOMETRIC_STRONG
    }
    @Suppress("DEPRECATION")
    val invalidatedByNewBiometricEnrollment = info.isInvalidatedByBiometricEnrollment
    val requiresUserAuthentication = info.isUserAuthenticationRequired
    // Example: a key created for AUTH_BIOMETRIC_STRONG or AUTH_DEVICE_CREDENTIAL has the
    // credential bit set, so it fails the first test even though the biometric bit is present.
    authenticationType and KeyProperties.AUTH_DEVICE_CREDENTIAL == 0 &&
        authenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG != 0 &&
        invalidatedByNewBiometricEnrollment &&
        requiresUserAuthentication &&
        (validitySeconds == -1 || validitySeconds == 0)
}.getOrDefault(false)

internal fun createUnlockCipher(context: Context): Cipher {
    val blob = readUnlockBlob(context)
    // A blob of exactly 12 bytes would be only an IV with no ciphertext or tag, so it is rejected
    // before the key is touched.
    if (blob.size <= GCM_IV_LENGTH_BYTES) throw IllegalArgumentException("The sealed unlock blob is truncated")
    val key = loadUnlockKey() ?: throw IllegalStateException("No unlock key in the Android Keystore")
    if (!isUnlockKeyStrong(key)) {
        throw IllegalStateException("The unlock key accepts the phone PIN or survives a new fingerprint")
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first bytes of the blob are the GCM IV.
    cipher.init(
        Cipher.DECRYPT_MODE,
        key,
        GCMParameterSpec(GCM_TAG_LENGTH_BITS, blob, 0, GCM_IV_LENGTH_BYTES),
    )
    // The cipher holds only the IV, so callers must decrypt the blob from offset 12 onward.
    return cipher
}

internal fun readUnlockBlob(context: Context): ByteArray {
    val file = unlockBlobFile(context)
    // require throws IllegalArgumentException when the file is absent, is a directory, or is
    // outside the size range.
    require(file.isFile && file.length() in 1..MAX_UNLOCK_BLOB_BYTES) {
        "No sealed unlock blob on this device"
    }
    return file.readBytes()
}
