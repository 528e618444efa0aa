package com.pelverix.android;

/**
 * A callback for the parsing of the init settings object
 */
final class InitSettingsCallback extends ApiCallback {
    
    /**
     * The owner
     */
    final InitSettingsLoader owner;
    
    /**
     * Initializes new callback instance
     * @param initSettingsLoader The owner
     */
    InitSettingsCallback(InitSettingsLoader initSettingsLoader) {
        owner = initSettingsLoader;
    }
    
    /** 
     * {@inheritDoc}
     * <p>
     * Parses the response and logs whether that succeeded.
     * </p>
     */
    @Override
    public final void onSuccess(String response) {
        if (owner.parseInitSettings(response)) {
            NpLog.debug("Device Load completed successfully");
        } else {
            NpLog.debug("Device Load completed, failed to parse the response");
        }
        
    }

    /** 
     * {@inheritDoc}
     * <p>
     * Logs the error and asks the owner to load the settings again.
     * </p>
     */
    @Override
    public final void onFailure(Throwable e, ErrorType type) {
        NpLog.error("Couldn't fetch init settings, error is: " + e);
        owner.loadSettings();
    }

}
