package network.morana.wallet.android;

/** Arguments of the setSecretsHiddenFromAccessibility command. */
public final class MoranaHiddenArgs {
    private boolean hidden;

    public boolean getHidden() {
        return hidden;
    }
}
