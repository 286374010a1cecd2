package network.morana.wallet.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's background state, shared by both plugins and the scanner screen: whether the app is
 * stopped and which screen, if any, covers a move to the background. Readers and writers lock on
 * the instance.
 */
public final class MoranaBackgroundGate {
    public static final MoranaBackgroundGate INSTANCE = new MoranaBackgroundGate();
    /** Sends the background event; set by the newest MoranaPlatformPlugin. */
    public static volatile Function0<Unit> listener;

    public boolean stopped;
    public Cover cover;

    public enum Cover { DOCUMENT_PICKER, QR_SCANNER }

    public enum Verdict { LOCK_NOW, LOCK_AFTER_GRACE, STAY_UNLOCKED, NOTHING }

    /** Takes the cover only when none is held; false when another screen holds it. */
    public synchronized boolean acquireCover(Cover wanted) {
        if (cover != null) {
            return false;
        }
        cover = wanted;
        return true;
    }

    /** Gives the cover back if it is still the one held. */
    public synchronized void releaseCover(Cover held) {
        if (cover == held) {
            cover = null;
        }
    }
}
