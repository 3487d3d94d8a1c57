package com.dalrevan.BikeStrike;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteEntry;
import com.peldavex.SpriteRenderer;

/**
 * Surface view that runs the menu and car-select screens. Game data, sound, input and painter are
 * static, so every instance shares them.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static GameData gameData = new GameData();
    public static final int[] frameDelays = {10, 10, 10, 9, 9, 9, 10, 10, 10};
    static SoundPlayer soundPlayer = new SoundPlayer();
    static SpriteEngine input = new SpriteEngine();
    static SpriteRenderer painter = new SpriteRenderer();
    static int countdown = 0;
    static int levelIndex = 0;
    static int volumeLevel = 0;
    int offsetX;
    int offsetY;
    int fadeTimer;
    public int tickLimit = 150;
    byte difficulty3 = 3;
    boolean backPressed = false;
    int menuTick;
    int menuStep;
    int menuIndex;
    int menuValue;
    int phase;
    boolean musicOn;
    int modeSetting;
    float[] matrix;
    int alpha;
    int panelX;
    int coinY;
    int slideStep;
    int animFrame3;
    boolean coinVisible;
    int anchor;
    int anchorOffset;
    int carSpeed;
    int carLane;
    int fxTimer;
    int cellShade;
    int rightHover;
    int pendingDir;
    boolean soundEnabled;
    boolean finished2;
    int cellGlow;
    int cellBlink;

    // ======== Menu loop ========
    private boolean updateMenu() {
        switch (phase) {
            case 0: // enter menu
                phase = 5;
                // LocaleHelper.isChinese 0 maps to modeSetting 2 and any other value to 1. Case 90
                // reverses this mapping.
                if (LocaleHelper.isChinese == 0) {
                    modeSetting = 2;
                } else {
                    modeSetting = 1;
                }

                addGameOverButtons();
                soundPlayer.playMusic(10, true);
                break;

            case 5: // slide in
                coinY -= slideStep;
                // Panel moves 103 px per tick. From the -410 that case 60 leaves, it takes four
                // ticks (-410 + 4 * 103 = 2), then snaps to 0.
                panelX += 103;
                if (coinY <= 0) {
                    coinY = 0;
                }
                if (panelX >= 0) {
                    coinY = 0;
                    panelX = 0;
                    phase = 10;
                }
                break;

            case 10: // main menu
                alpha = 0;
                // A back press sets phase 50 without leaving the case. A release on slot 11 later
                // in the same tick still switches to phase 55.
                if (backPressed) {
                    soundPlayer.playEffect(33);
                    saveConfig();
                    phase = 50;
                    backPressed = false;
                }
                if (input.isPressed(13)) {
                    alpha = 1;
                }
                if (input.hasPendingRelease(13)) {
                    alpha = 0;
                    soundPlayer.playEffect(33);
                    saveConfig();
                    phase = 50;
                    break;
                }
                if (input.hasPendingRelease(7)) {
                    input.resetSlot(7);
                    modeSetting = 1;
                    soundPlayer.playEffect(30);
                    break;
                }
                if (input.hasPendingRelease(8)) {
                    input.resetSlot(8);
                    modeSetting = 2;
                    soundPlayer.playEffect(30);
                    break;
                }
                // Slot 9 turns sound on and slot 10 turns it off. If both are released in one
                // tick, slot 10 wins because it is checked last.
                if (input.hasPendingRelease(9) || input.hasPendingRelease(10)) {
                    soundPlayer.playEffect(31);
                    if (input.hasPendingRelease(9)) {
                        soundEnabled = true;
                    }
                    if (input.hasPendingRelease(10)) {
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

                animFrame3 = 0;
                if (input.isPressed(11)) {
                    animFrame3 = 1;
                }
                if (input.hasPendingRelease(11)) {
                    animFrame3 = 0;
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
                coinY += slideStep;
                panelX -= 103;
                // The slide-out ends once coinY reaches 80. At that point the car-select screen is
                // set up in one step.
                if (coinY >= 80) {
                    phase = 56;
                    carSpeed = 0;

                    // The selected car follows the saved volumeLevel: 8 means car 1, anything else
                    // car 0. Case 10 below writes it back the same way.
                    if (volumeLevel == 8) {
                        carLane = 1;
                    } else {
                        carLane = 0;
                    }

                    cellShade = 0;
                    rightHover = 0;
                    cellGlow = 0;
                    cellBlink = 0;
                    pendingDir = 0;
                    finished2 = false;

                    // Button config
                    SpriteEntry button = new SpriteEntry();
                    // Button rects assume an 800x480 layout shifted by the renderer's offsets.
                    input.reset();
                    offsetX = 0;
                    offsetY = 0;
                    int sx = offsetX;
                    int sy = offsetY;

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 8;
                    button.x = sx + 10 + SpriteRenderer.offsetX;
                    // 480 - 100 - 5 = 375 leaves a 5 px bottom margin for the 100 px tall button.
                    button.y = sy + 480 - 100 - 5 + SpriteRenderer.offsetY;
                    button.width = 93;
                    button.height = 100;
                    input.addSprite(button);

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 10;
                    // 800 - 50 - 5 = 745 puts the 50 px wide right arrow 5 px from the right edge.
                    button.x = sx + 800 - 50 - 5 + SpriteRenderer.offsetX;
                    button.y = sy + 213 + SpriteRenderer.offsetY;
                    button.width = 50;
                    button.height = 53;
                    input.addSprite(button);

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 11;
                    button.x = sx + 5 + SpriteRenderer.offsetX;
                    button.y = sy + 213 + SpriteRenderer.offsetY;
                    button.width = 50;
                    button.height = 53;
                    input.addSprite(button);

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 12;
                    button.x = sx + 195 + SpriteRenderer.offsetX;
                    button.y = sy + 370 - 3 + SpriteRenderer.offsetY;
                    button.width = 55;
                    button.height = 58;
                    input.addSprite(button);

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 13;
                    // 195 + 409 - 55 = 549, so this button's right edge lines up at x 604.
                    button.x = sx + 195 + 409 - 55 + SpriteRenderer.offsetX;
                    button.y = sy + 370 - 3 + SpriteRenderer.offsetY;
                    button.width = 55;
                    button.height = 58;
                    input.addSprite(button);

                    button.reset();
                    button.kind = 0x80000000;
                    button.id = 16;
                    // Starts at 195 + 55 = 250, just right of button 12.
                    button.x = sx + SpriteRenderer.offsetX + 195 + 55;
                    button.y = sy + 370 - 50 + SpriteRenderer.offsetY;
                    button.width = 256;
                    button.height = 133;
                    input.addSprite(button);
                }
                break;

            case 56: { // car mode
                int result = 0;
                switch (carSpeed) {
                    case 0: // slide car in
                        // Slides in 108 px per tick. From -432 that is four ticks to 0, followed
                        // by a 5-tick delay.
                        fxTimer += 108;
                        if (fxTimer >= 0) {
                            fxTimer = 0;
                            fadeTimer = 5;
                            carSpeed = 5;
                        }
                        break;

                    case 5: // wait, then fall through to input handling
                        // There is no break, so input is polled during the delay as well as after
                        // it.
                        if (!consumeDelay()) {
                            carSpeed = 10;
                        }
                    case 10: // wait for input
                        alpha = 0;
                        if (input.isPressed(8)) {
                            alpha = 1;
                        }
                        if (input.hasPendingRelease(8)) {
                            soundPlayer.playEffect(33);
                            alpha = 0;
                            // Car 1 is saved as volumeLevel 8 and car 0 as 1, matching the mapping
                            // read in case 55.
                            if (carLane == 1) {
                                volumeLevel = 8;
                            } else {
                                volumeLevel = 1;
                            }
                            saveConfig();
                            carSpeed = 80;
                        }

                        cellShade = 0;
                        if (input.isPressed(11)) {
                            cellShade = 1;
                        }
                        if (input.hasPendingRelease(11)) {
                            cellShade = 0;
                            fxTimer = 0;
                            // pendingDir 1, from the left arrow, selects car 0. pendingDir 2, from
                            // the right arrow, selects car 1. The choice is applied only after the
                            // slide-out in case 40.
                            pendingDir = 1;
                            carSpeed = 40;
                            soundPlayer.playEffect(33);
                        }

                        rightHover = 0;
                        if (input.isPressed(10)) {
                            rightHover = 1;
                        }
                        if (input.hasPendingRelease(10)) {
                            rightHover = 0;
                            fxTimer = 0;
                            pendingDir = 2;
                            carSpeed = 40;
                            soundPlayer.playEffect(33);
                        }
                        if (backPressed) {
                            carSpeed = 80;
                            soundPlayer.playEffect(33);
                            backPressed = false;
                        }
                        break;

                    case 40: // slide out and switch car
                        // Half the exit speed, so switching takes eight ticks to pass -430 (8 * 54
                        // = 432). The new car then re-enters through case 0.
                        fxTimer -= 54;
                        if (fxTimer <= -430) {
                            if (pendingDir == 2) {
                                carLane = 1;
                            } else {
                                carLane = 0;
                            }
                            pendingDir = 0;
                            carSpeed = 0;
                        }
                        break;

                    case 80: // car out
                        fxTimer -= 108;
                        if (fxTimer <= -430) {
                            pendingDir = 0;
                            carSpeed = 100;
                        }
                        break;

                    case 100:
                        result = 1;
                        break;
                }

                if (result != 0) {
                    resetView(anchorOffset);
                }
                break;
            }

            case 60: // more exit animation
                coinY += slideStep;
                panelX -= 103;
                if (coinY >= 80) {
                    coinY = 80;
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
                LocaleHelper.isChinese = modeSetting;
                break;

            case 90: // apply config and reload content
                phase = 100;
                releaseMemory();

                // anchor and coinVisible hold the values to compare against. A match skips the
                // string rebuild and cache flush.
                if (anchor == modeSetting && coinVisible == soundEnabled) { // language and sound unchanged

                    if (anchorOffset == 1) {
                        loadLevelImages();
                    }
                    SpriteCache.initLanguage();
                    addGameOverButtons();
                    saveConfig();
                } else {
                    // modeSetting 1 gives isChinese 1 and 2 gives 0. Any other value leaves the
                    // language unchanged.
                    if (modeSetting == 1) {
                        LocaleHelper.isChinese = 1;
                    } else if (modeSetting == 2) {
                        LocaleHelper.isChinese = 0;
                    }

                    SpriteCache.initLanguage();
                    addGameOverButtons();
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
                    if (anchorOffset == 1) {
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
                        // The frameDelays entry for levelIndex is used as the track id, so
                        // levelIndex must stay within 0..8.
                        soundPlayer.playMusic(frameDelays[levelIndex], true);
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
    private void render() {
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
            int listHalfHeight = list.getWidth() / 2;
            int listHalfWidth = list.getHeight();
            int listX = ((LocaleHelper.isChinese == 0) ? 0 : 13) + titleX + 20;
            int listY = panelX + 140;   
            // The list sheet holds two columns. Column 0 is drawn at y+140 and column 1 at y+220.
            painter.drawSpriteColumn(list, 0, listHalfHeight, listHalfWidth, listX, listY);

            int listY2 = panelX + 220;   
            painter.drawSpriteColumn(list, 1, listHalfHeight, listHalfWidth, listX, listY2);
            
            int index1 = 0;
            int index2 = 0;
            int btnID1 = 27;
            DecodedImage btnPic1 = SpriteCache.getImage(btnID1);
            int btnID2 = 28;
            DecodedImage btnPic2 = SpriteCache.getImage(btnID2);

            if (modeSetting == 1){
                index1 = 1;
            }         
            else if (modeSetting == 2){
                index2 = 1;
            }

            int btnX1 = titleX + 10 + 20 + 166;
            int btnY1 = panelX + 150;
            // The second language button sits one cell width plus 10 px to the right of the first.
            int gap = (btnPic1.getWidth() / 2) + 10;
            painter.drawSpriteColumn(btnPic1, index1, btnPic1.getWidth() >> 1, btnPic1.getHeight(), btnX1, btnY1);     
            painter.drawSpriteColumn(btnPic2, index2, btnPic2.getWidth() >> 1, btnPic1.getHeight(), btnX1 + gap, btnY1);
            
            int btnID3 = 29;  
            DecodedImage btnPic3 = SpriteCache.getImage(btnID3);
            int btnX3 = btnPic3.getWidth() /2;  
            int btnY3 = btnPic3.getHeight() / 2;
            int btnY = panelX + 230;   
            // Sheet 29 is a 2x2 grid. The top row is the on button and the bottom row the off
            // button. soundEnabled picks which one shows its second column.
            painter.drawSpriteCell(btnPic3, soundEnabled ? 1 * btnX3 : 0, 0, btnX3, btnY3, btnX1, btnY);     
            painter.drawSpriteCell(btnPic3, soundEnabled ? 0 : 1 * btnX3, btnY3, btnX3, btnY3, btnX1 + 92, btnY);

            int btnID4 = 131;  
            DecodedImage btnPic4 = SpriteCache.getImage(btnID4);
            int btnX4 = btnPic4.getWidth();  
            int btnY4 = btnPic4.getHeight() / 2;
            int btnYY = panelX + 230 + 50;   
            // Centred inside a 443 px span starting at titleX. animFrame3 selects the pressed row.
            painter.drawSpriteCell(btnPic4, 0, animFrame3 * btnY4, btnX4, btnY4, (443 - btnPic4.getWidth()) / 2 + titleX, btnYY);

            drawSlideStrip(0, 3);

            int length = 300;
            DecodedImage imgId = SpriteCache.getImage(length);
            // The back button appears only after the panel has fully slid in (coinY at 0). Its
            // column follows the pressed flag in alpha.
            if (coinY <= 0) {
                painter.drawSpriteColumn(imgId, alpha, imgId.getWidth() >> 1, imgId.getHeight(), 10, 480 - imgId.getHeight() - 5);
            }

            if (phase == 56) {
                int imgID = SpriteCache.bigImageStart + 140;
                imgId = SpriteCache.getImage(imgID);
                painter.drawSprite(imgId, 0, 0);

                int carID = 129;
                // Car images are consecutive: 129 for car 0, 130 for car 1.
                carID += carLane;
                imgId = SpriteCache.getImage(carID);
                int carX = (800 - imgId.getWidth()) >> 1;
                int carY = fxTimer;
                int carW = imgId.getWidth();
                int carH = imgId.getHeight();
                painter.drawSprite(imgId, carX, carY);
                imgID = SpriteCache.bigImageStart + 55;
                imgId = SpriteCache.getImage(imgID);
                carW = imgId.getWidth() / 2;
                carH = imgId.getHeight();
                int carX2 = 0;
                // Shifts the arrow 5 px for five of every ten sortCount values, giving a nudge
                // animation.
                if (ArraySorter.sortCount % 10 <= 4) {
                    carX2 = 5;
                }
                
                // A pressed arrow is drawn at 1.2x scale. Only the arrow toward the other car is
                // shown: right for car 0, left for car 1.
                float sc = 0.2f;
                if (carLane==0)
                    SpriteRenderer.drawSpriteFrame(imgId, 1, carW, carH, (800 - carW - 10) + carX2, (480 - carH) / 2, 1.f + rightHover*sc, 1.f + rightHover*sc);
                else
                    SpriteRenderer.drawSpriteFrame(imgId, 0, carW, carH, (15 - carX2), (480 - carH) / 2, 1.f + cellShade*sc, 1.f + cellShade*sc);
                
                imgID = 300;
                imgId = SpriteCache.getImage(imgID);
                painter.drawSpriteColumn(imgId, alpha, imgId.getWidth() / 2, imgId.getHeight(), 10, 480 - imgId.getHeight() - 5);
            }
        }
    }
}
