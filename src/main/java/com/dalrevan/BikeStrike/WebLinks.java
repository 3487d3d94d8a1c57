/*
 * Keeps static URL and device-identity strings for a carrier authentication service, per-instance
 * connection counters, and a way to open web pages. openUrl wraps a URL in a VIEW intent and
 * passes it to BikeStrike.instance.launchIntent, so that instance must be set before any call.
 */
package com.dalrevan.BikeStrike;

import android.content.Intent;
import android.net.Uri;

public final class WebLinks {
	final String authBaseUrl = "http://172.24.128.36:8080/";
	final String authHost = "carrier-wap.gamesite.example";
	/**
	 * The path ends in an open query parameter and each fragment below starts with &, so they are
	 * shaped to be joined with values in between.
	 */
	final String authPath = "api/auth/api_auth_android_carrier.jsp?javagame_content_id=";
	final String simParam = "&sim=";
	final String imeiParam = "&imei=";
	final String imsiParam = "&imsi=";
	final String authCodeParam = "&authcode=";
	public static String simNumber;
	public static String imeiValue;
	public static String imsiValue;
	public static String authCodeValue;
	public static String contentId;
	public static int refreshInterval;
	public static String licenseKey;
	public static String deviceToken;
	public static String sessionId;
	public static String lastResult;
	public static String errorMessage;
	public static boolean licensed;
	public static int errorCode;
	public static String pendingUrl = "";
	boolean connected;
	boolean busy;
	int attemptCount;
	int successCount;
	int failCount;
	int pendingCount;
	int modeIndex;
	byte flags;
	static int timeoutSeconds;
	static String queryUrl;
	static String siteUrl;
	static String mainPageUrl;
	static String gameUrlPrefix;
	static String uidApiUrl;

	static {
		// Every static string gets a non-null start value here, so concatenating them never
		// inserts the text null.
		timeoutSeconds = 90;
		queryUrl = "http://wms.partner.example/WTXM/CP_API/query_useage_for_ap";
		siteUrl = "http://wap.gamesite.example";
		mainPageUrl = "http://carrier-wap.gamesite.example/a_main.jsp";
		gameUrlPrefix = "http://carrier-wap.gamesite.example/a_game_00.jsp?javagame_content_id=";
		uidApiUrl = "http://wap.gamesite-tw.example/api_getuid.jsp";

		refreshInterval = 900;

		errorCode = 0;
		licensed = false;

		lastResult = "";
		simNumber = "";
		imeiValue = "";
		imsiValue = "";
		authCodeValue = "";
		contentId = "";
		errorMessage = "";
		licenseKey = "";
		deviceToken = "";
		sessionId = "";
		pendingUrl = "";
	}

	public WebLinks() {
		this.connected = false;
		this.busy = false;
		this.attemptCount = 0;
		this.successCount = 0;
		this.failCount = 0;
		this.pendingCount = 0;
		this.modeIndex = 0;
		this.flags = 0;
	}

	public static void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		BikeStrike.instance.launchIntent(intent);
	}
}
