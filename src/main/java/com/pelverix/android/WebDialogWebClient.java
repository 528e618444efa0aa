package com.pelverix.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Web client of the web dialog. The page sends a message to the native side by loading
 * "npmessage://ACTION?key=value&..."; the query becomes a Bundle of strings. The actions close,
 * alert (title, body) and redirect (url) are handled here, the others go to handleMessage.
 * Native answers reach the page as a call of its function npOnMessage(action, params).
 */
final class WebDialogWebClient extends WebViewClient {
    static final String MESSAGE_SCHEME = "npmessage";

    abstract static class WebClientCallbacks {
        public abstract void showProgress();

        public abstract void hideProgress();

        public abstract void loadUrl(String url);

        public abstract void showAlert(String titleText, String bodyText);

        public abstract void onError(Throwable error);

        public abstract boolean handleMessage(String action, Bundle params);

        public abstract void onPageFinished(String url);

        public abstract void onDismissRequested();
    }

    private final WebClientCallbacks callbacks;

    WebDialogWebClient(final WebClientCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns the script that hands a message to the page, e.g.
     * npOnMessage("login", {"result":1}).
     */
    static String buildMessageScript(final String action, final Bundle params) {
        final JSONObject json = new JSONObject();
        try {
            for (final String key : params.keySet()) {
                json.put(key, params.get(key));
            }
        } catch (final org.json.JSONException e) {
            NpLog.error("Failed to build the page message: " + e);
        }
        return "if (window.npOnMessage) { npOnMessage(" + JSONObject.quote(action) + ", " + json.toString() + "); }";
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final Uri uri = Uri.parse(url);
        if (!MESSAGE_SCHEME.equals(uri.getScheme())) {
            return false;
        }

        final String action = uri.getHost();
        final Bundle params = new Bundle();
        for (final String key : uri.getQueryParameterNames()) {
            params.putString(key, uri.getQueryParameter(key));
        }

        if ("close".equals(action)) {
            callbacks.onDismissRequested();
        } else if ("alert".equals(action)) {
            callbacks.showAlert(params.getString("title"), params.getString("body"));
        } else if ("redirect".equals(action)) {
            callbacks.loadUrl(params.getString("url"));
        } else if (!callbacks.handleMessage(action, params)) {
            NpLog.info("Unhandled web dialog message: " + action);
        }
        return true;
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callbacks.showProgress();
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        callbacks.hideProgress();
        callbacks.onPageFinished(url);
    }

    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        callbacks.onError(new Exception(errorCode + " " + description + " " + failingUrl));
    }
}
