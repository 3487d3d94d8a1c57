package com.dalrevan.BikeStrike;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import com.peldavex.DecodedImage;
import com.peldavex.FrameTimer;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import com.peldavex.sendscore.AssetDownloader;
import com.peldavex.sendscore.BillingHelper;
import com.peldavex.sendscore.GameServiceManager;
import java.util.Random;

/**
 * This class is a SurfaceView, not an Activity. It draws through its SurfaceHolder and receives
 * surface lifecycle callbacks as a SurfaceHolder.Callback.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Static fields belong to the class, not to a view instance. They keep their values when a new
	 * GameActivity is created, for as long as the process lives.
	 */
	static boolean finishRequested;
	static int frameWidth, frameHeight;
	public static Context appContext;
	public static Thread gameThread;
	public static String playerName;
	static GameServiceManager scoreSender;
	static WebLinks webLinks = new WebLinks();
	static LocaleHelper localeHelper = new LocaleHelper();
	/**
	 * These strings stay null until they are assigned, so readers must handle null.
	 */
	public static String dialogTitle = null, keyTwo = null, keyThree = null,
			errorMessage = null, deviceId = null;
	public static boolean soundOn = false, appStarted = false, gameOver = false,
			exitRequested = false, configLoaded = false, gameOver2 = false, demoMode = false;
	/**
	 * The title holds non-ASCII characters, so the source must be compiled as UTF-8 to keep it
	 * intact.
	 */
	public static String baseUrl = "http://android.games.example/", gameTitle = "全民卡踏車";
	/**
	 * The top byte of each entry is zero, so read as Android ARGB these colours are fully
	 * transparent. Only the RGB bits carry meaning, and opacity has to be added before drawing
	 * them as solid colours.
	 */
	public static final int[] colorPalette = new int[]{
		0x00ff0000, 0x00ffff00, 0x0000ff00, 0x000000ff
	},
			frameDelays = new int[]{
					10, 10, 10, 9, 9, 9, 10, 10, 10
			};
	static int scrollOffset = 0;
	/**
	 * These helpers are created once when the class loads, and every instance shares them.
	 */
	static SoundPlayer soundPlayer = new SoundPlayer();
	static AssetDownloader scoreForm = new AssetDownloader();
	static FrameTimer mathUtil = new FrameTimer();
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	static TransitionEffect transition = new TransitionEffect();
	static ScriptRunner playerState = new ScriptRunner();
	static int objectCount = 0;
	/**
	 * There are 20 slots, all null until they are assigned.
	 */
	static ScriptState[] hudIcons = new ScriptState[20];
	static GameResources queue = new GameResources();
	/**
	 * There are 64 slots, all null until they are filled. Reading a slot before it is filled gives
	 * null.
	 */
	static RiderState[] sprites = new RiderState[0x40];
	static int bonusSpawned = 0;
	static RangeState levelInfo = new RangeState();
	static int[] keyStates = new int[6];
	static int countdown = 0,
			subState = 0,
			bonusCount = 0,
			stepIndex = 0,
			scoreTable[] = new int[10];
	/**
	 * The buffer holds 256 bytes, one slot for every unsigned byte value from 0 to 255.
	 */
	static byte[] keyBuffer = new byte[0x100];
	public static int difficulty = 1,
			speedLevel = 8;
	/**
	 * colorYellow and colorYellow2 are built from the same components, so they are equal. Editing
	 * one leaves the other unchanged.
	 */
	public static final int colorYellow = SpriteEngine.argbColor(250, 243, 56),
	colorBlue = SpriteEngine.argbColor(0, 18, 250),
	colorWhite = SpriteEngine.argbColor(255, 255, 255),
	colorBlack = SpriteEngine.argbColor(0, 0, 0),
	colorYellow2 = SpriteEngine.argbColor(250, 243, 56),
	colorDeepBlue = SpriteEngine.argbColor(0, 36, 250);
	static int levelIndex = 0,
			difficulty3 = 1,
			nextMode = 3,
			bonusScore = 0,
			elapsedTicks = 0,
			elapsedTicks2 = 0,
			laneOffsets[] = new int[3],
			bestScores[] = new int[10],
			volumeLevel = 0;
	/**
	 * Entry i equals 1 << i for i from 0 to 7, giving one mask for each bit of a byte.
	 */
	static final int bitMasks[] = new int[]{
		0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040, 0x00000080
	};
	static byte[] tileBuffer = new byte[0x20];
	static int tileIndex = 0,
			tileX = 0,
			tileY = 0,
			drawX = 1,
			drawY = 0;

	/**
	 * There are three {r, g, b} offset rows. Row 0 is all zeros by Java's array default, so it
	 * applies no change. Row 1 subtracts 80 from each channel, and row 2 adds 200 to red and takes
	 * 100 from green and blue. Nothing here keeps the sums within 0..255.
	 */
	static final int[][] colorOffsets = {
		new int[3], {-80, -80, -80}, {200, -100, -100}
	};

	// Per group: rows of {index, r, g, b}
	static int[][][] stageTiles = {
		{
			{-1, 250, 250, 250}
		},
		{
			{2, 97, 5, 0}, {9, 197, 12, 0}, {17, 232, 8, 0}
		},
		{
			{2, 0, 24, 130}, {3, 0, 13, 185}, {4, 130, 145, 254}, {5, 0, 30, 255},
			{13, 0, 24, 146}, {19, 204, 134, 0}, {20, 255, 204, 0}
		},
		{
			{10, 12, 93, 151}, {16, 0, 54, 92}, {20, 0, 76, 129}, {21, 4, 139, 190}
		},
		{
			{18, 63, 138, 2}, {19, 22, 101, 1}, {20, 113, 200, 0}
		},
		{
			{9, 52, 26, 0}, {12, 165, 93, 0}, {13, 203, 115, 5}, {14, 82, 41, 0},
			{17, 117, 65, 0}, {28, 9, 167, 1}, {29, 1, 124, 7}
		},
		{
			{0, 73, 50, 0}, {1, 36, 36, 36}, {2, 116, 0, 11}, {4, 145, 86, 0},
			{5, 105, 59, 0}, {6, 136, 136, 143}, {9, 212, 0, 19}, {10, 125, 125, 125},
			{12, 105, 105, 105}, {13, 68, 68, 68}, {17, 245, 0, 28}
		},
		{
			{0, 49, 30, 0}, {1, 125, 0, 0}, {2, 34, 34, 34}, {4, 98, 49, 0},
			{5, 71, 34, 0}, {6, 255, 96, 96}, {9, 69, 69, 69}, {10, 235, 0, 0},
			{12, 185, 0, 0}, {13, 146, 0, 0}
		},
		{
			{0, 54, 64, 24}, {1, 110, 120, 56}, {3, 81, 88, 40}, {10, 125, 170, 30},
			{15, 77, 120, 32}, {22, 24, 47, 0}, {23, 88, 146, 26}, {24, 59, 94, 23}
		}
	};
	public static int baseSpeed = 0,
			comboCount2 = 0,
			levelWidth = 0,
			bestScore2 = 0,
			coinCount = 0,
			distanceCount = 0;
	/**
	 * These twelve values only ever increase, and the gaps between them widen. For example, 8 to
	 * 14 is a step of 6, while 170 to 220 is a step of 50.
	 */
	static int[] segmentOffsets = {
			0, 2, 5, 8, 14, 24, 40, 62, 90,
			125, 170, 220
	};
	/**
	 * All three arrays have 180 entries, so any index from 0 to 179 is valid in each of them.
	 */
	public static int[] baseX = new int[180],
	amplitudeTable = new int[180],
	blueChannel = new int[180];
	static int fpsFrames = 0,
	fpsStart = 0;
	public static long lastFrameTime = 0L;
	int offsetX, offsetY;
	boolean pendingRestart;

	BillingHelper scoreStore;

	int[] itemAvailable;
	int bikeLaneIndex, bikeCoinCount;
	public int maxEffects, effectCount2;
	int hitCount, selectedIndex, fadeTimer, frameType;
	DecodedImage imageA, imageB, altImage, altShadow;

	int bikeX, altImageWidth;
	private SurfaceHolder surfaceHolder;

	BikeStrike activity;

	DecodedImage bgImage, coverImage;

	int iconWidth, iconHeight, coverWidth, coverHeight;

	public int gameState2 = 1;

	public boolean isDrawing = false;

	boolean paused = false;

	public int frameRate = 150;

	/**
	 * Java runs field initializers in textual order, so this reads frameRate after it is set to
	 * 150: 150 * 12 / 100 = 18. If frameRate moved below this line, the result would be 0. A later
	 * change to frameRate does not update it.
	 */
	final int hudMargin = (frameRate * 12) / 100;

	private Handler uiHandler = new UiHandler(this);

	byte difficulty4 = 3, difficulty5 = 3;

	boolean backPressed = false;

	int touchStartX = 0,
			jumpFrame = 0,
			jumpHeight = 0,
			fallSpeed = 0,
			brakeFrame = 0,
			boostFrame = 0,
			animStep = 0,
			bestLap = 0,
			ammo = 0,
			damageTaken = 0,
			fuelLeft = 0,
			frameCounter = 0,
			crashCount = 0;

	boolean finished = false;

	/**
	 * These are blank finals. Every constructor must assign each one exactly once before it
	 * returns, or the class does not compile.
	 */
	final int screenWidth,
			bufferWidth,
			cellSize,
			bufferHeight;

	int touchCount, ammo2, bikeY, bikeSpeed;
	int animFrame2, cullLeft, cullRight, cullTop, comboCount, cullBottom;
	int bannerOffset, cameraX, cameraY, animTick, ammo3, scrollStep;

	float speedFactor;

	int[] hitSound;

	int scrollPosition, hintIndex, fuel, cursorX, boostCharge, phase;

	boolean musicOn;

	int modeSetting, respawnDelay;

	float[] matrix;

	int alpha;

	int panelX, coinY, slideStep, animFrame3;

	boolean coinVisible;

	int anchor;

	int anchorOffset;

	int carSpeed, carLane, maxY, fxTimer, rightHover, shakeY;

	int ghostFrames, pendingDir;

	int[] buttonIds;

	int[] buttonCodes;

	SplashLogo splashLogo;

	int effectCount;

	Effect[] effects;

	int[] bannerPos;

	int[] enemyY;

	int[][] enemyPath;

	int enemyCount;

	int[] barHeights;

	int[] effectDir;

	Random random;

	StringBuffer logBuffer;

	byte[] configBytes;

	DecodedImage bitmapCache;

	GameTables menuModel;

	int lastTouchX, lastTouchY;

	boolean gamePaused, soundEnabled;

	boolean debugMode;

	ObjectState player;

	ColorFilter blackFilter, dimFilter, darkFilter;

	ColorMatrixColorFilter grayFilter;

	final int itemIds[][];

	final String itemNames[][];

	final int itemTypes[][];

	final int itemPrices[][];

	float itemScores[][];

	final int minX;

	final int maxX;

	final int maxY2;

	byte[] loadedTiles;

	/**
	 * These direction constants are blank finals too, so each constructor must assign all of them
	 * exactly once.
	 */
	final int dirNone,
			dirLeft,
			dirRight,
			dirUp,
			dirDown,
			dirJump,
			dirBrake,
			dirBoost,
			dirReset;

	boolean finished2;

	int[] chartEntries;

	int chartRow, chartFirst, chartLast;

	boolean chartVisible;

	final String chartSaveKey;

	int chartPage;

	boolean chartScrolling;

	int chartRows,
			chartHeight,
			chartWidth,
			chartOffset,
			chartTop,
			chartLeft,
			chartSelected;

	int cellX, cellY, cellSize2;
	boolean cellActive, cellDirty;

	int cellPulse;

	final int cellColors[];

	int cellRow, cellCol, cellState, cellTimer, cellFlash;

	final int cellMap[][];

	final int cellGrid[][];

	int[] carGrid;

	int carX, carY, carW,
			carH, carColor,
			stageTimer,
			opponentStage,
			animSpeed,
			animTick2,
			distLimit;

	int[] distStarts;

	int playerStage,
			collectedDrinks,
			dropCounter,
			energyReserve,
			healthCurrent,
			energyDraining,
			totalDrinks,
			energyMax,
			distanceTraveled;

	float cellScale;

	int airTime;

	int bgOffsetX;

	int bonusTable[][];

	int[] bonusWeights, bonusValues;

	int[][] buttonFrames;

	int[] itemTypes2;
	int itemCount, itemIndex, targetIndex, targetWaypoint, camX;
	int[] itemWidths, itemHeights;
	int itemLastSpawnTime,
			itemHeight,
			itemAlpha,
			playerHP,
			maxHP,
			level,
			restartCountdown,
			levelComplete,
			respawnCountdown,
			aiCamera,
			levelIndex2,
			shakeY2;
	int[] itemX, itemY;

	String cellTitle;

	int fpsValue;

	int[] itemHP;

	final int maxBarriers;

	int[] barrierX;

	int cooldownTime,
			fpsValue2,
			healthMax,
			barrierCount;

	boolean gameActive2;

	int itemCount2,
			cellWidth,
			lastX;

	int minLimitX, maxLimitX, boundLeft;

	int[] itemTimer, targetStage, carSpeeds;

	ObjectState[] objectStates;

	final String cellHint;

	final int cellMinWidth;
	final int cellMinHeight;

	final String bestTimeKey;

	int bestRank;

	int[] carTurns;

	int boundTop, boundRight;

	int[] bestTimes, pickupLanes;

	int[][] itemWaypoints;

	Pickup[] pickups;

	int maxStages,
			maxCells,
			colorShift2,
			stageTimer2,
			maxEffects2,
			effectCount3;

	boolean touchHeld;

	String messageText;

	int cellSpacing, cellMargin;

	String hintMessage;

	int activeItem;

	float scaleX, scaleY;

	int[] pickupX,
			pickupY,
			pickupSpin,
			pickupTargets,
			spinDir;

	int cellHeight, cellWidth2;

	ScriptState cellHandler;

	int cellPadding;

	boolean cellHandlerOn;

	int cellBorder, activeItem2, cellShade, cellGlow;

	final int cellMaxDepth;

	final int cellMaxSizes[];

	int cellSlots2[][];

	int cellWidth3, cellHover, cellIconId, cellIconSize, cellHintSize;

	int cellWidth5;

	int cellHeight2;

	int[] entityState;

	int cellDepth2;

	int[][] routeTable;

	int[] spinSpeed;

	int[][] spawnTable;

	int[] messageTimers;

	int[][] trackLeft, trackRight, trackTop, trackBottom, trackColors, trackOffsets;

	int[] idleTimers, buttonScaleX, buttonScaleY, cellFrameX, cellFrameH;

	int cellFrameIndex;

	final int cellSlotMax;

	int cellFrameCount, cellHandlerW, cellHandlerH;

	float zoomScale;

	int cellWidth4;

	float scrollSpeed;

	int[] cellFrameD;

	float fadeAlpha;

	int cellHandlerIndex;

	long cellSlotStart, cellSlotEnd;

	int cellHandlerX;

	boolean cellSlotActive;

	int cellHandlerY;

	int[] cellSlotKeys, cellSlotValues, cellSlotHits;

	int cellSlotX, cellSlotY, cellRow2, cellCol2, cellSlotW;

	final int cellSlotExtraMinWidth;

	int cellSlotH, cellSlotD;

	final int cellSlotExtraMinHeight;

	int cellSlotIndex;

	int[] cellSlotMisses, cellSlotLocks;

	int cellSlotCount,
			cellSlotTotal,
			cellSlotSeed,
			cellSlotMin,
			cellSlotRow,
			cellSlotCol,
			cellSlotState,
			bannerShiftX;

	int[] cellSlotList;

	int cellSlotOffset,
			cellSlotPhase,
			cellSlotTimeout;

	int[] cellSlotRanks, cellSlotScores, cellSlotCounts, cellSlotExtra;

	int cellSlotLevel, cellSlotTier;

	int[] stageTiles2, effects2;

	int boostTicks, boostDuration;

	int[][] cellSlotGrid, cellSlotMap;

	int bonusScore2;

	int lastFrameTime2;

	final int cellSlotExtraMaxWidth;
	final int cellSlotExtraMaxHeight;
	final int cellSlotGroupSize;
	final int cellSlotGroupCount;

	private TextView hudLabel;

	private Paint hudPaint;
}
