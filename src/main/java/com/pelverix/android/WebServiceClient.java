/*
 * Sends the SDK's web-service calls. initialize builds one shared client that records permissions,
 * sets a user agent and fills a map of device fields sent with every request. Each public call
 * appends an action path to the base URL, builds a small parameter map and checks connectivity. It
 * then passes through AdvertisingIdFetcher to RequestBuilder, which merges all fields and hands
 * them to a RequestReadyCallback that posts them. Results reach ApiCallback through tasks on the
 * callback executor, and cancellations run on the cancel executor.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class responsible for sending web requests to the web-service
 *
 */
final class WebServiceClient {
	/**
	 * A singleton instance
	 */
	private static WebServiceClient instance = null;

	/**
	 * Permissions checked upon init
	 */
	private boolean internetPermission = true;
	/**
	 * Checked once in the constructor; when false, isNetworkAvailable skips the connectivity query
	 * and assumes a network is present.
	 */
	private boolean networkStatePermission;

	/**
	 * Holds the map of request parameters used to build up each call
	 * upon one of the public methods
	 */
	Map<String, String> params = new ConcurrentHashMap<String, String>();
	/**
	 * Kept for the HTTP posts and for the advertising ID fetch that starts every request.
	 */
	Context context;

	/**
	 * Supporting system services
	 */
	private ConnectivityManager connectivityManager = null;
	/**
	 * One client serves every request; its user agent is set once in the constructor.
	 */
	com.loopj.android.http.AsyncHttpClient httpClient;

	/**
	 * Default class constructor. Keeps a context and checks the Internet permission
	 * @param context The context of the calling Activity or Application.
	 */
	private WebServiceClient(Context context) {

		// The result decides whether checkConnectivity fails every request before anything is
		// sent.
		this.internetPermission = context.getPackageManager().checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

		this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		this.httpClient = new com.loopj.android.http.AsyncHttpClient();
		// Uses the system http.agent when set; otherwise builds one, for example "Android |
		// com.example.game | 2.3 | 1.5.0 (ModelX; 14; en_US)", with "unknown" in place of an empty
		// model.
		String userAgent = System.getProperty("http.agent");
		if (TextUtils.isEmpty(userAgent)) {
			String info = AppUtils.getAppVersion(context);
			String modelInfo = Build.MODEL;

			userAgent = new StringBuilder()
					.append("Android").append(" | ")
					.append(context.getPackageName()).append(" | ")
					.append(info).append(" | ")
					.append("1.5.0").append(" ")
					.append("(").append(TextUtils.isEmpty(modelInfo) ? "unknown" : modelInfo).append("; ")
					.append(android.os.Build.VERSION.RELEASE).append("; ")
					.append(Locale.getDefault().toString())
					.append(")")
					.toString();
		}
		httpClient.setUserAgent(userAgent);

		this.context = context;
		// Without this permission, network checks are skipped and every request is let through.
		this.networkStatePermission = context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

		DeviceInfo info = DeviceInfo.getInstance();

		// Text device values are added only when non-empty, so a missing serial leaves serialId
		// absent rather than blank; productKey, sdkVersion and all numeric fields are put
		// unconditionally as strings.
		this.params.put("androidCapabilities", String.valueOf(7));
		this.params.put("productKey", info.getProductKey());
		String androidId = info.getAndroidId();
		if (!TextUtils.isEmpty(androidId)) {
			this.params.put("androidId", androidId);
		}
		String androidUdid = info.getAndroidUdid();
		if (!TextUtils.isEmpty(androidUdid)) {
			this.params.put("androidUdid", androidUdid);
		}
		this.params.put("sdkVersion", info.getSdkVersion());
		String mac = info.getMacId();
		if (!TextUtils.isEmpty(mac)) {
			this.params.put("macId", mac);
		}
		String serial = info.getSerialId();
		if (!TextUtils.isEmpty(serial)) {
			this.params.put("serialId", serial);
		}
		String deviceName = info.getAndroidDeviceName();
		if (!TextUtils.isEmpty(deviceName)) {
			this.params.put("androidDeviceName", deviceName);
		}
		String deviceManufacturer = info.getDeviceManufacturer();
		if (!TextUtils.isEmpty(deviceManufacturer)) {
			this.params.put("deviceManufacturer", deviceManufacturer);
		}
		String deviceOs = info.getDeviceOs();
		if (!TextUtils.isEmpty(deviceOs)) {
			this.params.put("deviceOS", deviceOs);
		}
		this.params.put("deviceApiLevel", String.valueOf(SdkConstants.apiLevel));
		String countryCode = info.getCountryCode();
		if (!TextUtils.isEmpty(countryCode)) {
			this.params.put("countryCode", countryCode);
		}
		String languageCode = info.getLanguageCode();
		if (!TextUtils.isEmpty(languageCode)) {
			this.params.put("languageCode", languageCode);
		}
		String gameVersion = info.getGameVersion();
		if (!TextUtils.isEmpty(gameVersion)) {
			this.params.put("gameVersion", gameVersion);
		}
		String operatorName = info.getCarrierName();
		if (!TextUtils.isEmpty(operatorName)) {
			this.params.put("carrierName", operatorName);
		}
		String operatorISOCountryCode = info.getCarrierCountryCode();
		if (!TextUtils.isEmpty(operatorISOCountryCode)) {
			this.params.put("carrierCountryCode", operatorISOCountryCode);
		}
		String networkCountryCode = info.getMobileCountryCode();
		if (!TextUtils.isEmpty(networkCountryCode)) {
			this.params.put("mobileCountryCode", networkCountryCode);
		}
		String networkOperator = info.getMobileNetworkCode();
		if (!TextUtils.isEmpty(networkOperator)) {
			this.params.put("mobileNetworkCode", networkOperator);
		}
		String simNumber = info.getSimNumber();
		if (!TextUtils.isEmpty(simNumber)) {
			this.params.put("simNumber", simNumber);
		}
		this.params.put("screenDensity", String.valueOf(info.getScreenDensity()));
		this.params.put("screenLayoutSize", String.valueOf(info.getScreenLayoutSize()));
		this.params.put("screenLayoutWidth", String.valueOf(info.getScreenLayoutWidth()));
		this.params.put("screenLayoutHeight", String.valueOf(info.getScreenLayoutHeight()));
		String packageName = info.getPackageName();
		if (!TextUtils.isEmpty(packageName)) {
			this.params.put("package", packageName);
		}
		
		// A connected Wi-Fi network gives "1"; anything else gives "0". The value is fixed at init
		// time.
		int connectionType = info.isWifiConnected() == true ? 1 : 0;
		this.params.put("connectionType", String.valueOf(connectionType));
		
		// sdkType, platformType and pluginType come from static DeviceInfo methods, unlike the
		// instance values above.
		int sdkType = DeviceInfo.getSdkType();
		this.params.put("sdkType", String.valueOf(sdkType));
		
		int os = DeviceInfo.getPlatformType();
		this.params.put("platformType", String.valueOf(os));
		
		int plugins = DeviceInfo.getPluginType();
		this.params.put("pluginType", String.valueOf(plugins));
		
		String sNextpeerStoreId = info.getStoreName();
		if (false == TextUtils.isEmpty(sNextpeerStoreId)) {
			this.params.put("storeName", sNextpeerStoreId);
		}
	}

	/**
	 * Provides access the global {@link WebServiceClient} instance
	 *
	 * @return The {@link WebServiceClient} instance or null if {@link #initialize} was not called yet
	 */
	public static WebServiceClient getInstance() {
		return instance;
	}

	/**
	 * Initializes the {@link WebServiceClient} global instance. This method should called only once.
	 *
	 * @param context The context of the calling {@link android.app.Activity} or {@link android.app.Application}.
	 */
	public static void initialize(Context context) {
		// Later calls keep the first instance, so a context passed afterwards is ignored.
		if(instance == null) {
			instance = new WebServiceClient(context);
		}
	}

	// Dispatch the callback's events on the callback executor
	void notifySuccess(ApiCallback callback) {
		TaskExecutor.execute(new SuccessCallbackTask(this, callback), TaskExecutor.callbackExecutor);
	}

	void notifyResponse(ApiCallback callback, String response) {
		// The server's response text is passed unchanged to onSuccess(String).
		TaskExecutor.execute(new StringCallbackTask(this, callback, response), TaskExecutor.callbackExecutor);
	}

	void notifyError(ApiCallback callback, Throwable error, ApiCallback.ErrorType errorType) {
		TaskExecutor.execute(new ErrorCallbackTask(this, callback, error, errorType), TaskExecutor.callbackExecutor);
	}

	/**
	 * Sends a web request to the web-service
	 * @param action The API action to apply
	 * @param params The params to add to the request
	 * @param callback Callback to be invoked upon request failure or success
	 */
	private void sendRequest(final String action, final Map<String, String> params, final ApiCallback callback) {
		// When the check fails, the callback has already received onFailure and nothing is sent.
		if (checkConnectivity(callback)) {
			// Null streams means no upload parts; PathRequestCallback holds the action URL until
			// the merged parameters are ready.
			submitRequest(params, null, new PathRequestCallback(this, action, callback));
		}
	}
	
	private void submitRequest(final Map<String, String> urlParams,
			final Map<String, InputStream> streams,
			final RequestReadyCallback callback) {
		// Every request waits for the advertising ID lookup, and RequestBuilder continues it from
		// that callback.
		AdvertisingIdFetcher.fetchAdvertisingId(this.context,
				new RequestBuilder(this, urlParams, streams, callback)
				);
	}

	private boolean isNetworkAvailable() {
		// Without ACCESS_NETWORK_STATE, or when the query throws, the method returns true and lets
		// the request proceed.
		if(this.networkStatePermission) {
			try {
				NetworkInfo[] info = this.connectivityManager.getAllNetworkInfo();
				// Any one connected network of any type is enough; an empty array gives false.
				for(NetworkInfo n : info) {
					 if(n.isConnected()) {
						return true;
					 }
				}
				return false;
			}
			catch (Exception e) {
				NpLog.error("Failed to check the network state upon web request with an error: " + e);
			}
		}
		return true;
	}

	/**
	 * A missing INTERNET permission is reported before network availability. Both cases use
	 * ErrorType.General. Returns true when the request may be sent.
	 */
	private boolean checkConnectivity(final ApiCallback callback) {

		// These failures call onFailure directly on the calling thread rather than going through
		// notifyError and the callback executor.
		if (this.internetPermission == false)
		{
			// Fail the request with no internet permission.
			callback.onFailure(new Exception("Playvane requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission"), ApiCallback.ErrorType.General);
		}
		else if (!this.isNetworkAvailable())
		{
			// Fail the request with no connected network.
			callback.onFailure(new Exception("Playvane requires internet connection. It seems that there is no active connection available."), ApiCallback.ErrorType.General);
		}
		else {
			return true;
		}
		return false;
	}

	// 
	// Public API
	// 

	public final void setAvatar(int selectedAvatar, int type, ApiCallback callback) {
		String actionName = "avatars/set-avatar";
		// Every action URL is the base URL with a relative path appended by plain concatenation,
		// so any separator has to come from the base.
		String action =  SdkConstants.getBaseUrl() + actionName;
		Map<String,String> params = new HashMap<String,String>();
		// Both integers go out as decimal strings; for example 3 becomes "3".
		params.put("id", String.valueOf(selectedAvatar));
		params.put("type", String.valueOf(type));
		sendRequest(action, params, callback);
	}

	public final void signOnToRoom(int roomType, Tournament item, ApiCallback callback) {
		// A null tournament fails at once through onFailure on the caller's thread, with no
		// connectivity check and no request.
		if (item == null) {
			callback.onFailure(new Exception("No tournament item"), ApiCallback.ErrorType.General);
		}
		else {
			String actionName = "signon";
			String action = SdkConstants.getBaseUrl() + actionName;
			Map<String,String> params = new HashMap<String,String>();
			// Room sign-on and match sign-on share the "signon" action and differ only in the
			// fields they send.
			params.put("roomType", String.valueOf(roomType));
			params.put("roomLimit", String.valueOf(item.getLimit()));
			params.put("tournament", item.getPublicId());
			sendRequest(action, params, callback);
		}
	}

	public final void signOnToMatch(int matchId, ApiCallback callback) {
		String actionName = "signon";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String,String> params = new HashMap<String,String>();
		params.put("matchId", String.valueOf(matchId));
		// Reads the Wi-Fi state at call time instead of reusing the connectionType value recorded
		// at init.
		boolean isWifiConnected = DeviceInfo.getInstance().isWifiConnected();
		params.put("wifi",  String.valueOf(isWifiConnected == true ? 1 : 0));
		sendRequest(action, params, callback);
	}

	public final void archiveMatch(TournamentMatch match, ApiCallback callback) {
		if (match == null) {
			callback.onFailure(new Exception("No match info item"), ApiCallback.ErrorType.General);
		}
		else {
			// Archive and forfeit send the same single matchId field and differ only in the action
			// path.
			String actionName = "match/archive";
			String action = SdkConstants.getBaseUrl() + actionName;
			Map<String,String> params = new HashMap<String,String>();
			params.put("matchId", String.valueOf(match.matchId));
			sendRequest(action, params, callback);
		}
	}

	public final void forfeitMatch(TournamentMatch match, ApiCallback callback) {
		if (match == null) {
			callback.onFailure(new Exception("No match info item"), ApiCallback.ErrorType.General);
		}
		else {
			String actionName = "match/forfeit";
			String action = SdkConstants.getBaseUrl() + actionName;
			Map<String,String> params = new HashMap<String,String>();
			params.put("matchId", String.valueOf(match.matchId));
			sendRequest(action, params, callback);
		}
	}

	public final void openDashboard(ApiCallback callback) {
		String actionName = "log/open-dashboard";
		String action = SdkConstants.getBaseUrl() + actionName;
		// Calls with no extra fields pass null, so RequestBuilder sends only the shared fields,
		// credentials, cookies and advertising ID.
		sendRequest(action, null, callback);
	}

	public final void register(ApiCallback callback) {
		// register, initSession and signOut likewise rely entirely on the shared fields and
		// account credentials added by RequestBuilder.
		String actionName = "register";
		String action = SdkConstants.getBaseUrl() + actionName;
		sendRequest(action, null, callback);
	}

	public final void listAvatars(ApiCallback callback) {
		String actionName = "avatars/list-avatars";
		String action = SdkConstants.getBaseUrl() + actionName;
		sendRequest(action, null, callback);
	}

	public final void getFriends(ApiCallback callback) {
		String actionName = "friends";
		String action = SdkConstants.getBaseUrl() + actionName;
		sendRequest(action, null, callback);
	}

	public final void signOut(ApiCallback callback) {
		String actionName = "signout";
		String action = SdkConstants.getBaseUrl() + actionName;
		sendRequest(action, null, callback);
	}

	public final void initSession(ApiCallback callback) {
		String actionName = "init";
		String action = SdkConstants.getBaseUrl() + actionName;
		sendRequest(action, null, callback);
	}//initSession

	public final void updateSocialToken(ApiCallback callback, String renewedSocialToken, String renewedSocialTokenExpDate) {
		String actionName = "updatesocialtoken";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String, String> params = new HashMap<String, String>();
		// Null arguments are left out; with both null, the request still goes out carrying only
		// the shared fields.
		if(renewedSocialToken != null) {
			params.put("renewedSocialToken", renewedSocialToken);
		}
		if(renewedSocialTokenExpDate != null) {
			params.put("renewedSocialTokenExpDate", renewedSocialTokenExpDate);
		}
		sendRequest(action, params, callback);
	}//updateSocialToken

	public final void updateDetails(String newUserName, ApiCallback callback) {
		String actionName = "updatedetails";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String, String> params = new HashMap<String, String>();
		if(newUserName != null){
			params.put("name", newUserName);
		}
		sendRequest(action, params, callback);
	}//updateDetails

	public final void enterEntryPoint(String userName, String imgUrl, ConnectionStage displayLocation, ApiCallback callback){
		String actionName = "entrypoint";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String, String> params = new HashMap<String, String>();
		// Each supplied value is paired with a source field holding the Developer data source
		// value; a null or empty value sends neither field.
		if(!TextUtils.isEmpty(userName)) {
			params.put("username", userName);
			params.put("userNameSource", String.valueOf(SdkConstants.DataSource.Developer.getValue()));
		}
		if(!TextUtils.isEmpty(imgUrl)) {
			params.put("avatarUrl", imgUrl);
			params.put("avatarUrlSource", String.valueOf(SdkConstants.DataSource.Developer.getValue()));
		}
		// NONE leaves the display location out of the request.
		if(displayLocation != ConnectionStage.NONE) {
			params.put("customizeDisplayLocation",String.valueOf(displayLocation.getValue()));
		}
		sendRequest(action, params, callback);
	}//enter entry point

	public final void createMatch(Collection<String> userIds, Tournament item, ApiCallback callback){
		// The tournament is checked before the id list, so a call missing both reports "No
		// tournament item".
		if(item == null){
			callback.onFailure(new Exception("No tournament item"), ApiCallback.ErrorType.General);
		}
		else if (userIds == null || userIds.size() == 0){
			callback.onFailure(new Exception("No user ids"), ApiCallback.ErrorType.General);
		}
		else{
			String actionName = "creatematch";
			String action = SdkConstants.getBaseUrl() + actionName;
			Map<String,String> params = new HashMap<String,String>();
			params.put("tournament", item.getPublicId());
			params.put("matchLimit", String.valueOf(item.getLimit()));
			// Ids are joined with commas; for example the ids "a" and "b" become "a,b".
			params.put("invitees", TextUtils.join(",", userIds));

			sendRequest(action, params, callback);
		}//if
	}

	public final void sendScreenTest(boolean didSucceed, long execution,
			String exceptionText, int screenWidth, int screenHeight, ByteArrayInputStream imageStream, String openGLVersion, String openGLVendor, String openGLRenderer, ApiCallback callback){
		String actionName = "android/sctest";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String, String> params = new HashMap<String, String>();
		// The boolean goes out as "1" or "0".
		params.put("didSucceed", String.valueOf(didSucceed ? 1 : 0));
		params.put("executionTime", String.valueOf(execution));
		params.put("exceptionText", exceptionText);
		params.put("screenWidth", String.valueOf(screenWidth));
		params.put("screenHeight", String.valueOf(screenHeight));
		// String.valueOf turns a null GL string into the text "null" instead of leaving the field
		// out.
		params.put("openGLVersion", String.valueOf(openGLVersion));
		params.put("openGLVendor", String.valueOf(openGLVendor));
		params.put("openGLRenderer", String.valueOf(openGLRenderer));

		// The screenshot travels as a stream part named "screenshot".
		Map<String, InputStream> streams = new HashMap<String, InputStream>();
		streams.put("screenshot", imageStream);
		// Uses ScreenTestCallback directly, not sendRequest, so the stream map reaches
		// RequestBuilder.
		if (checkConnectivity(callback)) {
			submitRequest(params, streams, new ScreenTestCallback(this, action, callback));
		}
	}

	public final void sendScreenCheck(boolean hasCrashedBefore,
			String openGLVersion, String openGLVendor, String openGLRenderer, ApiCallback callback){
		String actionName = "android/sccheck";
		String action = SdkConstants.getBaseUrl() + actionName;
		Map<String, String> params = new HashMap<String, String>();
		// The crash flag goes out as "1" or "0"; the GL strings get the same null-to-"null"
		// conversion as in sendScreenTest.
		params.put("hasCrashedBefore", String.valueOf(hasCrashedBefore ? 1 : 0));
		params.put("openGLVersion", String.valueOf(openGLVersion));
		params.put("openGLVendor", String.valueOf(openGLVendor));
		params.put("openGLRenderer", String.valueOf(openGLRenderer));

		// No stream is attached, so the ordinary sendRequest path is enough here.
		sendRequest(action, params, callback);
	}

	public final void cancelRequest(RequestHandle request) {
		// A null handle is ignored; the cancel task itself skips requests that are already
		// finished or cancelled.
		if (request != null) {
			TaskExecutor.execute(new RequestCancelTask(this, request), TaskExecutor.cancelExecutor);
		}
	}

	/**
	 * PathRequestCallback and ScreenTestCallback implement this; RequestBuilder calls it once with
	 * the merged parameters.
	 */
	interface RequestReadyCallback {
		void onRequestReady(com.loopj.android.http.RequestParams request);
	}

}
