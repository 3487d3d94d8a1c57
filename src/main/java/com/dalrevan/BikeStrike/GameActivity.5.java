package com.dalrevan.BikeStrike;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.FrameTimer;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import com.peldavex.sendscore.AssetDownloader;
import com.peldavex.sendscore.BillingHelper;
import java.util.Random;

///////////////////////////////////////////////////////////////////////////////
public final class GameActivity extends SurfaceView
	implements SurfaceHolder.Callback
{
	public boolean isDrawing = false;
	boolean paused = false;
	public int frameRate = 150;
	/**
	 * Field initializers run in order, so frameRate is already 150 here, giving 150 * 12 / 100 =
	 * 18.
	 */
	final int hudMargin = frameRate * 12 / 100;
	/**
	 * Row 0 is all zeros, meaning no shift.
	 */
	static final int[][] colorShift = {
	    new int[3],
		{-80,-80,-80},
		{200,-100,-100}
	};
	boolean backPressed = false;
	boolean finished = false;
	static boolean finishRequested;
	float speedFactor;
	SplashLogo transition;
	int effectCount;
	boolean gamePaused;
	ColorFilter blackFilter;
	ColorFilter dimFilter;
	ColorFilter darkFilter;
	ColorMatrixColorFilter grayFilter;

	public static String bestSignature = null;
	BillingHelper scoreStore;
	static WebLinks gameState = new WebLinks();
	public static String errorMessage = null;

	// === Localization ===
	static LocaleHelper displayConfig = new LocaleHelper();

	// === Level Bounds ===
	int boundLeft;
	int boundTop;
	int boundRight;
	int boundBottom;
	int cellVisited;
	int cellCost;
	int cellPriority;
	int cellRank;
	int cellWeight;
	int cellSeed;
	boolean cellLocked;
	int bestRank;

	int[] hitSound;
	int ammo2;

	int arcCx, arcCy;
	int scrollPosition;
	int alpha;
	int coinY;

	public static Context appContext;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static AssetDownloader scoreForm = new AssetDownloader();
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	
	static FrameTimer mathUtil = new FrameTimer();
	static SpriteCache playerState = new SpriteCache();
	static ScriptRunner groundState = new ScriptRunner();
	static ScriptState[] hudIcons = new ScriptState[20];

	GameTables menuModel;
	static GameResources queue = new GameResources();

	// === Random & Config ===
	Random random;
	boolean soundEnabled;

	byte[] configBytes;
	static RangeState levelInfo = new RangeState();

	// === Game Objects ===
	Effect[] effects;
	static int countdown = 0;

	// === Level/Stage ===
	public static boolean configLoaded = false;
	static int levelIndex = 0;
	static int difficulty2 = 1;
	public static boolean demoMode = false;
	static int[] bestTimes = new int[10];

	SpawnInfo[] effects2;
	int fadeTimer;
	static int volumeLevel = 0;
	static int[][][] stageTiles;
	
	// === Scaling ===
	float scaleX;
	float scaleY;

	public int maxEffects;

	public int effectCount2;

	private void drawLevelCard(int rowIndex, int level, int baseX)
	{
		DecodedImage levelFrame;
		DecodedImage levelTitle;
		int yAdjust;
		int xAdjust;
		DecodedImage strip;
		int stripRowH;
		int stripW;
		DecodedImage stars;
		DecodedImage digits;
		int xShift;
		int i;
		int yBase;

		levelFrame = SpriteCache.getImage(level + 198);
		painter.drawSprite(levelFrame, baseX, 11);
		levelTitle = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.bonuses[level]);
		// The shift applies after the subtraction, so this centres the title in 362 pixels. A
		// 200-wide title sits 81 pixels in.
		painter.drawSprite(levelTitle, baseX + 10 + (362 - levelTitle.getWidth() >> 1), ((160 - levelTitle.getHeight() >> 1) + 127) - 15);
		DecodedImage badge;
		int cellW;
		int cellH;

		if (LocaleHelper.isChinese == 0)
		{
			badge = SpriteCache.getImage(226);
			// The badge sheet holds 12 equal cells side by side, and level + 1 picks the cell.
			cellW = badge.getWidth() / 12;
			cellH = badge.getHeight();
			painter.drawSpriteColumn(badge, level + 1, cellW, cellH, (baseX + 52 + 20) + 53, 21);
		}
		else
		{
			badge = SpriteCache.getImage(183);
			painter.drawSpriteColumn(badge, level + 1, 12, 19, baseX + 22 + 30, 29);
		}
		strip = SpriteCache.getImage(185);
		stripRowH = strip.getHeight() / 3;
		stripW = strip.getWidth();
		if (LocaleHelper.isChinese == 0)
		{
			yAdjust = -3;
			xAdjust = 70;
		}
		else
		{
			xAdjust = 0;
			yAdjust = 0;
		}
		painter.drawSpriteCell(strip, 0, rowIndex * stripRowH, stripW, stripRowH, xAdjust + (baseX + 100), yAdjust + 27);
		digits = SpriteCache.getImage(186);
		int digitW = digits.getWidth();
		int digitRowH = digits.getHeight() / 3;
		int digitYAdjust;
		if (LocaleHelper.isChinese == 0)
			digitYAdjust = 10;
		else
			digitYAdjust = 0;
		painter.drawSpriteCell(digits, 0, rowIndex * digitRowH, digitW, digitRowH, levelFrame.getWidth() - digits.getWidth() + baseX - 5, digitYAdjust + 42);
		stars = SpriteCache.getImage(195);
		for (i = 0; i < 5; i++)
		{
			int filled;
			// Star i is filled when delays[level] >= i. A value of 2 fills three stars, and a
			// value of 0 still fills the first.
			if (GameTables.delays[level] >= i)
				filled = 1;
			else
				filled = 0;
			painter.drawSpriteColumn(stars, filled, stars.getWidth() / 2, stars.getHeight(), (baseX + 20) + i * 35, 76);
		}
		if (LocaleHelper.isChinese == 0)
		{
			xShift = 0;
			yBase = 5;
		}
		else
		{
			xShift = -5;
			yBase = 12;
		}
		drawNumber(baseX + 244, yBase + 276, GameTables.healths[level], 6, 5);
		drawTimer((baseX + 187) + 10 + xShift, yBase + 311, GameTables.prices[level]);
		if (bestTimes[level] == 0)
			drawTimer((baseX + 187) + 10 + xShift, yBase + 351, 0);
		else
		{
			drawTimer((baseX + 187) + 10 + xShift, yBase + 351, bestTimes[level]);	
		}
	}
	
	/**
	 * width and height are used as the second endpoint, not as sizes. Both points are shifted by
	 * the renderer offset.
	 */
	private static void drawLine(int x, int y, int width, int height)
	{
		int x1 = x + SpriteRenderer.offsetX;
		int y1 = y + SpriteRenderer.offsetY;
		int x2 = width + SpriteRenderer.offsetX;
		int y2 = height + SpriteRenderer.offsetY;
		SpriteRenderer.drawPaint.setColor(0xf0f0f0 | SpriteRenderer.colorTint);
        SpriteRenderer.drawPaint.setStyle(android.graphics.Paint.Style.FILL);
		SpriteRenderer.frontCanvas.drawLine(x1, y1, x2, y2, SpriteRenderer.drawPaint);
		
	}
	
	final int[] cellMaxSizes;
	int[][] cellSlots;
	int cellSlotSeed;
	/**
	 * Pads a number to a fixed width by shifting x. For example, value 305 has 3 digits, so width
	 * 5 gives pad 2 and x moves by cellSlots[slot][2]. pad indexes a 7-column row, so width must
	 * stay below digitCount + 7.
	 */
	private void drawNumber(int x, int y, int value, int flags, int width)
	{
		int digitCount = 1;
		int temp = value;
		while ((temp /= 10) != 0)
			digitCount++;
		// Built once, on first use. Rows 0 to 2 hold col * cellMaxSizes[row]. Row 3 stays all
		// zeros, so slot 3 never shifts.
		if (cellSlots == null)
		{
			cellSlots = new int[4][];
			for (int row = 0; row < cellSlots.length; row++) {
				cellSlots[row] = new int[7];
			}
			int variant;
			for (int row = 0; row < 3; row++)
			{
				variant = cellMaxSizes[row];
				for (int col = 0; col < 7; col++)
				{
					cellSlots[row][col] = col * variant;
				}
			}
		}
		int pad = width - digitCount;
		if (pad < 0)
		{
			pad = 0;
		}
		int slot;
		slot = flags & 0xF;
		// Only flags 0 to 3 with bit 0x10 clear are shifted, which keeps slot inside the four
		// rows. Any other flags value, such as the 6 used by drawLevelCard, draws at x unchanged.
		if ((flags & 0x10) == 0 && (flags < 4))
		{
			drawNumber2(cellSlots[slot][pad] + x, y, value, flags, width);
		}
		else
		{
			drawNumber2(x, y, value, flags, width);
		}
	}
	
	private void spawnObject(int x, int y, int kind, int frameIndex, int frameCount, byte alpha) {
		Effect effect;

		effect = new Effect();
		effect.state = new ScriptState();
		// Only the low four bits choose the kind. Kinds 7 to 9 and 11 to 15 build an effect but
		// never add it.
		switch (kind & 0xF) {
		case 1:
			// The position is set before ScriptRunner.step so the step starts from the spawn
			// point.
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 1;
			addObject(effect);
			break;	
		case 2:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 0x100 | 1;
			addObject(effect);
			break;	
		case 3:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 0x100 | 4;
			addObject(effect);
			break;	
		case 4:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 0x100 | 5;
			addObject(effect);
			break;	
		case 5:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 6;
			addObject(effect);
			break;	
		case 6:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 7;
			addObject(effect);
			break;	
		case 10:
			effect.state.posX = x;
			effect.state.posY = y;
			ScriptRunner.step(effect.state);
			effect.frameIndex = frameIndex;
			effect.frameCount = frameCount;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.lifetime = 99;
			effect.type = 3;
			addObject(effect);
			break;	
		}
	}
	
	private void setBounds(int left, int top, int right, int bottom, int visited, int cost, int priority, int rank, int weight)
	{
		boundLeft = left;
		boundTop = top;
		boundRight = right;
		boundBottom = bottom;
		cellVisited = visited;
		cellCost = cost;
		cellWeight = weight;
		cellPriority = priority;
		cellRank = rank;
	}

	BikeStrike activity;

	
	int cellTargets[];
	int altFrames[];
	

	private void initGame(BikeStrike activity)
	{
		this.activity = activity;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		painter.initialize(displayMetrics.widthPixels, displayMetrics.heightPixels);
		painter.resetViewport();
		isDrawing = true;
		gameState.connected = false;
		WebLinks.errorCode = 0;
		gamePaused = false;
		setRunState(1);
		input.init(appContext);
		groundState.load(input);
		clearEffects();
		transition.init(painter, playerState);
		int[] frameMap = new int[36];
		frameMap[1] = 1;
		frameMap[2] = 2;
		frameMap[3] = 3;
		frameMap[4] = 4;
		frameMap[5] = 5;
		frameMap[6] = 6;
		frameMap[7] = 7;
		frameMap[8] = 8;
		frameMap[9] = 9;
		frameMap[10] = 10;
		frameMap[11] = 11;
		frameMap[12] = 12;
		frameMap[13] = 13;
		frameMap[14] = 14;
		frameMap[15] = 15;
		frameMap[16] = 16;
		frameMap[17] = 17;
		frameMap[18] = 18;
		frameMap[19] = 19;
		frameMap[20] = 20;
		frameMap[21] = 21;
		frameMap[22] = 22;
		frameMap[23] = 23;
		frameMap[24] = 24;
		frameMap[25] = 25;
		frameMap[26] = 26;
		frameMap[27] = 27;
		frameMap[28] = 28;
		frameMap[29] = 29;
		frameMap[30] = 30;
		frameMap[31] = 31;
		frameMap[32] = 32;
		frameMap[33] = 33;
		frameMap[34] = 34;
		frameMap[35] = 35;
		soundPlayer.initialize(appContext);
		FrameTimer.reset();
		FrameTimer.setTickInterval();
		LocaleHelper.setContext(appContext);
		boolean cfgExists = SpriteEngine.initFile("cfg");
		// configBytes must already be allocated, because its length sets how much is read.
		SpriteEngine.loadFromFile(configBytes, configBytes.length);
		LocaleHelper.detectLocale();
		// A missing cfg gets defaults and is saved at once: sound on (byte 0), byte 4 set to 1,
		// byte 2 set to 0, and the detected locale in byte 3.
		if (!cfgExists)
		{
			configBytes[0] = 1;
			configBytes[4] = 1;
			Log.d("BikeStrike", "cfg not exist,initial...");
			LocaleHelper.detectLocale();
			configBytes[3] = (byte) LocaleHelper.isChinese;
			configBytes[2] = 0;
			saveConfig();
		}
		if(configBytes[0] == 1)
		{
			soundEnabled = true;
		} else {
			soundEnabled = false;
		}
		LocaleHelper.isChinese = configBytes[3];
		Log.d("load v:", "" + configBytes[0] + "vol:" + configBytes[4]);
		// Byte 4 set to 0 gives volume 8. Any other value gives 1.
		if (configBytes[4] == 0)
			volumeLevel = 8;
		else
			volumeLevel = 1;
		if (LocaleHelper.isChinese == 0)
		{
			SpriteRenderer.setFontSize(16, true);
		}
		else
		{
			SpriteRenderer.setFontSize(20, false);
		}
		soundPlayer.stopAll();
		soundPlayer.setEnabled(soundEnabled);
		scoreForm.init(appContext, "YOUR_GAME_ID");
		if(configBytes[1] == 1)
		{
			configLoaded = true;
		}
		else
		{
			configLoaded = false;
		}
		
		// The fresh default of 0, or any negative byte, is raised to 1.
		difficulty2 = configBytes[2];
		if(difficulty2 <= 0)
		{
			difficulty2 = 1;
		}

		soundPlayer.stopAll();
		soundPlayer.setEnabled(soundEnabled);
		queue.setup(painter, playerState, mathUtil, input, groundState, displayConfig);
		FrameTimer.reset();
		FrameTimer.setTickInterval();
		menuModel.load(input, queue);
		playerState.init(input, painter, displayConfig);
		groundState.load(input);
		// startRound writes hudIcons[0], so these must exist before the first round.
		for (int index = 0; index < 20; index++) {
			hudIcons[index] = new ScriptState();
		}
		RiderState.init(painter, playerState, menuModel, soundPlayer);
		clearEffects();
		levelInfo.startIndex = 7;
		levelInfo.count = 1;
		// 7 - 1 gives six slots.
		levelInfo.items = new int[levelInfo.startIndex - levelInfo.count];
		blackFilter = SpriteRenderer.createTintFilter(0, 0, 0);
		darkFilter = SpriteRenderer.createTintFilter(-50, -50, -50);
		dimFilter = SpriteRenderer.createShadowFilter();
		grayFilter = SpriteRenderer.createTintFilter(88, 88, 88);
		loadBestTimes();
		scoreStore = new BillingHelper();
		scoreStore.init("YOUR_GAME_ID", input, appContext);
		countdown = 0;
	}
	
	private void attachTarget(RiderState rider) {
		if ((rider.controlFlags & 0x0001) == 0) {
			return;
		}

		// Spawns only when modeFlags is positive and screenY - 1 is a multiple of 8, for example
		// screenY 1, 9 or 17. Subtraction binds tighter than &.
		if (   (rider.modeFlags <= 0)
			|| ((rider.screenY - 1 & 0x7) != 0)) {
			return;
		}

		if (rider.modeFlags == 4) {
			spawnObject(35, 3, 1, 32, 100, (byte) 20);
		} else if (rider.modeFlags == 1) {
			spawnObject(35, 4, 1, 32, 100, (byte) 20);
		} 

		// Marks and targets whichever effect is last in the list, so this relies on the spawn
		// above having been added.
		effects[effectCount - 1].type |= 0x100;
		effects[effectCount - 1].target = rider;
	}
	
	private static void bounce(RiderState rider, int side) {
		// Bit 0x800 latches the bounce. While it stays set, further calls play no sound and leave
		// the rider unchanged.
		if ((rider.flags & 0x800) == 0) {
			soundPlayer.playEffect(24);
			rider.flags |= 0x800;

			if (side == 0) {
				rider.lean = -10;
			} else {
				rider.lean = 10;
			}
			
			rider.bumpTimer = -23;
			rider.renderY = 0;
			rider.bumpCount = 0;
			rider.speed = 0;
			rider.bounceTimer = 0;
			rider.modeFlags = 0;
			// side selects the pose, posY 53 for side 0 and 54 for side 1. Any nonzero side leans
			// right.
			rider.sprite.posY = 53 + side;

			ScriptRunner.step(rider.sprite);
		}
	}
	
	private static void drawSprite(ScriptState sprite, int x, int y) {
		drawSpriteFlags(sprite, x, y, 0, 0);
	}

	private static void drawSpriteFlags(ScriptState sprite, int x, int y, int flags, int extra) {
		byte tintIndex;

		if (sprite != null) {
			int tintR = 0;
			int tintG = 0;
			int tintB = 0;

			if ((flags & 5) != 0) {
				tintIndex = -1;
				
				tintR = colorShift[tintIndex][0];
				tintG = colorShift[tintIndex][1];
				tintB = colorShift[tintIndex][2];
			}

			SpriteCache.setTint(tintR, tintG, tintB);
			
			if ((flags & 2) != 0) {
				SpriteCache.setPaletteMap(stageTiles[0]);
			}

			// A paramA above 1000 is a frame number offset by 1000, so 1005 draws frame 5.
			// Otherwise flagBits 8 selects a clipped draw from paramC/paramD. flagBits 2 takes row
			// paramB, starting at y = paramB * paramF.
			if (sprite.paramA > 1000) {
				playerState.drawSpriteFrame(sprite.paramA - 1000, sprite.paramB, x + sprite.paramG, y + sprite.paramH, sprite.flagValue, flags, 0);
			} else {
				if ((sprite.flagBits & 8) != 0) {
					playerState.drawFlippedImageClipped(sprite.paramA, sprite.paramC, sprite.paramD, sprite.paramE, sprite.paramF, x + sprite.paramG, y + sprite.paramH, sprite.flagValue, flags);
				} else {
					if ((sprite.flagBits & 2) == 0) {
						playerState.drawFlippedImage(sprite.paramA, sprite.paramB, sprite.paramE, sprite.paramF, x + sprite.paramG, y + sprite.paramH, sprite.flagValue, flags);
					} else {
						playerState.drawFlippedImageClipped(sprite.paramA, 0, sprite.paramB * sprite.paramF, sprite.paramE, sprite.paramF, x + sprite.paramG, y + sprite.paramH, sprite.flagValue, flags);
					}
				}
			}
		}
	}
	
	/**
	 * The list is capped at 64, so effects must hold at least 64 slots. Extra effects and null are
	 * dropped silently.
	 */
	private void addObject(Effect effect) {
		if (effect != null && effectCount < 64) {
			effects[effectCount] = effect;
			effectCount++;
		}
	}
	
	/**
	 * Copies one pixel row (row y, width pixels wide) to dstY. Callers build larger images a
	 * scanline at a time.
	 */
	private static void drawBitmap(DecodedImage bitmap, int y, int width, int x, int dstY) {
		if (bitmap != null) {
			SpriteRenderer.srcRect.set(0, y, 0 + width, y + 1);
			SpriteRenderer.dstRect.set(x, dstY, x + width, dstY + 1);
			SpriteRenderer.frontCanvas.drawBitmap(bitmap.bitmap, SpriteRenderer.srcRect, SpriteRenderer.dstRect, SpriteRenderer.drawPaint);
		}
		
	}
	
	private void reset(boolean initializeResources) {
		finishRequested = false;
		// The argument is stored as cellLocked, and cellSeed restarts at 5.
		cellLocked = initializeResources;
		cellSeed = 5;
		buildOptionsMenu();
		scaleX = 1.0f;
		scaleY = 1.0f;
		soundPlayer.playMusic(8, true);
		coinY = 80;
		bestRank = 800;
		alpha = 0;
	}

	private void spawnEffect(boolean refresh, int weight) {
		// Nothing is added when refresh is false or maxEffects is reached.
		if (effectCount2 < maxEffects) {
			if (refresh) {
				effects2[effectCount2] = new SpawnInfo();
				effects2[effectCount2].speedFactor = weight;
				// spriteId ranges from -6 to 50, a multiple of ten minus 0, 3 or 6. alpha ranges
				// from 0.06 to 0.21, frameCount is 0 or 1, and kind ranges from 30 to 36.
				effects2[effectCount2].spriteId = random.nextInt(6) * 10 - random.nextInt(3) * 3;
				effects2[effectCount2].frameCount = random.nextInt(2);
				effects2[effectCount2].alpha = (0.01f + (random.nextInt(4) + 1) * 0.05f);
				effects2[effectCount2].kind = 30 + random.nextInt(7);
				effectCount2++;
			}
		}
	}

	private static void releaseMemory() {
		SpriteCache.clearSpriteCache();
		SpriteCache.clearImageCache();
		// System.gc is only a request, so memory may not be freed at once.
		System.gc();
	}

	/**
	 * Returns true once per call while counting down. fadeTimer 3 gives three trues, then false.
	 */
	private boolean consumeDelay() {
		boolean active;
		if (fadeTimer > 0) {
			fadeTimer -= 1;
			active = true;
		} else {
			active = false;
		}
		return active;
	}
	
	private void resetLevel() {
		// resetStage runs before levelIndex is cleared.
		resetStage();
		levelIndex = 0;
	}

	private void startRound() {
		countdown = 50;
		cellSlotSeed = 0;
		soundPlayer.stopAll();
		// Needs initGame to have filled hudIcons.
		hudIcons[0].posX = GameTables.timeouts[levelIndex];
		loadLevelImages();
		if (demoMode) {
			handleRestart(1);
		}
	}

	private void loadLevelImages() {
		// Caches the widths and heights of the current level's images for use during drawing.
		frameType = GameTables.rewards[levelIndex];
		imageA = SpriteCache.getImage(SpriteCache.bigImageStart + cellTargets[frameType]);
		bikeX = imageA.getWidth();
		// The shadow images sit 3 indices below their main image, for both the bike frame and the
		// alternate frame.
		imageB = SpriteCache.getImage(SpriteCache.bigImageStart + cellTargets[frameType] - 3);
		altImage = SpriteCache.getImage(SpriteCache.bigImageStart + altFrames[frameType]);
		altShadow = SpriteCache.getImage(SpriteCache.bigImageStart + altFrames[frameType] - 3);
		altImageWidth = altImage.getWidth();
		bgImage = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.levels[levelIndex]);
		iconWidth = bgImage.getWidth();
		iconHeight = bgImage.getHeight();
		coverImage = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.scores[levelIndex]);
		coverWidth = coverImage.getWidth();
		coverHeight = coverImage.getHeight();
	}

	int coverHeight;
	int coverWidth;
	DecodedImage coverImage;
	int iconHeight;
	int iconWidth;
	DecodedImage bgImage;
	DecodedImage altShadow;
	DecodedImage altImage;
	int altImageWidth;
	DecodedImage imageB;
	int bikeX;
	DecodedImage imageA;
	int frameType;
	
}
