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
import com.peldavex.sendscore.StoreBillingHelper;
import com.peldavex.sendscore.GameServiceManager;
import java.util.Random;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import com.openfeint.api.ui.Dashboard;
import com.peldavex.Sprite;
import com.peldavex.sendscore.GameWebView;

/**
 * This class is a SurfaceView, not an Activity. It draws through its SurfaceHolder and receives
 * surface lifecycle callbacks as a SurfaceHolder.Callback.
 * <p>
 * A surface view whose update() runs one frame at a time. The screen is picked by countdown, and
 * each screen's step by a second counter (subState, airTime, modeSelectState, helpState or lobbyState).
 * The static fields are shared by every instance.
 * <p>
 * Screen geometry in this class assumes an 800x480 layout. In expressions like "800 - w >> 1",
 * subtraction binds tighter than the shift, so they centre: (800 - w) / 2.
 * <p>
 * Surface view that runs the menu and car-select screens. Game data, sound, input and painter are
 * static, so every instance shares them.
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
			levelMusic = new int[]{
					10, 10, 10, 9, 9, 9, 10, 10, 10
			};
	static int scrollOffset = 0;
	/**
	 * These helpers are created once when the class loads, and every instance shares them.
	 */
	static SoundPlayer soundPlayer = new SoundPlayer();
	static AssetDownloader assetDownloader = new AssetDownloader();
	static FrameTimer frameTimer = new FrameTimer();
	static SpriteEngine spriteEngine = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	static ScriptRunner scriptRunner = new ScriptRunner();
	/**
	 * raceObjects and objectCount are static, so every instance shares one object list.
	 */
	static int objectCount = 0;
	/**
	 * There are 20 slots, all null until they are assigned.
	 */
	static ScriptState[] hudIcons = new ScriptState[20];
	static GameResources gameResources = new GameResources();
	/**
	 * There are 64 slots, all null until they are filled. Reading a slot before it is filled gives
	 * null.
	 */
	static RiderState[] raceObjects = new RiderState[0x40];
	static int bonusSpawned = 0;
	static RangeState levelInfo = new RangeState();
	/**
	 * Holds one entry per lane button. Step 3 clears six entries, so the array must keep at least
	 * six.
	 */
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
	public static final int colorYellow = SpriteRenderer.argbColor(250, 243, 56),
	colorBlue = SpriteRenderer.argbColor(0, 18, 250),
	colorWhite = SpriteRenderer.argbColor(255, 255, 255),
	colorBlack = SpriteRenderer.argbColor(0, 0, 0),
	colorYellow2 = SpriteRenderer.argbColor(250, 243, 56),
	colorDeepBlue = SpriteRenderer.argbColor(0, 36, 250);
	static int levelIndex = 0,
			difficulty3 = 1,
			nextMode = 3,
			bonusScore = 0,
			raceTicksLeft = 0,
			raceTicks = 0,
			laneOffsets[] = new int[3],
			bestScores[] = new int[10],
			steeringMode = 0;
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
	static int[][][] paletteMaps = {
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
			lapSegmentCount = 0,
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
	static int cameraShift = 0,
	cameraPhase = 0;
	public static long lastFrameTime = 0L;
	int offsetX, offsetY;
	boolean pendingRestart;

	StoreBillingHelper scoreStore;

	int[] itemAvailable;
	int bikeLaneIndex, bikeCoinCount;
	public int maxTitleObjects, titleObjectCount;
	int hitCount, selectedIndex, fadeTimer, frameType;
	DecodedImage signImage, signShadow, treeImage, treeShadow;

	int signWidth, treeWidth;
	private SurfaceHolder surfaceHolder;

	BikeStrike activity;

	GameWebView webView;

	DecodedImage bgImage, roadImage;

	int bgWidth, bgHeight, roadWidth, roadHeight;

	public int runState = 1;

	public boolean isDrawing = false;

	boolean networkAvailable = false;

	public int frameRate = 150;

	/**
	 * Java runs field initializers in textual order, so this reads frameRate after it is set to
	 * 150: 150 * 12 / 100 = 18. If frameRate moved below this line, the result would be 0. A later
	 * change to frameRate does not update it.
	 */
	final int slideStep = (frameRate * 12) / 100;

	/**
	 * Built during field initialization with this instance, so it already exists when the
	 * constructor hands it to the score manager.
	 */
	private Handler uiHandler = new UiHandler(this);

	byte difficultySetting = 3, difficulty5 = 3;

	boolean backPressed = false;

	int touchStartX = 0,
			touchDownY = 0,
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

	int touchCount;
	int cullRight;
	int scrollStep;

	int bottomBarOffset;

	ScreenTransition splashLogo;

	int[] enemyY;

	int[] chartEntries;

	boolean chartVisible;

	boolean chartScrolling;

	int chartOffset,
			chartTop,
			chartLeft,
			chartSelected;

	int cellPulse;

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

	int[] itemTypes2;
	int itemCount, itemIndex, targetIndex, targetWaypoint;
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

	int fpsValue;

	int[] itemHP;

	int maxBarriers;

	int cooldownTime,
			fpsValue2,
			healthMax;

	boolean gameActive2;

	int itemCount2,
			lastX;

	int minLimitX, maxLimitX;

	int[] itemTimer, targetStage, carSpeeds;

	PlayerRecord[] playerRecords;

	int[] carTurns;

	int[] pickupLanes;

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

	String hintMessage;

	int[] pickupX,
			pickupY,
			pickupSpin,
			pickupTargets,
			spinDir;

	int cellWidth2;

	int cellBorder, activeItem2;

	int cellSlots2[][];

	int cellWidth3;

	int cellWidth5;

	int cellHeight2;

	int[] entityState;

	int cellDepth2;

	int[][] routeTable;

	int[] spinSpeed;

	int[][] spawnTable;

	int[] messageTimers;

	int[][] trackLeft, trackRight, trackTop, trackBottom, trackColors, trackOffsets;

	int[] idleTimers;

	int cellHandlerW;

	float zoomScale;

	int cellWidth4;

	float scrollSpeed;

	long cellSlotStart, cellSlotEnd;

	int cellHandlerX;

	boolean cellSlotActive;

	int cellHandlerY;

	int cellRow2, cellCol2;

	final int cellSlotExtraMinWidth;

	final int cellSlotExtraMinHeight;

	int cellSlotState;

	int phaseBannerX,
			phaseBannerFrame,
			cellSlotTimeout;

	int[] cellSlotRanks, cellSlotScores, cellSlotExtra;
	int cellSlotCounts;

	int resultsPanelOffsetY, resultsRibbonOffsetX;

	int[] stageTiles2;

	int boostTicks, boostDuration;

	int[][] cellSlotMap;

	int bonusScore2;

	int lastFrameTime2;

	final int cellSlotExtraMaxWidth;
	final int cellSlotExtraMaxHeight;
	int cellSlotGroupSize;
	int cellSlotGroupCount;

	private TextView hudLabel;

	private Paint hudPaint;



    final int screenWidth = 100;
    final int bufferWidth = 40;
    final int cellSize = 10;
    final int bufferHeight = 10;
    int ammo2 = 0;
    int bikeY = 0;
    int scrollPage = 0;
    int scrollPageCount = 0;
    int appliedDragX = 0;
    int scrollX = 0;
    int cullLeft = 0;
    int dragStepX = 0;
    int lastDragX = 0;
    int bannerOffset = 0;
    int cameraX = 0;
    int cameraY = 0;
    int releaseX = 0;
    int ammo3 = 0;
    int snapStep = 0;
    float speedFactor = 1;
    int[] hitSound = {61, 62, 63};
    int scrollPosition = 0;
    int hintIndex = 0;
    int fuel = 0;
    int cursorX = 0;
    int boostCharge = 0;
    int phase = 0;
    boolean phaseActive = false;

    int languageChoice = 0;
    int respawnDelay = 0;
    float[] matrix = {1, 1};
    int backButtonFrame = 0;
    int panelX = -410;


    int optionsButtonFrame = 0;
    int animDelay = 20;
    int animCounter = 0;
    boolean soundOnOpen = false;
    int languageOnOpen = 0;
    int openedFromRace = 0;
    int carPageState = 0;
    int carChoice = 0;
    int maxY = -430;
    int carSlideY = 0;
    int rightHover = 0;
    int shakeY = 0;
    int ghostFrames = 0;
    int pendingDir = 0;
    int[] buttonIds = {29, 30, 31, 32, 33, 34, 16, 45, 35};
    int[] buttonCodes = {8, 9, 7, 11, 12, 13, 14, 15, 16, 10};


    ScreenTransition transition = new ScreenTransition();
    int effectCount = 0;
    Effect[] effects = new Effect[64];
    int[] bannerPos = new int[8];
    int[] enemyYs = new int[8];
    int[][] enemyPath = new int[20][2];
    int enemyCount = 0;
    int[] stateBeforePause = new int[10];
    int[] effectDir = new int[2];
    Random random = new Random();
    StringBuffer logBuffer = new StringBuffer(32);
    byte[] configBytes = {1, 0, 0, 0, 0};

    DecodedImage bitmapCache = null;
    GameTables gameTables = new GameTables();


    int lastTouchX = 10;
    int lastTouchY = 0;
    boolean gamePaused = false;
    boolean soundEnabled = true;

    boolean debugMode = false;
    PlayerRecord player = new PlayerRecord();


    ColorFilter blackFilter = null;
    ColorFilter dimFilter = null;
    ColorFilter darkFilter = null;
    ColorMatrixColorFilter grayFilter = null;


    final int[][] itemIds = {{61}};
    final String[][] itemNames = {{"g001_full"}};
    final int[][] itemTypes = {{1}};
    final int[][] itemPrices = {{301}};
    float[][] itemScores = new float[3][20];
    final int minX = 1;
    final int maxX = 2;
    final int maxY2 = 4;
    byte[] loadedTiles = new byte[3];



    /**
     * Apart from dirNone, each direction is a single bit, so several fit in one int. For example,
     * dirLeft | dirJump is 17, and (v & dirUp) != 0 tests one of them.
     */
    final int dirNone = 0;
    final int dirLeft = 1;
    final int dirRight = 2;
    final int dirUp = 4;
    final int dirDown = 8;
    final int dirJump = 16;
    final int dirBrake = 32;
    final int dirBoost = 64;
    final int dirReset = 128;

    boolean raceControlsShown = false;



    /**
     * 48 entries, mirror-symmetric: entry i equals entry 47 - i. Values fall from 29 at both ends
     * to 0 at entries 21 to 26.
     */
    int[] barHeights = {29, 28, 23, 22, 20, 18, 16, 16,
            12, 12, 10, 8, 7, 6, 5, 3,
            3, 3, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 1, 1, 1, 3, 3,
            3, 5, 6, 7, 8, 10, 12, 12,
            16, 16, 18, 20, 22, 23, 28, 29};


    int easeIndex = 0;
    int easeStep = 0;
    int easeTarget = 0;
    boolean easeDone = false;


    final String chartSaveKey = "bs_chart";
    int chartRow = 0;
    boolean allCleared = true;
    int chartFirst = 0;
    int chartLast = 0;
    int chartPage = 0;
    int menuItemCount = 6;
    int selectedOption = 0;
    int chartHeight = 0;
    int chartWidth = 0;

    int pauseMenuState = 0;
    int pauseMenuNext = 0;
    int cellSize2 = 0;
    boolean pauseMenuActive = false;
    boolean pausePanelOpen = false;
    int cellCount = 0;
    final int[] cellColors = {0x00000002, 0x00000001};
    int helpState = 0;
    int cellCol = 0;
    int cellState = 0;
    int cellTimer = 0;
    int cellFlash = 800;
    final int[][] cellMap = {{1, 2, 3, 4, 5}, {6, 7, 8, 9, 10}};
    final int[][] cellGrid = {{119, 121, 120, 123}, {118, 122}};
    int[] helpPageImages = {0x00000044, 0x00000009, 0x0000000a};
    int cellLimit = 0;
    int cellStart = 1;
    int cellEnd = 0;
    int cellStep = 0;
    int cellBase = 0;
    int cellOffset = 0;
    int cellScore = 0;
    int modeSelectState = 0;
    int modePanelOffset = 0;
    int cellHits = 0;
    int[] cellTypes = {0x00000001, 0x00000003, 0x00000000, 0x00000004, 0x00000002, 0x00000005};
    int cellKind = 0;
    int cellLevel = 0;
    int cellRed = 0;
    int cellGreen = 0;
    int bonusFlag = 0;
    int cellAlpha = 0;
    int lobbyState = 0;
    int lobbyPage = 0;
    int cellDepth = 0;
    float pulseScale = 1;
    int airTime = 0;
    int bgOffsetX = -600;
    int[][] lobbyButtonActions = {{1, 2, 2, 0, 5}, {0, 3, 4, 6, 7}};
    int[] themeIconX = {0x0000004c, 0x0000001f, 0x0000009f};
    int[] themeIconY = {0x00000088, 0x000000eb, 0xfffffffd};
    int[][] buttonFrames = {{1, 5, 7, 9}, {23, 25, 7, 27}};
    int[] itemStats = new int[5];
    int garageState = 0;
    int activeRow = 0;
    int garageSlideX = 0;
    int camX = 800;
    int leftPanelState = 0;
    int[] garageRowX = {0x00000055, 0x00000133, 0x000000c3, 0x00000055, 0x00000133};
    int[] garageRowY = {0x0000001e, 0x0000001e, 0x000000f5, 0x00000086, 0x00000086};
    int touchTravel = 0;
    int listItemCount = 0;
    int listPageSize = 0;
    int listSlotX = 0;
    int listSlotY = 0;
    int listSlotWidth = 0;
    int listSlotHeight = 0;
    int listMode = 0;
    int listSlotSpacing = 0;
    int scrollPageWidth = 0;
    int shopState = 0;
    int activeItem = 0;
    int[] barrierX = new int[5];
    int[] barrierY = new int[5];
    String cellName = null;
    int shopSlideX = 800;

    int[] cellCounts = {0x00000000, 0x00000001, 0x00000003, 0x00000004, 0x00000002};


    final int cellLimitMax = 20;

    int[] cellLevels = new int[5];
    int cellTotal = 0;
    int cellFilled = 0;
    int cellEmpty = 0;
    int saveSlotState = 0;


    boolean saveMode = true;
    int cellRadius = 0;
    int cellDist = 0;
    int saveSlotChoice = 0;
    int cellPosX = 0;
    int cellPosY = 0x00000003;
    int cellPosZ = 0;
    int[] saveSlotOffsetX = new int[3];
    int[] saveSlotOffsetY = new int[3];
    int[] saveSlotFilled = new int[10];
    PlayerRecord[] saveSlots = new PlayerRecord[6];
    final String cellLabel = "save_bs";
    final int cellMinWidth = 256;
    final int cellMinHeight = 0x00000003;
    final String bestTimeKey = "BEST_TIME";
    int saveSlotsSlideX = 0;
    int[] saveSlotHighlights = new int[3];
    int cellMinCount = 0;
    int cellTimeLimit = 800;
    int[] signFrames = {107, 108, 109};
    int[] treeFrames = {114, 115, 116};
    int[][] cellGridMap = new int[10][6];
    SpawnInfo[] titleObjects = new SpawnInfo[50];
    int cellSpacing = 1493;
    int cellMargin = 0;
    int cellPadding = 0;
    int dialogOffset = -321;
    int leftHover = 0;
    int cellGlow = 0;
    boolean cellHover = false;
    String cellTitle = "";
    int cellIconId = 0;
    int cellIconSize = 0;
    String cellHint = "";
    int cellHintSize = 0;
    float scaleX = 0;
    float scaleY = 0;
    int[] menuButtonIds = {7, 8, 9, 10, 11, 12, 13};
    int[] titleButtonX = {0x00000221, 0x00000230, 0x0000023f, 0x0000000f, 0x0000005e, 0x0000000a};
    int[] titleButtonY = {235, 310, 385, 405, 405, 10};


    int[] titleButtonImages = {277, 278, 279, SpriteCache.baseId + 17, SpriteCache.baseId + 16, SpriteCache.baseId + 15};
    /**
     * Same as titleButtonImages except entries 1 and 2, which both use 280.
     */
    int[] demoTitleButtonImages = {277, 280, 280, SpriteCache.baseId + 17, SpriteCache.baseId + 16, SpriteCache.baseId + 15};
    int cellFrameIndex = 0;
    int cellFrameCount = 360;


    ScriptState cellHandler = new ScriptState();
    int cellHandlerIndex = 0;
    boolean cellHandlerOn = false;
    int introState = 0;
    int introButtonOffset = 0x00000051;
    int introSlide = -420;
    int cellHandlerH = 0;
    final int cellMaxDepth = 0x00000001;


    final int[] digitWidths = {10, 10, 10, 6};
    int[][] digitPadOffsets = null;
    int segmentLength = 0;
    int roadSway = 0;
    int segmentProgress = 0;
    int segmentsPassed = 0;
    int stripeParity = 1;
    int amplitudeStart = 0x00000026;
    /**
     * One less than the number of offsets, so 5 offsets give 4; an empty array gives -1.
     */
    int segmentCount = segmentOffsets.length-1;
    int[] segmentRatios = new int[segmentOffsets.length];
    int cellSlotTotal = 0;



    int[][] cellSlotGrid = new int[180][];
    int[] cellSlotRow = new int[180];
    int[][] cellSlotCol = new int[180][];
    int[] cellSlotStates = new int[180];
    int[][] cellSlotLeft = new int[180][];
    int[][] cellSlotRight = new int[180][];
    int[][] cellSlotUp = new int[180][];
    int[][] bottomLeftPoints = new int[180][];
    int[][] cellSlotBack = new int[180][];
    int[][] bottomRightPoints = new int[180][];

    int[] cellSlotKeys = new int[4];
    int[] cellSlotValues = new int[4];
    int[] swayFactors = new int[180];
    /**
     * Falls from 60 to 0 at entry 23, then rises step by step and holds at 16.
     */
    int[] swayCurve = {60, 45, 30, 25, 20, 18, 15, 13, 10, 8, 7, 6, 5, 4, 3, 2,
            1, 1, 1, 1, 1, 1, 1, 0, 2, 2, 3, 3, 3, 3, 3,
            4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9,
            10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 12, 12, 12, 12, 12,
            13, 13, 13, 13, 13, 14, 14, 14, 14, 14, 15, 15, 15, 15, 15,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};

    /**
     * Starts like swayCurve, falling from 60 to 0 at entry 23. It stays at 0 through entry 26
     * and then rises to a ceiling of 11.
     */
    int[] cellSlotLocks = {60, 45, 30, 25, 20, 18, 15, 13, 10, 8, 7, 6, 5, 4, 3, 2,
            1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 2, 2, 2, 2,
            3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6,
            7, 8, 9,
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            10, 10, 10, 10, 10,
            11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
            11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
            11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11,
            11, 11};
    int raceState = 0;
    final int cellSlotMax = 118800;
    int cellSlotMin = 0;
    int bannerShiftX = -800;
    int fadeAlpha = 0xFF;
    int cellSlotCap, cellSlotDrain, cellSlotLimitMax, cellSlotFlag, cellSlotNote, cellSlotKind,
            cellSlotSize, cellSlotOffZ;
    float cellSlotBias;
    int[] cellSlotWeights, cellSlotOrder, cellSlotData, cellSlotInfo;
    int cellSlotExtraCount, cellSlotExtraMax, cellSlotExtraMin, cellSlotExtraFlag, cellSlotExtraIndex,
            cellSlotExtraTimer, cellSlotExtraPhase, cellSlotExtraSeed;
    int[] lightGroundColors, darkGroundColors, cellSlotExtraCol, cellSlotExtraState, cellSlotExtraKeys,
            cellSlotExtraValues;
    int[][] cellSlotExtraGrid, cellSlotAltGrid;

    /**
     * Field initializers, including those reading segmentOffsets and SpriteCache.baseId, run after
     * super(context) and before this body.
     */
    public GameActivity(Context context) {
        super(context);
        bannerScale = 1.0F;
        phaseBannerX = -565;
        fadeLevel = 0.1F;
        cellSlotWeights = new int[]{1, 2, 3, 4, 4};
        cellSlotBias = 100.0F;
        phaseBannerFrame = 0;
        cellSlotStart = 0L;
        cellSlotEnd = 0L;
        cellSlotTimeout = 0;
        cellSlotActive = true;
        resultsState = 0;
        cellSlotOrder = new int[4];
        cellSlotRanks = new int[6];
        cellSlotScores = new int[6];
        cellSlotCounts = 0;
        resultsPanelOffsetY = -295;
        resultsRibbonOffsetX = 544;
        submitButtonFrame = 1;
        retryMenuState = 0;
        cellSlotCap = 2;
        cellSlotFill = 15;
        cellSlotDrain = 5;
        cellSlotLimitMax = 64;
        cellSlotFlag = 0;
        cellSlotData = new int[64];
        cellSlotInfo = new int[64];
        cellSlotNote = 0;
        cellSlotTag = 0;
        cellSlotKind = 0;
        cellSlotSize = 0;
        boostTicks = 0;
        boostDuration = 0;
        bonusScore2 = 0;
        cellSlotOffZ = 0;
        cellSlotExtra = new int[]{0, 1, 2, 1};
        cellSlotExtraCount = 0;
        cellSlotExtraMax = 0;
        cellSlotExtraMin = 94;
        // colour palettes built from RGB components
        lightGroundColors = new int[]{SpriteRenderer.argbColor(42, 168, 0), SpriteRenderer.argbColor(164, 216, 234), SpriteRenderer.argbColor(250, 197, 39),
                SpriteRenderer.argbColor(141, 69, 15), -1};
        darkGroundColors = new int[]{SpriteRenderer.argbColor(23, 227, 5), SpriteRenderer.argbColor(224, 250, 250), SpriteRenderer.argbColor(250, 224, 110),
                SpriteRenderer.argbColor(162, 100, 27), -1};
        cellSlotExtraCol = new int[]{SpriteRenderer.argbColor(89, 89, 89), SpriteRenderer.argbColor(159, 163, 159), SpriteRenderer.argbColor(159, 159, 159),
                SpriteRenderer.argbColor(89, 89, 89), SpriteRenderer.argbColor(89, 89, 89)};
        cellSlotExtraState = new int[]{SpriteRenderer.argbColor(107, 107, 107), SpriteRenderer.argbColor(191, 195, 191), SpriteRenderer.argbColor(199, 199, 199),
                SpriteRenderer.argbColor(107, 107, 107), SpriteRenderer.argbColor(107, 107, 107)};
        cellSlotExtraFlag = 0;
        cellSlotExtraIndex = 0;
        cellSlotExtraValues = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};
        cellSlotExtraKeys = new int[]{SpriteRenderer.argbColor(100, 58, 40), SpriteRenderer.argbColor(54, 54, 54), SpriteRenderer.argbColor(30, 70, 179)};
        cellSlotExtraTimer = 0;
        cellSlotExtraPhase = 0;
        cellSlotExtraGrid = new int[][]{{0, 57, 0}, {0, 55, 2}, {50, 84, 67}, {153, 180, 189}, {168, 237, 240},
                {190, 240, 240}, {208, 240, 240}, {209, 240, 240}, {189, 240, 240}, {162, 240, 240},
                {153, 184, 173}, {118, 130, 121}, {40, 88, 64}, {0, 64, 0}, {0, 44, 0}, {0, 31, 0}};
        cellSlotAltGrid = new int[][]{{78, 113, 63}, {33, 90, 0}, {0, 62, 0}, {74, 0, 0}, {77, 0, 19},
                {83, 49, 55}, {103, 93, 98}, {164, 172, 175}, {185, 212, 218}, {186, 238, 257},
                {194, 260, 260}, {205, 260, 260}, {260, 192, 260}, {245, 197, 256}, {215, 190, 220},
                {169, 164, 176}};
        pauseOverlayStep = 0;
        cellSlotExtraSeed = 0;
        cellSlotExtraMinWidth = 0;
        cellSlotExtraMinHeight = 1;
        cellSlotExtraMaxWidth = 30;
        cellSlotExtraMaxHeight = 10;
        // Set before initGame and before the TextView below, which is built from appContext. Being
        // static, it is overwritten by every new view, so it always holds the most recently
        // constructed view's context.
        appContext = context;
        // Lets the view take focus and so receive key events.
        setFocusable(true);
        System.out.println("start app:");

        // These flags are static and outlive any single view, so they are cleared for every new
        // instance before the game is set up.
        exitRequested = false;
        gameOver = false;
        // spriteEngine is one static SpriteEngine shared by all instances; whatever an earlier view left
        // in it is dropped here.
        spriteEngine.clearAll();
        if (!appStarted) {
            appStarted = true;
        }
        // BikeStrike.instance must already be set when this view is constructed.
        initGame(BikeStrike.instance);
        hudLabel = new TextView(appContext);
        // As an Android colour int this is 0xFF8888FF, fully opaque.
        hudLabel.setTextColor(-7829249);
        // TextView.setTextSize(float) takes scaled pixels, while Paint.setTextSize below takes raw
        // pixels.
        hudLabel.setTextSize(24);
        // Created here but starts hidden.
        hudLabel.setVisibility(TextView.INVISIBLE);

        // scoreSender is static, so each construction replaces any earlier manager.
        scoreSender = new com.peldavex.sendscore.GameServiceManager(
                BikeStrike.instance, "APP_ID", BikeStrike.scoreReporter, uiHandler, localeHelper);

        networkAvailable = scoreSender.isNetworkAvailable();

        hudPaint = new Paint();

        hudPaint.setTextSize(14);
        hudPaint.setAntiAlias(true);
        hudPaint.setDither(true);
        // Runs last, after hudLabel, hudPaint and scoreSender are in place.
        initSurface();
    }


	static int[] bestTimes = new int[10];
	boolean surfaceReady = false;
	int frameCount = 0;
	int tickCount = 0;
	int stepCount = 0;
	int waitCount = 0;
	int loopCount = 0;
	int moveCount = 0;
	int eventCount = 0;
	boolean touchActive = false;
	int viewWidth;
	int viewHeight;
	int viewScale;

	/**
	 * Registers three touch regions shifted by the renderer offset: the left half (id 8) and right
	 * half (id 7), each 400×480, and a 100×100 box (id 9) at 10, 380.
	 */
	private void addModeSelectButtons() {
		modeSelectState = 0;
		modeChoice = -1;
		raceControlsShown = false;
		com.peldavex.Sprite node = new com.peldavex.Sprite();
		spriteEngine.reset();
		offsetX = 0;
		offsetY = 0;
		node.clear();
		node.flags = Integer.MIN_VALUE;
		node.id = 8;
		node.x = com.peldavex.SpriteRenderer.offsetX + 0;
		node.y = com.peldavex.SpriteRenderer.offsetY;
		node.width = 400;
		node.height = 480;
		spriteEngine.addSprite(node);
		node.clear();
		node.flags = Integer.MIN_VALUE;
		node.id = 7;
		node.x = com.peldavex.SpriteRenderer.offsetX + 400;
		node.y = com.peldavex.SpriteRenderer.offsetY;
		node.width = 400;
		node.height = 480;
		spriteEngine.addSprite(node);
		node.clear();
		node.flags = Integer.MIN_VALUE;
		node.id = 9;
		node.x = com.peldavex.SpriteRenderer.offsetX + 10;
		node.y = com.peldavex.SpriteRenderer.offsetY + 380;
		node.width = 100;
		node.height = 100;
		spriteEngine.addSprite(node);
		bottomBarOffset = 80;
		modePanelOffset = 450;
		backHighlight = 0;
		rightBikeState = 0;
		leftPanelState = 0;
		cellRed = 0;
		cellGreen = 0;
	}

	/**
	 * Mode select (countdown 30) on the halves that addModeSelectButtons places: bike 2 (modeChoice 1) on
	 * the left (slot 8, locked in the demo) and bike 1 on the right (slot 7), which slide in while
	 * modePanelOffset falls to 0. The colour behind each shows its state, leftPanelState for the left and
	 * rightBikeState for the right: 0 normal, 1 pressed, 2 chosen. The back button (slot 9) rises with
	 * bottomBarOffset, pressed while backHighlight is 1.
	 */
	private void drawModeSelect() {
		painter.drawSprite(SpriteCache.getImage(SpriteCache.bigImageStart + 140), 0, 0);
		int[] stateColors = {SpriteRenderer.argbColor(28, 92, 205), SpriteRenderer.argbColor(245, 150, 30),
				SpriteRenderer.argbColor(255, 225, 40)};
		int[] states = {leftPanelState, rightBikeState};
		for (int side = 0; side < 2; side++) {
			int x = side == 0 ? -modePanelOffset : 400 + modePanelOffset;
			SpriteRenderer.drawFilledRect(x + 20, 20, 360, 340, stateColors[states[side]]);
			DecodedImage bike = SpriteCache.getImage(322 - side);
			painter.drawSprite(bike, x + 200 - bike.getWidth() / 2, 190 - bike.getHeight() / 2);
			if (side == 0 && demoMode) {
				DecodedImage locked = SpriteCache.getImage(SpriteCache.bigImageStart + 168);
				painter.drawSprite(locked, x + 200 - locked.getWidth() / 2, 300);
			}
		}
		DecodedImage back = SpriteCache.getImage(300);
		painter.drawSpriteColumn(back, backHighlight, back.getWidth() / 2, back.getHeight(), 10, 380 + bottomBarOffset);
	}

	private void resetRound() {
		lobbyState = 0;
		lobbyPage = 0;
		selectedOption = 1;
		menuItemCount = 5;
		bonusFlag = 0;
		spriteEngine.reset();
		addLobbyButtons();
		selectedIndex = 1;
		selectedOption = 1;
		scaleX = 1.0F;
		airTime = -1;
		bottomBarOffset = 80;
		panelOffsetY = -400;
		bgOffsetX = -610;
	}

	private void drawLobby() {
		if (lobbyState == 30) {
			DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart + 140);
			painter.drawSprite(background, 0, 0);
			drawSlideStrip(0, 0);
			DecodedImage header = SpriteCache.getImage(player.bikeType + 321 - 1);
			painter.drawSprite(header, camX + 800 - header.getWidth(), 5);
			for (int row = 0; row < barrierY.length; row++) {
				DecodedImage rowImage;
				if (activeRow == row) {
					rowImage = SpriteCache.getImage(324);
				} else if (barrierX[row] <= 0) {
					rowImage = SpriteCache.getImage(325);
				} else {
					rowImage = SpriteCache.getImage(323);
				}
				// Row images hold five stacked frames, and each row draws its own fifth.
				int rowHeight = rowImage.getHeight() / 5;
				painter.drawSpriteCell(rowImage, 0, rowHeight * row, 160, rowHeight, garageRowX[row] + garageSlideX, garageRowY[row]);
				// Bit 7 marks a row that has been bought.
				if ((barrierY[row] & 0x80) != 0) {
					DecodedImage badge = SpriteCache.getImage(320);
					int badgeX;
					int badgeY;
					if (LocaleHelper.isChinese == 0) {
						badgeY = 30;
						badgeX = 110;
					} else {
						badgeY = 50;
						badgeX = 15;
					}
					painter.drawSpriteColumn(badge, player.bikeType - 1, badge.getWidth() / 2, badge.getHeight(), badgeX + garageRowX[row] + garageSlideX, badgeY + garageRowY[row]);
				}
			}
			DecodedImage tab = SpriteCache.getImage(326);
			int tabHeight = tab.getHeight() / 5;
			// The handler's upgradeId - 10 picks one of the five stacked tab frames.
			painter.drawSpriteCell(tab, 0, (player.rider.upgradeId - 10) * tabHeight, tab.getWidth(), tabHeight + garageSlideX, (234 - tab.getWidth() >> 1) + 565, 235);
			DecodedImage list = SpriteCache.getImage(327);
			int listHeight = list.getHeight() / 5;
			if (activeRow != -1) {
				painter.drawSpriteCell(list, 0, activeRow * listHeight, list.getWidth(), listHeight + garageSlideX, (375 - list.getWidth() >> 1) + 85, 375);
			}
			int tierRow = player.rider.upgradeId - 10;
			int tierX = camX + 623;
			DecodedImage pip = SpriteCache.getImage(329);
			for (int tier = 0; tier < 4; tier++) {
				for (int pipIndex = 0; pipIndex < GameTables.itemTable[tierRow][tier]; pipIndex++) {
					// Tiers sit 49 pixels apart, one pixel less per tier from tier 2 on: y = 285,
					// 334, 382, 430.
					painter.drawSprite(pip, pipIndex * 15 + tierX, tier * 49 + 285 - (tier >= 2 ? tier - 1 : 0));
				}
			}
			DecodedImage hint = SpriteCache.getImage(300);
			if (bottomBarOffset <= 0) {
				painter.drawSpriteColumn(hint, backButtonFrame, hint.getWidth() / 2, hint.getHeight(), 10, 480 - hint.getHeight() - 5);
			}
			return;
		}
		if (lobbyState == 35) {
			drawStageSelect();
		} else if (lobbyState == 40) {
			drawSlotSelect();
		} else {
			if (lobbyState == 50) {
				DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart
						+ 140);
				painter.drawSprite(background, 0, 0);
				int pageOffset = scrollPosition % 800;
				// The first item is page × listPageSize. For example, position 1700 with listPageSize 5
				// gives page 2 and first item 10.
				int firstRow = scrollPosition / 800 * listPageSize;
				int slotX = 0;
				int row = 0;
				while (row < 5) {
					System.out.println(new StringBuilder(String.valueOf(row
							+ firstRow)).append(",").append(listItemCount)
							.toString());
					if (row + firstRow >= listItemCount) {
						break;
					}
					// A negative entry draws nothing but still advances slotX.
					if (cellCounts[row + firstRow] >= 0) {
						if (!isUnlocked(cellCounts[row + firstRow])) {
							com.peldavex.SpriteRenderer.setColorFilter(dimFilter);
						}
						int x = slotX - pageOffset + 5 + shopSlideX;
						DecodedImage icon = SpriteCache
								.getImage(cellCounts[row + firstRow]
										+ 336);
						icon.getWidth();
						painter.drawSprite(icon, x, 25);
						DecodedImage bar = SpriteCache
								.getImage(SpriteCache.bigImageStart
										+ 174);
						painter.drawSprite(bar, x + 5, 35);
						DecodedImage stripe = SpriteCache
								.getImage(121);
						painter.drawSpriteColumn(stripe, 10, 19, 24,
								x + 95, 158);
						// The price shown comes from column 6 of the enemy row, the same value
						// updateShop deducts on purchase.
						drawDigits(x + 190, 158,
								GameTables.upgradeTable[barrierX[cellCounts[row
										+ firstRow]] - 10][6],
								5, 6);
						if ((LocaleHelper.isChinese == 0)) {
							drawCounters(cellCounts[row + firstRow], x
									+ 78 + 28, 275);
						} else {
							drawCounters(cellCounts[row + firstRow], x
									+ 78, 246);
						}
						// The bought marker takes precedence over the selected marker.
						if ((barrierY[cellCounts[row + firstRow]] & 0x80) != 0) {
							DecodedImage marker = SpriteCache
									.getImage(341);
							painter.drawSprite(marker, x, 25);
						} else if (isUnlocked(cellCounts[row + firstRow])
								&& activeItem == cellCounts[row
										+ firstRow]) {
							DecodedImage marker = SpriteCache
									.getImage(342);
							painter.drawSprite(marker, x, 25);
						}
						// Cleared after every item so the dim filter of a locked item does not
						// carry into later draws.
						com.peldavex.SpriteRenderer.setColorFilter(null);
					}
					row++;
					slotX = listSlotSpacing + slotX;
				}
				drawSlideStrip(0, 2);
				DecodedImage button = SpriteCache
						.getImage(121);
				painter.drawSpriteColumn(button, 10, 19, 24, 640, 480
						- button.getHeight() - 50 + bottomBarOffset);
				drawDigits(740, 480 - button.getHeight() - 50
						+ bottomBarOffset, player.posX, 5, 6);
				DecodedImage hint = SpriteCache.getImage(300);
				if (bottomBarOffset <= 0) {
					painter.drawSpriteColumn(hint, backButtonFrame, hint
							.getWidth() / 2, hint.getHeight(), 10,
							480 - hint.getHeight() - 5);
				}
				DecodedImage dots = SpriteCache
						.getImage(SpriteCache.bigImageStart + 173);
				for (int dot = 0; dot < scrollPageCount; dot++) {
					int active = dot == scrollPage ? 1 : 0;
					painter.drawSpriteColumn(dots, active,
							dots.getWidth() / 2, dots.getHeight(),
							(800 - dots.getWidth() >> 1)
									+ dots.getWidth() / 2 * dot + shopSlideX,
							400);
				}
				if (shopState == 29) {
					drawConfirmDialog();
				}
				if (shopState == 40) {
					drawDialog(0);
				}
				return;
			}
			DecodedImage background = SpriteCache
					.getImage(SpriteCache.bigImageStart + 140);
			painter.drawSprite(background, 0, 0);
			// Picks one of three icon variants for the current level.
			int kind = GameTables.stageThemes[levelIndex] % 3;
			DecodedImage panel = SpriteCache
					.getImage(SpriteCache.bigImageStart + 166);
			painter.drawSprite(panel, bgOffsetX + 10, -5);
			DecodedImage icon = SpriteCache
					.getImage(SpriteCache.bigImageStart + 160 + kind);
			// The icon blinks, shown for 6 of every 10 values of framesDrawn.
			if (ArraySorter.framesDrawn % 10 <= 5) {
				painter.drawSprite(icon, themeIconX[kind]
						+ bgOffsetX, themeIconY[kind]);
			}
			drawLevelCard(kind, levelIndex, bgOffsetX + 230);
			drawSlideStrip(0, 1);
			DecodedImage button = SpriteCache
					.getImage(121);
			painter.drawSpriteColumn(button, 10, 19, 24, 640, 480
					- button.getHeight() - 50 + bottomBarOffset);
			drawDigits(740, 480 - button.getHeight() - 50
					+ bottomBarOffset, player.posX, 5, 6);
			drawMenuButtons();
			if (lobbyState == 55) {
				drawOptions();
			}
			if (lobbyState >= 60 && lobbyState <= 62) {
				drawConfirmDialog();
			}
		}
	}

	/**
	 * Returns the index (0 to 4) of the button released this frame, or -1. While a button is held,
	 * airTime becomes index - 1, so buttons 1 to 4 highlight menu rows 0 to 3. Holding button 0
	 * sets backButtonFrame to light the hint. Only the first active button in order is reported.
	 */
	private int pollPressedButton() {
		int index = 0;
		airTime = -1;
		backButtonFrame = 0;
		while (index < 5) {
			if (spriteEngine.hasPendingRelease(buttonIds[index])) {
				spriteEngine.resetSlot(buttonIds[index]);
				soundPlayer.playEffect(31);
				selectedOption = index;
				airTime = -1;
				return index;
			}
			if (!spriteEngine.isPressed(buttonIds[index])) {
				index++;
			} else {
				airTime = index - 1;
				if (index == 0) {
					backButtonFrame = 1;
				}
				return -1;
			}
		}
		return -1;
	}

	private void drawMenuButtons() {
		DecodedImage header = SpriteCache
				.getImage(SpriteCache.bigImageStart + 150);
		int headerWidth = header.getWidth();
		painter.drawSprite(header, 800 - headerWidth - 20,
				panelOffsetY + 0);
		// Group 2 reuses the frames of group 0.
		int group = lobbyPage != 2 ? lobbyPage : 0;
		for (int row = 0; row < 4; row++) {
			// The pressed look is the frame right after the normal one.
			DecodedImage button = SpriteCache
					.getImage(SpriteCache.bigImageStart
							+ buttonFrames[group][row]
							+ (airTime == row ? 1 : 0));
			painter.drawSprite(button, 800 - headerWidth - 11,
					row * 93 + panelOffsetY-23);
		}
		DecodedImage hint = SpriteCache.getImage(300);
		if ((bottomBarOffset <= 0) && (lobbyPage == 1)) {
			painter.drawSpriteColumn(hint, backButtonFrame, hint.getWidth() / 2,
					hint.getHeight(), 10, 480 - hint.getHeight() - 5);
		}
	}

	private void updateScrolling() {
		if ((listMode == 0) || (listMode == 2)) {
			int hold = 0;
			for (int slot = 0; slot < listPageSize; slot++) {
				// The item index is page × slots per page + slot. For example, listPageSize 3, page 2
				// and slot 1 give item 7. The loop stops at listItemCount, the item count.
				if (scrollPage * listPageSize + slot >= listItemCount) {
					break;
				}
				if (spriteEngine.isPressed(33)) {
					hold = 10;
				}
				// A release overrides a press: hold is 10 while held and 1 on the release frame.
				if (spriteEngine.hasPendingRelease(33)) {
					hold = 1;
				}
				if (hold > 0) {
					if (spriteEngine.isTouchInside(listSlotX + listSlotSpacing
							* slot, listSlotY, listSlotX + listSlotSpacing
							* slot + listSlotWidth, listSlotY + listSlotHeight)) {
						int index = scrollPage * listPageSize + slot;
						// touchTravel is the absolute distance between touchStartX and lastDragX. A
						// true result from onSlotTouch ends the whole update for this frame.
						if ((touchStartX > 0) && (lastDragX > 0)) {
							if (touchStartX > lastDragX) {
								touchTravel = touchStartX - lastDragX;
							} else {
								touchTravel = lastDragX - touchStartX;
							}
							if (onSlotTouch(touchTravel, index, hold)) {
								return;
							}
						}
						if ((touchStartX > 0) && (releaseX > 0)) {
							if (touchStartX > releaseX) {
								touchTravel = touchStartX - releaseX;
							} else {
								touchTravel = releaseX - touchStartX;
							}
							if (onSlotTouch(touchTravel, index, hold)) {
								return;
							}
						}
					}
				}
			}
		} else if (listMode == 1) {
			int hold;
			if (spriteEngine.isPressed(33)) {
				hold = 10;
			} else {
				hold = 0;
			}
			if (spriteEngine.hasPendingRelease(33)) {
				hold = 1;
			}
			if ((hold > 0)
					&& (spriteEngine.isTouchInside(listSlotX, listSlotY,
							listSlotX + listSlotWidth, listSlotY + listSlotHeight))) {
				if ((touchStartX > 0) && (lastDragX > 0)) {
					if (touchStartX > lastDragX) {
						touchTravel = touchStartX - lastDragX;
					} else {
						touchTravel = lastDragX - touchStartX;
					}
					if (onSlotTouch(touchTravel, scrollPage, hold)) {
						return;
					}
				}
				if ((touchStartX > 0) && (releaseX > 0)) {
					if (touchStartX > releaseX) {
						touchTravel = touchStartX - releaseX;
					} else {
						touchTravel = releaseX - touchStartX;
					}
					if (onSlotTouch(touchTravel, scrollPage, hold)) {
						return;
					}
				}
			}
		}
		if (spriteEngine.hasPendingRelease(33)) {
			releaseX = 1;
		}
		if (spriteEngine.isTouchInside(0, 0, 800, 380)) {
			if ((lastDragX > 0) && (releaseX == 0)) {
				// A drag past the last page or before the first one is damped by dividing the
				// delta by listPageSize + 1.
				if (scrollPosition >= (scrollPageCount - 1) * scrollPageWidth) {
					if ((appliedDragX - lastDragX > 0)
							&& (scrollPage == scrollPageCount - 1)) {
						scrollPosition += (appliedDragX - lastDragX)
								/ (listPageSize + 1);
					} else {
						scrollPosition += appliedDragX - lastDragX;
					}
				} else if (scrollPosition < scrollPageWidth * 1) {
					if ((appliedDragX - lastDragX < 0) && (scrollPage == 0)) {
						scrollPosition += (appliedDragX - lastDragX)
								/ (listPageSize + 1);
					} else {
						scrollPosition += appliedDragX - lastDragX;
					}
				} else {
					scrollPosition += appliedDragX - lastDragX;
				}
				// appliedDragX keeps the last applied drag position, so the next frame adds only the
				// new delta.
				appliedDragX = lastDragX;
			}
		}
		if ((appliedDragX > 0) && (releaseX > 0)) {
			// A position already on a multiple of 400 needs no snapping.
			if ((Math.abs(scrollPosition) % 800 <= 0)
					|| (Math.abs(scrollPosition) % 800 == 400)) {
				if (listMode == 0) {
					shopState = 20;
				}
			} else {
				int offset = scrollPosition % 800;
				int speed = GameTables.timings[6];
				// With dragStepX at 0, the nearer side wins: under 400 pixels into the page snaps
				// back, otherwise forward.
				int dir = dragStepX == 0 ? offset < 400 ? -1 : 1
						: dragStepX > 0 ? -1 : 1;
				int dirOverride = scrollPage <= 0 && scrollPosition < 0 ? 1
						: dir;
				// snapStep is rebuilt every frame, so the forward step is max(timings[6] -
				// timings[5], timings[5]).
				snapStep = speed
						* (scrollPage + 1 >= scrollPageCount - 1
								&& scrollPosition
										> (scrollPageCount - 1) * scrollPageWidth ? -1
								: dirOverride);
				int snapped;
				if (snapStep > 0) {
					snapStep -= GameTables.timings[5];
					if (snapStep <= GameTables.timings[5]) {
						snapStep = GameTables.timings[5];
					}
					int cell;
					// A negative position counts as cell -1, so the forward snap lands on 0.
					if (scrollPosition < 0) {
						cell = -1;
					} else {
						cell = scrollPosition / scrollPageWidth;
					}
					scrollPosition += snapStep;
					if (scrollPosition >= (cell + 1) * scrollPageWidth) {
						cell++;
						scrollPosition = cell * scrollPageWidth;
						scrollPage = scrollPosition / scrollPageWidth;
						snapped = 1;
					} else {
						snapped = 0;
					}
				} else {
					snapStep += GameTables.timings[5];
					if (snapStep >= -GameTables.timings[5]) {
						snapStep = -GameTables.timings[5];
					}
					int cell = scrollPosition / scrollPageWidth;
					scrollPosition += snapStep;
					if (scrollPosition <= scrollPageWidth * cell) {
						scrollPosition = cell * scrollPageWidth;
						scrollPage = scrollPosition / scrollPageWidth;
						snapped = 1;
					} else {
						snapped = 0;
					}
				}
				// Snapping clears all drag state so the next touch starts fresh.
				if (snapped != 0) {
					touchStartX = 0;
					dragStepX = 0;
					releaseX = 0;
					lastDragX = 0;
					appliedDragX = 0;
					if (listMode == 0) {
						shopState = 20;
					}
				}
			}
		}
	}

	private boolean updateShop() {
		switch (shopState) {
		case 0:
			fadeTimer = 2;
			shopState = 3;
			break;
		case 3:
			if (!consumeDelay()) {
				shopState = 5;
			}
			break;
		case 5:
			// shopSlideX moves with bottomBarOffset and is forced to 0 when bottomBarOffset reaches 0, whatever
			// slideStep is.
			bottomBarOffset -= slideStep;
			shopSlideX -= 200;
			if (bottomBarOffset <= 0) {
				shopSlideX = 0;
				bottomBarOffset = 0;
				shopState = 10;
			}
			break;
		case 10:
			activeItem = -1;
			shopState = 20;
			break;
		case 11:
			// Starting from 1.0, this reaches the 1.3 clamp after four frames (1.08, 1.16, 1.24,
			// 1.32).
			scaleY += 0.08F;
			if (scaleY >= 1.3F) {
				shopState = 80;
				scaleY = 1.3F;
			}
			break;
		case 20:
			activeItem = -1;
			updateScrolling();
			backButtonFrame = 0;
			if (backPressed) {
				shopState = 11;
				backPressed = false;
			}
			if (spriteEngine.isPressed(10)) {
				backButtonFrame = 1;
			}
			if (spriteEngine.hasPendingRelease(10)) {
				backButtonFrame = 0;
				shopState = 11;
				scaleY = 1.0F;
				soundPlayer.playEffect(33);
			}
			break;
		case 22:
			shopState = 20;
			break;
		case 29:
			if (updateResultSlideIn()) {
				shopState = 32;
				pulseScale = 1.0F;
				if (confirmResult == 0) {
					soundPlayer.playEffect(11);
				} else {
					soundPlayer.playEffect(33);
				}
			}
			break;
		case 32:
			// The purchase applies only when confirmResult is 0. The price in column 6 of enemy row
			// barrierX[item] - 10 is taken from posX, and bit 7 marks the row bought. activeItem
			// must be a valid index and barrierX[item] at least 10 here.
			if (confirmResult == 0) {
				soundPlayer.playEffect(21);
				int item = activeItem;
				player.posX -= GameTables.upgradeTable[barrierX[item] - 10][6];
				barrierY[item] |= 0x80;
				int enemyIndex = barrierX[item] - 10;
				player.ownedItems[enemyIndex] = barrierX[item];
			}
			pulseScale = 1.0F;
			addShopButtons();
			shopState = 10;
			break;
		case 40:
			if (!consumeDelay()) {
				shopState = 10;
			}
			break;
		case 80:
			shopSlideX += 200;
			bottomBarOffset += slideStep;
			// Returns true only once bottomBarOffset is back at 80, the value addModeSelectButtons and resetRound
			// start from.
			if (bottomBarOffset >= 80) {
				shopSlideX = 800;
				bottomBarOffset = 80;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * This is computed once, at construction, from the initial frameRate: 150 * 12 / 100 = 18.
	 * Changing frameRate later leaves it unchanged.
	 */
	final int scaledRate = frameRate * 12 / 100;
	// Returns the first value stored under BEST_TIME, or 0 if none is stored.
	private static int loadBestTimes() {
		try {
			byte[] buffer = new byte[256];
			if (SpriteEngine.initFile("BEST_TIME")) {
				SpriteEngine.loadFromFile(buffer, buffer.length);
				int result = SpriteEngine.readInt(buffer, 0);
				int offset = 0 + 4;
				// Ten ints follow the first one, at bytes 4 to 43. If a read throws midway, the
				// entries already read are kept.
				for (int slot = 0; slot < bestTimes.length; slot++) {
					bestTimes[slot] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}
				return result;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// Advances the save/load screen one animation frame.
	// Returns true when the transition is complete.
	private boolean updateSaveSlots() {
		// The character labels below are ordinary int case values ('#' 35, '(' 40, ')' 41, '*' 42,
		// '+' 43, '2' 50, '3' 51, '<' 60, 'P' 80, 'Z' 90, 'd' 100, 'n' 110), so assignments such
		// as saveSlotState = 40 or saveSlotState = 80 land on them.
		switch (saveSlotState) {
		case 0:
			// Every slot gets a fresh PlayerRecord, so later reads of saveSlots never see null.
			for (int slot = 0; slot < saveSlots.length; slot++) {
				saveSlots[slot] = null;
				saveSlots[slot] = new PlayerRecord();
			}
			for (int slot = 0; slot < saveSlotHighlights.length; slot++) {
				saveSlotHighlights[slot] = 0;
			}
			// Slot 0 shows highlighted by default while saveSlotChoice stays -1, so nothing counts
			// as chosen until a slot is touched.
			saveSlotHighlights[0] = 1;
			cellPosZ = 0;
			hitCount = -1;
			this.saveSlotChoice = -1;
			cellRadius = -1;
			cellPosX = 0;
			saveSlotState = 10;
			break;
		case 5:
			saveSlotState = 6;
			break;
		case 6:
			saveSlotState = 0;
			break;
		case 10:
			saveSlotState = 11;
			break;
		case 11: {
			for (int axis = 0; axis < 3; axis++) {
				saveSlotFilled[axis] = loadSlot(axis);
			}
			// The slots start off screen to the left, staggered 0, 64 and 96 pixels beyond the
			// content width.
			saveSlotOffsetX[0] = -com.peldavex.SpriteRenderer.contentWidth;
			saveSlotOffsetX[1] = -com.peldavex.SpriteRenderer.contentWidth - 64;
			saveSlotOffsetX[2] = -com.peldavex.SpriteRenderer.contentWidth - 96;
			saveSlotOffsetY[2] = 0;
			saveSlotOffsetY[1] = 0;
			saveSlotOffsetY[0] = 0;
			saveSlotState = 20;
			break;
		}
		case 20:
			bottomBarOffset -= slideStep;
			if (bottomBarOffset <= 0) {
				bottomBarOffset = 0;
				saveSlotState = 21;
			}
			break;
		case 21:
			// From 800 this takes four frames to reach 0. 'P' runs the same steps in reverse.
			saveSlotsSlideX -= 200;
			if (saveSlotsSlideX <= 0) {
				saveSlotsSlideX = 0;
				saveSlotState = 30;
			}
			break;
		case 30:
			backButtonFrame = 0;
			if (spriteEngine.isPressed(10)) {
				backButtonFrame = 1;
			}
			// A release wins over back and slot input, because the break leaves the switch before
			// they are checked.
			if (spriteEngine.hasPendingRelease(10)) {
				saveSlotState = 33;
				backButtonFrame = 0;
				scaleY = 1.0F;
				confirmResult = -1;
				soundPlayer.playEffect(33);
				break;
			}
			if (backPressed) {
				saveSlotState = 33;
				backPressed = false;
			}
			for (int slot = 0; slot < 3; slot++) {
				if (spriteEngine.isPressed(menuButtonIds[slot])) {
					saveSlotHighlights[slot] = 1;
					// Pressing a slot clears the other two, so at most one stays highlighted.
					saveSlotHighlights[(slot + 1) % 3] = 0;
					saveSlotHighlights[(slot + 2) % 3] = 0;
					this.saveSlotChoice = slot;
				}
				if (spriteEngine.hasPendingRelease(menuButtonIds[slot])) {
					saveSlotHighlights[slot] = 1;
					saveSlotState = 31;
					scaleX = 1.0F;
					soundPlayer.playEffect(26);
					break;
				}
			}
			break;
		case 31:
			scaleX += 0.05F;
			if (scaleX >= 1.1F) {
				scaleX = 1.0F;
				saveSlotState = 32;
			}
			break;
		case 32:
			// A locked state proceeds without checking the chosen slot. Otherwise only a slot
			// whose saveSlotFilled value is above 0 advances.
			if (saveMode) {
				resetResultPanel();
				saveSlotState = 40;
			} else if (this.saveSlotChoice != -1) {
				if (saveSlotFilled[this.saveSlotChoice] > 0) {
					resetResultPanel();
					saveSlotState = 40;
				} else {
					saveSlotState = 30;
					scaleX = 1.0F;
				}
			} else {
				saveSlotState = 30;
				scaleX = 1.0F;
			}
			break;
		case 33:
			scaleY += 0.08F;
			if (scaleY >= 1.3F) {
				scaleY = 1.3F;
				panelOffsetY = -400;
				saveSlotState = 80;
			}
			break;
		case '#':
			panelOffsetY += 100;
			if (panelOffsetY >= 0) {
				return true;
			}
			break;
		case '(':
			if (updateResultSlideIn()) {
				saveSlotState = 41;
			}
			break;
		case ')':
			pulseScale += 0.08F;
			if (pulseScale >= 1.4F) {
				pulseScale = 1.0F;
				saveSlotState = 42;
			}
			break;
		case '*':
			// The steps run 0, -81, -162, -243, then clamp at -321, so four frames. With
			// confirmResult 0 the state goes to '2' instead of 30.
			dialogOffset -= 81;
			if (dialogOffset <= -321) {
				dialogOffset = -321;
				saveSlotState = 30;
				addSaveSlotButtons();
				if (confirmResult == 0) {
					saveSlotState = 50;
				}
			}
			break;
		case '+':
			dialogOffset += 81;
			if (dialogOffset >= 0) {
				dialogOffset = 0;
				saveSlotState = 40;
			}
			break;
		case '2': {
			// saveSlotChoice indexes saveSlotFilled before saveMode is tested, so it must be 0 to 2
			// whenever this state runs.
			if ((saveSlotFilled[this.saveSlotChoice] == 0) && (!saveMode)) {
				com.peldavex.FrameTimer.startTimer();
				saveSlotState = 60;
			} else if (saveMode) {
				saveSlotState = 51;
			} else {
				loadSlot(this.saveSlotChoice);
				saveSlotState = 80;
			}
			break;
		}
		case '3': {
			int slotNumber = this.saveSlotChoice;
			try {
				byte[] buffer = new byte[256];
				SpriteEngine.initFile(new StringBuilder(String.valueOf("save_bs"))
								.append(slotNumber).toString());
				// Offset 0 is first written as 0 and replaced with the final byte count once the
				// size is known.
				SpriteEngine.writeInt(0, buffer, 0);
				SpriteEngine.writeInt(levelIndex, buffer, 4);
				SpriteEngine.writeInt(player.posX, buffer, 8);
				SpriteEngine.writeInt(player.equippedItem, buffer, 12);
				SpriteEngine.writeInt(player.bikeType, buffer, 16);
				// The fixed header is five ints (length, levelIndex, posX, equippedItem, bikeType), so
				// stageTimes start at byte 20 and flags follow them.
				int offset = 0 + 4 + 4 + 4 + 4 + 4;
				for (int sample = 0; sample < player.stageTimes.length; sample++) {
					SpriteEngine.writeInt(player.stageTimes[sample], buffer, offset);
					offset += 4;
				}
				for (int flag = 0; flag < player.ownedItems.length; flag++) {
					SpriteEngine.writeInt(player.ownedItems[flag], buffer, offset);
					offset += 4;
				}
				// The record is written only if it fits the 256-byte buffer: 20 + 4 × (stageTimes +
				// flags) must stay below 256, so at most 58 entries together. Otherwise nothing is
				// saved and the state still moves on to 'P'.
				if (offset < buffer.length) {
					SpriteEngine.writeInt(offset, buffer, 0);
					SpriteEngine.saveToFile(buffer, offset);
				}
			} catch (Exception e) {
			}
			saveSlotState = 80;
			break;
		}
		case '<':
			if (!com.peldavex.FrameTimer.updateTimer()) {
				saveSlotState = 80;
			}
			break;
		case 'P':
			saveSlotsSlideX += 200;
			if (saveSlotsSlideX >= 800) {
				saveSlotsSlideX = 800;
				saveSlotState = 90;
			}
			break;
		case 'Z':
			bottomBarOffset += slideStep;
			panelOffsetY += 100;
			if (bottomBarOffset >= 80) {
				bottomBarOffset = 80;
				panelOffsetY = 0;
				saveSlotState = 100;
			}
			break;
		case 'd':
			if (saveMode) {
				return true;
			}
			if (this.saveSlotChoice != -1) {
				if ((confirmResult == 0) && (saveSlotFilled[this.saveSlotChoice] != 0)) {
					PlayerRecord state = saveSlots[this.saveSlotChoice];
					player.rider = null;
					player.bikeType = state.bikeType;
					player.equippedItem = state.equippedItem;
					for (int sample = 0; sample < state.stageTimes.length; sample++) {
						player.stageTimes[sample] = state.stageTimes[sample];
					}
					for (int flag = 0; flag < state.ownedItems.length; flag++) {
						player.ownedItems[flag] = state.ownedItems[flag];
					}
					player.posX = state.posX;
					// The saved slot keeps the level index in its savedLevel field.
					levelIndex = state.savedLevel;
					saveSlotState = 110;
				} else {
					return true;
				}
			} else {
				return true;
			}
			break;
		case 'n':
			loadLevel(0);
			resetRound();
			countdown = 100;
			break;
		}
		return false;
	}



	static boolean showDialog;
	public static String deviceID = null;
	public static boolean ISDEMO = false;
	static int rewardTimer = 0;
	static int newGameState = 0;
	static int newGameTimer = 0;
	static int newGameTarget = 0;
	static int flashPhase = 0;
	static int unlockedStages = 1;
	int delayTimer;
	int aniStep = 0;
	int aniCount = 0;
	int shopPage;
	int scrollTarget;
	int currentPage;
	int pageCount;
	int touchStartY;
	int touchLastX;
	int touchLastY;
	int dragDistance;
	int scrollVelocity;
	int slotCursor;
	int lastSlot;
	int menuTimer;
	int blinkTimer;
	int hintTimer;
	float zoom;
	int stageScroll;
	int buttonFrame;
	int panelOffset;
	int panelSpeed;
	RiderState currentRecord;
	float[][] LockCarScore;
	boolean boardChanged;
	int stageTotal;
	int cardSpacing;
	int slotMenuState;
	boolean hasSaveData;
	int selectedSlot;
	int[] slotUsed;
	RiderState[] committedState;
	int slotScroll;
	int stageMenuState;
	int stageOffset;
	int confirmState;
	int confirmResult;
	int rightHighlight;
	int leftHighlight;
	boolean pricesLoaded;
	int buyState;
	int buyResult;
	String tipsInfo;
	int gameTicks;
	float titleScale;
	int[][] startPoint = new int[180][];
	int[][] endPoint = new int[180][];
	int[][] leftMoveLineStartPointX = new int[180][];
	int[][] leftMoveLineStartPointY = new int[180][];
	int[][] rightMoveLineStartPointX = new int[180][];
	int[][] rightMoveLineStartPointY = new int[180][];
	int[][] leftMoveLineCenterPointY = new int[180][];
	int[][] rightMoveLineCentorPointY = new int[180][];

	// Draws the three save slots with their bike, stage, score and total time.
	private void drawSlotSelect() {
		DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart + 140);
		painter.drawSprite(background, 0, 0);
		DecodedImage faces = SpriteCache.getImage(126);
		for (int slot = 0; slot < 3; slot++) {
			PlayerRecord record = saveSlots[slot];
			DecodedImage frame;
			if (saveSlotChoice == slot) {
				frame = SpriteCache.getImage(SpriteCache.bigImageStart + 142);
			} else {
				frame = SpriteCache.getImage(SpriteCache.bigImageStart + 141);
			}
			// Slots are 240 pixels apart, shifted left by saveSlotsSlideX. The frame sheet holds three
			// frames side by side, and each slot draws its own.
			int x = slot * 240 + 80 - saveSlotsSlideX;
			int y = 480 - frame.getHeight() - 30;
			painter.drawSpriteColumn(frame, slot, frame.getWidth() / 3, frame.getHeight(), x, y);
			int faceW = faces.getWidth() / 3;
			int faceH = faces.getHeight();
			if (saveSlotFilled[slot] != 0) {
				painter.drawSpriteColumn(faces, record.bikeType, faceW, faceH, x + 20 + 40, y + 180);
				DecodedImage stageNames = SpriteCache.getImage(25);
				int nameW = stageNames.getWidth();
				int nameH = stageNames.getHeight() / 9;
				// The stage-name strip has nine rows, one per stage, so record.savedLevel must be 0 to
				// 8.
				painter.drawSpriteCell(stageNames, 0, nameH * record.savedLevel, nameW, nameH, x + 20 + (128 - nameW) / 2, y + 180 + 20 + 15);
				DecodedImage themes = SpriteCache.getImage(24);
				int themeW = themes.getWidth();
				int themeH = themes.getHeight() / 3;
				painter.drawSpriteCell(themes, 0, GameTables.stageThemes[record.savedLevel] % 3 * themeH, themeW, themeH, x + 20 + (128 - themeW) / 2, y + 200 + 15 + 20);
				DecodedImage scoreDigits = SpriteCache.getImage(121);
				painter.drawSpriteColumn(scoreDigits, 10, 19, 24, x + 20 + 7, y + 300);
				drawNumber(x + 12 + 20 + 90, y + 300, record.posX, 4, 6);
				int totalTime = 0;
				for (int stage = 0; stage < 9; stage++) {
					totalTime += record.stageTimes[stage];
				}
				int timeX = x + 38;
				int timeY = y + 275;
				// 20 ticks per second
				int seconds = totalTime / 20;
				DecodedImage timeDigits = SpriteCache.getImage(14);
				// Example: 2450 ticks is 122 seconds, shown as 2, 02 and 10. The last field is
				// leftover ticks (0 to 19), not hundredths.
				drawNumber(timeX, timeY, seconds / 60, 23, 2);
				drawNumber(timeX + 34, timeY, seconds % 60, 23, 2);
				drawNumber(timeX + 68, timeY, totalTime % 20, 23, 2);
				int digitW = timeDigits.getWidth() / 11;
				int digitH = timeDigits.getHeight();
				painter.drawSpriteColumn(timeDigits, 10, digitW, digitH, timeX + 22, timeY);
				painter.drawSpriteColumn(timeDigits, 10, digitW, digitH, timeX + 68 - 11, timeY);
			} else {
				painter.drawSpriteColumn(faces, 0, faceW, faceH, x + 20 + 42, y + 240);
			}
		}
		// The confirm dialog overlays the slots only in states 40 to 43.
		if (saveSlotState >= 40 && saveSlotState <= 43) {
			drawConfirmDialog();
		}
		if (saveMode) {
			drawSlideStrip(1, 1);
		} else {
			drawSlideStrip(1, 2);
		}
		DecodedImage backButton = SpriteCache.getImage(300);
		if (bottomBarOffset <= 0) {
			// The back button sheet has two frames, with frame 1 while held. It stays hidden until
			// the panel is fully in.
			painter.drawSpriteColumn(backButton, backButtonFrame, backButton.getWidth() / 2, backButton.getHeight(), 10, 480 - backButton.getHeight() - 5);
		}
	}

	// Stage-select state machine; returns true once the screen is finished.
	private boolean updateStageSelect() {
		switch (stageMenuState) {
			case 0:
				stageMenuState = 5;
				soundPlayer.playMusic(6, true);
				listItemCount = 9;
				selectedOption = -1;
				break;
			case 5:
				// Panel and cards slide in together, and both snap to exactly 0.
				bottomBarOffset -= slideStep;
				stageOffset -= 200;
				if (bottomBarOffset <= 0) {
					stageOffset = 0;
					bottomBarOffset = 0;
					stageMenuState = 10;
				}
				break;
			case 10:
				updateScrolling();
				if (spriteEngine.hasPendingRelease(10)) {
					backButtonFrame = 0;
					stageMenuState = 40;
					soundPlayer.playEffect(33);
				}
				if (spriteEngine.isPressed(10)) {
					backButtonFrame = 1;
				}
				// backPressed is cleared so one press is handled once.
				if (backPressed) {
					stageMenuState = 40;
					backPressed = false;
				}
				break;
			case 20:
				if (!consumeDelay() && !showDialog && spriteEngine.hasPendingRelease(7)) {
					stageMenuState = 25;
					scaleX = 1.0F;
					soundPlayer.playEffect(31);
				}
				break;
			case 30:
				scaleX += 0.05F;
				if (scaleX >= 1.1F) {
					scaleX = 1.0F;
					if (stageMenuState == 30) {
						stageMenuState = 80;
						break;
					}
					return true;
				}
				break;
			case 40:
				bottomBarOffset += slideStep;
				stageOffset += 200;
				// Leaving does not change stageMenuState. The exit is signalled through
				// newGameState = 30.
				if (bottomBarOffset >= 80) {
					resetLevel();
					addModeSelectButtons();
					countdown = 30;
				}
				break;
			case 50:
				if (!consumeDelay()) {
					stageMenuState = 10;
				}
				break;
			case 80:
				// Ten ticks of pause come before a 16-step fade. True is returned only once the
				// fade is done.
				fadeTimer = 10;
				stageMenuState = 90;
				break;
			case 90:
				if (!consumeDelay()) {
					transition.start(16);
					stageMenuState = 100;
				}
				break;
			case 100:
				if (transition.isDone()) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void drawStageSelect() {
		DecodedImage background = SpriteCache.getImage(SpriteCache.bigImageStart + 140);
		painter.drawSprite(background, 0, 0);
		// Example: listSlotSpacing 200 and scrollPosition 450 give firstCard 2, remainder 50 and six
		// candidate cards. The stage index is card + firstCard - 1, so one card left of the first
		// full one is drawn as well.
		int scrollRemainder = scrollPosition % listSlotSpacing;
		int firstCard = scrollPosition / listSlotSpacing;
		int visibleCards = 800 / listSlotSpacing + 2;
		int offset = 0;
		int card = 0;
		while (card < visibleCards) {
			// Only stages 0 to 8 are drawn.
			if (card + firstCard - 1 >= 0 && card + firstCard <= 9) {
				int cardX = offset + 212 - scrollRemainder - listSlotSpacing + stageOffset;
				drawLevelCard(GameTables.stageThemes[card + firstCard - 1] % 3, card + firstCard - 1, cardX);
				// Stages at or above unlockedLevels are shown locked.
				if (card + firstCard - 1 >= unlockedLevels) {
					DecodedImage lock = SpriteCache.getImage(SpriteCache.bigImageStart + 168);
					painter.drawSprite(lock, cardX + 11, 114);
				}
				if (selectedOption == card + firstCard - 1 && stageMenuState < 30) {
					DecodedImage cursor = SpriteCache.getImage(SpriteCache.bigImageStart + 167);
					cardX += 3;
					painter.drawSprite(cursor, cardX, 11);
				}
			}
			card++;
			offset += listSlotSpacing;
		}
		DecodedImage dots = SpriteCache.getImage(SpriteCache.bigImageStart + 173);
		int dotW = dots.getWidth() / 2;
		int dotH = dots.getHeight();
		if (bottomBarOffset <= 0) {
			for (int page = 0; page < scrollPageCount; page++) {
				int dotFrame = page == scrollPage ? 1 : 0;
				// >> binds looser than -, so this is (800 - scrollPageCount * dotW) / 2, which centres
				// the dot row.
				painter.drawSpriteColumn(dots, dotFrame, dotW, dotH, (800 - scrollPageCount * dotW >> 1) + page * dotW, 400);
			}
		}
		drawSlideStrip(1, 3);
		DecodedImage backButton = SpriteCache.getImage(300);
		if (bottomBarOffset <= 0) {
			painter.drawSpriteColumn(backButton, backButtonFrame, backButton.getWidth() / 2, backButton.getHeight(), 10, 480 - backButton.getHeight() - 5);
		}
		if (stageMenuState == 50) {
			drawDialog(1);
		}
	}

	private void clearEffects() {
		// All 64 slots are cleared whatever effectCount says, and owner links are dropped.
		for (int i = 63; i >= 0; i--) {
			if (effects[i] != null) {
				effects[i].target = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	// Advances every live effect by one tick, then removes the expired ones.
	private void updateEffects() {
		if (effectCount > 0) {
			// Walks downward so every live effect gets exactly one tick. Removal waits for the
			// loop below, so indices stay stable here.
			for (int i = effectCount - 1; i >= 0; i--) {
				Effect effect = effects[i];
				effect.life--;
				int type = effects[i].flags & 0xf;
				if (effect.life > 0) {
					switch (type) {
						case 1:
							if (effect.target != null && (effect.target.status & 1) != 0) {
								effect.life = -1;
							}
							if ((effect.flags & 0x100) != 0) {
								if ((effect.target.flags & 0x800000) == 0) {
									// anchorPercent is a percentage of the target's height; 50 on
									// a 40-pixel target puts the effect 20 pixels below target.y.
									int heightOffset = effect.target.anchorPercent * effect.target.getHeight() / 100;
									effect.x = effect.target.screenX;
									effect.y = heightOffset + effect.target.screenY;
									if ((effect.flags & 0x8000) != 0) {
										effect.x -= 16;
										effect.y -= effect.target.getHeight() * 64 / 100;
									}
								} else {
									effect.flags |= 0x400;
								}
							}
							if ((effect.flags & 0x2000) != 0 && (effect.target.flags & 8) == 0) {
								effect.life = -1;
							}
							if ((effect.flags & 0x800) != 0 && (effect.target.flags & 2) == 0) {
								effect.life = -1;
							}
							if (effect.target != null && (effect.target.flags & 0x800) != 0) {
								effect.life = -1;
							}
							break;
						case 3:
							// Undoes the decrement at the top, so this type never expires by age
							// and lasts until cleared.
							effect.life++;
							if (effect.delay > 0) {
								effect.delay--;
								break;
							}
							effect.y += effect.velY;
							// velX serves as a mode here: 0 falls until past targetY, -1 moves
							// down, -2 moves up, and targetX holds the next turning height. With
							// targetY 100 the effect settles into a bob between 97 and 103.
							if (effect.velX == -1) {
								if (effect.y > effect.targetX) {
									effect.y = effect.targetX;
									effect.velX = -2;
									effect.velY = -1;
									effect.targetX = (short) (effect.targetY - 3);
								}
							} else if (effect.velX == -2 && effect.y < effect.targetX) {
								effect.y = effect.targetX;
								effect.velX = -1;
								effect.velY = 1;
								effect.targetX = (short) (effect.targetY + 3);
							}
							if (effect.targetY > 0 && effect.velX == 0 && effect.y > effect.targetY) {
								effect.velX = -2;
								effect.velY = -1;
								effect.y = effect.targetY;
								effect.targetX = (short) (effect.targetY - 3);
							}
							break;
						case 4:
							effect.velY++;
							// Rise speed grows by one per tick up to 4. The effect dies once it
							// climbs above targetY.
							if (effect.velY > 4) {
								effect.velY = 4;
							}
							effect.y -= effect.velY;
							if (effect.y < effect.targetY) {
								effect.life = -1;
							}
							// Copies the target's 0x800000 state into 0x400: the bit is cleared
							// while x follows the target and set while it doesn't.
							if ((effect.flags & 0x100) != 0) {
								if ((effect.target.flags & 0x800000) == 0) {
									effect.x = effect.target.screenX;
									effect.flags &= ~0x400;
									break;
								}
								effect.flags |= 0x400;
							}
							break;
						case 6:
							if ((effect.flags & 0x20000) != 0) {
								effect.fallSpeed += 2;
								effect.fallOffset += effect.fallSpeed;
							}
							// positions are kept in hundredths
							effect.fixedX += effect.velX;
							if (effect.velX >= 0) {
								if (effect.fixedX > effect.targetX * 100) {
									effect.fixedX = effect.targetX * 100;
								}
							} else if (effect.fixedX < effect.targetX * 100) {
								effect.fixedX = effect.targetX * 100;
							}
							effect.fixedY += effect.velY;
							if (effect.velY >= 0) {
								if (effect.fixedY > effect.targetY * 100) {
									effect.fixedY = effect.targetY * 100;
								}
							} else if (effect.fixedY < effect.targetY * 100) {
								effect.fixedY = effect.targetY * 100;
							}
							effect.x = effect.fixedX / 100;
							effect.y = effect.fixedY / 100;
							// The fall offset is added after the clamp, so it shifts the drawn y
							// but never enters the arrival test below.
							effect.y += effect.fallOffset;
							// Arrival needs both axes exactly on target. A positive reward is
							// copied into the current record before the effect dies.
							if (effect.fixedX == effect.targetX * 100 && effect.fixedY == effect.targetY * 100) {
								if (effect.rewardAmount > 0) {
									player.rider.reward.amount = effect.rewardAmount;
									player.rider.reward.type = effect.rewardType;
									bonusSpawned = 0;
								}
								effect.life = -1;
							}
							break;
						default:
							break;
					}
				}
			}
			// Dead entries are swap-removed: the last live entry moves into the gap, and i steps
			// back so the moved entry is tested too. Effect order is not kept. Any entry with life
			// 0 or below is removed, including those set to -1 above.
			for (int i = 0; i < effectCount; i++) {
				if (this.effects[i].life <= 0) {
					this.effects[i].target = null;
					this.effects[i] = null;
					int last = effectCount - 1;
					this.effects[i] = this.effects[last];
					i--;
					effectCount--;
				}
			}
		}
	}

	private void resetResultPanel() {
		confirmState = 0;
		confirmResult = -1;
		dialogOffset = -321;
		leftHighlight = 0;
		rightHighlight = 0;
		addConfirmButtons();
	}

	// Yes/no dialog state machine; returns true once the dialog has slid out.
	private boolean updateResultSlideIn() {
		switch (confirmState) {
			case 0:
				rightHighlight = 0;
				leftHighlight = 0;
				confirmResult = -1;
				confirmState = 10;
				break;
			case 10:
				// Slides from -321 to 0 in 81-pixel steps: -240, -159, -78, then 3, which is
				// clamped to 0. That is four ticks, and sliding out takes four as well.
				dialogOffset += 81;
				if (dialogOffset >= 0) {
					dialogOffset = 0;
					confirmState = 20;
				}
				break;
			case 20:
				if (spriteEngine.isPressed(8)) {
					leftHighlight = 1;
					rightHighlight = 0;
				}
				if (spriteEngine.isPressed(7)) {
					leftHighlight = 0;
					rightHighlight = 1;
				}
				// The left button (8) and back give 1, and the right button (7) gives 0. If both
				// are clicked in one tick, 7 wins because it is checked later.
				if (spriteEngine.hasPendingRelease(8)) {
					soundPlayer.playEffect(30);
					leftHighlight = 1;
					rightHighlight = 0;
					confirmResult = 1;
					confirmState = 80;
				}
				if (spriteEngine.hasPendingRelease(7)) {
					soundPlayer.playEffect(30);
					leftHighlight = 0;
					rightHighlight = 1;
					confirmResult = 0;
					confirmState = 80;
				}
				if (backPressed) {
					soundPlayer.playEffect(30);
					leftHighlight = 1;
					rightHighlight = 0;
					confirmResult = 1;
					confirmState = 80;
					backPressed = false;
				}
				break;
			case 80:
				dialogOffset -= 81;
				if (dialogOffset <= -321) {
					dialogOffset = -321;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void drawConfirmDialog() {
		DecodedImage panel = SpriteCache.getImage(32);
		// By the same precedence, (800 - width) / 2 centres the panel.
		int x = 800 - panel.getWidth() >> 1;
		int y = dialogOffset + 0;
		int panelW = panel.getWidth();
		panel.getHeight();
		// Dimming uses alpha 200. Alpha goes back to 255 before the panel so the panel draws
		// opaque.
		SpriteRenderer.setAlpha(200);
		fillScreenBlack();
		SpriteRenderer.setAlpha(255);
		painter.drawSprite(panel, x, y);
		DecodedImage message = SpriteCache.getImage(34);
		painter.drawSprite(message, (panel.getWidth() - message.getWidth() >> 1) + x + 15, y + 150);
		DecodedImage buttons = SpriteCache.getImage(33);
		// The button sheet is a 2 by 2 grid: the left button uses the bottom row, the right button
		// the top row, and the highlight picks the column.
		painter.drawSpriteCell(buttons, leftHighlight * buttons.getWidth() / 2, buttons.getHeight() / 2, buttons.getWidth() / 2, buttons.getHeight() / 2, x + 50, y + 215);
		painter.drawSpriteCell(buttons, rightHighlight * buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight() / 2, x + panelW - 35 - buttons.getWidth() / 2, y + 215);
	}

	// Marks the shop items of the first page that are already owned.
	private void refreshItemAvailability() {
		shopPage = 0;
		// The count comes from itemIds, but ids and types come from itemPrices and itemTypes,
		// so the three rows must match in length. Only type-1 items with a positive count are
		// marked.
		int length = itemIds[shopPage].length;
		itemAvailable = new int[length];
		for (int i = 0; i < length; i++) {
			int itemId = itemPrices[shopPage][i];
			if (itemTypes[shopPage][i] == 1 && scoreStore.getRecordValue(itemId) > 0) {
				itemAvailable[i] = 1;
			}
		}
	}

	private void showWaiting() {
		// Posts to the UI handler; the waiting display changes only when the handler's thread
		// processes the message.
		uiHandler.sendEmptyMessage(8);
	}

	private void hideWaiting() {
		uiHandler.sendEmptyMessage(11);
	}

	private void openShopDialog() {
		buyState = 0;
		buyResult = -1;
		dialogOffset = -321;
		leftHighlight = 0;
		rightHighlight = 0;
		addConfirmButtons();
		showWaiting();
		// Prices are fetched once per instance. A price containing "Fail" keeps the old value. Any
		// other non-numeric text makes Float.parseFloat throw NumberFormatException.
		if (!pricesLoaded) {
			pricesLoaded = true;
			for (int group = 0; group < itemIds.length; group++) {
				int length = itemIds[group].length;
				for (int item = 0; item < length; item++) {
					String price = scoreStore.queryPrice(itemPrices[group][item]);
					if (price.indexOf("Fail") == -1) {
						itemScores[group][item] = Float.parseFloat(price);
					}
				}
			}
		}
		refreshItemAvailability();
		hideWaiting();
	}

	// Purchase dialog state machine; returns true once the dialog has slid out.
	private boolean updatePurchaseFlow() {
		switch (buyState) {
			case 0:
				rightHighlight = 0;
				leftHighlight = 0;
				buyResult = -1;
				buyState = 10;
				break;
			case 10:
				dialogOffset += 81;
				if (dialogOffset >= 0) {
					dialogOffset = 0;
					buyState = 20;
				}
				break;
			case 20:
				// Highlights are cleared every tick, so here they show only while a button is
				// held.
				leftHighlight = 0;
				rightHighlight = 0;
				if (spriteEngine.isPressed(8)) {
					leftHighlight = 1;
					rightHighlight = 0;
				}
				if (spriteEngine.isPressed(7)) {
					leftHighlight = 0;
					rightHighlight = 1;
				}
				if (spriteEngine.hasPendingRelease(8)) {
					soundPlayer.playEffect(30);
					leftHighlight = 1;
					rightHighlight = 0;
					buyResult = 1;
					buyState = 80;
				}
				if (backPressed) {
					soundPlayer.playEffect(30);
					leftHighlight = 1;
					rightHighlight = 0;
					buyResult = 1;
					buyState = 80;
					backPressed = false;
				}
				if (spriteEngine.hasPendingRelease(7)) {
					soundPlayer.playEffect(30);
					leftHighlight = 0;
					rightHighlight = 1;
					buyResult = 0;
					buyState = 30;
					// Only the first item of page 0 is bought here.
					int itemId = itemPrices[0][0];
					String sku = itemNames[0][0];
					showWaiting();
					scoreStore.purchase(sku, itemId);
					hideWaiting();
				}
				break;
			case 30:
				// Polls every tick until the store is not busy. "success", "cancel" and anything
				// else map to purchase messages 0, 1 and 2.
				if (!scoreStore.processPending()) {
					String result = scoreStore.getResultStatus();
					if (result.equals("success")) {
						buyState = 42;
						// The result text stays up for 30 ticks, in state 42 or 75, before the
						// dialog slides out.
						fadeTimer = 30;
						// Items with a positive type are consumed right after purchase.
						if (itemTypes[0][0] > 0) {
							scoreStore.incrementRecord(itemPrices[0][0]);
						}
						tipsInfo = GameTables.purchaseMessages[0];
						break;
					}
					if (result.equals("cancel")) {
						buyState = 75;
						fadeTimer = 30;
						tipsInfo = GameTables.purchaseMessages[1];
						break;
					}
					buyState = 75;
					fadeTimer = 30;
					tipsInfo = GameTables.purchaseMessages[2];
				}
				break;
			case 42:
				if (!consumeDelay()) {
					buyState = 60;
				}
				break;
			case 50:
				buyState = 80;
				break;
			case 60:
				{
					buyState = 76;
					int itemId = itemPrices[0][0];
					// Item 301 is consumed at once, and play restarts with demoMode cleared.
					if (itemId == 301) {
						scoreStore.incrementRecord(301);
						handleRestart(0);
						if (itemId == 301) {
							demoMode = false;
						}
					}
					break;
				}
			case 75:
				if (!consumeDelay()) {
					buyState = 76;
				}
				break;
			case 76:
				refreshItemAvailability();
				buyState = 80;
				break;
			case 80:
				dialogOffset -= 81;
				if (dialogOffset <= -321) {
					dialogOffset = -321;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void drawShopDialog() {
		DecodedImage panel = SpriteCache.getImage(32);
		int x = 800 - panel.getWidth() >> 1;
		int y = dialogOffset + 0;
		int panelW = panel.getWidth();
		panel.getHeight();
		SpriteRenderer.setAlpha(200);
		fillScreenBlack();
		SpriteRenderer.setAlpha(255);
		painter.drawSprite(panel, x, y);
		DecodedImage message = SpriteCache.getImage(100);
		painter.drawSprite(message, (panel.getWidth() - message.getWidth() >> 1) + x + 15, y + 150);
		DecodedImage buttons = SpriteCache.getImage(33);
		painter.drawSpriteCell(buttons, leftHighlight * buttons.getWidth() / 2, buttons.getHeight() / 2, buttons.getWidth() / 2, buttons.getHeight() / 2, x + 50, y + 215);
		painter.drawSpriteCell(buttons, rightHighlight * buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight() / 2, x + panelW - 35 - buttons.getWidth() / 2, y + 215);
		if (buyState == 42 || buyState == 75) {
			DecodedImage resultPanel = SpriteCache.getImage(32);
			int resultX = 800 - resultPanel.getWidth() >> 1;
			// The result panel is drawn from row 91 of the dialog image down.
			painter.drawSpriteCell(resultPanel, 0, 91, resultPanel.getWidth(), resultPanel.getHeight() - 91, resultX, 90);
			SpriteRenderer.setOutline(6, SpriteRenderer.argbColor(0, 0, 0));
			if (LocaleHelper.isChinese == 0) {
				SpriteRenderer.setFontSize(25, true);
			} else {
				SpriteRenderer.setFontSize(40, false);
			}
			painter.drawWrappedText(tipsInfo, 24, 0, 300, 0, resultX + 10, 180, resultX + 10, 180, SpriteRenderer.argbColor(255, 255, 255), 1);
		}
	}

	private static void fillScreenBlack() {
		SpriteRenderer.fillRectColor(0, 0, 800, 480, SpriteRenderer.argbColor(0, 0, 0));
	}

	private void startNewGame() {
		addTitleButtons();
		countdown = 10;
		stepIndex = 0;
		titleMenuSetup = 0;
		subState = 0;
		gameTicks = 0;
		transition.step = 10;
		scaleX = 1.0F;
		boardChanged = true;
		for (int i = 0; i < 180; i++) {
			startPoint[i] = new int[2];
			endPoint[i] = new int[2];
			leftMoveLineStartPointX[i] = new int[2];
			leftMoveLineStartPointY[i] = new int[2];
			rightMoveLineStartPointX[i] = new int[2];
			rightMoveLineStartPointY[i] = new int[2];
			leftMoveLineCenterPointY[i] = new int[2];
			rightMoveLineCentorPointY[i] = new int[2];
		}
		for (int i = 0; i < titleObjects.length; i++) {
			titleObjects = new SpawnInfo[50];
		}
		titleObjectCount = 0;
		maxTitleObjects = 50;
		for (int i = 0; i < 10; i++) {
			// Ten road objects, at 70, 78 and so on up to 142.
			spawnEffect(true, i * 8 + 70);
		}
		// An owned item 301 is consumed on start, which clears demoMode and restarts.
		if (scoreStore.getRecordValue(301) > 0) {
			demoMode = false;
			scoreStore.incrementRecord(301);
			handleRestart(0);
		}
	}

	private void updateIntro() {
		switch (introState) {
			case 0:
				transition.start(1);
				introButtonOffset = 81;
				introState = 10;
				break;
			case 10:
				if (transition.isDone()) {
					introState = 20;
				}
				break;
			case 20:
				// 81 falls by 10 per tick and reaches 0 after nine ticks. The slide then rises
				// from -420 by 52 per tick and also takes nine ticks.
				introButtonOffset -= 10;
				if (introButtonOffset <= 0) {
					introButtonOffset = 0;
					introSlide = -420;
					introState = 30;
				}
				break;
			case 30:
				introSlide += 52;
				if (introSlide >= 0) {
					introSlide = 0;
					introState = 50;
				}
				break;
			case 50:
				if (backPressed) {
					backPressed = false;
					introState = 80;
				}
				if (spriteEngine.isPressed(10)) {
					backButtonFrame = 1;
				}
				if (spriteEngine.hasPendingRelease(10)) {
					soundPlayer.playEffect(33);
					introState = 80;
					backButtonFrame = 0;
				}
				break;
			case 80:
				introState = 100;
				break;
			case 100:
				// introState stays 100, so this repeats on every update.
				startNewGame();
				// A player.bikeType above 1 reports the first event; otherwise the second is reported.
				if (player.bikeType - 1 > 0) {
					scoreSender.reportEvent("1521302");
					break;
				}
				scoreSender.reportEvent("1521292");
				break;
			default:
				break;
		}
	}

	/**
	 * The ending (countdown 75): the closing banner and the bike played (player.bikeType) slide in
	 * from introSlide, and the continue button (slot 10) rises while introButtonOffset falls to 0, pressed
	 * while backButtonFrame is 1.
	 */
	private void drawEnding() {
		painter.drawSprite(SpriteCache.getImage(SpriteCache.bigImageStart + 140), 0, 0);
		DecodedImage banner = SpriteCache.getImage(225);
		painter.drawSprite(banner, (800 - banner.getWidth()) / 2 + introSlide, 60);
		DecodedImage bike = SpriteCache.getImage(player.bikeType + 321 - 1);
		painter.drawSprite(bike, (800 - bike.getWidth()) / 2 + introSlide, 140);
		DecodedImage button = SpriteCache.getImage(300);
		painter.drawSpriteColumn(button, backButtonFrame, button.getWidth() / 2, button.getHeight(), 10, 375 + introButtonOffset);
	}

	// Targets flagged 0x20 take no damage.
	private static int resolveTargetValue(RiderState attacker, RiderState target) {
		return (target.flags & 0x20) != 0 ? 0 : attacker.power;
	}

	private void drawSlideStrip(int kind, int frame) {
		// The image id is kind + 4. Kinds 0 and 1 use a four-row sheet, kind 3 a two-row sheet and
		// kind 4 the separate image 302. Any other kind draws the whole image. bottomBarOffset pushes
		// the bar down while the panel slides.
		DecodedImage bar = SpriteCache.getImage(kind + 4);
		if (kind < 2) {
			int barW = bar.getWidth();
			int barH = bar.getHeight() / 4;
			painter.drawSpriteCell(bar, 0, frame * barH, barW, barH, 0, bottomBarOffset + (480 - barH));
		} else if (kind == 3) {
			int barW = bar.getWidth();
			int barH = bar.getHeight() / 2;
			painter.drawSpriteCell(bar, 0, frame * barH, barW, barH, 0, bottomBarOffset + (480 - barH));
		} else if (kind == 4) {
			DecodedImage wideBar = SpriteCache.getImage(302);
			int barW = wideBar.getWidth();
			int barH = wideBar.getHeight();
			painter.drawSpriteCell(wideBar, 0, frame * barH, barW, barH, 0, bottomBarOffset + (480 - barH));
		} else {
			painter.drawSprite(bar, 0, 480 - bar.getHeight() + bottomBarOffset);
		}
	}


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

	public static String bestSignature = null;

	int arcCx, arcCy;
	static SpriteCache spriteCache = new SpriteCache();
	static int unlockedLevels = 1;

	private void drawLevelCard(int rowIndex, int level, int cardX)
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
		painter.drawSprite(levelFrame, cardX, 11);
		levelTitle = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.titleImages[level]);
		// The shift applies after the subtraction, so this centres the title in 362 pixels. A
		// 200-wide title sits 81 pixels in.
		painter.drawSprite(levelTitle, cardX + 10 + (362 - levelTitle.getWidth() >> 1), ((160 - levelTitle.getHeight() >> 1) + 127) - 15);
		DecodedImage badge;
		int cellW;
		int cellH;

		if (LocaleHelper.isChinese == 0)
		{
			badge = SpriteCache.getImage(226);
			// The badge sheet holds 12 equal cells side by side, and level + 1 picks the cell.
			cellW = badge.getWidth() / 12;
			cellH = badge.getHeight();
			painter.drawSpriteColumn(badge, level + 1, cellW, cellH, (cardX + 52 + 20) + 53, 21);
		}
		else
		{
			badge = SpriteCache.getImage(183);
			painter.drawSpriteColumn(badge, level + 1, 12, 19, cardX + 22 + 30, 29);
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
		painter.drawSpriteCell(strip, 0, rowIndex * stripRowH, stripW, stripRowH, xAdjust + (cardX + 100), yAdjust + 27);
		digits = SpriteCache.getImage(186);
		int digitW = digits.getWidth();
		int digitRowH = digits.getHeight() / 3;
		int digitYAdjust;
		if (LocaleHelper.isChinese == 0)
			digitYAdjust = 10;
		else
			digitYAdjust = 0;
		painter.drawSpriteCell(digits, 0, rowIndex * digitRowH, digitW, digitRowH, levelFrame.getWidth() - digits.getWidth() + cardX - 5, digitYAdjust + 42);
		stars = SpriteCache.getImage(195);
		for (i = 0; i < 5; i++)
		{
			int filled;
			// Star i is filled when difficulties[level] >= i. A value of 2 fills three stars, and a
			// value of 0 still fills the first.
			if (GameTables.difficulties[level] >= i)
				filled = 1;
			else
				filled = 0;
			painter.drawSpriteColumn(stars, filled, stars.getWidth() / 2, stars.getHeight(), (cardX + 20) + i * 35, 76);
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
		drawNumber(cardX + 244, yBase + 276, GameTables.healths[level], 6, 5);
		drawTimer((cardX + 187) + 10 + xShift, yBase + 311, GameTables.targetTimes[level]);
		if (bestTimes[level] == 0)
			drawTimer((cardX + 187) + 10 + xShift, yBase + 351, 0);
		else
		{
			drawTimer((cardX + 187) + 10 + xShift, yBase + 351, bestTimes[level]);	
		}
	}
	
	/**
	 * Draws a line from (x, y) to (endX, endY). Both points are shifted by
	 * the renderer offset.
	 */
	private static void drawLine(int x, int y, int endX, int endY)
	{
		int fromX = x + SpriteRenderer.offsetX;
		int fromY = y + SpriteRenderer.offsetY;
		int toX = endX + SpriteRenderer.offsetX;
		int toY = endY + SpriteRenderer.offsetY;
		SpriteRenderer.drawPaint.setColor(0xf0f0f0 | SpriteRenderer.colorTint);
        SpriteRenderer.drawPaint.setStyle(android.graphics.Paint.Style.FILL);
		SpriteRenderer.frontCanvas.drawLine(fromX, fromY, toX, toY, SpriteRenderer.drawPaint);
		
	}
	/**
	 * Pads a number to a fixed width by shifting x. For example, value 305 has 3 digits, so width
	 * 5 gives pad 2 and x moves by digitPadOffsets[slot][2]. pad indexes a 7-column row, so width must
	 * stay below digitCount + 7.
	 */
	private void drawNumber(int x, int y, int value, int flags, int width)
	{
		int digitCount = 1;
		int rest = value;
		while ((rest /= 10) != 0)
			digitCount++;
		// Built once, on first use. Rows 0 to 2 hold col * digitWidths[row]. Row 3 stays all
		// zeros, so slot 3 never shifts.
		if (digitPadOffsets == null)
		{
			digitPadOffsets = new int[4][];
			for (int row = 0; row < digitPadOffsets.length; row++) {
				digitPadOffsets[row] = new int[7];
			}
			int step;
			for (int row = 0; row < 3; row++)
			{
				step = digitWidths[row];
				for (int col = 0; col < 7; col++)
				{
					digitPadOffsets[row][col] = col * step;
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
			drawDigits(digitPadOffsets[slot][pad] + x, y, value, flags, width);
		}
		else
		{
			drawDigits(x, y, value, flags, width);
		}
	}
	
	private void spawnObject(int posX, int posY, int kind, int x, int y, byte alpha) {
		Effect effect;

		effect = new Effect();
		effect.state = new ScriptState();
		// Only the low four bits choose the kind. Kinds 7 to 9 and 11 to 15 build an effect but
		// never add it.
		switch (kind & 0xF) {
		case 1:
			// The position is set before ScriptRunner.step so the step starts from the spawn
			// point.
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 1;
			addObject(effect);
			break;	
		case 2:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 0x100 | 1;
			addObject(effect);
			break;	
		case 3:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 0x100 | 4;
			addObject(effect);
			break;	
		case 4:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 0x100 | 5;
			addObject(effect);
			break;	
		case 5:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 6;
			addObject(effect);
			break;	
		case 6:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 7;
			addObject(effect);
			break;	
		case 10:
			effect.state.animationSet = posX;
			effect.state.pose = posY;
			ScriptRunner.step(effect.state);
			effect.spawnX = x;
			effect.spawnY = y;
			effect.alpha = alpha;
			effect.velX = 0;
			effect.velY = 0;
			effect.timer = 0;
			effect.age = 0;
			effect.life = 99;
			effect.flags = 3;
			addObject(effect);
			break;	
		}
		// x and y are where the effect shows until it follows a target.
		effect.x = x;
		effect.y = y;
	}
	
	private void setListLayout(int left, int top, int right, int bottom, int visited, int cost, int priority, int rank, int weight)
	{
		listItemCount = left;
		listPageSize = top;
		listSlotX = right;
		listSlotY = bottom;
		listSlotWidth = visited;
		listSlotHeight = cost;
		listMode = weight;
		listSlotSpacing = priority;
		scrollPageWidth = rank;
	}
	

	private void initGame(BikeStrike activity)
	{
		this.activity = activity;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		painter.initialize(displayMetrics.widthPixels, displayMetrics.heightPixels);
		painter.resetViewport();
		isDrawing = true;
		webLinks.connected = false;
		WebLinks.errorCode = 0;
		gamePaused = false;
		setRunState(1);
		spriteEngine.init(appContext);
		scriptRunner.load(spriteEngine);
		clearEffects();
		transition.init(painter, spriteCache);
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
			steeringMode = 8;
		else
			steeringMode = 1;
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
		assetDownloader.init(appContext, "YOUR_GAME_ID");
		if(configBytes[1] == 1)
		{
			configLoaded = true;
		}
		else
		{
			configLoaded = false;
		}
		
		// The fresh default of 0, or any negative byte, is raised to 1.
		unlockedLevels = configBytes[2];
		if(unlockedLevels <= 0)
		{
			unlockedLevels = 1;
		}

		soundPlayer.stopAll();
		soundPlayer.setEnabled(soundEnabled);
		gameResources.setup(painter, spriteCache, frameTimer, spriteEngine, scriptRunner, localeHelper);
		FrameTimer.reset();
		FrameTimer.setTickInterval();
		gameTables.load(spriteEngine, gameResources);
		spriteCache.init(spriteEngine, painter, localeHelper);
		scriptRunner.load(spriteEngine);
		// startRound writes hudIcons[0], so these must exist before the first round.
		for (int index = 0; index < 20; index++) {
			hudIcons[index] = new ScriptState();
		}
		RiderState.init(painter, spriteCache, gameTables, soundPlayer);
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
		scoreStore = new StoreBillingHelper();
		scoreStore.init("YOUR_GAME_ID", spriteEngine, appContext);
		countdown = 0;
	}
	
	private void attachTarget(RiderState rider) {
		if ((rider.controlFlags & 0x0001) == 0) {
			return;
		}

		// Spawns only when modeFlags is positive and speedBoost - 1 is a multiple of 8, for example
		// speedBoost 1, 9 or 17. Subtraction binds tighter than &.
		if (   (rider.modeFlags <= 0)
			|| ((rider.speedBoost - 1 & 0x7) != 0)) {
			return;
		}

		int spawned = effectCount;
		if (rider.modeFlags == 4) {
			spawnObject(35, 3, 1, 32, 100, (byte) 20);
		} else if (rider.modeFlags == 1) {
			spawnObject(35, 4, 1, 32, 100, (byte) 20);
		} 

		// Marks and targets whichever effect is last in the list, so this relies on the spawn
		// above having been added.
		if (effectCount > spawned) {
			effects[effectCount - 1].flags |= 0x100;
			effects[effectCount - 1].target = rider;
		}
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
			rider.hopHeight = 0;
			rider.bumpCount = 0;
			rider.speed = 0;
			rider.bounceTimer = 0;
			rider.modeFlags = 0;
			// side selects the pose, 53 for side 0 and 54 for side 1. Any nonzero side leans
			// right.
			rider.sprite.pose = 53 + side;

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
				tintIndex = (byte) ((flags & 1) != 0 ? 1 : 2);
				
				tintR = colorShift[tintIndex][0];
				tintG = colorShift[tintIndex][1];
				tintB = colorShift[tintIndex][2];
			}

			SpriteCache.setTint(tintR, tintG, tintB);
			
			if ((flags & 2) != 0) {
				SpriteCache.setPaletteMap(paletteMaps[0]);
			}

			// An imageId above 1000 is a frame number offset by 1000, so 1005 draws frame 5.
			// Otherwise flagBits 8 selects a clipped draw from clipX/clipY. flagBits 2 takes row
			// frame, starting at y = frame * height.
			if (sprite.imageId > 1000) {
				spriteCache.drawSpriteFrame(sprite.imageId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags, 0);
			} else {
				if ((sprite.flagBits & 8) != 0) {
					spriteCache.drawFlippedImageClipped(sprite.imageId, sprite.clipX, sprite.clipY, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags);
				} else {
					if ((sprite.flagBits & 2) == 0) {
						spriteCache.drawFlippedImage(sprite.imageId, sprite.frame, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags);
					} else {
						spriteCache.drawFlippedImageClipped(sprite.imageId, 0, sprite.frame * sprite.height, sprite.width, sprite.height, x + sprite.offsetX, y + sprite.offsetY, sprite.transform, flags);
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
		// The argument is stored as saveMode, and saveSlotState restarts at 5.
		saveMode = initializeResources;
		saveSlotState = 5;
		addSaveSlotButtons();
		scaleX = 1.0f;
		scaleY = 1.0f;
		soundPlayer.playMusic(8, true);
		bottomBarOffset = 80;
		saveSlotsSlideX = 800;
		backButtonFrame = 0;
	}

	private void spawnEffect(boolean refresh, int weight) {
		// Nothing is added when refresh is false or maxTitleObjects is reached.
		if (titleObjectCount < maxTitleObjects) {
			if (refresh) {
				titleObjects[titleObjectCount] = new SpawnInfo();
				titleObjects[titleObjectCount].row = weight;
				// sideOffset ranges from -6 to 50, a multiple of ten minus 0, 3 or 6. speed ranges
				// from 0.06 to 0.21, side is 0 or 1, and kind ranges from 30 to 36.
				titleObjects[titleObjectCount].sideOffset = random.nextInt(6) * 10 - random.nextInt(3) * 3;
				titleObjects[titleObjectCount].side = random.nextInt(2);
				titleObjects[titleObjectCount].speed = (0.01f + (random.nextInt(4) + 1) * 0.05f);
				titleObjects[titleObjectCount].kind = 30 + random.nextInt(7);
				titleObjectCount++;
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
		raceState = 0;
		soundPlayer.stopAll();
		// Needs initGame to have filled hudIcons.
		hudIcons[0].animationSet = GameTables.timeouts[levelIndex];
		loadLevelImages();
		if (demoMode) {
			handleRestart(1);
		}
	}

	private void loadLevelImages() {
		// Caches the widths and heights of the current level's images for use during drawing.
		frameType = GameTables.frameTypes[levelIndex];
		signImage = SpriteCache.getImage(SpriteCache.bigImageStart + signFrames[frameType]);
		signWidth = signImage.getWidth();
		// The shadow images sit 3 indices below their main image, for both the roadside sign and the
		// tree.
		signShadow = SpriteCache.getImage(SpriteCache.bigImageStart + signFrames[frameType] - 3);
		treeImage = SpriteCache.getImage(SpriteCache.bigImageStart + treeFrames[frameType]);
		treeShadow = SpriteCache.getImage(SpriteCache.bigImageStart + treeFrames[frameType] - 3);
		treeWidth = treeImage.getWidth();
		bgImage = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.backgroundImages[levelIndex]);
		bgWidth = bgImage.getWidth();
		bgHeight = bgImage.getHeight();
		roadImage = SpriteCache.getImage(SpriteCache.bigImageStart + GameTables.roadImages[levelIndex]);
		roadWidth = roadImage.getWidth();
		roadHeight = roadImage.getHeight();
	}


	static GameTables gameData = new GameTables();
	public static String infoText = null;
	public static String statusText = null;
	public static String promptText = null;
	public static String labelText = null;
	public static String linkText = null;
	boolean musicOn = false;
	byte lifeCount = 3;
	int comboTimer = 0;
	int rawY;
	int anchorOffsetX;
	int coinCountX;
	int panelY;
	int buttonY;
	int[] powerItems;
	int minTicks;
	int keyZero;
	int keyOne;
	int arraySlotCount;
	int coinSlot;
	int touchPullOffsetX;
	int modifyFactor;
	boolean hasFinishedLap;
	int resetTicks2;
	int pauseState;
	float bannerScale;
	float fadeLevel;
	int resultsState;
	int cellSlotFill;
	int submitButtonFrame;
	int retryMenuState;
	int pushStrength;
	int pauseRequested;

	// Per-frame stage logic of the game view: the state machine that runs the intro,
	// the race and the end screens, and the per-rider update that follows it.
	private void updateFrame() {
		RiderState mainRider = player.rider;

		// Only during the race: the countdown stops at 0 and the elapsed counter is capped at
		// 118800, so neither wraps. It is lowered before the switch, so case 20 sees the zero on
		// the same frame.
		if (raceState == 20) {
			if (--raceTicksLeft < 0) raceTicksLeft = 0;
			if (++raceTicks > 118800) raceTicks = 118800;
		}

		switch (raceState) {
		case 0: {
			fadeLevel = 0.0f;
			transition.start(17);
			bannerShiftX = -800;
			fadeAlpha = 255;
			raceState = 5;

			// The last segment is the reference, so each gap becomes an 8.8 fixed-point ratio: a
			// gap of 50 against a last gap of 100 gives 128. The last two offsets must differ.
			// Slot 0 of segmentRatios is not written here.
			segmentLength = segmentOffsets[segmentOffsets.length - 1] - segmentOffsets[segmentOffsets.length - 2];
			for (int idx = 0; idx < segmentCount - 1; idx++) {
				int gap = segmentOffsets[idx + 1] - segmentOffsets[idx];
				segmentRatios[idx + 1] = (gap << 8) / segmentLength;
			}
			for (int idx = 0; idx < 180; idx++) {
				// Each entry is scaled so swayCurve[0] maps to 256: 50 against 200 gives 64.
				// swayCurve[0] must be nonzero.
				swayFactors[idx] = (swayCurve[idx] << 8) / swayCurve[0];
			}

			for (int idx = 0; idx < 180; idx++) {
				// Centre column plus the curve scaled by the sway roadSway: a factor of 128 with
				// a sway of 60 gives 30 pixels right of centre.
				baseX[idx] = SpriteRenderer.contentWidth / 2
						+ ((swayFactors[idx] * roadSway) >> 8);
			}

			int amplitude = this.amplitudeStart;
			for (int idx = 0; idx < 180; idx++) {
				// Both ramps are 8.8 fixed point over 180 rows. blueChannel runs 0 to 254;
				// amplitudeTable starts at amplitudeStart and gains 4 per row, so from 0 it reaches
				// 256 at row 45.
				amplitudeTable[idx] = (amplitude << 8) / 180;
				blueChannel[idx] = (idx << 8) / 180;
				amplitude += 4;
			}
			setShift(mainRider.lateral, mainRider.phase);

			// levelIndex also indexes levelMusic, which has 9 entries, when the music starts in
			// state 13.
			raceTicksLeft = GameTables.targetTimes[levelIndex];
			raceTicks = 0;
			bonusScore = 0;

			// Banners start 93 pixels beyond each side edge; bannerPos[2] is their speed, grown by
			// one each step in state 11.
			bannerPos[0] = -93;
			bannerPos[1] = SpriteRenderer.contentWidth + 93;
			bannerPos[2] = 30;
			cellSlotMin = 1;
			distanceCount = 4;
			break;
		}

		case 5: {
			if (transition.isDone()) {
				raceState = 6;
				soundPlayer.playEffect(13);
				addRaceButtons();
			}
			break;
		}

		case 6: {
			// From -800 in steps of 80 the banner is in place after 10 frames.
			bannerShiftX += 80;
			if (bannerShiftX >= 0) {
				bannerShiftX = 0;
				phaseBannerFrame = 0;
				raceState = 7;
			}
			break;
		}

		case 7: {
			phaseBannerFrame++;
			if (phaseBannerFrame >= 3) {
				setFadeTimer(30);
				phaseBannerFrame = 30;
				raceState = 8;
				fadeAlpha = 255;
			}
			break;
		}

		case 8: {
			if (!consumeDelay()) {
				// 255 falling by 28 reaches zero on the tenth step.
				fadeAlpha -= 28;
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					phaseBannerFrame = 0;
					raceState = 9;
					setFadeTimer(5);
				}
			}
			break;
		}

		case 9: {
			if (!consumeDelay()) {
				fadeLevel += 0.2f;
				if (fadeLevel >= 1.0f) {
					fadeLevel = 1.0f;
					fadeAlpha = 255;
					phaseBannerFrame = 6;
					raceState = 10;
					setFadeTimer(7);
				}
			}
			break;
		}

		case 10: {
			if (!consumeDelay()) {
				// 255 falling by 42 reaches zero on the seventh step.
				fadeAlpha -= 42;
				phaseBannerFrame--;
				if (fadeAlpha <= 0) {

					raceState = 13;
					setFadeTimer(3);
				}
			}
			break;
		}

		case 11: {
			if (!consumeDelay()) {
				bannerPos[2]++;
				int limit = SpriteRenderer.contentWidth + 93;
				bannerPos[0] += bannerPos[2];
				if (bannerPos[0] >= limit) bannerPos[0] = limit;
				bannerPos[1] -= bannerPos[2];
				if (bannerPos[1] <= -93) bannerPos[1] = -93;
				if (bannerPos[0] == SpriteRenderer.contentWidth + 93 && bannerPos[1] == -93) {
					raceState = 12;
					bannerPos[1] = bannerPos[0] = 0;
				}
			}
			break;
		}

		case 12: {
			bannerPos[0]++;
			if (bannerPos[0] > 0) {
				bannerPos[0] = 0;
				bannerPos[1]++;
				if (bannerPos[1] > 0) {
					raceState = 13;
					setFadeTimer(4);
				}
			}
			break;
		}

		case 13: {
			if (!consumeDelay()) {
				raceState = 20;
				soundPlayer.playMusic(levelMusic[levelIndex], true);
			}
			break;
		}

		case 20: {
			int amplitude = this.amplitudeStart;
			for (int index = 0; index < 180; index++) {

				amplitudeTable[index] = (amplitude << 8) / 180;

				blueChannel[index] = (index << 8) / 180;
				amplitude += 4;

			}

			if ((mainRider.curve & 127) == 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((swayFactors[index] * roadSway) >> 8);
				}
			} else if ((mainRider.curve & 3) != 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((swayFactors[index] * roadSway) >> 8);
				}
			} else if ((mainRider.curve & 12) != 0) {
				for (int index = 0; index < 180; index++) {
					baseX[index] = SpriteRenderer.contentWidth / 2
							+ ((swayFactors[index] * roadSway) >> 8);
				}
			}

			if (mainRider.speed > 0) {
				// With no steering bits in the low 7 of curve the sway returns to 0 by 16 per
				// frame. Bits 1 and 2 sway toward -60 and +60, bits 4 and 8 toward -100 and +100;
				// the lowest set bit wins.
				if ((mainRider.curve & 127) == 0) {
					if (roadSway > 0) {
						roadSway -= 16;
						if (roadSway <= 0) roadSway = 0;
					} else {
						if (roadSway < 0) {
							roadSway += 16;
							if (roadSway >= 0) roadSway = 0;
						}
					}
				} else {
					if ((mainRider.curve & 1) != 0) {
						roadSway -= 16;
						if (roadSway < -60) roadSway = -60;
					} else {
						if ((mainRider.curve & 2) != 0) {
							roadSway += 16;
							if (roadSway > 60) roadSway = 60;
						} else {
							if ((mainRider.curve & 4) != 0) {
								roadSway -= 16;
								if (roadSway < -100) roadSway = -100;
							} else {
								if ((mainRider.curve & 8) != 0) {
									roadSway += 16;
									if (roadSway > 100) roadSway = 100;
								}
							}
						}
					}
				}
			}

			boolean fire;
			RiderState leadRider = player.rider;
			// Any of the 0x18902 flags locks out player input and forces the fire path, which sets
			// bounceTimer to 32 below.
			if ((leadRider.flags & 0x18902) != 0) {
				fire = true;
			} else {
				// 0x400000 is latched once; button 10 also needs skill above 0 or flag
				// 0x400.
				if (spriteEngine.isPressed(10) && (leadRider.flags & 0x400000) == 0 && (leadRider.skill > 0 || (leadRider.flags & 0x400) != 0)) {
					leadRider.flags |= 0x400000;
				}
				if (spriteEngine.isPressed(12) && (leadRider.flags & 0x400000) == 0 && (leadRider.flags & 0x400) != 0) {
					leadRider.flags |= 0x400000;
				}
				leadRider.modeFlags = 0;
				// steeringMode 8 steers by buttons, 1 by tilt with a dead zone of 1.0 either way;
				// any other value leaves modeFlags at 0. speedBoost grows while a direction is
				// held and drops to 0 on release.
				if (steeringMode == 8) {
					if (spriteEngine.isPressed(22) || spriteEngine.isPressed(13)) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 4;
					} else if (spriteEngine.isPressed(21) || spriteEngine.isPressed(11)) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 1;
					} else {
						leadRider.speedBoost = 0;
					}
				} else if (steeringMode == 1) {
					if (BikeStrike.accelY > 1.0f) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 4;
					} else if (BikeStrike.accelY < -1.0f) {
						leadRider.speedBoost++;
						leadRider.modeFlags = 1;
					} else {
						leadRider.speedBoost = 0;
					}
				}
				// Flag 0x40000, set by some hits below, cancels the held-steer boost.
				if ((leadRider.flags & 0x40000) != 0) leadRider.speedBoost = 0;
				if (spriteEngine.isPressed(12) && leadRider.speed == 0) leadRider.speed = 1;
				fire = spriteEngine.isPressed(7);
			}

			if (mainRider.speed > 0) {
				// bounceTimer 16 selects updatePhysics and 32 applyDrag in the rider pass, so fire
				// slows the rider.
				segmentProgress += mainRider.speed / 2;
				mainRider.bounceTimer = 0;
				if (fire == false)
					mainRider.bounceTimer = 16;
				else
					mainRider.bounceTimer = 32;
			}

			// segmentProgress collects half the speed; each time it passes segmentLength - 1 one segment is
			// counted and stripeParity flips. With segmentLength 100 and speed 20 that is a segment about
			// every 10 frames.
			if (mainRider.speed > 0 && segmentProgress > segmentLength - 1) {
				segmentProgress -= segmentLength - 1;
				segmentsPassed++;
				stripeParity ^= 1;
				distanceCount++;
			}

			// When the race clock runs out the state moves to 93 and the method returns at once,
			// so no rider, effect, camera or pause update runs on that frame.
			if (raceTicksLeft <= 0) {
				raceState = 93;
				setFadeTimer(15);
				soundPlayer.playEffect(17);
				return;
			}

			break;
		}

		case 80: {
			player.rider.sprite.pose = 50;
			bannerShiftX = -800;
			bannerScale = 1.0f;
			phaseBannerX = -565;

			raceState = 81;
			soundPlayer.playEffect(35);
			break;
		}

		case 81: {
			bannerShiftX += 160;
			if (bannerShiftX >= 0) {
				bannerShiftX = 0;
				raceState = 82;

				bannerScale = 1.5f;
				phaseBannerX = -565;
			}
			break;
		}

		case 82: {
			// phaseBannerX climbs from -565 by 141 and reaches 140 after 5 frames; only then
			// does the scale shrink from 1.5 to 0.8.
			if (phaseBannerX >= 0) {
				bannerScale -= 0.1f;
				if (bannerScale <= 0.8f) { bannerScale = 0.8f;
					raceState = 83;
				}
			} else {
				phaseBannerX += 141;
			}
			break;
		}

		case 83: {
			bannerScale += 0.1f;
			if (bannerScale >= 1.5f) { bannerScale = 1.5f;
				raceState = 84;
				bannerShiftX = 0;
				setFadeTimer(10);
			}
			break;
		}

		case 84: {
			if (!consumeDelay()) {
				setFadeTimer(1);
				raceState = 85;
			}
			break;
		}

		case 85: {
			if (!consumeDelay()) {
				bannerShiftX += 160;
				if (bannerShiftX >= 800) {
					bannerShiftX = 800;
					raceState = 88;
				}
			}
			break;
		}

		case 88: {
			transition.start(16);
			raceState = 89;
			break;
		}

		case 89: {

			if (transition.isDone()) {
				handleRestart(0);
				countdown = 65;
				resultsState = 0;
				raceControlsShown = false;
				Sprite region = new Sprite();
				spriteEngine.reset();
				offsetX = 0;
				offsetY = 0;
				region.clear();
				// Regions use the 800x480 layout moved by the renderer offset: one bottom-left,
				// one bottom-right, each 5 pixels from the edges.
				region.flags = Integer.MIN_VALUE;
				region.id = 10;
				region.x = SpriteRenderer.offsetX + offsetX + 10;
				region.y = SpriteRenderer.offsetY + offsetY + 480 - 100 - 5;
				region.width = 93;
				region.height = 100;
				spriteEngine.addSprite(region);
				region.clear();
				region.flags = Integer.MIN_VALUE;
				region.id = 9;
				region.x = offsetX + SpriteRenderer.offsetX + 800 - 89 - 5;
				region.y = SpriteRenderer.offsetY + offsetY + 480 - 93 - 5;
				region.width = 89;
				region.height = 93;
				spriteEngine.addSprite(region);
				scaleX = 1.0f;
				resultsPanelOffsetY = -295;
				resultsRibbonOffsetX = 544;
				submitButtonFrame = 1;
				setFadeTimer(5);
			}
			break;
		}

		case 93: {

			if (!consumeDelay()) {
				handleRestart(0);
				// Demo runs go to the score screen; a finish request waits 40 ticks and starts a
				// new game; otherwise a two-button menu is built, the buttons 86 pixels apart.
				if (demoMode) {
					openShopDialog();
					raceState = 97;
				} else {
					if (finishRequested) {
						setFadeTimer(40);
						raceState = 94;
					} else {
						retryMenuState = 0;
						bannerPos[0] = 0;
						raceControlsShown = false;
						Sprite region = new Sprite();
						spriteEngine.reset();
						region.clear();
						region.flags = Integer.MIN_VALUE;
						region.id = 7;
						region.x = SpriteRenderer.offsetX + 335;
						region.y = SpriteRenderer.offsetY + 180;
						region.width = 133;
						region.height = 50;
						spriteEngine.addSprite(region);
						region.clear();
						region.flags = Integer.MIN_VALUE;
						region.id = 8;
						region.x = SpriteRenderer.offsetX + 335;
						region.y = SpriteRenderer.offsetY + 180 + 86;
						region.width = 133;
						region.height = 50;
						spriteEngine.addSprite(region);
						scaleX = 1.0f;
						selectedIndex = 0;
						selectedOption = 0;
						panelX = -400;
						bottomBarOffset = 80;
						raceState = 95;
					}
				}
			}
			break;
		}

		case 94: {

			if (!consumeDelay()) {
				startNewGame();
			}

			break;
		}
		case 95: {

			updateRetryMenu();
			break;
		}

		case 97: {

			if (updatePurchaseFlow()) {
				startNewGame();
			}

			break;
		}
		}

		for (int index = 0; index < objectCount; index++) {

			RiderState rider = raceObjects[index];
			rider.updateRider();
			ScriptRunner.step(rider.sprite);

			if (rider.upgradeId > 0) if (rider.shadowSprite != null) ScriptRunner.step(rider.shadowSprite);

			rider.boxLeft = -rider.sprite.width / 2;
			rider.boxTop = -rider.sprite.height;
			rider.boxRight = rider.sprite.width / 2;
			rider.boxBottom = 0;

			// Control bits 2 to 16 mark moving objects rather than riders. Bit 4 objects speed up,
			// bumpTimer capped at 8, and end when fallTimer is used up; bits 8 and 16 follow
			// parentRider when there is one.
			if ((rider.controlFlags & 30) != 0) {
				if ((rider.controlFlags & 4) != 0) {
					rider.fallTimer -= rider.bumpTimer;
					if (rider.fallTimer <= 0) {
						spawnObject(35, 5, 1, rider.screenX, rider.screenY, (byte) 20);
						removeSprite(rider);
					}

					rider.bumpTimer++;
					if (rider.bumpTimer > 8) rider.bumpTimer = 8;

					rider.advanceDistance(rider.speedStep + rider.bumpTimer);
				} else if ((rider.controlFlags & 24) != 0) {
					rider.fallTimer -= rider.bumpTimer;
					if (rider.fallTimer <= 0) {
						if (rider.kind == 3) {
							spawnObject(35, 5, 1, rider.screenX, rider.screenY, (byte) 20);
						}
						removeSprite(rider);
					} else {
						if (rider.parentRider == null) {
							rider.advanceDistance(rider.speedStep + rider.bumpTimer);
						} else {
							if (rider.bumpTimer > 0) {
								rider.bumpTimer++;
								if (rider.bumpTimer > 8) rider.bumpTimer = 8;
							} else {
								rider.bumpTimer--;
								if (rider.bumpTimer < -8) rider.bumpTimer = -8;
							}

							// The follower is steered back inside the parent's width and moved
							// until its track distance, phase plus laps times levelWidth,
							// reaches the parent's; then it snaps to it. A positive bumpTimer
							// closes from behind, a negative one from ahead.
							int parentLeft = rider.parentRider.lateral - rider.parentRider.sprite.width / 2;
							int parentRight = rider.parentRider.lateral + rider.parentRider.sprite.width
									/ 2;
							int anchorY = rider.parentRider.phase
									+ rider.parentRider.laps * levelWidth;

							if (rider.lateral < parentLeft) {
								rider.addLean(rider.maxLean);
							} else if (rider.lateral > parentRight) {
								rider.subtractLean(rider.maxLean);
							}

							if (rider.bumpTimer > 0) {
								if (rider.phase + rider.laps * levelWidth < anchorY) {
									rider.advanceDistance(rider.bumpTimer);
								} else {
									rider.phase = rider.parentRider.phase;
									rider.laps = rider.parentRider.laps;
								}
							} else {
								if (rider.phase + rider.laps * levelWidth > anchorY) {
									rider.advanceDistance(rider.bumpTimer);
								} else {
									rider.phase = rider.parentRider.phase;
									rider.laps = rider.parentRider.laps;
								}
							}
						}
					}
				}

				// Bit 0x20000 (131072) hides the object from the pickup search until jumpCount
				// runs out; -131073 is ~0x20000.
				if ((rider.flags & 131072) != 0) {
					rider.jumpCount--;
					if (rider.jumpCount <= 0) rider.flags &= -131073;
				}
			} else {
				// Computer riders only: not before the race state, not the player (control bit 1),
				// and not while any flag in 39298 is set.
				if (raceState >= 20 && (rider.controlFlags & 1) == 0 && (rider.flags & 39298) == 0) {
					if ((rider.flags & 0x10000) != 0) {
						rider.speed = 0;
					} else {
						rider.bounceTimer = 0;
						rider.modeFlags = 0;
						RiderState playerRider = this.player.rider;
						// Track distance of this rider minus the player's; positive means ahead.
						int ahead = (rider.phase + rider.laps * levelWidth)
								- (playerRider.phase + playerRider.laps * levelWidth);

						if ((rider.curve & 5) != 0 && rider.lateral > 80) {
							rider.modeFlags = 1;
						}
						if ((rider.curve & 10) != 0 && rider.lateral < -80) {
							rider.modeFlags = 4;
						}

						if ((rider.flags & 0x2000) != 0) {
							if (rider.speed <= 0) rider.speed = 1;
							rider.bounceTimer = 16;
							if (ahead < -50) {
								if (playerRider.speed > 10) {
									rider.speed = 0;
								} else {
									rider.speed = 1;
									rider.bounceTimer = 16;
								}
							}
							// Chase mode 0x2000 ends once the rider is more than twice baseSpeed
							// ahead or half of it behind; -8193 clears it and 4096 is set instead.
							if (ahead > baseSpeed * 2 || ahead < -(baseSpeed / 2)) {
								rider.flags &= -8193;
								rider.flags |= 4096;
							}
						} else {
							rider.wheelAngle = 0;
							if (ahead < baseSpeed * 1) {
								if (rider.speed <= 0) rider.speed = 1;
								rider.bounceTimer = 16;
								if ((playerRider.flags & 2050) != 0) {
									rider.flags |= 0x2000;
								} else {
									if (ahead < 120 && ahead > 8) {
										if (rider.speed > 20) {
											rider.bounceTimer = 32;
										}
										if (ahead < 30 && rider.skill > 0) {
											rider.wheelSpeed--;
											if (rider.wheelSpeed <= 0) {
												// Each level has 6 entries in row 0: entry 4 is the
												// reload delay, entry 2 the percent chance. Setting
												// ahead to 240 keeps the close-range catch-up below
												// from firing this frame.
												rider.wheelSpeed = GameTables.levelSettings[0][levelIndex * 6 + 4];
												if (randomIndex(100) < GameTables.levelSettings[0][levelIndex * 6 + 2]) {
													if (rider.skill != 2 && rider.skill != 6) {
														if ((rider.flags & 0x400000) == 0) {
															rider.flags |= 0x400000;
															ahead = 240;
														}
													}
												}
											}
										}
									}
									rider.pedalCount--;
									if (rider.pedalCount <= 0 && ahead <= 8) {
										if (playerRider.speed > playerRider.boostLimit) {
											rider.flags |= 0x2000;
										} else {
											rider.phase = playerRider.phase;
											if (rider.lateral > playerRider.lateral) {
												rider.modeFlags = 1;
											} else {
												rider.modeFlags = 4;
											}
										}
									}
								}
							} else if (ahead < -30) {
								if (playerRider.speed > 20) {
									rider.bounceTimer = 32;
									rider.speed = 0;
								} else if ((playerRider.flags & 2050) != 0) {
									rider.flags |= 0x2000;
								}
							}
						}
					}
				}

				if (rider.speed > 0) {
					if (rider.modeFlags == 0) rider.lean = 4;
					if (rider.modeFlags > 0) {
						// While steering, lean grows every other sort pass up to maxLean; riding
						// straight resets it to 4.
						if ((ArraySorter.framesDrawn & 0x00000001) == 0) {
							rider.lean++;
						}
						if (rider.lean > rider.maxLean) rider.lean = rider.maxLean;
					}
					if (rider.modeFlags == 4 || rider.modeFlags == 8) rider.addLean(rider.lean);
					else if (rider.modeFlags == 1 || rider.modeFlags == 2) rider.subtractLean(rider.lean);
					if (rider.bounceTimer == 16) {
						rider.updatePhysics();
					} else if (rider.bounceTimer == 32) {
						rider.applyDrag();
					}
				}

				RiderState humanRider = this.player.rider;

				// Search the pickups and hazards from the back for one that touches this rider.
				int hitIndex;
				if (rider != null) {
					// Scan from the last object down; a match leaves its index in hitIndex, and no
					// match ends the loop at -1.
					for (hitIndex = objectCount - 1; hitIndex >= 0; hitIndex--) {
						RiderState other = raceObjects[hitIndex];
						// Only objects with control bit 2 count, not while their 0x20000 timeout
						// runs, and never the rider that owns the object.
						if ((other.controlFlags & 2) != 0 && (other.flags & 0x20000) == 0 && rider != other.ownerRider
								&& collides(rider, other)) {
							break;
						}
					}
				} else {
					hitIndex = -1;
				}
				collision: {
					if (hitIndex > 0) {
						if ((raceObjects[hitIndex].controlFlags & 2) != 0) {

							if ((raceObjects[hitIndex].controlFlags & 28) != 0) {
								// Flag 32 makes the rider immune to these hazards; -5 clears bit
								// 4.
								if ((rider.flags & 32) == 0) {

									if (raceObjects[hitIndex].kind == 1) {
										rider.flags &= -5;
										rider.flags |= 2;
										rider.resetTimer = GameTables.durations[3];

										if ((rider.controlFlags & 1) != 0) {
											rider.sprite.pose = 39;
											ScriptRunner.step(rider.sprite);
										}
									} else if (raceObjects[hitIndex].kind == 3) {

										rider.flags &= -5;
										rider.flags |= 0x40082;
										rider.resetTimer = GameTables.durations[4];
										rider.bumpTimer = -8;

										soundPlayer.playEffect(28);
										int spawned = effectCount;
										spawnObject(35, 5, 1, 32, 90, (byte) 20);
										if (effectCount > spawned) {
											effects[effectCount - 1].flags |= 0x100;
											effects[effectCount - 1].target = rider;
										}
									} else if (raceObjects[hitIndex].kind == 4) {

										rider.flags &= -5;
										rider.flags |= 0x82;
										rider.resetTimer = GameTables.durations[4] + GameTables.durations[3];

										rider.bumpTimer = -6;

										if ((rider.controlFlags & 1) != 0) {
											rider.sprite.pose = 39;
											ScriptRunner.step(rider.sprite);
										}
									} else if (raceObjects[hitIndex].kind == 5) {

										rider.flags &= -5;
										rider.flags |= 0x102;
										rider.resetTimer = GameTables.durations[7];

										soundPlayer.playEffect(29);
										int spawned = effectCount;
										spawnObject(35, 8, 1, 32, 90, (byte) 20);
										if (effectCount > spawned) {
											effects[effectCount - 1].flags |= 0x9100;
											effects[effectCount - 1].target = rider;
											effects[effectCount - 1].value = rider.resetTimer;
										}
									}
									rider.bumpCount = 0;
									rider.speed = 0;
									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}
								if ((raceObjects[hitIndex].controlFlags & 0x10) == 0) {
									removeObject(hitIndex);
								}
							} else if (raceObjects[hitIndex].kind == 1) {
								// Flag 0x40000 lets this bonus count once; it also zeroes
								// speedBoost in the race state.
								if ((rider.flags & 262144) == 0) {
									soundPlayer.playEffect(23);
									rider.flags |= 262144;
									rider.bumpTimer = -15;
									rider.bumpCount = 0;
									bonusScore += 500;
									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}
							} else if (raceObjects[hitIndex].kind == 2) {

								// Flag 8 keeps the boost from being picked up again while it runs.
								if ((rider.flags & 8) != 0) {
									break collision;
								}

								rider.rollCount = GameTables.durations[1];

								soundPlayer.playEffect(14);

								rider.flags |= 8;
								rider.speed = rider.maxSpeed;
								rider.boostAmount = 20;

							} else if (raceObjects[hitIndex].kind == 7) {

								if ((rider.controlFlags & 1) != 0) {

									raceTicksLeft += GameTables.timings[8] * 20;
									boostDuration = 40;
									boostTicks = GameTables.timings[8];

									soundPlayer.playEffect(25);
								}
								removeObject(hitIndex);

							} else if ((raceObjects[hitIndex].kind == 3 || raceObjects[hitIndex].kind == 4 || raceObjects[hitIndex].kind == 5)) {

								if ((rider.flags & 32) == 0) {

									rider.flags &= -5;
									rider.flags |= 0x42;
									rider.resetTimer = GameTables.durations[4] + GameTables.durations[3];

									if ((rider.controlFlags & 1) != 0) {
										rider.sprite.pose = 39;
										ScriptRunner.step(rider.sprite);
									}

									rider.bounceTimer = 0;
									rider.modeFlags = 0;
								}

								removeObject(hitIndex);

							} else {

								if ((rider.controlFlags & 1) != 0 || rider.skill == 0) rider.glideTimer = 1;
								soundPlayer.playEffect(25);

								int spawned = effectCount;
								spawnObject(35, 0, 1, 32, 90, (byte) 20);

								if (effectCount > spawned) {
									effects[effectCount - 1].flags |= 0x100;
									effects[effectCount - 1].target = rider;
								}

								raceObjects[hitIndex].flags |= 131072;
								raceObjects[hitIndex].jumpCount = GameTables.durations[2];
							}
						}
					}

					if (rider.glideTimer > 0) {
						rider.glideTimer--;
						if (rider.glideTimer < 0) rider.glideTimer = 0;
						if (rider.glideTimer <= 0) {
							if ((rider.controlFlags & 1) != 0) {

								// Item odds: 15% tier 2, 5% each for tiers 3 to 5, 10% tier 1, 60%
								// tier 6.
								int roll = randomIndex(100);
								int tier;
								if (roll < 15) tier = 2;
								else if (roll < 20) tier = 3;
								else if (roll < 25) tier = 4;
								else if (roll < 30) tier = 5;
								else if (roll < 40) tier = 1;
								else tier = 6;

								// The first item of a race flies to a fixed spot; later ones leave the screen sideways.
								int firstItem; int destX, destY;
								if (bonusSpawned <= 0 && humanRider.skill <= 0) {
									bonusSpawned = 1;
									firstItem = 1;
									destX = 564;
									destY = 124;
								} else {
									if (humanRider.lateral >= 0) {
										destX = SpriteRenderer.contentWidth + 40;
										destY = rider.screenY;
									}
									else {
										destX = -40;
										destY = rider.screenY;
									}

									firstItem = 0;
								}
								int startX = rider.screenX;
								int startY = rider.screenY;

								// Direction is in percent with the longer axis at 100: dx 200 and
								// dy 50 give (100, 25); equal distances give (100, 100).
								int dxAbs = Math.abs(destX - startX);
								int dyAbs = Math.abs(destY - startY);

								int fracX;
								int fracY;
								if (dxAbs == 0) {
									fracX = 0;
									fracY = 100;
								} else {
									fracX = 0;
									fracY = 0;
								}
								if (dyAbs == 0) {
									fracX = 100;
									fracY = 0;
								}
								if (dxAbs > 0 && dyAbs > 0) {
									fracX = 100;
									fracY = 100;
									if (dxAbs > dyAbs) {
										fracX = (dxAbs * 100) / dyAbs;
										if (fracX > 100) {
											fracY = (dyAbs * 100) / dxAbs;
											fracX = 100;
										}
									} else {
										fracY = (dyAbs * 100) / dxAbs;
										if (fracY > 100) {
											fracX = (dxAbs * 100) / dyAbs;
											fracY = 100;
										}
									}
								}

								int signX = (destX < startX) ? -fracX : fracX;
								int signY = (destY < startY) ? -fracY : fracY;

								effectDir[0] = signX;
								effectDir[1] = signY;
								spawnObject(24, 1, 5, rider.screenX, rider.screenY, (byte) 18);

								effects[effectCount - 1].flags |= 0x10000;

								// Effect positions are kept in hundredths of a pixel.
								effects[effectCount - 1].fixedX = rider.screenX * 100;
								effects[effectCount - 1].fixedY = rider.screenY * 100;

								effects[effectCount - 1].kind = 31;
								effects[effectCount - 1].frame = RiderState.frameIndexes[tier - 1];
								effects[effectCount - 1].targetX = (short) destX;
								effects[effectCount - 1].targetY = (short) destY;

								if (firstItem != 0) {

									effects[effectCount - 1].fallSpeed = 0;
									effects[effectCount - 1].rewardType = tier;
									effects[effectCount - 1].rewardAmount = GameTables.chargesPerTier[tier - 1];
									effects[effectCount - 1].spawnX = 0;
									effects[effectCount - 1].velX = effectDir[0] * 50;
									effects[effectCount - 1].velY = effectDir[1] * 50;

								} else {

									effects[effectCount - 1].fallSpeed = -20;
									effects[effectCount - 1].flags |= 0x20000;

									effects[effectCount - 1].velX = effectDir[0] * 11;
									effects[effectCount - 1].velY = effectDir[1] * 11;
								}

							} else {
								rider.skill = 0;

								rider.ridingTime = 0;
							}
						}
					}
				}

				int midY = 0;

				if (raceState >= 20) {
					pushStrength = GameTables.timings[3];
					int overlap = findOverlap(rider);
					if (overlap >= 0) {
						int reachA = rider.resistance + rider.resistanceStep;
						int reachB = raceObjects[overlap].resistance + raceObjects[overlap].resistanceStep;
						boolean hit = false;
						int midX = 0;

						// The rider with the lower lateral is pushed further down and the other
						// up, so they separate; modeFlags 1 and 4 match the subtract and add lean
						// used for steering.
						if (rider.lateral < raceObjects[overlap].lateral) {

							if (reachA >= reachB) {
								raceObjects[overlap].addLean(pushStrength);
								raceObjects[overlap].modeFlags = 4;
								raceObjects[overlap].crashTimer = 2;
								raceObjects[overlap].flags |= 0x8000;

								hit = true;
							}
							if (reachA <= reachB) {
								rider.subtractLean(pushStrength);
								rider.modeFlags = 1;
								rider.crashTimer = 2;
								rider.flags |= 0x8000;

								hit = true;
							}
							midX = rider.screenX;
						} else if (rider.lateral >= raceObjects[overlap].lateral) {

							if (reachA >= reachB) {
								raceObjects[overlap].subtractLean(pushStrength);
								raceObjects[overlap].modeFlags = 1;
								raceObjects[overlap].crashTimer = 2;
								raceObjects[overlap].flags |= 0x8000;

								hit = true;
							}
							if (reachA <= reachB) {
								rider.addLean(pushStrength);
								rider.modeFlags = 4;
								rider.crashTimer = 2;
								rider.flags |= 0x8000;

								hit = true;
							}
							midX = raceObjects[overlap].screenX;
						}

						if (rider.phase < raceObjects[overlap].phase) {

							midY = rider.screenY;
						} else {

							midY = raceObjects[overlap].screenY;
						}

						if (hit) {
							if ((rider.controlFlags & 1) != 0) {
								rider.speed -= GameTables.timings[4];
								if (rider.speed < 0) rider.speed = 0;
								raceObjects[overlap].pedalCount = raceObjects[overlap].pedalTimer;
							} else {
								rider.pedalCount = rider.pedalTimer;
							}
						}

						// The spark sits halfway between the two riders, 15 pixels above.
						midX += Math.abs(raceObjects[overlap].screenX - rider.screenX) / 2;
						midY += Math.abs(raceObjects[overlap].screenY - rider.screenY) / 2;

						if ((rider.flags & 0x800000) == 0) {
							spawnObject(35, 9, 1, midX, midY - 15, (byte) 20);
							soundPlayer.playEffect(20);
						}

						// stamina is lowered by each clash; flag 32 empties
						// the other side at once. At zero a rider is bounced away from the other,
						// and knocking out a computer rider scores 500.
						if ((rider.flags & 32) != 0) {
							raceObjects[overlap].stamina = 0;
						} else {
							raceObjects[overlap].stamina -= resolveTargetValue(rider, raceObjects[overlap]);
						}

						if ((raceObjects[overlap].flags & 32) != 0) {
							rider.stamina = 0;
						} else {
							rider.stamina -= resolveTargetValue(raceObjects[overlap], rider);
						}

						if (raceObjects[overlap].stamina <= 0) {
							if ((raceObjects[overlap].controlFlags & 1) == 0) {
								bonusScore += 500;
								rider.pedalCount = rider.pedalTimer;
							}
							if (raceObjects[overlap].lateral < rider.lateral) bounce(raceObjects[overlap], 0);
							else bounce(raceObjects[overlap], 1);
						}
						if (rider.stamina <= 0) {
							if ((rider.controlFlags & 1) == 0) {
								bonusScore += 500;
								raceObjects[overlap].pedalCount = raceObjects[overlap].pedalTimer;
							}
							if (rider.lateral < raceObjects[overlap].lateral) bounce(rider, 0);
							else bounce(rider, 1);
						}

						if ((rider.controlFlags & 1) != 0) rider.lifetime = 100;
						if ((raceObjects[overlap].controlFlags & 1) != 0) raceObjects[overlap].lifetime = 100;
					}
				}

				castSkill(rider);
				tickStatus(rider);
				updateTimers(rider);
				attachTarget(rider);

				// Removal comes last so the status and timer steps above still see this rider.
				removeIfFlagged(index);
			}
		}

		// The camera follows the main rider after every object has moved.
		setShift(mainRider.lateral, mainRider.phase);
		updateEffects();

		if (raceState < 80) {
			// Crash flag 0x10000 on the main rider starts the end sequence at state 80; from 80 on
			// these checks stop.
			if ((mainRider.flags & 0x10000) != 0) {
				raceState = 80;
				mainRider.speed = 0;
			}
			// Touch release pauses only once racing; back pauses at any stage below 80. pauseState
			// goes 1 to 2 to 0 within one frame, so initGame runs on the same frame as the
			// request.
			if (spriteEngine.hasPendingRelease(16) && raceState >= 20) pauseState = 1;
			if (backPressed) { pauseState = 1; backPressed = false; }

			if (pauseState == 1) { pauseState = 2; pauseOverlayStep = 1; }

			if (pauseState == 2) { initGame(); pauseState = 0; }
		}
	}


	int h_lap;
	int lapCount;
	int viewX;
	int viewY;
	int scrollY;
	int touchX;
	int touchY;
	int touchAction;
	float cellSlotRatio;

	/**
	 * Draws the banner for the current raceState. Image 87 is a sheet of three equal frames
	 * stacked vertically, and the source row picks the frame (0, phaseBannerFrame * height, or
	 * 2 * height). Seeds 6–10 and 81–85 are disjoint, so at most one branch draws per call.
	 */
	private void drawPhaseBanner() {
		DecodedImage image;
		int width;
		int height;
		if(this.raceState == 6) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
		}
		else if(this.raceState == 7) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, this.phaseBannerFrame * height, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
		}
		else if(this.raceState == 8) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+91);
			// Alpha is renderer-wide state, so it is restored to 255 right after the translucent
			// draw. Otherwise every later sprite would inherit it.
			SpriteRenderer.setAlpha(this.fadeAlpha);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
			SpriteRenderer.setAlpha(255);
		}
		else if(this.raceState == 9) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+90);
			SpriteRenderer.drawScaledSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1, this.fadeLevel, this.fadeLevel);
		}
		else if(this.raceState == 10) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			SpriteRenderer.setAlpha(this.fadeAlpha);
			painter.drawSpriteCell(image, 0, this.phaseBannerFrame * height, width, height, 800 - width >> 1, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+90);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
			SpriteRenderer.setAlpha(255);
		}

		if(this.raceState == 81) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
		}
		else if(this.raceState == 82) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			// The rotation pivots on the image's right edge. resetState afterwards keeps the
			// rotation off the following draws.
			painter.setScale(this.bannerScale, 1f, (800 - image.getWidth() >> 1) + this.phaseBannerX + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.phaseBannerX, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.raceState == 83) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			painter.setScale(this.bannerScale, 1f, (800 - image.getWidth() >> 1) + this.phaseBannerX + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.phaseBannerX, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.raceState == 84) {
			image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
			width = image.getWidth();
			height = image.getHeight() / 3;
			painter.drawSpriteCell(image, 0, height * 2, width, height, (800 - width >> 1) + this.bannerShiftX, 480 - height >> 1);
			image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
			painter.setScale(this.bannerScale, 1f, (800 - image.getWidth() >> 1) + this.phaseBannerX + image.getWidth(), 480 - image.getHeight() >> 1);
			painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.phaseBannerX, 480 - image.getHeight() >> 1);
			painter.resetState();
		}
		else if(this.raceState == 85) {
			if(this.bannerShiftX <= 0) {
				image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
				width = image.getWidth();
				height = image.getHeight() / 3;
				painter.drawSpriteCell(image, 0, height, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
				image = SpriteCache.getImage(SpriteCache.bigImageStart+92);
				painter.setScale(this.bannerScale, 1f, (800 - image.getWidth() >> 1) + this.phaseBannerX + image.getWidth(), 480 - image.getHeight() >> 1);
				SpriteRenderer.setAlpha(204);
				painter.drawSprite(image, (800 - image.getWidth() >> 1) + this.phaseBannerX, 480 - image.getHeight() >> 1);
				SpriteRenderer.setAlpha(255);
				painter.resetState();
			}
			else {
				image = SpriteCache.getImage(SpriteCache.bigImageStart+87);
				width = image.getWidth();
				height = image.getHeight() / 3;
				painter.drawSpriteCell(image, 0, 0, width, height, this.bannerShiftX + (800 - width >> 1), 480 - height >> 1);
			}
		}

		// This range admits only 93. Bit 2 of framesDrawn hides the image for 4 counts out of every
		// 8, which makes it blink.
		if(this.raceState >= 93 && this.raceState < 94 && (ArraySorter.framesDrawn & 4) == 0) {
			image = SpriteCache.getImage(50);
			painter.drawSprite(image, 800 - image.getWidth() >> 1, 480 - image.getHeight() >> 1);
		}

	}

	private void updateResults() {
		switch (this.resultsState) {
			case 0: {
				if (!this.consumeDelay()) {
					this.transition.start(17);
					this.resultsState = 10;
					GameActivity.soundPlayer.playMusic(6, true);
					// Round score starts at 2000. bannerPos[2] is added to, not reset, before
					// being averaged over the three lanes.
					this.bannerPos[0] = 2000;

					for (int i = 0; i < 3; i++) {
						this.bannerPos[2] += laneOffsets[i];
					}

					this.bannerPos[1] = this.bannerPos[2] / 3;
					// Both branches add |elapsed - target| converted to seconds (20 ticks per
					// second), mod 60, times 100. So finishing early or late both add. Example:
					// target 2400, elapsed 1800 gives 600 / 20 = 30, so 3000 points.
					if (raceTicksLeft < GameTables.targetTimes[levelIndex]) {
						this.bannerPos[0] += (GameTables.targetTimes[levelIndex] - raceTicksLeft) / 0x14 % 60 * 100;
					}

					if (raceTicksLeft > GameTables.targetTimes[levelIndex]) {
						this.bannerPos[0] += (raceTicksLeft - GameTables.targetTimes[levelIndex]) / 0x14 % 60 * 100;
					}

					this.bannerPos[0] += this.bannerPos[1] * 100;
					this.bannerPos[0] += GameActivity.bonusScore;
					// Start positions for the slide-in in mode 20. Tier reaches 0 after exactly 8
					// steps (544 / 68). Level then reads -295 + 8 * 36 = -7 and is snapped to 0.
					this.resultsPanelOffsetY = -295;
					this.resultsRibbonOffsetX = 544;
					int remaining = GameTables.targetTimes[levelIndex] - raceTicksLeft;
					// A stored 0 means no record yet. Otherwise the smaller remaining value
					// replaces the stored one.
					if (GameActivity.bestTimes[levelIndex] > remaining || GameActivity.bestTimes[levelIndex] == 0) {
						GameActivity.bestTimes[levelIndex] = remaining;

						// record layout: length header followed by one int per level
						try {
							// Layout is a 4-byte length header plus 10 ints, so 44 bytes. The
							// header is written as 0 first and then overwritten with the final
							// length. A failed write is swallowed, and the in-memory best time
							// stays updated.
							byte[] buffer = new byte[0x100];
							int offset = 0;
							SpriteEngine.initFile("BEST_TIME");
							SpriteEngine.writeInt(0, buffer, offset);
							offset += 4;

							for(int i = 0; i < GameActivity.bestTimes.length; ++i) {
								SpriteEngine.writeInt(GameActivity.bestTimes[i], buffer, offset);
								offset += 4;
							}

							if(offset < buffer.length) {
								SpriteEngine.writeInt(offset, buffer, 0);
								SpriteEngine.saveToFile(buffer, offset);
							}
						}catch(Exception e) {
						}
					}
				}
				break;
			}

			case 10: {
				if (this.transition.isDone()) {
					this.resultsState = 20;
				}
				break;
			}
			case 20: {
				this.resultsPanelOffsetY += 36;
				this.resultsRibbonOffsetX -= 68;
				if (this.resultsRibbonOffsetX <= 0) {
					this.resultsRibbonOffsetX = (this.resultsPanelOffsetY = 0);
					this.resultsState = 25;
				}
				break;
			}
			// Passes through for a single frame before input handling starts.
			case 25: {
				this.resultsState = 40;
				break;
			}
			case 30: {
				if (this.updatePurchaseFlow()) {
					this.startNewGame();
				}
				break;
			}
			case 40: {
				this.backButtonFrame = 0;
				// Back and releasing button 10 both fold the round score into player.posX and
				// advance. In demo mode they go to the purchase flow (30) instead.
				if (this.backPressed) {
					this.resultsState = 41;
					this.scaleX = 1f;
					this.player.posX += this.bannerPos[0];
					this.backPressed = false;
					if (GameActivity.demoMode) {
						this.openShopDialog();
						this.resultsState = 30;
					}
				}

				if (GameActivity.spriteEngine.isPressed(10)) {
					this.backButtonFrame = 1;
				}

				if (GameActivity.spriteEngine.hasPendingRelease(10)) {
					this.backButtonFrame = 0;
					this.resultsState = 41;
					this.scaleX = 1f;
					this.player.posX += this.bannerPos[0];
					GameActivity.soundPlayer.playEffect(31);
					if (GameActivity.demoMode) {
						this.openShopDialog();
						this.resultsState = 30;
					}
				}

				this.submitButtonFrame = 1;
				if (GameActivity.spriteEngine.isPressed(9)) {
					this.submitButtonFrame = 2;
				}

				// Releasing button 9 submits the round score and the 1-based level number.
				if (GameActivity.spriteEngine.hasPendingRelease(9)) {
					GameServiceManager.setScore("" + this.bannerPos[0]);
					GameServiceManager.setLevel(String.valueOf(GameActivity.levelIndex + 1));
					GameActivity.scoreSender.submitScore();
					GameServiceManager.setMessage(GameTables.message);
					GameActivity.scoreSender.flushScores();
					this.submitButtonFrame = 1;
				}

				if (GameActivity.scoreSender.hasPendingScore()) {
					GameActivity.scoreSender.clearPendingScore();
					// The 20000 bonus is granted only while record 212 is not unlocked. The
					// "$20000 GET!!" overlay in drawResultPanel shows while mode 45 lasts.
					if (this.scoreStore.getRecordValue(212) <= 0) {
						this.resultsState = 45;
						this.fadeTimer = 30;
						this.scoreStore.incrementRecord(212);
						this.player.posX += 20000;
					}
				}
				break;
			}
			case 41: {
				// A short scale pulse. It takes a few frames, depending on float rounding near
				// 1.1.
				this.scaleX += 0.05f;
				if (this.scaleX >= 1.1f) {
					this.scaleX = 1f;
					this.resultsState = 50;
				}
				break;
			}
			case 45: {
				if (!this.consumeDelay()) {
					this.resultsState = 40;
				}
				break;
			}
			case 50: {
				if (GameActivity.finishRequested) {
					this.resultsState = 70;
					this.fadeTimer = 40;
				} else {
					// levelIndex is advanced before use. That is why the finished level is
					// levelIndex - 1 in the stageTimes slot and in the achievement checks below.
					// unlockedLevels keeps the highest level count reached.
					++GameActivity.levelIndex;
					if (GameActivity.levelIndex + 1 > GameActivity.unlockedLevels) {
						GameActivity.unlockedLevels = GameActivity.levelIndex + 1;
					}

					if (this.player.posX >= 100000) {
						GameActivity.scoreSender.unlockAchievement("1521282");
					}

					System.out.println("gold:" + this.player.posX);
					GameServiceManager.setScore("" + this.player.posX);
					GameActivity.scoreSender.submitScore();
					// Reaching index 9 ends the run through the closing sequence (80 → 81 → 90)
					// instead of loading another level.
					if (GameActivity.levelIndex >= 9) {
						this.resultsState = 80;
					} else {
						this.player.stageTimes[GameActivity.levelIndex - 1] = GameActivity.raceTicks;
						GameActivity.raceTicks = 0;
						this.loadLevel(0);
						this.resetRound();
						GameActivity.countdown = 100;
						if (GameActivity.levelIndex - 1 == 0) {
							GameActivity.scoreSender.unlockAchievement("1521252");
						} else if (GameActivity.levelIndex - 1 == 1) {
							GameActivity.scoreSender.unlockAchievement("1521272");
						} else if (GameActivity.levelIndex - 1 == 2) {
							GameActivity.scoreSender.unlockAchievement("1521262");
						}
					}
				}
				break;
			}
			case 70: {
				if (!this.consumeDelay()) {
					this.startNewGame();
				}
				break;
			}
			case 80: {
				this.transition.start(2);
				this.resultsState = 81;
				break;
			}
			case 81: {
				if (this.transition.isDone()) {
					this.resultsState = 90;
				}
				break;
			}
			case 90: {
				this.introState = 0;
				GameActivity.countdown = 75;
				this.raceControlsShown = false;
				Sprite button = new Sprite();
				GameActivity.spriteEngine.reset();
				button.clear();
				button.flags = Integer.MIN_VALUE;
				button.id = 10;
				button.x = SpriteRenderer.offsetX + 10;
				button.y = SpriteRenderer.offsetY + 480 - 100 - 5;
				button.width = 93;
				button.height = 100;
				GameActivity.spriteEngine.addSprite(button);
				this.backButtonFrame = 0;
				this.introButtonOffset = 0x51;
				this.introSlide = -420;
				GameActivity.soundPlayer.playMusic(6, true);
				break;
			}
			default: {
				break;
			}
		}
	}

	private void drawResultPanel() {
		if(this.resultsState == 0) {
			return;
		}

		// variant is 0 or 1 from player.bikeType. It offsets the background pair (+52/+53 and
		// +50/+51) and the medal image (221/222).
		int[] frameIds = {53, 51};
		int[] frameOffsets = {14, 20};
		int variant;
		if(this.player.bikeType > 1) {
			variant = 0;
		}
		else {
			variant = 1;
		}

		DecodedImage bgTop = SpriteCache.getImage(SpriteCache.bigImageStart + variant + 52);
		painter.drawSprite(bgTop, 0, 0);
		DecodedImage bgBottom = SpriteCache.getImage(SpriteCache.bigImageStart + variant + 50);
		painter.drawSprite(bgBottom, 60, 480 - bgBottom.getHeight() - 15);
		DecodedImage overlay = SpriteCache.getImage(SpriteCache.bigImageStart + 54);
		painter.drawSprite(overlay, 0, 0);
		DecodedImage ribbon = SpriteCache.getImage(225);
		painter.drawSprite(ribbon, 800 - ribbon.getWidth() + this.resultsRibbonOffsetX, 290);
		variant += 221;
		DecodedImage medal = SpriteCache.getImage(variant);
		painter.drawSprite(medal, 800 - medal.getWidth() - 40, this.resultsPanelOffsetY + 10);
		DecodedImage panel = SpriteCache.getImage(223);
		int panelW = panel.getWidth();
		int panelH = panel.getHeight() / 3;
		int rowY;
		int rowX;
		// Chinese text needs a different row origin for the three result rows.
		if(LocaleHelper.isChinese == 0) {
			rowY = 110;
			rowX = 350;
		}
		else {
			rowY = 100;
			rowX = 405;
		}

		for(int row = 0; row < 3; ++row) {
			painter.drawSpriteCell(panel, 0, panelH * row, panelW, panelH, rowX, rowY + row * 55 + this.resultsPanelOffsetY);
		}

		DecodedImage raw = SpriteCache.getImage(224);
		painter.drawSprite(raw, 800 - raw.getWidth() - 77, this.resultsPanelOffsetY + 115);
		this.drawNumber(578, this.resultsPanelOffsetY + 115, this.bannerPos[1], 8, 6);
		int timeY = this.resultsPanelOffsetY + 170;
		int ticks = GameActivity.raceTicksLeft;
		// 20 ticks per second. Example: 1250 ticks gives 62 s, shown as minutes 1, seconds 2 and
		// leftover ticks 10.
		int seconds = ticks / 20;
		DecodedImage digitSheet;
		if(LocaleHelper.isChinese == 0) {
			digitSheet = SpriteCache.getImage(226);
		}
		else {
			digitSheet = SpriteCache.getImage(187);
		}

		this.drawNumber(578, timeY, seconds / 60, 24, 2);
		this.drawNumber(638, timeY, seconds % 60, 24, 2);
		this.drawNumber(703, timeY, ticks % 20, 24, 2);
		// The digit sheet has 12 cells. Cells 10 and 11 are the separators drawn between the time
		// fields.
		int numW = digitSheet.getWidth() / 0xc;
		int numH = digitSheet.getHeight();
		painter.drawSpriteColumn(digitSheet, 10, numW, numH, 622, timeY);
		painter.drawSpriteColumn(digitSheet, 11, numW, numH, 684, timeY);
		this.drawNumber(578, this.resultsPanelOffsetY + 225, this.bannerPos[0], 8, 6);
		DecodedImage arrow = SpriteCache.getImage(300);
		painter.drawSpriteColumn(arrow, this.backButtonFrame, arrow.getWidth() / 2, arrow.getHeight(), 10, (480 - arrow.getHeight()) - 5);
		DecodedImage hint = SpriteCache.getImage(SpriteCache.bigImageStart + 14);
		int hintW = hint.getWidth() / 3;
		int hintH = hint.getHeight();
		// Yields 0 or 1, flipping every 32 counts, for the blinking hint.
		int blinkFrame = (ArraySorter.framesDrawn & 0x20) >> 5;
		// While record 212 is locked, the hint blinks between frames 0 and 1 unless it is pressed
		// (frame 2). Once unlocked it shows submitButtonFrame directly.
		if(this.scoreStore.getRecordValue(212) <= 0) {
			if(this.submitButtonFrame != 2) {
				painter.drawSpriteColumn(hint, blinkFrame, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
			}
			else {
				painter.drawSpriteColumn(hint, this.submitButtonFrame, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
			}
		}
		else {
			painter.drawSpriteColumn(hint, this.submitButtonFrame, hintW, hintH, 800 - hintW - 5, 480 - hintH - 5);
		}

		if(this.resultsState == 70) {
			DecodedImage message = SpriteCache.getImage(169);
			painter.drawSprite(message, 800 - message.getWidth() >> 1, 480 - message.getHeight() >> 1);
		}


		if(this.resultsState == 30) {
			this.drawShopDialog();
		}

		if(this.resultsState != 45) {
			return;
		}

		DecodedImage badge = SpriteCache.getImage(32);
		int badgeX = 800 - badge.getWidth() >> 1;
		painter.drawSpriteCell(badge, 0, 91, badge.getWidth(), badge.getHeight() - 91, badgeX, 90);
		SpriteRenderer.setOutline(6, SpriteRenderer.argbColor(0, 0, 0));
		SpriteRenderer.setFontSize(40, false);
		painter.drawWrappedText("$20000 GET!!", 24, 0, 300, 0, badgeX + 10, 180, badgeX + 10, 180, SpriteRenderer.argbColor(255, 255, 255), 1);
	}

	private void updateRetryMenu() {
		switch (this.retryMenuState) {
			case 0: {
				this.retryMenuState = 10;
				this.selectedOption = 0;
				this.menuItemCount = 2;
				break;
			}
			case 10: {
				// Slides the menu in. panelX is reset to 0 when bottomBarOffset reaches 0, so its final
				// position does not depend on slideStep.
				this.panelX += 100;
				this.bottomBarOffset -= this.slideStep;
				if (this.bottomBarOffset <= 0) {
					this.bottomBarOffset = (this.panelX = 0);
					this.retryMenuState = 20;
				}
				break;
			}
			case 20: {
				// A press only highlights. The release selects, and that break leaves just the for
				// loop.
				for (int i = 0; i < 2; i++) {
					if (GameActivity.spriteEngine.isPressed(this.menuButtonIds[i])) {
						this.selectedIndex = i;
						GameActivity.soundPlayer.playEffect(27);
					}
					if (!GameActivity.spriteEngine.hasPendingRelease(this.menuButtonIds[i])) {
						continue;
					}
					this.selectedOption = i;
					this.retryMenuState = 21;
					this.scaleX = 1f;
					GameActivity.soundPlayer.playEffect(26);
					break;
				}
				break;
			}
			case 21: {
				this.scaleX += 0.05f;
				if (this.scaleX >= 1.1f) {
					this.scaleX = 1f;
					if (this.selectedOption == 0) {
						this.retryMenuState = 22;
					} else {
						this.retryMenuState = 80;
					}
				}
				break;
			}
			case 22: {
				// Slides out until bottomBarOffset reaches 80, then pins panelX at -397.
				this.bottomBarOffset += this.slideStep;
				this.panelX -= 100;
				if (this.bottomBarOffset >= 80) {
					this.bottomBarOffset = 80;
					this.panelX = -397;
					this.retryMenuState = 30;
				}
				break;
			}
			case 30: {
				this.retryMenuState = 31;
				break;
			}
			case 31: {
				this.retryMenuState = 80;
				break;
			}
			case 70: {
				if (!this.consumeDelay()) {
					this.retryMenuState = 71;
				}
				break;
			}
			case 71: {
				this.startNewGame();
				break;
			}
			case 80: {
				// Option 0 retries the current level. Any other option starts a new game.
				if (this.selectedOption == 0) {
					this.loadLevel(GameActivity.levelIndex);
					this.resetRound();
					GameActivity.countdown = 100;
				} else {
					this.startNewGame();
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	private void drawRetryMenu() {
		GameActivity.fillScreenBlack();
		DecodedImage logo = SpriteCache.getImage(31);
		int logoX = 800 - logo.getWidth() >> 1;
		painter.drawSprite(logo, logoX, this.panelX + 0);
		DecodedImage buttons = SpriteCache.getImage(170);
		int cellW = buttons.getWidth() / 2;
		int cellH = buttons.getHeight() / 2;
		int i;
		for(i = 0; i < 2; ++i) {
			int frame = this.selectedIndex == i?1:0;
			// The button sheet is 2x2. Its column is the highlight state and its row is the
			// button. panelX is used here as a vertical offset.
			painter.drawSpriteCell(buttons, frame * cellW, cellH * i, cellW, cellH, 335, i * 86 + 180 + this.panelX);
		}

		this.drawSlideStrip(4, 0);
	}

	/**
	 * Orders by descending phase. Equal phases return -1, and 0 is never returned.
	 */
	private static int compareSprites(RiderState first, RiderState second) {
		int result = -1;
		if(second.phase > first.phase) {
			result = 1;
		}

		return result;
	}

	private static void setShift(int amount, int start) {
		GameActivity.cameraPhase    = start;
		// 8.8 fixed point: amount is scaled by amplitudeTable[0x6c] / blueChannel[0x6c] and
		// negated. The shift rounds toward negative infinity. Example: 3, 2 and amount 10 give
		// -(7680 / 2) >> 8 = -15. The divisor must be nonzero, and amplitude * amount must stay
		// below 2^23 so the shift fits in an int.
		GameActivity.cameraShift   = -((amplitudeTable[0x6c] * amount << 8) / blueChannel[0x6c]) >> 8;
	}

	// the low nibble of style selects the digit sheet, bit 0x10 forces digitCount digits
	private static void drawDigits(int x, int y, int value, int style, int digitCount) {
		int index = 0;
		int[] digits = new int[10];
		int flags = style & 240;
		style &= 15;
		int i;
		// Digits are stored least significant first. A value of 0 still yields one digit, and 10
		// slots cover any int.
		for(i = 0; i < digits.length; ++i) {
			digits[index] = value % 10;
			value /= 10;
			++index;
			if(value == 0) {
				break;
			}
		}

		// Unfilled slots are still 0, so forcing the count pads with leading zeros. Example: value
		// 7, count 3 draws "007".
		if((flags & 16) != 0) {
			index = digitCount;
		}

		int digitWidth;
		int digitHeight;
		int yOffset = 0;
		DecodedImage numSheet;
		if(style == 0) {
			numSheet = SpriteCache.getImage(SpriteCache.bigImageStart + 82);
			digitWidth = numSheet.getWidth() / 10;
			digitHeight = numSheet.getHeight();
		}else if(style == 1) {
			numSheet = SpriteCache.getImage(SpriteCache.bigImageStart + 83);
			digitWidth = numSheet.getWidth() / 13;
			digitHeight = numSheet.getHeight();
		}else if(style == 2) {
			numSheet = SpriteCache.getImage(13);
			digitHeight = 0;
			digitWidth = 20;
		}else if(style == 3) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
			}else {
				numSheet = SpriteCache.getImage(187);
			}

			digitWidth = numSheet.getWidth() / 12;
			digitHeight = numSheet.getHeight();
		}else if(style == 4) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = 0;
			digitWidth = 19;
		}else if(style == 5) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = 0;
			digitWidth = 19;
		}else if(style == 6) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
				yOffset = 2;
			}else {
				numSheet = SpriteCache.getImage(187);
				yOffset = 0;
			}

			digitWidth = numSheet.getWidth() / 12;
			digitHeight = numSheet.getHeight();
		}else if(style == 7) {
			numSheet = SpriteCache.getImage(14);
			digitWidth = numSheet.getWidth() / 11;
			digitHeight = numSheet.getHeight();
		}else if(style == 8) {
			if(LocaleHelper.isChinese == 0) {
				numSheet = SpriteCache.getImage(226);
			}else {
				numSheet = SpriteCache.getImage(187);
			}

			digitWidth = numSheet.getWidth() / 0xc;
			digitHeight = numSheet.getHeight();
		}else if(style == 9) {
			numSheet = SpriteCache.getImage(121);
			digitHeight = numSheet.getHeight();
			digitWidth = 19;
		}else {
			digitHeight = 0;
			digitWidth = 18;
			numSheet = null;
		}

		if(style == 0) {
			// Style 0 is right-aligned: x is the position of the least significant digit, and the
			// rest are drawn leftward.
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[i], digitWidth, digitHeight, x - (i * digitWidth), y);
			}

			return;
		}

		if(style == 1) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, digitHeight, (i * digitWidth) + x, y);
			}

			return;
		}

		if(style == 2) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, 26, (i * digitWidth) + x, y);
			}

			return;
		}

		if(style == 3) {
			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, digitHeight, (i * digitWidth) + x, y);
			}

			return;
		}
		else {
			if(style == 4) {
				i = 0;
				int pos = index - 1;
				while(i < index) {
					// Styles 4, 5 and 6 are also right-aligned on x. Styles 4 and 5 tighten the
					// spacing to 16 px (19 - 3).
					painter.drawSpriteColumn(numSheet, digits[pos], digitWidth, 22, x - (pos * (digitWidth - 3)), y);
					i += 1;
					--pos;
				}

				return;
			}

			if(style == 5) {
				i = 0;
				int pos = index - 1;
				while(i < index) {
					painter.drawSpriteColumn(numSheet, digits[pos], digitWidth, 22, x - (pos * (digitWidth - 3)), y);
					i += 1;
					--pos;
				}

				return;
			}
			else {
				if(style == 6) {
					i = 0;
					int pos = index - 1;
					while(i < index) {
						painter.drawSpriteColumn(numSheet, digits[pos], digitWidth, digitHeight, x - (pos * digitWidth), y + yOffset);
						i += 1;
						--pos;
					}

					// Image 181 goes just right of the number, which ends at x.
					numSheet = SpriteCache.getImage(181);
					painter.drawSprite(numSheet, x + 10 + digitWidth, y);
					return;
				}

				if(style == 7) {
					for(i = 0; i <= index - 1; ++i) {
						painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, digitHeight, x + (i * digitWidth), y);
					}

					return;
				}
			}

			// Style 9 is left-to-right at 16 px spacing. Styles 1, 2, 3, 7 and the final loop draw
			// left-to-right from x at full cell width.
			if(style == 9) {
				for(i = 0; i <= index - 1; ++i) {
					painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, digitHeight, ((digitWidth - 3) * i) + x, y);
				}

				return;
			}

			for(i = 0; i <= index - 1; ++i) {
				painter.drawSpriteColumn(numSheet, digits[index - i - 1], digitWidth, digitHeight, (i * digitWidth) + x, y);
			}
		}
	}


	public static String noticeText = null;
	boolean ready = false;
	/**
	 * Fixed when the object is built: 150 * 12 / 100 = 18. A later change to frameRate does not
	 * update it.
	 */
	final int frameMargin = frameRate * 12 / 100;

	/**
	 * Nothing counts down until raceState reaches 20.
	 */
	private void updateTimers(RiderState rider) {
		if (raceState >= 20) {
			if ((rider.flags & 0x10000) == 0) {
				rider.fallTimer++;
			}
			if ((rider.flags & 0x20) != 0) {
				rider.lastTilt--;
				if (rider.lastTilt <= 0) {
					rider.flags &= ~0x20;
					rider.distanceTravelled = 0;
				}
			}
			if ((rider.flags & 0x8) != 0) {
				rider.rollCount--;
				if (rider.rollCount <= 0) {
					rider.flags &= ~0x8;
				}
			}
			if ((rider.flags & 0x400) != 0) {
				rider.autoRide--;
				if (rider.autoRide <= 0) {
					// When auto-ride ends it also clears the roll bit 0x8, even if rollCount is
					// still positive.
					rider.flags &= ~(0x400 | 0x8);
				}
			}

		}
	}

	/**
	 * Levels below 10 are ignored. Row level - 10 of upgradeTable holds the increments, e.g. level
	 * 12 uses row 2 and sets shadowSprite.animationSet to 73.
	 */
	private static void applyUpgrade(RiderState rider, int level) {
		if (level - 10 >= 0) {
			int[] stats = GameTables.upgradeTable[level - 10];
			rider.upgradeId = level;
			rider.shadowSprite.animationSet = ((rider.upgradeId - 10) + 71);
			rider.shadowSprite.pose = 0;
			// stats[1] raises both maxSpeed, capped at 50, and boostLimit, capped at 80.
			rider.speedStep += stats[0];
			rider.maxSpeed += stats[1];
			if (rider.maxSpeed > 50) {
				rider.maxSpeed = 50;
			}
			rider.boostLimit += stats[1];
			if (rider.boostLimit > 80) {
				rider.boostLimit = 80;
			}
			rider.maxLean += stats[2];
			rider.rideStart += stats[3];
			rider.stamina += stats[4];
			rider.rangeBase += stats[5];
		}

	}

	/**
	 * Zones above 10 and non-positive actions are ignored and return false. Any positive action
	 * highlights; only action 1 commits or rejects and returns true.
	 */
	private boolean onSlotTouch(int zone, int slot, int action) {
		if (listMode == 0) {
			activeItem = -1;
			if (zone <= 10 && action > 0) {
				activeItem = cellCounts[slot];
				if (isUnlocked(cellCounts[slot]) && action == 1) {
					soundPlayer.playEffect(33);
					activeItem = cellCounts[slot];
					shopState = 29;
					confirmResult = -1;
					pulseScale = 1.0F;
					resetResultPanel();
					return true;
				}

				if (!isUnlocked(cellCounts[slot])) {
					activeItem = -1;
					if (action == 1) {
						soundPlayer.playEffect(11);
						shopState = 40;
						fadeTimer = 30;
						return true;
					}
				}
			}
		} else if (listMode == 1) {
			selectedOption = -1;
			if (zone <= 10 && action > 0) {
				selectedOption = slot;
				// Only slots below unlockedLevels are open; it starts at 1, so only slot 0 is open at
				// first.
				if (slot <= unlockedLevels - 1 && action == 1) {
					soundPlayer.playEffect(33);
					selectedOption = slot;
					levelIndex = slot;
					stageMenuState = 30;
					return true;
				}

				if (slot > unlockedLevels - 1) {
					selectedOption = -1;
					if (action == 1) {
						soundPlayer.playEffect(11);
						stageMenuState = 50;
						fadeTimer = 30;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Draws four rows of icon 329, with counts from itemTable[index]; icons sit 15 px apart, rows
	 * 30 px.
	 */
	private static void drawCounters(int index, int x, int y) {
		DecodedImage image = SpriteCache.getImage(329);

		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < GameTables.itemTable[index][row]; col++) {
				painter.drawSprite(image, col * 15 + x, row * 30 + y);
			}
		}

	}

	/**
	 * Consumes the one-shot request bit 0x400000 once per press. With 0x400 active it boosts;
	 * otherwise skill picks the skill. Each new object is written at raceObjects[objectCount],
	 * so objectCount must stay below 64.
	 */
	private void castSkill(RiderState rider) {
		if ((rider.flags & 0x400) != 0 && (rider.flags & 0x400000) != 0) {
			rider.flags &= ~0x400000;
			// Above maxSpeed the request is still consumed but nothing happens.
			if (rider.speed <= rider.maxSpeed) {
				// Bit 0x800000 mutes this rider's sounds; the rest of the skill still runs.
				if ((rider.flags & 0x800000) == 0) {
					soundPlayer.playEffect(14);
				}

				rider.rollCount = GameTables.durations[9];
				rider.speed = rider.boostLimit;
				rider.boostAmount = 20;
				if ((rider.controlFlags & 1) == 0) {
					rider.rollCount += GameTables.timings[5] * 20;
				}

				int spawned = effectCount;
				spawnObject(36, 0, 1, 32, 90, (byte) 17);
				// The code treats the last entry of effects as the one spawnObject just added, so
				// no other spawn may come between.
				if (effectCount > spawned) {
					effects[effectCount - 1].flags |= 0x2100;
					effects[effectCount - 1].target = rider;
					effects[effectCount - 1].timer = GameTables.durations[0];
				}
				rider.flags |= 0x8;
			}
		} else if (rider.skill > 0 && (rider.flags & 0x400000) != 0) {
			rider.flags &= ~0x400000;
			switch (rider.skill) {
				case 1: {
					int targetIndex = findTarget(rider);
					raceObjects[objectCount] = new RiderState();
					raceObjects[objectCount].sprite = new ScriptState();
					// With no target the child lives 20 ticks instead of 4000 and has no
					// parentRider.
					if (targetIndex < 0) {
						raceObjects[objectCount].fallTimer = 20;
						raceObjects[objectCount].parentRider = null;
						raceObjects[objectCount].bumpTimer = 2;
					} else {
						// The child is aimed at a window of the sprite width centred on the target's
						// lateral. Its aimDistance is the target's absolute track position.
						raceObjects[objectCount].aimLeft = (raceObjects[targetIndex].lateral - raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimRight = (raceObjects[targetIndex].lateral
								+ raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimDistance = (raceObjects[targetIndex].phase + raceObjects[targetIndex].laps
								* levelWidth);
						raceObjects[objectCount].parentRider = raceObjects[targetIndex];
						raceObjects[objectCount].fallTimer = 4000;
						raceObjects[objectCount].bumpTimer = compareSprites(rider, raceObjects[targetIndex]) * 2;
					}

					raceObjects[objectCount].kind = 1;
					RiderState child = raceObjects[objectCount];
					raceObjects[objectCount].maxLean = 12;
					child.speedStep = 12;
					raceObjects[objectCount].controlFlags = 10;
					raceObjects[objectCount].flags = 0;
					raceObjects[objectCount].setAnimation(52);
					raceObjects[objectCount].setPosition(rider.lateral, rider.phase + 2);
					raceObjects[objectCount].laps = rider.laps;
					raceObjects[objectCount].ownerRider = rider;
					ScriptRunner.step(raceObjects[objectCount].sprite);
					objectCount++;
					break;
				}
				case 2:
					if ((rider.flags & 0x20) == 0) {
						if ((rider.flags & 0x800000) == 0) {
							soundPlayer.playEffect(18);
						}

						rider.rollCount = GameTables.durations[0];
						if ((rider.controlFlags & 1) == 0) {
							rider.rollCount += GameTables.timings[5] * 20;
						}

						int spawned = effectCount;
						spawnObject(36, 0, 1, 32, 90, (byte) 17);
						if (effectCount > spawned) {
							effects[effectCount - 1].flags |= 0x2100;
							effects[effectCount - 1].target = rider;
							effects[effectCount - 1].timer = GameTables.durations[0];
						}
						rider.flags |= 0x8;
						rider.lastTilt = GameTables.durations[0];
						rider.distanceTravelled = 4 - rider.rideStart;
						spawned = effectCount;
						spawnObject(35, 1, 1, 32, 90, (byte) 18);
						if (effectCount > spawned) {
							effects[effectCount - 1].flags |= 0x4100;
							effects[effectCount - 1].target = rider;
							effects[effectCount - 1].timer = GameTables.durations[0];
						}
						rider.flags |= 0x20;
						rider.speed = rider.boostLimit;
						rider.boostAmount = 20;
						break;
					}
					// already active: no charge is used
					return;
				case 3: {
					int targetIndex = findTarget(rider);
					raceObjects[objectCount] = new RiderState();
					raceObjects[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						raceObjects[objectCount].fallTimer = 20;
						raceObjects[objectCount].parentRider = null;
						raceObjects[objectCount].bumpTimer = 2;
					} else {
						raceObjects[objectCount].aimLeft = (raceObjects[targetIndex].lateral - raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimRight = (raceObjects[targetIndex].lateral
								+ raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimDistance = (raceObjects[targetIndex].phase + raceObjects[targetIndex].laps
								* levelWidth);
						raceObjects[objectCount].parentRider = raceObjects[targetIndex];
						raceObjects[objectCount].fallTimer = 4000;
						raceObjects[objectCount].bumpTimer = compareSprites(rider, raceObjects[targetIndex]) * 2;
					}

					raceObjects[objectCount].kind = 3;
					RiderState child = raceObjects[objectCount];
					raceObjects[objectCount].maxLean = 12;
					child.speedStep = 12;
					raceObjects[objectCount].controlFlags = 10;
					raceObjects[objectCount].flags = 0;
					raceObjects[objectCount].setAnimation(57);
					raceObjects[objectCount].setPosition(rider.lateral, rider.phase + 2);
					raceObjects[objectCount].laps = rider.laps;
					raceObjects[objectCount].ownerRider = rider;
					ScriptRunner.step(raceObjects[objectCount].sprite);
					objectCount++;
					break;
				}
				case 4: {
					if ((rider.flags & 0x800000) == 0) {
						soundPlayer.playEffect(16);
					}

					int targetIndex = findTarget(rider);
					raceObjects[objectCount] = new RiderState();
					raceObjects[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						raceObjects[objectCount].fallTimer = 20;
						raceObjects[objectCount].parentRider = null;
						raceObjects[objectCount].bumpTimer = 2;
					} else {
						raceObjects[objectCount].aimLeft = (raceObjects[targetIndex].lateral - raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimRight = (raceObjects[targetIndex].lateral
								+ raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimDistance = (raceObjects[targetIndex].phase + raceObjects[targetIndex].laps
								* levelWidth);
						raceObjects[objectCount].parentRider = raceObjects[targetIndex];
						raceObjects[objectCount].fallTimer = 4000;
						raceObjects[objectCount].bumpTimer = compareSprites(rider, raceObjects[targetIndex]) * 2;
					}

					raceObjects[objectCount].kind = 4;
					RiderState child = raceObjects[objectCount];
					raceObjects[objectCount].maxLean = 12;
					child.speedStep = 12;
					raceObjects[objectCount].controlFlags = 10;
					raceObjects[objectCount].flags = 0;
					raceObjects[objectCount].setAnimation(58);
					raceObjects[objectCount].setPosition(rider.lateral, rider.phase + 2);
					raceObjects[objectCount].laps = rider.laps;
					raceObjects[objectCount].ownerRider = rider;
					ScriptRunner.step(raceObjects[objectCount].sprite);
					objectCount++;
					break;
				}
				case 5: {
					if ((rider.flags & 0x800000) == 0) {
						soundPlayer.playEffect(29);
					}

					int targetIndex = findTarget(rider);
					raceObjects[objectCount] = new RiderState();
					raceObjects[objectCount].sprite = new ScriptState();
					if (targetIndex < 0) {
						raceObjects[objectCount].fallTimer = 20;
						raceObjects[objectCount].parentRider = null;
						raceObjects[objectCount].bumpTimer = 2;
					} else {
						raceObjects[objectCount].aimLeft = (raceObjects[targetIndex].lateral - raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimRight = (raceObjects[targetIndex].lateral
								+ raceObjects[targetIndex].sprite.width / 2);
						raceObjects[objectCount].aimDistance = (raceObjects[targetIndex].phase + raceObjects[targetIndex].laps
								* levelWidth);
						raceObjects[objectCount].parentRider = raceObjects[targetIndex];
						raceObjects[objectCount].fallTimer = 4000;
						raceObjects[objectCount].bumpTimer = compareSprites(rider, raceObjects[targetIndex]) * 2;
					}

					raceObjects[objectCount].kind = 5;
					RiderState child = raceObjects[objectCount];
					raceObjects[objectCount].maxLean = 12;
					child.speedStep = 12;
					raceObjects[objectCount].controlFlags = 10;
					raceObjects[objectCount].flags = 0;
					raceObjects[objectCount].setAnimation(59);
					raceObjects[objectCount].setPosition(rider.lateral, rider.phase + 2);
					raceObjects[objectCount].laps = rider.laps;
					raceObjects[objectCount].ownerRider = rider;
					ScriptRunner.step(raceObjects[objectCount].sprite);
					objectCount++;
					break;
				}
				case 6:
					if (rider.autoRide <= 0) {
						rider.autoRide = GameTables.durations[10];
						rider.flags |= 0x400;
						break;
					}
					// already active: no charge is used
					return;

			}

			// Each cast uses one charge. When skillCharges reaches 0 the skill is cleared. A
			// skill outside 1..6 matches no case but still uses a charge.
			--rider.skillCharges;
			if (rider.skillCharges <= 0) {
				rider.skill = 0;
			}
		}

	}

	/**
	 * Boxes are half-open, so boxes that only touch edges do not overlap. An object never collides
	 * with itself.
	 */
	private static boolean collides(RiderState first, RiderState second) {
		boolean rv;
		if (first == second) {
			rv = false;
		} else {
			int firstLeft = first.lateral + first.boxLeft;
			int firstTop = first.phase + first.boxTop;
			int firstRight = first.lateral + first.boxRight;
			int firstBottom = first.phase + first.boxBottom;
			int secondLeft = second.lateral + second.boxLeft;
			int secondTop = second.phase + second.boxTop;
			int secondRight = second.lateral + second.boxRight;
			int secondBottom = second.phase + second.boxBottom;
			boolean isOverlap;
			if (secondRight <= firstLeft) {
				isOverlap = false;
			} else if (secondBottom <= firstTop) {
				isOverlap = false;
			} else if (secondLeft >= firstRight) {
				isOverlap = false;
			} else {
				isOverlap = secondTop < firstBottom;
			}

			rv = isOverlap;
		}

		return rv;
	}

	private void resetView(int openedFromRace) {
		this.matrix[1] = 1.0F;
		matrix[0] = 1.0F;
		phase = 0;
		musicOn = soundEnabled;
		languageChoice = localeHelper.isChinese;
		backButtonFrame = 0;
		// The panel starts at x = -410, left of the screen's left edge.
		panelX = -410;
		bottomBarOffset = 80;
		optionsButtonFrame = 0;
		soundOnOpen = soundEnabled;
		languageOnOpen = languageChoice;
		this.openedFromRace = openedFromRace;
	}

	/**
	 * frames runs at 20 per second: 1234 frames draws 01, 01 and 14. The font sheet holds 12
	 * cells; cells 10 and 11 are the separators.
	 */
	private void drawTimer(int x, int y, int frames) {
		int seconds = frames / 20;
		DecodedImage font;
		if (LocaleHelper.isChinese == 0) {
			font = SpriteCache.getImage(226);
		} else {
			font = SpriteCache.getImage(187);
		}

		drawNumber(x, y, seconds / 60, 19, 2);
		drawNumber(x + 50, y, seconds % 60, 19, 2);
		drawNumber(x + 100 + 5, y, frames % 20, 19, 2);
		int cellWidth = font.getWidth() / 12;
		int cellHeight = font.getHeight();
		painter.drawSpriteColumn(font, 10, cellWidth, cellHeight, x + 39, y);
		painter.drawSpriteColumn(font, 11, cellWidth, cellHeight, x + 100 - 10, y);
	}

	/**
	 * Bit 0x4 marks that the effect for the 0x2 state is already spawned, so it spawns once and
	 * only after bumpCount drops to 0 or below.
	 */
	private void tickStatus(RiderState rider) {
		if ((rider.flags & 0x8000) != 0) {
			rider.crashTimer--;
			if (rider.crashTimer <= 0) {
				rider.flags &= ~0x8000;
			}
		}

		if (rider.recoveryTimer > 0) {
			rider.recoveryTimer--;
			// When recoveryTimer runs out stamina is restored to maxStamina.
			if (rider.recoveryTimer <= 0) {
				rider.stamina = rider.maxStamina;
			}
		}

		if ((rider.flags & 0x2) != 0) {
			rider.resetTimer--;
			if (rider.resetTimer <= 0) {
				rider.flags &= ~(0x4 | 0x2 | 0x40 | 0x80 | 0x100);
				// Stops the channel saved in tiltBase. When sounds are muted by 0x800000 tiltBase
				// is not refreshed, so it still holds the earlier channel.
				soundPlayer.stopChannel(rider.tiltBase);
			} else if ((rider.flags & 0x4) == 0 && rider.bumpCount <= 0) {
				if ((rider.controlFlags & 1) != 0) {
					if ((rider.flags & 0x800000) == 0) {
						rider.tiltBase = soundPlayer.playEffect(22);
					}

					int spawned = effectCount;
					spawnObject(35, 2, 1, 32, 90, (byte) 20);
					if (effectCount > spawned) {
						effects[effectCount - 1].flags |= 0x1900;
						effects[effectCount - 1].target = rider;
					}
					rider.flags |= 0x4;
					rider.stamina = rider.maxStamina;
				} else {
					if ((rider.flags & 0x800000) == 0) {
						rider.tiltBase = soundPlayer.playEffect(22);
					}

					int spawned = effectCount;
					spawnObject(35, 2, 1, 32, 90, (byte) 20);
					if (effectCount > spawned) {
						effects[effectCount - 1].flags |= 0x1900;
						effects[effectCount - 1].target = rider;
					}
					rider.flags |= 0x4;
				}
			}
		}

	}

	/**
	 * Masking clears the sign bit, so the result lies in 0..bound-1. A bound of 0 throws
	 * ArithmeticException.
	 */
	private int randomIndex(int bound) {
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	/**
	 * Riders with controlFlags bit 1 clear look among the other objects, skipping bit-2 objects,
	 * riders flagged 0x40000 or 0x80, and those at the same absolute position. Returns -1 when
	 * none qualifies, including when objectCount is 0.
	 */
	private int findTarget(RiderState rider) {
		int[] values = new int[objectCount];
		int[] indexes = new int[objectCount];
		int index;
		if ((rider.controlFlags & 1) == 0) {
			int count = 0;
			for (index = 0; index < objectCount; ++index) {
				RiderState other = raceObjects[index];
				if (other != rider && (other.controlFlags & 2) == 0
						&& (other.flags & (0x40000 | 0x80)) == 0) {
					int diff = other.laps * levelWidth + other.phase - (rider.phase + rider.laps
							* levelWidth);
					if (diff != 0) {
						values[count] = diff;
						indexes[count] = index;
						++count;
					}
				}
			}

			if (count == 1) {
				return indexes[0];
			} else if (count > 1) {
				ArraySorter.quickSort(values, indexes, 0, count - 1);
				return indexes[0];
			} else {
				return -1;
			}
		} else {
			// the player's rider sits at index 0
			RiderState leader = player.rider;
			if ((rider.flags & (0x40000 | 0x80)) != 0) {
				index = -1;
			} else {
				int riderPos = rider.phase + rider.laps * levelWidth;
				index = riderPos - (leader.laps * levelWidth + leader.phase) != 0 ? 0 : -1;
			}

			return index;
		}
	}

	/**
	 * Registers the surface callback before the loop thread is created; the thread is not started
	 * here.
	 */
	private void initSurface() {
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);
		GameActivity.gameThread = new GameLoopThread(this);
	}

	/**
	 * Removal swaps the last object into the freed index, so sprite order is not kept.
	 */
	private static void removeSprite(RiderState rider) {
		int index = 0;

		int i;
		for (i = 0; i < objectCount; ++i) {
			if (rider == raceObjects[i]) {
				index = i;
				break;
			}
		}

		raceObjects[index] = raceObjects[objectCount - 1];
		raceObjects[index].sprite = raceObjects[objectCount - 1].sprite;
		raceObjects[objectCount - 1] = null;
		--objectCount;
	}

	/**
	 * Slots flagged 0x80 in barrierY stay locked. barrierX[slot] must be at least 10, since it
	 * indexes upgradeTable at barrierX - 10.
	 */
	private boolean isUnlocked(int slot) {
		return (barrierY[slot] & 0x80) == 0
				&& player.posX >= GameTables.upgradeTable[barrierX[slot] - 10][6];
	}

	/**
	 * The save holds little-endian-agnostic ints read by readInt: version at 0, savedLevel 4, posX 8,
	 * equippedItem 12, bikeType 16, then stageTimes and ownedItems from byte 20. The 256-byte buffer leaves room
	 * for 59 more ints in all.
	 */
	private int loadSlot(int slot) {
		int result;
		try {
			if (saveSlots[slot] == null) {
				saveSlots[slot] = new PlayerRecord();
			}

			PlayerRecord state = saveSlots[slot];
			byte[] buffer = new byte[256];
			if (SpriteEngine.initFile("save_bs" + slot)) {
				SpriteEngine.loadFromFile(buffer, buffer.length);
				int version = SpriteEngine.readInt(buffer, 0);
				state.savedLevel = SpriteEngine.readInt(buffer, 0 + 4);
				state.posX = SpriteEngine.readInt(buffer, 0 + 4 + 4);
				state.equippedItem = SpriteEngine.readInt(buffer, 0 + 4 + 4 + 4);
				state.bikeType = SpriteEngine.readInt(buffer, 0 + 4 + 4 + 4 + 4);
				int offset = 0 + 4 + 4 + 4 + 4 + 4;

				int index;
				for (index = 0; index < player.stageTimes.length; ++index) {
					state.stageTimes[index] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}

				for (index = 0; index < state.ownedItems.length; ++index) {
					state.ownedItems[index] = SpriteEngine.readInt(buffer, offset);
					offset += 4;
				}

				// A return of 0 means no usable save: the file is missing or reading threw.
				result = version;
			} else {
				result = 0;
			}
		} catch (Exception exc) {
			result = 0;
		}

		return result;
	}

	/**
	 * Scans from the newest object down, so the most recently added overlapping object is
	 * returned. Returns -1 for null or no hit.
	 */
	private static int findOverlap(RiderState rider) {
		if (rider != null) {
			for (int index = objectCount - 1; index >= 0; --index) {
				RiderState other = raceObjects[index];
				if (other != rider && (other.flags & (0x40000 | 0x800)) == 0
						&& (other.controlFlags & 2) == 0 && collides(rider, other)) {
					return index;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Byte 0 stores sound on or off, byte 3 the language flag, and byte 4 is 0 only when
	 * steeringMode is 8.
	 */
	private void saveConfig() {
		SpriteEngine.initFile("cfg");
		if (soundEnabled) {
			configBytes[0] = 1;
		} else {
			configBytes[0] = 0;
		}

		configBytes[3] = (byte) localeHelper.isChinese;
		// Logs byte 4 before it is overwritten, so the value shown is the one from before this
		// save.
		Log.d("BikeStrike", "vol:" + configBytes[4]);
		if (steeringMode == 8) {
			configBytes[4] = 0;
		} else {
			configBytes[4] = 1;
		}

		SpriteEngine.saveToFile(configBytes, configBytes.length);
	}

	private void addPauseMenuButtons() {
		this.raceControlsShown = false;
		Sprite area = new Sprite();
		spriteEngine.reset();
		// Centring an 800x480 layout on an 800x480 screen gives 0; SpriteRenderer offsets still
		// shift every area.
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int originX = this.offsetX;
		int originY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 7;
		area.x = SpriteRenderer.offsetX + originX + 335;
		area.y = SpriteRenderer.offsetY + originY + 150;
		area.width = 162;
		area.height = 45;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 8;
		area.x = SpriteRenderer.offsetX + originX + 335;
		// Buttons 45 high are spaced 55 apart, leaving 10 px between them.
		area.y = SpriteRenderer.offsetY + originY + 150 + 55;
		area.width = 162;
		area.height = 45;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 9;
		area.x = SpriteRenderer.offsetX + originX + 335;
		area.y = SpriteRenderer.offsetY + originY + 150 + 110;
		area.width = 162;
		area.height = 45;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + originX + 335;
		area.y = SpriteRenderer.offsetY + originY + 150 + 165;
		area.width = 162;
		area.height = 45;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 16;
		area.x = SpriteRenderer.offsetX + originX + 10;
		// The back button sits 5 px above the bottom edge, at y 375.
		area.y = SpriteRenderer.offsetY + originY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		spriteEngine.addSprite(area);
	}

	private static void drawDialog(int variant) {
		// The alpha goes back to 255 after dimming so the panels draw opaque.
		SpriteRenderer.setAlpha(200);
		fillScreenBlack();
		SpriteRenderer.setAlpha(255);
		DecodedImage panel = SpriteCache.getImage(32);
		// The source skips the panel's top 91 rows before centring on the 800x480 screen.
		painter.drawSpriteCell(panel, 0, 91, panel.getWidth(), panel.getHeight() - 91,
				(800 - (panel.getWidth() + 12)) / 2,
				(480 - (panel.getHeight() - 91)) / 2);
		DecodedImage image = SpriteCache.getImage(variant + 22);
		painter.drawSpriteCell(image, 0, 0, image.getWidth(), image.getHeight(),
				(800 - image.getWidth()) / 2, (480 - image.getHeight()) / 2);
	}

	private void addShopButtons() {
		this.raceControlsShown = false;
		Sprite area = new Sprite();
		spriteEngine.reset();
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int originX = this.offsetX;
		int originY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 33;
		area.x = SpriteRenderer.offsetX + originX + 0;
		area.y = SpriteRenderer.offsetY + originY + 0;
		area.width = 800;
		area.height = 380;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + originX + 10;
		area.y = SpriteRenderer.offsetY + originY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		spriteEngine.addSprite(area);
	}

	private void setFadeTimer(int fadeTimer) {
		this.fadeTimer = fadeTimer;
	}

	private void addSaveSlotButtons() {
		this.raceControlsShown = false;
		Sprite area = new Sprite();
		spriteEngine.reset();
		this.offsetX = (800 - 800) / 2;
		this.offsetY = (480 - 480) / 2;
		int originX = this.offsetX;
		int originY = this.offsetY;
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 7;
		area.x = SpriteRenderer.offsetX + originX + 80;
		area.y = SpriteRenderer.offsetY + originY + 480 - 415;
		area.width = 160;
		area.height = 405;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 8;
		// Three columns 160 wide, 240 apart, start at x 80, 320 and 560.
		area.x = SpriteRenderer.offsetX + originX + 80 + 240;
		area.y = SpriteRenderer.offsetY + originY + 480 - 415;
		area.width = 160;
		area.height = 405;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 9;
		area.x = SpriteRenderer.offsetX + originX + 80 + 480;
		area.y = SpriteRenderer.offsetY + originY + 480 - 415;
		area.width = 160;
		area.height = 405;
		spriteEngine.addSprite(area);
		area.clear();
		area.flags = Integer.MIN_VALUE;
		area.id = 10;
		area.x = SpriteRenderer.offsetX + originX + 10;
		area.y = SpriteRenderer.offsetY + originY + 480 - 100 - 5;
		area.width = 93;
		area.height = 100;
		spriteEngine.addSprite(area);
	}


  static int controlMode=0;
  public static int segmentSize;
  float map_overall_scale;
  int cellSlotTag;
  int restartState;

  private void loadLevel(int mapIndex) {
    releaseMemory();

    //open map data
    byte[] data=spriteEngine.loadAsset("maps.dat");

    this.objectCount=0;

    // create player
    this.raceObjects[this.objectCount]=new RiderState();
    this.raceObjects[this.objectCount].sprite=new ScriptState();
    this.raceObjects[this.objectCount].shadowSprite=new ScriptState();
    this.player.rider=this.raceObjects[this.objectCount];
    RiderState playerRider=this.player.rider; // shorter handle for the player
    playerRider.controlFlags=1; // 1 marks the player
    playerRider.unitType=this.player.bikeType;
    // Unit types start at 1, so every stats lookup uses unitType-1; a type of 0 would index row -1 and
    // throw.
    int unitType=playerRider.unitType; // 1-based unit type
    this.player.rider.skill=0;
    this.player.rider.maxStamina=this.player.rider.stamina=GameTables.unitStats[unitType-1][0];
    this.player.rider.maxMp=GameTables.unitStats[unitType-1][1];
    this.player.rider.mp=0;
    this.player.rider.power=GameTables.unitStats[unitType-1][2];
    playerRider.state=2;
    playerRider.speedStep=GameTables.unitStats[unitType-1][3];
    playerRider.maxSpeed=GameTables.unitStats[unitType-1][4];
    playerRider.boostLimit=GameTables.unitStats[unitType-1][5];
    playerRider.resistance=GameTables.unitStats[unitType-1][6];
    playerRider.resistanceStep=playerRider.resistance/7;
    playerRider.bulletType=GameTables.unitStats[unitType-1][7];
    playerRider.bulletGain=GameTables.unitStats[unitType-1][8];
    playerRider.bulletPenalty=GameTables.unitStats[unitType-1][9];
    // no weapon selected yet: take the unit's default one, if it has any
    if (this.player.equippedItem<=0) {
      if (GameTables.unitStats[unitType-1][10]>0) {
        playerRider.upgradeId=GameTables.unitStats[unitType-1][10]+9;
        this.player.equippedItem=playerRider.upgradeId;
        // Default weapon ids are the table value plus 9, so ownedItems is indexed from 0: a table
        // value of 1 gives weapon 10 and ownedItems[0].
        this.player.ownedItems[this.player.equippedItem-10]=this.player.equippedItem;
      }
    } else {
      playerRider.upgradeId=this.player.equippedItem;
    }
    // The player's animation is its unit type plus 10, e.g. type 3 sets animation 13.
    unitType+=10;
    playerRider.setAnimation(unitType);
    playerRider.setPosition(-40,0);

    // apply all upgrades to base assets
    applyUpgrade(playerRider,playerRider.upgradeId);

    ScriptRunner.step(playerRider.sprite);
    this.objectCount++;

    int[] order=new int[4];
    order[0]=1; order[1]=2; order[2]=3; order[3]=4;
    Random rnd=new Random();
    int slot=0;
    // init table
    for (int i=3;i>0;i--,slot++) {
      order[slot]=i;
    }
    // shuffle table
    for (int i=2;i>0;i--) {
      // disable signess
      int swapIndex=(rnd.nextInt()&0x7FFFFFFF)%i;
      if (i!=swapIndex) {
        order[i]+=order[swapIndex]; order[swapIndex]=order[i]-order[swapIndex]; order[i]-=order[swapIndex];
      }
    }

    // lane table of the map
    int dataOffset=SpriteEngine.readShort(data,(mapIndex+1)*2);
    // The lane count is a signed byte, so a stored value above 127 reads as negative and the array
    // allocation below throws.
    byte laneCount=data[dataOffset+2];
    int pos=3; // read position after the lane count
    this.lapSegmentCount=laneCount;
    this.levelWidth=this.baseSpeed*laneCount;

    GameTables.courseTable=null;
    GameTables.courseTable=new int[laneCount][];
    int i;
    for (i=0;i<laneCount;i++)
      GameTables.courseTable[i]=new int[2];
    for (i=0;i<laneCount;i++) {
      // Each lane entry is 6 bytes: 2 skipped, then two shorts, so with pos starting at 3 lane 0
      // reads at dataOffset+5 and +7, lane 1 at +11 and +13.
      pos+=2;
      for (int j=0;j<2;j++) {
        GameTables.courseTable[i][j]=SpriteEngine.readShort(data,dataOffset+pos);
        pos+=2;
      }
    }

    // object list of the map, terminated by 0x7FFF
    int index=SpriteEngine.readShort(data,mapIndex*2+20);
    // Every record starts with a 2-byte marker; 0x7FFF there ends the list, otherwise five shorts
    // follow, 12 bytes per record in all.
    while (SpriteEngine.readShort(data,index)!=0x7FFF) {

      int role;
      int x;
      int y;
      int angle;
      int extraFlags;

      index+=2;
      role=SpriteEngine.readShort(data,index);
      index+=2;
      x=SpriteEngine.readShort(data,index);
      index+=2;
      y=SpriteEngine.readShort(data,index);
      index+=2;
      angle=SpriteEngine.readShort(data,index);
      index+=2;
      extraFlags=SpriteEngine.readShort(data,index);
      index+=2;

      // raceObjects holds 64 entries with the player in slot 0, so a map may add at most 63 objects. A
      // record with neither flag bit still takes a slot but is never registered.
      this.raceObjects[this.objectCount]=new RiderState();
      this.raceObjects[this.objectCount].sprite=new ScriptState();

      // parse enemy
      if ((extraFlags&2)!=0) {
        this.raceObjects[this.objectCount].shadowSprite=new ScriptState();

        // enemy random initial state
        int spawnRow=GameTables.levelSettings[0][this.levelIndex*6+5];
        this.raceObjects[this.objectCount].skill=GameTables.spawnTable[spawnRow][randomIndex(0x05)];

        if (this.raceObjects[this.objectCount].skill>0)
          this.raceObjects[this.objectCount].actionActive=1;
        else
          this.raceObjects[this.objectCount].actionActive=0;

        // enemy default parameters
        role-=1; // lookup table index
        this.raceObjects[this.objectCount].maxStamina=this.raceObjects[this.objectCount].stamina=GameTables.unitStats[role][0];
        this.raceObjects[this.objectCount].maxMp=GameTables.unitStats[role][1];
        this.raceObjects[this.objectCount].mp=0;
        this.raceObjects[this.objectCount].power=GameTables.unitStats[role][2];
        this.raceObjects[this.objectCount].state=2;
        this.raceObjects[this.objectCount].speedStep=GameTables.unitStats[role][3];
        this.raceObjects[this.objectCount].maxSpeed=GameTables.unitStats[role][4];
        this.raceObjects[this.objectCount].boostLimit=GameTables.unitStats[role][5];
        this.raceObjects[this.objectCount].resistance=GameTables.unitStats[role][6];
        // Enemies split resistance into fifths and the player into sevenths, in integer division:
        // a resistance of 20 gives a step of 4 here and 2 for the player.
        this.raceObjects[this.objectCount].resistanceStep=this.raceObjects[this.objectCount].resistance/5;
        this.raceObjects[this.objectCount].bulletType=GameTables.unitStats[role][7];
        this.raceObjects[this.objectCount].bulletGain=GameTables.unitStats[role][8];
        this.raceObjects[this.objectCount].bulletPenalty=GameTables.unitStats[role][9];

        this.raceObjects[this.objectCount].upgradeId=GameTables.unitStats[role][10]+9;
        this.raceObjects[this.objectCount].setAnimation(angle);
        this.raceObjects[this.objectCount].setPosition(x,y);
        this.raceObjects[this.objectCount].aiTick=0;
        this.raceObjects[this.objectCount].pedalTimer=GameTables.levelSettings[0][this.levelIndex*6+1];
        this.raceObjects[this.objectCount].aiStep=0;
        ScriptRunner.step(this.raceObjects[this.objectCount].sprite);

        // apply all upgrades to base assets
        applyUpgrade(this.raceObjects[this.objectCount],this.raceObjects[this.objectCount].upgradeId);
      } else if ((extraFlags&1)!=0) {
        this.raceObjects[this.objectCount].controlFlags=2;
        // kind keeps the raw role; the animation below uses role+49, e.g. role 3 gives animation 52.
        // The low nibble wins over bit 0x10, and a role with neither gets no animation.
        this.raceObjects[this.objectCount].kind=role;
        if ((role&0x0F)!=0) {
          role+=50;
          this.raceObjects[this.objectCount].setAnimation(role-1);
        } else if ((role&0x10)!=0) {
          this.raceObjects[this.objectCount].setAnimation(60);
        }
        this.raceObjects[this.objectCount].setPosition(x,y);
        ScriptRunner.step(this.raceObjects[this.objectCount].sprite);
      }
      this.objectCount++;
    }
    this.cellSlotTag=0;
    this.roadSway=0;
    this.bestScore2=0;
    this.clearEffects();
  }

  private float clampScale(int value) {
    // Never below 0.05, even for value of 0 or below; value=10 at scale 100 gives 0.1.
    float scale=value/this.map_overall_scale;
    return scale<0.05f ? 0.05f : scale;
  }

  private void addConfirmButtons() {
    this.raceControlsShown=false;
    Sprite sp=new Sprite();
    this.spriteEngine.reset();
    this.offsetX=0; this.offsetY=0;

    // The shift binds after the addition: (0+488)>>1 = 244, putting the buttons at x 461 and 294
    // before the screen offset.
    int middleX=this.offsetX+488>>1;
    int middleY=this.offsetY;

    final int sprw=60;
    final int sprh=65;

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=7;
    sp.x=middleX+312-35-60+SpriteRenderer.offsetX;
    sp.y=middleY+215+SpriteRenderer.offsetY;
    sp.width=sprw;
    sp.height=sprh;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=8;
    sp.x=middleX+35+15+SpriteRenderer.offsetX;
    sp.y=middleY+215+SpriteRenderer.offsetY;
    sp.width=sprw;
    sp.height=sprh;
    this.spriteEngine.addSprite(sp);
  }

  private static void clearButtons() {
    spriteEngine.reset();
  }

  private static void removeIfFlagged(int index) {
    if ((raceObjects[index].flags & 0x1000)!=0) {
      removeObject(index);
    }
  }

  /**
   * Unlike the other button builders this does not reset input, so these buttons add to any
   * already registered. buttonIds needs at least 5 entries.
   */
  private void addLobbyButtons() {
    raceControlsShown=false;
    Sprite sp=new Sprite();
    this.offsetX=0; this.offsetY=0;
    int mx=this.offsetX;
    int my=this.offsetY;

    final int playw=93;
    final int playh=100;
    final int loadw=95;
    final int loadh=92;

    // play button
    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=this.buttonIds[0];
    sp.x=mx+10+SpriteRenderer.offsetX;
    sp.y=my+480-playh-5+SpriteRenderer.offsetY;
    sp.width=playw;
    sp.height=playh;
    this.spriteEngine.addSprite(sp);

    // 4 buttons in a column on the right
    int i;
    for (i=1;i<5;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=this.buttonIds[i];
      sp.x=mx+648;
      // The column sits at x 648 with rows at y 10, 102, 194 and 286.
      sp.y=my+10+(i-1)*loadh;
      sp.width=loadw;
      sp.height=loadh;
      this.spriteEngine.addSprite(sp);
    }
  }

  // moves the last object into the freed slot
  private static void removeObject(int index) {
    raceObjects[index]=raceObjects[objectCount-1];
    raceObjects[index].sprite=raceObjects[objectCount-1].sprite;
    raceObjects[objectCount-1]=null;
    objectCount--;
  }

  private void addRaceButtons() {
    // The only builder that sets raceControlsShown to true.
    this.raceControlsShown=true;
    Sprite sp=new Sprite();
    this.spriteEngine.reset();
    this.offsetX=0; this.offsetY=0;

    sp.clear();
    sp.flags=-2129657856;
    sp.x=SpriteRenderer.offsetX+0+128;
    sp.y=SpriteRenderer.offsetY+SpriteRenderer.virtualHeight-70;
    sp.width=190;
    sp.height=70;
    this.spriteEngine.addSprite(sp);

    final int skillWidth=148;
    final int skillHeight=147;

    // two buttons, placed by control mode
    if (this.steeringMode==8) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=12;
      sp.x=SpriteRenderer.offsetX+SpriteRenderer.virtualWidth-93+20-74;
      sp.y=SpriteRenderer.offsetY+SpriteRenderer.virtualHeight-240+20-74;
      sp.width=skillWidth;
      sp.height=skillHeight;
      this.spriteEngine.addSprite(sp);

      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=7;
      sp.x=SpriteRenderer.offsetX+SpriteRenderer.virtualWidth-114+20-74;
      sp.y=SpriteRenderer.offsetY+SpriteRenderer.virtualHeight-83+20-74;
      sp.width=skillWidth;
      sp.height=skillHeight;
      this.spriteEngine.addSprite(sp);
    } else if (this.steeringMode==1) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=12;
      sp.x=SpriteRenderer.offsetX+SpriteRenderer.virtualWidth-93+20-74;
      sp.y=SpriteRenderer.offsetY+SpriteRenderer.virtualHeight-83+20-74;
      sp.width=skillWidth;
      sp.height=skillHeight;
      this.spriteEngine.addSprite(sp);

      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=7;
      sp.x=SpriteRenderer.offsetX+50+20-74;
      sp.y=SpriteRenderer.offsetY+SpriteRenderer.virtualHeight-83+20-74;
      sp.width=skillWidth;
      sp.height=skillHeight;
      this.spriteEngine.addSprite(sp);

    }

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=10;
    sp.x=SpriteRenderer.offsetX+SpriteRenderer.virtualWidth-121-222+30;
    sp.y=SpriteRenderer.offsetY+0-10+35;
    sp.width=142; sp.height=128;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=16;
    // Placed from a fixed width of 800, x 684, not from virtualWidth.
    sp.x=SpriteRenderer.offsetX+800-111-5;
    sp.y=SpriteRenderer.offsetY+10;
    sp.width=111; sp.height=111;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=41;
    sp.x=SpriteRenderer.offsetX+80;
    sp.y=SpriteRenderer.offsetY+10;
    sp.width=50;
    sp.height=50;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=42;
    sp.x=SpriteRenderer.offsetX+80;
    sp.y=SpriteRenderer.offsetY+10+50;
    sp.width=50;
    sp.height=50;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=53;
    sp.x=SpriteRenderer.offsetX+10;
    sp.y=SpriteRenderer.offsetY+10;
    sp.width=50;
    sp.height=50;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=54;
    sp.x=SpriteRenderer.offsetX+10;
    sp.y=SpriteRenderer.offsetY+10+50;
    sp.width=50;
    sp.height=50;
    this.spriteEngine.addSprite(sp);
  }

  private void handleRestart(int i) {
    // a stored record for key 301 forces the first branch
    if (this.scoreStore.getRecordValue(301)>0) i=0;
    if (i==0) {
      this.uiHandler.sendEmptyMessage(10);
      this.restartState=0;
    } else {
      this.restartState=1;
      // The time is stamped before message 9 is queued, so it is set by the time the handler runs.
      this.lastFrameTime=System.currentTimeMillis();
      this.uiHandler.sendEmptyMessage(9);
    }
  }

  /**
   * buttonIds, titleButtonX and titleButtonY each need at least 6 entries; the first three buttons
   * sit 10 pixels lower than their stored y.
   */
  private void addTitleButtons() {
    this.raceControlsShown=false;
    Sprite sp=new Sprite();
    this.spriteEngine.reset();
    int i;
    // 3 buttons
    final int storyw=224;
    final int storyh=69;
    for (i=0;i<3;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=this.buttonIds[i];
      sp.x=SpriteRenderer.offsetX+0+this.titleButtonX[i];
      sp.y=SpriteRenderer.offsetY+0+this.titleButtonY[i]+10;
      sp.width=storyw;
      sp.height=storyh;
      this.spriteEngine.addSprite(sp);
    }
    // 3 buttons
    final int playsaveloadw=75;
    final int playsaveloadh=75;
    for(i=3;i<6;i++) {
      sp.clear();
      sp.flags=Integer.MIN_VALUE;
      sp.id=this.buttonIds[i];
      sp.x=SpriteRenderer.offsetX+0+this.titleButtonX[i];
      sp.y=SpriteRenderer.offsetY+0+this.titleButtonY[i];
      sp.width=playsaveloadw;
      sp.height=playsaveloadh;
      this.spriteEngine.addSprite(sp);
    }
  }

  /**
   * The title menu (countdown 10): the background, then the six buttons where
   * addTitleButtons places them. Each image holds the normal and the pressed frame side by
   * side, the held one (activeLane) shows pressed and the chosen one grows with scaleX; the demo
   * shows demoTitleButtonImages, whose locked images stand for options 1 and 2.
   */
  private void drawTitleMenu() {
    painter.drawSprite(SpriteCache.getImage(SpriteCache.bigImageStart + 140), 0, 0);
    drawTitleRoadObjects();
    int[] imageIds = demoMode ? this.demoTitleButtonImages : this.titleButtonImages;
    for (int i = 0; i < 6; i++) {
      DecodedImage button = SpriteCache.getImage(imageIds[i]);
      float scale = i == this.selectedOption ? this.scaleX : 1.0f;
      SpriteRenderer.drawSpriteFrame(button, i == this.activeLane ? 1 : 0, button.getWidth() / 2, button.getHeight(),
          this.titleButtonX[i], this.titleButtonY[i] + (i < 3 ? 10 : 0), scale, scale);
    }
  }

  /**
   * The title's road objects (titleObjects, from spawnEffect): each stands on its road row (row),
   * which the update moves down toward the bottom row (180, where it is dropped), growing as it
   * nears. side puts it beside the road as the race places its scenery, 0 a sign on the left
   * and 1 a tree on the right, sideOffset further out. Nothing reads kind.
   */
  private void drawTitleRoadObjects() {
    for (int i = 0; i < this.titleObjectCount; i++) {
      SpawnInfo item = this.titleObjects[i];
      float scale = item.row / 180.0f;
      int side = (int) ((RiderState.ROAD_HALF_WIDTH + item.sideOffset) * scale);
      int id = item.side == 0 ? this.signFrames[this.frameType] : this.treeFrames[this.frameType];
      drawStanding(SpriteCache.getImage(SpriteCache.bigImageStart + id), item.side == 0 ? 400 - side : 400 + side,
          RiderState.ROAD_TOP + (int) item.row, scale);
    }
  }

  /**
   * The title's info panel (menu step 6) over the dimmed menu: it rises while bottomBarOffset falls to 0
   * and names the game and its link, baseUrl. The back button (slot 8) shows once the panel is
   * up, pressed while backButtonFrame is 1, and pulses with scaleX as the panel closes.
   */
  private void drawInfoPanel() {
    SpriteRenderer.setAlpha(200);
    fillScreenBlack();
    SpriteRenderer.setAlpha(255);
    DecodedImage panel = SpriteCache.getImage(32);
    int x = 800 - panel.getWidth() >> 1;
    int y = 90 + this.bottomBarOffset;
    painter.drawSprite(panel, x, y);
    int white = SpriteRenderer.argbColor(255, 255, 255);
    int black = SpriteRenderer.argbColor(0, 0, 0);
    SpriteRenderer.drawOutlinedText(GameTables.message, (800 - SpriteRenderer.measureTextWidth(GameTables.message)) / 2, y + 60, white, black);
    SpriteRenderer.drawOutlinedText(baseUrl, (800 - SpriteRenderer.measureTextWidth(baseUrl)) / 2, y + 150, white, black);
    if (this.bottomBarOffset <= 0) {
      DecodedImage button = SpriteCache.getImage(300);
      SpriteRenderer.drawSpriteFrame(button, this.backButtonFrame, button.getWidth() / 2, button.getHeight(), 10, 480 - button.getHeight() - 5,
          this.scaleX, this.scaleX);
    }
  }

  private void addOptionsButtons() {
    this.raceControlsShown=false;
    Sprite sp=new Sprite();
    this.spriteEngine.reset();
    this.offsetX=0; this.offsetY=0;

    int originX=this.offsetX;
    int originY=this.offsetY;

    final int rstw=75;
    final int rsth=31;
    final int bkpw=150;
    final int bkph=32;
    final int rtnw=84;
    final int rtnh=37;
    final int menw=84;
    final int menh=37;
    final int nxtw=93;
    final int nxth=100;

    // Two columns at x 374 and 466, rows at y 150 and 230; the next button sits at x 334, y 280.
    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=7;
    sp.x=SpriteRenderer.offsetX+originX+178+30+166;
    sp.y=SpriteRenderer.offsetY+originY+10+160-20;
    sp.width=rstw;
    sp.height=rsth;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=8;
    sp.x=SpriteRenderer.offsetX+originX+178+30+166+92;
    sp.y=SpriteRenderer.offsetY+originY+10+160-20;
    sp.width=bkpw;
    sp.height=bkph;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=9;
    sp.x=SpriteRenderer.offsetX+originX+178+30+166;
    sp.y=SpriteRenderer.offsetY+originY+10+160+80-20;
    sp.width=rtnw;
    sp.height=rtnh;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=10;
    sp.x=SpriteRenderer.offsetX+originX+178+30+166+92;
    sp.y=SpriteRenderer.offsetY+originY+10+160+80-20;
    sp.width=menw;
    sp.height=menh;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=11;
    sp.x=SpriteRenderer.offsetX+originX+178+156;
    sp.y=SpriteRenderer.offsetY+originY+10+160+80+50-20;
    sp.width=nxtw;
    sp.height=nxth;
    this.spriteEngine.addSprite(sp);

    sp.clear();
    sp.flags=Integer.MIN_VALUE;
    sp.id=13;
    sp.x=originX+SpriteRenderer.offsetX+10;
    sp.y=SpriteRenderer.offsetY+originY+480-93-5;
    sp.width=nxtw;
    sp.height=nxth;
    this.spriteEngine.addSprite(sp);
  }


    public int tickLimit = 150;
    int menuTick;
    int menuStep;
    int menuIndex;
    int menuValue;
    int cellBlink;

    // ======== Menu loop ========
    private boolean updateOptions() {
        switch (phase) {
            case 0: // enter menu
                phase = 5;
                // LocaleHelper.isChinese 0 maps to languageChoice 2 and any other value to 1. Case 90
                // reverses this mapping.
                if (LocaleHelper.isChinese == 0) {
                    languageChoice = 2;
                } else {
                    languageChoice = 1;
                }

                addOptionsButtons();
                soundPlayer.playMusic(10, true);
                break;

            case 5: // slide in
                bottomBarOffset -= slideStep;
                // Panel moves 103 px per tick. From the -410 that case 60 leaves, it takes four
                // ticks (-410 + 4 * 103 = 2), then snaps to 0.
                panelX += 103;
                if (bottomBarOffset <= 0) {
                    bottomBarOffset = 0;
                }
                if (panelX >= 0) {
                    bottomBarOffset = 0;
                    panelX = 0;
                    phase = 10;
                }
                break;

            case 10: // main menu
                backButtonFrame = 0;
                // A back press sets phase 50 without leaving the case. A release on slot 11 later
                // in the same tick still switches to phase 55.
                if (backPressed) {
                    soundPlayer.playEffect(33);
                    saveConfig();
                    phase = 50;
                    backPressed = false;
                }
                if (spriteEngine.isPressed(13)) {
                    backButtonFrame = 1;
                }
                if (spriteEngine.hasPendingRelease(13)) {
                    backButtonFrame = 0;
                    soundPlayer.playEffect(33);
                    saveConfig();
                    phase = 50;
                    break;
                }
                if (spriteEngine.hasPendingRelease(7)) {
                    spriteEngine.resetSlot(7);
                    languageChoice = 1;
                    soundPlayer.playEffect(30);
                    break;
                }
                if (spriteEngine.hasPendingRelease(8)) {
                    spriteEngine.resetSlot(8);
                    languageChoice = 2;
                    soundPlayer.playEffect(30);
                    break;
                }
                // Slot 9 turns sound on and slot 10 turns it off. If both are released in one
                // tick, slot 10 wins because it is checked last.
                if (spriteEngine.hasPendingRelease(9) || spriteEngine.hasPendingRelease(10)) {
                    soundPlayer.playEffect(31);
                    if (spriteEngine.hasPendingRelease(9)) {
                        soundEnabled = true;
                    }
                    if (spriteEngine.hasPendingRelease(10)) {
                        soundEnabled = false;
                    }
                    if (!soundEnabled) {
                        soundPlayer.stopAll();
                        soundPlayer.setEnabled(false);
                    } else {
                        soundPlayer.setEnabled(true);
                        soundPlayer.playMusic(9, true);
                    }
                }

                optionsButtonFrame = 0;
                if (spriteEngine.isPressed(11)) {
                    optionsButtonFrame = 1;
                }
                if (spriteEngine.hasPendingRelease(11)) {
                    optionsButtonFrame = 0;
                    soundPlayer.playEffect(33);
                    phase = 55;
                }
                break;

            case 50: // fade out
                matrix[0] += 0.2f;
                // Steps of 0.2 need eight ticks from 0.0 to pass 1.5 (7 * 0.2 is about 1.4).
                if (matrix[0] > 1.5f) {
                    phase = 60;
                }
                break;

            case 55: // slide out
                bottomBarOffset += slideStep;
                panelX -= 103;
                // The slide-out ends once bottomBarOffset reaches 80. At that point the car-select screen is
                // set up in one step.
                if (bottomBarOffset >= 80) {
                    phase = 56;
                    carPageState = 0;

                    // The selected car follows the saved steeringMode: 8 means car 1, anything else
                    // car 0. Case 10 below writes it back the same way.
                    if (steeringMode == 8) {
                        carChoice = 1;
                    } else {
                        carChoice = 0;
                    }

                    leftHover = 0;
                    rightHover = 0;
                    cellGlow = 0;
                    cellBlink = 0;
                    pendingDir = 0;
                    raceControlsShown = false;

                    // Button config
                    Sprite button = new Sprite();
                    // Button rects assume an 800x480 layout shifted by the renderer's offsets.
                    spriteEngine.reset();
                    offsetX = 0;
                    offsetY = 0;
                    int sx = offsetX;
                    int sy = offsetY;

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 8;
                    button.x = sx + 10 + SpriteRenderer.offsetX;
                    // 480 - 100 - 5 = 375 leaves a 5 px bottom margin for the 100 px tall button.
                    button.y = sy + 480 - 100 - 5 + SpriteRenderer.offsetY;
                    button.width = 93;
                    button.height = 100;
                    spriteEngine.addSprite(button);

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 10;
                    // 800 - 50 - 5 = 745 puts the 50 px wide right arrow 5 px from the right edge.
                    button.x = sx + 800 - 50 - 5 + SpriteRenderer.offsetX;
                    button.y = sy + 213 + SpriteRenderer.offsetY;
                    button.width = 50;
                    button.height = 53;
                    spriteEngine.addSprite(button);

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 11;
                    button.x = sx + 5 + SpriteRenderer.offsetX;
                    button.y = sy + 213 + SpriteRenderer.offsetY;
                    button.width = 50;
                    button.height = 53;
                    spriteEngine.addSprite(button);

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 12;
                    button.x = sx + 195 + SpriteRenderer.offsetX;
                    button.y = sy + 370 - 3 + SpriteRenderer.offsetY;
                    button.width = 55;
                    button.height = 58;
                    spriteEngine.addSprite(button);

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 13;
                    // 195 + 409 - 55 = 549, so this button's right edge lines up at x 604.
                    button.x = sx + 195 + 409 - 55 + SpriteRenderer.offsetX;
                    button.y = sy + 370 - 3 + SpriteRenderer.offsetY;
                    button.width = 55;
                    button.height = 58;
                    spriteEngine.addSprite(button);

                    button.clear();
                    button.flags = 0x80000000;
                    button.id = 16;
                    // Starts at 195 + 55 = 250, just right of button 12.
                    button.x = sx + SpriteRenderer.offsetX + 195 + 55;
                    button.y = sy + 370 - 50 + SpriteRenderer.offsetY;
                    button.width = 256;
                    button.height = 133;
                    spriteEngine.addSprite(button);
                }
                break;

            case 56: { // car mode
                int result = 0;
                switch (carPageState) {
                    case 0: // slide car in
                        // Slides in 108 px per tick. From -432 that is four ticks to 0, followed
                        // by a 5-tick delay.
                        carSlideY += 108;
                        if (carSlideY >= 0) {
                            carSlideY = 0;
                            fadeTimer = 5;
                            carPageState = 5;
                        }
                        break;

                    case 5: // wait, then fall through to input handling
                        // There is no break, so input is polled during the delay as well as after
                        // it.
                        if (!consumeDelay()) {
                            carPageState = 10;
                        }
                    case 10: // wait for input
                        backButtonFrame = 0;
                        if (spriteEngine.isPressed(8)) {
                            backButtonFrame = 1;
                        }
                        if (spriteEngine.hasPendingRelease(8)) {
                            soundPlayer.playEffect(33);
                            backButtonFrame = 0;
                            // Car 1 is saved as steeringMode 8 and car 0 as 1, matching the mapping
                            // read in case 55.
                            if (carChoice == 1) {
                                steeringMode = 8;
                            } else {
                                steeringMode = 1;
                            }
                            saveConfig();
                            carPageState = 80;
                        }

                        leftHover = 0;
                        if (spriteEngine.isPressed(11)) {
                            leftHover = 1;
                        }
                        if (spriteEngine.hasPendingRelease(11)) {
                            leftHover = 0;
                            carSlideY = 0;
                            // pendingDir 1, from the left arrow, selects car 0. pendingDir 2, from
                            // the right arrow, selects car 1. The choice is applied only after the
                            // slide-out in case 40.
                            pendingDir = 1;
                            carPageState = 40;
                            soundPlayer.playEffect(33);
                        }

                        rightHover = 0;
                        if (spriteEngine.isPressed(10)) {
                            rightHover = 1;
                        }
                        if (spriteEngine.hasPendingRelease(10)) {
                            rightHover = 0;
                            carSlideY = 0;
                            pendingDir = 2;
                            carPageState = 40;
                            soundPlayer.playEffect(33);
                        }
                        if (backPressed) {
                            carPageState = 80;
                            soundPlayer.playEffect(33);
                            backPressed = false;
                        }
                        break;

                    case 40: // slide out and switch car
                        // Half the exit speed, so switching takes eight ticks to pass -430 (8 * 54
                        // = 432). The new car then re-enters through case 0.
                        carSlideY -= 54;
                        if (carSlideY <= -430) {
                            if (pendingDir == 2) {
                                carChoice = 1;
                            } else {
                                carChoice = 0;
                            }
                            pendingDir = 0;
                            carPageState = 0;
                        }
                        break;

                    case 80: // car out
                        carSlideY -= 108;
                        if (carSlideY <= -430) {
                            pendingDir = 0;
                            carPageState = 100;
                        }
                        break;

                    case 100:
                        result = 1;
                        break;
                }

                if (result != 0) {
                    resetView(openedFromRace);
                }
                break;
            }

            case 60: // more exit animation
                bottomBarOffset += slideStep;
                panelX -= 103;
                if (bottomBarOffset >= 80) {
                    bottomBarOffset = 80;
                    panelX = -410;
                    phase = 90;
                }
                break;

            // Sound follows musicOn here, not the toggle state set in the menu.
            case 80: // apply sound and language flags
                phase = 95;
                soundEnabled = musicOn;
                if (!soundEnabled) {
                    soundPlayer.stopAll();
                    soundPlayer.setEnabled(false);
                } else {
                    soundPlayer.setEnabled(true);
                }
                LocaleHelper.isChinese = languageChoice;
                break;

            case 90: // apply config and reload content
                phase = 100;
                releaseMemory();

                // languageOnOpen and soundOnOpen hold the values to compare against. A match skips the
                // string rebuild and cache flush.
                if (languageOnOpen == languageChoice && soundOnOpen == soundEnabled) { // language and sound unchanged

                    if (openedFromRace == 1) {
                        loadLevelImages();
                    }
                    SpriteCache.initLanguage();
                    addOptionsButtons();
                    saveConfig();
                } else {
                    // languageChoice 1 gives isChinese 1 and 2 gives 0. Any other value leaves the
                    // language unchanged.
                    if (languageChoice == 1) {
                        LocaleHelper.isChinese = 1;
                    } else if (languageChoice == 2) {
                        LocaleHelper.isChinese = 0;
                    }

                    SpriteCache.initLanguage();
                    addOptionsButtons();
                    saveConfig();
                    GameTables.initStrings();

                    SpriteCache.clearSpriteCache();
                    SpriteCache.clearImageCache();
                    
                    System.gc();
                    // Only the first eight image pages are dropped, but every pak page is.
                    for (int i = 0; i < 8; i++) {
                        SpriteCache.imagePages[i] = null;
                    }
                    for (int i = 0; i < SpriteCache.pakPages.length; i++) {
                        SpriteCache.pakPages[i] = null;
                    }
                    if (openedFromRace == 1) {
                        loadLevelImages();
                    }

                    // A language or sound change adds a 10-tick delay before phase 100 finishes.
                    fadeTimer = 10;
                }
                break;

            case 95: // fade in
                matrix[1] += 0.2f;
                if (matrix[1] > 1.5f) {
                    phase = 100;
                }
                break;

            case 100:
                // consumeDelay returning false ends the menu. The music to resume depends on
                // countdown.
                if (!consumeDelay()) {
                    if (countdown == 100) {
                        soundPlayer.playMusic(9, true);
                    } else if (countdown == 10) {
                        soundPlayer.playMusic(8, true);
                    } else if (countdown == 55) {
                        // The levelMusic entry for levelIndex is used as the track id, so
                        // levelIndex must stay within 0..8.
                        soundPlayer.playMusic(levelMusic[levelIndex], true);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Draws nothing while phase is 0. The car-select overlay is drawn only in phase 56, on top of
     * the menu.
     */
    private void drawOptions() {
        if (phase != 0) {
            //draw menu BG
            SpriteRenderer.setAlpha(200);
            fillScreenBlack();
            SpriteRenderer.setAlpha(255);
            int titleId = SpriteCache.bigImageStart + 95;
            DecodedImage title = SpriteCache.getImage(titleId);
            // The title is centred on contentWidth, but the header and car are centred on a fixed
            // 800.
            int titleX = (SpriteRenderer.contentWidth - title.getWidth()) / 2;
            painter.drawSprite(title, titleX, panelX);

            int headerId = 67;
            DecodedImage header = SpriteCache.getImage(headerId);
            // With isChinese 0 the header is drawn 5 px lower and the list 13 px further left.
            int offset = (LocaleHelper.isChinese == 0) ? 5 : 0;
            int headerX = (800 - header.getWidth()) >> 1;
            int headerY = panelX + offset + 85;
            painter.drawSprite(header, headerX, headerY);

            int listId = 26;
            DecodedImage list = SpriteCache.getImage(listId);
            int listCellWidth = list.getWidth() / 2;
            int listCellHeight = list.getHeight();
            int listX = ((LocaleHelper.isChinese == 0) ? 0 : 13) + titleX + 20;
            int listY = panelX + 140;   
            // The list sheet holds two columns. Column 0 is drawn at y+140 and column 1 at y+220.
            painter.drawSpriteColumn(list, 0, listCellWidth, listCellHeight, listX, listY);

            int lowerListY = panelX + 220;   
            painter.drawSpriteColumn(list, 1, listCellWidth, listCellHeight, listX, lowerListY);
            
            int chineseFrame = 0;
            int englishFrame = 0;
            int chineseButtonId = 27;
            DecodedImage chineseButton = SpriteCache.getImage(chineseButtonId);
            int englishButtonId = 28;
            DecodedImage englishButton = SpriteCache.getImage(englishButtonId);

            if (languageChoice == 1){
                chineseFrame = 1;
            }         
            else if (languageChoice == 2){
                englishFrame = 1;
            }

            int buttonX = titleX + 10 + 20 + 166;
            int languageY = panelX + 150;
            // The second language button sits one cell width plus 10 px to the right of the first.
            int gap = (chineseButton.getWidth() / 2) + 10;
            painter.drawSpriteColumn(chineseButton, chineseFrame, chineseButton.getWidth() >> 1, chineseButton.getHeight(), buttonX, languageY);     
            painter.drawSpriteColumn(englishButton, englishFrame, englishButton.getWidth() >> 1, chineseButton.getHeight(), buttonX + gap, languageY);
            
            int soundButtonsId = 29;  
            DecodedImage soundButtons = SpriteCache.getImage(soundButtonsId);
            int soundCellW = soundButtons.getWidth() /2;  
            int soundCellH = soundButtons.getHeight() / 2;
            int soundY = panelX + 230;   
            // Sheet 29 is a 2x2 grid. The top row is the on button and the bottom row the off
            // button. soundEnabled picks which one shows its second column.
            painter.drawSpriteCell(soundButtons, soundEnabled ? 1 * soundCellW : 0, 0, soundCellW, soundCellH, buttonX, soundY);     
            painter.drawSpriteCell(soundButtons, soundEnabled ? 0 : 1 * soundCellW, soundCellH, soundCellW, soundCellH, buttonX + 92, soundY);

            int carButtonId = 131;  
            DecodedImage carButton = SpriteCache.getImage(carButtonId);
            int carButtonW = carButton.getWidth();  
            int carButtonCellH = carButton.getHeight() / 2;
            int carButtonY = panelX + 230 + 50;   
            // Centred inside a 443 px span starting at titleX. optionsButtonFrame selects the pressed row.
            painter.drawSpriteCell(carButton, 0, optionsButtonFrame * carButtonCellH, carButtonW, carButtonCellH, (443 - carButton.getWidth()) / 2 + titleX, carButtonY);

            drawSlideStrip(0, 3);

            int backButtonId = 300;
            DecodedImage image = SpriteCache.getImage(backButtonId);
            // The back button appears only after the panel has fully slid in (bottomBarOffset at 0). Its
            // column follows the pressed flag in backButtonFrame.
            if (bottomBarOffset <= 0) {
                painter.drawSpriteColumn(image, backButtonFrame, image.getWidth() >> 1, image.getHeight(), 10, 480 - image.getHeight() - 5);
            }

            if (phase == 56) {
                int imageId = SpriteCache.bigImageStart + 140;
                image = SpriteCache.getImage(imageId);
                painter.drawSprite(image, 0, 0);

                int carID = 129;
                // Car images are consecutive: 129 for car 0, 130 for car 1.
                carID += carChoice;
                image = SpriteCache.getImage(carID);
                int carX = (800 - image.getWidth()) >> 1;
                int carY = carSlideY;
                int carW = image.getWidth();
                int carH = image.getHeight();
                painter.drawSprite(image, carX, carY);
                imageId = SpriteCache.bigImageStart + 55;
                image = SpriteCache.getImage(imageId);
                carW = image.getWidth() / 2;
                carH = image.getHeight();
                int arrowNudge = 0;
                // Shifts the arrow 5 px for five of every ten framesDrawn values, giving a nudge
                // animation.
                if (ArraySorter.framesDrawn % 10 <= 4) {
                    arrowNudge = 5;
                }
                
                // A pressed arrow is drawn at 1.2x scale. Only the arrow toward the other car is
                // shown: right for car 0, left for car 1.
                float pressedGrowth = 0.2f;
                if (carChoice==0)
                    SpriteRenderer.drawSpriteFrame(image, 1, carW, carH, (800 - carW - 10) + arrowNudge, (480 - carH) / 2, 1.f + rightHover*pressedGrowth, 1.f + rightHover*pressedGrowth);
                else
                    SpriteRenderer.drawSpriteFrame(image, 0, carW, carH, (15 - arrowNudge), (480 - carH) / 2, 1.f + leftHover*pressedGrowth, 1.f + leftHover*pressedGrowth);
                
                imageId = 300;
                image = SpriteCache.getImage(imageId);
                painter.drawSpriteColumn(image, backButtonFrame, image.getWidth() / 2, image.getHeight(), 10, 480 - image.getHeight() - 5);
            }
        }
    }


    int touchState = 0;
    int prevTouchX;
    int dragX;
    int dragY;
    boolean stageCleared;
    int pauseOverlayStep;

    private void resetStage() {
        player = null ;
        player = new PlayerRecord();
    }

    private static boolean isActionPressed() {
        return spriteEngine.isJustPressed(16);
    }

    /**
     * countdown and ArraySorter.framesDrawn are saved here before countdown is overwritten with 55.
     * The slide-out to state 13 restores them, so this order must stay.
     */
    private void initGame() {
        stateBeforePause[0] = countdown;
        stateBeforePause[1] = ArraySorter.framesDrawn;

        pauseMenuState = 0;
        pauseMenuNext = 0;
        countdown = 55;

        selectedOption = 0;
        addPauseMenuButtons();

        scaleX = 1;
        scaleY = 1;

        panelX = -400;
        bottomBarOffset = 80;

        backButtonFrame = 0;
        soundPlayer.playEffect(34);

        pauseMenuActive = true;

        selectedIndex = 0;

    }

    // menu state machine: pauseMenuState is the current state, pauseMenuNext the state to enter after sliding out
    private void updatePauseMenu() {
        int i;
        switch (this.pauseMenuState) {
            case 0:
                this.selectedIndex = 0;
                this.selectedOption = 0;
                this.menuItemCount = 4;
                this.panelX = -345;
                this.bottomBarOffset = 80;
                this.backButtonFrame = 0;
                this.pauseMenuState = 5;
                break;
            case 5:
                // Slide-in: panelX climbs 100 per frame from -345 (-245, -145, -45, 55) and is
                // clamped to 0. bottomBarOffset must also reach 0 before the menu accepts input in state 10.
                this.bottomBarOffset -= this.slideStep;
                this.panelX += 100;
                if (this.bottomBarOffset <= 0 && this.panelX >= 0) {
                    this.bottomBarOffset = 0;
                    this.panelX = 0;
                    this.pauseMenuActive = true;
                    this.pauseMenuState = 10;
                    return;
                }
                return;
            case 10:
                this.backButtonFrame = 0;
                // Back and a released action key (code 16) both close the menu by sliding out
                // towards state 13. A press alone only lights the button frame.
                if (this.backPressed) {
                    this.pauseMenuState = 80;
                    this.pauseMenuNext = 13;
                    this.scaleY = 1.0f;
                    this.backPressed = false;
                }
                if (spriteEngine.isPressed(16)) {
                    this.backButtonFrame = 1;
                }
                if (spriteEngine.hasPendingRelease(16)) {
                    this.backButtonFrame = 0;
                    this.pauseMenuState = 80;
                    this.pauseMenuNext = 13;
                    this.scaleY = 1.0f;
                    soundPlayer.playEffect(33);
                    return;
                }
                // Pressing one of the four menu buttons highlights it. Releasing it records the
                // choice and starts a short scale pulse in state 11 before dispatch.
                for (i = 0; i < 4; i++) {
                    if (spriteEngine.isPressed(menuButtonIds[i])) {
                        this.selectedIndex = i;
                    }
                    if (spriteEngine.hasPendingRelease(menuButtonIds[i])) {
                        this.selectedOption = i;
                        this.selectedIndex = -1;
                        this.pauseMenuState = 11;
                        this.scaleX = 1.0f;
                        soundPlayer.playEffect(31);
                        return;
                    }
                }
                return;
            case 11:
                // Grows 0.05 per frame, so the pulse lasts only a few frames before the panel
                // slides out and state 12 acts on selectedOption.
                this.scaleX += 0.05f;
                if (this.scaleX >= 1.1f) {
                    this.scaleX = 1.0f;
                    this.pauseMenuActive = false;
                    this.pauseMenuState = 80;
                    this.pauseMenuNext = 12;
                    return;
                }
                return;
            case 12:
                switch (this.selectedOption) {
                    case 0:
                        addRaceButtons();
                        this.pauseMenuState = 80;
                        this.pauseMenuNext = 13;
                        break;
                    case 1:
                        this.pauseMenuActive = false;
                        resetView(1);
                        this.pausePanelOpen = true;
                        this.pauseMenuState = 30;
                        break;
                    case 2:
                        this.pauseMenuActive = false;
                        this.raceControlsShown = false;
                        openHelpPages();
                        // Help opened from the pause menu comes back to it (the title sets this).
                        this.allCleared = false;
                        break;
                    case 3:
                        this.pauseMenuActive = false;
                        this.pausePanelOpen = true;
                        this.pauseMenuState = 40;
                        resetResultPanel();
                        break;
                }
                return;
            case 14:
                this.scaleY += 0.1f;
                if (this.scaleY >= 1.3f) {
                    this.scaleY = 1.0f;
                    this.pauseMenuState = 80;
                    this.pauseMenuNext = 13;
                    addRaceButtons();
                    return;
                }
                return;
            case 20:
                if (!consumeDelay()) {
                    WebLinks.openUrl(baseUrl);
                    this.pauseMenuState = 10;
                    return;
                }
                return;
            case 30:
                if (updateOptions()) {
                    this.pausePanelOpen = false;
                    this.pauseMenuState = 0;
                    addPauseMenuButtons();
                    return;
                }
                return;
            case 40:
                if (updateResultSlideIn()) {
                    this.pausePanelOpen = false;
                    // confirmResult == 0 restarts play at once. Any other value slides the main menu
                    // back in from panelX = -400.
                    if (this.confirmResult == 0) {
                        handleRestart(0);
                        soundPlayer.playEffect(11);
                        startNewGame();
                        return;
                    }
                    this.selectedOption = 0;
                    addPauseMenuButtons();
                    this.scaleX = 1.0f;
                    this.pauseMenuState = 5;
                    soundPlayer.playEffect(33);
                    this.bottomBarOffset = 80;
                    this.panelX = -400;
                    return;
                }
                return;
            case 41:
                this.pulseScale += 0.08f;
                if (this.pulseScale >= 1.4f) {
                    this.pulseScale = 1.0f;
                    if (this.bonusFlag == 0) {
                        startNewGame();
                        return;
                    } else {
                        this.selectedOption = 0;
                        addPauseMenuButtons();
                        this.scaleX = 1.0f;
                        this.pauseMenuState = 10;
                        return;
                    }
                } else {
                    return;
                }
            case 80:
                // Slide-out mirrors state 5. Both the vertical offset and the panel must reach
                // their limits before the target in pauseMenuNext is entered.
                this.bottomBarOffset += this.slideStep;
                this.panelX -= 100;
                if (this.bottomBarOffset >= 80 && this.panelX <= -345) {
                    this.bottomBarOffset = 80;
                    this.panelX = -345;
                    // Target 13 closes the menu. It restores the values saved by initGame,
                    // rebuilds the pause buttons and leaves pauseMenuState unchanged.
                    if (this.pauseMenuNext == 13) {
                        this.pauseMenuActive = false;
                        countdown = stateBeforePause[0];
                        ArraySorter.framesDrawn = stateBeforePause[1];
                        addRaceButtons();
                        this.pauseOverlayStep = 0;
                        return;
                    }
                    this.pauseMenuState = this.pauseMenuNext;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawPauseMenu() {
        if (this.pauseMenuState == 30) {
            drawOptions();
        } else if (this.pauseMenuState == 40) {
            drawConfirmDialog();
        } else {
            // Dims the previous frame at alpha 200 unless a panel has set pausePanelOpen. States 30 and
            // 40 draw their own full screen above.
            if (!this.pausePanelOpen) {
                painter.setAlpha(200);
                fillScreenBlack();
                painter.setAlpha(255);
            }
            DecodedImage pic;
            switch (this.pauseMenuState) {
                case 20: {
                    // Centres a block of two text lines plus 96 px, in 24 px rows. With charHeight
                    // 24 this gives 144 / 24 = 6 rows and baseY = (contentHeight - 144) / 2.
                    int rows = (painter.charHeight * 2 + 96) / 24;
                    int baseY = (SpriteRenderer.contentHeight - rows * 24) / 2;
                    painter.drawOutlinedText("\u6b63\u5728\u9023\u7dda\u81f3", (SpriteRenderer.contentWidth - painter.measureTextWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2, baseY + 24, painter.argbColor(255, 255, 255), painter.argbColor(0, 0, 0));
                    painter.drawOutlinedText(baseUrl, (SpriteRenderer.contentWidth - painter.measureTextWidth(baseUrl)) / 2, baseY + 24 + painter.charHeight, painter.argbColor(255, 255, 255), painter.argbColor(0, 0, 0));
                    break;
                }
                default:
                    pic = SpriteCache.getImage(31);

                    painter.drawSprite(pic, (800 - pic.getWidth()) >> 1, this.panelX + 0);

                    for (int i = 0; i < this.menuItemCount; i++) {

                        if(GameActivity.this.selectedIndex == i){
                            pic = SpriteCache.getImage(65);
                        }else{
                            pic = SpriteCache.getImage(64);
                        }
                        int buttonWidth = pic.getWidth();
                        // The button image holds four frames stacked vertically. Row i draws the
                        // i-th quarter, 55 px below the previous one, starting at 150. panelX
                        // offsets the rows vertically.
                        int buttonHeight = pic.getHeight() / 4;
                        painter.drawSpriteCell(pic, 0, buttonHeight * i, buttonWidth, buttonHeight, 335, ((i * 55) + 150) + this.panelX);
                    }
                    drawSlideStrip(0, 3);
                    pic = SpriteCache.getImage(300);
                    if (this.bottomBarOffset <= 0) {
                        // Image 300 holds two frames side by side, and backButtonFrame picks the pressed
                        // one. It is drawn only once the panel has fully arrived (bottomBarOffset <= 0).
                        painter.drawSpriteColumn(pic, this.backButtonFrame, pic.getWidth() / 2, pic.getHeight(), 10, (480 - pic.getHeight()) - 5);
                        break;
                    }
                    break;
            }
        }
    }

    private void openHelpPages() {
        countdown = 60;
        cellState = 0;
        cellCol = 0;
        helpState = 0;
        cellCol = 1;
        stageCleared = false;
        // One HitArea is reset and reused for both regions. The first, code 33, covers the whole
        // virtual screen. The second, code 10, is a 93x100 button near the bottom-left corner.
        Sprite area = new Sprite();
        spriteEngine.reset();
        area.clear();
        area.flags = Integer.MIN_VALUE;
        area.id = 33;
        area.x = SpriteRenderer.offsetX + 0;
        area.y = SpriteRenderer.offsetY + 0;
        area.width = SpriteRenderer.virtualWidth;
        area.height = SpriteRenderer.virtualHeight;
        spriteEngine.addSprite(area);
        area.clear();
        area.flags = Integer.MIN_VALUE;
        area.id = 10;
        area.x = SpriteRenderer.offsetX + 10;
        area.y = (SpriteRenderer.offsetY + 480) - 80 - 5;
        area.width = 93;
        area.height = 100;
        spriteEngine.addSprite(area);
        this.scaleY = 1.0f;
        setListLayout(3, 1, 0, 0, 800, 480, 800, 800, 2);
        this.backButtonFrame = 0;
        this.bottomBarOffset = 80;
        this.scrollPage = 0;
        this.scrollPageCount = 3;
        this.scrollPosition = 0;
        this.touchStartX = 0;
        this.cellFlash = 800;

    }

    private void drawHelpPages() {
        // scrollPosition counts pixels across 800 px pages. The remainder shifts the entries, and
        // the page index times listPageSize gives the first entry shown.
        int pageShift = this.scrollPosition % 800;
        int startLv = (this.scrollPosition / 800) * this.listPageSize;
        DecodedImage pic = null;
        pic = SpriteCache.getImage(140 + SpriteCache.bigImageStart);
        painter.drawSprite(pic, 0, 0);
        int entryX = 0;
        // Draws at most five entries spaced listSlotSpacing apart. It skips negative indices and
        // stops at listItemCount.
        for (int i = 0; i < 5 && i + startLv < this.listItemCount; i++) {
            if (i + startLv >= 0) {
                // Entry 0 is not taken from helpPageImages. It uses image 69 when steeringMode is 8,
                // otherwise image 68.
                if (i + startLv == 0) {
                    if (steeringMode == 8) {
                        pic = SpriteCache.getImage(69);
                    } else {
                        pic = SpriteCache.getImage(68);
                    }
                } else {

                    pic = SpriteCache.getImage(helpPageImages[i + startLv]);

                }
                painter.drawSprite(pic, (entryX - pageShift) + ((800 - pic.getWidth()) >> 1), (((480 - pic.getHeight()) >> 1) - 30));
            }
            entryX += this.listSlotSpacing;
        }
        pic = SpriteCache.getImage(173 + SpriteCache.bigImageStart);
        int dotWidth = pic.getWidth() / 2;
        int dotHeight = pic.getHeight();
        // Centres listItemCount indicator frames of half the image width. For example, 3 frames of 20
        // px start at (800 - 60) / 2 = 370. The entry at scrollPage uses the second frame.
        int dotsX = (800 - (this.listItemCount * dotWidth)) >> 1;
        for (int dot = 0; dot < this.listItemCount; dot++) {
            int dotFrame = 0;
            if (dot == this.scrollPage) {
                dotFrame = 1;
            }
            painter.drawSpriteColumn(pic, dotFrame, dotWidth, dotHeight, (dot * dotWidth) + dotsX, 400);
        }
        drawSlideStrip(3, this.scrollPage <= 0 ? 0 : 1);

        pic = SpriteCache.getImage(300);
        if (this.bottomBarOffset <= 0) {
            painter.drawSpriteColumn(pic, this.backButtonFrame, pic.getWidth() / 2, pic.getHeight(), 10, (480 - pic.getHeight()) - 5);
        }
    }

    public final int getRunState() {
        return this.runState;
    }

    public final void setDifficulty(int difficulty) {
        // The value is narrowed to a byte, so anything outside -128..127 wraps.
        this.difficultySetting = (byte) difficulty;
    }

    public final boolean handleTouch(MotionEvent e) {
        int touchCount = e.getPointerCount();
        int action = e.getAction();
        // The action packs the pointer index into bits 8 to 15 (mask 0xFF00) and the action code
        // into the low byte; codes 0 and 5 are down, 2 is move, 1 and 6 are up.
        int pointerIndex = (action & 65280) >> 8;
        int motion = action & 255;
        int i;
        spriteEngine.touchCount = touchCount;
        for (i = 0; i < touchCount; i++) {
            float eventX, eventY;
            if (touchCount == 1) {
                eventX = e.getX();
                eventY = e.getY();
            } else {
                eventX = e.getX(i);
                eventY = e.getY(i);
            }
            // Screen pixels are scaled into virtual coordinates before they reach the input
            // engine.
            int x = (int) (eventX * painter.scaleX);
            int y = (int) (eventY * painter.scaleY);
            if ((motion == 0 || motion == 5) && i == pointerIndex) {
                try {
                    this.releaseX = 0;
                    this.lastDragX = 0;
                    this.dragStepX = 0;
                    this.touchStartX = x;
                    this.touchDownY = y;
                    this.appliedDragX = x;
                    this.prevTouchX = x;
                    spriteEngine.setPointer(i, x, y, FrameTimer.getNow(), 1);
                } catch (Exception ee) {
                    continue;
                }
            }
            try {
                if (motion == 2) {
                    // dragStepX holds the horizontal movement since the previous sample and
                    // lastDragX holds the last x.
                    this.dragStepX = x - (this.lastDragX > 0 ? this.lastDragX : this.touchStartX);
                    this.lastDragX = x;
                    spriteEngine.setPointer(i, x, y, FrameTimer.getNow(), 1);
                }
                if ((motion == 1 || motion == 6) && i == pointerIndex) {
                    // Stored as x + 1, so a release at x = 0 still differs from the 0 written on
                    // press.
                    this.releaseX = x + 1;
                    spriteEngine.setPointer(i, x, y, FrameTimer.getNow(), 2);
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    public final void resume() {
        // Only a paused game (state 0) is resumed. Other states are left untouched.
        if (this.runState == 0) {
            setRunState(2);
        }
    }

    public final void setRunState(int state) {
        final int old = this.runState;
        this.runState = state;
        if (state == 3) {
            System.out.println("stop");
        } else if (((state == 2 ? 1 : 0) & (old != 2 ? 1 : 0)) != 0) {
            System.out.println("running all");
            if (old == 0) {
                soundPlayer.resumeSounds();
            }
            // 4 is View.INVISIBLE.
            this.hudLabel.setVisibility(4);
            spriteEngine.clearAll();
        } else if (state == 0) {
            System.out.println("pause all");
            soundPlayer.pauseSounds();
        }
    }

    public final void shutdown() {
        countdown = 0;
        setRunState(3);

        gameOver = true;

        // unlockedLevels must be stored in configBytes before saveConfig writes it out.
        configBytes[2] = (byte) unlockedLevels;
        saveConfig();
        soundPlayer.stopAll();
        appStarted = false;
        exitRequested = false;
    }

    public final boolean handleBackKey(int code) {
        // 4 is KeyEvent.KEYCODE_BACK. The key is always consumed, but the flag is cleared again
        // while countdown == 50 and raceState < 20.
        if (code == 4) {
            this.backPressed = true;
            if (countdown == 50 && this.raceState < 20) {
                this.backPressed = false;
            }
            return true;
        }
        return false;
    }



    private static final String ASSET_FILE = "cfg";
    public static String LINK_URL = null;
    public static String LINK_URL2 = null;
    public static String LINK_DONATE = null;
    public static boolean DEMO_ONLY = false;
    /**
     * Opened by WebLinks.openUrl from the panel on menu step 6 and from menu step 12.
     */
    public static String BASE_URL = "http://android.example/";
    /**
     * Indexed by selectedStage and passed to playMusic as the stage track. The nine entries bound
     * selectedStage to 0..8.
     */
    public static final int[] FRAME_DELAYS = {10, 10, 10, 9, 9, 9, 10, 10, 10};
    static int titleMenuSetup = 0;
    static int selectedStage = 0;
    boolean continueFlag;
    int rightBikeState;
    int activeLane;
    int jumpFactor = 0;
    int barrierIndex;
    int selectedItem;
    int[] bannerPos2;
    int shakeX;
    int titleOffsetY;
    int clearOffset;
    int modeChoice;
    int backHighlight;
    int panelChoice;
    float confirmScale;
    int hoverIndex;
    int panelOffsetY;
    int resultCode;
    int cellMins;
    int panelStep;
    boolean panelShown;

    /**
     * Runs one frame of the state machine of the current screen.
     */
    public final void update() {
        // Once exitRequested is set, update does no work at all.
        if (exitRequested) return;
        switch (countdown) {
            case 0:
                switch (subState) {
                    case 0:
                        exitRequested = false;
                        ArraySorter.framesDrawn = 0;
                        releaseMemory();
                        soundPlayer.playMusic(12, false);
                        // When timings[1] is 1, the splash runs first and the game waits for bit 1
                        // of SplashScreen.stateFlags. Otherwise a new game starts straight away.
                        if (GameTables.timings[1] == 1) {
                            SplashScreen.reset();
                            subState = 1;
                        } else {
                            subState = 2;
                            startNewGame();
                            scoreSender.update();
                        }
                        // Bit 2 of stateFlags sets the player's money to 999999 when the shop
                        // opens (selectedOption 2 on screen 100).
                        if (GameTables.timings[2] == 1) {
                            SplashScreen.stateFlags |= 2;
                        }
                        gamePaused = true;
                        break;
                    case 1:
                        if ((SplashScreen.stateFlags & 1) != 0) {
                            subState = 2;
                        }
                        break;
                    case 2:
                        {
                            scoreSender.update();
                            startNewGame();
                        }
                        break;
                }
                break;
            case 10:
                // The flag is true whenever ArraySorter.framesDrawn is a multiple of 50, 0 included.
                // Screen 0 resets that count to 0.
                spawnEffect(ArraySorter.framesDrawn % 50 == 0, 70);
                // Advance the effects and drop the finished ones
                for (int i = 0; i < titleObjectCount; i++) {
                    titleObjects[i].row += titleObjects[i].speed;
                    // An effect is dropped once row reaches 180. The entries after it
                    // shift one place down and the last one is nulled, so live effects stay packed
                    // in 0..titleObjectCount-1.
                    if (titleObjects[i].row >= 180.0f) {
                        for (int j = i; j < titleObjectCount; j++) {
                            // Stops at titleObjectCount - 1 so the copy never reads past the live
                            // entries.
                            if (j < titleObjectCount - 1) {
                                titleObjects[j] = titleObjects[j + 1];
                            }
                        }
                        titleObjects[titleObjectCount - 1] = null;
                        titleObjectCount--;
                        // The entry shifted into i is advanced on the next pass.
                        i--;
                    }
                }
                switch (subState) {
                    case 0:
                        // titleMenuSetup 0 triggers the one-time menu setup. Sub-state 3 resets both
                        // counters to 0 so the setup runs again.
                        switch (titleMenuSetup) {
                            case 0:
                                soundPlayer.playMusic(8, true);
                                releaseMemory();
                                selectedOption = -1;
                                activeLane = -1;
                                menuItemCount = 7;
                                titleMenuSetup = 1;
                                subState = 1;
                                scaleX = 1.0f;
                                break;
                        }
                        break;
                    case 1:
                        {
                            activeLane = -1;
                            // activeLane follows the button currently held. The first button
                            // released in the frame picks the option, and the break makes sure
                            // only one is taken.
                            for (int i = 0; i < 6; i++) {
                                if (spriteEngine.isPressed(buttonIds[i])) {
                                    activeLane = i;
                                }
                                if (!spriteEngine.hasPendingRelease(buttonIds[i])) {
                                    continue;
                                }
                                // In demo mode, releasing button 0 is ignored, but the loop still
                                // ends on it.
                                if (demoMode) {
                                    if (i == 1 || i == 3 || i == 4 || i == 5 || i == 2) {
                                        selectedOption = i;
                                        activeLane = -1;
                                        subState = 5;
                                        bannerPos[0] = 0;
                                        soundPlayer.playEffect(26);
                                    }
                                } else {
                                    selectedOption = i;
                                    activeLane = -1;
                                    subState = 5;
                                    bannerPos[0] = 0;
                                    soundPlayer.playEffect(26);
                                }
                                break;
                            }
                            // Back opens the quit confirmation. The flag is cleared so one press
                            // is handled once.
                            if (backPressed) {
                                resetResultPanel();
                                subState = 2;
                                backPressed = false;
                            }
                        }
                        break;
                    case 2:
                        if (updateResultSlideIn()) {
                            // confirmResult 0 means quit: sound stops, the run state is set and
                            // the activity finishes. Any other result returns to the option list
                            // with its buttons rebuilt.
                            if (confirmResult == 0) {
                                soundPlayer.playEffect(11);
                                soundPlayer.stopAll();
                                setRunState(3);
                                activity.finish();
                            } else {
                                soundPlayer.playEffect(33);
                                selectedOption = -1;
                                activeLane = -1;
                                menuItemCount = 7;
                                titleMenuSetup = 1;
                                subState = 1;
                                addTitleButtons();
                            }
                        }
                        break;
                    case 3:
                        subState = 0;
                        titleMenuSetup = 0;
                        break;
                    case 4:
                        // These steps only advance to the next one, which leaves one frame before
                        // the following step acts.
                        switch (stepIndex) {
                            case 0:
                            case 2:
                            case 7:
                            case 9:
                                stepIndex++;
                                break;
                            case 1:
                                resetLevel();
                                addModeSelectButtons();
                                countdown = 30;
                                break;
                            case 3:
                                // Waits for the transition to finish. keyStates is cleared so keys
                                // held on the menu do not carry into the stage.
                                if (transition.isDone()) {
                                    resetStage();
                                    for (int i = 0; i < 6; i++) {
                                        keyStates[i] = 0;
                                    }
                                    addModeSelectButtons();
                                    countdown = 30;
                                }
                                break;
                            case 5:
                                fadeTimer = 3;
                                stepIndex++;
                                break;
                            case 6:
                                boolean done = false;
                                switch (panelStep) {
                                    case 0:
                                        // The panel starts 80 down and slides up by slideStep per
                                        // frame until bottomBarOffset is 0.
                                        bottomBarOffset = 80;
                                        panelStep = 5;
                                        break;
                                    case 5:
                                        bottomBarOffset -= slideStep;
                                        if (bottomBarOffset <= 0) {
                                            bottomBarOffset = 0;
                                            panelShown = true;
                                            panelStep = 10;
                                        }
                                        break;
                                    case 10:
                                        if (backPressed) {
                                            panelChoice = 1;
                                            scaleX = 1.0f;
                                            panelStep = 11;
                                            backPressed = false;
                                        }
                                        // backButtonFrame is cleared every frame and is 1 only while input 8
                                        // is held.
                                        backButtonFrame = 0;
                                        if (spriteEngine.isPressed(8)) {
                                            backButtonFrame = 1;
                                        }
                                        if (spriteEngine.hasPendingRelease(8)) {
                                            panelChoice = 1;
                                            scaleX = 1.0f;
                                            panelStep = 11;
                                            soundPlayer.playEffect(33);
                                        }
                                        if (spriteEngine.hasPendingRelease(7)) {
                                            panelChoice = 0;
                                            scaleX = 1.0f;
                                            panelStep = 11;
                                            soundPlayer.playEffect(33);
                                        }
                                        break;
                                    case 11:
                                        // The panel scales up from 1.0 by 0.05 per frame and is
                                        // reset to 1.0 once it reaches 1.1. panelChoice 1 slides
                                        // the panel out; any other value opens the link.
                                        scaleX += 0.05f;
                                        if (scaleX >= 1.1f) {
                                            scaleX = 1.0f;
                                            if (panelChoice == 1) {
                                                panelStep = 15;
                                            } else {
                                                panelStep = 20;
                                            }
                                            panelShown = false;
                                        }
                                        break;
                                    case 15:
                                        bottomBarOffset += slideStep;
                                        if (bottomBarOffset >= 80) {
                                            bottomBarOffset = 80;
                                            panelStep = 100;
                                            panelShown = false;
                                        }
                                        break;
                                    case 20:
                                        WebLinks.openUrl(baseUrl);
                                        done = true;
                                        break;
                                    case 100:
                                        done = true;
                                        break;
                                }
                                // The panel played track 10, so the menu track is restored here
                                // along with the option list.
                                if (done) {
                                    soundPlayer.playMusic(8, true);
                                    releaseMemory();
                                    addTitleButtons();
                                    subState = 1;
                                    scaleX = 1.0f;
                                }
                                break;
                            case 8:
                                // In demo mode, option 2 runs the purchase flow instead of
                                // reset(false) and screen 45.
                                if (demoMode) {
                                    openShopDialog();
                                    stepIndex = 15;
                                } else {
                                    reset(false);
                                    countdown = 45;
                                }
                                break;
                            case 10:
                                if (transition.isDone()) {
                                    allCleared = true;
                                    openHelpPages();
                                }
                                break;
                            case 11:
                                if (updateOptions()) {
                                    soundPlayer.playMusic(8, true);
                                    addTitleButtons();
                                    subState = 1;
                                    scaleX = 1.0f;
                                }
                                break;
                            case 12:
                                WebLinks.openUrl(baseUrl);
                                addTitleButtons();
                                subState = 1;
                                scaleX = 1.0f;
                                break;
                            case 15:
                                // After the purchase flow, screen 10 restarts at sub-state 0 with
                                // titleMenuSetup 0, so the menu setup runs again.
                                if (updatePurchaseFlow()) {
                                    addTitleButtons();
                                    countdown = 10;
                                    stepIndex = 0;
                                    titleMenuSetup = 0;
                                    subState = 0;
                                    cellHandlerIndex = 0;
                                }
                                break;
                        }
                        break;
                    case 5:
                        {
                            scaleX += 0.05f;
                            // The chosen button grows by 0.05 per frame. At 1.3 it is held there
                            // and the choice is acted on.
                            if (scaleX >= 1.3f) {
                                scaleX = 1.3f;
                                subState = 10;
                            }
                        }
                        break;
                    case 10:
                        {
                            // Maps each option to a step: 0 goes to step 0, 1 to step 2, 2 to step
                            // 8, 3 to step 11 and 4 to step 5. Option 5 opens the dashboard and
                            // option 7 opens the quit confirmation.
                            switch (selectedOption) {
                                case 0:
                                    stepIndex = 0;
                                    subState = 4;
                                    // finishRequested decides which way screen 30 ends: set leads
                                    // to screen 40, clear leads to level 0 and screen 100.
                                    finishRequested = false;
                                    break;
                                case 1:
                                    stepIndex = 2;
                                    subState = 4;
                                    finishRequested = true;
                                    continueFlag = false;
                                    releaseMemory();
                                    break;
                                case 2:
                                    subState = 4;
                                    stepIndex = 8;
                                    break;
                                case 3:
                                    subState = 4;
                                    stepIndex = 11;
                                    resetView(0);
                                    break;
                                case 4:
                                    {
                                        subState = 4;
                                        stepIndex = 5;
                                        panelStep = 0;
                                        scaleX = 1.0f;
                                        raceControlsShown = false;
                                        Sprite region = new Sprite();
                                        spriteEngine.reset();
                                        offsetX = 0;
                                        offsetY = 0;
                                        // Both are 0, because the offsets were reset just above.
                                        int baseX = offsetX;
                                        int baseY = offsetY;
                                        region.clear();
                                        region.flags = Integer.MIN_VALUE;
                                        region.id = 8;
                                        region.x = baseX + SpriteRenderer.offsetX + 10;
                                        // 480 - 80 - 5 = 395, which puts the button 395 down from
                                        // the top of the 480-high layout.
                                        region.y = SpriteRenderer.offsetY + baseY + 480 - 80 - 5;
                                        region.width = 93;
                                        region.height = 100;
                                        spriteEngine.addSprite(region);
                                        // The link line across the panel (drawInfoPanel) opens baseUrl.
                                        region.id = 7;
                                        region.x = SpriteRenderer.offsetX + 244;
                                        region.y = SpriteRenderer.offsetY + 210;
                                        region.width = 312;
                                        region.height = 50;
                                        spriteEngine.addSprite(region);
                                        soundPlayer.playMusic(10, true);
                                        bottomBarOffset = 80;
                                        panelShown = false;
                                        break;
                                    }
                                case 5:
                                    subState = 1;
                                    selectedOption = -1;
                                    // selectedOption is reset before the dashboard opens so the
                                    // option is not run again on return.
                                    Dashboard.open();
                                    break;
                                case 7:
                                    subState = 2;
                                    titleMenuSetup = -1;
                                    break;
                            }
                            updateEffects();
                        }
                        break;
                }
                break;
            case 20:
                switch (airTime) {
                    case 0:
                        transition.start(1);
                        soundPlayer.playMusic(8, true);
                        airTime = 1;
                        break;
                    case 1:
                        if (transition.isDone()) {
                            airTime = 10;
                        }
                        break;
                    case 10:
                        // Input 10, input 2 or the action input skips ahead. The same exit is
                        // taken on its own once bannerPos[0] drops to 0 or below.
                        boolean keyPressed = spriteEngine.isJustPressed(10) || spriteEngine.isJustPressed(2);
                        if (keyPressed || isActionPressed()) {
                            transition.start(2);
                            airTime = 20;
                        }
                        // shakeY falls by 3 per frame. Holding input 12 or 23 triples that rate.
                        if (!spriteEngine.isPressed(12) && !spriteEngine.isPressed(23)) {
                            shakeY -= 3;
                        } else {
                            shakeY -= 9;
                        }
                        if (bannerPos[0] <= 0) {
                            airTime = 20;
                            transition.start(2);
                        }
                        break;
                    case 20:
                        if (transition.isDone()) {
                            airTime = 30;
                        }
                        break;
                    // Ends the same way as menu step 1: the level is reset, buttons are set up and
                    // screen 30 follows.
                    case 30:
                        resetLevel();
                        addModeSelectButtons();
                        countdown = 30;
                        break;
                }
                break;
            case 30:
                {
                    boolean done = false;
                    switch (modeSelectState) {
                        case 0:
                            soundPlayer.playMusic(8, true);
                            leftPanelState = 0;
                            rightBikeState = 1;
                            modeSelectState = 5;
                            break;
                        case 5:
                            modeSelectState = 6;
                            break;
                        case 6:
                            // The panel slides in until bottomBarOffset is 0, then modePanelOffset falls by 75
                            // per frame to 0. Case 15 raises it back by 75 per frame to 450, which
                            // is six frames.
                            bottomBarOffset -= slideStep;
                            if (bottomBarOffset <= 0) {
                                bottomBarOffset = 0;
                                modeSelectState = 7;
                            }
                            break;
                        case 7:
                            modePanelOffset -= 75;
                            if (modePanelOffset <= 0) {
                                modePanelOffset = 0;
                                modeSelectState = 10;
                            }
                            break;
                        case 10:
                            if (backPressed) {
                                startNewGame();
                                backPressed = false;
                            }
                            if (spriteEngine.hasPendingRelease(9)) {
                                soundPlayer.playEffect(33);
                                rightBikeState = 0;
                                leftPanelState = 0;
                                backHighlight = 0;
                                startNewGame();
                                break;
                            }
                            // Holding input 9 breaks out of the case, so inputs 7 and 8 are not
                            // read on that frame.
                            if (spriteEngine.isPressed(9)) {
                                rightBikeState = 0;
                                leftPanelState = 0;
                                backHighlight = 1;
                                break;
                            }
                            backHighlight = 0;
                            if (spriteEngine.hasPendingRelease(8)) {
                                // In demo mode, releasing input 8 only plays a sound and breaks
                                // out, so modeChoice stays as it was and input 7 is not read on
                                // that frame.
                                if (demoMode) {
                                    soundPlayer.playEffect(11);
                                    break;
                                }
                                modeChoice = 1;
                                modeSelectState = 11;
                                soundPlayer.playEffect(31);
                            }
                            // Input 7 is checked after input 8. If both are released in the same
                            // frame, modeChoice ends up 0.
                            if (spriteEngine.hasPendingRelease(7)) {
                                modeChoice = 0;
                                modeSelectState = 11;
                                soundPlayer.playEffect(31);
                            }
                            if (spriteEngine.isPressed(7)) {
                                leftPanelState = 0;
                                rightBikeState = 1;
                            }
                            if (spriteEngine.isPressed(8) && !demoMode) {
                                leftPanelState = 1;
                                rightBikeState = 0;
                            }
                            break;
                        case 11:
                            // The counter rises one per frame until it passes 3, then is held at
                            // 3. fadeTimer then sets the wait in case 14.
                            if (demoMode) {
                                if (modeChoice == 1) {
                                    modeSelectState = 13;
                                    fadeTimer = 30;
                                } else {
                                    cellRed++;
                                    if (cellRed > 3) {
                                        leftPanelState = 0;
                                        rightBikeState = 2;
                                        cellRed = 3;
                                        modeSelectState = 14;
                                        fadeTimer = 5;
                                    }
                                }
                            } else if (modeChoice == 1) {
                                cellRed++;
                                if (cellRed > 3) {
                                    leftPanelState = 2;
                                    rightBikeState = 0;
                                    cellRed = 3;
                                    modeSelectState = 14;
                                    fadeTimer = 5;
                                }
                            } else if (modeChoice == 0) {
                                cellGreen++;
                                if (cellGreen > 3) {
                                    leftPanelState = 0;
                                    rightBikeState = 2;
                                    cellGreen = 3;
                                    modeSelectState = 14;
                                    fadeTimer = 5;
                                }
                            }
                            break;
                        case 13:
                            // Waits until consumeDelay returns false, i.e. fadeTimer is used up.
                            if (!consumeDelay()) {
                                modeSelectState = 10;
                            }
                            break;
                        case 14:
                            if (!consumeDelay()) {
                                modeSelectState = 15;
                            }
                            break;
                        case 15:
                            modePanelOffset += 75;
                            if (modePanelOffset >= 450) {
                                modeSelectState = 20;
                            }
                            break;
                        case 20:
                            bottomBarOffset += slideStep;
                            if (bottomBarOffset >= 80) {
                                modeSelectState = 40;
                            }
                            break;
                        case 40:
                            // player.bikeType is modeChoice + 1, so it is 1 or 2.
                            player.bikeType = modeChoice + 1;
                            done = true;
                            break;
                    }
                    if (done) {
                        if (finishRequested) {
                            if (finishRequested) {
                                stageMenuState = 0;
                            } else {
                                stageMenuState = 20;
                                selectedOption = levelIndex;
                                setFadeTimer(20);
                                backButtonFrame = 0;
                            }
                            // Holds unlockedLevels in 1..9.
                            if (unlockedLevels <= 0) {
                                unlockedLevels = 1;
                            }
                            if (unlockedLevels > 9) {
                                unlockedLevels = 9;
                            }
                            raceControlsShown = false;
                            // Adds two touch regions. Input 10 is the 93x100 button at (10, 395).
                            // Input 33 covers the 800x395 area above it, so the two do not
                            // overlap.
                            Sprite region = new Sprite();
                            spriteEngine.reset();
                            offsetX = 0;
                            offsetY = 0;
                            region.clear();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 10;
                            region.x = SpriteRenderer.offsetX + 10;
                            region.y = SpriteRenderer.offsetY + 480 - 80 - 5;
                            region.width = 93;
                            region.height = 100;
                            spriteEngine.addSprite(region);
                            region.clear();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 33;
                            region.x = SpriteRenderer.offsetX + 0;
                            region.y = SpriteRenderer.offsetY + 0;
                            region.width = 800;
                            region.height = 395;
                            spriteEngine.addSprite(region);
                            scaleX = 1.0f;
                            scrollPageCount = 9;
                            scrollPage = 0;
                            bottomBarOffset = 80;
                            setListLayout(9, 3, 212, 11, 377, 389, 400, 400, 1);
                            touchStartX = 0;
                            selectedOption = -1;
                            stageOffset = 800;
                            backButtonFrame = 0;
                            snapStep = 0;
                            countdown = 40;
                        } else {
                            // Without finishRequested, level 0 is loaded and screen 100 follows.
                            // Screen 110 does the same.
                            loadLevel(0);
                            resetRound();
                            countdown = 100;
                        }
                    }
                }
                break;
            case 40:
                // Moves on only when the scene step reports done and finishRequested is set.
                if (updateStageSelect() && finishRequested) {
                    releaseMemory();
                    loadLevel(levelIndex);
                    startRound();
                }
                break;
            case 45:
                {
                    if (updateSaveSlots()) {
                        startNewGame();
                    }
                }
                break;
            case 50:
                updateFrame();
                break;
            case 55:
                updatePauseMenu();
                break;
            case 60:
                switch (helpState) {
                    case 0:
                        soundPlayer.playMusic(10, true);
                        helpState = 10;
                        break;
                    case 10:
                        bottomBarOffset -= slideStep;
                        // bottomBarOffset and clearOffset slide together. Both are snapped to 0 when bottomBarOffset
                        // arrives.
                        clearOffset -= 200;
                        if (bottomBarOffset <= 0) {
                            clearOffset = 0;
                            bottomBarOffset = 0;
                            helpState = 20;
                        }
                        break;
                    case 20:
                        backButtonFrame = 0;
                        updateScrolling();
                        if (backPressed) {
                            helpState = 80;
                            backPressed = false;
                        }
                        if (spriteEngine.isPressed(10)) {
                            backButtonFrame = 1;
                        }
                        if (spriteEngine.hasPendingRelease(10)) {
                            soundPlayer.playEffect(33);
                            backButtonFrame = 0;
                            helpState = 80;
                        }
                        break;
                    case 21:
                        pulseScale += 0.08f;
                        if (pulseScale >= 1.3f) {
                            pulseScale = 1.3f;
                            helpState = 80;
                        }
                        break;
                    case 80:
                        // Before allCleared is set, the stage ends into screen 55 with the stage's
                        // track. After it is set, the game returns to the option list.
                        if (!allCleared) {
                            pauseMenuState = 5;
                            bottomBarOffset = 80;
                            panelX = -345;
                            countdown = 55;
                            selectedOption = 0;
                            addPauseMenuButtons();
                            scaleX = 1.0f;
                            pulseScale = 1.0f;
                            soundPlayer.playMusic(levelMusic[levelIndex], true);
                        } else {
                            startNewGame();
                            countdown = 10;
                            subState = 1;
                            soundPlayer.playMusic(8, true);
                        }
                        break;
                }
                break;
            case 65:
                updateResults();
                break;
            case 70:
                updateRetryMenu();
                break;
            case 75:
                updateIntro();
                break;
            case 80:
                switch (subState) {
                    case 0:
                        // bannerPos[1] counts frames while bannerPos[0] is 0. After it passes 8,
                        // the action input is awaited.
                        if (bannerPos[0] == 0) {
                            bannerPos[1]++;
                        }
                        if (bannerPos[1] > 8) {
                            subState = 1;
                        }
                        if (spriteEngine.isPressed(16)) {
                            shakeY -= 9;
                        } else {
                            shakeY -= 3;
                        }
                        break;
                    case 1:
                        if (isActionPressed()) {
                            subState = 2;
                        }
                        break;
                    case 2:
                        // Runs once per process, because configLoaded is static and set before the
                        // write. configBytes must hold at least three entries, and all of them are
                        // saved.
                        if (!configLoaded) {
                            configLoaded = true;
                            SpriteEngine.initFile(ASSET_FILE);
                            if (configLoaded) {
                                configBytes[1] = 1;
                            } else {
                                configBytes[1] = 0;
                            }
                            // Byte 2 and unlockedLevels both get 9, the top of the range clamped on
                            // screen 30.
                            configBytes[2] = 9;
                            unlockedLevels = 9;
                            SpriteEngine.saveToFile(configBytes, configBytes.length);
                        }
                        startNewGame();
                        break;
                }
                break;
            case 100:
                {
                    // backButtonFrame is cleared every frame on this screen and set only while a back button
                    // is held.
                    backButtonFrame = 0;
                    boolean done = false;
                    int pressed;
                    switch (lobbyState) {
                        case 0:
                            hoverIndex = -1;
                            soundPlayer.playMusic(9, true);
                            setFadeTimer(3);
                            lobbyState = 1;
                            break;
                        case 1:
                            if (!consumeDelay()) {
                                lobbyState = 5;
                            }
                            break;
                        case 5:
                            panelOffsetY += 100;
                            bottomBarOffset -= slideStep;
                            // The slide-in steps are +100 and +153 per frame. They are snapped to
                            // 0 on the frame bottomBarOffset reaches 0. The reverse slide (case 13) snaps to
                            // -400 and -610: four steps of 153 overshoot to 612, and the snap
                            // takes that back to 610.
                            bgOffsetX += 153;
                            if (bottomBarOffset <= 0) {
                                bottomBarOffset = 0;
                                panelOffsetY = 0;
                                bgOffsetX = 0;
                                if (lobbyPage == 0) {
                                    lobbyState = 10;
                                } else {
                                    lobbyState = 20;
                                }
                            }
                            break;
                        case 10:
                            if (backPressed) {
                                backPressed = false;
                                lobbyPage = 2;
                                resetResultPanel();
                                lobbyState = 60;
                            }
                            pressed = pollPressedButton();
                            // pollPressedButton gives -1 when no button fired. While lobbyPage is
                            // 0, button 0 is also ignored on this page.
                            if ((lobbyPage != 0 || pressed != 0) && pressed != -1) {
                                lobbyState = 11;
                                selectedOption = pressed;
                                // lobbyButtonActions has one row per lobbyPage. The entry for the pressed
                                // button picks the next step: 0 swaps the menu page, 1 goes to 11,
                                // 2 slides out via 13, and anything else goes to 15.
                                int option = lobbyButtonActions[lobbyPage][selectedOption];
                                if (option == 0) {
                                    lobbyState = 17;
                                    clearButtons();
                                    addLobbyButtons();
                                    activeLane = 1;
                                    selectedOption = 1;
                                } else if (option == 1) {
                                    lobbyState = 11;
                                } else if (option == 2) {
                                    lobbyState = 13;
                                    bottomBarOffset = 0;
                                    panelOffsetY = 0;
                                } else {
                                    lobbyState = 15;
                                }
                            }
                            break;
                        case 11:
                            scaleX += 0.05f;
                            if (scaleX >= 1.1f) {
                                scaleX = 1.0f;
                                lobbyState = 12;
                            }
                            break;
                        case 12:
                            bottomBarOffset += slideStep;
                            bgOffsetX -= 153;
                            if (bottomBarOffset >= 80) {
                                bottomBarOffset = 80;
                                bgOffsetX = -610;
                                if (lobbyPage == 0) {
                                    lobbyState = 15;
                                } else if (lobbyPage == 1) {
                                    lobbyState = 22;
                                }
                            }
                            break;
                        case 13:
                            bottomBarOffset += slideStep;
                            panelOffsetY -= 100;
                            bgOffsetX -= 153;
                            if (bottomBarOffset >= 80) {
                                bottomBarOffset = 80;
                                panelOffsetY = -400;
                                bgOffsetX = -610;
                                if (lobbyPage == 0) {
                                    lobbyState = 15;
                                } else {
                                    lobbyState = 21;
                                }
                            }
                            break;
                        case 14:
                            bottomBarOffset += slideStep;
                            if (bottomBarOffset >= 80) {
                                bottomBarOffset = 80;
                                if (lobbyPage == 0) {
                                    lobbyState = 15;
                                } else if (lobbyPage == 1) {
                                    lobbyState = 22;
                                }
                            }
                            break;
                        case 15:
                            if (selectedOption == 1) {
                                garageState = 0;
                                int slot = 0;
                                // Mark the slot that holds the equipped item
                                for (int i = 0; i < 5; i++) {
                                    int equipped = player.equippedItem - 10;
                                    barrierX[i] = player.ownedItems[i];
                                    if (equipped == GameTables.shopItems[i] - 1) {
                                        barrierY[i] = 128;
                                        slot = i;
                                    } else {
                                        barrierY[i] = 0;
                                    }
                                }
                                // Starts one slot before the equipped one and wraps below 0 to 4,
                                // so (activeItem + 1) % 5 lands back on that slot. Slot 0 gives
                                // activeItem 4, and (4 + 1) % 5 = 0.
                                activeItem = slot - 1;
                                if (activeItem < 0) {
                                    activeItem = 4;
                                }
                                // A stored id below 10 gives a negative item and leaves itemStats
                                // as it was. Only ids of 10 and above index itemTable.
                                int item = barrierX[(activeItem + 1) % 5] - 10;
                                if (item >= 0) {
                                    itemStats[0] = GameTables.itemTable[item][0];
                                    itemStats[1] = GameTables.itemTable[item][1];
                                    itemStats[2] = GameTables.itemTable[item][2];
                                    itemStats[3] = GameTables.itemTable[item][3];
                                }
                                backButtonFrame = 0;
                                raceControlsShown = false;
                                Sprite region = new Sprite();
                                spriteEngine.reset();
                                offsetX = 0;
                                offsetY = 0;
                                int baseX = offsetX;
                                int baseY = offsetY;
                                // One 160x95 region per garageRowX entry, each with id buttonCodes[i].
                                // garageRowY and buttonCodes must be at least as long as garageRowX.
                                for (int i = 0; i < garageRowX.length; i++) {
                                    region.clear();
                                    region.flags = Integer.MIN_VALUE;
                                    region.id = buttonCodes[i];
                                    region.x = SpriteRenderer.offsetX + baseX + garageRowX[i];
                                    region.y = SpriteRenderer.offsetY + baseY + garageRowY[i];
                                    region.width = 160;
                                    region.height = 95;
                                    spriteEngine.addSprite(region);
                                }
                                region.clear();
                                region.flags = Integer.MIN_VALUE;
                                region.id = 10;
                                region.x = baseX + SpriteRenderer.offsetX + 10;
                                // 480 - 100 - 5 = 375, which places this back button 20 higher
                                // than on the other screens.
                                region.y = SpriteRenderer.offsetY + baseY + 480 - 100 - 5;
                                region.width = 93;
                                region.height = 100;
                                spriteEngine.addSprite(region);
                                pulseScale = 1.0f;
                                activeRow = -1;
                                garageSlideX = -600;
                                camX = 280;
                                lobbyState = 30;
                            } else if (selectedOption == 2) {
                                lobbyState = 50;
                                shopState = 0;
                                cellName = null;
                                if ((SplashScreen.stateFlags & 2) != 0) {
                                    player.posX = 999999;
                                }
                                for (int i = 0; i < 5; i++) {
                                    // Shop slot i shows item id shopItems[i] - 1 + 10. Bit 0x80
                                    // (value 128) marks an id the player already owns.
                                    barrierX[i] = GameTables.shopItems[i] - 1 + 10;
                                    barrierY[i] = 0;
                                    for (int j = 0; j < player.ownedItems.length; j++) {
                                        if (barrierX[i] == player.ownedItems[j]) {
                                            barrierY[i] = 128;
                                            break;
                                        }
                                    }
                                }
                                scrollPageCount = 2;
                                scrollPage = 0;
                                activeItem = -1;
                                setListLayout(5, 3, 5, 25, 266, 380, 266, 800, 0);
                                addShopButtons();
                                scaleX = 1.0f;
                                bottomBarOffset = 80;
                                shopSlideX = 800;
                                snapStep = 0;
                                touchStartX = 0;
                            } else if (selectedOption == 3) {
                                lobbyState = 10;
                            } else if (selectedOption == 4) {
                                resetResultPanel();
                                lobbyState = 60;
                            }
                            break;
                        case 17:
                            panelOffsetY -= 100;
                            if (panelOffsetY <= -400) {
                                panelOffsetY = -400;
                                // activeLane picks the page shown next: 1 leads to page 1 (step
                                // 20), 0 to page 0 (step 10).
                                if (activeLane == 1) {
                                    lobbyPage = 1;
                                } else if (activeLane == 0) {
                                    lobbyPage = 0;
                                }
                                // Waits two timer ticks between sliding out at -400 and sliding
                                // back in to 0.
                                lobbyState = 18;
                                setFadeTimer(2);
                            }
                            break;
                        case 18:
                            if (!consumeDelay()) {
                                lobbyState = 19;
                            }
                            break;
                        case 19:
                            panelOffsetY += 100;
                            if (panelOffsetY >= 0) {
                                panelOffsetY = 0;
                                if (lobbyPage == 1) {
                                    lobbyState = 20;
                                } else if (lobbyPage == 0) {
                                    lobbyState = 10;
                                }
                                activeLane = -1;
                            }
                            break;
                        case 20:
                            pressed = pollPressedButton();
                            // On this page, back counts as pressing button 0.
                            if (backPressed) {
                                backPressed = false;
                                pressed = 0;
                            }
                            if (pressed != -1) {
                                selectedOption = pressed;
                                int option = lobbyButtonActions[lobbyPage][selectedOption];
                                if (option == 0) {
                                    lobbyState = 17;
                                    clearButtons();
                                    addLobbyButtons();
                                    activeLane = 0;
                                    selectedOption = 1;
                                } else if (option != -1) {
                                    // Option 3 or 4 slides out via 13, option 6 via 14, and every
                                    // other value goes through the scale-up at 21.
                                    if (option > 2 && option <= 4) {
                                        lobbyState = 13;
                                    } else if (option == 6) {
                                        lobbyState = 14;
                                    } else {
                                        lobbyState = 21;
                                    }
                                }
                            }
                            break;
                        case 21:
                            scaleX += 0.08f;
                            if (scaleX >= 1.2f) {
                                scaleX = 1.0f;
                                lobbyState = 22;
                            }
                            break;
                        case 22:
                            // Option 1 runs reset(true) and option 2 runs reset(false), both then
                            // waiting at 40. Option 3 resets the view and waits at 55. Option 4
                            // opens the confirmation.
                            if (selectedOption != 0) {
                                if (selectedOption == 1) {
                                    lobbyState = 40;
                                    reset(true);
                                } else if (selectedOption == 2) {
                                    lobbyState = 40;
                                    reset(false);
                                } else if (selectedOption != 3) {
                                    if (selectedOption == 4) {
                                        resetResultPanel();
                                        lobbyState = 60;
                                    }
                                } else {
                                    resetView(0);
                                    lobbyState = 55;
                                }
                            }
                            break;
                        case 24:
                            bottomBarOffset -= slideStep;
                            if (bottomBarOffset <= 0) {
                                bottomBarOffset = 0;
                                clearButtons();
                                addLobbyButtons();
                                scaleX = 1.0f;
                                if (lobbyPage == 0) {
                                    lobbyState = 10;
                                } else if (lobbyPage == 1) {
                                    lobbyState = 20;
                                }
                            }
                            break;
                        case 25:
                            bottomBarOffset -= slideStep;
                            bgOffsetX += 153;
                            if (bottomBarOffset <= 0) {
                                bgOffsetX = 0;
                                bottomBarOffset = 0;
                                clearButtons();
                                addLobbyButtons();
                                scaleX = 1.0f;
                                if (lobbyPage == 0) {
                                    lobbyState = 10;
                                } else if (lobbyPage == 1) {
                                    lobbyState = 20;
                                }
                            }
                            break;
                        case 26:
                            bottomBarOffset -= slideStep;
                            panelOffsetY += 100;
                            bgOffsetX += 153;
                            if (bottomBarOffset <= 0) {
                                bgOffsetX = 0;
                                bottomBarOffset = 0;
                                panelOffsetY = 0;
                                clearButtons();
                                addLobbyButtons();
                                scaleX = 1.0f;
                                lobbyState = 20;
                            }
                            break;
                        case 30:
                            boolean panelDone = false;
                            switch (garageState) {
                                case 0:
                                    garageState = 5;
                                    bottomBarOffset = 80;
                                    garageSlideX = -600;
                                    camX = 280;
                                    break;
                                case 5:
                                    // Starting from -600 and 280, garageSlideX and camX hit 0
                                    // after four steps of 150 and 70. All three values are snapped
                                    // when bottomBarOffset reaches 0.
                                    garageSlideX += 150;
                                    camX -= 70;
                                    bottomBarOffset -= slideStep;
                                    if (bottomBarOffset <= 0) {
                                        garageSlideX = 0;
                                        camX = 0;
                                        bottomBarOffset = 0;
                                        garageState = 10;
                                    }
                                    break;
                                case 6:
                                    bottomBarOffset -= slideStep;
                                    if (bottomBarOffset <= 0) {
                                        bottomBarOffset = 0;
                                        garageState = 10;
                                    }
                                    break;
                                case 10:
                                    activeRow = -1;
                                    for (int i = 0; i < 5; i++) {
                                        if (spriteEngine.isPressed(buttonCodes[i])) {
                                            activeRow = i;
                                        }
                                        // Only a release equips an item. A press just sets
                                        // activeRow to the held slot.
                                        if (spriteEngine.hasPendingRelease(buttonCodes[i])) {
                                            // Releasing an empty slot (id 0 or less) ends the
                                            // button loop for this frame, so later slots are not
                                            // checked.
                                            if (barrierX[i] <= 0) {
                                                break;
                                            }
                                            if (player.rider.upgradeId > 0) {
                                                // Clears bit 0x80 in the old item's slot flag before
                                                // the new item is equipped. Item ids are offset by
                                                // 10, so id 12 maps to index 2.
                                                int oldIndex = player.rider.upgradeId - 10;
                                                barrierY[oldIndex] &= ~0x80;
                                                // Take off the stat bonus of the item equipped before
                                                RiderState rider = player.rider;
                                                int upgrade = player.rider.upgradeId;
                                                if (upgrade > 0) {
                                                    int[] bonus = GameTables.upgradeTable[upgrade - 10];
                                                    rider.speedStep -= bonus[0];
                                                    rider.maxSpeed -= bonus[1];
                                                    rider.boostLimit -= bonus[1];
                                                    rider.maxLean -= bonus[2];
                                                    rider.rideStart -= bonus[3];
                                                    rider.stamina -= bonus[4];
                                                    rider.rangeBase -= bonus[5];
                                                    rider.upgradeId = 0;
                                                }
                                            }
                                            // The chained assignment sets the player's
                                            // equippedItem and the rider's upgradeId to the same
                                            // id.
                                            player.rider.upgradeId = player.equippedItem = barrierX[i];
                                            applyUpgrade(player.rider, player.rider.upgradeId);
                                            barrierY[i] = 128;
                                            soundPlayer.playEffect(32);
                                        }
                                    }
                                    if (backPressed) {
                                        garageState = 80;
                                        backPressed = false;
                                    }
                                    if (spriteEngine.isPressed(10)) {
                                        backButtonFrame = 1;
                                    }
                                    if (spriteEngine.hasPendingRelease(10)) {
                                        backButtonFrame = 0;
                                        soundPlayer.playEffect(33);
                                        garageState = 80;
                                    }
                                    break;
                                case 80:
                                    bottomBarOffset += slideStep;
                                    // Mirrors case 5, restoring -600, 80 and 280 once bottomBarOffset
                                    // reaches 80.
                                    garageSlideX -= 150;
                                    camX += 70;
                                    if (bottomBarOffset >= 80) {
                                        garageSlideX = -600;
                                        bottomBarOffset = 80;
                                        camX = 280;
                                        garageState = 100;
                                    }
                                    break;
                                case 100:
                                    panelDone = true;
                                    break;
                            }
                            // After the equipment screen closes, the buttons are rebuilt and case
                            // 5 slides the panel in again.
                            if (panelDone) {
                                clearButtons();
                                addLobbyButtons();
                                lobbyState = 5;
                            }
                            break;
                        case 35:
                            if (updateStageSelect()) {
                                lobbyState = 25;
                            }
                            break;
                        case 40:
                            if (updateSaveSlots()) {
                                bottomBarOffset = 80;
                                panelOffsetY = -400;
                                // Sets the slid-out values so that case 26 can slide the panel
                                // back in from -400 and -610.
                                bgOffsetX = -610;
                                lobbyState = 26;
                            }
                            break;
                        case 50:
                            if (updateShop()) {
                                clearButtons();
                                addLobbyButtons();
                                lobbyState = 5;
                            }
                            break;
                        case 55:
                            if (updateOptions()) {
                                bottomBarOffset = 80;
                                lobbyState = 24;
                            }
                            break;
                        case 60:
                            if (updateResultSlideIn()) {
                                // confirmResult 0 confirms. lobbyPage 1 starts a new game, 0 plays
                                // the exit transition, and 2 (set by back) resets the level and
                                // returns to screen 30.
                                if (confirmResult == 0) {
                                    if (lobbyPage == 1) {
                                        startNewGame();
                                    } else if (lobbyPage == 0) {
                                        lobbyState = 80;
                                    } else if (lobbyPage == 2) {
                                        lobbyPage = 0;
                                        resetLevel();
                                        addModeSelectButtons();
                                        countdown = 30;
                                        backPressed = false;
                                    }
                                } else {
                                    // Cancel goes back through the wait at 18. lobbyPage 2 is
                                    // turned back to 0, so step 19 lands on page 0.
                                    clearButtons();
                                    addLobbyButtons();
                                    activeLane = 0;
                                    selectedOption = 0;
                                    lobbyState = 18;
                                    if (lobbyPage == 2) {
                                        lobbyPage = 0;
                                    }
                                }
                            }
                            break;
                        case 61:
                            // Grows by 0.08 per frame until 1.4, then acts like step 60 without
                            // the lobbyPage 2 case.
                            confirmScale += 0.08f;
                            if (confirmScale >= 1.4f) {
                                confirmScale = 1.0f;
                                lobbyState = 62;
                            }
                            break;
                        case 62:
                            if (confirmResult == 0) {
                                if (lobbyPage == 1) {
                                    startNewGame();
                                } else if (lobbyPage == 0) {
                                    lobbyState = 80;
                                }
                            } else {
                                clearButtons();
                                addLobbyButtons();
                                activeLane = 0;
                                selectedOption = 0;
                                if (lobbyPage == 0) {
                                    lobbyState = 10;
                                } else {
                                    lobbyState = 20;
                                }
                            }
                            break;
                        case 80:
                            transition.start(16);
                            lobbyState = 100;
                            break;
                        case 100:
                            if (transition.isDone()) {
                                done = true;
                            }
                            break;
                    }
                    if (done) {
                        // Memory is released before the chosen stage is loaded.
                        releaseMemory();
                        loadLevel(levelIndex);
                        startRound();
                    }
                }
                break;
            case 110:
                loadLevel(0);
                resetRound();
                countdown = 100;
                break;
        }
    }


	

	
	//draw the game & screen components
	public final void drawFrame() 
	{		
		if (gameOver) return;
//canvas not yet ready
		if (painter.beginDraw(surfaceHolder) == null) return;
		if (pauseOverlayStep == 2)
			SpriteRenderer.copyBackToFront();		
//draw the game scene
		drawCurrentScreen();
      		
		transition.update();
		ArraySorter.framesDrawn++;

		// The overlay is prepared after this frame is drawn and only applied from the next frame
		// on, at its start.
		if (pauseOverlayStep == 1)
		{
			SpriteRenderer.copyFrontToBack();
			pauseOverlayStep = 2;
		}
		if (easeDone)
		{
			int savedOffsetX = SpriteRenderer.offsetX;
			int savedContentWidth = SpriteRenderer.contentWidth;
			SpriteRenderer.offsetX = 0;
			SpriteRenderer.contentWidth = SpriteRenderer.virtualWidth;

			SpriteRenderer.offsetX = savedOffsetX;
		    SpriteRenderer.contentWidth = savedContentWidth;
		}
		if (raceControlsShown)
		{
			if (transition.phase == 10)
			{
//interface is drawn in screen coordinates
				int savedOffsetX = SpriteRenderer.offsetX;
				int savedContentWidth = SpriteRenderer.contentWidth;
				SpriteRenderer.offsetX = 0;
				SpriteRenderer.contentWidth = SpriteRenderer.virtualWidth;
				if (steeringMode == 8)
				{
					DecodedImage titleImage = SpriteCache.getImage(SpriteCache.imageBase + 60 + 0);   
			    	painter.drawSprite(titleImage, 0, 425 - titleImage.getHeight() / 2);
			    	DecodedImage holdImage = SpriteCache.getImage(SpriteCache.imageBase + 61 + 0);   
					
			    	if (spriteEngine.isPressed(22) || spriteEngine.isPressed(21))
			    	{
			    		// first touch inside the slot area, else the first touch
			    		int pointIndex = 0; 
			    		// Uses the first touch inside the slot rectangle (x 0..303, y 290..480),
			    		// else touch 0.
			    		for (int i = 0; i < spriteEngine.touchCount; ++i)
			    			if (SpriteEngine.pointInRect(spriteEngine.pointers[i].x, spriteEngine.pointers[i].y, 0.0f, 
			    					290.0f, 303.0f, 480.0f))
			    		    {
			    		    	pointIndex = i;
			    		    	break;
			    		    }
			    		
			    		int slotX = (int)spriteEngine.pointers[pointIndex].x;
			    		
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
						    painter.drawSprite(slotImage, slotX - 165 + 128 - 2, 395 + slotY - 20);
						} else
						{
							painter.drawSprite(slotImage, 130 - 4, 375);
						}
							
			    	} else    
			    		painter.drawSprite(holdImage, 128 + easeIndex, 395 + easeStep);
				}

				int trackX = SpriteRenderer.virtualWidth - 93 + 20;
				int trackY = SpriteRenderer.virtualHeight - 240 + 20;
				int actionX = SpriteRenderer.virtualWidth - 114 + 20;
				int actionY = SpriteRenderer.virtualHeight - 83 + 20;
				
				// Level 8 keeps the default layout; level 1 moves the action button to the left
				// edge and drops the track button to the bottom row.
				if (steeringMode == 8)
				{
					trackX = SpriteRenderer.virtualWidth - 93 + 20;
					trackY = SpriteRenderer.virtualHeight - 240 + 20;
					actionX = SpriteRenderer.virtualWidth - 114 + 20;
					actionY = SpriteRenderer.virtualHeight - 83 + 20;
				} else if (steeringMode == 1)
				{
					trackX = SpriteRenderer.virtualWidth - 93 + 20;
					trackY = SpriteRenderer.virtualHeight - 83 + 20;
					actionX = 70;
					actionY = SpriteRenderer.virtualHeight - 83 + 20;
				}

				// This is virtualWidth - 61, e.g. 739 on an 800 pixel wide screen.
				int pauseOffset = SpriteRenderer.virtualWidth - 111 - 5 + 55;
				
				DecodedImage shoxButton = SpriteCache.getImage(SpriteCache.imageBase + 75 + 0);
				// Buttons are centered on their points by subtracting half the image size.
				painter.drawSprite(shoxButton, trackX - shoxButton.getWidth() / 2, trackY - shoxButton.getHeight() / 2);
		    	
		    	// The pressed image is drawn 1.2 times larger over the normal button.
		    	if (spriteEngine.isPressed(12))
					{
					     DecodedImage shoxButtonPressed = SpriteCache.getImage(SpriteCache.imageBase + 76 + 0);   
					     SpriteRenderer.drawScaledSprite(shoxButtonPressed, trackX - 
					    		 shoxButtonPressed.getWidth() / 2, 
					    		 trackY - 
					    		 shoxButtonPressed.getHeight() / 2, 1.2f, 1.2f);
					}
				
				// The steering button is hidden when easeTarget is 2.
				if (easeTarget != 2)
				{
			    	DecodedImage steeringButton = SpriteCache.getImage(SpriteCache.imageBase + 77 + 0);
					painter.drawSprite(steeringButton, actionX - steeringButton.getWidth() / 2, actionY - steeringButton.getHeight() / 2);
					
					if (spriteEngine.isPressed(7))
					{
						DecodedImage steeringButtonPressed = SpriteCache.getImage(SpriteCache.imageBase + 78 + 0);   
						SpriteRenderer.drawScaledSprite(steeringButtonPressed, 
								actionX - steeringButtonPressed.getWidth() / 2, 
								actionY - steeringButtonPressed.getHeight() / 2, 1.2f, 1.2f);
					}
				    
				}

		    	
		    	if (spriteEngine.isPressed(16))
				{
					 DecodedImage pauseButtonPressed = SpriteCache.getImage(SpriteCache.imageBase + 71 + 0);   
					 SpriteRenderer.drawScaledSprite(pauseButtonPressed, 
							 pauseOffset - 
							 pauseButtonPressed.getWidth() / 2, 
							 65 - 
							 pauseButtonPressed.getHeight() / 2, 1.2f, 1.2f);
				}else
				{
					DecodedImage pauseButton = SpriteCache.getImage(SpriteCache.imageBase + 70 + 0);   
					painter.drawSprite(pauseButton, pauseOffset - 
							pauseButton.getWidth() / 2, 65 - 
							pauseButton.getHeight() / 2);
				} 				
				
				SpriteRenderer.offsetX = savedOffsetX;
			    SpriteRenderer.contentWidth = savedContentWidth;
			}
		}
		
//end interface drawing
		painter.endDraw();		
	}

	/**
	 * Draws the screen countdown names, as update() runs it, with the dialogs open over it. The
	 * screens that nothing enters (20, 80, 110) draw nothing.
	 */
	private void drawCurrentScreen() {
		switch (countdown) {
		case 0:
			SplashScreen.drawSplash(painter, spriteCache);
			break;
		case 10:
			drawTitleMenu();
			if (subState == 2) {
				drawConfirmDialog();
			} else if (subState == 4 && stepIndex == 6) {
				drawInfoPanel();
			} else if (subState == 4 && stepIndex == 11) {
				drawOptions();
			} else if (subState == 4 && stepIndex == 15) {
				drawShopDialog();
			}
			break;
		case 30:
			drawModeSelect();
			break;
		case 40:
			drawStageSelect();
			break;
		case 45:
			drawSlotSelect();
			break;
		case 50:
			drawRace();
			drawPhaseBanner();
			if (raceState == 95) {
				drawRetryMenu();
			} else if (raceState == 97) {
				drawShopDialog();
			}
			break;
		case 55:
			// The pause menu opens on the race's last frame: that one is drawn whole and saved
			// (drawFrame copies it back under the menu from then on).
			if (pauseOverlayStep == 1) {
				drawRace();
			} else {
				drawPauseMenu();
			}
			break;
		case 60:
			drawHelpPages();
			break;
		case 65:
			drawResultPanel();
			break;
		case 70:
			drawRetryMenu();
			break;
		case 75:
			drawEnding();
			break;
		case 100:
			drawLobby();
			break;
		}
	}
	
	
	
	/**
	 * The race scene: the level's backdrop; the road row by row as setShift's camera sees it
	 * (baseX, amplitudeTable, blueChannel), its edges and lane lines kept in the road arrays, its
	 * grass and kerb stripes moving with the segment tables (segmentOffsets, segmentRatios, the
	 * progress segmentProgress and the parity stripeParity) and the roadside scenery of the player's course
	 * section on the stripes; the finish line; the riders and items far to near, the effects, and
	 * the time, bonus, distance, stamina and skill counters.
	 */
	private void drawRace() {
		// On the frame startRound runs the road tables are not set up yet (state 0).
		if (raceState == 0) {
			return;
		}
		RiderState mainRider = player.rider;
		painter.drawSprite(bgImage, 0, 0);
		int stripe = -1;
		for (int row = 0; row < 180; row++) {
			while (stripe + 1 < segmentCount && row >= stripeRow(stripe + 1)) {
				stripe++;
			}
			boolean light = ((stripe + stripeParity) & 1) == 0;
			int y = RiderState.ROAD_TOP + row;
			int centre = RiderState.roadCentre(row);
			int half = RiderState.ROAD_HALF_WIDTH * amplitudeTable[row] >> 8;
			int kerb = half / 8 + 1;
			SpriteRenderer.fillRectColor(0, y, 800, y + 1, light ? lightGroundColors[0] : darkGroundColors[0]);
			SpriteRenderer.fillRectColor(centre - half - kerb, y, centre + half + kerb, y + 1, light ? colorWhite : colorPalette[0]);
			int left = Math.max(centre - half, 0);
			drawBitmap(roadImage, row * roadHeight / 180, Math.min(centre + half, 800) - left, left, y);
			startPoint[row][0] = centre - half;
			startPoint[row][1] = y;
			endPoint[row][0] = centre + half;
			endPoint[row][1] = y;
			leftMoveLineStartPointX[row][0] = centre - half / 3;
			leftMoveLineStartPointY[row][0] = light ? y : -1;
			rightMoveLineStartPointX[row][0] = centre + half / 3;
			rightMoveLineStartPointY[row][0] = light ? y : -1;
		}
		for (int row = 1; row < 180; row++) {
			drawLine(startPoint[row - 1][0], startPoint[row - 1][1], startPoint[row][0], startPoint[row][1]);
			drawLine(endPoint[row - 1][0], endPoint[row - 1][1], endPoint[row][0], endPoint[row][1]);
			// The lane lines are dashed: drawn on the light stripes only.
			if (leftMoveLineStartPointY[row][0] >= 0 && leftMoveLineStartPointY[row - 1][0] >= 0) {
				drawLine(leftMoveLineStartPointX[row - 1][0], leftMoveLineStartPointY[row - 1][0], leftMoveLineStartPointX[row][0], leftMoveLineStartPointY[row][0]);
				drawLine(rightMoveLineStartPointX[row - 1][0], rightMoveLineStartPointY[row - 1][0], rightMoveLineStartPointX[row][0], rightMoveLineStartPointY[row][0]);
			}
		}
		// Scenery stands on every other stripe boundary: signs left, trees right, as the section says.
		int section = baseSpeed > 0 ? mainRider.phase / baseSpeed : 0;
		int scenery = GameTables.courseTable != null && section < GameTables.courseTable.length ? GameTables.courseTable[section][1] : 0;
		for (int k = 1; k < segmentCount; k++) {
			int row = stripeRow(k);
			if (((k + segmentsPassed) & 1) != 0 || row >= 180) {
				continue;
			}
			float scale = amplitudeTable[row] / 512.0f;
			int centre = RiderState.roadCentre(row);
			int side = (RiderState.ROAD_HALF_WIDTH + 40) * amplitudeTable[row] >> 8;
			if ((scenery & 1) != 0) {
				drawStanding(signShadow, centre - side, RiderState.ROAD_TOP + row, scale);
				drawStanding(signImage, centre - side, RiderState.ROAD_TOP + row, scale);
			}
			if ((scenery & 2) != 0) {
				drawStanding(treeShadow, centre + side, RiderState.ROAD_TOP + row, scale);
				drawStanding(treeImage, centre + side, RiderState.ROAD_TOP + row, scale);
			}
		}
		int finish = levelWidth - cameraPhase - mainRider.laps * levelWidth;
		if (mainRider.laps == 0 && RiderState.inView(finish)) {
			int row = RiderState.roadRow(finish);
			int centre = RiderState.roadCentre(row);
			int half = RiderState.ROAD_HALF_WIDTH * amplitudeTable[row] >> 8;
			SpriteRenderer.fillRectColor(centre - half, RiderState.ROAD_TOP + row - (amplitudeTable[row] >> 5) - 1, centre + half, RiderState.ROAD_TOP + row + 1, colorWhite);
		}
		// Far to near: ordered by the row where each object touches the road.
		int[] rows = new int[objectCount];
		int[] order = new int[objectCount];
		int shown = 0;
		for (int i = 0; i < objectCount; i++) {
			if ((raceObjects[i].status & 1) == 0) {
				rows[shown] = raceObjects[i].screenY - raceObjects[i].hopHeight;
				order[shown++] = i;
			}
		}
		if (shown > 1) {
			ArraySorter.quickSort(rows, order, 0, shown - 1);
		}
		for (int i = 0; i < shown; i++) {
			RiderState rider = raceObjects[order[i]];
			drawSprite(rider.sprite, rider.screenX, rider.screenY);
			if (rider.upgradeId > 0 && rider.shadowSprite != null) {
				drawSprite(rider.shadowSprite, rider.screenX, rider.screenY);
			}
		}
		for (int i = 0; i < effectCount; i++) {
			if ((effects[i].flags & 0x10400) == 0) {
				ScriptRunner.step(effects[i].state);
				drawSprite(effects[i].state, effects[i].x, effects[i].y);
			}
		}
		// The counters: level, time left (and the seconds a time item added), bonus, distance to go.
		ScriptRunner.step(hudIcons[0]);
		drawSprite(hudIcons[0], 10, 10);
		drawTimer(150, 20, raceTicksLeft);
		if (boostDuration > 0) {
			boostDuration--;
			drawNumber(310, 20, boostTicks, 1, 2);
		}
		drawDigits(440, 16, bonusScore, 0, 1);
		drawDigits(200, 52, Math.max(levelWidth - mainRider.phase - mainRider.laps * levelWidth, 0) / 10, 6, 1);
		if (mainRider.lifetime > 0 && mainRider.maxStamina > 0) {
			int x = mainRider.screenX - 30;
			int y = mainRider.screenY - 80;
			SpriteRenderer.fillRectColor(x, y, x + 60, y + 6, colorPalette[0]);
			SpriteRenderer.fillRectColor(x, y, x + 60 * Math.max(mainRider.stamina, 0) / mainRider.maxStamina, y + 6, darkGroundColors[0]);
		}
		// The skill the player holds sits on its button (10) with its charges.
		if (mainRider.skill > 0) {
			hudIcons[1].animationSet = 24;
			hudIcons[1].pose = 1;
			ScriptRunner.step(hudIcons[1]);
			drawSprite(hudIcons[1], 564, 124);
			drawDigits(600, 130, mainRider.skillCharges, 0, 1);
		}
		for (int i = 0; i < effectCount; i++) {
			if ((effects[i].flags & 0x10400) == 0x10000) {
				ScriptRunner.step(effects[i].state);
				drawSprite(effects[i].state, effects[i].x, effects[i].y);
			}
		}
	}

	/**
	 * Road row of the boundary before stripe k: segmentOffsets[k] moved on by segmentProgress's share of
	 * the gap to the next offset; the last gap is the reference (segmentLength), a share of 256.
	 */
	private int stripeRow(int k) {
		return segmentOffsets[k] + (segmentProgress * (k + 1 < segmentCount ? segmentRatios[k + 1] : 256) >> 8);
	}

	/** Draws an image scaled by scale, its bottom middle at x, y. */
	private static void drawStanding(DecodedImage image, int x, int y, float scale) {
		int width = image.getWidth();
		int height = image.getHeight();
		SpriteRenderer.drawScaledSprite(image, x - width / 2, y - height / 2 - (int) (height * scale / 2), scale, scale);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, 
				int format, int width, int height) 
	{
//get screen resolution
        DisplayMetrics dm = new DisplayMetrics();
		// Size comes from the display metrics, not the width and height passed in.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        painter.initialize(dm.widthPixels, dm.heightPixels);
        painter.resetViewport();
        if (LocaleHelper.isChinese == 0)
			SpriteRenderer.setFontSize(16, true);
		else
			SpriteRenderer.setFontSize(20, false);
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) 
	{
		if (gameThread == null)
			initSurface();
		// A Thread can be started only once, so start is guarded by runState being 1.
		if (runState == 1)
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
