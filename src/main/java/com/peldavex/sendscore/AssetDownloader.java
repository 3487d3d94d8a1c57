/*
 * init fixes a static folder, after which hasAsset, sizeOf and loadAsset resolve names inside it.
 */
package com.peldavex.sendscore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Local store of downloaded asset files, in a folder named after the game id under the app's
 * files folder. Nothing downloads into it here; SpriteEngine asks it before the APK assets.
 */
public final class AssetDownloader {
	/**
	 * Because it is static, the folder set by any instance's init is used by every call, including
	 * the static methods.
	 */
	private static File assetDir;

	public final void init(Context context, String gameId) {
		assetDir = new File(context.getFilesDir(), gameId);
	}

	public final boolean hasAsset(String name) {
		return assetDir != null && new File(assetDir, name).isFile();
	}

	public static int sizeOf(String name) {
		// File.length is 0 for a missing file, so a missing asset reports size 0.
		return (int) new File(assetDir, name).length();
	}

	/**
	 * Returns the first size bytes of the file, or null if it cannot be read.
	 */
	public static byte[] loadAsset(String name, int size) {
		byte[] data = new byte[size];
		try (FileInputStream in = new FileInputStream(new File(assetDir, name))) {
			int total = 0;
			// read may return fewer bytes than asked for, so the loop continues until size bytes
			// are in or the stream ends; a short file leaves the rest of the array zero.
			for (int count; total < size && (count = in.read(data, total, size - total)) > 0; total += count) ;
		} catch (IOException e) {
			return null;
		}
		return data;
	}
}
