package network.morana.wallet.android;

/** Arguments naming a picked document by its content uri. */
public final class MoranaUriArgs {
    private String uri;

    public String getUri() {
        return uri;
    }
}
