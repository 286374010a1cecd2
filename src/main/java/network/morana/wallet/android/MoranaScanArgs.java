package network.morana.wallet.android;

/** The scanner screen's texts, handed on as its extras. */
public final class MoranaScanArgs {
    private String title;
    private String hint;
    private String cancel;
    private String denied;

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public String getCancel() {
        return cancel;
    }

    public String getDenied() {
        return denied;
    }
}
