/*
 * Shares game services and colour tables through static fields, and reads localized strings from
 * packed message assets. setup copies the renderer, sprite cache, timer, engine, script runner and
 * locale helper into statics, so the last call's objects are what every user sees, and it resets
 * this instance's colour indexes and texts. loadMessage depends only on the locale flag and the
 * asset context. It opens the chosen message file twice, first for the offset table and then to
 * skip to one string.
 */
package com.dalrevan.BikeStrike;

import com.peldavex.FrameTimer;
import com.peldavex.LocaleHelper;
import com.peldavex.SpriteEngine;
import com.peldavex.SpriteRenderer;
import java.io.InputStream;

final class GameResources {
	static SpriteCache spriteCache;
	static SpriteRenderer graphics;
	static FrameTimer frameTimer;
	static SpriteEngine reader;
	static ScriptRunner scriptRunner;
	static LocaleHelper language;
	static StringBuffer textBuffer = new StringBuffer();

	int backgroundColor;
	String pendingText;
	int primaryIndex;
	int secondaryIndex;
	String errorText;

	final int baseSize = 20;
	final int lineHeight = 52;
	final int maxWidth = 120;
	final int[] jumpSpeeds = new int[] { -24, 6 };
	/**
	 * Sized two in the constructor, like frames, delays and riderStates, so indexes must be 0 or
	 * 1.
	 */
	int[] counts;
	int[] frames;
	int[] delays;
	RiderAnimState[] riderStates;

	static int[] primaryColors;
	static int[] secondaryColors;
	static int currentMode;
	static int[][] colorShifts;

	static {
		// 17 slots, indexes 0 to 16; slots not assigned below stay 0.
		int[] primaryColorsLocal = new int[17];

		primaryColorsLocal[0] = 15786496;
		primaryColorsLocal[2] = 15728640;
		primaryColorsLocal[3] = 15790320;
		primaryColorsLocal[4] = 15790320;
		primaryColorsLocal[6] = 16777215;
		// Packs three 8-bit parts with the first in the top byte: (255<<8|216)<<8|0 = 16766976.
		primaryColorsLocal[11] = ((255 << 8 | 216) << 8 | 0);
		primaryColorsLocal[12] = ((255 << 8 | 245) << 8 | 0);
		primaryColorsLocal[13] = ((156 << 8 | 226) << 8 | 255);
		primaryColorsLocal[14] = ((177 << 8 | 255) << 8 | 86);
		primaryColorsLocal[15] = ((180 << 8 | 240) << 8 | 120);
		primaryColors = primaryColorsLocal;

		int[] secondaryColorsLocal = new int[17];

		secondaryColorsLocal[0] = 13401088;
		secondaryColorsLocal[3] = 820480;
		secondaryColorsLocal[4] = 1776;
		secondaryColorsLocal[5] = 13369344;
		secondaryColorsLocal[6] = 8355711;
		secondaryColorsLocal[11] = ((210 << 8 | 0) << 8 | 0);
		secondaryColorsLocal[12] = ((143 << 8 | 47) << 8 | 47);
		secondaryColorsLocal[13] = ((0 << 8 | 94) << 8 | 174);
		secondaryColorsLocal[14] = ((31 << 8 | 100) << 8 | 0);
		secondaryColorsLocal[15] = ((210 << 8 | 0) << 8 | 0);
		secondaryColors = secondaryColorsLocal;

		currentMode = 0;
		colorShifts = (new int[][] { { 100, 100, 100 }, { 50, 50, 50 }, { 200, -100, -100 }, { -40, -40, 100 }, { 50, 50, 50 } });
	}

	GameResources() {
		this.counts = new int[2];
		this.frames = new int[2];
		this.delays = new int[2];
		this.riderStates = new RiderAnimState[2];
	}

	// Messages are stored 128 per file; each file begins with a count and a table of offsets.
	static String loadMessage(int messageId) {
		String baseDir = "";

		try {
			if (!(LocaleHelper.isChinese == 0)) {
				if (LocaleHelper.isChinese == 1) {
					baseDir = "tc";
				}
			} else {
				baseDir = "en";
			}
			// Each block of 128 ids shares a file chosen by messageId >> 7, so id 130 opens
			// msg2.bin.
			InputStream indexStream = DalrevanPerspective.context.getAssets()
					.open(baseDir + "/" + "msg" + ((messageId >> 7) + 1) + ".bin");
			byte[] lenBuf = new byte[2];
			SpriteEngine.readFully(indexStream, lenBuf);

			// The header is a 16-bit count, then one 16-bit offset per string, counted from the
			// header's end.
			short totalStrings = SpriteEngine.readShort(lenBuf, 0);
			short[] offsets = new short[totalStrings];
			int offsetTableSize = totalStrings * 2;
			byte[] offsetBuf = new byte[offsetTableSize];
			SpriteEngine.readFully(indexStream, offsetBuf);

			for (int i = 0; i < totalStrings; ++i) {
				offsets[i] = SpriteEngine.readShort(offsetBuf, i * 2);
			}
			indexStream.close();

			// The fresh stream starts at byte zero, which the absolute skip below relies on.
			indexStream = DalrevanPerspective.context.getAssets()
					.open(baseDir + "/" + "msg" + ((messageId >> 7) + 1) + ".bin");
			int localIdx = messageId & 127;
			int headerSize = 2 + totalStrings * 2;
			// For id 130 in a file of 10 strings, localIdx is 2 and the header is 22 bytes, so the
			// skip is 22 + offsets[2].
			int skip = (short) headerSize + offsets[localIdx];
			SpriteEngine.skipFully(indexStream, skip);

			// The length is the gap to the next offset, so localIdx + 1 must be below the count;
			// otherwise this throws and the method returns null.
			byte[] strData = new byte[offsets[(localIdx + 1)] - offsets[localIdx]];
			SpriteEngine.readFully(indexStream, strData);
			indexStream.close();

			return SpriteEngine.decodeModifiedUtf8(strData);
		} catch (Exception e) {
		}
		return null;
	}

	final void setup(SpriteRenderer renderer, SpriteCache cache, FrameTimer timer, SpriteEngine engine,
			ScriptRunner runner, LocaleHelper locale) {
		graphics = renderer;
		spriteCache = cache;
		frameTimer = timer;
		reader = engine;
		scriptRunner = runner;
		language = locale;
		primaryIndex = 3;
		secondaryIndex = 3;
		backgroundColor = 16777216;
		pendingText = null;
		errorText = null;
	}
}
