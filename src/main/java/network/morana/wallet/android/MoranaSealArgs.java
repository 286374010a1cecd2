package network.morana.wallet.android;

/** The secret that biometricSeal seals. */
public final class MoranaSealArgs {
    private String secret;

    public String getSecret() {
        return secret;
    }
}
