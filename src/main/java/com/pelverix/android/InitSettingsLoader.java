package com.pelverix.android;

/**
 * The class that loads the init settings
 */
final class InitSettingsLoader implements ProfileUpdater.ProfileFetchListener {

    /**
     * Default instance
     */
    private static InitSettingsLoader sInstance = null; 
    
    /**
     * The profile fetcher
     */
    private ProfileUpdater mProfileFetcher = null;
    
    /**
     * The number of load attempts so far.
     */
    private int mLoadAttempts = 0;
    
    /**
     * Initializes a new instance
     */
    private InitSettingsLoader() {
        loadSettings();
    }
    
    /**
     * Parse the init settings to the in-memory object for client side logic.
     * @param response The expected values is
     * {"status":0,"data":{"settings":{"performAutoRegister":1}}}
     * @return True if was able to parse the response, false otherwise.
     */
    Boolean parseInitSettings(String response) {
        Boolean parseSuccess = true;
        try {
            com.google.gson.JsonElement jValue = com.google.gson.JsonParser.parseString(response);
            if (jValue.isJsonObject()) {
                com.google.gson.JsonObject data = jValue.getAsJsonObject();
                com.google.gson.JsonObject jSettings = data.getAsJsonObject("settings");
                // Auto register unless the settings explicitly say otherwise
                int autoRegister = 1;
                if (jSettings.has("performAutoRegister")) {
                    autoRegister = jSettings.get("performAutoRegister").getAsInt();
                }
                boolean performAutoRegister = (autoRegister == 1);
                if (performAutoRegister) {
                    mProfileFetcher = new ProfileUpdater();
                    mProfileFetcher.setListener(this);
                    mProfileFetcher.fetchProfile();
                }
            } else {
                parseSuccess = false;
                NpLog.error("Couldn't parse init settings");
            }
        } catch (Exception e) {
            parseSuccess = false;
            NpLog.error("Couldn't parse init settings, error is: " + e);
        }
        
        return parseSuccess;
    }
    
    /**
     * Initialize the loader instance
     */
    public static void init() {
        if (null == sInstance) {
            sInstance = new InitSettingsLoader();
        }
    }

    /**
     * Attempt to load the init settings
     */
    final void loadSettings() {
        // The first load and one retry after its failure
        if (mLoadAttempts > 1) {
            return;
        }
        
        mLoadAttempts++;
        WebServiceClient.getInstance().initSession(new InitSettingsCallback(this));
    }
    
    /** 
     * {@inheritDoc}
     * <p>
     * Releases the profile fetcher.
     * </p>
     */
    @Override
    public final void onFailure(ApiCallback.ErrorType e) {
        mProfileFetcher = null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * If the user is a new user, launch the customize dialog.
     * </p>
     */
    @Override
    public final void onSuccess() {
        mProfileFetcher = null;
        if (LocalUserPrefs.getNewUserState() == ConnectionStage.INIT) {
            NextpeerActivity.launchCustomizeDialog(Nextpeer.getInstance().getContext(), ConnectionStage.INIT);
        }
    }
}
