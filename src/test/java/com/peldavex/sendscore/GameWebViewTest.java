/*
 * Checks GameWebView's cookie cache and back handling on the game_webview of the main layout.
 * Tests take the WebViewClient that GameWebView installed from the view's shadow and call its page
 * callbacks directly instead of loading pages, set cookies through CookieManager, and read them
 * through the static getCookieValue. Cookies are read after onPageFinished, or after a back press,
 * for the page then shown.
 */
package com.peldavex.sendscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrevan.BikeStrike.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {
	private static final String PAGE = "http://games.example/login";
	private static final String NEXT_PAGE = "http://games.example/play";

	private GameWebView gameWebView;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.main);
		gameWebView = new GameWebView(activity);
		webView = activity.findViewById(R.id.game_webview);
		// The client GameWebView set on the view, taken from its shadow.
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void loadedPageCachesItsCookiesForLookup() {
		CookieManager.getInstance().setCookie(PAGE, "a=1");
		// A quoted value with a space comes back without its quotes.
		CookieManager.getInstance().setCookie(PAGE, "b=\"x y\"");
		// Cookies set before the page finishes are cached by this callback.
		client.onPageFinished(webView, PAGE);

		assertEquals("1", GameWebView.getCookieValue("a"));
		assertEquals("x y", GameWebView.getCookieValue("b"));
	}

	@Test
	public void cookieLookupMatchesWholeNamesOnly() {
		CookieManager.getInstance().setCookie(PAGE, "xa=7");
		CookieManager.getInstance().setCookie(PAGE, "a=1");
		CookieManager.getInstance().setCookie(PAGE, "b=zz");
		client.onPageFinished(webView, PAGE);

		// a also ends the name xa, and zz is only a value with no equals sign after it.
		assertEquals("1", GameWebView.getCookieValue("a"));
		assertNull(GameWebView.getCookieValue("zz"));
	}

	@Test
	public void backGoesThroughHistoryThenRefreshesCookiesOfCurrentPage() {
		// Two pages of history, ending on NEXT_PAGE; its cookie is set after the page started, so
		// only a later refresh can find it.
		shadowOf(webView).pushEntryToHistory(PAGE);
		shadowOf(webView).pushEntryToHistory(NEXT_PAGE);
		client.onPageStarted(webView, NEXT_PAGE, null);
		CookieManager.getInstance().setCookie(NEXT_PAGE, "sid=42");

		// The first back press goes back once and returns true; the second returns false.
		assertTrue(gameWebView.handleBackPress());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(gameWebView.handleBackPress());
		// The value is found once back handling has refreshed the cookies.
		assertEquals("42", GameWebView.getCookieValue("sid"));
	}
}
