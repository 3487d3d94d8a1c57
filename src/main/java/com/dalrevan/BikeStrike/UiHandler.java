/*
 * Dispatches messages for the owning activity by their what code: 9 and 10 call BikeStrike hooks,
 * and 6 resets the web view and sets run state 2, the state GameLoopThread needs before updating,
 * when BikeStrike no longer needs the view.
 */
package com.dalrevan.BikeStrike;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class UiHandler extends Handler {
   final GameActivity owner;

   UiHandler(GameActivity activity) {
      this.owner = activity;
   }

   @Override
   public final void handleMessage(Message message) {
      switch(message.what) {
      case 1:
         message.what = 10;
         break;
      case 6:
         if(!BikeStrike.isWebViewNeeded()) {
            Log.d("BikeStrike", "turn off webview");
            this.owner.webView.reset();
            this.owner.setRunState(2);
         }
         break;
      case 9:
         BikeStrike.onActionMessage();
         message.what = 10;
         break;
      case 10:
         BikeStrike.onRefreshMessage();
         message.what = 10;
      }

      // Runs for every code, after 1, 9 and 10 are rewritten to 10.
      super.handleMessage(message);
   }
}
