/*
 * Stores profile-related user settings in the same private preferences file as AccountManager,
 * under separate keys. Static getters read the file on every call, while an instance snapshots the
 * values at construction and its setters update the snapshot and commit at once. The PSK is stored
 * encrypted with the same device-derived password scheme as the account credentials; other values
 * are stored as plain strings, ints or booleans. Every access goes through the global context,
 * which must already be available.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class LocalUserPrefs {
	private String cookies = null;
	/**
	 * -999 is also the default when no game id has been stored.
	 */
	private int gameId = -999;
	private String psk = null;
	/**
	 * 50 matches the default that getPskAccuracy returns.
	 */
	private int pskAccuracy = 50;
	private String name = null;
	private String avatarUrl = null;
	private ConnectionStage lastUserState;
	private ConnectionStage newUserState;
	private boolean stsEnabled = false;
	private String ogLui = null;
	
	/**
	 * Reads each value through the static getters, so it sees what is stored at construction time.
	 * Later writes made elsewhere are not reflected.
	 */
	public LocalUserPrefs() {
		this.cookies = LocalUserPrefs.getCookies();
		this.gameId = LocalUserPrefs.getGameId();
		this.psk = LocalUserPrefs.getPsk();
		this.pskAccuracy = LocalUserPrefs.getPskAccuracy();
		this.name = LocalUserPrefs.getPrefs().getString("npName", null);
		this.avatarUrl = LocalUserPrefs.getPrefs().getString("npAvatarUrl", null);
		this.lastUserState = LocalUserPrefs.getLastUserStateCode();
		this.newUserState = LocalUserPrefs.getNewUserState();
		this.stsEnabled = LocalUserPrefs.isSts();
		this.ogLui = LocalUserPrefs.getOgLui();
	}
	
	public static void setLastUserState(final ConnectionStage lastUserState) {
		// Stored as the stage's int value, e.g. TOURNAMENT_RESULTS as 3.
		LocalUserPrefs.getPrefs().edit().putInt("npLUCSL", lastUserState.getValue()).commit();
	}
	
	public static void setStsEnabled(final boolean stsEnabled) {
		LocalUserPrefs.getPrefs().edit().putBoolean("npSTS", stsEnabled).commit();
	}
	
	public static ConnectionStage getLastUserStateCode() {
		// Defaults to NONE when nothing is stored, and fromValue maps unknown codes to NONE too.
		return ConnectionStage.fromValue(LocalUserPrefs.getPrefs().getInt("npLUCSL", ConnectionStage.NONE.getValue()));
	}
	
	public static ConnectionStage getNewUserState() {
		return ConnectionStage.fromValue(LocalUserPrefs.getPrefs().getInt("npNUCSL", ConnectionStage.NONE.getValue()));
	}
	
	public static void setOgLui(final String ogLui) {
		LocalUserPrefs.getPrefs().edit().putString("npOGLUI", ogLui).commit();
	}
	
	public static int getGameId() {
		return LocalUserPrefs.getPrefs().getInt("npGameId", -999);
	}
	
	public static String getCookies() {
		return LocalUserPrefs.getPrefs().getString("npCookies", null);
	}
	
	public static String getPsk() {
		// Returns null when no PSK is stored or decryption fails.
		return decryptPsk(LocalUserPrefs.getPrefs().getString("npPSK", null));
	}
	
	/**
	 * Uses the same scheme as the account credential encryption: a fixed prefix plus device key
	 * parts as the password, the device salt, 20 iterations and unwrapped Base64. Returns null for
	 * null input or on any exception.
	 */
	private static String encryptPsk(final String clear) {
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
	
	public static int getPskAccuracy() {
		return LocalUserPrefs.getPrefs().getInt("npPSKAI", 50);
	}
	
	/**
	 * Returns null for null input or whenever decoding or decryption throws.
	 */
	private static String decryptPsk(final String encrypted) {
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
	
	public static boolean isSts() {
		// Defaults to true when the flag has never been written.
		return LocalUserPrefs.getPrefs().getBoolean("npSTS", true);
	}
	
	public static String getOgLui() {
		return LocalUserPrefs.getPrefs().getString("npOGLUI", null);
	}
	
	/**
	 * Opens the preferences on every call, so the global instance and its context must already be
	 * set.
	 */
	private static SharedPreferences getPrefs() {
		return Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
	}

	public final void setGameId(final int gameId) {
		this.gameId = gameId;
		// commit writes synchronously on the calling thread.
		LocalUserPrefs.getPrefs().edit().putInt("npGameId", this.gameId).commit();
	}
	
	public final void setCookies(final String cookies) {
		this.cookies = cookies;
		LocalUserPrefs.getPrefs().edit().putString("npCookies", this.cookies).commit();
	}
	
	public final ConnectionStage getLastUserState() {
		return this.lastUserState;
	}
	
	public final void setPskAccuracy(final int value) {
		this.pskAccuracy = value;
		LocalUserPrefs.getPrefs().edit().putInt("npPSKAI", this.pskAccuracy).commit();
	}
	
	public final void setNewUserState(final ConnectionStage newUserState) {
		this.newUserState = newUserState;
		LocalUserPrefs.getPrefs().edit().putInt("npNUCSL", this.newUserState.getValue()).commit();
	}
	
	public final void setPsk(final String psk) {
		this.psk = psk;
		// Passing null, or a failed encryption, writes a null string, which the preferences editor
		// treats as removing the key.
		LocalUserPrefs.getPrefs().edit().putString("npPSK", encryptPsk(this.psk)).commit();
	}

	public final void setName(final String name) {
		this.name = name;
		// Null clears the stored name, as ProfileFetchCallback does after a fetch that sent the
		// saved values.
		LocalUserPrefs.getPrefs().edit().putString("npName", this.name).commit();
	}
	
	public final void setAvatarUrl(final String avatarUrl) {
		this.avatarUrl = avatarUrl;
		LocalUserPrefs.getPrefs().edit().putString("npAvatarUrl", this.avatarUrl).commit();
	}
	
	public final String getName() {
		return this.name;
	}

	public final String getAvatarUrl() {
		return this.avatarUrl;
	}

}
