/*
 * Drives the game from its own thread: each pass ticks FrameTimer, then updates, draws and
 * advances sprites only while no draw is in progress and the run state is 2, and the loop ends
 * once GameActivity.gameOver is set.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.FrameTimer;
import com.peldavex.SpriteRenderer;

final class GameLoopThread extends Thread {
   final GameActivity owner;

   GameLoopThread(GameActivity activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      System.out.println("thread run:" + GameActivity.gameOver);

      while(!GameActivity.gameOver) {
         long frameStart = System.currentTimeMillis();
         FrameTimer.tick();
         if(!SpriteRenderer.isDrawing() && this.owner.getRunState() == 2) {
            this.owner.update();
            this.owner.drawFrame();
            GameActivity.spriteEngine.updateSprites();
         }

         // Keep each frame at least 50 ms long.
         long elapsed;
         // A pass that already took 50 ms or more does not sleep, and the lost time is not made up
         // later.
         if((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
            try {
               Thread.sleep(50L - elapsed);
            } catch (Exception e) {
            }
         }
      }

   }
}
