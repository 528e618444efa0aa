/*
 * Assembles a request's parameters once the advertising ID lookup completes, then hands them to
 * the RequestReadyCallback. The client's shared device fields come first, followed by the call's
 * own fields, upload streams, account credentials, stored cookies and the advertising ID, in that
 * order.
 */
package com.pelverix.android;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * @brief A callback that builds an HTTP request once the advertising ID is fetched
 *
 */
final class RequestBuilder implements AdvertisingIdFetcher.AdvertisingIdCallback {
	final WebServiceClient owner;	

	/**
	 * Raw maps, read below as String-to-String, String-to-InputStream and String-to-File entries;
	 * the unchecked casts assume callers fill them that way.
	 */
	private final Map params;
	private final Map streams;
	private final Map files;
	private final WebServiceClient.RequestReadyCallback callback;

	RequestBuilder(WebServiceClient owner,
			Map params,
			Map streams, // Fields to upload as streams to the server
			WebServiceClient.RequestReadyCallback callback) {
		this.owner = owner;
		this.params = params;
		this.streams = streams;
		this.files = null;
		this.callback = callback;
	}

	@Override
	public void onAdvertisingIdFetched(final String advertisingId) {
		// Starts from a copy of the client's shared device fields, such as productKey and
		// deviceApiLevel.
		com.loopj.android.http.RequestParams request = new com.loopj.android.http.RequestParams(this.owner.params);

		if(params != null) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, String>> entrySet = params.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				request.put(entry.getKey(), entry.getValue());
			}
		}

		if(streams != null) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, InputStream>> entrySet = streams.entrySet();
			for (Map.Entry<String, InputStream> entry : entrySet) {
				request.put(entry.getKey(), entry.getValue());
			}
		}

		if(files != null) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, File>> entrySet = files.entrySet();
			for (Map.Entry<String, File> entry : entrySet) {
				try {
					request.put(entry.getKey(), entry.getValue());
				} catch (FileNotFoundException e) {
					NpLog.error("File not found during http request build: " + e);
				}
			}
		}

		// Account credentials are added after the caller's own fields whenever the account manager
		// exists.
		if (AccountManager.getInstance() != null) {
			@SuppressWarnings("unchecked")
			Map<String,String> parametersForRequest = AccountManager.getInstance().getRequestCredentials();
			for (Map.Entry<String, String> entry : parametersForRequest.entrySet()) {
				request.put(entry.getKey(), entry.getValue());
			}
		}

		// Cookies are read only when the profile manager and its preferences exist, and are left
		// out when the stored text is null or empty.
		if (ProfileManager.getInstance() != null && ProfileManager.getInstance().preferences != null) {
			String storedCookies = LocalUserPrefs.getCookies();
			if(!TextUtils.isEmpty(storedCookies)){
				request.put("cookies", storedCookies);
			}
		}
		
		// Append advertising ID if it exists
		if (false == TextUtils.isEmpty(advertisingId)) {
			request.put("gpsAdId", advertisingId);
		}
		
		callback.onRequestReady(request);
	}

	
}
