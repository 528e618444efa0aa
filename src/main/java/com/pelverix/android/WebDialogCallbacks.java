/*
 * Carries events from the WebView client back to a WebDialog: progress, alerts, errors, page
 * messages, page completion and dismiss requests. onError and onDismissRequested check and set the
 * dialog's completed flag. Through these paths the listener therefore hears onError or onComplete
 * once at most.
 */
package com.pelverix.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

final class WebDialogCallbacks extends WebDialogWebClient.WebClientCallbacks {
    final WebDialog dialog;

    WebDialogCallbacks(final WebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void showProgress() {
        // Skipped while the dialog window is detached; hideProgress follows the same rule.
        if (false == dialog.detached)
        {
            this.dialog.progressDialog.show();
        }
    }

    @Override
    public final void loadUrl(final String url) {
        this.dialog.webView.loadUrl(url);
    }

    @Override
    public final void showAlert(final String titleText, final String bodyText) {
        final AlertDialog alertDialog = new AlertDialog.Builder(dialog.webView.getContext()).create();
        alertDialog.setTitle(titleText);
        alertDialog.setMessage(bodyText);
        alertDialog.setIcon(R.drawable.np__ic_dialog_information);

        alertDialog.show();
    }

    @Override
    public final void onError(final Throwable error) {
        if ((null != this.dialog.listener) && (false == this.dialog.completed)) {
            this.dialog.completed = true;
            this.dialog.listener.onError(error);
        }
    }

    @Override
    public final boolean handleMessage(final String messageType, final Bundle params) {
        if (this.dialog.urlHandler != null) {
            // The handler is the builder, set by WebDialogParamsCallback. With no handler, every
            // message is unhandled.
            return this.dialog.urlHandler.handleMessage(messageType, params);
        } else {
            return false;
        }
    }

    @Override
    public final void hideProgress() {
        if (false == dialog.detached)
        {
            this.dialog.progressDialog.dismiss();
        }
    }

    @Override
    public final void onPageFinished(final String url) {
        NpLog.info("WebPage Full loaded: " + url);

        // Color 0 is fully transparent.
        this.dialog.container.setBackgroundColor(0);
        this.dialog.webView.setVisibility(View.VISIBLE);
        // clearCache(true) also removes disk files. It runs after every finished page, as does
        // onPageLoaded, which can therefore fire more than once.
        this.dialog.webView.clearCache(true);

        if (this.dialog.listener != null) {
            this.dialog.listener.onPageLoaded();
        }
    }

    @Override
    public final void onDismissRequested() {
        // Dismisses first, then reports completion only if no earlier path did.
        this.dialog.dismiss();
        if ((null != this.dialog.listener) && (false == this.dialog.completed)) {
            this.dialog.completed = true;
            this.dialog.listener.onComplete();
        }
    }
}
