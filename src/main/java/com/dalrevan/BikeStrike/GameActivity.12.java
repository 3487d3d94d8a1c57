package com.dalrevan.BikeStrike;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.openfeint.api.ui.Dashboard;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import com.peldavex.TouchRegion;
import com.peldavex.sendscore.GameServiceManager;

/**
 * A surface view whose update() runs one frame at a time. The screen is picked by countdown, and
 * each screen's step by a second counter (subState, airTime, cellBonus, cellRow or cellHeight).
 * The static fields are shared by every instance.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    private static final String ASSET_FILE = "bk_cfg";

    static boolean finishRequested;
    static int shakeY;
    static GameServiceManager scoreSender;
    static WebLinks gameState = new WebLinks();
    static LocaleHelper displayConfig = new LocaleHelper();
    public static String LINK_URL = null;
    public static String LINK_URL2 = null;
    public static String LINK_DONATE = null;
    public static String keyTwo = null;
    public static boolean exitRequested = false;
    public static boolean configLoaded = false;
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
    static SoundPlayer soundPlayer = new SoundPlayer();
    static SpriteEngine input = new SpriteEngine();
    /**
     * Holds one entry per lane button. Step 3 clears six entries, so the array must keep at least
     * six.
     */
    static int[] keyStates = new int[6];
    static int countdown = 0;
    static int subState = 0;
    static int comboCount = 0;
    static int stepIndex = 0;
    static int selectedStage = 0;
    /**
     * Kept in 1..9: clamped at the end of screen 30 and set to 9 when the config is first written.
     */
    static int difficulty = 1;

    int offsetX;
    int offsetY;
    boolean continueFlag;
    int playerLane;
    int cellDelay;
    public int effectCount;
    int activeLane;
    int fadeTimer;
    BikeStrike activity;
    boolean paused = false;
    public int frameRate = 150;
    /**
     * Field initializers run in order, so this uses the initial frameRate: 150 * 12 / 100 = 18.
     * Later changes to frameRate do not affect it.
     */
    final int hudMargin = frameRate * 12 / 100;
    boolean backPressed = false;
    int touchStartX = 0;
    int jumpFactor = 0;
    int bikeSpeed = 0;
    int damageTaken = 0;
    int crashCount = 0;
    int bestLap = 0;
    int jumpHeight = 0;
    int bestScore = 0;
    int bestTime = 0;
    final int viewWidth;
    final int viewHeight;
    int hintIndex;
    int selectedIndex;
    int barrierIndex;
    int barrierCount;
    int animFrame;
    int brakeFrame;
    int itemY;
    int cellOffset;
    int cellLevel;
    int menuIndex;
    int selectedItem;
    float scaleY;
    int[] bannerPos2;
    int animTick;
    int shakeX;
    int itemIndex;
    int alpha;
    int titleOffsetY;
    int coinY;
    int slideStep;
    int[] buttonIds;
    int[] buttonCodes;
    ScreenTransition transition;
    int[] bannerPos;
    byte[] configBytes;
    boolean gamePaused;
    ObjectState player;
    boolean finished;
    boolean allCleared;
    int chartRows;
    int selectedOption;
    int cellX;
    int cellRow;
    int clearOffset;
    int airTime;
    int cellBonus;
    int modeChoice;
    int cellPenalty;
    int backHighlight;
    int cellRed;
    int cellGreen;
    int panelChoice;
    int cellHeight;
    int cellWidth;
    float confirmScale;
    int hoverIndex;
    int cellKind;
    int[][] bonusTable;
    int[] cellSizes;
    int cellIndex;
    int cellTint;
    int cameraY;
    int bgOffsetX;
    int panelOffsetY;
    int[] cellXs;
    int[] cellYs;
    int cellHintSize;
    int activeItem;
    int[] barrierX;
    int[] barrierY;
    String cellName;
    int cellCost;
    int resultCode;
    int cellMins;
    SpawnInfo[] effects;
    int confirmResult;
    int cellHandlerIndex;
    float scaleX;
    float cellScale;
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
                        ArraySorter.sortCount = 0;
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
                // The flag is true whenever ArraySorter.sortCount is a multiple of 50, 0 included.
                // Screen 0 resets that count to 0.
                spawnEffect(ArraySorter.sortCount % 50 == 0, 70);
                // Advance the effects and drop the finished ones
                for (int i = 0; i < effectCount; i++) {
                    effects[i].speedFactor += effects[i].alpha;
                    // An effect is dropped once speedFactor reaches 180. The entries after it
                    // shift one place down and the last one is nulled, so live effects stay packed
                    // in 0..effectCount-1.
                    if (effects[i].speedFactor >= 180.0f) {
                        for (int j = i; j < effectCount; j++) {
                            // Stops at effectCount - 1 so the copy never reads past the live
                            // entries.
                            if (j < effectCount - 1) {
                                effects[j] = effects[j + 1];
                            }
                        }
                        effects[effectCount - 1] = null;
                        effectCount--;
                    }
                }
                switch (subState) {
                    case 0:
                        // comboCount 0 triggers the one-time menu setup. Sub-state 3 resets both
                        // counters to 0 so the setup runs again.
                        switch (comboCount) {
                            case 0:
                                soundPlayer.playMusic(8, true);
                                releaseMemory();
                                selectedOption = -1;
                                activeLane = -1;
                                chartRows = 7;
                                comboCount = 1;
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
                                if (input.isPressed(buttonIds[i])) {
                                    activeLane = i;
                                }
                                if (!input.hasPendingRelease(buttonIds[i])) {
                                    continue;
                                }
                                // In demo mode, releasing button 0 is ignored, but the loop still
                                // ends on it.
                                if (DEMO_ONLY) {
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
                                chartRows = 7;
                                comboCount = 1;
                                subState = 1;
                                addLevelSelectButtons();
                            }
                        }
                        break;
                    case 3:
                        subState = 0;
                        comboCount = 0;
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
                                setupButtons();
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
                                    setupButtons();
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
                                        // frame until coinY is 0.
                                        coinY = 80;
                                        panelStep = 5;
                                        break;
                                    case 5:
                                        coinY -= slideStep;
                                        if (coinY <= 0) {
                                            coinY = 0;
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
                                        // alpha is cleared every frame and is 1 only while input 8
                                        // is held.
                                        alpha = 0;
                                        if (input.isPressed(8)) {
                                            alpha = 1;
                                        }
                                        if (input.hasPendingRelease(8)) {
                                            panelChoice = 1;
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
                                        coinY += slideStep;
                                        if (coinY >= 80) {
                                            coinY = 80;
                                            panelStep = 100;
                                            panelShown = false;
                                        }
                                        break;
                                    case 20:
                                        WebLinks.openUrl(BASE_URL);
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
                                    addLevelSelectButtons();
                                    subState = 1;
                                    scaleX = 1.0f;
                                }
                                break;
                            case 8:
                                // In demo mode, option 2 runs the purchase flow instead of
                                // reset(false) and screen 45.
                                if (DEMO_ONLY) {
                                    startPurchaseFlow();
                                    stepIndex = 15;
                                } else {
                                    reset(false);
                                    countdown = 45;
                                }
                                break;
                            case 10:
                                if (transition.isDone()) {
                                    allCleared = true;
                                    startLevel();
                                }
                                break;
                            case 11:
                                if (updateView()) {
                                    soundPlayer.playMusic(8, true);
                                    addLevelSelectButtons();
                                    subState = 1;
                                    scaleX = 1.0f;
                                }
                                break;
                            case 12:
                                WebLinks.openUrl(BASE_URL);
                                addLevelSelectButtons();
                                subState = 1;
                                scaleX = 1.0f;
                                break;
                            case 15:
                                // After the purchase flow, screen 10 restarts at sub-state 0 with
                                // comboCount 0, so the menu setup runs again.
                                if (updatePurchaseFlow()) {
                                    addLevelSelectButtons();
                                    countdown = 10;
                                    stepIndex = 0;
                                    comboCount = 0;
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
                                        finished = false;
                                        TouchRegion region = new TouchRegion();
                                        input.reset();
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
                                        input.addSprite(region);
                                        soundPlayer.playMusic(10, true);
                                        coinY = 80;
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
                                    comboCount = -1;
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
                        transition.play(1);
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
                        boolean keyPressed = input.isJustPressed(10) || input.isJustPressed(2);
                        if (keyPressed || isActionPressed()) {
                            transition.play(2);
                            airTime = 20;
                        }
                        // shakeY falls by 3 per frame. Holding input 12 or 23 triples that rate.
                        if (!input.isPressed(12) && !input.isPressed(23)) {
                            shakeY -= 3;
                        } else {
                            shakeY -= 9;
                        }
                        if (bannerPos[0] <= 0) {
                            airTime = 20;
                            transition.play(2);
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
                        setupButtons();
                        countdown = 30;
                        break;
                }
                break;
            case 30:
                {
                    boolean done = false;
                    switch (cellBonus) {
                        case 0:
                            soundPlayer.playMusic(8, true);
                            cellDelay = 0;
                            playerLane = 1;
                            cellBonus = 5;
                            break;
                        case 5:
                            cellBonus = 6;
                            break;
                        case 6:
                            // The panel slides in until coinY is 0, then cellPenalty falls by 75
                            // per frame to 0. Case 15 raises it back by 75 per frame to 450, which
                            // is six frames.
                            coinY -= slideStep;
                            if (coinY <= 0) {
                                coinY = 0;
                                cellBonus = 7;
                            }
                            break;
                        case 7:
                            cellPenalty -= 75;
                            if (cellPenalty <= 0) {
                                cellPenalty = 0;
                                cellBonus = 10;
                            }
                            break;
                        case 10:
                            if (backPressed) {
                                startNewGame();
                                backPressed = false;
                            }
                            if (input.hasPendingRelease(9)) {
                                soundPlayer.playEffect(33);
                                playerLane = 0;
                                cellDelay = 0;
                                backHighlight = 0;
                                startNewGame();
                                break;
                            }
                            // Holding input 9 breaks out of the case, so inputs 7 and 8 are not
                            // read on that frame.
                            if (input.isPressed(9)) {
                                playerLane = 0;
                                cellDelay = 0;
                                backHighlight = 1;
                                break;
                            }
                            backHighlight = 0;
                            if (input.hasPendingRelease(8)) {
                                // In demo mode, releasing input 8 only plays a sound and breaks
                                // out, so modeChoice stays as it was and input 7 is not read on
                                // that frame.
                                if (DEMO_ONLY) {
                                    soundPlayer.playEffect(11);
                                    break;
                                }
                                modeChoice = 1;
                                cellBonus = 11;
                                soundPlayer.playEffect(31);
                            }
                            // Input 7 is checked after input 8. If both are released in the same
                            // frame, modeChoice ends up 0.
                            if (input.hasPendingRelease(7)) {
                                modeChoice = 0;
                                cellBonus = 11;
                                soundPlayer.playEffect(31);
                            }
                            if (input.isPressed(7)) {
                                cellDelay = 0;
                                playerLane = 1;
                            }
                            if (input.isPressed(8) && !DEMO_ONLY) {
                                cellDelay = 1;
                                playerLane = 0;
                            }
                            break;
                        case 11:
                            // The counter rises one per frame until it passes 3, then is held at
                            // 3. fadeTimer then sets the wait in case 14.
                            if (DEMO_ONLY) {
                                if (modeChoice == 1) {
                                    cellBonus = 13;
                                    fadeTimer = 30;
                                } else {
                                    cellRed++;
                                    if (cellRed > 3) {
                                        cellDelay = 0;
                                        playerLane = 2;
                                        cellRed = 3;
                                        cellBonus = 14;
                                        fadeTimer = 5;
                                    }
                                }
                            } else if (modeChoice == 1) {
                                cellRed++;
                                if (cellRed > 3) {
                                    cellDelay = 2;
                                    playerLane = 0;
                                    cellRed = 3;
                                    cellBonus = 14;
                                    fadeTimer = 5;
                                }
                            } else if (modeChoice == 0) {
                                cellGreen++;
                                if (cellGreen > 3) {
                                    cellDelay = 0;
                                    playerLane = 2;
                                    cellGreen = 3;
                                    cellBonus = 14;
                                    fadeTimer = 5;
                                }
                            }
                            break;
                        case 13:
                            // Waits until consumeDelay returns false, i.e. fadeTimer is used up.
                            if (!consumeDelay()) {
                                cellBonus = 10;
                            }
                            break;
                        case 14:
                            if (!consumeDelay()) {
                                cellBonus = 15;
                            }
                            break;
                        case 15:
                            cellPenalty += 75;
                            if (cellPenalty >= 450) {
                                cellBonus = 20;
                            }
                            break;
                        case 20:
                            coinY += slideStep;
                            if (coinY >= 80) {
                                cellBonus = 40;
                            }
                            break;
                        case 40:
                            // playMode is modeChoice + 1, so it is 1 or 2.
                            player.playMode = modeChoice + 1;
                            done = true;
                            break;
                    }
                    if (done) {
                        if (finishRequested) {
                            if (finishRequested) {
                                resultCode = 0;
                            } else {
                                resultCode = 20;
                                selectedOption = selectedStage;
                                setFadeTimer(20);
                                alpha = 0;
                            }
                            // Holds difficulty in 1..9.
                            if (difficulty <= 0) {
                                difficulty = 1;
                            }
                            if (difficulty > 9) {
                                difficulty = 9;
                            }
                            finished = false;
                            // Adds two touch regions. Input 10 is the 93x100 button at (10, 395).
                            // Input 33 covers the 800x395 area above it, so the two do not
                            // overlap.
                            TouchRegion region = new TouchRegion();
                            input.reset();
                            offsetX = 0;
                            offsetY = 0;
                            region.clear();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 10;
                            region.x = SpriteRenderer.offsetX + 10;
                            region.y = SpriteRenderer.offsetY + 480 - 80 - 5;
                            region.width = 93;
                            region.height = 100;
                            input.addSprite(region);
                            region.clear();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 33;
                            region.x = SpriteRenderer.offsetX + 0;
                            region.y = SpriteRenderer.offsetY + 0;
                            region.width = 800;
                            region.height = 395;
                            input.addSprite(region);
                            scaleX = 1.0f;
                            barrierCount = 9;
                            barrierIndex = 0;
                            coinY = 80;
                            setBounds(9, 3, 212, 11, 377, 389, 400, 400, 1);
                            touchStartX = 0;
                            selectedOption = -1;
                            cellMins = 800;
                            alpha = 0;
                            animTick = 0;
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
                if (updateSceneState() && finishRequested) {
                    releaseMemory();
                    loadLevel(selectedStage);
                    startRound();
                }
                break;
            case 45:
                {
                    if (updateStageStep()) {
                        startNewGame();
                    }
                }
                break;
            case 50:
                updateScrollScreen();
                break;
            case 55:
                updateScreen();
                break;
            case 60:
                switch (cellRow) {
                    case 0:
                        soundPlayer.playMusic(10, true);
                        cellRow = 10;
                        break;
                    case 10:
                        coinY -= slideStep;
                        // coinY and clearOffset slide together. Both are snapped to 0 when coinY
                        // arrives.
                        clearOffset -= 200;
                        if (coinY <= 0) {
                            clearOffset = 0;
                            coinY = 0;
                            cellRow = 20;
                        }
                        break;
                    case 20:
                        alpha = 0;
                        updateScrolling();
                        if (backPressed) {
                            cellRow = 80;
                            backPressed = false;
                        }
                        if (input.isPressed(10)) {
                            alpha = 1;
                        }
                        if (input.hasPendingRelease(10)) {
                            soundPlayer.playEffect(33);
                            alpha = 0;
                            cellRow = 80;
                        }
                        break;
                    case 21:
                        cellScale += 0.08f;
                        if (cellScale >= 1.3f) {
                            cellScale = 1.3f;
                            cellRow = 80;
                        }
                        break;
                    case 80:
                        // Before allCleared is set, the stage ends into screen 55 with the stage's
                        // track. After it is set, the game returns to the option list.
                        if (!allCleared) {
                            cellX = 5;
                            coinY = 80;
                            titleOffsetY = -345;
                            countdown = 55;
                            selectedOption = 0;
                            buildMainMenu();
                            scaleX = 1.0f;
                            cellScale = 1.0f;
                            soundPlayer.playMusic(FRAME_DELAYS[selectedStage], true);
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
                updateMainState();
                break;
            case 70:
                updateSlideState();
                break;
            case 75:
                updateIntroFlow();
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
                        if (input.isPressed(16)) {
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
                            // Byte 2 and difficulty both get 9, the top of the range clamped on
                            // screen 30.
                            configBytes[2] = 9;
                            difficulty = 9;
                            SpriteEngine.saveToFile(configBytes, configBytes.length);
                        }
                        startNewGame();
                        break;
                }
                break;
            case 100:
                {
                    // alpha is cleared every frame on this screen and set only while a back button
                    // is held.
                    alpha = 0;
                    boolean done = false;
                    int pressed;
                    switch (cellHeight) {
                        case 0:
                            hoverIndex = -1;
                            soundPlayer.playMusic(9, true);
                            setFadeTimer(3);
                            cellHeight = 1;
                            break;
                        case 1:
                            if (!consumeDelay()) {
                                cellHeight = 5;
                            }
                            break;
                        case 5:
                            panelOffsetY += 100;
                            coinY -= slideStep;
                            // The slide-in steps are +100 and +153 per frame. They are snapped to
                            // 0 on the frame coinY reaches 0. The reverse slide (case 13) snaps to
                            // -400 and -610: four steps of 153 overshoot to 612, and the snap
                            // takes that back to 610.
                            cellKind += 153;
                            if (coinY <= 0) {
                                coinY = 0;
                                panelOffsetY = 0;
                                cellKind = 0;
                                if (cellWidth == 0) {
                                    cellHeight = 10;
                                } else {
                                    cellWidth = 20;
                                }
                            }
                            break;
                        case 10:
                            if (backPressed) {
                                backPressed = false;
                                cellWidth = 2;
                                resetResultPanel();
                                cellHeight = 60;
                            }
                            pressed = pollPressedButton();
                            // pollPressedButton gives -1 when no button fired. While cellWidth is
                            // 0, button 0 is also ignored on this page.
                            if ((cellWidth != 0 || pressed != 0) && pressed != -1) {
                                cellHeight = 11;
                                selectedOption = pressed;
                                // bonusTable has one row per cellWidth. The entry for the pressed
                                // button picks the next step: 0 swaps the menu page, 1 goes to 11,
                                // 2 slides out via 13, and anything else goes to 15.
                                int option = bonusTable[cellWidth][selectedOption];
                                if (option == 0) {
                                    cellHeight = 17;
                                    clearButtons();
                                    addMenuButtons();
                                    activeLane = 1;
                                    selectedOption = 1;
                                } else if (option == 1) {
                                    cellHeight = 11;
                                } else if (option == 2) {
                                    cellHeight = 13;
                                    coinY = 0;
                                    panelOffsetY = 0;
                                } else {
                                    cellHeight = 15;
                                }
                            }
                            break;
                        case 11:
                            scaleX += 0.05f;
                            if (scaleX >= 1.1f) {
                                scaleX = 1.0f;
                                cellHeight = 12;
                            }
                            break;
                        case 12:
                            coinY += slideStep;
                            cellKind -= 153;
                            if (coinY >= 80) {
                                coinY = 80;
                                cellKind = -610;
                                if (cellWidth == 0) {
                                    cellHeight = 15;
                                } else if (cellWidth == 1) {
                                    cellHeight = 22;
                                }
                            }
                            break;
                        case 13:
                            coinY += slideStep;
                            panelOffsetY -= 100;
                            cellKind -= 153;
                            if (coinY >= 80) {
                                coinY = 80;
                                panelOffsetY = -400;
                                cellKind = -610;
                                if (cellWidth == 0) {
                                    cellHeight = 15;
                                } else {
                                    cellHeight = 21;
                                }
                            }
                            break;
                        case 14:
                            coinY += slideStep;
                            if (coinY >= 80) {
                                coinY = 80;
                                if (cellWidth == 0) {
                                    cellHeight = 15;
                                } else if (cellWidth == 1) {
                                    cellHeight = 22;
                                }
                            }
                            break;
                        case 15:
                            if (selectedOption == 1) {
                                cellIndex = 0;
                                int slot = 0;
                                // Mark the slot that holds the equipped item
                                for (int i = 0; i < 5; i++) {
                                    int equipped = player.equippedItem - 10;
                                    barrierX[i] = player.ownedItems[i];
                                    if (equipped == GameTables.thresholds[i] - 1) {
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
                                // A stored id below 10 gives a negative item and leaves cellSizes
                                // as it was. Only ids of 10 and above index itemTable.
                                int item = barrierX[(activeItem + 1) % 5] - 10;
                                if (item >= 0) {
                                    cellSizes[0] = GameTables.itemTable[item][0];
                                    cellSizes[1] = GameTables.itemTable[item][1];
                                    cellSizes[2] = GameTables.itemTable[item][2];
                                    cellSizes[3] = GameTables.itemTable[item][3];
                                }
                                alpha = 0;
                                finished = false;
                                TouchRegion region = new TouchRegion();
                                input.reset();
                                offsetX = 0;
                                offsetY = 0;
                                int baseX = offsetX;
                                int baseY = offsetY;
                                // One 160x95 region per cellXs entry, each with id buttonCodes[i].
                                // cellYs and buttonCodes must be at least as long as cellXs.
                                for (int i = 0; i < cellXs.length; i++) {
                                    region.clear();
                                    region.flags = Integer.MIN_VALUE;
                                    region.id = buttonCodes[i];
                                    region.x = SpriteRenderer.offsetX + baseX + cellXs[i];
                                    region.y = SpriteRenderer.offsetY + baseY + cellYs[i];
                                    region.width = 160;
                                    region.height = 95;
                                    input.addSprite(region);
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
                                input.addSprite(region);
                                cellScale = 1.0f;
                                cellTint = -1;
                                cameraY = -600;
                                bgOffsetX = 280;
                                cellHeight = 30;
                            } else if (selectedOption == 2) {
                                cellHeight = 50;
                                cellHintSize = 0;
                                cellName = null;
                                if ((SplashScreen.stateFlags & 2) != 0) {
                                    player.money = 999999;
                                }
                                for (int i = 0; i < 5; i++) {
                                    // Shop slot i shows item id thresholds[i] - 1 + 10. Bit 0x80
                                    // (value 128) marks an id the player already owns.
                                    barrierX[i] = GameTables.thresholds[i] - 1 + 10;
                                    barrierY[i] = 0;
                                    for (int j = 0; j < player.ownedItems.length; j++) {
                                        if (barrierX[i] == player.ownedItems[j]) {
                                            barrierY[i] = 128;
                                            break;
                                        }
                                    }
                                }
                                barrierCount = 2;
                                barrierIndex = 0;
                                activeItem = -1;
                                setBounds(5, 3, 5, 25, 266, 380, 266, 800, 0);
                                buildPauseMenu();
                                scaleX = 1.0f;
                                coinY = 80;
                                cellCost = 800;
                                animTick = 0;
                                touchStartX = 0;
                            } else if (selectedOption == 3) {
                                cellHeight = 10;
                            } else if (selectedOption == 4) {
                                resetResultPanel();
                                cellHeight = 60;
                            }
                            break;
                        case 17:
                            panelOffsetY -= 100;
                            if (panelOffsetY <= -400) {
                                panelOffsetY = -400;
                                // activeLane picks the page shown next: 1 leads to page 1 (step
                                // 20), 0 to page 0 (step 10).
                                if (activeLane == 1) {
                                    cellWidth = 1;
                                } else if (activeLane == 0) {
                                    cellWidth = 0;
                                }
                                // Waits two timer ticks between sliding out at -400 and sliding
                                // back in to 0.
                                cellHeight = 18;
                                setFadeTimer(2);
                            }
                            break;
                        case 18:
                            if (!consumeDelay()) {
                                cellHeight = 19;
                            }
                            break;
                        case 19:
                            panelOffsetY += 100;
                            if (panelOffsetY >= 0) {
                                panelOffsetY = 0;
                                if (cellWidth == 1) {
                                    cellHeight = 20;
                                } else if (cellWidth == 0) {
                                    cellHeight = 10;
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
                                int option = bonusTable[cellWidth][selectedOption];
                                if (option == 0) {
                                    cellHeight = 17;
                                    clearButtons();
                                    addMenuButtons();
                                    activeLane = 0;
                                    selectedOption = 1;
                                } else if (option != -1) {
                                    // Option 3 or 4 slides out via 13, option 6 via 14, and every
                                    // other value goes through the scale-up at 21.
                                    if (option > 2 && option <= 4) {
                                        cellHeight = 13;
                                    } else if (option == 6) {
                                        cellHeight = 14;
                                    } else {
                                        cellHeight = 21;
                                    }
                                }
                            }
                            break;
                        case 21:
                            scaleX += 0.08f;
                            if (scaleX >= 1.2f) {
                                scaleX = 1.0f;
                                cellHeight = 22;
                            }
                            break;
                        case 22:
                            // Option 1 runs reset(true) and option 2 runs reset(false), both then
                            // waiting at 40. Option 3 resets the view and waits at 55. Option 4
                            // opens the confirmation.
                            if (selectedOption != 0) {
                                if (selectedOption == 1) {
                                    cellHeight = 40;
                                    reset(true);
                                } else if (selectedOption == 2) {
                                    cellHeight = 40;
                                    reset(false);
                                } else if (selectedOption != 3) {
                                    if (selectedOption == 4) {
                                        resetResultPanel();
                                        cellHeight = 60;
                                    }
                                } else {
                                    resetView(0);
                                    cellHeight = 55;
                                }
                            }
                            break;
                        case 24:
                            coinY -= slideStep;
                            if (coinY <= 0) {
                                coinY = 0;
                                clearButtons();
                                addMenuButtons();
                                scaleX = 1.0f;
                                if (cellWidth == 0) {
                                    cellHeight = 10;
                                } else if (cellWidth == 1) {
                                    cellHeight = 20;
                                }
                            }
                            break;
                        case 25:
                            coinY -= slideStep;
                            cellKind += 153;
                            if (coinY <= 0) {
                                cellKind = 0;
                                coinY = 0;
                                clearButtons();
                                addMenuButtons();
                                scaleX = 1.0f;
                                if (cellWidth == 0) {
                                    cellHeight = 10;
                                } else if (cellWidth == 1) {
                                    cellHeight = 20;
                                }
                            }
                            break;
                        case 26:
                            coinY -= slideStep;
                            panelOffsetY += 100;
                            cellKind += 153;
                            if (coinY <= 0) {
                                cellKind = 0;
                                coinY = 0;
                                panelOffsetY = 0;
                                clearButtons();
                                addMenuButtons();
                                scaleX = 1.0f;
                                cellHeight = 20;
                            }
                            break;
                        case 30:
                            boolean panelDone = false;
                            switch (cellIndex) {
                                case 0:
                                    cellIndex = 5;
                                    coinY = 80;
                                    cameraY = -600;
                                    bgOffsetX = 280;
                                    break;
                                case 5:
                                    // Starting from -600 and 280, cameraY and bgOffsetX hit 0
                                    // after four steps of 150 and 70. All three values are snapped
                                    // when coinY reaches 0.
                                    cameraY += 150;
                                    bgOffsetX -= 70;
                                    coinY -= slideStep;
                                    if (coinY <= 0) {
                                        cameraY = 0;
                                        bgOffsetX = 0;
                                        coinY = 0;
                                        cellIndex = 10;
                                    }
                                    break;
                                case 6:
                                    coinY -= slideStep;
                                    if (coinY <= 0) {
                                        coinY = 0;
                                        cellIndex = 10;
                                    }
                                    break;
                                case 10:
                                    cellTint = -1;
                                    for (int i = 0; i < 5; i++) {
                                        if (input.isPressed(buttonCodes[i])) {
                                            cellTint = i;
                                        }
                                        // Only a release equips an item. A press just sets
                                        // cellTint to the held slot.
                                        if (input.hasPendingRelease(buttonCodes[i])) {
                                            // Releasing an empty slot (id 0 or less) ends the
                                            // button loop for this frame, so later slots are not
                                            // checked.
                                            if (barrierX[i] <= 0) {
                                                break;
                                            }
                                            if (player.handler.upgradeId > 0) {
                                                // Clears bit 0x80 in the old item's slot flag before
                                                // the new item is equipped. Item ids are offset by
                                                // 10, so id 12 maps to index 2.
                                                int oldIndex = player.handler.upgradeId - 10;
                                                barrierY[oldIndex] &= ~0x80;
                                                // Take off the stat bonus of the item equipped before
                                                RiderState rider = player.handler;
                                                int upgrade = player.handler.upgradeId;
                                                if (upgrade > 0) {
                                                    int[] bonus = GameTables.enemyTable[upgrade - 10];
                                                    rider.speedStep -= bonus[0];
                                                    rider.maxSpeed -= bonus[1];
                                                    rider.boostLimit -= bonus[1];
                                                    rider.maxLean -= bonus[2];
                                                    rider.rideStart -= bonus[3];
                                                    rider.lapStart -= bonus[4];
                                                    rider.rangeBase -= bonus[5];
                                                    rider.upgradeId = 0;
                                                }
                                            }
                                            // The chained assignment sets the player's
                                            // equippedItem and the rider's upgradeId to the same
                                            // id.
                                            player.handler.upgradeId = player.equippedItem = barrierX[i];
                                            applyUpgrade(player.handler, player.handler.upgradeId);
                                            barrierY[i] = 128;
                                            soundPlayer.playEffect(32);
                                        }
                                    }
                                    if (backPressed) {
                                        cellIndex = 80;
                                        backPressed = false;
                                    }
                                    if (input.isPressed(10)) {
                                        alpha = 1;
                                    }
                                    if (input.hasPendingRelease(10)) {
                                        alpha = 0;
                                        soundPlayer.playEffect(33);
                                        cellIndex = 80;
                                    }
                                    break;
                                case 80:
                                    coinY += slideStep;
                                    // Mirrors case 5, restoring -600, 80 and 280 once coinY
                                    // reaches 80.
                                    cameraY -= 150;
                                    bgOffsetX += 70;
                                    if (coinY >= 80) {
                                        cameraY = -600;
                                        coinY = 80;
                                        bgOffsetX = 280;
                                        cellIndex = 100;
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
                                addMenuButtons();
                                cellHeight = 5;
                            }
                            break;
                        case 35:
                            if (updateSceneState()) {
                                cellHeight = 25;
                            }
                            break;
                        case 40:
                            if (updateStageStep()) {
                                coinY = 80;
                                panelOffsetY = -400;
                                // Sets the slid-out values so that case 26 can slide the panel
                                // back in from -400 and -610.
                                cellKind = -610;
                                cellHeight = 26;
                            }
                            break;
                        case 50:
                            if (updateGameStep()) {
                                clearButtons();
                                addMenuButtons();
                                cellHeight = 5;
                            }
                            break;
                        case 55:
                            if (updateView()) {
                                coinY = 80;
                                cellHeight = 24;
                            }
                            break;
                        case 60:
                            if (updateResultSlideIn()) {
                                // confirmResult 0 confirms. cellWidth 1 starts a new game, 0 plays
                                // the exit transition, and 2 (set by back) resets the level and
                                // returns to screen 30.
                                if (confirmResult == 0) {
                                    if (cellWidth == 1) {
                                        startNewGame();
                                    } else if (cellWidth == 0) {
                                        cellHeight = 80;
                                    } else if (cellWidth == 2) {
                                        cellWidth = 0;
                                        resetLevel();
                                        setupButtons();
                                        countdown = 30;
                                        backPressed = false;
                                    }
                                } else {
                                    // Cancel goes back through the wait at 18. cellWidth 2 is
                                    // turned back to 0, so step 19 lands on page 0.
                                    clearButtons();
                                    addMenuButtons();
                                    activeLane = 0;
                                    selectedOption = 0;
                                    cellHeight = 18;
                                    if (cellWidth == 2) {
                                        cellWidth = 0;
                                    }
                                }
                            }
                            break;
                        case 61:
                            // Grows by 0.08 per frame until 1.4, then acts like step 60 without
                            // the cellWidth 2 case.
                            confirmScale += 0.08f;
                            if (confirmScale >= 1.4f) {
                                confirmScale = 1.0f;
                                cellHeight = 62;
                            }
                            break;
                        case 62:
                            if (confirmResult == 0) {
                                if (cellWidth == 1) {
                                    startNewGame();
                                } else if (cellWidth == 0) {
                                    cellHeight = 80;
                                }
                            } else {
                                clearButtons();
                                addMenuButtons();
                                activeLane = 0;
                                selectedOption = 0;
                                if (cellWidth == 0) {
                                    cellHeight = 10;
                                } else {
                                    cellHeight = 20;
                                }
                            }
                            break;
                        case 80:
                            transition.play(16);
                            cellHeight = 100;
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
                        loadLevel(selectedStage);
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
}
