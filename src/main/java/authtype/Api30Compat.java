package authtype;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** API 30 key settings for the unlock key. */
public final class Api30Compat {
    private Api30Compat() {}

    /** Strong biometrics only, no device credential, a new authentication for each use. */
    public static void applyAuthType(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
