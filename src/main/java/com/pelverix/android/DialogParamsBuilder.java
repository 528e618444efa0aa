/*
 * Builds the query parameters for a WebDialog page once the advertising id is known.
 * AdvertisingIdFetcher calls onAdvertisingIdFetched, which copies the builder's parameters and
 * adds device, platform, carrier and account values under short keys. It then passes the map to
 * the ParamsReadyListener; from a builder's show, that is a WebDialogParamsCallback, which creates
 * the dialog. The builder's own map is never changed. A key it shares with a value set here takes
 * the value set here, because put replaces it.
 */
package com.pelverix.android;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

final class DialogParamsBuilder implements AdvertisingIdFetcher.AdvertisingIdCallback {
    final WebDialog.WebDialogBuilder builder;
    private final Map params;
    private final WebDialog.WebDialogBuilder.ParamsReadyListener callback;

    DialogParamsBuilder(final WebDialog.WebDialogBuilder builder, final Map params, final WebDialog.WebDialogBuilder.ParamsReadyListener callback) {
        this.builder = builder;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onAdvertisingIdFetched(final String advertisingId) {
        // The copy keeps the device values out of the builder's map. A null map starts from an
        // empty one instead.
        final Map<String, Object> outParams = null == this.params
                ? new HashMap<String, Object>()
                : new HashMap<String, Object>(this.params);

        // Add device information
        final DeviceInfo deviceInfo = DeviceInfo.getInstance();
        final String appAnalyticsId = deviceInfo.getAppAnalyticsId();
        // Most string fields follow this rule. TextUtils.isEmpty is true for both null and "", so
        // such a value is left out rather than sent as an empty parameter.
        if (!TextUtils.isEmpty(appAnalyticsId)) {
            outParams.put("aai", appAnalyticsId);
        }

        final String adDeviceId = deviceInfo.getAdDeviceId();
        if (!TextUtils.isEmpty(adDeviceId)) {
            outParams.put("adi", adDeviceId);
        }

        final String packageMarketId = deviceInfo.getPackageMarketId();
        if (!TextUtils.isEmpty(packageMarketId)) {
            outParams.put("pmid", packageMarketId);
        }

        final String appSessionId = deviceInfo.getAppSessionId();
        if (!TextUtils.isEmpty(appSessionId)) {
            outParams.put("asi", appSessionId);
        }

        final String adNetwork = deviceInfo.getAdNetwork();
        if (false == TextUtils.isEmpty(adNetwork)) {
            outParams.put("adn", adNetwork);
        }

        final String adNetworkSecondary = deviceInfo.getAdNetworkSecondary();
        if (false == TextUtils.isEmpty(adNetworkSecondary)) {
            outParams.put("adns", adNetworkSecondary);
        }

        final String version = deviceInfo.getVersion();
        if (false == TextUtils.isEmpty(version)) {
            outParams.put("v", version);
        }

        // Always sent, as the decimal text of SdkConstants.sdkVersion.
        final String adsSdkVersion = String.valueOf(SdkConstants.sdkVersion);
        outParams.put("dal", adsSdkVersion);

        final String sessionId = deviceInfo.getSessionId();
        if (false == TextUtils.isEmpty(sessionId)) {
            outParams.put("ssn", sessionId);
        }

        // From here to "pt", each value goes through String.valueOf, so these keys are present on
        // every call, even when the value is false or zero.
        final String adsDisabled = String.valueOf(deviceInfo.getAdsDisabled());
        outParams.put("adsd", adsDisabled);

        final String adsLimitState = String.valueOf(deviceInfo.getAdsLimitState());
        outParams.put("adsls", adsLimitState);

        final String width = String.valueOf(deviceInfo.getScreenWidth());
        outParams.put("w", width);

        final String height = String.valueOf(deviceInfo.getScreenHeight());
        outParams.put("h", height);

        // A fixed value: String.valueOf(7) gives "7" on every call.
        final String attributionStatus = String.valueOf(7);
        outParams.put("acc", attributionStatus);

        final String campaign = deviceInfo.getAppCampaign();
        if (false == TextUtils.isEmpty(campaign)) {
            outParams.put("acp", campaign);
        }

        final String storeName = deviceInfo.getAppStoreName();
        if (false == TextUtils.isEmpty(storeName)) {
            outParams.put("asn", storeName);
        }

        final String country = deviceInfo.getCountry();
        if (false == TextUtils.isEmpty(country)) {
            outParams.put("c", country);
        }

        final String language = deviceInfo.getLanguage();
        if (false == TextUtils.isEmpty(language)) {
            outParams.put("l", language);
        }

        final String geo = deviceInfo.getGeo();
        if (false == TextUtils.isEmpty(geo)) {
            outParams.put("g", geo);
        }

        // These three come from static DeviceInfo methods, not from the instance read above.
        final String status = String.valueOf(DeviceInfo.getStatus());
        outParams.put("st", status);

        final String deviceType = String.valueOf(DeviceInfo.getDeviceType());
        outParams.put("dpt", deviceType);

        final String platform = String.valueOf(DeviceInfo.getPlatformType());
        outParams.put("pt", platform);

        // Sent even when null or empty, unlike the fields above. A null value is dropped later by
        // WebDialog.buildUrl, but an empty one is appended.
        final String platformKey = deviceInfo.getPlatformKey();
        outParams.put("ppk", platformKey);

        // Also put with no emptiness check, so it follows the same null and empty handling in
        // buildUrl as "ppk".
        final String androidSdkVersion = deviceInfo.getPlatformSdkVersion();
        outParams.put("psv", androidSdkVersion);

        final String carrierName = deviceInfo.getPhoneCarrierName();
        if (false == TextUtils.isEmpty(carrierName)) {
            outParams.put("pcn", carrierName);
        }

        final String carrierCountryCode = deviceInfo.getPhoneCountryCode();
        if (false == TextUtils.isEmpty(carrierCountryCode)) {
            outParams.put("pccc", carrierCountryCode);
        }

        final String carrierMobileCountryCode = deviceInfo.getPhoneMobileCountryCode();
        if (false == TextUtils.isEmpty(carrierMobileCountryCode)) {
            outParams.put("pmcc", carrierMobileCountryCode);
        }

        final String carrierMobileNetworkCode = deviceInfo.getPhoneMobileNetworkCode();
        if (false == TextUtils.isEmpty(carrierMobileNetworkCode)) {
            outParams.put("pmnc", carrierMobileNetworkCode);
        }

        // Append user account information
        if (null != AccountManager.getInstance()) {
            final AccountManager userManager = AccountManager.getInstance();
            final String npUserId = userManager.getUserId();
            if (false == TextUtils.isEmpty(npUserId)) {
                outParams.put("i", npUserId);
            }

            final String npSessionToken = userManager.getSessionToken();
            if (false == TextUtils.isEmpty(npSessionToken)) {
                outParams.put("s", npSessionToken);
            }

            final String facebookUserId = userManager.getFacebookUserId();
            if (false == TextUtils.isEmpty(facebookUserId)) {
                outParams.put("q", facebookUserId);
            }

            final String facebookAccessToken = userManager.getFacebookAccessToken();
            if (false == TextUtils.isEmpty(facebookAccessToken)) {
                outParams.put("p", facebookAccessToken);
            }
        }

        // The fetcher may pass a null or empty id. In that case no "gpsadid" entry is added.
        if (TextUtils.isEmpty(advertisingId) == false) {
            outParams.put("gpsadid", advertisingId);
        }

        // Hand the parameters over
        this.callback.onParamsReady(outParams);
    }
}
