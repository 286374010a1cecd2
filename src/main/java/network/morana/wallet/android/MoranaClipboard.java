/*
 * Names the three results that clearing the copied clipboard can report, each paired with the
 * lowercase text in its wire field.
 */
package network.morana.wallet.android;

/** What clearCopiedClipboard found on the clipboard. */
public final class MoranaClipboard {
    public enum Verdict {
        CLEAR("clear"), CHANGED("changed"), UNREADABLE("unreadable");

        public final String wire;

        Verdict(String wire) {
            this.wire = wire;
        }
    }
}
