package network.morana.wallet.android;

/** Arguments of the exportBackup command: the picked document and the staged file. */
public final class MoranaExportArgs {
    private String uri;
    private String path;

    public String getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }
}
