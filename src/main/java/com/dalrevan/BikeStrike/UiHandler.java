package com.dalrevan.BikeStrike;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The implicit Handler() binds this to the looper of the thread that constructs it.
 */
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
            // The login manager is closed only when the page being left is a login page.
            if(GameActivity.currentUrl.contains("login")) {
               GameActivity.loginManager.close();
            }

            this.owner.webView.stop();
            this.owner.setScreen(2);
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

      super.handleMessage(message);
   }
}
