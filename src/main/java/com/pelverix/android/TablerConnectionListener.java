package com.pelverix.android;

import java.io.IOException;

/**
 * Events from TablerConnection. send reports crypto failures through onError and write failures
 * through onSendError.
 */
interface TablerConnectionListener {
    void onClosed();

    void onIoError(IOException error);

    void onMessage(TablerMessage message);
    
    void onError(Exception e);
    
    void onReadError(Exception e);
    
    void onSendError(Exception e);
    
    void onConnected();

}
