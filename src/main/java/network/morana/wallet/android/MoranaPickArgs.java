package network.morana.wallet.android;

/** Arguments of the pickBackup command; save opens the picker to create a document. */
public final class MoranaPickArgs {
    private boolean save;

    public boolean getSave() {
        return save;
    }
}
