package com.dalrevan.BikeStrike;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.peldavex.ColorUtils;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SpriteEngine;

import java.util.Random;

public final class GameActivity extends SurfaceView implements
        SurfaceHolder.Callback {
    /**
     * Built during field initialization with this instance, so it already exists when the
     * constructor hands it to the score manager.
     */
    private Handler uiHandler = new UiHandler(this);
    byte difficulty3 = 3;


    boolean paused = false;

    public int frameRate = 150;
    public static Context appContext;

    final int screenWidth = 100;
    final int bufferWidth = 40;
    final int cellSize = 10;
    final int bufferHeight = 10;
    public static boolean gameOver = false;

    public static String errorMessage = null;
    public static String deviceId = null;
    static com.peldavex.sendscore.GameServiceManager scoreSender;
    int ammo2 = 0;

    public static boolean appStarted = false;
    int bikeY = 0;
    int bikeSpeed = 0;
    int animFrame = 0;
    int bestScore = 0;
    public static boolean exitRequested = false;
    int scrollX = 0;
    int cullLeft = 0;
    int cullTop = 0;
    int comboCount = 0;
    int cullBottom = 0;
    int bannerOffset = 0;
    int cameraX = 0;
    int cameraY = 0;
    int animFrame2 = 0;
    int ammo3 = 0;
    int animTick = 0;
    float speedFactor = 1;
    int[] hitSound = {61, 62, 63};
    int scrollPosition = 0;
    int hintIndex = 0;
    int fuel = 0;
    int cursorX = 0;
    int boostCharge = 0;
    int phase = 0;
    boolean phaseActive = false;

    int modeSetting = 0;
    int respawnDelay = 0;
    float[] matrix = {1, 1};
    int alpha = 0;
    int panelX = -410;


    int animFrame3 = 0;
    int animDelay = 20;
    int animCounter = 0;
    boolean coinVisible = false;
    int anchor = 0;
    int anchorOffset = 0;
    int carSpeed = 0;
    int carLane = 0;
    int maxY = -430;
    int fxTimer = 0;
    int rightHover = 0;
    int shakeY = 0;
    int ghostFrames = 0;
    int pendingDir = 0;
    int[] buttonIds = {29, 30, 31, 32, 33, 34, 16, 45, 35};
    int[] buttonCodes = {8, 9, 7, 11, 12, 13, 14, 15, 16, 10};


    SplashLogo transition = new SplashLogo();
    int effectCount = 0;
    Effect[] effects = new Effect[64];
    int[] enemyXs = new int[8];
    int[] enemyYs = new int[8];
    int[][] enemyPath = new int[20][2];
    int bannerPos = 0;
    int[] enemyFrame = new int[10];
    int[] effectDir = new int[2];
    Random random = new Random();
    StringBuffer logBuffer = new StringBuffer(32);
    byte[] configBytes = {1, 0, 0, 0, 0};

    static WebLinks webLinks = new WebLinks();

    static LocaleHelper localeHelper = new LocaleHelper();

    static SpriteEngine input = new SpriteEngine();

    DecodedImage bitmapCache = null;
    GameTables menuModel = new GameTables();


    int lastTouchX = 10;
    int lastTouchY = 0;
    boolean gamePaused = false;
    boolean soundEnabled = true;

    boolean debugMode = false;
    ObjectState player = new ObjectState();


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

    boolean finished2 = false;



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
    int chartRows = 6;
    int selectedOption = 0;
    int chartHeight = 0;
    int chartWidth = 0;

    int cellX = 0;
    int cellY = 0;
    int cellSize2 = 0;
    boolean cellActive = false;
    boolean cellDirty = false;
    int cellCount = 0;
    final int[] cellColors = {0x00000002, 0x00000001};
    int cellRow = 0;
    int cellCol = 0;
    int cellState = 0;
    int cellTimer = 0;
    int cellFlash = 800;
    final int[][] cellMap = {{1, 2, 3, 4, 5}, {6, 7, 8, 9, 10}};
    final int[][] cellGrid = {{119, 121, 120, 123}, {118, 122}};
    int[] cellOrder = {0x00000044, 0x00000009, 0x0000000a};
    int cellLimit = 0;
    int cellStart = 1;
    int cellEnd = 0;
    int cellStep = 0;
    int cellBase = 0;
    int cellOffset = 0;
    int cellScore = 0;
    int cellBonus = 0;
    int cellPenalty = 0;
    int cellHits = 0;
    int[] cellTypes = {0x00000001, 0x00000003, 0x00000000, 0x00000004, 0x00000002, 0x00000005};
    int cellKind = 0;
    int cellLevel = 0;
    int cellRed = 0;
    int cellGreen = 0;
    int bonusFlag = 0;
    int cellAlpha = 0;
    int cellHeight = 0;
    int cellWidth = 0;
    int cellDepth = 0;
    float cellScale = 1;
    int airTime = 0;
    int bgOffsetX = -600;
    int[][] bonusTable = {{1, 2, 2, 0, 5}, {0, 3, 4, 6, 7}};
    int[] bonusWeights = {0x0000004c, 0x0000001f, 0x0000009f};
    int[] bonusValues = {0x00000088, 0x000000eb, 0xfffffffd};
    int[][] buttonFrames = {{1, 5, 7, 9}, {23, 25, 7, 27}};
    int[] cellSizes = new int[5];
    int cellIndex = 0;
    int activeRow = 0;
    int cellTint = 0;
    int camX = 800;
    int cellDelay = 0;
    int[] cellXs = {0x00000055, 0x00000133, 0x000000c3, 0x00000055, 0x00000133};
    int[] cellYs = {0x0000001e, 0x0000001e, 0x000000f5, 0x00000086, 0x00000086};
    int cellLeft = 0;
    int boundLeft = 0;
    int boundTop = 0;
    int boundRight = 0;
    int boundBottom = 0;
    int cellVisited = 0;
    int cellCost = 0;
    int cellWeight = 0;
    int cellPriority = 0;
    int cellRank = 0;
    int barrierCount = 0;
    int activeItem = 0;
    int[] barrierX = new int[5];
    int[] barrierY = new int[5];
    String cellName = null;
    int bestTime = 800;

    int[] cellCounts = {0x00000000, 0x00000001, 0x00000003, 0x00000004, 0x00000002};


    final int cellLimitMax = 20;

    int[] cellLevels = new int[5];
    int cellTotal = 0;
    int cellFilled = 0;
    int cellEmpty = 0;
    int cellSeed = 0;


    boolean cellLocked = true;
    int cellRadius = 0;
    int cellDist = 0;
    int cellAngleStep = 0;
    int cellPosX = 0;
    int cellPosY = 0x00000003;
    int cellPosZ = 0;
    int[] cellXOffsets = new int[3];
    int[] cellYOffsets = new int[3];
    int[] cellZOffsets = new int[10];
    ObjectState[] saveSlots = new ObjectState[6];
    final String cellLabel = "save_bs";
    final int cellMinWidth = 256;
    final int cellMinHeight = 0x00000003;
    final String bestTimeKey = "BEST_TIME";
    int bestRank = 0;
    int[] cellMaxes = new int[3];
    int cellMinCount = 0;
    int cellTimeLimit = 800;
    int[] cellMins = {107, 108, 109};
    int[] altFrames = {114, 115, 116};
    int[][] cellGridMap = new int[10][6];
    SpawnInfo[] effects2 = new SpawnInfo[50];
    int cellSpacing = 1493;
    int cellMargin = 0;
    int cellPadding = 0;
    int cellBorder = -321;
    int cellShade = 0;
    int cellGlow = 0;
    boolean cellHover = false;
    String cellTitle = "";
    int cellIconId = 0;
    int cellIconSize = 0;
    String cellHint = "";
    int cellHintSize = 0;
    float scaleX = 0;
    float scaleY = 0;
    int[] cellFrameX = {7, 8, 9, 10, 11, 12, 13};
    int[] buttonScaleX = {0x00000221, 0x00000230, 0x0000023f, 0x0000000f, 0x0000005e, 0x0000000a};
    int[] buttonScaleY = {235, 310, 385, 405, 405, 10};


    int[] cellFrameH = {277, 278, 279, SpriteCache.baseId + 17, SpriteCache.baseId + 16, SpriteCache.baseId + 15};
    /**
     * Same as cellFrameH except entries 1 and 2, which both use 280.
     */
    int[] cellFrameD = {277, 280, 280, SpriteCache.baseId + 17, SpriteCache.baseId + 16, SpriteCache.baseId + 15};
    int cellFrameIndex = 0;
    int cellFrameCount = 360;


    ScriptState cellHandler = new ScriptState();
    int cellHandlerIndex = 0;
    boolean cellHandlerOn = false;
    int cellHandlerX = 0;
    int cellHandlerY = 0x00000051;
    int cellHandlerW = -420;
    int cellHandlerH = 0;
    final int cellMaxDepth = 0x00000001;


    final int[] cellMaxSizes = {10, 10, 10, 6};
    int[][] cellSlots = null;
    int cellSlotX = 0;
    int cellSlotY = 0;
    int cellSlotW = 0;
    int cellSlotH = 0;
    int cellSlotD = 1;
    int cellSlotIndex = 0x00000026;
    /**
     * Must be assigned before any GameActivity is created, because the next two field initializers
     * read its length while the instance is being built.
     */
    static int[] segmentOffsets;
    /**
     * One less than the number of offsets, so 5 offsets give 4; an empty array gives -1.
     */
    int cellSlotCount = segmentOffsets.length-1;
    int[] cellSlotList = new int[segmentOffsets.length];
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
    int[] cellSlotHits = new int[180];
    /**
     * Falls from 60 to 0 at entry 23, then rises step by step and holds at 16.
     */
    int[] cellSlotMisses = {60, 45, 30, 25, 20, 18, 15, 13, 10, 8, 7, 6, 5, 4, 3, 2,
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
     * Starts like cellSlotMisses, falling from 60 to 0 at entry 23. It stays at 0 through entry 26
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
    int cellSlotSeed = 0;
    final int cellSlotMax = 118800;
    int cellSlotMin = 0;
    int bannerShiftX = -800;
    int fadeAlpha = 0xFF;

    /**
     * Field initializers, including those reading segmentOffsets and SpriteCache.baseId, run after
     * super(context) and before this body.
     */
    public GameActivity(Context context) {
        super(context);
        cellSlotRatio = 1.0F;
        cellSlotOffset = -565;
        fadeLevel = 0.1F;
        cellSlotWeights = new int[]{1, 2, 3, 4, 4};
        cellSlotBias = 100.0F;
        cellSlotPhase = 0;
        cellSlotStart = 0L;
        cellSlotEnd = 0L;
        cellSlotTimeout = 0;
        cellSlotActive = true;
        cellSlotMode = 0;
        cellSlotOrder = new int[4];
        cellSlotRanks = new int[6];
        cellSlotScores = new int[6];
        cellSlotCounts = 0;
        cellSlotLevel = -295;
        cellSlotTier = 544;
        cellSlotGroup = 1;
        cellSlotIdx = 0;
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
        cellSlotExtraList = new int[]{ColorUtils.rgb(42, 168, 0), ColorUtils.rgb(164, 216, 234), ColorUtils.rgb(250, 197, 39),
                ColorUtils.rgb(141, 69, 15), -1};
        cellSlotExtraRow = new int[]{ColorUtils.rgb(23, 227, 5), ColorUtils.rgb(224, 250, 250), ColorUtils.rgb(250, 224, 110),
                ColorUtils.rgb(162, 100, 27), -1};
        cellSlotExtraCol = new int[]{ColorUtils.rgb(89, 89, 89), ColorUtils.rgb(159, 163, 159), ColorUtils.rgb(159, 159, 159),
                ColorUtils.rgb(89, 89, 89), ColorUtils.rgb(89, 89, 89)};
        cellSlotExtraState = new int[]{ColorUtils.rgb(107, 107, 107), ColorUtils.rgb(191, 195, 191), ColorUtils.rgb(199, 199, 199),
                ColorUtils.rgb(107, 107, 107), ColorUtils.rgb(107, 107, 107)};
        cellSlotExtraFlag = 0;
        cellSlotExtraIndex = 0;
        cellSlotExtraValues = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4};
        cellSlotExtraKeys = new int[]{ColorUtils.rgb(100, 58, 40), ColorUtils.rgb(54, 54, 54), ColorUtils.rgb(30, 70, 179)};
        cellSlotExtraTimer = 0;
        cellSlotExtraPhase = 0;
        cellSlotExtraGrid = new int[][]{{0, 57, 0}, {0, 55, 2}, {50, 84, 67}, {153, 180, 189}, {168, 237, 240},
                {190, 240, 240}, {208, 240, 240}, {209, 240, 240}, {189, 240, 240}, {162, 240, 240},
                {153, 184, 173}, {118, 130, 121}, {40, 88, 64}, {0, 64, 0}, {0, 44, 0}, {0, 31, 0}};
        cellSlotAltGrid = new int[][]{{78, 113, 63}, {33, 90, 0}, {0, 62, 0}, {74, 0, 0}, {77, 0, 19},
                {83, 49, 55}, {103, 93, 98}, {164, 172, 175}, {185, 212, 218}, {186, 238, 257},
                {194, 260, 260}, {205, 260, 260}, {260, 192, 260}, {245, 197, 256}, {215, 190, 220},
                {169, 164, 176}};
        cellSlotExtraTotal = 0;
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
        // input is one static SpriteEngine shared by all instances; whatever an earlier view left
        // in it is dropped here.
        input.clearAll();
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

        paused = scoreSender.isNetworkAvailable();

        hudPaint = new Paint();

        hudPaint.setTextSize(14);
        hudPaint.setAntiAlias(true);
        hudPaint.setDither(true);
        // Runs last, after hudLabel, hudPaint and scoreSender are in place.
        initSurface();
    }


}
