/*
 * A Dialog that shows a web page built from a base url plus query parameters, with a progress
 * dialog while it loads. It talks to the page through messages and injected JavaScript. A
 * builder's show asks AdvertisingIdFetcher for the advertising id, and DialogParamsBuilder merges
 * the builder's parameters with device and account values. WebDialogParamsCallback then constructs
 * the dialog and hands it to a WebDialogReadyListener. onCreate sets up the progress dialog and a
 * hidden WebView, which WebDialogCallbacks reveals when the page finishes. Messages from the page
 * reach the builder's handleMessage.
 */
package com.pelverix.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public final class WebDialog extends Dialog {
    //==============================================================================================
    // Listeners
    //==============================================================================================
    @SuppressWarnings("WeakerAccess")
    public static abstract class WebDialogListener {

        /**
         * The dialog has finished, either on request or because it was cancelled.
         * <p/>
         * Not called once onError has been reported.
         */
        @SuppressWarnings("WeakerAccess")
        public void onComplete() {
        }

        /**
         * A problem occurred during dialog execution.
         */
        public void onError(@SuppressWarnings("unused") final Throwable error) {
        }

        /**
         * The page has fully loaded and the dialog content is shown.
         */
        public void onPageLoaded() {
        }
    }

    /**
     * Receives the dialog once it has been constructed from the final parameters. The dialog has
     * not been shown at that point.
     */
    public interface WebDialogReadyListener {
        void onDialogReady(WebDialog dialog);
    }

    //==============================================================================================
    // Helper Classes
    //==============================================================================================

    interface WebMessageHandler {
        /**
         * In CustomizeDialogBuilder, true means the action name was recognised, even when no flow
         * listener acts on it.
         */
        boolean handleMessage(String action, Bundle data);
    }

    //==============================================================================================
    // Dialog
    //==============================================================================================
    boolean completed = false;
    /**
     * Created in onCreate and null before it, which is why dismiss checks it.
     */
    WebView webView;
    FrameLayout container;
    /**
     * Each finish path shown checks and then sets completed before calling this: cancelling the
     * dialog or its progress, an error, or a dismiss request. So through them the listener gets
     * onComplete or onError at most once.
     */
    WebDialogListener listener;
    /**
     * Created in onCreate. WebDialogCallbacks shows and hides it while pages load.
     */
    ProgressDialog progressDialog;
    /**
     * True between onDetachedFromWindow and the next onAttachedToWindow. dismiss, showProgress and
     * hideProgress skip window work while it is set.
     */
    boolean detached = false;
    /**
     * Set to the builder by WebDialogParamsCallback, so page messages go to the builder's
     * handleMessage.
     */
    WebMessageHandler urlHandler;

    private String url;
    private WebDialogWebClient.WebClientCallbacks webClientCallbacks = new WebDialogCallbacks(this);

    @SuppressWarnings("WeakerAccess")
    public WebDialog(final Context context, final String url, final Map<String, Object> parameters, final int theme, final WebDialogListener listener) {
        super(context, theme);

        // Create the url
        final Uri actualUrl = buildUrl(url, parameters);
        // The final url is fixed here, so parameters cannot change after construction.
        this.url = actualUrl.toString();
        this.listener = listener;
    }

    /**
     * Returns null for a null or empty url. Otherwise it appends each entry whose value is a
     * String or Integer as a query parameter and skips any other value, including null. Example:
     * {"sc": 2, "w": "720", "x": 3L} appends sc=2 and w=720 and drops x. Parameters follow the
     * map's iteration order, which for a HashMap is not insertion order.
     */
    private static Uri buildUrl(final String url, final Map<String, Object> parameters) {
        Uri result = null;

        if (TextUtils.isEmpty(url) == false) {
            final Uri.Builder urlBuilder = Uri.parse(url).buildUpon();

            // Add parameters if any
            if (null != parameters) {
                for (final String key : parameters.keySet()) {
                    final Object value = parameters.get(key);
                    if (value instanceof String) {
                        urlBuilder.appendQueryParameter(key, (String) value);
                    } else if (value instanceof Integer) {
                        urlBuilder.appendQueryParameter(key, value.toString());
                    }
                }
            }

            result = urlBuilder.build();
        }

        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public final void setUrlHandler(final WebMessageHandler urlHandler) {
        this.urlHandler = urlHandler;
    }

    public final void runJavascript(final String javascript) {
        // The script is wrapped in an immediately invoked function that defers it through
        // setTimeout with 1 ms. It therefore runs on a later turn of the page's event loop, not
        // during loadUrl.
        webView.loadUrl("javascript:(function() {setTimeout(function(){" + javascript + "}, 1);})()");
    }

    @Override
    public final void dismiss() {
        // stopLoading runs first, so a page still loading is halted even when the window is
        // already detached.
        if (webView != null) {
            webView.stopLoading();
        }
        // Once detached, neither the progress dialog nor this dialog is dismissed; only loading
        // stops.
        if (!detached && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!detached) {
            super.dismiss();
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On cancel listeners
        setOnCancelListener(new DialogDismissOnCancel(this));

        // Show the progress view
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.np__loading_indicator_title));
        // Cancelable. Its cancel listener closes this whole dialog and reports completion, so
        // backing out of the spinner ends the flow.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressDismissOnCancel(this));

        // Show no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        container = new FrameLayout(getContext());

        // Set the web view
        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setBackgroundColor(getContext().getResources().getColor(R.color.np__grey_dark));
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Page events go through WebDialogWebClient to WebDialogCallbacks, which drive progress,
        // errors, messages and completion.
        webView.setWebViewClient(new WebDialogWebClient(webClientCallbacks));
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setSupportZoom(false);
        // runJavascript and the results sent back to the page depend on JavaScript being enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is off here, and WebDialogCallbacks also clears the cache after each page
        // finishes.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);

        // Compares SdkConstants.sdkVersion, not Build.VERSION.SDK_INT, against the API level.
        if (SdkConstants.sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setSavePassword(false);
        }

        // Load the url
        webView.loadUrl(this.url);
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept hidden until WebDialogCallbacks.onPageFinished makes it visible.
        webView.setVisibility(View.INVISIBLE);

        // Set the web view
        linearLayout.setPadding(0, 0, 0, 0);
        linearLayout.addView(webView);
        container.addView(linearLayout);

        addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onAttachedToWindow()
    {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow()
    {
        // Recorded so that later dismiss and progress calls leave the window alone.
        detached = true;
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("WeakerAccess")
    abstract static class WebDialogBuilder<CONCRETE extends WebDialogBuilder<?>> implements WebMessageHandler {
        /**
         * Default theme passed to every dialog this builder creates.
         */
        int theme = android.R.style.Theme_Translucent_NoTitleBar;
        String url;
        WebDialogListener listener;
        Context context;
        private Map<String, Object> params;
        /**
         * Null until WebDialogParamsCallback builds the dialog. The send methods and anything
         * touching the dialog need it set.
         */
        protected WebDialog dialog;

        protected WebDialogBuilder(final Context context, final String url) {
            this.context = context;
            this.url = url;
            this.params = new HashMap<String, Object>();
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setListener(final WebDialogListener listener) {
            this.listener = listener;
            // The unchecked cast returns the concrete builder type, so calls can be chained.
            return (CONCRETE) this;
        }

        protected final Map<String, Object> getParams() {
            // Returns the live map. Entries put here before DialogParamsBuilder copies it end up
            // in the url.
            return params;
        }

        @SuppressWarnings("WeakerAccess")
        public void show(final WebDialogReadyListener callback) {
            final Map<String, Object> params = this.params;
            final WebDialogParamsCallback paramsCallback = new WebDialogParamsCallback(this, callback);
            AdvertisingIdFetcher.fetchAdvertisingId(this.context, new DialogParamsBuilder(this, params, paramsCallback));
        }

        interface ParamsReadyListener {
            void onParamsReady(Map<String, Object> params);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class SimpleWebDialogBuilder extends WebDialogBuilder<SimpleWebDialogBuilder> {
        @SuppressWarnings("unused")
        public SimpleWebDialogBuilder(final Context context, final String url) {
            super(context, url);
        }

        @Override
        public final boolean handleMessage(@SuppressWarnings("unused") final String s, @SuppressWarnings("unused") final Bundle bundle) {
            // Handles no messages, so every page message is reported as unhandled.
            return false;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static final class CustomizeDialogBuilder extends WebDialogBuilder<CustomizeDialogBuilder> {
        @SuppressWarnings("WeakerAccess")
        public enum LoginResult {
            /**
             * These ints are what sendSocialSignInResult and sendLoginResult put under "result".
             */
            SUCCESSFUL(1),
            FAILED(2),
            CANCELLED(3);

            private final int value;

            LoginResult(final int value) {
                this.value = value;
            }

            public final int getValue() {
                return value;
            }
        }

        public enum SignInMode {
            /**
             * setSignInMode stores the value under "sc" as an Integer, so buildUrl appends it.
             */
            NONE(0),
            FACEBOOK_WEB(1),
            FACEBOOK_SSO(2);

            private final int value;

            SignInMode(final int value) {
                this.value = value;
            }

            public final int getValue() {
                return value;
            }
        }

        public enum SocialNetworkType {
            SignInToSocialNetworkTypeUnknown(0),
            SignInToSocialNetworkTypeFacebook(1);

            private int value;

            SocialNetworkType(final int value) {
                this.value = value;
            }

            /**
             * Linear search over the constants; an unmatched value such as 5 gives
             * SignInToSocialNetworkTypeUnknown.
             */
            public static SocialNetworkType fromValue(final int value) {
                SocialNetworkType result = SignInToSocialNetworkTypeUnknown;
                for (final SocialNetworkType current : SocialNetworkType.values()) {
                    if (current.value == value) {
                        result = current;
                        break;
                    }
                }
                return result;
            }

            public final int getValue() {
                return value;
            }
        }

        //==============================================================================================
        // Listeners
        //==============================================================================================
        public interface CustomizeFlowListener {
            @SuppressWarnings("unused")
            void onDashboardLaunch(CustomizeDialogBuilder sender);

            @SuppressWarnings("unused")
            void onSocialSignIn(CustomizeDialogBuilder sender, CustomizeDialogBuilder.SocialNetworkType networkType);

            @SuppressWarnings("unused")
            void onLogin(String userId, String accessToken);
        }

        //==============================================================================================
        // Class
        //==============================================================================================
        private CustomizeFlowListener flowListener;

        @SuppressWarnings("WeakerAccess")
        public CustomizeDialogBuilder(final Context context, final CustomizeFlowListener flowListener) {
            // The url is the SDK base url followed directly by this path, with no separator added.
            super(context, SdkConstants.getBaseUrl() + "ui/customize/customize");
            this.flowListener = flowListener;
        }

        public final CustomizeDialogBuilder setSignInMode(final SignInMode signInMode) {
            // This and setCustomizeLevel must run before show's parameters are copied, or their
            // values miss the url.
            getParams().put("sc", signInMode.getValue());
            return this;
        }

        public final CustomizeDialogBuilder setCustomizeLevel(final ConnectionStage customizeLevel) {
            getParams().put("cdl", customizeLevel.getValue());
            return this;
        }

        @SuppressWarnings("WeakerAccess")
        public final void sendSocialSignInResult(final SocialNetworkType networkType, final LoginResult result) {
            final Bundle parameters = new Bundle();
            parameters.putInt("network", networkType.getValue());
            parameters.putInt("result", result.getValue());
            final String script = WebDialogWebClient.buildMessageScript("socialSignIn", parameters);
            this.dialog.runJavascript(script);
        }

        public final void sendLoginResult(final LoginResult result) {
            final Bundle parameters = new Bundle();
            parameters.putInt("result", result.getValue());
            // Sends a "login" message carrying only the result int, for example 1 for SUCCESSFUL.
            final String script = WebDialogWebClient.buildMessageScript("login", parameters);
            this.dialog.runJavascript(script);
        }

        @Override
        @SuppressWarnings("WeakerAccess")
        public final boolean handleMessage(final String action, final Bundle params) {
            boolean handled = false;
            if (TextUtils.equals(action, "socialSignIn")) {
                handled = true;
                if (flowListener != null) {
                    final String network = params.getString("network");
                    // Integer.decode accepts decimal or hex text, so "1" and "0x1" both map to
                    // type value 1.
                    final Integer typeValue = Integer.decode(network);
                    flowListener.onSocialSignIn(this, SocialNetworkType.fromValue(typeValue.intValue()));
                }
            } else if (TextUtils.equals(action, "login")) {
                handled = true;
                final String userId = params.getString("userId");
                final String sessionToken = params.getString("sessionToken");
                // Forwarded only when both userId and sessionToken are non-empty. Otherwise the
                // message still counts as handled but nothing happens.
                if (null != flowListener && false == TextUtils.isEmpty(userId) && false == TextUtils.isEmpty(sessionToken)) {
                    flowListener.onLogin(userId, sessionToken);
                }
            } else if (TextUtils.equals(action, "launchDashboard")) {
                handled = true;
                if (null != flowListener) {
                    flowListener.onDashboardLaunch(this);
                }
            }

            // True for the three known actions and false for any other.
            return handled;
        }
    }

}
