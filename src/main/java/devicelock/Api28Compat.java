package devicelock;

import android.security.keystore.KeyGenParameterSpec;

/** API 28 key settings for the unlock key. */
public final class Api28Compat {
    private Api28Compat() {}

    /** The key works only while the device is unlocked. */
    public static void setUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }
}
