package network.morana.wallet.android;

/** The biometric prompt's texts; a missing subtitle reads as empty. */
public final class MoranaPromptArgs {
    private String title;
    private String subtitle = "";
    private String cancel;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCancel() {
        return cancel;
    }
}
