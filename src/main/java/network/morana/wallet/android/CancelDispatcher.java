/*
 * Handles a dialog cancel by kind: kind 0 hands the stored callback and the dialog to
 * MoranaPlatformPlugin.onDialogDismissed, and every other kind cancels a JavaScript prompt.
 */
package network.morana.wallet.android;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import kotlin.jvm.functions.Function1;

/** CancelDispatcher */
public final class CancelDispatcher implements DialogInterface.OnCancelListener {
  public final int kind;
  public final Object target;

  public CancelDispatcher(int i, Object obj) {
    this.kind = i;
    this.target = obj;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    int i = this.kind;
    Object obj = this.target;
    switch (i) {
      case 0:
        MoranaPlatformPlugin.onDialogDismissed((Function1<Object, Object>) obj, dialog);
        return;
      default:
        // Any nonzero kind needs a JsPromptResult target, or this cast throws ClassCastException.
        JsPromptResult result = (JsPromptResult) obj;
        dialog.dismiss();
        result.cancel();
        return;
    }
  }
}
