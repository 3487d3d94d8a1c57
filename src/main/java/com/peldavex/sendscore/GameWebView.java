package com.peldavex.sendscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrevan.BikeStrike.R;

/**
 * Hosts the game page in the layout's web view and caches its cookie string for lookups.
 */
public final class GameWebView {
	private WebView webView;
	private ProgressDialog progressDialog;

	Activity activity;

	private static String cookieCache;

	private static boolean gameLoaded = false;
	static boolean gameRunning = false;

	private Handler handler = new Handler();

	static boolean firstLoad = true;

	static String currentUrl;

	public GameWebView(Activity activity) {
		// The flags are static and shared by every instance, so each new view resets them.
		firstLoad = true;

		this.activity = activity;
		GameWebView.gameLoaded = false;
		gameRunning = false;

		this.webView = (WebView) activity.findViewById(R.id.game_webview);

		this.webView.clearHistory();
		this.webView.clearCache(true);

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new PageLoadWebViewClient(this));
		this.webView.setWebChromeClient(new ProgressWebChromeClient(this));
		this.webView.setOnTouchListener(new FocusOnTouchListener(this));

		// Page script reaches this object through the global name "jsi".
		this.webView.addJavascriptInterface(new ScriptInterface(this), "jsi");

		// Starts hidden and disabled until the game is shown.
		this.webView.setVisibility(View.GONE);
		this.webView.setEnabled(false);
	}

	/**
	 * Returns null when no cookie is cached or the name is absent. Quotes become spaces and are
	 * trimmed, so with the cache a=1; b="x y" and the name b, the result is x y.
	 */
	public static String getCookieValue(String name) {
		String value = null;
		String cookieStr = cookieCache;
		if (cookieStr != null && cookieStr.length() > 0) {
			int pos = ("; " + cookieStr).indexOf("; " + name + "=");
			if (pos != -1) {
				pos = cookieStr.indexOf("=", pos) + 1;
				int end = cookieStr.indexOf(";", pos);
				if (end == -1)
					end = cookieStr.length();
				value = cookieStr.substring(pos, end);
				value = value.replace('\"', ' ');
				value = value.trim();
			}
		}
		return value;
	}

	final void showErrorDialog(String message) {
		new AlertDialog.Builder(activity).setTitle("Error").setMessage(message)
				.setPositiveButton("OK", new ErrorOkClickListener(this)).show();
	}

	/**
	 * Also refreshes the cache that getCookieValue reads.
	 */
	static String fetchCookie(String url) {
		String cookieStr = CookieManager.getInstance().getCookie(url);
		// Only the length is logged; the cookie may carry session data.
		Log.i("SpExSangoSP", "cookie str:" + (cookieStr != null ? "<" + cookieStr.length() + " chars>" : null));
		cookieCache = cookieStr;

		return cookieStr;
	}

	public final boolean handleBackPress() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		// With no page history left, the cookie cache is refreshed before returning false so the
		// caller can handle the back press.
		fetchCookie(currentUrl);
		return false;
	}

	public final void reset() {
		GameWebView.gameRunning = false;
		GameWebView.gameLoaded = false;

		webView.setVisibility(View.GONE);
		webView.setEnabled(false);
	}

	public final void showProgress(String msg) {
		// Never stacks a second progress dialog over one that is already showing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(activity, "", msg, true);
		}
	}

	public final void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Follows the page loads: remembers the page being loaded, refreshes the cookie cache when it
	 * has loaded and reports a load error.
	 */
	static final class PageLoadWebViewClient extends WebViewClient {
		final GameWebView owner;

		PageLoadWebViewClient(GameWebView owner) {
			this.owner = owner;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			currentUrl = url;
			owner.showProgress("Loading...");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			fetchCookie(url);
			firstLoad = false;
			gameLoaded = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			owner.hideProgress();
			owner.showErrorDialog(description);
		}
	}

	/**
	 * Closes the progress dialog once the page has loaded fully.
	 */
	static final class ProgressWebChromeClient extends WebChromeClient {
		final GameWebView owner;

		ProgressWebChromeClient(GameWebView owner) {
			this.owner = owner;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100) {
				owner.hideProgress();
			}
		}
	}

	/**
	 * A touch gives the view the focus, so that page inputs get the keyboard; the touch itself is
	 * left to the page.
	 */
	static final class FocusOnTouchListener implements View.OnTouchListener {
		final GameWebView owner;

		FocusOnTouchListener(GameWebView owner) {
			this.owner = owner;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			return false;
		}
	}

	/**
	 * The page script's "jsi": it tells whether its game runs. Script calls arrive off the UI
	 * thread, so the view is hidden through the handler.
	 */
	static final class ScriptInterface {
		final GameWebView owner;

		ScriptInterface(GameWebView owner) {
			this.owner = owner;
		}

		@JavascriptInterface
		public void setGameRunning(boolean running) {
			gameRunning = running;
			if (!running) {
				owner.handler.post(new Runnable() {
					@Override
					public void run() {
						owner.reset();
					}
				});
			}
		}
	}

	/**
	 * OK on the error dialog: the page could not load, so the view is hidden.
	 */
	static final class ErrorOkClickListener implements DialogInterface.OnClickListener {
		final GameWebView owner;

		ErrorOkClickListener(GameWebView owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			owner.reset();
		}
	}
}
