package com.dalrevan.BikeStrike;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import com.peldavex.DecodedImage;
import com.peldavex.FrameTimer;
import com.peldavex.HitArea;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    static WebLinks webLinks = new WebLinks();
    static LocaleHelper localeHelper = new LocaleHelper();
    public static String errorMessage = null;

    public static boolean appStarted = false;
    public static boolean gameOver = false;
    public static boolean exitRequested = false;

    public static String baseUrl = "http://android.publisher.example/";

    static SoundPlayer soundPlayer = new SoundPlayer();
    static SpriteEngine input = new SpriteEngine();
    static SpriteRenderer painter = new SpriteRenderer();

    static int countdown = 0;
    static int difficulty2 = 1;
    static int volumeLevel = 0;

    int selectedIndex;
    public int gameState2 = 1;
    boolean paused = false;
    public int frameRate = 150;
    byte difficulty3 = 3 ;
    byte difficulty4 = 3;
    boolean backPressed = false;

    // touch tracking
    int touchStartX = 0;
    int jumpFrame = 0;
    int lastTouchX = 0;
    int lastTouchY = 0;
    int touchState = 0;

    int bikeSpeed;
    int animFrame;
    int bestScore;
    int prevTouchX;
    int cullTop;
    int cullBottom;
    int dragX;
    int dragY;
    int animFrame2;
    int scrollOffset;
    int scrollPosition;

    // menu panel position and button frame
    int alpha;
    int panelX;
    int coinY;       // y-position for menu overlay component
    int slideStep;

    int[] enemyFrame ;
    byte[] configBytes;
    ObjectState player;
    boolean stageCleared;
    boolean finished2;
    int chartRows;
    int selectedOption;
    int cellX;
    int cellY;
    boolean cellActive;
    boolean cellDirty;
    int cellRow;
    int cellCol;
    int cellState;
    int cellFlash;
    int[] cellOrder;
    int bonusFlag;
    float cellScale;
    int boundLeft;
    int boundTop;
    int cellPriority;
    int cellPadding;
    float scaleX;
    float scaleY;
    int[] cellFrameX;
    int cellSlotSeed;
    int cellSlotExtraTotal;
    private TextView hudLabel;

    private void resetStage() {
        player = null ;
        player = new ObjectState();
    }

    private static boolean isActionPressed() {
        return input.isJustPressed(16);
    }

    /**
     * countdown and ArraySorter.sortCount are saved here before countdown is overwritten with 55.
     * The slide-out to state 13 restores them, so this order must stay.
     */
    private void initGame() {
        enemyFrame[0] = countdown;
        enemyFrame[1] = ArraySorter.sortCount;

        cellX = 0;
        cellY = 0;
        countdown = 55;

        selectedOption = 0;
        buildMainMenu();

        scaleX = 1;
        scaleY = 1;

        panelX = -400;
        coinY = 80;

        alpha = 0;
        soundPlayer.playEffect(34);

        cellActive = true;

        selectedIndex = 0;

    }

    // menu state machine: cellX is the current state, cellY the state to enter after sliding out
    private void updateScreen() {
        int i;
        switch (this.cellX) {
            case 0:
                this.selectedIndex = 0;
                this.selectedOption = 0;
                this.chartRows = 4;
                this.panelX = -345;
                this.coinY = 80;
                this.alpha = 0;
                this.cellX = 5;
                break;
            case 5:
                // Slide-in: panelX climbs 100 per frame from -345 (-245, -145, -45, 55) and is
                // clamped to 0. coinY must also reach 0 before the menu accepts input in state 10.
                this.coinY -= this.slideStep;
                this.panelX += 100;
                if (this.coinY <= 0 && this.panelX >= 0) {
                    this.coinY = 0;
                    this.panelX = 0;
                    this.cellActive = true;
                    this.cellX = 10;
                    return;
                }
                return;
            case 10:
                this.alpha = 0;
                // Back and a released action key (code 16) both close the menu by sliding out
                // towards state 13. A press alone only lights the button frame.
                if (this.backPressed) {
                    this.cellX = 80;
                    this.cellY = 13;
                    this.scaleY = 1.0f;
                    this.backPressed = false;
                }
                if (input.isPressed(16)) {
                    this.alpha = 1;
                }
                if (input.hasPendingRelease(16)) {
                    this.alpha = 0;
                    this.cellX = 80;
                    this.cellY = 13;
                    this.scaleY = 1.0f;
                    soundPlayer.playEffect(33);
                    return;
                }
                // Pressing one of the four menu buttons highlights it. Releasing it records the
                // choice and starts a short scale pulse in state 11 before dispatch.
                for (i = 0; i < 4; i++) {
                    if (input.isPressed(cellFrameX[i])) {
                        this.selectedIndex = i;
                    }
                    if (input.hasPendingRelease(cellFrameX[i])) {
                        this.selectedOption = i;
                        this.selectedIndex = -1;
                        this.cellX = 11;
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
                    this.cellActive = false;
                    this.cellX = 80;
                    this.cellY = 12;
                    return;
                }
                return;
            case 12:
                switch (this.selectedOption) {
                    case 0:
                        addPauseButtons();
                        this.cellX = 80;
                        this.cellY = 13;
                        break;
                    case 1:
                        this.cellActive = false;
                        resetView(1);
                        this.cellDirty = true;
                        this.cellX = 30;
                        break;
                    case 2:
                        this.cellActive = false;
                        this.finished2 = false;
                        startLevel();
                        break;
                    case 3:
                        this.cellActive = false;
                        this.cellDirty = true;
                        this.cellX = 40;
                        resetResultPanel();
                        break;
                }
                return;
            case 14:
                this.scaleY += 0.1f;
                if (this.scaleY >= 1.3f) {
                    this.scaleY = 1.0f;
                    this.cellX = 80;
                    this.cellY = 13;
                    addPauseButtons();
                    return;
                }
                return;
            case 20:
                if (!consumeDelay()) {
                    WebLinks.openUrl(baseUrl);
                    this.cellX = 10;
                    return;
                }
                return;
            case 30:
                if (updateMenu()) {
                    this.cellDirty = false;
                    this.cellX = 0;
                    buildMainMenu();
                    return;
                }
                return;
            case 40:
                if (updateResultSlideIn()) {
                    this.cellDirty = false;
                    // cellPadding == 0 restarts play at once. Any other value slides the main menu
                    // back in from panelX = -400.
                    if (this.cellPadding == 0) {
                        handleRestart(0);
                        soundPlayer.playEffect(11);
                        startNewGame();
                        return;
                    }
                    this.selectedOption = 0;
                    buildMainMenu();
                    this.scaleX = 1.0f;
                    this.cellX = 5;
                    soundPlayer.playEffect(33);
                    this.coinY = 80;
                    this.panelX = -400;
                    return;
                }
                return;
            case 41:
                this.cellScale += 0.08f;
                if (this.cellScale >= 1.4f) {
                    this.cellScale = 1.0f;
                    if (this.bonusFlag == 0) {
                        startNewGame();
                        return;
                    } else {
                        this.selectedOption = 0;
                        buildMainMenu();
                        this.scaleX = 1.0f;
                        this.cellX = 10;
                        return;
                    }
                } else {
                    return;
                }
            case 80:
                // Slide-out mirrors state 5. Both the vertical offset and the panel must reach
                // their limits before the target in cellY is entered.
                this.coinY += this.slideStep;
                this.panelX -= 100;
                if (this.coinY >= 80 && this.panelX <= -345) {
                    this.coinY = 80;
                    this.panelX = -345;
                    // Target 13 closes the menu. It restores the values saved by initGame,
                    // rebuilds the pause buttons and leaves cellX unchanged.
                    if (this.cellY == 13) {
                        this.cellActive = false;
                        countdown = enemyFrame[0];
                        ArraySorter.sortCount = enemyFrame[1];
                        addPauseButtons();
                        this.cellSlotExtraTotal = 0;
                        return;
                    }
                    this.cellX = this.cellY;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawScreen() {
        if (this.cellX == 30) {
            render();
        } else if (this.cellX == 40) {
            drawResultBanner();
        } else {
            // Dims the previous frame at alpha 200 unless a panel has set cellDirty. States 30 and
            // 40 draw their own full screen above.
            if (!this.cellDirty) {
                painter.setAlpha(200);
                fillScreenBlack();
                painter.setAlpha(255);
            }
            DecodedImage pic;
            switch (this.cellX) {
                case 20: {
                    // Centres a block of two text lines plus 96 px, in 24 px rows. With lineHeight
                    // 24 this gives 144 / 24 = 6 rows and baseY = (contentHeight - 144) / 2.
                    int rows = (painter.lineHeight * 2 + 96) / 24;
                    int baseY = (SpriteRenderer.contentHeight - rows * 24) / 2;
                    painter.drawOutlinedText("\u6b63\u5728\u9023\u7dda\u81f3", (SpriteRenderer.contentWidth - painter.measureTextWidth("\u6b63\u5728\u9023\u7dda\u81f3")) / 2, baseY + 24, painter.argbColor(255, 255, 255), painter.argbColor(0, 0, 0));
                    painter.drawOutlinedText(baseUrl, (SpriteRenderer.contentWidth - painter.measureTextWidth(baseUrl)) / 2, baseY + 24 + painter.lineHeight, painter.argbColor(255, 255, 255), painter.argbColor(0, 0, 0));
                    break;
                }
                default:
                    pic = SpriteCache.getImage(31);

                    painter.drawSprite(pic, (800 - pic.getWidth()) >> 1, this.panelX + 0);

                    for (int i = 0; i < this.chartRows; i++) {

                        if(GameActivity.this.selectedIndex == i){
                            pic = SpriteCache.getImage(65);
                        }else{
                            pic = SpriteCache.getImage(64);
                        }
                        int narrow = pic.getWidth();
                        // The button image holds four frames stacked vertically. Row i draws the
                        // i-th quarter, 55 px below the previous one, starting at 150. panelX
                        // offsets the rows vertically.
                        int high = (int) (((float) pic.getHeight()) / 4);
                        int setW = (int) (((float) pic.getWidth()) / 1);
                        int setH = (int) (((float) pic.getHeight()) / 4);
                        painter.drawSpriteCell(pic, 0, high * i, narrow, high, 335, ((i * 55) + 150) + this.panelX);
                    }
                    drawSlideStrip(0, 3);
                    pic = SpriteCache.getImage(300);
                    if (this.coinY <= 0) {
                        // Image 300 holds two frames side by side, and alpha picks the pressed
                        // one. It is drawn only once the panel has fully arrived (coinY <= 0).
                        painter.drawSpriteColumn(pic, this.alpha, (int) (((float) pic.getWidth()) / 2), pic.getHeight(), 10, (480 - pic.getHeight()) - 5);
                        break;
                    }
                    break;
            }
        }
    }

    private void startLevel() {
        countdown = 60;
        cellState = 0;
        cellCol = 0;
        cellRow = 0;
        cellCol = 1;
        stageCleared = false;
        // One HitArea is reset and reused for both regions. The first, code 33, covers the whole
        // virtual screen. The second, code 10, is a 93x100 button near the bottom-left corner.
        HitArea area = new HitArea();
        input.reset();
        area.reset();
        area.group = Integer.MIN_VALUE;
        area.code = 33;
        area.left = SpriteRenderer.offsetX + 0;
        area.top = SpriteRenderer.offsetY + 0;
        area.width = SpriteRenderer.virtualWidth;
        area.height = SpriteRenderer.virtualHeight;
        input.addSprite(area);
        area.reset();
        area.group = Integer.MIN_VALUE;
        area.code = 10;
        area.left = SpriteRenderer.offsetX + 10;
        area.top = (SpriteRenderer.offsetY + 480) - 80 - 5;
        area.width = 93;
        area.height = 100;
        input.addSprite(area);
        this.scaleY = 1.0f;
        setBounds(3, 1, 0, 0, 800, 480, 800, 800, 2);
        this.alpha = 0;
        this.coinY = 80;
        this.bikeSpeed = 0;
        this.animFrame = 3;
        this.scrollPosition = 0;
        this.touchStartX = 0;
        this.cellFlash = 800;

    }

    private void drawLevelMap() {
        // scrollPosition counts pixels across 800 px pages. The remainder shifts the entries, and
        // the page index times boundTop gives the first entry shown.
        int iNum1 = this.scrollPosition % 800;
        int startLv = (this.scrollPosition / 800) * this.boundTop;
        DecodedImage pic = null;
        pic = SpriteCache.getImage(140 + SpriteCache.bigImageStart);
        painter.drawSprite(pic, 0, 0);
        int phase = 0;
        // Draws at most five entries spaced cellPriority apart. It skips negative indices and
        // stops at boundLeft.
        for (int i = 0; i < 5 && i + startLv < this.boundLeft; i++) {
            if (i + startLv >= 0) {
                // Entry 0 is not taken from cellOrder. It uses image 69 when volumeLevel is 8,
                // otherwise image 68.
                if (i + startLv == 0) {
                    if (volumeLevel == 8) {
                        pic = SpriteCache.getImage(69);
                    } else {
                        pic = SpriteCache.getImage(68);
                    }
                } else {

                    pic = SpriteCache.getImage(cellOrder[i + startLv]);

                }
                painter.drawSprite(pic, (phase - iNum1) + ((800 - pic.getWidth()) >> 1), (((480 - pic.getHeight()) >> 1) - 30));
            }
            phase += this.cellPriority;
        }
        pic = SpriteCache.getImage(173 + SpriteCache.bigImageStart);
        int iwidth = (int) (((float) pic.getWidth()) / 2);
        int ih = pic.getHeight();
        // Centres boundLeft indicator frames of half the image width. For example, 3 frames of 20
        // px start at (800 - 60) / 2 = 370. The entry at bikeSpeed uses the second frame.
        int sx = (800 - (this.boundLeft * iwidth)) >> 1;
        for (int i2 = 0; i2 < this.boundLeft; i2++) {
            int is = 0;
            if (i2 == this.bikeSpeed) {
                is = 1;
            }
            painter.drawSpriteColumn(pic, is, iwidth, ih, (i2 * iwidth) + sx, 400);
        }
        drawSlideStrip(3, this.bikeSpeed <= 0 ? 0 : 1);

        pic = SpriteCache.getImage(300);
        if (this.coinY <= 0) {
            painter.drawSpriteColumn(pic, this.alpha, (int) (((float) pic.getWidth()) / 2), pic.getHeight(), 10, (480 - pic.getHeight()) - 5);
        }
    }

    public final int getRunState() {
        return this.gameState2;
    }

    public final void setDifficulty(int difficulty) {
        // The value is narrowed to a byte, so anything outside -128..127 wraps.
        this.difficulty4 = (byte) difficulty;
    }

    public final boolean handleTouch(MotionEvent e) {
        int touchCount = e.getPointerCount();
        int m = e.getAction();
        // The action packs the pointer index into bits 8 to 15 (mask 0xFF00) and the action code
        // into the low byte; codes 0 and 5 are down, 2 is move, 1 and 6 are up.
        int sIndex = (m & 65280) >> 8;
        int motion = m & 255;
        int i;
        input.touchCount = touchCount;
        for (i = 0; i < touchCount; i++) {
            float xx, yy;
            int id = e.getPointerId(i);
            if (touchCount == 1) {
                xx = e.getX();
                yy = e.getY();
            } else {
                xx = e.getX(id);
                yy = e.getY(id);
            }
            // Screen pixels are scaled into virtual coordinates before they reach the input
            // engine.
            int x = (int) (xx * painter.scaleX);
            int y = (int) (yy * painter.scaleY);
            if ((motion == 0 || motion == 5) && i == sIndex) {
                try {
                    this.animFrame2 = 0;
                    this.cullBottom = 0;
                    this.cullTop = 0;
                    this.touchStartX = x;
                    this.jumpFrame = y;
                    this.bestScore = x;
                    this.prevTouchX = x;
                    input.setPointer(i, x, y, FrameTimer.getNow(), 1);
                } catch (Exception ee) {
                    continue;
                }
            }
            try {
                if (motion == 2) {
                    // cullTop holds the horizontal movement since the previous sample and
                    // cullBottom holds the last x.
                    this.cullTop = x - this.cullBottom;
                    this.cullBottom = x;
                    input.setPointer(i, x, y, FrameTimer.getNow(), 1);
                }
                if ((motion == 1 || motion == 6) && i == sIndex) {
                    // Stored as x + 1, so a release at x = 0 still differs from the 0 written on
                    // press.
                    this.animFrame2 = x + 1;
                    input.setPointer(i, x, y, FrameTimer.getNow(), 2);
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    public final void resume() {
        // Only a paused game (state 0) is resumed. Other states are left untouched.
        if (this.gameState2 == 0) {
            setRunState(2);
        }
    }

    public final void setRunState(int state) {
        final int old = this.gameState2;
        this.gameState2 = state;
        if (state == 3) {
            System.out.println("stop");
        } else if (((state == 2 ? 1 : 0) & (old != 2 ? 1 : 0)) != 0) {
            System.out.println("running all");
            if (old == 0) {
                soundPlayer.resumeSounds();
            }
            // 4 is View.INVISIBLE.
            this.hudLabel.setVisibility(4);
            input.clearAll();
        } else if (state == 0) {
            System.out.println("pause all");
            soundPlayer.pauseSounds();
        }
    }

    public final void shutdown() {
        countdown = 0;
        setRunState(3);

        gameOver = true;

        // The difficulty must be stored in configBytes before saveConfig writes it out.
        configBytes[2] = (byte) difficulty2;
        saveConfig();
        soundPlayer.stopAll();
        appStarted = false;
        exitRequested = false;
    }

    public final boolean handleBackKey(int code) {
        // 4 is KeyEvent.KEYCODE_BACK. The key is always consumed, but the flag is cleared again
        // while countdown == 50 and cellSlotSeed < 20.
        if (code == 4) {
            this.backPressed = true;
            if (countdown == 50 && this.cellSlotSeed < 20) {
                this.backPressed = false;
            }
            return true;
        }
        return false;
    }
}
