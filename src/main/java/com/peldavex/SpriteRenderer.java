/*
 * Static 2D drawing layer over Android Canvas. Every draw call paints into the offscreen
 * frontBitmap through frontCanvas, shifted by offsetX/offsetY and given the shared alpha held in
 * colorTint. endDraw copies that bitmap onto the locked SurfaceHolder canvas, scaled into the
 * letterbox rectangle. initialize must run first to build the paints, scratch rects and bitmaps,
 * and resetViewport sets the 800x480 content size that endDraw reads. Each frame runs beginDraw,
 * then the draw calls, then endDraw. Sprite transforms are staged as bits in transformFlags and
 * applied by drawSpriteEx until resetSpriteState or resetState clears them.
 */
package com.peldavex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

public final class SpriteRenderer {
	public static boolean debugEnabled = false;
	public static boolean scaleToFit = true;
	public static DecodedImage[] spriteBanks = new DecodedImage[2];
	public static DecodedImage[] spriteSlots = new DecodedImage[10];
	public static int[] slotX = new int[10];
	public static int[] slotY = new int[10];
	public static int[] slotWidth = new int[10];
	public static int[] slotHeight = new int[10];
	public static Bitmap frontBitmap = null;
	public static Bitmap backBitmap = null;
	public static boolean drawing = false;
	public static Canvas screenCanvas = null;
	public static Canvas frontCanvas = null;
	public static Canvas spareCanvas = null;
	public static Canvas backCanvas = null;
	public static boolean letterboxEnabled = false;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public static int baseAlpha = 100;
	public static int alphaLimit = 103;
	public static int charWidth = 20;
	public static int charHeight = 20;
	public static int textOffsetX = 0;
	public static int textOffsetY = charHeight;
	public static int defaultSpacing = 6;
	public static int outlineMode;
	public static int outlineColor;
	String logTag = "SpExSangoSP";
	/**
	 * The top byte is the current alpha and the low bytes stay zero; every coloured draw ORs this
	 * with the low 24 bits of its colour.
	 */
	public static int colorTint = 0xff000000;
	public int x;
	public int y;
	public int z;
	public int viewportX;
	public int viewportY;
	public int viewportWidth;
	public int viewportRight;
	public int viewportBottom;
	public static int contentWidth;
	public static int realWidth;
	public static int contentHeight;
	public static int realHeight;
	public static int offsetX;
	public static int offsetY;
	public static int letterboxX;
	public static int letterboxY;
	public static int virtualWidth;
	public static int virtualHeight;
	/**
	 * Scratch rectangles reused by every blit and by setFontSize; their contents only mean
	 * something during the call that set them.
	 */
	public static Rect srcRect = null;
	public static Rect dstRect = null;
	private RectF rectF = null;
	public static Paint textPaint = null;
	public static Paint drawPaint = null;
	float transformScaleX;
	float transformScaleY;
	float rotationAngle;
	int rotationMode;
	float pivotX;
	float pivotY;
	public int spriteX = 0;
	public int spriteY = 0;
	public float spriteRotation = 0.0f;
	/**
	 * Bit 0x1 mirrors, 0x1000 scales, and 0x2000 or 0x4000 selects the stored pivot. 0x10000
	 * rotates by rotationAngle, and the exact values 0x20000, 0x40000 and 0x80000 request 90, 180
	 * and 270 degrees.
	 */
	public int transformFlags = 0;
	int[] scratchColors = new int[3];
	int[] defaultColors = {0xffffff, 0xffffff, 0xffffff};
	final static String[] buttonLabels = {"選單","確定","取消"};
	private SurfaceHolder surfaceHolder;
	private Canvas lockedCanvas;

	public SpriteRenderer() {
	}

	/**
	 * Channels must be 0 to 255 because they are not masked. With tint 0xff000000 and channels
	 * 0x12, 0x34, 0x56 the result is 0xff123456.
	 */
	public static int argbColor(int red, int green, int blue) {
		return colorTint | red << 16 | green << 8 | blue;
	}

	public static int measureTextWidth(String string) {
		return (int) textPaint.measureText(string);
	}

	// Returns how many characters of the segment fit into maxWidth, or -1 if the whole segment fits.
	private static int fitCharCount(String text, int start, int count, int maxWidth) {
		// Measures the whole segment first and sums per-character widths only when the segment
		// reaches maxWidth.
		int result = -1;
		// The character that makes the total reach maxWidth is excluded. With 10 px glyphs and
		// maxWidth 25 the loop breaks on the third character and returns 2.
		if (count > 0 && measureTextWidth(text.substring(start, start + count)) >= maxWidth) {
			int totalWidth = 0;
            int i;
			for (i = start; i < start + count; ++i) {
				char c = text.charAt(i);
				// A %Q marker inside the range ends the count after its two characters are
				// skipped.
				if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'Q') {
					i += 2;
					break;
				}
				totalWidth += (int) textPaint.measureText("" + c);
				if (totalWidth >= maxWidth) break;
			}
			result = i - start;
		}
		return result;
	}

	/**
	 * Clamps to 0..255, so 300 becomes 255. The value is then stored as the top byte of colorTint
	 * (128 gives 0x80000000) and set on both paints, so later colours carry this alpha.
	 */
	public static void setAlpha(int alpha) {
		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		colorTint = alpha << 24;
		textPaint.setAlpha(alpha);
		drawPaint.setAlpha(alpha);
	}

	/**
	 * Works in raw frontCanvas coordinates; callers have already added offsetX/offsetY and set the
	 * paint colour.
	 */
	private static void fillRect(int x, int y, int width, int height) {
		drawPaint.setStyle(Paint.Style.FILL);
		frontCanvas.drawRect(x, y, x + width, y + height, drawPaint);
	}

	/**
	 * Takes two corner points rather than a size and sorts each axis. So (10,20)-(5,8) fills x
	 * 5..10 and y 8..20 after the offset; the variable names only match their contents after the
	 * swaps.
	 */
	public static void fillRectColor(int x1, int y1, int x2, int y2, int color) {
		int right = offsetX + x1;
		int left = offsetX + x2;
		int bottom = offsetY + y1;
		int top = offsetY + y2;
		if (left >= right) {
			int swap = left;
			left = right;
			right = swap;
		}
		if (top >= bottom) {
			int swap = top;
			top = bottom;
			bottom = swap;
		}
		drawPaint.setColor(colorTint | 0xffffff & color);
		SpriteRenderer.fillRect(left, top, right - left, bottom - top);
	}

	/**
	 * Measures a Latin or a CJK glyph at the new size, and its bounds become charWidth and
	 * charHeight. textOffsetY puts the baseline one pixel below the glyph height, so text drawn at
	 * y hangs below y, and charHeight gains 4 px of line padding. A 16 px tall glyph gives
	 * textOffsetY 17 and charHeight 20. srcRect must exist, so initialize comes first.
	 */
	public static void setFontSize(int fontSize, boolean useLatinBounds) {
		textPaint.setTextSize(fontSize);
		textOffsetX = 0;
		textOffsetY = 0;
		if (useLatinBounds) {
			textPaint.getTextBounds("A", 0, "A".length(), srcRect);
		} else {
			textPaint.getTextBounds("測", 0, "測".length(), srcRect);
		}
		charWidth = srcRect.width();
		charHeight = srcRect.height();
		textOffsetY = charHeight + 1;
		charHeight += 4;
	}

	public static void setColorFilter(ColorFilter colorFilter) {
		drawPaint.setColorFilter(colorFilter);
	}

	/**
	 * Scales around the image centre so the sprite grows or shrinks in place; save and restore
	 * keep the scale out of later draws.
	 */
	public static void drawScaledSprite(DecodedImage decodedImage, int x, int y, float scaleX, float scaleY) {
		if (decodedImage != null) {
			int drawX = offsetX + x;
			int drawY = offsetY + y;
			int imageWidth = decodedImage.getWidth();
			int imageHeight = decodedImage.getHeight();
			frontCanvas.save();
			frontCanvas.scale(scaleX, scaleY, imageWidth / 2 + drawX, imageHeight / 2 + drawY);
			frontCanvas.drawBitmap(decodedImage.bitmap, drawX, drawY, drawPaint);
			frontCanvas.restore();
		}
	}

	/**
	 * Draws frame index from a horizontal strip of frameWidth-wide frames. Frames wholly off the
	 * virtual screen are skipped, and the source x is clamped so the frame stays inside the image.
	 */
	public static void drawSpriteFrame(DecodedImage decodedImage, int index, int frameWidth, int frameHeight, int x, int y, float scaleX, float scaleY) {
		if (decodedImage != null) {
			int frameX = index * frameWidth;
			int drawX = x + offsetX;
			int drawY = y + offsetY;
			if (drawX + frameWidth <= 0) {
				return;
			}
			if (drawY + frameHeight <= 0) {
				return;
			}
			if (drawX >= virtualWidth | drawY >= virtualHeight) {
				return;
			}
			if (frameX + frameWidth >= decodedImage.getWidth()) {
				frameX = decodedImage.getWidth() - frameWidth;
			}
			if (frameX < 0) {
				frameX = 0;
			}
			if (frameWidth > decodedImage.getWidth()) {
				frameWidth = decodedImage.getWidth();
			}
			// Half of the extra size from scaling is added on each side so the frame stays
			// centred; the subtraction binds tighter than the shift. frameWidth 32 with scaleX 2
			// gives (64-32)>>1 = 16, so the destination spans drawX-16 to drawX+48.
			int growX = (int) (frameWidth * scaleX) - frameWidth >> 1;
			int growY = (int) (frameHeight * scaleY) - frameHeight >> 1;
			srcRect.set(frameX, 0, frameX + frameWidth, frameHeight);
			dstRect.set(drawX - growX, drawY - growY, frameWidth + drawX + growX, frameHeight + drawY + growY);
			frontCanvas.drawBitmap(decodedImage.bitmap, srcRect, dstRect, drawPaint);
		}
	}

	/**
	 * Paints five copies in outlineColor, one pixel above, left, lower left, below and lower
	 * right, before the fill copy goes on top. Both colours take their alpha from colorTint.
	 */
	public static void drawOutlinedText(String string, int x, int y, int fillColor, int outlineColor) {
		int baseX = offsetX + x;
		int baseY = offsetY + y;
		int textX = baseX + textOffsetX;
		int textY = baseY + textOffsetY;
		textPaint.setColor(colorTint | 0xffffff & outlineColor);
		frontCanvas.drawText(string, textX, textY - 1, textPaint);
		frontCanvas.drawText(string, textX - 1, textY, textPaint);
		frontCanvas.drawText(string, textX - 1, textY + 1, textPaint);
		frontCanvas.drawText(string, textX, textY + 1, textPaint);
		frontCanvas.drawText(string, textX + 1, textY + 1, textPaint);
		textPaint.setColor(colorTint | 0xffffff & fillColor);
		frontCanvas.drawText(string, textX, textY, textPaint);
	}

	/**
	 * Identity colour matrix plus a constant offset per channel. Each RGB value is shifted by red,
	 * green or blue on the 0-255 scale and alpha is unchanged; apply the result with
	 * setColorFilter.
	 */
	public static ColorMatrixColorFilter createTintFilter(int red, int green, int blue) {
		ColorMatrix colorMatrix = new ColorMatrix(new float[]{1.0F, 0.0F, 0.0F, 0.0F, red, 0.0F, 1.0F, 0.0F, 0.0F, green, 0.0F, 0.0F, 1.0F, 0.0F, blue, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
		return new ColorMatrixColorFilter(colorMatrix);
	}

	/**
	 * Snapshots the current offscreen frame into backBitmap; copyBackToFront later paints it back
	 * as a background.
	 */
	public static void copyFrontToBack() {
		if (backCanvas != null && frontBitmap != null) {
			backCanvas.drawBitmap(frontBitmap, 0.0F, 0.0F, null);
		}
	}

	/**
	 * Read by drawWrappedText: mode 3 draws a shadow one pixel down and down-right, mode 6 a
	 * five-copy outline, and any other mode no outline.
	 */
	public static void setOutline(int mode, int color) {
		outlineMode = mode;
		outlineColor = color;
	}

	/**
	 * Sorts the two corners as fillRectColor does and widens a zero-size axis to 1 px before
	 * stroking.
	 */
	public static void drawRectOutline(int x1, int y1, int x2, int y2, int color) {
		int right = offsetX + x1;
		int otherX = offsetX + x2;
		int top = offsetY + y1;
		int otherY = offsetY + y2;
		int left;
		if (otherX < right) {
			left = otherX;
		} else {
			left = right;
			right = otherX;
		}
		int bottom;
		if (otherY < top) {
			bottom = top;
			top = otherY;
		} else {
			bottom = otherY;
		}
		// Keep at least one pixel in each direction
		if (left == right) {
			right = left + 1;
		}
		if (top == bottom) {
			bottom = top + 1;
		}
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setColor(colorTint | 0xffffff & color);
		frontCanvas.drawRect(left, top, right, bottom, drawPaint);
	}

	private static void drawTextLine(String text, int start, int length, int x, int y) {
		frontCanvas.drawText(text, start, start + length, x, y, textPaint);
	}

	public static void copyBackToFront() {
		if (frontCanvas != null && backBitmap != null) {
			frontCanvas.drawBitmap(backBitmap, 0.0F, 0.0F, null);
		}
	}

	/**
	 * Unlike fillRectColor this takes a width and height, and it draws nothing when either is zero
	 * or negative.
	 */
	public static void drawFilledRect(int x, int y, int width, int height, int color) {
		int drawX = offsetX + x;
		int drawY = offsetY + y;
		if (width > 0 && height > 0) {
			drawPaint.setStyle(Paint.Style.FILL);
			drawPaint.setColor(colorTint | 0xffffff & color);
			SpriteRenderer.fillRect(drawX, drawY, width, height);
		}
	}

	public static boolean isDrawing() {
		return drawing;
	}

	/**
	 * SRC_ATOP with half-alpha black darkens only the pixels a sprite already covers and leaves
	 * its transparent areas clear.
	 */
	public static ColorFilter createShadowFilter() {
		return new PorterDuffColorFilter(0x7f000000, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * lineSpacing is passed on as the wrap width maxWidth, and the static contentHeight is passed
	 * as the visible height.
	 */
	public final int drawTextLines(String text, int lineHeight, int lineSpacing, int maxLines, int x, int y, int color, int alignmentFlags) {
		return drawWrappedText(text, lineHeight, 0, lineSpacing, 0, maxLines, contentHeight, x, y, color, alignmentFlags);
	}

	// Draws text split at "%Q" markers and wrapped at maxWidth; returns the number of lines drawn.
	public final int drawWrappedText(String text, int lineHeight, int textStartY, int maxWidth, int textStartX, int maxLines, int contentHeight, int x, int y, int color, int alignmentFlags) {
		int lineCount = 0;
		if (text != null) {
		// Bit 0 of alignmentFlags centres each line within maxWidth.
		final boolean centered = (alignmentFlags & 1) != 0;
		int drawX = offsetX + x;
		int drawY = offsetY + y;
		int textDrawX = drawX + textOffsetX;
		// cursorY is the baseline of the current line.
		int cursorY = drawY + textOffsetY;
		int segmentOffset = 0;
		int segmentIndex = 0;
		int qPos;
		// Each pass takes the text from segmentOffset up to the next %Q or the end and shortens it
		// to what fits maxWidth. It then draws that piece and moves past it. The loop ends when no
		// %Q or wrap remains, or once maxLines passes have run.
		do {
			if (segmentIndex < 0) {
				qPos = text.indexOf("%Q", segmentOffset);
				int segmentEnd = qPos != -1 ? qPos : text.length();
				int fitEnd = SpriteRenderer.fitCharCount(text, segmentOffset, segmentEnd - segmentOffset, maxWidth);
				if (fitEnd >= 0) {
					qPos = segmentOffset + fitEnd - 2;
				}
                segmentOffset = qPos + 2;
			} else if (segmentIndex >= maxLines) {
					// Past maxLines the rest of the text is dropped by ending the loop.
					qPos = -1;
			} else {
				qPos = text.indexOf("%Q", segmentOffset);
				int segmentEnd = qPos != -1 ? qPos : text.length();
				int segmentLen = segmentEnd - segmentOffset;
				int fitEnd = SpriteRenderer.fitCharCount(text, segmentOffset, segmentLen, maxWidth);
				// On a wrap, qPos is set two before the break so that the shared segmentOffset =
				// qPos + 2 lands exactly on it, as it would for a real %Q. With segmentOffset 10
				// and fitEnd 7, qPos is 15 and the next line starts at 17.
				if (fitEnd >= 0) {
					segmentLen = fitEnd;
					qPos = segmentOffset + fitEnd - 2;
				}
				// Only lines whose baseline lies between one lineHeight above the top and two
				// lineHeights below contentHeight are painted and counted. cursorY advances for
				// skipped lines too, so later lines keep their positions.
				if (segmentLen > 0 && cursorY >= -lineHeight && cursorY < (lineHeight << 1) + contentHeight) {
					int drawLineX = textDrawX;
					if (centered) {
						// The centring shift is half the unused width: maxWidth 200 and a 120 px
						// line move it by 40.
						drawLineX += (maxWidth - measureTextWidth(text.substring(segmentOffset, segmentOffset + segmentLen))) >> 1;
					}
					++lineCount;
					if (outlineMode == 3) {
						textPaint.setColor(colorTint | outlineColor & 0xffffff);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX, cursorY + 1);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX + 1, cursorY + 1);
					} else if (outlineMode == 6) {
						textPaint.setColor(colorTint | outlineColor & 0xffffff);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX, cursorY - 1);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX - 1, cursorY);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX - 1, cursorY + 1);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX, cursorY + 1);
						SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX + 1, cursorY + 1);
					}
					// The fill colour is set after the outline passes because those passes reuse
					// textPaint.
					textPaint.setColor(colorTint | 0xffffff & color);
					SpriteRenderer.drawTextLine(text, segmentOffset, segmentLen, drawLineX, cursorY);
				}
				segmentOffset = qPos + 2;
				cursorY += lineHeight;
			}
			++segmentIndex;
		} while (qPos != -1);
		}
		return lineCount;
	}

	/**
	 * Returns null without locking when initialize has not built frontCanvas, or when lockCanvas
	 * fails or throws. On success it keeps the locked canvas for endDraw and sets drawing, so
	 * every non-null result must be followed by endDraw to unlock and post it.
	 */
	public final Canvas beginDraw(SurfaceHolder surfaceHolder) {
		boolean drawReady = frontCanvas != null;
		if (!drawReady) {
			return null;
		}
		this.surfaceHolder = surfaceHolder;
		lockedCanvas = null;
		try {
			lockedCanvas = this.surfaceHolder.lockCanvas(null);
		} catch (Exception e) {}
		if (lockedCanvas != null) {
			drawReady = true;
		} else {
			return null;
		}
		int canvasW = lockedCanvas.getWidth();
		int canvasH = lockedCanvas.getHeight();
		drawing = drawReady;
		screenCanvas = lockedCanvas;
		screenCanvas.clipRect(0, 0, canvasW, canvasH);
		return lockedCanvas;
	}

	/**
	 * Stages a rotation by angle degrees about (pivotX, pivotY). Bit 0x10000 makes drawSpriteEx
	 * rotate by rotationAngle, and 0x4000 makes it and drawSpriteRotated use this pivot instead of
	 * the sprite centre. Both bits stay set until resetSpriteState or resetState.
	 */
	public final void setRotation(float angle, float pivotX, float pivotY) {
		this.rotationAngle = angle;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.rotationMode = 2;
		this.transformFlags |= 65536;
		this.transformFlags |= 16384;
	}

	/**
	 * Stages a scale: 0x1000 makes drawSpriteEx scale the canvas and 0x2000 selects the stored
	 * pivot. The pivot fields are shared with setRotation, so the later call's pivot wins.
	 */
	public final void setScale(float scaleX, float scaleY, float pivotX, float pivotY) {
		this.transformScaleX = scaleX;
		this.transformScaleY = scaleY;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.transformFlags |= 4096;
		this.transformFlags |= 8192;
	}

	public final void initialize(int realWidth, int realHeight) {
		textPaint = new Paint();
		// The first text size reuses charWidth, which is 20 unless setFontSize has run.
		textPaint.setTextSize(charWidth);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
		textOffsetX = 0;
		textOffsetY = 0;
		srcRect = null;
		dstRect = null;
		rectF = null;
		srcRect = new Rect();
		dstRect = new Rect();
		rectF = new RectF();
		drawPaint = new Paint();
		drawPaint.setARGB(255, 255, 255, 255);
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);
		colorTint = 0xff000000;
		textPaint.getTextBounds("A", 0, "A".length(), srcRect);
		textPaint.getTextBounds("測", 0, "測".length(), srcRect);
		offsetX = 0;
		offsetY = 0;
		letterboxX = 0;
		letterboxY = 0;
		drawing = false;
		SpriteRenderer.realWidth = realWidth;
		SpriteRenderer.realHeight = realHeight;
		Log.d(logTag, "real wh:" + SpriteRenderer.realWidth + "," + SpriteRenderer.realHeight);
		// With scaleToFit the logical canvas is fixed at 800x480. letterboxX and letterboxY centre
		// it on a larger screen, so 1280x720 gives 240 and 120, while an axis below 800 or 480
		// keeps 0.
		if (scaleToFit) {
			if (letterboxEnabled) {
				if (SpriteRenderer.realWidth >= 800) {
					letterboxX = (SpriteRenderer.realWidth - 800) / 2;
				}
				if (SpriteRenderer.realHeight >= 480) {
					letterboxY = (SpriteRenderer.realHeight - 480) / 2;
				}
			}
			// Only the parameters change here; the static realWidth and realHeight keep the
			// physical size for endDraw and resetViewport.
			realWidth = 800;
			realHeight = 480;
		}
		SpriteRenderer.virtualWidth = realWidth;
		SpriteRenderer.virtualHeight = realHeight;
		x = 0;
		y = 0;
		z = 0;
		viewportX = 0;
		viewportY = 0;
		viewportWidth = 0;
		viewportRight = 0;
		viewportBottom = 0;
		// Bitmaps and canvases are created only while null, so a later call with another size
		// keeps the first buffers.
		if (SpriteRenderer.frontBitmap == null) {
			frontBitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
		}
		if (backBitmap == null) {
			backBitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
		}
		if (frontCanvas == null) {
			frontCanvas = new Canvas(frontBitmap);
		}
		if (backCanvas == null) {
			backCanvas = new Canvas(backBitmap);
		}
	}

	/**
	 * Draws the whole image at its own size through drawSpriteEx, so any staged transformFlags
	 * still apply.
	 */
	public final void drawSprite(DecodedImage decodedImage, int drawX, int drawY) {
		if (decodedImage != null) {
			drawSpriteEx(decodedImage, 0, 0, decodedImage.getWidth(), decodedImage.getHeight(), drawX, drawY, 0);
		}
	}

	/**
	 * Draws the top-left width x height of the image with no offsetX/offsetY and no culling, and a
	 * negative angle becomes 0. The pivot is the stored point when 0x4000 is set, since the
	 * expression reduces to pivotX and pivotY; otherwise it is the destination centre.
	 */
	public final void drawSpriteRotated(DecodedImage decodedImage, int width, int height, int x, int y, float angle) {
		if (decodedImage != null) {
			frontCanvas.save();
			srcRect.set(0, 0, width + 0, height + 0);
			dstRect.set(x, y, x + width, y + height);
			if (angle < 0.0F) angle = 0F;
			if ((transformFlags & 0x4000) != 0) {
                float fx = x + (pivotX - x);
                float fy = y + (pivotY - y);
				frontCanvas.rotate(angle, fx, fy);
			} else {
				int px = x + width / 2;
				int py = y + height / 2;
				frontCanvas.rotate(angle, px, py);
			}
			frontCanvas.drawBitmap(decodedImage.bitmap, srcRect, dstRect, drawPaint);
			frontCanvas.restore();
		}
	}

	/**
	 * Draws frame index of a horizontal strip as drawSpriteFrame does, but unscaled and subject to
	 * transformFlags.
	 */
	public final void drawSpriteColumn(DecodedImage decodedImage, int index, int frameWidth, int frameHeight, int x, int y) {
		if (decodedImage != null) {
			drawSpriteEx(decodedImage, index * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
		}
	}

	public final void drawSpriteCell(DecodedImage decodedImage, int srcX, int srcY, int srcWidth, int srcHeight, int x, int y) {
		if (decodedImage != null) {
			drawSpriteEx(decodedImage, srcX, srcY, srcWidth, srcHeight, x, y, 0);
		}
	}

	/**
	 * Applies the offset, skips sprites wholly off the virtual screen and clamps the source
	 * rectangle into the image. It then applies the staged and extra transform bits about a pivot
	 * inside one save/restore.
	 */
	public final void drawSpriteEx(DecodedImage decodedImage, int srcX, int srcY, int width, int height, int x, int y, int extraTransformFlags) {
		if (decodedImage != null) {
			int drawX = offsetX + x;
			int drawY = offsetY + y;
			if (drawX + width <= 0) {
				return;
			}
			if (drawY + height <= 0) {
				return;
			}
			if (drawX >= virtualWidth | drawY >= virtualHeight) {
				return;
			}
			int imageWidth = decodedImage.getWidth();
			int imageHeight = decodedImage.getHeight();
			if (srcX < 0) {
				srcX = 0;
			}
			if (srcY < 0) {
				srcY = 0;
			}
			// Trims a source that runs past the right edge: srcX 50 with width 40 in a 64-wide
			// image cuts width to 14.
			if (srcX + width - imageWidth > 0) {
				width -= srcX + width - imageWidth;
				if (width <= 0) {
					width = 0;
				}
			}
			if (srcY + height - imageHeight > 0) {
				height -= srcY + height - imageHeight;
				if (height <= 0) {
					height = 0;
				}
			}
			// These clamps pull srcX and srcY back so the rectangle ends inside the image; after
			// the trim above, srcX stays 50 in that example.
			if (srcX + width >= imageWidth) {
				srcX = imageWidth - width;
			}
			if (srcY + height >= imageHeight) {
				srcY = imageHeight - height;
			}
			if (srcX < 0) {
				srcX = 0;
			}
			if (srcY < 0) {
				srcY = 0;
			}
			if (width > imageWidth) {
				width = imageWidth;
			}
			if (height > imageHeight) {
				height = imageHeight;
			}
			srcRect.set(srcX, srcY, srcX + width, srcY + height);
			int finalTransformFlags = transformFlags | extraTransformFlags;
            int pivotX;
            int pivotY;
			// Either pivot bit selects the stored pivot, an absolute canvas point with no offset;
			// otherwise the pivot is the destination centre.
			if ((finalTransformFlags & 0x2000) != 0 || (finalTransformFlags & 0x4000) != 0) {
				pivotX = (int) this.pivotX;
				pivotY = (int) this.pivotY;
			} else {
				pivotX = drawX + width / 2;
				pivotY = drawY + height / 2;
			}
			int finalRotationAngle = 0;
			if ((finalTransformFlags & 0x10000) != 0) {
				finalRotationAngle = (int) rotationAngle;
			} else {
				// The switch compares the whole flag word, so a quarter turn applies only when its
				// bit is the only one set. For example, 0x20000 alone gives 90 degrees, and the
				// case then adds 0x10000 so the rotate step below runs.
				switch (finalTransformFlags) {
				case 131072:
					finalRotationAngle = 90;
					finalTransformFlags = finalTransformFlags | 65536;
					break;
				case 262144:
					finalRotationAngle = 180;
					finalTransformFlags = finalTransformFlags | 65536;
					break;
				case 524288:
					finalRotationAngle = 270;
					finalTransformFlags = finalTransformFlags | 65536;
					break;
				}
			}
			dstRect.set(drawX, drawY, drawX + width, drawY + height);
			// With no bits set the draw skips save and restore.
			if (finalTransformFlags == 0) {
				frontCanvas.drawBitmap(decodedImage.bitmap, srcRect, dstRect, drawPaint);
			} else {
				int left = -width;
				frontCanvas.save();
				if ((finalTransformFlags & 0x1000) != 0) {
					frontCanvas.scale(transformScaleX, transformScaleY, pivotX, pivotY);
				}
				if ((finalTransformFlags & 0x10000) != 0) {
					frontCanvas.rotate(finalRotationAngle, pivotX, pivotY);
				}
				// scale(-1,1) mirrors about x=0, so the destination moves to -drawX-width..-drawX,
				// which maps back onto drawX..drawX+width. For example, drawX 100 and width 32
				// give -132..-100. The mirror acts inside the already scaled and rotated space.
				if ((finalTransformFlags & 1) != 0) {
					left -= drawX;
					dstRect.set(left, drawY, left + width, drawY + height);
					frontCanvas.scale(-1.0F, 1.0F);
				}
				frontCanvas.drawBitmap(decodedImage.bitmap, srcRect, dstRect, drawPaint);
				frontCanvas.restore();
			}
		}
	}

	/**
	 * Counts the lines drawWrappedText would produce at a fixed wrap width of 220 px with no line
	 * limit. The else branch keeps fitEnd non-negative, so every pass counts one line.
	 */
	public final int countSegments(String string) {
		int count = 0;
		if (string != null) {
			int offset = 0;
			int qPos;
			do {
				qPos = string.indexOf("%Q", offset);
				int segmentLen = (qPos != -1 ? qPos : string.length()) - offset;
				int fitEnd = fitCharCount(string, offset, segmentLen, 220);
				if (fitEnd >= 0) {
					qPos = offset + fitEnd - 2;
				} else {
					fitEnd = segmentLen;
				}
				if (fitEnd >= 0) {
					offset = qPos + 2;
					++count;
				}
			} while (qPos != -1);
		}
		return count;
	}

	/**
	 * flipFlags are ORed onto transformFlags, so 1 draws the frame mirrored.
	 */
	public final void drawSpriteFlipped(DecodedImage decodedImage, int index, int frameWidth, int frameHeight, int x, int y, int flipFlags) {
		if (decodedImage != null) {
			drawSpriteEx(decodedImage, index * frameWidth, 0, frameWidth, frameHeight, x, y, flipFlags);
		}
	}

	/**
	 * Does nothing unless beginDraw locked a canvas. It copies the contentWidth x contentHeight
	 * area of frontBitmap to the screen: with scaleToFit into a rectangle of the physical size (at
	 * most 800x480 at the letterbox offset when letterboxEnabled), otherwise 1:1. It then posts
	 * the surface and clears drawing.
	 */
	public final void endDraw() {
		boolean ready = frontCanvas != null;
		if (!ready) {
			return;
		}
		ready = lockedCanvas != null;
		if (!ready) {
			return;
		}
		srcRect.set(0, 0, contentWidth, contentHeight);
		if (scaleToFit) {
			int right = realWidth;
			int bottom = realHeight;
			if (letterboxEnabled) {
				if (right >= 800) {
					right = 800;
				}
				if (bottom >= 480) {
					bottom = 480;
				}
			}
			dstRect.set(letterboxX, letterboxY, right + letterboxX, bottom + letterboxY);
		} else {
			dstRect.set(0, 0, contentWidth, contentHeight);
		}
		if (frontBitmap != null) {
			screenCanvas.drawBitmap(SpriteRenderer.frontBitmap, srcRect, dstRect, null);
		}
		surfaceHolder.unlockCanvasAndPost(lockedCanvas);
		lockedCanvas = null;
		drawing = false;
	}

	/**
	 * Sets the 800x480 content size that endDraw copies from. With scaleToFit it also sets the
	 * content-to-screen ratios from the realWidth and realHeight stored by initialize, so 800/1280
	 * gives scaleX 0.625.
	 */
	public final void resetViewport() {
		offsetX = 0;
		offsetY = 0;
		SpriteRenderer.contentWidth = 800;
		SpriteRenderer.contentHeight = 480;
		if (scaleToFit) {
			scaleX = (float) SpriteRenderer.contentWidth / (float) SpriteRenderer.realWidth;
			scaleY = (float) SpriteRenderer.contentHeight / (float) SpriteRenderer.realHeight;
		}
		x = 0;
		y = 0;
		z = SpriteRenderer.virtualWidth;
		viewportX = 0;
		viewportY = 0;
		viewportWidth = 480;
		viewportRight = SpriteRenderer.virtualWidth;
		viewportBottom = SpriteRenderer.virtualHeight - 480;
	}

	public final void resetSpriteState() {
		spriteX = 0;
		spriteY = 0;
		spriteRotation = 0.0f;
		transformFlags = 0;
	}

	/**
	 * Clears staged transforms and restores full alpha in colorTint and both paints; unlike
	 * resetSpriteState it needs the paints that initialize creates.
	 */
	public final void resetState() {
		transformFlags = 0;
		colorTint = 0xff000000;
		textPaint.setAlpha(255);
		drawPaint.setAlpha(255);
	}
}
