/*
 * Final step of a builder's show. It builds the WebDialog from the prepared parameters and the
 * builder's context, url, theme and listener, and stores it on the builder. It routes page
 * messages to the builder and passes the still unshown dialog on.
 */
package com.pelverix.android;

import java.util.Map;

final class WebDialogParamsCallback implements WebDialog.WebDialogBuilder.ParamsReadyListener
{
    final WebDialog.WebDialogBuilder builder;
    private final WebDialog.WebDialogReadyListener readyCallback;

    WebDialogParamsCallback(final WebDialog.WebDialogBuilder builder, final WebDialog.WebDialogReadyListener readyCallback) {
        this.builder = builder;
        this.readyCallback = readyCallback;
    }

    @Override
    public final void onParamsReady(final Map<String, Object> params) {
        // Create the dialog
        this.builder.dialog = new WebDialog(this.builder.context, this.builder.url, params, this.builder.theme, this.builder.listener);
        this.builder.dialog.setUrlHandler(this.builder);

        this.readyCallback.onDialogReady(this.builder.dialog);
    }
}
