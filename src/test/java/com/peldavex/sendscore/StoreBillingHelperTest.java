/*
 * Tests StoreBillingHelper with a fresh SpriteEngine on a bare activity. startHelper inits a
 * helper as the game does and idles the main looper so the billing library's posted answers run.
 * Record counts written by one helper are read back by a new one from game_save_file; a save whose
 * checksum fails is ignored; a price query fails with no carrier server.
 */
package com.peldavex.sendscore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peldavex.SpriteEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingHelperTest {
	private Activity activity;
	private SpriteEngine engine;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		engine = new SpriteEngine();
		engine.init(activity);
	}

	/** As the game starts it: init, then the billing library's posted answers. */
	private StoreBillingHelper startHelper() {
		StoreBillingHelper helper = new StoreBillingHelper();
		helper.init("YOUR_GAME_ID", engine, activity);
		shadowOf(Looper.getMainLooper()).idle();
		return helper;
	}

	@Test
	public void recordsPersistInSaveFileForNewHelper() {
		StoreBillingHelper helper = startHelper();
		helper.incrementRecord(212);
		helper.incrementRecord(212);
		helper.incrementRecord(301);

		StoreBillingHelper reloaded = startHelper();
		// 212 was raised twice and 301 once; 7 never had a record and reads 0.
		assertEquals(2, reloaded.getRecordValue(212));
		assertEquals(1, reloaded.getRecordValue(301));
		assertEquals(0, reloaded.getRecordValue(7));
	}

	@Test
	public void saveFileFailingItsChecksumIsIgnored() {
		// One record, 212 = 5, under a checksum that does not match the payload.
		byte[] payload = new byte[8192];
		// 12345 stands where the checksum is read and does not match the payload; the record count
		// is at 8, then record 212 and its value 5.
		SpriteEngine.writeInt(12345, payload, 0);
		SpriteEngine.writeInt(1, payload, 8);
		SpriteEngine.writeInt(212, payload, 12);
		SpriteEngine.writeInt(5, payload, 16);
		byte[] packed = new byte[8192];
		// Packed as the helper's save file is, then written in full under the name the helper
		// reads.
		SpriteEngine.packRle(payload, packed);
		SpriteEngine.initFile("game_save_file");
		SpriteEngine.saveToFile(packed, packed.length);

		// Accepted, the save would give 5; the failed checksum leaves 0.
		assertEquals(0, startHelper().getRecordValue(212));
	}

	@Test
	public void queryPriceWithoutCarrierServerFails() {
		// The exact failure text returned for item 5.
		assertEquals("Fail:Can't get op", startHelper().queryPrice(5));
	}
}
