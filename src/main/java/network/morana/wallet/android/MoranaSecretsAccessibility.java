package network.morana.wallet.android;

/** What hiding or showing secrets does to the WebView's accessibility importance. */
public final class MoranaSecretsAccessibility {
    /** The importance to apply (null leaves it), the one to remember for showing (null forgets),
     *  and the answer. */
    public static final class Step {
        public final Integer importance;
        public final Integer remembered;
        public final Answer answer;

        public Step(Integer importance, Integer remembered, Answer answer) {
            this.importance = importance;
            this.remembered = remembered;
            this.answer = answer;
        }
    }

    public enum Answer {
        HIDDEN("hidden"), SHOWN("shown"), UNSUPPORTED("unsupported");

        public final String wire;

        Answer(String wire) {
            this.wire = wire;
        }
    }
}
