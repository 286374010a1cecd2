package network.morana.wallet.android;

/** Arguments of the clearCopiedClipboard command: the value the wallet copied. */
public final class MoranaCopiedArgs {
    private String copied;

    public String getCopied() {
        return copied;
    }
}
