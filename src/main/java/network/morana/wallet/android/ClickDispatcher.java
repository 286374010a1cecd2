/*
 * Routes a dialog button click by kind: kinds 0 and 1 pass callback, dialog and button id to
 * MoranaPlatformPlugin's positive or negative handler; others cancel a JavaScript prompt.
 */
package network.morana.wallet.android;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import kotlin.jvm.functions.Function1;

/** ClickDispatcher */
public final class ClickDispatcher implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object target;

  /**
   * kind picks the onClick branch, so target must be a Function1 for 0 or 1, else a
   * JsPromptResult.
   */
  public ClickDispatcher(int i, Object obj) {
    this.kind = i;
    this.target = obj;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    int i = this.kind;
    Object obj = this.target;
    switch (i) {
      case 0:
        MoranaPlatformPlugin.onPositiveClick((Function1<Object, Object>) obj, dialog, which);
        return;
      case 1:
        MoranaPlatformPlugin.onNegativeClick((Function1<Object, Object>) obj, dialog, which);
        return;
      default:
        JsPromptResult result = (JsPromptResult) obj;
        dialog.dismiss();
        result.cancel();
        return;
    }
  }
}
