package com.dalrevan.BikeStrike;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.peldavex.DecodedImage;
import com.peldavex.LocaleHelper;
import com.peldavex.SoundPlayer;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import com.peldavex.sendscore.BillingHelper;
import com.peldavex.sendscore.GameServiceManager;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

	static boolean showDialog;
	static GameServiceManager scoreSender;
	static WebLinks gameState = new WebLinks();
	public static String dialogTitle = null;
	public static String errorMessage = null;
	public static String deviceID = null;
	public static boolean ISDEMO = false;
	static SoundPlayer soundPlayer = new SoundPlayer();
	static SpriteEngine input = new SpriteEngine();
	static SpriteRenderer painter = new SpriteRenderer();
	static int rewardTimer = 0;
	static int newGameState = 0;
	static int newGameTimer = 0;
	static int newGameTarget = 0;
	static int flashPhase = 0;
	static int unlockedStages = 1;
	BillingHelper scoreStore;
	int[] itemAvailable;
	public int maxEffects;
	public int effectCount2;
	int delayTimer;
	boolean paused = false;
	public int frameRate = 150;
	private Handler mHandler = new UiHandler(this);
	byte difficulty = 3;
	boolean backPressed = false;
	int aniStep = 0;
	int aniCount = 0;
	final int viewWidth;
	final int viewHeight;
	final int viewScale;
	int shopPage;
	int scrollTarget;
	int currentPage;
	int pageCount;
	int touchStartX;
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
	ScreenFader fader;
	int effectCount;
	Effect[] effects;
	RiderState currentRecord;
	final int[][] disPlacements;
	final String[][] lables;
	final int[][] typeState;
	final int[][] diffOut;
	float[][] LockCarScore;
	boolean boardChanged;
	int stageTotal;
	int selectedStage;
	int cardSpacing;
	int slotMenuState;
	boolean hasSaveData;
	int selectedSlot;
	int[] slotUsed;
	RiderState[] committedState;
	int slotScroll;
	int stageMenuState;
	int stageOffset;
	SpawnInfo[] effects2;
	int confirmState;
	int confirmResult;
	int dialogOffset;
	int rightHighlight;
	int leftHighlight;
	boolean pricesLoaded;
	int buyState;
	int buyResult;
	String tipsInfo;
	int gameTicks;
	float titleScale;
	int introState;
	int introFade;
	int introSlide;
	int[][] startPoint;
	int[][] endPoint;
	int[][] leftMoveLineStartPointX;
	int[][] leftMoveLineStartPointY;
	int[][] rightMoveLineStartPointX;
	int[][] rightMoveLineStartPointY;
	int[][] leftMoveLineCenterPointY;
	int[][] rightMoveLineCentorPointY;

	// Draws the three save slots with their bike, stage, score and total time.
	private void drawSlotSelect() {
		DecodedImage background = ImageStore.get(ImageStore.langBase + 140);
		painter.drawImage(background, 0, 0);
		DecodedImage faces = ImageStore.get(126);
		for (int slot = 0; slot < 3; slot++) {
			RiderState record = committedState[slot];
			DecodedImage frame;
			if (selectedSlot == slot) {
				frame = ImageStore.get(ImageStore.langBase + 142);
			} else {
				frame = ImageStore.get(ImageStore.langBase + 141);
			}
			// Slots are 240 pixels apart, shifted left by slotScroll. The frame sheet holds three
			// frames side by side, and each slot draws its own.
			int x = slot * 240 + 80 - slotScroll;
			int y = 480 - frame.getHeight() - 30;
			painter.drawFrame(frame, slot, frame.getWidth() / 3, frame.getHeight(), x, y);
			int faceW = faces.getWidth() / 3;
			int faceH = faces.getHeight();
			if (slotUsed[slot] != 0) {
				painter.drawFrame(faces, record.bikeType, faceW, faceH, x + 20 + 40, y + 180);
				DecodedImage stageNames = ImageStore.get(25);
				int nameW = stageNames.getWidth();
				int nameH = stageNames.getHeight() / 9;
				// The stage-name strip has nine rows, one per stage, so record.stage must be 0 to
				// 8.
				painter.drawRegion(stageNames, 0, nameH * record.stage, nameW, nameH, x + 20 + (128 - nameW) / 2, y + 180 + 20 + 15);
				DecodedImage themes = ImageStore.get(24);
				int themeW = themes.getWidth();
				int themeH = themes.getHeight() / 3;
				painter.drawRegion(themes, 0, GameData.stageThemes[record.stage] % 3 * themeH, themeW, themeH, x + 20 + (128 - themeW) / 2, y + 200 + 15 + 20);
				DecodedImage scoreDigits = ImageStore.get(121);
				painter.drawFrame(scoreDigits, 10, 19, 24, x + 20 + 7, y + 300);
				drawNumber(x + 12 + 20 + 90, y + 300, record.score, 4, 6);
				int totalTime = 0;
				for (int stage = 0; stage < 9; stage++) {
					totalTime += record.stageTimes[stage];
				}
				int timeX = x + 38;
				int timeY = y + 275;
				// 20 ticks per second
				int seconds = totalTime / 20;
				DecodedImage timeDigits = ImageStore.get(14);
				// Example: 2450 ticks is 122 seconds, shown as 2, 02 and 10. The last field is
				// leftover ticks (0 to 19), not hundredths.
				drawNumber(timeX, timeY, seconds / 60, 23, 2);
				drawNumber(timeX + 34, timeY, seconds % 60, 23, 2);
				drawNumber(timeX + 68, timeY, totalTime % 20, 23, 2);
				int digitW = timeDigits.getWidth() / 11;
				int digitH = timeDigits.getHeight();
				painter.drawFrame(timeDigits, 10, digitW, digitH, timeX + 22, timeY);
				painter.drawFrame(timeDigits, 10, digitW, digitH, timeX + 68 - 11, timeY);
			} else {
				painter.drawFrame(faces, 0, faceW, faceH, x + 20 + 42, y + 240);
			}
		}
		// The confirm dialog overlays the slots only in states 40 to 43.
		if (slotMenuState >= 40 && slotMenuState <= 43) {
			drawConfirmDialog();
		}
		if (hasSaveData) {
			drawBottomBar(1, 1);
		} else {
			drawBottomBar(1, 2);
		}
		DecodedImage backButton = ImageStore.get(300);
		if (panelOffset <= 0) {
			// The back button sheet has two frames, with frame 1 while held. It stays hidden until
			// the panel is fully in.
			painter.drawFrame(backButton, buttonFrame, backButton.getWidth() / 2, backButton.getHeight(), 10, 480 - backButton.getHeight() - 5);
		}
	}

	// Stage-select state machine; returns true once the screen is finished.
	private boolean updateStageSelect() {
		switch (stageMenuState) {
			case 0:
				stageMenuState = 5;
				soundPlayer.playMusic(6, true);
				stageTotal = 9;
				selectedStage = -1;
				break;
			case 5:
				// Panel and cards slide in together, and both snap to exactly 0.
				panelOffset -= panelSpeed;
				stageOffset -= 200;
				if (panelOffset <= 0) {
					stageOffset = 0;
					panelOffset = 0;
					stageMenuState = 10;
				}
				break;
			case 10:
				updateScrolling();
				if (input.isClicked(10)) {
					buttonFrame = 0;
					stageMenuState = 40;
					soundPlayer.playEffect(33);
				}
				if (input.isHeld(10)) {
					buttonFrame = 1;
				}
				// backPressed is cleared so one press is handled once.
				if (backPressed) {
					stageMenuState = 40;
					backPressed = false;
				}
				break;
			case 20:
				if (!consumeDelay() && !showDialog && input.wasPressed(7)) {
					stageMenuState = 25;
					titleScale = 1.0F;
					soundPlayer.playEffect(31);
				}
				break;
			case 30:
				titleScale += 0.05F;
				if (titleScale >= 1.1F) {
					titleScale = 1.0F;
					if (stageMenuState == 30) {
						stageMenuState = 80;
						break;
					}
					return true;
				}
				break;
			case 40:
				panelOffset += panelSpeed;
				stageOffset += 200;
				// Leaving does not change stageMenuState. The exit is signalled through
				// newGameState = 30.
				if (panelOffset >= 80) {
					resetLevel();
					setupButtons();
					newGameState = 30;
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
				delayTimer = 10;
				stageMenuState = 90;
				break;
			case 90:
				if (!consumeDelay()) {
					fader.start(16);
					stageMenuState = 100;
				}
				break;
			case 100:
				if (fader.isDone()) {
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private void drawStageSelect() {
		DecodedImage background = ImageStore.get(ImageStore.langBase + 140);
		painter.drawImage(background, 0, 0);
		// Example: cardSpacing 200 and stageScroll 450 give firstCard 2, remainder 50 and six
		// candidate cards. The stage index is card + firstCard - 1, so one card left of the first
		// full one is drawn as well.
		int scrollRemainder = stageScroll % cardSpacing;
		int firstCard = stageScroll / cardSpacing;
		int visibleCards = 800 / cardSpacing + 2;
		int offset = 0;
		int card = 0;
		while (card < visibleCards) {
			// Only stages 0 to 8 are drawn.
			if (card + firstCard - 1 >= 0 && card + firstCard <= 9) {
				int cardX = offset + 212 - scrollRemainder - cardSpacing + stageOffset;
				drawLevelCard(GameData.stageThemes[card + firstCard - 1] % 3, card + firstCard - 1, cardX);
				// Stages at or above unlockedStages are shown locked.
				if (card + firstCard - 1 >= unlockedStages) {
					DecodedImage lock = ImageStore.get(ImageStore.langBase + 168);
					painter.drawImage(lock, cardX + 11, 114);
				}
				if (selectedStage == card + firstCard - 1 && stageMenuState < 30) {
					DecodedImage cursor = ImageStore.get(ImageStore.langBase + 167);
					cardX += 3;
					painter.drawImage(cursor, cardX, 11);
				}
			}
			card++;
			offset += cardSpacing;
		}
		DecodedImage dots = ImageStore.get(ImageStore.langBase + 173);
		int dotW = dots.getWidth() / 2;
		int dotH = dots.getHeight();
		if (panelOffset <= 0) {
			for (int page = 0; page < pageCount; page++) {
				int dotFrame = page == currentPage ? 1 : 0;
				// >> binds looser than -, so this is (800 - pageCount * dotW) / 2, which centres
				// the dot row.
				painter.drawFrame(dots, dotFrame, dotW, dotH, (800 - pageCount * dotW >> 1) + page * dotW, 400);
			}
		}
		drawBottomBar(1, 3);
		DecodedImage backButton = ImageStore.get(300);
		if (panelOffset <= 0) {
			painter.drawFrame(backButton, buttonFrame, backButton.getWidth() / 2, backButton.getHeight(), 10, 480 - backButton.getHeight() - 5);
		}
		if (stageMenuState == 50) {
			drawDialog(1);
		}
	}

	private void clearEffects() {
		// All 64 slots are cleared whatever effectCount says, and owner links are dropped.
		for (int i = 63; i >= 0; i--) {
			if (effects[i] != null) {
				effects[i].owner = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	// Advances every live effect by one tick, then removes the expired ones.
	private void updateEffects() {
		if (effectCount > 0) {
			Effect[] effects = this.effects;
			// Walks downward so every live effect gets exactly one tick. Removal waits for the
			// loop below, so indices stay stable here.
			for (int i = effectCount - 1; i >= 0; i--) {
				Effect effect = effects[i];
				effect.life--;
				int type = effects[i].flags & 0xf;
				if (effect.life > 0) {
					switch (type) {
						case 1:
							if ((effect.owner.status & 1) != 0) {
								effect.life = -1;
							}
							if ((effect.flags & 0x100) != 0) {
								if ((effect.target.flags & 0x800000) == 0) {
									// anchorPercent is a percentage of the target's height; 50 on
									// a 40-pixel target puts the effect 20 pixels below target.y.
									int anchorOffset = effect.target.anchorPercent * effect.target.getHeight() / 100;
									effect.x = effect.target.x;
									effect.y = anchorOffset + effect.target.y;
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
									effect.x = effect.target.x;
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
									currentRecord.reward.amount = effect.rewardAmount;
									currentRecord.reward.type = effect.rewardType;
									rewardTimer = 0;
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
					this.effects[i].owner = null;
					this.effects[i] = null;
					int last = effectCount - 1;
					this.effects[i] = this.effects[last];
					i--;
					effectCount--;
				}
			}
		}
	}

	private void openConfirmDialog() {
		confirmState = 0;
		confirmResult = -1;
		dialogOffset = -321;
		leftHighlight = 0;
		rightHighlight = 0;
		addHudButtons();
	}

	// Yes/no dialog state machine; returns true once the dialog has slid out.
	private boolean updateConfirmDialog() {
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
				if (input.isHeld(8)) {
					leftHighlight = 1;
					rightHighlight = 0;
				}
				if (input.isHeld(7)) {
					leftHighlight = 0;
					rightHighlight = 1;
				}
				// The left button (8) and back give 1, and the right button (7) gives 0. If both
				// are clicked in one tick, 7 wins because it is checked later.
				if (input.isClicked(8)) {
					soundPlayer.playEffect(30);
					leftHighlight = 1;
					rightHighlight = 0;
					confirmResult = 1;
					confirmState = 80;
				}
				if (input.isClicked(7)) {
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
		DecodedImage panel = ImageStore.get(32);
		// By the same precedence, (800 - width) / 2 centres the panel.
		int x = 800 - panel.getWidth() >> 1;
		int y = dialogOffset + 0;
		int panelW = panel.getWidth();
		panel.getHeight();
		// Dimming uses alpha 200. Alpha goes back to 255 before the panel so the panel draws
		// opaque.
		SpriteRenderer.setAlpha(200);
		dimScreen();
		SpriteRenderer.setAlpha(255);
		painter.drawImage(panel, x, y);
		DecodedImage message = ImageStore.get(34);
		painter.drawImage(message, (panel.getWidth() - message.getWidth() >> 1) + x + 15, y + 150);
		DecodedImage buttons = ImageStore.get(33);
		// The button sheet is a 2 by 2 grid: the left button uses the bottom row, the right button
		// the top row, and the highlight picks the column.
		painter.drawRegion(buttons, leftHighlight * buttons.getWidth() / 2, buttons.getHeight() / 2, buttons.getWidth() / 2, buttons.getHeight() / 2, x + 50, y + 215);
		painter.drawRegion(buttons, rightHighlight * buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight() / 2, x + panelW - 35 - buttons.getWidth() / 2, y + 215);
	}

	// Marks the shop items of the first page that are already owned.
	private void refreshItemAvailability() {
		shopPage = 0;
		// The count comes from disPlacements, but ids and types come from diffOut and typeState,
		// so the three rows must match in length. Only type-1 items with a positive count are
		// marked.
		int length = disPlacements[shopPage].length;
		itemAvailable = new int[length];
		for (int i = 0; i < length; i++) {
			int itemId = diffOut[shopPage][i];
			if (typeState[shopPage][i] == 1 && scoreStore.getItemCount(itemId) > 0) {
				itemAvailable[i] = 1;
			}
		}
	}

	private void showWaiting() {
		// Posts to the UI handler; the waiting display changes only when the handler's thread
		// processes the message.
		mHandler.sendEmptyMessage(8);
	}

	private void hideWaiting() {
		mHandler.sendEmptyMessage(11);
	}

	private void openShopDialog() {
		buyState = 0;
		buyResult = -1;
		dialogOffset = -321;
		leftHighlight = 0;
		rightHighlight = 0;
		addHudButtons();
		showWaiting();
		// Prices are fetched once per instance. A price containing "Fail" keeps the old value. Any
		// other non-numeric text makes Float.parseFloat throw NumberFormatException.
		if (!pricesLoaded) {
			pricesLoaded = true;
			for (int group = 0; group < disPlacements.length; group++) {
				int length = disPlacements[group].length;
				for (int item = 0; item < length; item++) {
					String price = scoreStore.getPrice(diffOut[group][item]);
					if (price.indexOf("Fail") == -1) {
						float parseFloat = Float.parseFloat(price);
						LockCarScore[group][item] = parseFloat;
					}
				}
			}
		}
		refreshItemAvailability();
		hideWaiting();
	}

	// Purchase dialog state machine; returns true once the dialog has slid out.
	private boolean updateShopDialog() {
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
				if (input.isHeld(8)) {
					leftHighlight = 1;
					rightHighlight = 0;
				}
				if (input.isHeld(7)) {
					leftHighlight = 0;
					rightHighlight = 1;
				}
				if (input.isClicked(8)) {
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
				if (input.isClicked(7)) {
					soundPlayer.playEffect(30);
					leftHighlight = 0;
					rightHighlight = 1;
					buyResult = 0;
					buyState = 30;
					// Only the first item of page 0 is bought here.
					int itemId = diffOut[0][0];
					String sku = lables[0][0];
					showWaiting();
					scoreStore.purchase(sku, itemId);
					hideWaiting();
				}
				break;
			case 30:
				// Polls every tick until the store is not busy. "success", "cancel" and anything
				// else map to purchase messages 0, 1 and 2.
				if (!scoreStore.isBusy()) {
					String result = scoreStore.getResult();
					if (result.equals("success")) {
						buyState = 42;
						// The result text stays up for 30 ticks, in state 42 or 75, before the
						// dialog slides out.
						delayTimer = 30;
						// Items with a positive type are consumed right after purchase.
						if (typeState[0][0] > 0) {
							scoreStore.consumeItem(diffOut[0][0]);
						}
						tipsInfo = GameData.purchaseMessages[0];
						break;
					}
					if (result.equals("cancel")) {
						buyState = 75;
						delayTimer = 30;
						tipsInfo = GameData.purchaseMessages[1];
						break;
					}
					buyState = 75;
					delayTimer = 30;
					tipsInfo = GameData.purchaseMessages[2];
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
					int itemId = diffOut[0][0];
					// Item 301 is consumed at once, and play restarts with ISDEMO cleared.
					if (itemId == 301) {
						scoreStore.consumeItem(301);
						handleRestart(0);
						if (itemId == 301) {
							ISDEMO = false;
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
		DecodedImage panel = ImageStore.get(32);
		int x = 800 - panel.getWidth() >> 1;
		int y = dialogOffset + 0;
		int panelW = panel.getWidth();
		panel.getHeight();
		SpriteRenderer.setAlpha(200);
		dimScreen();
		SpriteRenderer.setAlpha(255);
		painter.drawImage(panel, x, y);
		DecodedImage message = ImageStore.get(100);
		painter.drawImage(message, (panel.getWidth() - message.getWidth() >> 1) + x + 15, y + 150);
		DecodedImage buttons = ImageStore.get(33);
		painter.drawRegion(buttons, leftHighlight * buttons.getWidth() / 2, buttons.getHeight() / 2, buttons.getWidth() / 2, buttons.getHeight() / 2, x + 50, y + 215);
		painter.drawRegion(buttons, rightHighlight * buttons.getWidth() / 2, 0, buttons.getWidth() / 2, buttons.getHeight() / 2, x + panelW - 35 - buttons.getWidth() / 2, y + 215);
		if (buyState == 42 || buyState == 75) {
			DecodedImage resultPanel = ImageStore.get(32);
			int resultX = 800 - resultPanel.getWidth() >> 1;
			// The result panel is drawn from row 91 of the dialog image down.
			painter.drawRegion(resultPanel, 0, 91, resultPanel.getWidth(), resultPanel.getHeight() - 91, resultX, 90);
			SpriteRenderer.setPaintColor(6, SpriteRenderer.rgb(0, 0, 0));
			if (LocaleHelper.language == 0) {
				SpriteRenderer.setFontSize(25, true);
			} else {
				SpriteRenderer.setFontSize(40, false);
			}
			painter.drawText(tipsInfo, 24, 0, 300, 0, resultX + 10, 180, resultX + 10, 180, SpriteRenderer.rgb(255, 255, 255), 1);
		}
	}

	private static void dimScreen() {
		SpriteRenderer.fillRect(0, 0, 800, 480, SpriteRenderer.rgb(0, 0, 0));
	}

	private void startGame() {
		addLevelSelectButtons();
		newGameState = 10;
		flashPhase = 0;
		newGameTarget = 0;
		newGameTimer = 0;
		gameTicks = 0;
		fader.step = 10;
		titleScale = 1.0F;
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
		for (int i = 0; i < effects2.length; i++) {
			effects2 = new SpawnInfo[50];
		}
		effectCount2 = 0;
		maxEffects = 50;
		for (int i = 0; i < 10; i++) {
			// Ten road objects, at 70, 78 and so on up to 142.
			addRoadObject(true, i * 8 + 70);
		}
		// An owned item 301 is consumed on start, which clears ISDEMO and restarts.
		if (scoreStore.getItemCount(301) > 0) {
			ISDEMO = false;
			scoreStore.consumeItem(301);
			handleRestart(0);
		}
	}

	private void updateIntro() {
		switch (introState) {
			case 0:
				fader.start(1);
				introFade = 81;
				introState = 10;
				break;
			case 10:
				if (fader.isDone()) {
					introState = 20;
				}
				break;
			case 20:
				// 81 falls by 10 per tick and reaches 0 after nine ticks. The slide then rises
				// from -420 by 52 per tick and also takes nine ticks.
				introFade -= 10;
				if (introFade <= 0) {
					introFade = 0;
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
				if (input.isHeld(10)) {
					buttonFrame = 1;
				}
				if (input.isClicked(10)) {
					soundPlayer.playEffect(33);
					introState = 80;
					buttonFrame = 0;
				}
				break;
			case 80:
				introState = 100;
				break;
			case 100:
				// introState stays 100, so this repeats on every update.
				startGame();
				// A bikeType above 1 reports the first event; otherwise the second is reported.
				if (currentRecord.bikeType - 1 > 0) {
					scoreSender.reportEvent("1521302");
					break;
				}
				scoreSender.reportEvent("1521292");
				break;
			default:
				break;
		}
	}

	// Targets flagged 0x20 take no damage.
	private static int getDamage(ObjectState attacker, ObjectState target) {
		return (target.flags & 0x20) != 0 ? 0 : attacker.power;
	}

	private void drawBottomBar(int kind, int frame) {
		// The image id is kind + 4. Kinds 0 and 1 use a four-row sheet, kind 3 a two-row sheet and
		// kind 4 the separate image 302. Any other kind draws the whole image. panelOffset pushes
		// the bar down while the panel slides.
		DecodedImage bar = ImageStore.get(kind + 4);
		if (kind < 2) {
			int barW = bar.getWidth();
			int barH = bar.getHeight() / 4;
			painter.drawRegion(bar, 0, frame * barH, barW, barH, 0, panelOffset + (480 - barH));
		} else if (kind == 3) {
			int barW = bar.getWidth();
			int barH = bar.getHeight() / 2;
			painter.drawRegion(bar, 0, frame * barH, barW, barH, 0, panelOffset + (480 - barH));
		} else if (kind == 4) {
			DecodedImage wideBar = ImageStore.get(302);
			int barW = wideBar.getWidth();
			int barH = wideBar.getHeight();
			painter.drawRegion(wideBar, 0, frame * barH, barW, barH, 0, panelOffset + (480 - barH));
		} else {
			painter.drawImage(bar, 0, 480 - bar.getHeight() + panelOffset);
		}
	}
}
