/*
 * Keeps the current user's identity in memory and in an encrypted private preferences file, and
 * drives login and registration: the user id, session token, account type, and an optional
 * Facebook id and access token. init must run before getInstance returns anything but null, and
 * the constructor restores any saved credentials. registerGuest and saveFacebookCredentials set
 * the busy flag and start a request. Their callbacks store the request handle in pendingHandle and
 * finish with saveUserCredentials and notifyUserReady, or with onRegistrationFailed.
 * getRequestCredentials turns the state into a cached map for outgoing requests.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.pelverix.android.facebook.Session;
import com.pelverix.android.facebook.internal.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This singleton class represents the current NP User.
 *
 */
final class AccountManager {

	/**
	 * The type of user account. Either GUEST or has a registered Facebook account.
	 *
	 */
	public static enum AccountType {
		/**
		 * Each constant is stored and sent as its int value: 0 for guest, 1 for Facebook.
		 */
		UserAccountTypeGuest(0),
	    UserAccountTypeFacebook(1);
		
		private int value;
		
		private AccountType(int value) {
			this.value = value;
		}
		
		/**
		 * Searches the constants in order. An unknown value such as 7 returns null, so callers
		 * must handle null (the constructor falls back to guest).
		 */
		public static AccountType fromValue(int value) {
			AccountType retval = null;
			AccountType[] types = AccountType.values();
			for (AccountType type : types) {
				if (type.getValue() == value) {
					retval = type;
					break;
				}
			}
			return retval;
		}
		
		public int getValue() {
			return this.value;
		}
	};


	/**
	 * User session listener interface. For class internal use only.
	 *
	 */
	static interface UserSessionListener {

		/**
		 * Called when the user session is ready.
		 */
		public void onReady();
		
		/**
		 * Called if an error has occurred while attempting to retrieve the user's session
		 * @param error The error type that has occurred
		 */
		public void onError(final ApiCallback.ErrorType error);
	}

	/**
	 * Set once by init and null until then.
	 */
	private static AccountManager instance 								= null;
	
	private String					  							userId 		 			= null;
	private String 							   					sessionToken			= null;
	private String							   					facebookUserId		 	= null;
	private String							   					facebookAccessToken		= null;
	private AccountType 										accountType    			= AccountType.UserAccountTypeGuest;
	/**
	 * Listeners waiting for the session. Each is called once and then removed, whether the session
	 * becomes ready or fails.
	 */
	private final ListenerList<UserSessionListener> 			listeners     			= new ListenerList<UserSessionListener>();
	/**
	 * Package-visible so the registration callbacks can store the in-flight request handle. A
	 * non-null value alone makes isBusy true.
	 */
	RequestHandle 							   					pendingHandle 			= null;
	/**
	 * Volatile so a change made on one thread is seen by isBusy on another.
	 */
	private volatile boolean 									busy 					= false;
	private FacebookSupport										socialSession 			= null;
	/**
	 * Built lazily by getRequestCredentials. Every method that changes credentials sets it back to
	 * null, so the next request rebuilds it.
	 */
	private Map<String, String>									credentialsCache		= null;
	
	private AccountManager() {
		
		// Read saved session credentials if any
		final SharedPreferences prefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		
		// Only the user id key is checked. The token and type are read even if absent, in which
		// case decrypt returns null.
		if (prefs.contains("npUserId")) {
			// User has saved credentials
			this.userId = decrypt(prefs.getString("npUserId", null));
			this.sessionToken = decrypt(prefs.getString("npUserToken", null));
			// The type is stored as an encrypted decimal string, e.g. "1" for a Facebook account.
			String accountType = decrypt(prefs.getString("npUserType", null));
			if (accountType != null) {
				this.accountType = AccountType.fromValue(Integer.valueOf(accountType).intValue());
			}
			// Covers an unknown stored value, for which fromValue returns null.
			if (this.accountType == null) {
				this.accountType = AccountType.UserAccountTypeGuest;
			}
			if (this.accountType == AccountType.UserAccountTypeFacebook) {
				this.facebookUserId = decrypt(prefs.getString("npFBUserId", null));
				this.facebookAccessToken = decrypt(prefs.getString("npFBAccessToken", null));
				// A Facebook account needs both social fields. If either is missing or failed to
				// decrypt, the user is treated as a guest with no social data.
				if (TextUtils.isEmpty(this.facebookAccessToken) || TextUtils.isEmpty(this.facebookUserId)) {
					this.accountType = AccountType.UserAccountTypeGuest;
					this.facebookUserId = null;
					this.facebookAccessToken = null;
				}
			}
		}
		
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static AccountManager getInstance() {
		return instance;
	}
	
	/**
	 * Resets the busy state, then calls onError on each listener from the last added to the first
	 * and removes them all. A listener must be added again for a later attempt.
	 */
	void onRegistrationFailed(final ApiCallback.ErrorType error) {
		this.pendingHandle = null;
    	this.busy = false;
    	int len = this.listeners.size();
    	while (len > 0) {
    		final UserSessionListener listener = this.listeners.get(--len);
    		listener.onError(error);
    	}
    	this.listeners.clear();
	}
	
	 /**
	  * Replaces the in-memory identity and persists the id, token and type, each encrypted; commit
	  * writes synchronously. The Facebook fields are left as they are.
	  */
	 final void saveUserCredentials(final String userId, final String sessionToken, final AccountType type) {
		this.userId = userId;
		this.sessionToken = sessionToken;
		this.accountType = type;
		// Forces getRequestCredentials to rebuild the map from the new values.
		this.credentialsCache = null;
		
		// Save the user credentials on a local shared preferences file
		final SharedPreferences prefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("npUserId", encrypt(this.userId));
		editor.putString("npUserToken", encrypt(this.sessionToken));
		editor.putString("npUserType", encrypt(String.valueOf(this.accountType.getValue())));
		editor.commit();
	}
	
	/**
	 * Encrypts with PBEWithMD5AndDES, using a fixed prefix plus two device-specific parts as the
	 * password, a device-provided salt and 20 iterations, and Base64-encodes the result without
	 * line breaks. Returns null for null input or if any step throws. decrypt must use the same
	 * password, salt and iteration count.
	 */
	private static String encrypt(final String clear){
	    String result = null;
		byte[] encrypted;
		if (clear != null) {
		    try {
		    	DeviceInfo deviceInfo = DeviceInfo.getInstance();
		    	
		    	final String password = "KEY_PREFIX_PLACEHOLDER" + deviceInfo.getKeyComponent() + deviceInfo.getKeySuffix();
			    final byte[] cleartext = (clear != null ? clear.getBytes("utf-8") : new byte[0]);
			    final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			    final SecretKey mykey = factory.generateSecret(new PBEKeySpec(password.toCharArray()));

			    final Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
			    int totalIterations = 20;
			    PBEParameterSpec pSpec = new PBEParameterSpec(deviceInfo.getSalt().getBytes("utf-8"), totalIterations);
			    c.init(Cipher.ENCRYPT_MODE, mykey, pSpec);
			    encrypted = c.doFinal(cleartext);
			    
		    	result = new String(Base64.encode(encrypted, Base64.NO_WRAP), "utf-8");
		    }
		    catch (Exception e) {
		    }
		}
		return result;
	}
	
	/**
	 * Creates the singleton on the first call only; later calls keep the existing instance and its
	 * state.
	 */
	public static void init() {
		if (instance == null) {
			instance = new AccountManager();
		}
	}
	
	/**
	 * Reverses encrypt; Base64.DEFAULT decoding also accepts the unwrapped output that encrypt
	 * produces. Returns null for null input or whenever a step throws, for example on malformed
	 * Base64 or a padding error.
	 */
	private static String decrypt(final String encrypted){
	    String result = null;
		byte[] decrypted;
		if (encrypted != null) {
			try {
				DeviceInfo deviceInfo = DeviceInfo.getInstance();
				final String pwd = "KEY_PREFIX_PLACEHOLDER" + deviceInfo.getKeyComponent() + deviceInfo.getKeySuffix();
				decrypted = (encrypted != null ? Base64.decode(encrypted, Base64.DEFAULT) : new byte[0]);
				
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
				final SecretKey mykey = factory.generateSecret(new PBEKeySpec(pwd.toCharArray()));

				final Cipher c = Cipher.getInstance("PBEWithMD5AndDES");

				int totalIterations = 20;
			    PBEParameterSpec pSpec = new PBEParameterSpec(deviceInfo.getSalt().getBytes("utf-8"), totalIterations);
				c.init(Cipher.DECRYPT_MODE, mykey, pSpec);

			    result = new String(c.doFinal(decrypted), "utf-8");
			}
			catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * The success counterpart of onRegistrationFailed. It clears the busy state, calls onReady on
	 * each listener from the last added to the first, then removes them all.
	 */
	final void notifyUserReady() {
		this.pendingHandle = null;
    	this.busy = false;
    	int len = this.listeners.size();
    	while (len > 0) {
    		final UserSessionListener listener = this.listeners.get(--len);
    		listener.onReady();
    	}
    	this.listeners.clear();
	}
	
	public final void addListener(final UserSessionListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Ignores null or empty tokens. Otherwise it keeps the current id and type and persists only
	 * the new token.
	 */
	public final void setSessionToken(final String token) {
		if (!TextUtils.isEmpty(token)) {
			saveUserCredentials(this.userId, token, this.accountType);
		}
	}

	/**
	 * Stores an id and token obtained elsewhere as a guest account, with no request, and is
	 * ignored while busy. The busy flag set here is cleared again by notifyUserReady before the
	 * method returns.
	 */
	public final void login(final String userId, final String sessionToken) {
		if (!isBusy()) {
			this.busy = true;
			saveUserCredentials(userId, sessionToken, AccountType.UserAccountTypeGuest);
			Nextpeer.getInstance().onAccountTypeChanged(AccountType.UserAccountTypeGuest);
			notifyUserReady();
			NpLog.debug("User login completed");
		}
	}
	
	public final void removeListener(final UserSessionListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * The social credentials are persisted and the type switched to Facebook even while busy, but
	 * registration starts only when idle. Its callback then saves the server-issued user
	 * credentials with the Facebook type.
	 */
	public final void saveFacebookCredentials(final String facebookUserId, final String facebookAccessToken) {
		this.facebookUserId = facebookUserId;
		this.facebookAccessToken = facebookAccessToken;
		this.credentialsCache = null;
		this.accountType = AccountType.UserAccountTypeFacebook;
		
		// Save the user credentials on a local shared preferences file
		final Context context = Nextpeer.getInstance().getContext();
		final SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("npFBUserId", encrypt(this.facebookUserId));
		editor.putString("npFBAccessToken", encrypt(this.facebookAccessToken));
		editor.commit();
		
		if (!isBusy()) {
			this.busy = true;
			WebServiceClient.getInstance().register(new FacebookRegistrationCallback(this));
		}
	}
	
	/**
	 * The callback only logs, so nothing here changes on either success or failure.
	 */
	public final void updateSocialToken(final String renewedSocialToken, final String renewedSocialTokenExpDate) {
		WebServiceClient.getInstance().updateSocialToken(new SocialTokenUpdateCallback(this), renewedSocialToken, renewedSocialTokenExpDate);
	}
	
	/**
	 * True when either the user id or the session token is null or empty.
	 */
	public final boolean hasNoCredentials() {
		return TextUtils.isEmpty(this.userId) || TextUtils.isEmpty(this.sessionToken);
	}
	
	/**
	 * Returns the cached map itself, not a copy, so every caller shares it.
	 */
	public final Map<String, String> getRequestCredentials() {
		if (this.credentialsCache != null) {
			// Use the cache
			return this.credentialsCache;
		}
		if (hasNoCredentials()) {
			// The empty result is not cached, so credentials saved later are picked up on the next
			// call.
			return new HashMap<String, String>();
		}
		this.credentialsCache = new HashMap<String, String>();
		this.credentialsCache.put("userId", this.userId);
		this.credentialsCache.put("sessionToken", this.sessionToken);
		final AccountType type = this.accountType;
		// accountType is sent as the type's int value, e.g. "0" for guest.
		this.credentialsCache.put("accountType", String.valueOf(type.getValue()));
		if (type == AccountType.UserAccountTypeFacebook) {
			if (!TextUtils.isEmpty(this.facebookUserId)) {
				this.credentialsCache.put("socialId", this.facebookUserId);
			}
			if (!TextUtils.isEmpty(this.facebookAccessToken)) {
				this.credentialsCache.put("socialToken", this.facebookAccessToken);
			}
			// Same value as accountType, which inside this branch is always "1".
			this.credentialsCache.put("socialAccountType", String.valueOf(type.getValue()));
			
			final Context context = Nextpeer.getInstance().getContext();
			final Map<String, Object> socialCredentials = new HashMap<String, Object>();
			socialCredentials.put("sdk_version", "3.5.2");
			// Uses the active social session, creating and registering one if none exists, so the
			// fields below always come from a session object.
			Session session = Session.getActiveSession();
			if (session == null) {
				session = new Session(context);
				Session.setActiveSession(session);
			}
			if (session != null) {
				// Formatted with a US locale. The kk pattern gives hours 1 to 24, so midnight
				// prints as 24:00:00.
				String dateStr = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ZZ", Locale.US).format(session.getExpirationDate());
		    	final ArrayList<Map<String, Object>> cookies = Utility.getFacebookCookies(context, dateStr);
		    	// A null cookie list is replaced with an empty one, so the JSON always has a
		    	// cookies array.
		    	socialCredentials.put("cookies", (cookies != null ? cookies : new ArrayList<Map<String, Object>>()));
		    	socialCredentials.put("access_token", session.getAccessToken());
		    	socialCredentials.put("expiration", dateStr);
			}
            final Gson gson = new Gson();
            final String serializedCredentials = gson.toJson(socialCredentials);
			// The whole social part is sent as one JSON string under socialCredentials.
			this.credentialsCache.put("socialCredentials", serializedCredentials);
		}
		return this.credentialsCache;
	}
	
	/**
	 * Calls logout first, so old credentials, including any Facebook session, are wiped before the
	 * guest registration request goes out. Ignored while busy.
	 */
	public final void registerGuest() {
		if (!isBusy()) {
			this.busy = true;
			logout();
			
			WebServiceClient.getInstance().register(new GuestRegistrationCallback(this));
		}
	}
	
	/**
	 * Cancels the in-flight request if there is one and clears both busy markers. Queued listeners
	 * stay registered and are not notified.
	 */
	public final void cancelPendingRequest() {
		if (this.pendingHandle != null) {
			WebServiceClient.getInstance().cancelRequest(this.pendingHandle);
		}
		this.pendingHandle = null;
		this.busy = false;
	}
	
	/**
	 * Busy while a flow has begun (the busy flag) or a request handle is outstanding.
	 */
	public final boolean isBusy() {
		return this.busy || pendingHandle != null;
	}
	
	public final String getFacebookAccessToken() {
		return facebookAccessToken;
	}

	public final String getFacebookUserId() {
		return facebookUserId;
	}

	public final String getUserId() {
		return userId;
	}

	public final String getSessionToken() {
		return sessionToken;
	}
	
	public final AccountType getAccountType() {
		return accountType;
	}

	/**
	 * The social session is cleared before the type is reset, because the check depends on the
	 * type. Then every field is wiped and all five stored credential keys are removed.
	 */
	public final void logout() {
		final Context context = Nextpeer.getInstance().getContext();
		if (this.accountType == AccountType.UserAccountTypeFacebook) {
			FacebookSupport.clearSession(context);
		}
		sessionToken = null;
		userId = null;
		credentialsCache = null;
		facebookUserId = null;
		facebookAccessToken = null;
		accountType = AccountType.UserAccountTypeGuest;
		socialSession = null;
		
		final SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove("npUserId");
		editor.remove("npUserToken");
		editor.remove("npUserType");
		editor.remove("npFBUserId");
		editor.remove("npFBAccessToken");
		editor.commit();
	}
	
	/**
	 * Creates the social helper lazily, only when the global instance exists and reports push as
	 * available. Otherwise it returns null and leaves the cached helper untouched.
	 */
	public final FacebookSupport getSocialSession() {
		FacebookSupport session = null;
		if (Nextpeer.getInstance() != null && Nextpeer.getInstance().isPushAvailable()) {
			if (this.socialSession == null) {
				this.socialSession = new FacebookSupport(Nextpeer.getInstance().getContext());
			}
			session = this.socialSession;
		}
		return session;
	}

}
