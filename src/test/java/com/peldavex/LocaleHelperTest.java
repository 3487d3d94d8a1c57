/*
 * Checks that LocaleHelper.detectLocale sets the static isChinese from the device locale, which
 * each test sets through a Robolectric qualifier: 1 for Traditional Chinese as in Taiwan, 0 for US
 * English. Each test first sets the opposite value, so passing proves detection wrote it.
 */
package com.peldavex;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    private static int detect() {
        // The context is set first because detection reads the locale through it.
        LocaleHelper.setContext(RuntimeEnvironment.getApplication());
        LocaleHelper.detectLocale();
        return LocaleHelper.isChinese;
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void traditionalChineseDeviceReadsTheTcFiles() {
        LocaleHelper.isChinese = 0;
        assertEquals(1, detect());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void otherLanguagesReadTheEnFiles() {
        LocaleHelper.isChinese = 1;
        assertEquals(0, detect());
    }
}
