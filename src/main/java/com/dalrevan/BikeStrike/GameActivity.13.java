package com.dalrevan.BikeStrike;

import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;

public final class GameActivity extends SurfaceView 
implements SurfaceHolder.Callback
{	
	BikeStrike activity;
	private SurfaceHolder surfaceHolder;

	public int gameState2 = 1;	
	public int frameRate = 150;
	public static boolean gameOver = false;
	
	public static Thread gameThread;
	
	static LocaleHelper displayConfig = new LocaleHelper();
	static int volumeLevel = 0;
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	
	SplashLogo transition;
	boolean finished2;
	int[] barHeights;
	
	int easeStep;
	int easeTarget;
	int easeIndex;
	boolean easeDone;	
	int cellSlotExtraTotal;
	

	
	//draw the game & screen components
	public final void drawFrame() 
	{		
		if (gameOver) return;
//canvas not yet ready
		if (painter.lockCanvas(surfaceHolder) == null) return;
		if (cellSlotExtraTotal == 2)
			SpriteRenderer.applyOverlay();		
//draw the game scene
		drawFrame2();
      		
		transition.update();
		ArraySorter.sortCount++;

		// The overlay is prepared after this frame is drawn and only applied from the next frame
		// on, at its start.
		if (cellSlotExtraTotal == 1)
		{
			SpriteRenderer.prepareOverlay();
			cellSlotExtraTotal = 2;
		}
		if (easeDone)
		{
			int reserv1 = SpriteRenderer.originX;
			int reserv2 = SpriteRenderer.viewWidth;
			SpriteRenderer.originX = 0;
			SpriteRenderer.viewWidth = SpriteRenderer.screenWidth;

			SpriteRenderer.originX = reserv1;
		    SpriteRenderer.viewWidth = reserv2;
		}
		if (finished2)
		{
			if (transition.phase == 10)
			{
//interface is drawn in screen coordinates
				int reserv1 = SpriteRenderer.originX;
				int reserv2 = SpriteRenderer.viewWidth;
				SpriteRenderer.originX = 0;
				SpriteRenderer.viewWidth = SpriteRenderer.screenWidth;
				if (volumeLevel == 8)
				{
					DecodedImage titleImage = SpriteCache.getImage(SpriteCache.imageBase + 60 + 0);   
			    	painter.drawImage(titleImage, 0, 425 - titleImage.getHeight() / 2);
			    	DecodedImage holdImage = SpriteCache.getImage(SpriteCache.imageBase + 61 + 0);   
					
			    	if (input.isPressed(22) || input.isPressed(21))
			    	{
			    		// first touch inside the slot area, else the first touch
			    		int pointIndex = 0; 
			    		// Uses the first touch inside the slot rectangle (x 0..303, y 290..480),
			    		// else touch 0.
			    		for (int i = 0; i < input.touchCount; ++i)
			    			if (SpriteEngine.isInRect(input.touches[i].x, input.touches[i].y, 0.0f, 
			    					290.0f, 303.0f, 480.0f))
			    		    {
			    		    	pointIndex = i;
			    		    	break;
			    		    }
			    		
			    		int slotX = (int)input.touches[pointIndex].x;
			    		
			    		DecodedImage slotImage = SpriteCache.getImage(SpriteCache.imageBase + 62 + 0);
			    				    		
						// A touch outside 0..303 draws the slot image at a fixed spot.
						if (slotX > 0 && slotX < 303)
						{
							int slotIndex; 
							if (slotX < 30)
								slotX = 30;
							if (slotX > 265)
								slotX = 265;

							// Clamping slotX to 30..265 keeps the index between 1 and 48, e.g. a
							// touch at x 100 gives (100 - 25) / 5 = 15; the next checks also keep
							// it inside barHeights.
							slotIndex = (slotX - 25) / 5;
							if (slotIndex > barHeights.length - 1)
								slotIndex = barHeights.length - 1;
							if (slotIndex < 0)
								slotIndex = 0;
							int slotY = barHeights[slotIndex];
														    
						    // The slot image follows the touch, e.g. x 100 draws at x 61 and y 375
						    // plus that bar's height.
						    painter.drawImage(slotImage, slotX - 165 + 128 - 2, 395 + slotY - 20);
						} else
						{
							painter.drawImage(slotImage, 130 - 4, 375);
						}
							
			    	} else    
			    		painter.drawImage(holdImage, 128 + easeIndex, 395 + easeStep);
				}

				int trackX = SpriteRenderer.screenWidth - 93 + 20;
				int trackY = SpriteRenderer.screenHeight - 240 + 20;
				int actionX = SpriteRenderer.screenWidth - 114 + 20;
				int actionY = SpriteRenderer.screenHeight - 83 + 20;
				
				// Level 8 keeps the default layout; level 1 moves the action button to the left
				// edge and drops the track button to the bottom row.
				if (volumeLevel == 8)
				{
					trackX = SpriteRenderer.screenWidth - 93 + 20;
					trackY = SpriteRenderer.screenHeight - 240 + 20;
					actionX = SpriteRenderer.screenWidth - 114 + 20;
					actionY = SpriteRenderer.screenHeight - 83 + 20;
				} else if (volumeLevel == 1)
				{
					trackX = SpriteRenderer.screenWidth - 93 + 20;
					trackY = SpriteRenderer.screenHeight - 83 + 20;
					actionX = 70;
					actionY = SpriteRenderer.screenHeight - 83 + 20;
				}

				// This is screenWidth - 61, e.g. 739 on an 800 pixel wide screen.
				int pauseOffset = SpriteRenderer.screenWidth - 111 - 5 + 55;
				
				DecodedImage shoxButton = SpriteCache.getImage(SpriteCache.imageBase + 75 + 0);
				// Buttons are centered on their points by subtracting half the image size.
				painter.drawImage(shoxButton, trackX - shoxButton.getWidth() / 2, trackY - shoxButton.getHeight() / 2);
		    	
		    	// The pressed image is drawn 1.2 times larger over the normal button.
		    	if (input.isPressed(12))
					{
					     DecodedImage shoxButton2 = SpriteCache.getImage(SpriteCache.imageBase + 76 + 0);   
					     SpriteRenderer.drawImageScaled(shoxButton2, trackX - 
					    		 shoxButton2.getWidth() / 2, 
					    		 trackY - 
					    		 shoxButton2.getHeight() / 2, (float)1.2, (float)1.2);
					}
				
				// The steering button is hidden when easeTarget is 2.
				if (easeTarget != 2)
				{
			    	DecodedImage steeringButton = SpriteCache.getImage(SpriteCache.imageBase + 77 + 0);
					painter.drawImage(steeringButton, actionX - steeringButton.getWidth() / 2, actionY - steeringButton.getHeight() / 2);
					
					if (input.isPressed(7))
					{
						DecodedImage steeringButton2 = SpriteCache.getImage(SpriteCache.imageBase + 78 + 0);   
						SpriteRenderer.drawImageScaled(steeringButton2, 
								actionX - steeringButton2.getWidth() / 2, 
								actionY - steeringButton2.getHeight() / 2, 1.2f, 1.2f);
					}
				    
				}

		    	
		    	if (input.isPressed(16))
				{
					 DecodedImage pauseButton2 = SpriteCache.getImage(SpriteCache.imageBase + 71 + 0);   
					 SpriteRenderer.drawImageScaled(pauseButton2, 
							 pauseOffset - 
							 pauseButton2.getWidth() / 2, 
							 65 - 
							 pauseButton2.getHeight() / 2, (float)1.2, (float)1.2);
				}else
				{
					DecodedImage pauseButton = SpriteCache.getImage(SpriteCache.imageBase + 70 + 0);   
					painter.drawImage(pauseButton, pauseOffset - 
							pauseButton.getWidth() / 2, 65 - 
							pauseButton.getHeight() / 2);
				} 				
				
				SpriteRenderer.originX = reserv1;
			    SpriteRenderer.viewWidth = reserv2;
			}
		}
		
//end interface drawing
		painter.endFrame();		
	}
	
	
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, 
				int format, int width, int height) 
	{
//get screen resolution
        DisplayMetrics dm = new DisplayMetrics();
		// Size comes from the display metrics, not the width and height passed in.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        painter.setScreenSize(dm.widthPixels, dm.heightPixels);
        painter.setupViewport();
        if (LocaleHelper.language == 0)
			SpriteRenderer.setTextStyle(16, true);
		else
			SpriteRenderer.setTextStyle(20, false);
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) 
	{
		if (gameThread == null)
			initSurface();
		// A Thread can be started only once, so start is guarded by gameState2 being 1.
		if (gameState2 == 1)
		{
			gameThread.start();
			setRunState(2);
		}		
	} 
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
}
